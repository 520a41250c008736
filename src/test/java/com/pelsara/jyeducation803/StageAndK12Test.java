package com.pelsara.jyeducation803;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.DownloadDialog2;
import com.pelsara.jyeducation803.activity.StageSelectActivity2;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the age stage picker and the K12 app (StageSelectActivity2, DownloadDialog2). */
public class StageAndK12Test extends AppTestBase {

    @Before
    public void forgetParsedK12() throws Exception {
        // Robolectric keeps every APK it has parsed, by path, for the whole run; K12.apk has one path
        Map<?, ?> parsed = (Map<?, ?>) field(ApkAssetsCache.class, "cachedApkAssetsPtrs").get(null);
        synchronized (parsed) {
            Iterator<?> keys = parsed.keySet().iterator();
            while (keys.hasNext()) {
                if (((ApkAssetsCache.Key) keys.next()).path().equals(StoragePaths.apkDir + "K12.apk")) {
                    keys.remove();
                }
            }
        }
    }

    @Test
    public void stageIsStoredAndK12IsDownloadedCheckedAndInstalled() throws Exception {
        File offered = copyApk(new File(content, "apk/K12.apk"));
        startServer();
        setWifi(true);
        install("com.pelsara.jylauncher");

        StageSelectActivity2 stages = Robolectric.buildActivity(StageSelectActivity2.class).setup().get();
        stages.findViewById(R.id.ai).performClick();
        assertEquals("2", read(new File(StoragePaths.ageLevelFile)));
        assertTrue(stages.isFinishing());

        stages = Robolectric.buildActivity(StageSelectActivity2.class).setup().get();
        assertEquals(View.VISIBLE, stages.findViewById(R.id.ag).getVisibility());
        stages.findViewById(R.id.ag).performClick();
        assertEquals("5", read(new File(StoragePaths.ageLevelFile)));
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadDialog2.class.getName(), download.getComponent().getClassName());

        final DownloadDialog2 dialog = Robolectric.buildActivity(DownloadDialog2.class, download).setup().get();
        assertEquals("K12.apk", ((TextView) dialog.findViewById(R.id.gd)).getText().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.isFinishing();
            }
        }, 60000);
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.eb)).getProgress());
        assertTrue(((TextView) dialog.findViewById(R.id.ga)).getText().toString().endsWith("KB"));
        assertEquals(app.getString(R.string.bz), ((TextView) dialog.findViewById(R.id.g_)).getText().toString());
        File saved = new File(StoragePaths.apkDir, "K12.apk");
        assertTrue(Arrays.equals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(saved.toPath())));
        assertFalse(new File(StoragePaths.apkDir, "K12.apk.tmp").exists());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("/simu/apk/K12.apk", installer.getData().getPath());
    }

    @Test
    public void k12ButtonOpensInstallsOrWaitsByWhatIsThere() throws Exception {
        assertEquals(View.GONE, clickK12().findViewById(R.id.ag).getVisibility());
        install("com.pelsara.jylauncher");
        File apk = new File(StoragePaths.apkDir, "K12.apk");

        // a download still running
        writeFile(new File(StoragePaths.apkDir, "K12.apk.tmp"), 10);
        clickK12();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.d3)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // a damaged APK kept from before
        writeFile(apk, 100);
        clickK12();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ck)));
        assertNull(shadowOf(app).getNextStartedActivity());

        // a good APK kept from before goes to the installer without a download
        copyApk(apk);
        StageSelectActivity2 stages = clickK12();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("/simu/apk/K12.apk", installer.getData().getPath());
        assertTrue(stages.isFinishing());

        // installed: opened, and the kept APK removed
        install("mxb.educationnet");
        clickK12();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("mxb.educationnet", "com.qihoo.util.StartActivity"), open.getComponent());
        assertFalse(apk.exists());
        assertEquals("5", read(new File(StoragePaths.ageLevelFile)));
    }

    @Test
    public void downloadDialogReportsAFailedOrInvalidDownload() throws Exception {
        startServer();
        setWifi(true);
        final DownloadDialog2 missing = Robolectric.buildActivity(DownloadDialog2.class, k12Download()).setup().get();
        final TextView status = (TextView) missing.findViewById(R.id.g_);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().toString().startsWith(app.getString(R.string.bx));
            }
        }, 60000);
        assertEquals(app.getString(R.string.bx) + "\nerrorCode=1002\nerrorMessage=" + app.getString(R.string.download_error_1002),
                status.getText().toString());
        assertFalse(new File(StoragePaths.apkDir, "K12.apk.tmp").exists());
        assertFalse(missing.isFinishing());

        writeFile(new File(content, "apk/K12.apk"), 5000);
        final DownloadDialog2 invalid = Robolectric.buildActivity(DownloadDialog2.class,
                k12Download().putExtra("isLocalServerUpdate", true)).setup().get();
        assertEquals(app.getString(R.string.d6), invalid.getTitle().toString());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invalid.isFinishing();
            }
        }, 60000);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.ck)));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(Intent.ACTION_VIEW.equals(intent.getAction()));
        }
    }

    private Intent k12Download() {
        return new Intent(app, DownloadDialog2.class).putExtra("apkFileName", "K12.apk")
                .putExtra("savePath", StoragePaths.apkDir).putExtra("serverFolderName", "apk");
    }

    private StageSelectActivity2 clickK12() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what was started before
        }
        StageSelectActivity2 stages = Robolectric.buildActivity(StageSelectActivity2.class).setup().get();
        stages.findViewById(R.id.ag).performClick();
        ShadowLooper.idleMainLooper();
        return stages;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The build's resources.ap_ is a real APK that the package manager parses. */
}
