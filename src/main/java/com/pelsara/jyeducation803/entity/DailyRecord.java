package com.pelsara.jyeducation803.entity;

import java.util.Date;

/**
 * A tb_download_log row: sequence is id, count media_id (the downloaded file's id), total status
 * and date download_date.
 */
public class DailyRecord {
    private int sequence;
    private int count;
    private int total;
    private Date date;

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
