/*
 * Static helpers for registration and device state. saveRegisterInfo encrypts a string into a
 * preference and into REGISTER_INFO.bin, and isDeviceRegistered decrypts that preference and
 * compares it with the device key in RegisterManager's record. Other helpers verify registration
 * against a server, probe a server URL over HTTP, store an age level and check whether the
 * launcher package is installed.
 */
package com.pelsara.jyeducation803.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelsara.jyeducation803.R;
import com.pelsara.jyeducation803.crypto.AesUtils;
import com.pelsara.jyeducation803.utility.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import rj.system.register.RegisterInfo;
import rj.system.register.RegisterManager;

public class RegisterHelper {
    public static void deleteRegisterFile() {
        try {
            File file = new File(StoragePaths.registerDir, "REGISTER_INFO.bin");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the level as decimal text, e.g. 3 becomes the single byte "3", replacing the file's
     * contents; getAgeLevel reads the LEVEL preference, not this file.
     */
    public static void saveAgeLevel(int level ) {
        try {
            File tempDir = new File(StoragePaths.tempDir);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File file = new File(StoragePaths.ageLevelFile);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] bytes = String.valueOf(level).getBytes();
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    public static void saveRegisterInfo(Context context, String content) {
        // Null or empty content is ignored, so both stored copies stay as they were.
        if (content!= null && content.length() != 0) {
            String encrypted                       = AesUtils.encrypt(content, "PLACEHOLDER_KEY0");
            SharedPreferences.Editor editor   = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("KEY_SAVE_REGISTER_INFO", encrypted);
            // apply writes to disk in the background, but the new value can be read in this
            // process at once.
            editor.apply();
            try {
                File file = new File(StoragePaths.registerDir, "REGISTER_INFO.bin");
                // Deleting first matters because "rw" mode writes from the start without
                // truncating, so a shorter value would leave old bytes at the end.
                if (file.exists()) {
                    file.delete();

                }
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.write(encrypted.getBytes("UTF-8"));
                randomAccessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean validateRegister(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        RegisterManager registerManager = new RegisterManager((Activity) context);
        registerManager.setServerUrl(context.getString(R.string.en));
        return registerManager.verifyRegistration();
    }

    /**
     * Returns true only for HTTP 200 to a POST; other codes, timeouts and any exception give
     * false. On the main thread Android can throw NetworkOnMainThreadException, which is caught
     * here and also gives false, and isMainThread lets callers check for that.
     */
    private static boolean isServerReachable(String serverUrl) {
        boolean reachable = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Each timeout is 30 seconds, so one call can block for about a minute.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reachable = true;
            }
            if (connection == null) {
                return reachable;
            }
            try {
                connection.disconnect();
                return reachable;
            } catch (Exception e1) {
                e1.printStackTrace();
                return reachable;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            if (connection == null) {
                return reachable;
            }
            try {
                connection.disconnect();
                return reachable;
            } catch (Exception e1) {
                e1.printStackTrace();
                return reachable;
            }
        } catch (Throwable th) {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            throw th;
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (isServerReachable(context.getString(R.string.em))) {
            return true;
        }
        return false;
    }

    public static int getAgeLevel(Context context) {
       return PreferenceManager.getDefaultSharedPreferences(context).getInt("LEVEL",0);

    }

    public static boolean isLauncherMissing(Context context) {
        return CommonUtils.getInstalledPackageInfo(context, "com.pelsara.jylauncher") == null;
    }

    public static boolean isDeviceRegistered(Context context) {
        String savedRegisterInfo = loadSavedRegisterInfo(context);
        if (savedRegisterInfo != null && savedRegisterInfo.length() != 0) {
            RegisterInfo registerInfo = loadRegisterInfo(context);
            if (registerInfo != null) {
                String deviceKey = registerInfo.getDeviceKey();
                // The saved value must equal the device key ignoring case, e.g. "ab12" matches
                // "AB12", and an empty device key never matches.
                if (deviceKey != null && deviceKey.length() > 0 && deviceKey.equalsIgnoreCase(savedRegisterInfo)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public static RegisterInfo loadRegisterInfo(Context context) {
        return new RegisterManager(context).readRegisterInfo();
    }

    public static String getAgentCode(Context context) {
        RegisterInfo registerInfo = loadRegisterInfo(context);
        return registerInfo != null ? registerInfo.getAgentCode() : null;
    }

    private static String loadSavedRegisterInfo(Context context) {
        String encrypted = PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_SAVE_REGISTER_INFO", null);
        // Null or empty is returned without decrypting, which makes isDeviceRegistered return
        // false.
        return (encrypted == null || encrypted.length() <= 0) ? encrypted : AesUtils.decrypt(encrypted, "PLACEHOLDER_KEY0");
    }
}
