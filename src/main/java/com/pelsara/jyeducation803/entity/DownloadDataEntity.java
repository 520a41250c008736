/*
 * Mutable description of one file to download. The setters fill it field by field and nothing is
 * checked, so a name or folder that is never set stays null.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A queued media download: the tb_media_file id, the file name, the server folder (remote_path),
 * the expected size in bytes and the local folder it goes to.
 */
public class DownloadDataEntity {
    private int id;
    private String fileName;
    private String serverFolderName;
    /**
     * A long, unlike the int size in StudyRecord, so sizes above 2,147,483,647 bytes fit.
     */
    private long fileSize;
    private String localPath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getServerFolderName() {
        return serverFolderName;
    }

    public void setServerFolderName(String serverFolderName) {
        this.serverFolderName = serverFolderName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String toString() {
        // Joins all five fields for logging; a null string prints as the text null rather than
        // failing.
        return "DownloadDataEntity{id=" + id + ", fileName=" + fileName + ", serverFolderName=" + serverFolderName
                + ", fileSize=" + fileSize + ", localPath=" + localPath + "}";
    }
}
