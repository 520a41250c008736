/*
 * Mutable bean for one completed download entry. datetime is kept as text rather than a Date, so
 * nothing is parsed here, and id can be set but not read.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A tb_update_record row: a downloaded file's folder, name and download date-time text.
 */
public class UpdateRecord {
    private int id;
    /**
     * path and name are stored apart; joining them with a separator is left to whoever uses the
     * record.
     */
    private String path;
    private String name;
    private String datetime;

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
