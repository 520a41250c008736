package com.pelsara.jyeducation803.entity;

/**
 * A tb_media_dir row: chapterName is local_path (under /simu/), chapterCode remote_path (the
 * server folder), questionCount type (0 = video) and finishedCount file_count.
 */
public class ChapterInfo {
    private int chapterId;
    private String chapterName;
    private String chapterCode;
    private int questionCount;
    private int finishedCount;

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

    public int getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    public int getFinishedCount() {
        return finishedCount;
    }

    public void setFinishedCount(int finishedCount) {
        this.finishedCount = finishedCount;
    }
}
