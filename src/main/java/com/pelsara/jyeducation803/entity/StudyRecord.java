package com.pelsara.jyeducation803.entity;

import java.util.Date;

/**
 * A tb_media_file row: courseId is path_id, title file_name, score file_size, rank status
 * (0 pending, 1 downloaded, 2 missing or failed), createTime last_time_play, level play_count and
 * progress storage_type (2 = removable card).
 */
public class StudyRecord {
    private int id;
    private int courseId;
    private String title;
    private int score;
    private int rank;
    private Date createTime;
    private int level;
    private int progress;

    public StudyRecord() {
    }

    public StudyRecord(int courseId, String title, int score, int rank, Date createTime, int level, int progress) {
        this.courseId = courseId;
        this.title = title;
        this.score = score;
        this.rank = rank;
        this.createTime = createTime;
        this.level = level;
        this.progress = progress;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
