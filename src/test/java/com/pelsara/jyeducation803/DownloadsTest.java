/*
 * Robolectric tests that drive the server folder browser (DownloadMFileActivity) and the download
 * manager (DownloadAllActivity) through their views. The files come either from startServer,
 * serving what the tests write under content, or from the in-file StallingServer, whose replies
 * never finish. Tasks are queued through OkDownload the same way the app queues them, then
 * started, paused, restarted or removed by tapping row buttons and answering dialogs. The tests
 * then check bytes on disk, the Range headers the server received, OkDownload's task map,
 * DownloadManager's records and the media records. dropTasks runs after every test and clears
 * tasks and the stalling server, so no download carries into the next test.
 */
package com.pelsara.jyeducation803;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;
import com.pelsara.jyeducation803.activity.ActivityPlayVideo;
import com.pelsara.jyeducation803.activity.DownloadAllActivity;
import com.pelsara.jyeducation803.activity.DownloadMFileActivity;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.adapter.DownloadAdapter;
import com.pelsara.jyeducation803.business.InitDataBusiness;
import com.pelsara.jyeducation803.dao.MediaFileDao;
import com.pelsara.jyeducation803.download.MFileDownloadListener;
import com.pelsara.jyeducation803.entity.StudyRecord;
import com.pelsara.jyeducation803.model.ApkModel;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 (server folder browser) and 6 (download manager). */
public class DownloadsTest extends AppTestBase {

    /** The folder FileListAdapter sends for media folder 1: SecondMenu's remotePath, tb_media_dir.local_path. */
    private static final String FOLDER = "video/qimengyingyu";

    /**
     * Set only by the tests that need a download to stay in progress; it stays null otherwise,
     * which dropTasks checks before closing it.
     */
    private StallingServer stalling;

    /**
     * Runs after every test: remove(true) drops each task together with its downloaded file, so a
     * later test starts with an empty task map and no leftover partial files.
     */
    @After
    public void dropTasks() throws Exception {
        for (DownloadTask task : OkDownload.getInstance().getTaskMap().values()) {
            task.remove(true);
        }
        if (stalling != null) {
            stalling.close();
        }
        // Runs the main-looper messages still queued by the removals and the closed connections,
        // so they are handled here and not inside the next test.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only a.mp4 is checked after the tap: the listing shows both remote files with the extension
     * dropped ("a"), and the tap opens the download manager and fetches all 3000 bytes.
     */
    @Test
    public void serverFolderListsItsFilesAndATapDownloadsAMissingOne() throws Exception {
        // The database is filled first because the finished download is expected to leave a record
        // for media folder 1, which findByPathAndName reads below.
        new InitDataBusiness(app).initDatabase();
        writeFile(new File(content, FOLDER + "/a.mp4"), 3000);
        writeFile(new File(content, FOLDER + "/b.mp4"), 10);
        startServer();
        setWifi(true);
        DownloadMFileActivity activity = openFolder();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.ei);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("a", ((TextView) row(grid, 0).findViewById(R.id.dx)).getText().toString());

        row(grid, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadAllActivity.class.getName(), next.getComponent().getClassName());
        final File file = new File(StoragePaths.rootDir + FOLDER + "/a.mp4");
        // Both conditions are needed: the full length alone could be seen before the task has
        // finished and left OkDownload's task map.
        waitFor(() -> file.length() == 3000 && OkDownload.getInstance().getTaskMap().isEmpty(), 20000);
        // The record check gets its own wait because its status can reach 1 after the file and
        // task map already look done.
        waitFor(() -> {
            StudyRecord record = new MediaFileDao(app).findByPathAndName(1, "a.mp4");
            return record != null && record.getStatus() == 1;
        }, 10000);
    }

    /**
     * The listing fetched off the main thread must not touch the adapter itself; the grid changes
     * only once the main looper handles the message the fetch posts.
     */
    @Test
    public void serverFolderListReachesTheGridOnlyWithItsRedraw() throws Exception {
        startServer();
        setWifi(true);
        DownloadMFileActivity activity = openFolder();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.ei);
        // Written after openFolder's listing has already ended, so only the fetch run by hand
        // below can see this file.
        writeFile(new File(content, FOLDER + "/a.mp4"), 3000);
        // the fetch as its thread runs it, while the main thread has not yet taken its message
        ((Runnable) field(DownloadMFileActivity.class, "fetchListTask").get(activity)).run();
        assertEquals(0, grid.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /**
     * With no network the status view shows R.string.d_ at once, then hides, and the grid gets no
     * items.
     */
    @Test
    public void serverFolderWithoutNetworkOrServerStaysEmpty() throws Exception {
        goOffline();
        Intent intent = folderIntent();
        DownloadMFileActivity activity = Robolectric.buildActivity(DownloadMFileActivity.class, intent).create().get();
        TextView status = (TextView) activity.findViewById(R.id.fn);
        assertEquals(app.getString(R.string.d_), status.getText().toString());
        waitFor(() -> status.getVisibility() == View.GONE, 20000);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.ei)).getAdapter().getItemCount());
    }

    /**
     * Remote a.mp4 and b.mp4 are 3000 bytes, c.mp3 is 50 and d.mp3 is 20; local a.mp4 is complete,
     * b.mp4 has 10 bytes and c.mp3 has 5. The grid therefore lists a, b and d: c.mp3 is left out
     * even at the wrong size, while the 10-byte b.mp4 is listed.
     */
    @Test
    public void completeFilesPlayOrLeaveTheGridAndAWrongSizeFileIsFetchedAgain() throws Exception {
        new InitDataBusiness(app).initDatabase();
        writeFile(new File(content, FOLDER + "/a.mp4"), 3000);
        writeFile(new File(content, FOLDER + "/b.mp4"), 3000);
        writeFile(new File(content, FOLDER + "/c.mp3"), 50);
        writeFile(new File(content, FOLDER + "/d.mp3"), 20);
        File local = new File(StoragePaths.rootDir + FOLDER);
        writeFile(new File(local, "a.mp4"), 3000);
        final File partial = writeFile(new File(local, "b.mp4"), 10);
        writeFile(new File(local, "c.mp3"), 5);
        startServer();
        setWifi(true);
        DownloadMFileActivity activity = openFolder();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.ei);
        assertEquals("an .mp3 already here is not listed", 3, grid.getAdapter().getItemCount());

        row(grid, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPlayVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(local, "a.mp4").getPath(), play.getStringExtra(ActivityPlayVideo.EXTRA_VIDEO_NAME));

        // d.mp3 now exists locally at its remote size of 20 bytes. Tapping its row (index 2)
        // starts nothing and drops the row, so the count goes from 3 to 2.
        writeFile(new File(local, "d.mp3"), 20);
        row(grid, 2).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, grid.getAdapter().getItemCount());

        // b.mp4 holds 10 of its 3000 bytes, so the tap downloads it again into the same partial
        // file until it reaches 3000.
        row(grid, 1).performClick();
        assertEquals(DownloadAllActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> partial.length() == 3000 && OkDownload.getInstance().getTaskMap().isEmpty(), 20000);
    }

    @Test
    public void downloadManagerStartsPausesAndRemovesAllTasks() throws Exception {
        stalling = new StallingServer();
        // x.mp4 goes to the media folder and y.apk to apkDir, both against the stalling server,
        // with priorities 2 and 1.
        DownloadTask video = queue("x.mp4", stalling.url("x.mp4"), 2);
        DownloadTask apk = queue("y.apk", stalling.url("y.apk"), 1);
        DownloadAllActivity activity = openManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ei);
        assertEquals("1. x.mp4", ((TextView) row(list, 0).findViewById(R.id.dx)).getText().toString());
        assertEquals("2. y.apk", ((TextView) row(list, 1).findViewById(R.id.dx)).getText().toString());

        button(activity, "全部开始").performClick();
        // 1000 is all the stalling server ever sends, so both sizes at 1000 means both tasks are
        // running and stalled.
        waitFor(() -> video.progress.currentSize == 1000 && apk.progress.currentSize == 1000, 10000);
        button(activity, "全部暂停").performClick();
        // Both row buttons must show the same label the row test expects after a pause, so the
        // all-pause button reached every row.
        waitFor(() -> "继续".equals(rowButton(list, 0).getText().toString())
                && "继续".equals(rowButton(list, 1).getText().toString()), 5000);
        // The partial file must exist before the all-delete step, so that the later assertFalse
        // shows that this step removed it.
        assertTrue(new File(video.progress.filePath).exists());

        button(activity, "全部删除").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dr), shadowOf(dialog).getMessage().toString());
        // Confirming must clear OkDownload's task map, the DownloadManager records, the partial
        // file and the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
        assertTrue(DownloadManager.getInstance().getAll().isEmpty());
        assertFalse(new File(video.progress.filePath).exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Each row-button tap goes through click, which idles the main looper so the next tap is not
     * ignored.
     */
    @Test
    public void rowPausesContinuesRestartsAndRemovesAfterItsDialogs() throws Exception {
        stalling = new StallingServer();
        DownloadTask task = queue("x.mp4", stalling.url("x.mp4"), 1);
        DownloadAllActivity activity = openManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ei);
        // The row button's label changes with the task state, and the steps below rely on the
        // paused label.
        assertEquals("下载", rowButton(list, 0).getText().toString());

        click(rowButton(list, 0));
        waitFor(() -> task.progress.currentSize == 1000, 10000);
        click(rowButton(list, 0));
        assertEquals(Progress.PAUSE, task.progress.status);
        assertEquals("继续", rowButton(list, 0).getText().toString());
        click(rowButton(list, 0));
        // A second recorded request means the continue tap opened a new connection, and its Range
        // header shows it resumes after the 1000 bytes already held.
        waitFor(() -> stalling.ranges.size() == 2, 10000);
        assertEquals("continues after the bytes it has", "bytes=1000-", stalling.ranges.get(1));

        click(row(list, 0).findViewById(R.id.el));
        confirm(R.string.ds, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> stalling.ranges.size() == 3, 10000);
        // An empty entry means the restarted request carried no Range header at all.
        assertEquals("restarts from the first byte", "", stalling.ranges.get(2));

        click(row(list, 0).findViewById(R.id.ej));
        // The negative button keeps the task; only the positive answer to the same dialog removes
        // the task, its file and its row.
        confirm(R.string.dq, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(OkDownload.getInstance().getTask(task.progress.tag));
        click(row(list, 0).findViewById(R.id.ej));
        confirm(R.string.dq, DialogInterface.BUTTON_POSITIVE);
        assertNull(OkDownload.getInstance().getTask(task.progress.tag));
        assertFalse(new File(task.progress.filePath).exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void finishedApkGoesToTheInstallerAndTheEmptyManagerCloses() throws Exception {
        // The 2000-byte APK is served by startServer; the task URL is R.string.eh followed by the
        // file's path under content.
        writeFile(new File(content, "apk/pintu.apk"), 2000);
        startServer();
        DownloadTask task = queue("pintu.apk", app.getString(R.string.eh) + "apk/pintu.apk", 1);
        DownloadAllActivity activity = openManager();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ei);
        Button download = rowButton(list, 0);
        // The holder is taken while the row is still bound; once the task finishes, the row leaves
        // the list.
        DownloadAdapter.ViewHolder holder = (DownloadAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);

        click(download);
        // The manager finishes itself once its list is empty, so the wait ends only after the task
        // is done and the activity is closing.
        waitFor(() -> task.progress.status == Progress.FINISH && activity.isFinishing(), 20000);
        assertEquals("安装", download.getText().toString());
        // The finished row has left the reloaded list, so its button's handler is called directly (a
        // tap on a detached button would leave ButterKnife's debouncing shut for later tests).
        holder.start();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("pintu.apk"));
        // The installer intent points at the file in apkDir, which must hold all 2000 bytes.
        assertEquals(2000, new File(StoragePaths.apkDir, "pintu.apk").length());

        // A fresh manager opened with no network shows the same status text as the offline folder
        // browser.
        goOffline();
        Activity offline = openManager();
        waitFor(() -> app.getString(R.string.d_).equals(
                ((TextView) offline.findViewById(R.id.fn)).getText().toString()), 5000);
    }

    // ---- helpers ----

    /** No active network, and every network the device knows disconnected. */
    private void goOffline() {
        // Clearing the active network alone would leave the per-type infos connected. Each type
        // the manager already knows gets a DISCONNECTED info of the same type, so a check by type
        // also finds no connection.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadow.extract(manager);
        shadow.setActiveNetworkInfo(null);
        for (NetworkInfo info : manager.getAllNetworkInfo()) {
            shadow.setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * pathId 1 is the media folder id that the first test passes to findByPathAndName.
     */
    private Intent folderIntent() {
        Intent intent = new Intent(app, DownloadMFileActivity.class);
        intent.putExtra("remotePath", FOLDER);
        intent.putExtra("pathId", 1);
        return intent;
    }

    /** Opens the browser as FileListAdapter's "download" entry does and waits for the listing. */
    private DownloadMFileActivity openFolder() throws Exception {
        // setup() runs the whole lifecycle. The status view turning GONE marks the end of the
        // listing fetch, and the offline test shows it turns GONE even when the fetch fails.
        final DownloadMFileActivity activity = Robolectric.buildActivity(DownloadMFileActivity.class, folderIntent())
                .setup().get();
        waitFor(() -> activity.findViewById(R.id.fn).getVisibility() == View.GONE, 20000);
        return activity;
    }

    /**
     * A saved, not yet started task, queued as the app queues downloads (url as tag, ApkModel as
     * extra1, APKs into apkDir), once MyApplication's start-up thread has restored (and started) the
     * saved tasks, which would otherwise start this one too.
     */
    private DownloadTask queue(String name, String url, int priority) throws Exception {
        // Any thread with a frame from a MyApplication inner or anonymous class (a name with "$")
        // counts as the start-up thread still running; the loop returns false until no such frame
        // is left.
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().startsWith(MyApplication.class.getName() + "$")) {
                        return false;
                    }
                }
            }
            return true;
        }, 10000);
        // For example, "x.mp4" lands in rootDir + "video/qimengyingyu/" and "y.apk" lands in
        // apkDir.
        String folder = name.endsWith(".apk") ? StoragePaths.apkDir : StoragePaths.rootDir + FOLDER + "/";
        ApkModel model = new ApkModel(-1, name, url, null, priority, folder);
        // OkDownload.request gives the new task OkDownload's current folder, so the folder is set
        // on every call before the request.
        OkDownload.getInstance().setFolder(folder);
        // save() stores the task without starting it, so every test starts its downloads through
        // the manager's buttons.
        return OkDownload.request(url, OkGo.<File>get(url)).priority(priority).extra1(model)
                .register(new MFileDownloadListener(app, url)).save();
    }

    /**
     * The expected row count is read from DownloadManager's records, so two queued tasks make the
     * wait end at 2 rows.
     */
    private DownloadAllActivity openManager() throws Exception {
        final DownloadAllActivity activity = Robolectric.buildActivity(DownloadAllActivity.class).setup().get();
        final int count = DownloadManager.getInstance().getDownloading().size();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.ei)).getAdapter().getItemCount() == count, 5000);
        return activity;
    }

    /**
     * Without a measure and layout the RecyclerView binds no holders and
     * findViewHolderForAdapterPosition returns null; 1280 by 800 is enough for every row these
     * tests use.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Button rowButton(RecyclerView list, int position) {
        return (Button) row(list, position).findViewById(R.id.fl);
    }

    /** A tap on a row button; their listeners ignore a second tap until the main looper has run. */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The message is checked before any button is pressed, so answering the wrong dialog makes the
     * test fail.
     */
    private void confirm(int messageId, int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View button(Activity activity, String text) {
        return findByText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search from the decor view for the first Button whose label equals text. It
     * returns null when none matches, and the caller's performClick then fails with a
     * NullPointerException.
     */
    private static View findByText(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A server that answers every request with the first 1000 of 100000 bytes and then sends
     * nothing more, so that a download stays running until it is paused; it keeps each request's
     * Range header ("" when none).
     */
    private static class StallingServer implements Runnable {
        /**
         * Port 0 lets the system pick a free port, which url() reads back.
         */
        final ServerSocket socket = new ServerSocket(0);
        /**
         * The open connections are kept only so close() can end the downloads that hang on them.
         */
        final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
        /**
         * Copy-on-write lists because the server thread adds entries while the test thread reads
         * them.
         */
        final List<String> ranges = new CopyOnWriteArrayList<String>();

        /**
         * A daemon thread, so a blocked accept() never keeps the JVM alive after the tests.
         */
        StallingServer() throws IOException {
            Thread thread = new Thread(this, "StallingServer");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * The path only looks like a real file; the server answers the same way for any path.
         */
        String url(String name) {
            return "http://localhost:" + socket.getLocalPort() + "/files/" + FOLDER + "/" + name;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Clients are handled one at a time; the connection is left open after its
                    // 1000 bytes, and the loop goes back to accept the next one.
                    Socket client = socket.accept();
                    clients.add(client);
                    // ISO-8859-1 maps each byte to one char, so header lines read back unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    String range = "";
                    // Header lines are read up to the blank line that ends them. "range:" is 6
                    // chars, so "Range: bytes=1000-" is kept as "bytes=1000-"; if the header
                    // repeats, the last one wins.
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                        if (line.toLowerCase().startsWith("range:")) {
                            range = line.substring(6).trim();
                        }
                    }
                    ranges.add(range);
                    OutputStream out = client.getOutputStream();
                    // The reply promises 100000 bytes but sends 1000, so the client keeps waiting;
                    // the status stays 200 even when a Range was asked for.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes("ISO-8859-1"));
                    out.write(new byte[1000]);
                    out.flush();
                }
            } catch (IOException closed) {
                // the test is over
            }
        }

        /**
         * The server socket is closed first, so the blocked accept() throws and run ends; closing
         * the clients then ends the reads that are still waiting.
         */
        void close() throws IOException {
            socket.close();
            for (Socket client : clients) {
                client.close();
            }
        }
    }
}
