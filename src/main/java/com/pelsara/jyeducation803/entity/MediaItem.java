/*
 * Mutable bean for one installable app. SecondMenu opens an installed app by packageName and
 * className; otherwise it installs or downloads the apk named fileName. iconName picks the app's
 * menu picture, and most other columns have setters only.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A tb_app row; fileName is the apk under /simu/apk/.
 */
public class MediaItem {
    private int id;
    private int studyAppId;
    private String name;
    private String packageName;
    /**
     * Must be the full class name of an activity in packageName, because it goes straight into the
     * ComponentName used to launch the app.
     */
    private String className;
    private String iconName;
    private String action;
    private String category;
    private int type;
    /**
     * Also the base of the in-progress name: while the apk downloads, the apk folder holds
     * fileName plus ".tmp", and SecondMenu checks for that name.
     */
    private String fileName;
    private int callTimes;
    private int mediaId;

    public void setId(int id) {
        this.id = id;
    }

    public void setStudyAppId(int studyAppId) {
        this.studyAppId = studyAppId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCallTimes(int callTimes) {
        this.callTimes = callTimes;
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }
}
