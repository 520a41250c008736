package com.pelsara.jyeducation803.entity;

/**
 * A tb_version row: latestVersion is id, currentVersion the database content version.
 */
public class VersionInfo {
    private int latestVersion;
    private int currentVersion;

    public void setLatestVersion(int latestVersion) {
        this.latestVersion = latestVersion;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }
}
