package com.pelsara.jyeducation803.entity;

/**
 * A tb_app row: index is id, status study_app_id, title name, coverUrl package_name, author
 * class_name, description icon_name, url action, fileName category, duration type, localPath
 * file_name (the apk under /simu/apk/), priority call_times and size media_id.
 */
public class MediaItem {
    private int index;
    private int status;
    private String title;
    private String coverUrl;
    private String author;
    private String description;
    private String url;
    private String fileName;
    private int duration;
    private String localPath;
    private int priority;
    private int size;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
