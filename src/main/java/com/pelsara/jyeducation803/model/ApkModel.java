/*
 * Serializable holder for an entry's id, name, url, icon url, priority, path id and source folder.
 */
package com.pelsara.jyeducation803.model;

import java.io.Serializable;
import java.util.Random;

public class ApkModel implements Serializable {
    /**
     * Fixed so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 2072893447591548402L;
    private int id;
    public String name;
    public String url;
    public String iconUrl;
    /**
     * The no-argument constructor keeps this 1; the four- and three-argument constructors
     * overwrite it.
     */
    public int priority = 1;
    public int pathId;
    public String folder; //代表是哪个文件夹来的。

    public ApkModel() {
    }

    public ApkModel(int id, String name, String url, String iconUrl,
                    int priority, String folder) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.iconUrl = iconUrl;
        this.priority = priority;
        this.folder = folder;
    }

    public ApkModel(int id, String name, String url, String folder) {
        this.id = id;
        this.name = name;
        this.url = url;
        // nextInt(100) yields 0 through 99, so each entry built here gets an arbitrary priority.
        priority = new Random().nextInt(100);
        this.folder = folder;
    }

    /**
     * Leaves id, pathId and iconUrl at their defaults.
     */
    public ApkModel(String name, String url, String folder) {
        this.name = name;
        this.url = url;
        priority = new Random().nextInt(100);
        this.folder = folder;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


}
