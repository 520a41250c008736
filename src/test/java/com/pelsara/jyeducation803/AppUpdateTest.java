/*
 * Tests MainActivity's update check. The first test serves a version JSON and an APK, starts
 * MainActivity and expects a dialog naming the new version. After the dialog is confirmed it
 * expects a DownloadAllActivity start, a byte-identical APK in StoragePaths.apkDir and a VIEW
 * intent through the file provider. The second test calls checkForUpdate and showVersionDialog by
 * reflection to cover the version comparison, the local update file and a missing network. It also
 * covers a kept APK installed without a download and a file name leading out of the apk folder.
 */
package com.pelsara.jyeducation803;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lzy.okserver.OkDownload;
import com.pelsara.jyeducation803.activity.DownloadAllActivity;
import com.pelsara.jyeducation803.activity.MainActivity;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the start-up update check, its dialog, and the APK download handed to the installer. */
public class AppUpdateTest extends AppTestBase {

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The offered file sits under the served apk folder, matching the serverFolderName that
        // writeVersion always writes.
        File offered = copyApk(new File(content, "apk/JYEducation803_2.apk"));
        writeVersion(2, "JYEducation803_2.apk");
        startServer();
        setWifi(true);

        // setup drives create, start and resume; the check runs on start-up threads, so the dialog
        // is polled for with a long deadline.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 120000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message must contain R.string.db followed by the versionName 2.0 that writeVersion
        // derives from versionCode 2.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.db) + "2.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final List<Intent> started = new ArrayList<Intent>();
        // Started intents are drained into a list on every poll because getNextStartedActivity
        // removes each one it returns, and the checks below need both the download screen and the
        // install intent.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    started.add(intent);
                }
                return find(started, Intent.ACTION_VIEW) != null;
            }
        }, 120000);
        // find with a null action picks the explicit intent for this app's component, here the
        // DownloadAllActivity start.
        assertEquals(DownloadAllActivity.class.getName(), find(started, null).getComponent().getClassName());
        Intent install = find(started, Intent.ACTION_VIEW);
        File saved = new File(StoragePaths.apkDir, "JYEducation803_2.apk");
        // The saved APK must match the served one byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(saved.toPath())));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.pelsara.jyeducation803.fileprovider", install.getData().getAuthority());
        // The content URI exposes the saved APK under /simu/apk/ rather than its file path.
        assertEquals("/simu/apk/JYEducation803_2.apk", install.getData().getPath());
        // The installer can read the file only through the granted read permission on the URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void updateNeedsAHigherVersionAndInstallsAKeptApkWithoutDownloading() throws Exception {
        startServer();
        setWifi(true);
        // the start-up thread ends by clearing the .tmp files of the apk folder
        final File marker = writeFile(new File(StoragePaths.apkDir, "marker.tmp"), 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The marker vanishing shows that the start-up thread has finished, so its own check is
        // over before the direct calls below.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !marker.exists();
            }
        }, 120000);
        // no version file on the server: no dialog
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Version 1 is not above the running versionCode while 2 is, so only the second counts as
        // an update.
        writeVersion(1, "JYEducation803.apk");
        assertFalse(checkForUpdate(activity, false));
        writeVersion(2, "JYEducation803.apk");
        assertTrue(checkForUpdate(activity, false));
        // With inLocal true the check returns false until the local update file exists, and true
        // once it does.
        assertFalse(checkForUpdate(activity, true));
        writeFile(new File(StoragePaths.localServerUpdateFile), 1);
        assertTrue(checkForUpdate(activity, true));
        // With no active network, the check reports no update even though version 2 is still
        // offered.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(checkForUpdate(activity, false));
        setWifi(true);

        // the kept APK has the offered version (1, above the running 0): installed as it is
        field(MainActivity.class, "versionCode").setInt(activity, 0);
        // The build's resources.ap_ is versionCode 1, the same as the offered version, so it can
        // be installed without downloading.
        File kept = copyApk(new File(StoragePaths.apkDir, "JYEducation803.apk"));
        writeVersion(1, "JYEducation803.apk");
        assertTrue(checkForUpdate(activity, false));
        confirmUpdate(activity);
        // Only the install intent is started; no download screen follows and no OkDownload task is
        // registered.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("/simu/apk/" + kept.getName(), install.getData().getPath());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());

        // a name outside the apk folder is neither downloaded nor installed
        writeVersion(2, "../escape.apk");
        // The version check itself still passes; the name is rejected only when the update is
        // confirmed.
        assertTrue(checkForUpdate(activity, false));
        confirmUpdate(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
    }

    /** The first intent with this action (null: the first with a component of this app). */
    private static Intent find(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action == null ? intent.getComponent() != null && intent.getPackage() == null
                    : action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Shows the update dialog directly, taps its positive button and runs the main looper, so the
     * button's work is done before the caller checks started activities.
     */
    private void confirmUpdate(MainActivity activity) throws Exception {
        Method show = MainActivity.class.getDeclaredMethod("showVersionDialog");
        show.setAccessible(true);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what start-up started
        }
        show.invoke(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checkForUpdate(MainActivity activity, boolean inLocal) throws Exception {
        // Called through reflection with setAccessible, so the method's access level does not
        // matter to the test; the Boolean says whether an update is offered.
        Method check = MainActivity.class.getDeclaredMethod("checkForUpdate", boolean.class);
        check.setAccessible(true);
        return (Boolean) check.invoke(activity, inLocal);
    }

    private void writeVersion(int versionCode, String apkFileName) throws Exception {
        // Writes the JSON at the served root. versionName is versionCode plus .0, so 2 gives 2.0,
        // and serverFolderName is always apk.
        Files.write(new File(content, "JYEducation803.json").toPath(), ("{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionCode + ".0\",\"apkFileName\":\"" + apkFileName
                + "\",\"serverFolderName\":\"apk\"}").getBytes("UTF-8"));
    }

    /** The build's resources.ap_ is a real APK (package com.pelsara.jyeducation803, versionCode 1). */
}
