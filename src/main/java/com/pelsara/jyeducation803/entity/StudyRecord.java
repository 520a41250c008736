/*
 * Mutable bean for one media file. SecondMenu takes the playable records of a folder, keeps only
 * those whose file exists on disk, and builds each path from storageType and fileName. A record
 * made with the no-argument constructor also serves as the trailing download tile.
 */
package com.pelsara.jyeducation803.entity;

import java.util.Date;

/**
 * A tb_media_file row: status is 0 pending, 1 downloaded, 2 missing or failed; lastPlayTime is
 * last_time_play and storageType 2 a removable card.
 */
public class StudyRecord {
    private int id;
    private int pathId;
    private String fileName;
    /**
     * An int holds sizes only up to 2,147,483,647 bytes, just under 2 GiB.
     */
    private int fileSize;
    private int status;
    private Date lastPlayTime;
    private int playCount;
    /**
     * Only the value 2 moves the file to the removable card in SecondMenu.getFilePath, and only
     * while a card is present. Any other value keeps the file under the root folder.
     */
    private int storageType;

    public StudyRecord() {
    }

    /**
     * Leaves id at 0, so a record built this way has no row id until setId is called.
     */
    public StudyRecord(int pathId, String fileName, int fileSize, int status, Date lastPlayTime, int playCount, int storageType) {
        this.pathId = pathId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.status = status;
        this.lastPlayTime = lastPlayTime;
        this.playCount = playCount;
        this.storageType = storageType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPathId() {
        return pathId;
    }

    public void setPathId(int pathId) {
        this.pathId = pathId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getLastPlayTime() {
        return lastPlayTime;
    }

    public void setLastPlayTime(Date lastPlayTime) {
        this.lastPlayTime = lastPlayTime;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }
}
