/*
 * Writes an encrypted copy of the current registration to storage. The registration code, agent
 * code, device key, the MAC label and the Android ID are joined with "|", encrypted with
 * RegisterManager's crypto key and written twice through FileStorage. Nothing is written when no
 * registration info is read, and any exception is printed and swallowed.
 */
package com.pelsara.jyeducation803.storage;

import android.content.Context;
import android.provider.Settings;

import app.storage.FileStorage;
import app.system.crypto.AesCipher;
import rj.system.register.RegisterInfo;
import rj.system.register.RegisterManager;

public class RegisterBackup {
    private static String getMacLabel() {
        return "MAC";
    }

    private static String buildRegisterKey(RegisterManager registerManager) {
        // The first copy goes to this path under the manager's base dir; the second is written by
        // file name alone through writeFile.
        return registerManager.getBaseDir() + "/" + registerManager.getRegisterFileName();
    }

    public static void backupRegisterInfo(Context context) {
        try {
            RegisterManager registerManager = new RegisterManager(context);
            RegisterInfo registerInfo = registerManager.readRegisterInfo();
            if (registerInfo != null) {
                byte[] plainText = (registerInfo.getCode() + "|" + registerInfo.getAgentCode() + "|" + registerManager.getDeviceKey() + "|" + getMacLabel() + "|" + getAndroidId(context)).getBytes("UTF-8");
                byte[] encrypted = AesCipher.encrypt(registerManager.getCryptoKey(), plainText);
                FileStorage fileStorage = new FileStorage(context);
                fileStorage.writeFileAtPath(buildRegisterKey(registerManager), encrypted);
                fileStorage.writeFile(registerManager.getRegisterFileName(), encrypted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }
}
