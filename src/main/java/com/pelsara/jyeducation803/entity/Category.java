/*
 * Mutable bean for one navigation category, with a getter and setter per column. SecondMenu looks
 * it up by id and reads mediaDirId, falling back to 0 when no row is found. That value decides
 * whether the category shows media files, apps or video folders.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A tb_navigation row: unreadCount is count (the unread badge) and mediaDirId media_dir_id (a
 * tb_media_dir id; 0 = app list, -1 = all video folders, 12345 = other applications).
 */
public class Category {
    /**
     * The key that SecondMenu passes to NavigationDao.findById and AppListDao.listByNavigation.
     */
    private int id;
    private String name;
    private String iconName;
    private int unreadCount;
    private int flag;
    private int mediaDirId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getMediaDirId() {
        return mediaDirId;
    }

    public void setMediaDirId(int mediaDirId) {
        this.mediaDirId = mediaDirId;
    }
}
