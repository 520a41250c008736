/*
 * Mutable bean for one download log entry; sequence can be written but not read back, while media
 * id, status and date have both accessors.
 */
package com.pelsara.jyeducation803.entity;

import java.util.Date;

/**
 * A tb_download_log row: sequence is column id, mediaId is media_id (the downloaded file's id), and
 * status and date are status and download_date.
 */
public class DailyRecord {
    private int sequence;
    private int mediaId;
    private int status;
    /**
     * setDate stores the caller's Date object itself, so changing that Date afterwards changes
     * this record.
     */
    private Date date;

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getMediaId() {
        return mediaId;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
