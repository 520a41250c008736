/*
 * Plain state that is converted whole to and from JSON; the public fields are used directly and
 * the four setters only repeat that access. Gson keys the JSON by field name by default, so
 * renaming a field makes stored values read back as 0 or null.
 */
package com.pelsara.jyeducation803.entity;

/**
 * The anti-addiction state that FangchenmiService keeps as Gson JSON. The service reads and
 * writes the fields directly. saveTime is the time in milliseconds when the count was saved
 * (DateTools.getCurrentTime()); lastTime a "yyyy-MM-dd HH:mm:ss" text.
 */
public class AddictionEntity {
    public int validTimes;
    public String lastTime;
    public long intervalMinuteTime;
    public long saveTime;
    public int timesOfDay;
    public int timeCount;
    public int useTime;

    public void setTimeCount(int timeCount) {
        this.timeCount = timeCount;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public void setValidTimes(int validTimes) {
        this.validTimes = validTimes;
    }

    public void setUseTime(int useTime) {
        this.useTime = useTime;
    }
}
