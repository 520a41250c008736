/*
 * Gives every test a fresh app state under Robolectric. Before each test it empties the shared
 * storage folder and registers it as external storage, clears static singletons and OkDownload's
 * task map by reflection, and makes a new temp folder. StubServer serves that folder once a test
 * calls startServer, and stopServer shuts it down after each test. The helpers write files, read
 * the digits a CheckDigitDialog shows and set the active network. Others poll the main looper or
 * join background threads, so that assertions see work done off the main thread.
 */
package com.pelsara.jyeducation803;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lzy.okserver.OkDownload;
import com.pelsara.jyeducation803.activity.CheckDigitDialog;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.database.DbConfig;
import com.pelsara.jyeducation803.database.DbHelper;
import com.pelsara.jyeducation803.fragment.SecondMenu;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does (the manifest's MyApplication first), with one external storage
 * folder for the whole run, so that the paths the app resolves once stay valid, the app's
 * singletons pointed at this test's context, and the stand-in server on the port the strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The digit gate's keys 0 to 9, and the images of the digits it shows. */
    protected static final int[] KEYS = {R.id.cs, R.id.ct, R.id.cu, R.id.cv, R.id.cw,
            R.id.cx, R.id.cy, R.id.cz, R.id.d0, R.id.d1};
    /**
     * Drawable ids in digit order: index d holds the image for digit d, which shownDigits uses to
     * turn an image back into its digit.
     */
    private static final int[] DIGIT_IMAGES = {R.drawable.cu, R.drawable.cv, R.drawable.cw,
            R.drawable.cx, R.drawable.cy, R.drawable.cz, R.drawable.d0, R.drawable.d1,
            R.drawable.d2, R.drawable.d3};

    /**
     * Refreshed before every test from Robolectric's application object.
     */
    protected Application app;
    /**
     * Parent of StoragePaths.rootDir; its contents are wiped before every test and it is
     * registered as external storage.
     */
    protected File sdCard;
    /**
     * Folder the server serves; a test may add or change files in it even after the server is up,
     * as writeVersion does.
     */
    protected File content;
    /**
     * Null until startServer runs, so stopServer only stops a server this test started.
     */
    private StubServer server;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same parent of rootDir is reused for every test, and only its contents are wiped, so
        // the paths StoragePaths already holds keep pointing into the registered storage.
        sdCard = new File(StoragePaths.rootDir).getParentFile();
        // Removes files left by an earlier test; the folder itself stays, and mkdirs creates it on
        // the first run.
        deleteContents(sdCard);
        sdCard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
        // Statics outlive a test, so nulling them keeps code run later from reusing objects
        // created during an earlier test.
        setStatic(DbHelper.class, "instance", null);
        setStatic(DbConfig.class, "instance", null);
        setStatic(SecondMenu.class, "shownMenu", null);
        ((Map<?, ?>) field(OkDownload.class, "taskMap").get(OkDownload.getInstance())).clear();
        // Each test starts with sound off and the app not in the foreground; tests that need the
        // sound flag set it themselves.
        MyApplication.isSoundEnabled = false;
        MyApplication.isForeground = false;
        // A new temp folder per test, with a root subfolder, so served files never carry over
        // between tests.
        content = new File(RuntimeEnvironment.getTempDirectory().create("content").toFile(), "root");
        content.mkdirs();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected void startServer() throws IOException {
        // Serves content's files on a fixed port; at most one server per test, stopped in
        // stopServer.
        server = StubServer.start(18080, content);
    }

    /**
     * Creates the parent folders and writes size bytes counting 0, 1, 2 and so on, wrapping after
     * 255 because the cast keeps the low eight bits; size 0 gives an empty file.
     */
    protected static File writeFile(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) i;
            }
            out.write(bytes);
        } finally {
            // Closed in finally so that a failed write does not leave the stream open.
            out.close();
        }
        return file;
    }

    /** The digits the gate shows, -1 for an image that is no digit. */
    protected static int[] shownDigits(CheckDigitDialog gate) {
        // Each child of this layout is taken to be an ImageView; the resource its drawable was
        // made from is looked up in DIGIT_IMAGES.
        LinearLayout shown = gate.findViewById(R.id.dl);
        int[] digits = new int[shown.getChildCount()];
        for (int i = 0; i < digits.length; i++) {
            // Robolectric records the resource id a drawable was created from; a drawable not made
            // from a resource matches no entry and stays -1.
            int image = shadowOf(((ImageView) shown.getChildAt(i)).getDrawable()).getCreatedFromResId();
            digits[i] = -1;
            // For example, an image made from R.drawable.cw matches index 2, so that position
            // reads 2.
            for (int d = 0; d < DIGIT_IMAGES.length; d++) {
                if (DIGIT_IMAGES[d] == image) {
                    digits[i] = d;
                }
            }
        }
        return digits;
    }

    /** A valid APK: the one the build packs the app's resources into. */
    protected static File copyApk(File to) throws IOException {
        to.getParentFile().mkdirs();
        // The relative path is resolved against the working directory, so tests must run where the
        // build writes target/resources.ap_; an existing file at the target is replaced.
        Files.copy(new File("target/resources.ap_").toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    protected void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadow.extract(manager);
        // Replaces the active network with a connected, available one of Wi-Fi or mobile type,
        // which the app's network checks then read.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // Polls every 20 ms, and each round first runs pending main-looper work so results posted
        // by background threads are handled before the condition is checked.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // Fails once the deadline passes; the condition is still checked at least once, even
            // with millis 0.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Whether a thread of one of the given class's nested Thread classes is still alive. */
    protected static boolean threadsOfAlive(Class<?> outer) {
        // Matches the thread object's own class, so only nested Thread subclasses such as Outer$1
        // count; a plain Thread running that class's Runnable is not seen here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(outer.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the threads running code of the given class to end, while the main looper waits. */
    protected static void joinThreadsOf(Class<?> type) throws InterruptedException {
        joinThreadsOf(type.getName());
    }

    /** Waits for the threads running code whose class name starts with the prefix to end. */
    protected static void joinThreadsOf(String classPrefix) throws InterruptedException {
        Thread.sleep(100); // a thread just started shows its code only once it runs
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts when any frame's class name starts with the prefix, nested
                // classes included; the calling thread is skipped so that it never joins itself.
                if (frame.getClassName().startsWith(classPrefix) && thread.getKey() != Thread.currentThread()) {
                    // Waits at most 10 s per thread, so a stuck thread slows the test rather than
                    // hanging it; break stops scanning that thread's other frames.
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // The null target means only static fields can be set this way.
        field(type, name).set(null, value);
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at this class, not its superclasses; setAccessible lets
        // tests reach non-public fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void deleteContents(File folder) {
        // listFiles returns null for a plain file or a missing folder, which ends the recursion.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                // Children are removed before their folder because File.delete fails on a folder
                // that still has entries.
                file.delete();
            }
        }
    }
}
