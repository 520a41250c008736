package com.pelsara.jyeducation803;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.activity.RegisterChildsys2;
import com.pelsara.jyeducation803.service.AutoRegIntentService;
import com.pelsara.jyeducation803.service.RestoreRegisterService;
import com.pelsara.jyeducation803.storage.RegisterBackup;
import com.pelsara.jyeducation803.storage.RegisterHelper;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rj.system.register.RegisterManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 20 and 21: manual and automatic registration ask the licence stand-in, which refuses, and
 * the app stays unregistered.
 */
public class RegisterDeviceTest extends AppTestBase {
    private static final String REFUSAL = "Registration refused: this server issues no licences";

    /** The paths of the app's HTTP requests (HttpURLConnection asks the default cache before each). */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void stopRecording() {
        ResponseCache.setDefault(null);
    }

    @Test
    public void registerScreenShowsTheRefusalAndLeavesTheAppUnregistered() throws Exception {
        assertDeviceKey();
        startServer();
        setWifi(true);
        final RegisterChildsys2 screen = startRegisterScreen();
        TextView status = (TextView) screen.findViewById(R.id.gs);
        final Button submit = (Button) screen.findViewById(R.id.al);

        submit.performClick();
        assertEquals(screen.getString(R.string.dg), status.getText().toString());
        assertEquals(screen.getString(R.string.dg), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.bl)).setText("JY-2024-0001");
        submit.performClick();
        assertEquals(screen.getString(R.string.registering), status.getText().toString());
        assertFalse(submit.isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return submit.isEnabled();
            }
        }, 10000);
        assertEquals(REFUSAL, status.getText().toString());
        assertFalse(screen.isFinishing());
        assertUnregistered();
    }

    @Test
    public void registerScreenWithoutNetworkAsksNothing() throws Exception {
        startServer();
        setOffline();
        recordRequests();
        RegisterChildsys2 screen = startRegisterScreen();
        ((EditText) screen.findViewById(R.id.bl)).setText("JY-2024-0001");
        screen.findViewById(R.id.al).performClick();
        assertEquals(screen.getString(R.string.d_), ((TextView) screen.findViewById(R.id.gs)).getText().toString());
        assertTrue(screen.findViewById(R.id.al).isEnabled());
        assertEquals(Collections.emptyList(), requests);

        screen.findViewById(R.id.d6).performClick();
        assertTrue(screen.isFinishing());
        assertUnregistered();
    }

    @Test
    public void automaticRegistrationIsRefusedAndLeavesTheStateAsItWas() throws Exception {
        assertDeviceKey();
        startServer();
        recordRequests();
        // A device key kept from before (the folder is made at the app's start), without a licence.
        new File(StoragePaths.registerDir).mkdirs();
        RegisterHelper.saveRegisterInfo(app, "02:00:00:aa:bb:cc");
        String savedInfo = PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SAVE_REGISTER_INFO", null);

        Robolectric.buildIntentService(AutoRegIntentService.class, new Intent(app, AutoRegIntentService.class))
                .create().handleIntent();
        assertTrue(requests.toString(), requests.contains("GET /register"));

        runRestoreService();
        assertTrue(logged("RestoreRegisterService", "not register"));

        assertEquals(savedInfo, PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SAVE_REGISTER_INFO", null));
        assertTrue(new File(StoragePaths.registerDir, "REGISTER_INFO.bin").exists());
        assertFalse(MyApplication.isSoundEnabled);
        assertFalse(RegisterHelper.isDeviceRegistered(app));
        assertNull(new RegisterManager(app).readRegisterInfo());
    }

    @Test
    public void withoutTheServerTheServicesAskNoLicenceAndBackupWritesNothing() throws Exception {
        recordRequests();
        Robolectric.buildIntentService(AutoRegIntentService.class, new Intent(app, AutoRegIntentService.class))
                .create().handleIntent();
        assertEquals(Collections.singletonList("POST /ping"), requests);

        runRestoreService();
        assertFalse(logged("RestoreRegisterService", "not register"));

        RegisterBackup.backupRegisterInfo(app);
        assertUnregistered();
    }

    /** Creates RestoreRegisterService and waits until it has stopped itself. */
    private void runRestoreService() throws Exception {
        final ServiceController<RestoreRegisterService> restore = Robolectric.buildService(RestoreRegisterService.class)
                .create();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(restore.get()).isStoppedBySelf();
            }
        }, 10000);
    }

    private RegisterChildsys2 startRegisterScreen() throws Exception {
        final RegisterChildsys2 screen = Robolectric.buildActivity(RegisterChildsys2.class).setup().get();
        // The screen reads the device key on a worker thread; submitting needs it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return field(RegisterChildsys2.class, "deviceCode").get(screen) != null;
            }
        }, 15000);
        return screen;
    }

    /** The device key is the machine's MAC: registering needs one. */
    private void assertDeviceKey() {
        assertFalse("no network interface with a hardware address", new RegisterManager(app).getDeviceKey().isEmpty());
    }

    private void assertUnregistered() {
        assertFalse(MyApplication.isSoundEnabled);
        assertFalse(RegisterHelper.isDeviceRegistered(app));
        assertFalse(new RegisterManager(app).verifyRegistration());
        assertFalse(new File(app.getFilesDir(), "registerInfo.bin").exists());
        assertFalse(new File(StoragePaths.registerDir, "REGISTER_INFO.bin").exists());
        assertFalse(new File(new RegisterManager(app).getBaseDir(), "registerInfo.bin").exists());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SAVE_REGISTER_INFO", null));
    }

    private void setOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ((ShadowConnectivityManager) Shadow.extract(manager)).setActiveNetworkInfo(null);
    }

    private void recordRequests() {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                requests.add(method + " " + uri.getPath());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
