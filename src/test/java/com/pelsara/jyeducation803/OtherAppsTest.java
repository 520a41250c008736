/*
 * Tests the other-applications grid and the parent's chooser of which apps it shows, against a
 * shadow package manager, files in StoragePaths.apkDir and the default shared preferences. The
 * chosen list is stored in the preference ShowApplications_APP_LIST_STATUS as a JSON array of
 * objects with appName, packageName and className, next to the flag
 * ShowApplications_KEY_IS_EDITED; ShowApplications writes both and OtherApplications reads them,
 * falling back to nine built-in packages. Both activities fill their adapters away from the UI
 * thread, so shownGrid and shownList wait for the result before tiles or rows are read through
 * getView.
 */
package com.pelsara.jyeducation803;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.DownloadAllActivity;
import com.pelsara.jyeducation803.activity.OtherApplications;
import com.pelsara.jyeducation803.activity.ShowApplications;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the other applications and the parent's choice of them. */
public class OtherAppsTest extends AppTestBase {

    /**
     * Packages expected, in this order, when the grid falls back to the built-in list; compared
     * with packagesOf applied to the saved preference.
     */
    private static final String BUILT_IN = "[\"com.android.browser\",\"cn.kuwo.sing.tv\",\"com.yunjie.liaotian.activity\","
            + "\"com.qiyi.video.child\",\"com.xiaobanlong.main\",\"com.youban.xblerge\",\"com.yixun.org\","
            + "\"com.yxeee.tuxiaobei\",\"com.slanissue.apps.mobile.erge\"]";

    @Test
    public void tappedAppsOpenInstallOrDownload() throws Exception {
        // Sets up tile states by BUILT_IN position: 4 is installed with a stale apk beside it, 1
        // has an apk that the package manager reports as cn.kuwo.sing.tv, and tuxiaobei has only a
        // 3000-byte file for the test server to deliver.
        installLauncherApp("com.xiaobanlong.main", "com.xiaobanlong.main.SplashActivity", "XBL");
        File leftover = writeFile(new File(StoragePaths.apkDir, "xiaobanlong.apk"), 10);
        File ready = writeFile(new File(StoragePaths.apkDir, "kuwokge.apk"), 10);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "cn.kuwo.sing.tv";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(ready.getPath(), archive);
        // Served by startServer from content; the later download must copy all 3000 bytes into
        // apkDir, as the final length check expects.
        writeFile(new File(content, "apk/tuxiaobei.apk"), 3000);
        startServer();

        ActivityController<OtherApplications> controller = Robolectric.buildActivity(OtherApplications.class).create();
        // the grid gets the loaded apps only with the loader's message on the UI thread
        joinThreadsOf(OtherApplications.class);
        // Only create has run, so the adapter is still empty even after the loader thread has
        // ended.
        assertEquals(0, ((AdapterView<?>) controller.get().findViewById(R.id.c3)).getAdapter().getCount());
        // Running the rest of the lifecycle lets the loaded apps reach the grid, and shownGrid
        // then waits for all nine.
        OtherApplications apps = controller.start().postCreate(null).resume().visible().get();
        AdapterView<?> grid = shownGrid(apps, 9);
        // The first load with no saved list also saves the built-in list, in BUILT_IN order.
        assertEquals(BUILT_IN, packagesOf(prefs().getString("ShowApplications_APP_LIST_STATUS", "")));
        // badges: installed none, apk ready "co", to download "ci"
        assertEquals(View.GONE, tile(grid, 4).findViewById(R.id.co).getVisibility());
        assertEquals(View.GONE, tile(grid, 4).findViewById(R.id.ci).getVisibility());
        assertEquals(View.VISIBLE, tile(grid, 1).findViewById(R.id.co).getVisibility());
        assertEquals(View.VISIBLE, tile(grid, 6).findViewById(R.id.ci).getVisibility());

        // installed: the leftover apk goes and the app opens
        click(grid, 4);
        // The open intent uses the launcher component registered by installLauncherApp, in a new
        // task, and the leftover apk has already been removed.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.xiaobanlong.main", "com.xiaobanlong.main.SplashActivity"), open.getComponent());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(leftover.exists());

        // downloaded: handed to the installer
        click(grid, 1);
        assertInstallerGets("kuwokge.apk", shadowOf(app).getNextStartedActivity());

        // missing without Wi-Fi: the dialog offers the Wi-Fi settings
        setWifi(false);
        click(grid, 6);
        // Without Wi-Fi no download starts; the dialog shows R.string.de and its positive button
        // leads to the Wi-Fi settings.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.de), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the button click before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // missing with Wi-Fi: downloaded from the server, shown in the download list, then installed
        setWifi(true);
        click(grid, 6);
        // With Wi-Fi the tap first shows DownloadAllActivity; the installer is started only when
        // the download ends, so the test waits up to 20000 ms, peeking so that the intent stays
        // queued for the check below.
        assertEquals(DownloadAllActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, 20000);
        assertInstallerGets("tuxiaobei.apk", shadowOf(app).getNextStartedActivity());
        assertEquals(3000, new File(StoragePaths.apkDir, "tuxiaobei.apk").length());
    }

    /**
     * With the edited flag even an empty saved list stays empty (0 tiles), and a saved list is
     * shown as saved, including its appName.
     */
    @Test
    public void anEditedListIsShownAsSavedAndADownloadUnderWayIsNotStartedAgain() throws Exception {
        // an edited list, even an empty one, gets no built-in apps
        prefs().edit().putString("ShowApplications_APP_LIST_STATUS", "[]").putBoolean("ShowApplications_KEY_IS_EDITED", true).commit();
        shownGrid(Robolectric.buildActivity(OtherApplications.class).setup().get(), 0);
        prefs().edit().putString("ShowApplications_APP_LIST_STATUS",
                "[{\"appName\":\"Ku\",\"packageName\":\"cn.kuwo.sing.tv\",\"className\":\"cn.kuwo.sing.tv.activity.EntryActivity\"}]").commit();
        AdapterView<?> grid = shownGrid(Robolectric.buildActivity(OtherApplications.class).setup().get(), 1);
        assertEquals("Ku", ((TextView) tile(grid, 0).findViewById(R.id.g6)).getText().toString());

        // a download under way (its .tmp) only says so; a broken apk is not installed
        writeFile(new File(StoragePaths.apkDir, "kuwokge.apk"), 10);
        writeFile(new File(StoragePaths.apkDir, "kuwokge.apk.tmp"), 10);
        setWifi(true);
        click(grid, 0);
        assertEquals(app.getString(R.string.d3), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // an empty list that was never edited gets the built-in apps
        prefs().edit().putString("ShowApplications_APP_LIST_STATUS", "[]").putBoolean("ShowApplications_KEY_IS_EDITED", false).commit();
        shownGrid(Robolectric.buildActivity(OtherApplications.class).setup().get(), 9);
    }

    @Test
    public void checkedAppsAreSavedAndShownCheckedNextTime() throws Exception {
        // Three launcher apps are installed; com.android.vending is expected to be left out, Abc
        // sorts before Zoo, and the nine built-ins follow, giving the 2 + 9 = 11 shown in R.id.gk.
        installLauncherApp("com.example.zoo", "com.example.zoo.Main", "Zoo");
        installLauncherApp("com.example.abc", "com.example.abc.Main", "Abc");
        installLauncherApp("com.android.vending", "com.android.vending.Store", "Store");
        prefs().edit().putString("ShowApplications_APP_LIST_STATUS",
                "[{\"appName\":\"Zoo\",\"packageName\":\"com.example.zoo\",\"className\":\"com.example.zoo.Main\"}]")
                .putBoolean("ShowApplications_KEY_IS_EDITED", true).commit();

        ShowApplications choose = Robolectric.buildActivity(ShowApplications.class).setup().get();
        AdapterView<?> list = shownList(choose);
        // the launcher apps by label (neither this app nor the store), then the built-in ones
        assertEquals("11", ((TextView) choose.findViewById(R.id.gk)).getText().toString());
        assertEquals("Abc", label(list, 0));
        assertEquals("Zoo", label(list, 1));
        assertFalse(checked(list, 0));
        assertTrue(checked(list, 1));
        // A row that is in the saved list draws its label in red.
        assertEquals(Color.RED, ((TextView) row(list, 1).findViewById(R.id.g6)).getCurrentTextColor());

        // save without a change does nothing
        choose.findViewById(R.id.am).performClick();
        assertFalse(choose.isFinishing());

        // Row 0 is checked and row 2 is toggled twice, ending unchecked, so the saved list holds
        // Abc then Zoo in list order.
        click(list, 0);
        click(list, 2);
        click(list, 2);
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 2));
        choose.findViewById(R.id.am).performClick();
        assertTrue(choose.isFinishing());
        assertEquals("[\"com.example.abc\",\"com.example.zoo\"]",
                packagesOf(prefs().getString("ShowApplications_APP_LIST_STATUS", "")));

        // the other applications show just these two
        AdapterView<?> grid = shownGrid(Robolectric.buildActivity(OtherApplications.class).setup().get(), 2);
        assertEquals("Abc", ((TextView) tile(grid, 0).findViewById(R.id.g6)).getText().toString());
    }

    /**
     * R.id.ao clears every check and R.id.aa leaves; leaving after a change saves "[]" and sets
     * the edited flag, so the grid later shows nothing instead of the built-ins.
     */
    @Test
    public void clearingAllAndLeavingSavesAnEmptyChoice() throws Exception {
        ShowApplications choose = Robolectric.buildActivity(ShowApplications.class).setup().get();
        AdapterView<?> list = shownList(choose);
        assertEquals("9", ((TextView) choose.findViewById(R.id.gk)).getText().toString());
        click(list, 0);
        choose.findViewById(R.id.ao).performClick();
        assertFalse(checked(list, 0));
        choose.findViewById(R.id.aa).performClick();
        assertTrue(choose.isFinishing());
        assertEquals("[]", prefs().getString("ShowApplications_APP_LIST_STATUS", ""));
        assertTrue(prefs().getBoolean("ShowApplications_KEY_IS_EDITED", false));

        // a broken saved list still lists the apps, and leaving without a change keeps it
        prefs().edit().putString("ShowApplications_APP_LIST_STATUS", "x").commit();
        choose = Robolectric.buildActivity(ShowApplications.class).setup().get();
        shownList(choose);
        choose.findViewById(R.id.aa).performClick();
        assertEquals("x", prefs().getString("ShowApplications_APP_LIST_STATUS", ""));
    }

    /**
     * Installs a package whose component has a MAIN/LAUNCHER intent filter, so queries for
     * launcher apps find it and a tap can open className.
     */
    private void installLauncherApp(String packageName, String className, String label) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * The installer intent is ACTION_VIEW with the package-archive MIME type; only the file name
     * at the end of its URI is compared.
     */
    private static void assertInstallerGets(String apkName, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue(intent.getData().toString().endsWith("/" + apkName));
    }

    /**
     * Waits up to 10000 ms until the grid's adapter holds exactly count tiles; a count of 0 is
     * valid for an edited empty list.
     */
    private static AdapterView<?> shownGrid(OtherApplications apps, final int count) throws Exception {
        final AdapterView<?> grid = apps.findViewById(R.id.c3);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == count;
            }
        }, 10000);
        return grid;
    }

    /**
     * R.id.gk shows R.string.c_ while loading; any other text means the list is built and its
     * count is shown.
     */
    private AdapterView<?> shownList(final ShowApplications choose) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getString(R.string.c_).equals(((TextView) choose.findViewById(R.id.gk)).getText().toString());
            }
        }, 10000);
        return choose.findViewById(R.id.dm);
    }

    /**
     * Builds a fresh view for the position with no convertView, so the binding is read as the
     * adapter produces it.
     */
    private static View tile(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String label(AdapterView<?> list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.g6)).getText().toString();
    }

    private static boolean checked(AdapterView<?> list, int position) {
        return ((CheckBox) row(list, position).findViewById(R.id.aw)).isChecked();
    }

    /**
     * Passes a freshly built view for the position and uses the position as the row id as well.
     */
    private static void click(AdapterView<?> view, int position) {
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
    }

    /**
     * Reduces the saved JSON to its packageName values so that order and content compare as one
     * string; a value that is not a JSON array, such as x, throws a JSONException.
     */
    private static String packagesOf(String json) throws Exception {
        JSONArray apps = new JSONArray(json);
        JSONArray packages = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            packages.put(apps.getJSONObject(i).getString("packageName"));
        }
        return packages.toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
