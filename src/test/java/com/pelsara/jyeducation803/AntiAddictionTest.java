/*
 * Robolectric tests that drive the anti-addiction flow end to end. The setting screens store an
 * allowance in the default SharedPreferences, FangchenmiService counts it down in a static field
 * on its own timer thread, and at zero it starts the lock screen, which is cleared by the digit
 * gate or a password. The tests overwrite that static count by reflection to skip real waiting,
 * and they poll the saved preferences rather than sleeping. Each test starts with the start-up
 * service intents drained and ends with its service destroyed, so one test's timer cannot change
 * the next test.
 */
package com.pelsara.jyeducation803;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.ActivityFangchenmiSet;
import com.pelsara.jyeducation803.activity.ActivityFangchenmiWarn;
import com.pelsara.jyeducation803.activity.CheckDigitDialog;
import com.pelsara.jyeducation803.activity.FangchenmiSetActivity;
import com.pelsara.jyeducation803.activity.FangchenmiWarnActivity;
import com.pelsara.jyeducation803.activity.MyApplication;
import com.pelsara.jyeducation803.dao.FangchenmiStore;
import com.pelsara.jyeducation803.service.FangchenmiService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the anti-addiction allowance, the lock screen at time-out and its unlock. */
public class AntiAddictionTest extends AppTestBase {

    private ServiceController<FangchenmiService> service;

    @Before
    public void forgetStartUpServices() {
        // MyApplication started the timer service as the app came up
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    @After
    public void stopTimer() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void allowanceRunsOutIntoTheLockScreenWhichTheGateUnlocks() throws Exception {
        ActivityController<FangchenmiSetActivity> set = Robolectric.buildActivity(FangchenmiSetActivity.class).setup();
        set.windowFocusChanged(true);
        SeekBar bar = set.get().findViewById(R.id.eu);
        // The default index 17 shows the no-limit label. The indexes map to minutes: 0 is 10
        // minutes, 1 is 15 minutes, and 17 has no limit.
        assertEquals(17, bar.getProgress());
        assertEquals(app.getString(R.string.bi), ((TextView) set.get().findViewById(R.id.gt)).getText().toString());
        // Each DPAD_LEFT press moves the seek bar one step down until it reaches index 1.
        while (bar.getProgress() > 1) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        assertEquals("15" + app.getString(R.string.bh), ((TextView) set.get().findViewById(R.id.gt)).getText().toString());
        set.get().findViewById(R.id.aj).performClick();
        assertTrue(set.get().isFinishing());
        // The defaults 17 and -1 make a missing key fail the assertion instead of passing by
        // chance.
        assertEquals(1, prefs().getInt("KEY_FCM_SET", 17));
        assertEquals(0, prefs().getInt("KEY_FCM_TIME_COUNT", -1));

        // the service restarts with 15 minutes, then (time passed) runs out and shows the lock screen
        startService(shadowOf(app).getNextStartedService());
        // The count is in seconds: 15 minutes is 900.
        assertCountFrom(15 * 60);
        // Two ticks stand in for the 900-second wait.
        setStatic(FangchenmiService.class, "countdown", 2);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued for getNextStartedActivity below.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, 10000);
        // The timer is stopped before the lock intent is checked, so no further tick can queue
        // anything.
        service.destroy();
        service = null;
        Intent lockIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(FangchenmiWarnActivity.class.getName(), lockIntent.getComponent().getClassName());
        // The lock is started from the service, and a start from a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lockIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ResumeRecorder resumes = new ResumeRecorder();
        app.registerActivityLifecycleCallbacks(resumes);
        ActivityController<FangchenmiWarnActivity> lock = Robolectric.buildActivity(FangchenmiWarnActivity.class, lockIntent).setup();
        FangchenmiWarnActivity warn = lock.get();
        app.unregisterActivityLifecycleCallbacks(resumes);
        // This proves the lock screen really reached onResume, where it sets
        // MyApplication.isForeground.
        assertEquals(warn, resumes.resumed);
        assertTrue(MyApplication.isForeground);
        // Back returns true, meaning it is consumed, and menu is swallowed by dispatchKeyEvent, so
        // neither key can leave the lock.
        assertTrue(warn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(warn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        // a wrong digit closes the gate and the lock stays
        Intent gateIntent = unlockIntent(warn);
        CheckDigitDialog gate = openGate(gateIntent);
        int[] digits = shownDigits(gate);
        // (digit + 1) % 10 always differs from the shown digit and wraps 9 to 0.
        tap(gate, (digits[0] + 1) % 10);
        // Robolectric does not route results between activities, so the gate's result code is
        // handed to the lock as onActivityResult would be.
        shadowOf(warn).receiveResult(gateIntent, shadowOf(gate).getResultCode(), null);
        assertFalse(warn.isFinishing());

        // the shown digits unlock it and the count starts again
        gateIntent = unlockIntent(warn);
        gate = openGate(gateIntent);
        digits = shownDigits(gate);
        tap(gate, digits[0]);
        tap(gate, digits[1]);
        shadowOf(warn).receiveResult(gateIntent, shadowOf(gate).getResultCode(), null);
        assertTrue(warn.isFinishing());
        assertFalse(MyApplication.isForeground);
        // Unlocking resets the saved count to 0 and queues a restart that again grants the 15
        // minutes.
        assertEquals(0, prefs().getInt("KEY_FCM_TIME_COUNT", -1));
        startService(shadowOf(app).getNextStartedService());
        assertCountFrom(15 * 60);
    }

    @Test
    public void countIsKeptForTheDayAndTheLockWaitsWhileTheGateIsInFront() throws Exception {
        // the default setting (17) has no limit
        startService(new Intent(app, FangchenmiService.class));
        // The no-limit setting is counted as Integer.MAX_VALUE.
        assertCountFrom(Integer.MAX_VALUE);

        // an expired count is saved as 30 on destroy and kept by the next start on the same day
        setStatic(FangchenmiService.class, "countdown", -5);
        service.destroy();
        // Destroying the service must not queue a restart of itself.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(30, prefs().getInt("KEY_FCM_TIME_COUNT", -1));
        startService(new Intent(app, FangchenmiService.class));
        assertCountFrom(30);

        // at zero while the gate or lock is in front no second lock opens; the count goes to 2
        MyApplication.isForeground = true;
        setStatic(FangchenmiService.class, "countdown", 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getInt("KEY_FCM_TIME_COUNT", -1) == 2;
            }
        }, 10000);
        assertNull(shadowOf(app).getNextStartedActivity());
        service.destroy();

        // a count saved on an earlier day is dropped for a fresh allowance
        JSONObject saved = new JSONObject(prefs().getString("KEY_FCM_SET_ALL_STR", null));
        // Two days is 2 × 24 × 3600 × 1000 = 172,800,000 ms before now, which puts saveTime on an
        // earlier day. Setting 0 then grants 10 minutes, which is 600 seconds.
        saved.put("saveTime", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        prefs().edit().putString("KEY_FCM_SET_ALL_STR", saved.toString()).putInt("KEY_FCM_SET", 0).commit();
        startService(new Intent(app, FangchenmiService.class));
        assertCountFrom(10 * 60);
        // a restart by the system (no intent) keeps the running count
        setStatic(FangchenmiService.class, "countdown", 100);
        // A null intent with startId 2 is how the system restarts a service. The range allows up
        // to ten ticks between setting the count and reading it.
        service.get().onStartCommand(null, 0, 2);
        assertTrue(countdown() <= 100 && countdown() > 90);
    }

    @Test
    public void aLaterAllowanceIsWholeAndWaitsForTheInterval() throws Exception {
        MyApplication.isForeground = true;
        // The stored state is two allowances left of three a day, a 5-minute interval, a lastTime
        // long past and a saveTime of today. isForeground keeps any lock from opening.
        prefs().edit().putInt("KEY_FCM_SET", 0).putInt("KEY_FCM_TIME_COUNT", 1).putString("KEY_FCM_SET_ALL_STR",
                "{\"validTimes\":2,\"timesOfDay\":3,\"intervalMinuteTime\":5,\"lastTime\":\"2000-01-01 00:00:00\",\"saveTime\":"
                        + System.currentTimeMillis() + "}").commit();
        // A count of 0 makes the first tick find the allowance spent.
        setStatic(FangchenmiService.class, "countdown", 0);
        startService(new Intent(app, FangchenmiService.class));
        // the count runs out long after lastTime: a whole allowance follows
        waitFor(validTimesAre(1), 10000);
        // 600 seconds minus a few ticks means a whole 10-minute allowance was granted, not the
        // stored 1.
        assertTrue(countdown() > 500);
        // it runs out again: the next one waits for the interval
        setStatic(FangchenmiService.class, "countdown", 1);
        // The wait ends either when the count holds at 2 or when a third allowance is used. The
        // check below proves it held, because lastTime is now recent and the 5-minute interval has
        // not passed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return prefs().getInt("KEY_FCM_TIME_COUNT", -1) == 2 || validTimesAre(0).call();
            }
        }, 10000);
        assertTrue(validTimesAre(1).call());
    }

    @Test
    public void aSystemRestartInANewProcessLoadsTheCount() throws Exception {
        prefs().edit().putInt("KEY_FCM_SET", 0).commit();
        setStatic(FangchenmiService.class, "countdown", 0);
        // The service is created without a start intent, and the static count is 0, as in a new
        // process after a kill.
        service = Robolectric.buildService(FangchenmiService.class).create();
        service.get().onStartCommand(null, 0, 1);
        // The count was loaded from the 10-minute setting, not left at 0.
        assertTrue(countdown() > 500);
    }

    private Callable<Boolean> validTimesAre(final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // optInt gives 0 for a missing key, so validTimesAre(0) also holds when the saved
                // JSON has no count. The "{}" default keeps the JSON parse off null.
                return new JSONObject(prefs().getString("KEY_FCM_SET_ALL_STR", "{}")).optInt("validTimes") == times;
            }
        };
    }

    @Test
    public void passwordSettingsRefuseAWrongOldPasswordAndTakeTheMasterOne() throws Exception {
        ActivityFangchenmiSet first = Robolectric.buildActivity(ActivityFangchenmiSet.class).setup().get();
        // Without a saved password the old-password field is hidden, and the time field shows the
        // stored setting.
        assertEquals(View.GONE, first.findViewById(R.id.br).getVisibility());
        assertEquals(String.valueOf(new FangchenmiStore().readTimeSet()),
                ((EditText) first.findViewById(R.id.bu)).getText().toString());
        new FangchenmiStore(first).writePassword("abc");

        // A new screen is built so it reads the password that was just saved.
        ActivityFangchenmiSet set = Robolectric.buildActivity(ActivityFangchenmiSet.class).setup().get();
        assertEquals(View.VISIBLE, set.findViewById(R.id.br).getVisibility());
        type(set, R.id.br, "xyz");
        type(set, R.id.bq, "new1");
        type(set, R.id.bu, "30");
        // A wrong old password is refused with c0, an empty time with bm, and "030" with bl even
        // though "30" is later accepted.
        set.findViewById(R.id.bt).performClick();
        assertEquals(app.getString(R.string.c0), ShadowToast.getTextOfLatestToast());
        type(set, R.id.br, "abc");
        type(set, R.id.bu, "");
        set.findViewById(R.id.bt).performClick();
        assertEquals(app.getString(R.string.bm), ShadowToast.getTextOfLatestToast());
        type(set, R.id.bu, "030");
        set.findViewById(R.id.bt).performClick();
        assertEquals(app.getString(R.string.bl), ShadowToast.getTextOfLatestToast());
        // Every refusal leaves the screen open, queues no service restart and keeps the stored
        // password.
        assertFalse(set.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("abc", new FangchenmiStore(set).readPassword());

        // The cj string is accepted in place of the old password, and the new password is saved.
        type(set, R.id.br, app.getString(R.string.cj));
        type(set, R.id.bu, "30");
        set.findViewById(R.id.bt).performClick();
        assertEquals("new1", new FangchenmiStore(set).readPassword());
        assertServiceRestarted();
        assertTrue(set.isFinishing());
    }

    @Test
    public void aLongPasswordUnlocks() throws Exception {
        ActivityFangchenmiWarn lock = Robolectric.buildActivity(ActivityFangchenmiWarn.class).setup().get();
        new FangchenmiStore(lock).writePassword("password1234");
        // A 12-character password still matches.
        type(lock, R.id.bp, "password1234");
        lock.findViewById(R.id.bo).performClick();
        assertServiceRestarted();
    }

    @Test
    public void passwordLockRefusesEmptyAndWrongPasswordsAndTakesTheMasterOne() throws Exception {
        ActivityFangchenmiWarn lock = Robolectric.buildActivity(ActivityFangchenmiWarn.class).setup().get();
        new FangchenmiStore(lock).writePassword("abc");
        assertTrue(lock.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // An empty field is refused with bn and a wrong password with c1.
        lock.findViewById(R.id.bo).performClick();
        assertEquals(app.getString(R.string.bn), ShadowToast.getTextOfLatestToast());
        type(lock, R.id.bp, "abd");
        lock.findViewById(R.id.bo).performClick();
        assertEquals(app.getString(R.string.c1), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        type(lock, R.id.bp, app.getString(R.string.cj));
        lock.findViewById(R.id.bo).performClick();
        assertServiceRestarted();
        assertTrue(lock.isFinishing());
    }

    /** Android learns of a resume only from Activity.onResume. */
    private static class ResumeRecorder implements Application.ActivityLifecycleCallbacks {
        /**
         * Holds the last activity resumed while the recorder was registered, or null if none was.
         */
        Activity resumed;

        @Override public void onActivityResumed(Activity activity) { resumed = activity; }
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * A restart shows up as a stop and then a start of the service, carrying the stored time
     * setting as "fangchenmiTime". The -1 default makes a missing extra fail.
     */
    private void assertServiceRestarted() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FangchenmiService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(FangchenmiService.class.getName(), started.getComponent().getClassName());
        assertEquals(new FangchenmiStore().readTimeSet(), started.getIntExtra("fangchenmiTime", -1));
    }

    private void startService(Intent intent) {
        assertEquals(FangchenmiService.class.getName(), intent.getComponent().getClassName());
        // The service is created and then sent one start command with flags 0 and startId 1; it is
        // kept so @After can destroy it.
        service = Robolectric.buildService(FangchenmiService.class, intent).create().startCommand(0, 1);
    }

    /** The timer's first tick runs at once on its own thread, maybe after the start set the count. */
    private static void assertCountFrom(int expected) throws Exception {
        int count = countdown();
        assertTrue(expected + " but was " + count, count == expected || count == expected - 1);
    }

    private static int countdown() throws Exception {
        // getInt(null) reads the static field.
        return field(FangchenmiService.class, "countdown").getInt(null);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicking a8 must start the gate for result with request code 12 and an extra that marks the
     * lock screen as the caller.
     */
    private Intent unlockIntent(FangchenmiWarnActivity warn) {
        warn.findViewById(R.id.a8).performClick();
        ShadowActivity.IntentForResult result = shadowOf(warn).getNextStartedActivityForResult();
        assertEquals(12, result.requestCode);
        assertTrue(result.intent.getBooleanExtra("FangchenmiWarnActivity", false));
        return result.intent;
    }

    private static CheckDigitDialog openGate(Intent intent) {
        ActivityController<CheckDigitDialog> controller = Robolectric.buildActivity(CheckDigitDialog.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static void tap(CheckDigitDialog gate, int digit) {
        // KEYS is indexed by the digit, 0 to 9.
        gate.findViewById(KEYS[digit]).performClick();
    }
}
