/*
 * Fixes each app path once, when the class loads, under a simu folder on primary external storage;
 * each directory ends with a slash so file names can be appended directly. For example, a storage
 * root of /storage/emulated/0 gives rootDir /storage/emulated/0/simu/ and apkDir
 * /storage/emulated/0/simu/apk/.
 */
package com.pelsara.jyeducation803.storage;

import android.os.Environment;

public class StoragePaths {
    public static final String apkDir;
    public static final String audioDir;
    public static final String downloadDir;
    public static final String rootDir;
    public static final String tempDir;
    public static final String videoDir;
    public static final String dataDir;

    public static final String registerDir;

    public static final String launcherFile;
    public static final String educationFile;

    public static final String ageLevelFile;

    public static final String localServerUpdateFile;

    public static final String educationEnterFile;
    public static final String qinziFile;

    static {
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/simu/";
        tempDir = rootDir + "temp/";
        dataDir = rootDir + "d/";

        // registerDir is the same folder as dataDir.
        registerDir = rootDir + "d/";
        downloadDir = rootDir + "JYEduDownload/";
        videoDir = rootDir + "video/";
        audioDir = rootDir + "audio/";
        apkDir = rootDir + "apk/";

        launcherFile = rootDir + "temp/jylauncher.bin";
        educationFile = rootDir + "temp/jyEducation.bin";

        educationEnterFile = rootDir + "temp/jyEducationEnter.bin";

        qinziFile= rootDir + "temp/qinzigushi.bin";

        ageLevelFile = tempDir + "ageLevel.bin";
        localServerUpdateFile = rootDir + "temp/localServerUpdateCheckFile.bin";
    }
}
