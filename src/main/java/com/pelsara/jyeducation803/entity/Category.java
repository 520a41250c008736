package com.pelsara.jyeducation803.entity;

/**
 * A tb_navigation row: code is icon_name, size is count (the unread badge), count is flag and
 * total is media_dir_id (a tb_media_dir id; 0 = app list, -1 = all video folders, 12345 = other
 * applications).
 */
public class Category {
    private int id;
    private String name;
    private String code;
    private int size;
    private int count;
    private int total;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
