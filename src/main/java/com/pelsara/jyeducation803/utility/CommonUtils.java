/*
 * Stateless helpers used across the app: screen measurements, version and package queries, network
 * state, storage space and folder sizes, small formatting, and bitmap decoding. The decode helpers
 * first read only an image's bounds, pick a power-of-two shrink factor with sampleSize, then
 * decode once more, so a large picture is decoded already shrunk. Most helpers return 0, an empty
 * string or null instead of throwing when a platform call fails.
 */
package com.pelsara.jyeducation803.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;

public class CommonUtils {

    /**
     * The full size of the screen, system bars included.
     */
    public static DisplayMetrics getScreenMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics includes the system bars, unlike getMetrics below. Example: a
        // 1920-pixel-tall screen with a 96-pixel navigation bar gives 1920 here and 1824 from
        // getAppDisplayMetrics.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /**
     * The area left to the application, without the navigation bar.
     */
    public static DisplayMetrics getAppDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * The metrics the context's resources are laid out for.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
        // 0.5 is 5.0, cast to 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getInstalledPackageInfo(context, context.getPackageName());
        // An empty string when the package's own info cannot be found.
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getInstalledPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Null when the package is not installed.
     */
    public static PackageInfo getInstalledPackageInfo(Context context, String packageName) {
        // Lets callers pass a name they could not read: ApkUtils.isPackageInstalled hands a null
        // name over and gets null back.
        if (packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The package of an apk file, or null when the file is missing or no apk.
     */
    public static PackageInfo getApkPackageInfo(Context context, String apkPath) {
        // isFile rejects both missing paths and folders before the package manager parses the
        // archive. getPackageArchiveInfo itself returns null for a file that is not a valid apk.
        if (apkPath == null || !new File(apkPath).isFile()) {
            return null;
        }
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public static boolean isApkFileValid(Context context, String apkPath) {
        return getApkPackageInfo(context, apkPath) != null;
    }

    public static boolean isApkValid(Context context, String apkPath) {
        return isApkFileValid(context, apkPath);
    }

    public static void installApkFromFile(Context context, File apkFile) {
        ApkUtils.installApk(context, apkFile);
    }

    public static void installApk(Context context, File apkFile) {
        ApkUtils.installApk(context, apkFile);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is up; both nulls lead to the same
        // not-connected answer.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only Wi-Fi counts, so a device on mobile data alone answers false; SecondMenu relies on
        // this to refuse apk downloads.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static void openWifiSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // An activity can start another in its own task; any other context needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Size in bytes of the file system holding path; 0 when it cannot be read.
     */
    public static long getTotalSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Both values are long, so 15,625,000 blocks of 4096 bytes multiply to 64,000,000,000
            // without overflow.
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Free bytes the application may use on the file system holding path; 0 when it cannot be read.
     */
    public static long getAvailableSpace(String path) {
        try {
            StatFs stat = new StatFs(path);
            // Available blocks leave out the blocks reserved for the system, so this is less than
            // the free block count.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getExternalAvailableSpace() {
        // This is primary shared storage, not the removable card that getRemovableStorageRoot
        // finds.
        return getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * The root folder of a removable card (such as /storage/1234-5678), or null when there is none.
     */
    public static String getRemovableStorageRoot(Context context) {
        // Holds one entry per storage volume the app can use; an entry is null while its volume is
        // not mounted.
        File[] dirs = context.getExternalFilesDirs(null);
        // the first entry is the primary storage
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            // Example: /storage/1234-5678/Android/data/…/files gives /storage/1234-5678. Requiring
            // index > 0 skips paths that lack /Android/ or start with it.
            int index = path.indexOf("/Android/");
            if (index > 0) {
                return path.substring(0, index);
            }
        }
        return null;
    }

    /**
     * Bytes of all files under the folder, sub-folders included; 0 when it is missing.
     */
    public static long getFolderSize(String path) {
        return folderSize(new File(path));
    }

    private static long folderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null for a missing path, a plain file or an unreadable folder, so each
        // of these counts as 0.
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            // The sizes add up in a long, so totals above 2 GiB are kept.
            size += file.isDirectory() ? folderSize(file) : file.length();
        }
        return size;
    }

    /**
     * Number of files under the folder, sub-folders included; 0 when it is missing.
     */
    public static int getFileCount(String path) {
        return fileCount(new File(path));
    }

    private static int fileCount(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            // Folders are not counted, only the files in them: a folder holding two files and an
            // empty subfolder gives 2.
            count += file.isDirectory() ? fileCount(file) : 1;
        }
        return count;
    }

    public static String appendFileSeparator(String path) {
        // Example: /sdcard/simu becomes /sdcard/simu/, while /sdcard/simu/ is returned unchanged.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static String getFileNameWithoutExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole. a.mp4 gives a, .nomedia stays .nomedia,
        // and archive.tar.gz gives archive.tar.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Milliseconds as "mm:ss".
     */
    public static String formatDuration(int ms) {
        // Negative input counts as 0, and the part below a second is dropped: 125,999 ms is 125 s,
        // shown as 02:05. Minutes are not capped, so 6,000,000 ms shows 100:00.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static float roundFloat(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Float.toString gives the shortest decimal text, so 2.675f rounds to 2.68 rather than
        // going through its binary value 2.67499…. NaN and infinities are returned unchanged
        // because BigDecimal cannot hold them.
        return new BigDecimal(Float.toString(value)).setScale(decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Four bytes, least significant first, as the .mp5 header stores its image offset and length.
     */
    public static int bytesToInt(byte[] bytes) {
        // Example: bytes 0x10 0x27 0x00 0x00 give 0x2710, which is 10000. & 0xff strips the sign
        // Java gives bytes above 0x7f, and the array needs at least four entries.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    /**
     * The power of two by which an image of srcWidth x srcHeight can shrink and still cover
     * width x height.
     */
    private static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        // A zero or negative target means no shrinking.
        if (width <= 0 || height <= 0) {
            return sample;
        }
        // Doubles only while both halved sides still reach the target. A 4000 x 3000 image for
        // 1000 x 700 goes to 2, then 4 (1000 x 750), and stops there because 500 x 375 would be
        // too small.
        while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeFileBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes an asset image at no less than width x height; null when it cannot be read.
     */
    public static Bitmap loadAssetBitmap(Context context, String assetPath, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The asset is opened a second time below, because the bounds pass has already read
            // from this stream.
            InputStream in = context.getAssets().open(assetPath);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // outWidth and outHeight are -1 when the data is not an image; sampleSize then stays 1
            // and the second decode returns null.
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes a drawable resource at no less than width x height.
     */
    public static Bitmap decodeResourceScaled(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the first length bytes of data at no less than width x height.
     */
    public static Bitmap decodeByteArrayScaled(byte[] data, int length, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only bytes 0 to length-1 are read, so the buffer may be longer than the image.
        BitmapFactory.decodeByteArray(data, 0, length, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, length, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Stretches to exactly width x height without keeping the aspect ratio; the filter flag
        // smooths the result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A frame of the video cut to width x height; null when none can be taken.
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        // MINI_KIND asks the platform for a small frame; the result is null for a missing file or
        // a video that cannot be read.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        // extractThumbnail crops the centre to the target aspect ratio before scaling, and
        // OPTIONS_RECYCLE_INPUT frees the first frame once it has been used.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
