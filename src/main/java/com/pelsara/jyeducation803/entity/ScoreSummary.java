/*
 * Mutable bean linking a navigation category to an app. SecondMenu lists a category's rows by
 * navigationId and looks up each app by appId, dropping any row whose app is not found.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A tb_app_list row.
 */
public class ScoreSummary {
    private int id;
    private int navigationId;
    /**
     * Key of a MediaItem; when AppDao.findById finds nothing, SecondMenu skips the row.
     */
    private int appId;
    private int level;
    private int position;
    private int playCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNavigationId() {
        return navigationId;
    }

    public void setNavigationId(int navigationId) {
        this.navigationId = navigationId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }
}
