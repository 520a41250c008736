/*
 * Mutable bean for one media folder. SecondMenu joins localPath to the storage root to find files
 * on the device. In the video-folder list it shows each folder by the image named remotePath plus
 * ".png" and opens the folder by its id.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A tb_media_dir row: localPath is the folder under /simu/, remotePath the server folder and
 * type 0 a video folder.
 */
public class ChapterInfo {
    private int id;
    /**
     * Placed between the storage root and File.separator plus the file name, so it is used without
     * a trailing separator.
     */
    private String localPath;
    private String remotePath;
    private int type;
    private int fileCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }
}
