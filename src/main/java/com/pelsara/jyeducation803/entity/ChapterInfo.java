package com.pelsara.jyeducation803.entity;

/**
 * A tb_media_dir row: chapterName is local_path (under /simu/), chapterCode remote_path (the
 * server folder) and type 0 a video folder.
 */
public class ChapterInfo {
    private int chapterId;
    private String chapterName;
    private String chapterCode;
    private int type;
    private int fileCount;

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getChapterCode() {
        return chapterCode;
    }

    public void setChapterCode(String chapterCode) {
        this.chapterCode = chapterCode;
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
