/*
 * Package helpers built on the platform installer and package manager. They start an install or
 * uninstall screen for a file or a package name, and read which package an apk file holds. The
 * checks go through CommonUtils, so a missing file or an unreadable apk gives null rather than an
 * exception.
 */
package com.pelsara.jyeducation803.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ApkUtils {

    /**
     * Hands the apk to the system installer. From Android 7 the file goes through the
     * FileProvider with authority "<package>.fileprovider".
     */
    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie in one of its configured paths; otherwise getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            // Lets the installer read the content uri. From Android 7, passing a plain file uri to
            // another app throws FileUriExposedException.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed because context may be a service or the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when the package that the apk file holds is installed.
     */
    public static boolean isPackageInstalled(Context context, File apkFile) {
        String packageName = getApkPackageName(context, apkFile.getAbsolutePath());
        // A file that holds no apk gives a null name, getInstalledPackageInfo answers null for
        // that, and the result is false.
        return CommonUtils.getInstalledPackageInfo(context, packageName) != null;
    }

    /**
     * The package name inside an apk file, or null when it is no apk.
     */
    public static String getApkPackageName(Context context, String apkPath) {
        PackageInfo info = CommonUtils.getApkPackageInfo(context, apkPath);
        return info == null ? null : info.packageName;
    }

    public static void uninstallApk(Context context, String packageName) {
        if (packageName == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
