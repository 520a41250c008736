/*
 * Mutable bean for the single stored content version number; id has a setter only.
 */
package com.pelsara.jyeducation803.entity;

/**
 * A tb_version row: version is the database content version.
 */
public class VersionInfo {
    private int id;
    private int version;

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
