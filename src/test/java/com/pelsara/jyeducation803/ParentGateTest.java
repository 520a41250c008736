/*
 * Tests the two-digit gate CheckDigitDialog and what leads through it: the exit from MainActivity,
 * the parent menu, and the settings that turn the gate off for the exit or on for the parent menu.
 * MainActivity needs two presses of back or of its buttons, the first showing only a hint, and it
 * remembers recent gate openings in static fields, so resetGateTimes clears them before each test
 * and tests clear them again where a second opening must be allowed. The gate is driven by reading
 * the two digits it shows and tapping the matching keys. Its result code (11 for the exit, 13 for
 * anti-addiction, cancelled otherwise) is handed back to MainActivity by hand with receiveResult.
 */
package com.pelsara.jyeducation803;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.CheckDigitDialog;
import com.pelsara.jyeducation803.activity.DownloadAllActivity;
import com.pelsara.jyeducation803.activity.DownloadMFileSetupActivity;
import com.pelsara.jyeducation803.activity.ExitSetActivity;
import com.pelsara.jyeducation803.activity.FangchenmiSetActivity;
import com.pelsara.jyeducation803.activity.MainActivity;
import com.pelsara.jyeducation803.activity.ParentManage;
import com.pelsara.jyeducation803.activity.ParentManage2;
import com.pelsara.jyeducation803.activity.ShowApplications;
import com.pelsara.jyeducation803.activity.UpdateRecordActivity;
import com.pelsara.jyeducation803.service.FangchenmiService;
import com.pelsara.jyeducation803.storage.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import rj.system.register.RegisterManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12 and 14: the exit and the parent menu behind the two-digit gate, and their settings. */
public class ParentGateTest extends AppTestBase {

    /**
     * Kept so that stopMain can stop whichever activity a test started through startMain.
     */
    private ActivityController<MainActivity> mainController;

    @After
    public void stopMain() {
        // its SD-card watch timer would run on into the next test
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
    }

    @Before
    public void resetGateTimes() throws Exception {
        // MainActivity keeps the last gate opening in statics, which outlive one test here
        setStatic(MainActivity.class, "lastExitTime", 0L);
        setStatic(MainActivity.class, "lastParentTime", 0L);
    }

    @Test
    public void exitGateLetsTheShownDigitsLeaveToTheLauncher() throws Exception {
        MainActivity main = startMain();

        // a wrong digit closes the gate and the app stays
        Intent gateIntent = pressBack(main);
        CheckDigitDialog gate = openGate(gateIntent, "MainActivity");
        int[] digits = shownDigits(gate);
        // (d + 1) % 10 always differs from the first shown digit and stays in 0 to 9; for example,
        // 9 gives 0.
        tap(gate, (digits[0] + 1) % 10);
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        // The shadow does not deliver results by itself, so the gate's cancel is passed to
        // MainActivity, which must stay open and start nothing.
        shadowOf(main).receiveResult(gateIntent, shadowOf(gate).getResultCode(), null);
        assertFalse(main.isFinishing());
        assertNull(nextStarted());

        // a second later the exit button opens it again; the shown digits exit to the launcher
        setStatic(MainActivity.class, "lastExitTime", 0L);
        gateIntent = pressButton(main, R.id.d6);
        gate = openGate(gateIntent, "MainActivity");
        digits = shownDigits(gate);
        tap(gate, digits[0]);
        tap(gate, digits[1]);
        // 11 is the result that exit mode returns once both digits are right.
        assertEquals(11, shadowOf(gate).getResultCode());
        assertTrue(gate.isFinishing());

        // On 11 MainActivity starts the launcher2 launcher in a new task, finishes, stops
        // FangchenmiService and leaves StoragePaths.educationFile on disk.
        shadowOf(main).receiveResult(gateIntent, shadowOf(gate).getResultCode(), null);
        Intent launcher = nextStarted();
        assertEquals("com.android.launcher2.Launcher", launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(main.isFinishing());
        assertEquals(FangchenmiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(new File(StoragePaths.educationFile).exists());
    }

    @Test
    public void exitAndParentPressesNeedASecondPressWithinTwoSeconds() throws Exception {
        MainActivity main = startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first back press is consumed and only shows R.string.d4; R.id.d8 likewise only shows
        // R.string.df, so a press of one does not count as the first press of the other.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.d4), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        main.findViewById(R.id.d8).performClick();
        assertEquals(app.getString(R.string.df), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // after two seconds the first press is forgotten and only shows the hint again
        field(MainActivity.class, "lastExitToastTime").setLong(main, System.currentTimeMillis() - 2500);
        ShadowToast.reset();
        main.findViewById(R.id.d6).performClick();
        assertEquals(app.getString(R.string.d4), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // a second press within the second after the gate opened opens no second gate
        main.findViewById(R.id.d6).performClick();
        assertEquals(CheckDigitDialog.class.getName(), nextStarted().getComponent().getClassName());
        // This back press comes within a second of the gate opening, so no second gate starts.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(nextStarted());
    }

    @Test
    public void gateClosesOnTheWrongSecondDigitOrTheBackgroundAndKnowsItsModes() throws Exception {
        // parent mode: the right digits open the parent menu
        CheckDigitDialog gate = openGate(new Intent(app, CheckDigitDialog.class).putExtra("ParentManage", true), null);
        int[] digits = shownDigits(gate);
        // The two shown digits must differ, so tapping digits[0] twice below counts as a wrong
        // second digit.
        assertEquals(2, digits.length);
        assertNotEquals(digits[0], digits[1]);
        tap(gate, digits[0]);
        assertFalse(gate.isFinishing());
        assertEquals(String.valueOf(digits[0]), ((TextView) gate.findViewById(R.id.gq)).getText().toString());
        tap(gate, digits[1]);
        assertEquals(ParentManage.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // the right first digit and a wrong second one: closed, nothing opened
        gate = openGate(new Intent(app, CheckDigitDialog.class).putExtra("ParentManage", true), null);
        digits = shownDigits(gate);
        tap(gate, digits[0]);
        tap(gate, digits[0]);
        assertTrue(gate.isFinishing());
        assertNull(nextStarted());

        // the anti-addiction mode answers 13; a tap on the background only closes
        gate = openGate(new Intent(app, CheckDigitDialog.class).putExtra("FangchenmiWarnActivity", true), null);
        digits = shownDigits(gate);
        tap(gate, digits[0]);
        tap(gate, digits[1]);
        assertEquals(13, shadowOf(gate).getResultCode());
        gate = openGate(new Intent(app, CheckDigitDialog.class).putExtra("MainActivity", true), null);
        // Clicking R.id.ep cancels the gate without any digit being entered.
        gate.findViewById(R.id.ep).performClick();
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
    }

    @Test
    public void parentButtonTwiceOpensTheParentMenu() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.d8).performClick();
        assertEquals(app.getString(R.string.df), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        main.findViewById(R.id.d8).performClick();
        Intent intent = nextStarted();
        assertEquals(ParentManage.class.getName(), intent.getComponent().getClassName());
        checkParentMenu(Robolectric.buildActivity(ParentManage.class, intent).setup());
    }

    @Test
    public void parentManage2WorksWhenStarted() throws Exception {
        // ParentManage2 must pass the same menu checks as ParentManage.
        checkParentMenu(Robolectric.buildActivity(ParentManage2.class).setup());
    }

    @Test
    public void exitSettingsAreStoredAndObeyed() throws Exception {
        // By default the exit gate is on (R.id.b5 checked) and the parent gate is off (R.id.b4
        // unchecked); each click flips one, and R.id.d6 saves ExitSetActivity_EXIT_SET false and
        // CHECK_PM true, then finishes.
        ActivityController<ExitSetActivity> settings = Robolectric.buildActivity(ExitSetActivity.class).setup();
        CheckBox exit = settings.get().findViewById(R.id.b5);
        CheckBox parent = settings.get().findViewById(R.id.b4);
        assertTrue(exit.isChecked());
        assertFalse(parent.isChecked());
        exit.performClick();
        parent.performClick();
        settings.get().findViewById(R.id.d6).performClick();
        assertTrue(settings.get().isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ExitSetActivity_EXIT_SET", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CHECK_PM", false));
        ExitSetActivity again = Robolectric.buildActivity(ExitSetActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.b5)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.b4)).isChecked());

        // the parent menu now goes through the gate; a third quick press opens no second gate
        MainActivity main = startMain();
        // pressButton returns the gate intent from the second press; a third press right after it
        // starts nothing because the gate has just opened.
        Intent gateIntent = pressButton(main, R.id.d8);
        main.findViewById(R.id.d8).performClick();
        assertNull(nextStarted());
        CheckDigitDialog gate = openGate(gateIntent, "ParentManage");
        int[] digits = shownDigits(gate);
        tap(gate, digits[0]);
        tap(gate, digits[1]);
        assertEquals(ParentManage.class.getName(), nextStarted().getComponent().getClassName());

        // and the exit no longer asks
        Intent launcher = pressBack(main);
        assertEquals("com.android.launcher2.Launcher", launcher.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Waits for the background work to set the QR image and the device key, then checks each
     * button's target and that only R.id.d6 finishes the menu.
     */
    private void checkParentMenu(ActivityController<? extends Activity> controller) throws Exception {
        final Activity menu = controller.get();
        final ImageView qr = menu.findViewById(R.id.cj);
        final String deviceKey = new RegisterManager(app).getDeviceKey();
        final TextView key = menu.findViewById(R.id.gg);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return qr.getDrawable() != null && key.getText().toString().equals(deviceKey);
            }
        }, 20000);
        // The QR bitmap side is 0.272 of the display height, truncated to whole pixels; for
        // example, a height of 800 gives 217.6, so 217.
        int side = (int) (app.getResources().getDisplayMetrics().heightPixels * 0.272f);
        assertEquals(side, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());

        // Pairs of button id and the activity class it must start; each click is compared with the
        // next started intent.
        Object[][] buttons = {
                {R.id.ab, FangchenmiSetActivity.class.getName()},
                {R.id.a9, DownloadAllActivity.class.getName()},
                {R.id.a_, DownloadMFileSetupActivity.class.getName()},
                {R.id.as, UpdateRecordActivity.class.getName()},
                {R.id.an, ShowApplications.class.getName()},
                {R.id.ac, ExitSetActivity.class.getName()},
        };
        for (Object[] button : buttons) {
            menu.findViewById((Integer) button[0]).performClick();
            assertEquals(button[1], nextStarted().getComponent().getClassName());
        }
        menu.findViewById(R.id.ar).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        menu.findViewById(R.id.at).performClick();
        Intent appSettings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, appSettings.getAction());
        assertTrue((appSettings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(menu.isFinishing());
        menu.findViewById(R.id.d6).performClick();
        assertTrue(menu.isFinishing());
        // The menu controller is not kept in a field, so it is torn down here rather than in
        // stopMain.
        controller.pause().stop().destroy();
    }

    private MainActivity startMain() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = mainController.get();
        // let the start-up thread build the menu before the test goes on
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // progressBar is read by reflection; GONE marks the start-up work as done.
                return ((View) field(MainActivity.class, "progressBar").get(main)).getVisibility() == View.GONE;
            }
        }, 20000);
        while (nextStarted() != null) {
            // the start-up's own intents (permission request) are not under test here
        }
        return main;
    }

    /** Back twice: the first press only shows the hint. */
    private Intent pressBack(MainActivity main) {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Nothing may start between the two presses, which shows that the first press only gave
        // the hint.
        assertNull(nextStarted());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        return nextStarted();
    }

    /** Clicks a button until it opens something; a first click only shows its hint. */
    private Intent pressButton(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent intent = nextStarted();
        // A null intent after one click means that click only gave the hint, so a second click is
        // made; a non-null intent means the first click already opened something.
        if (intent == null) {
            main.findViewById(id).performClick();
            intent = nextStarted();
        }
        return intent;
    }

    private CheckDigitDialog openGate(Intent intent, String mode) {
        // Checks that the intent targets the gate and carries the expected mode extra before
        // building it.
        assertEquals(CheckDigitDialog.class.getName(), intent.getComponent().getClassName());
        if (mode != null) {
            assertTrue(intent.getBooleanExtra(mode, false));
        }
        ActivityController<CheckDigitDialog> controller = Robolectric.buildActivity(CheckDigitDialog.class, intent).setup();
        // The gate is given window focus after setup, before any digit is read or tapped.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** The digits the gate shows, read from its digit images. */

    private static void tap(CheckDigitDialog gate, int digit) {
        // The digit is used directly as an index into KEYS; callers keep it within 0 to 9.
        gate.findViewById(KEYS[digit]).performClick();
    }

    private Intent nextStarted() {
        // Consumes the next started activity from the shadow queue and returns null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }
}
