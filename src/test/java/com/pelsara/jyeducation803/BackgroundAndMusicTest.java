/*
 * Drives MainActivity's background dialog, the SetBackgroundActivity chooser and the music button
 * under Robolectric. startMain fakes a one-minute track, starts MainActivity and waits for its
 * start-up threads. Tests tap the background button and an item of its three-item dialog, then
 * hand results back with receiveResult. background() reads the result as a resource id or a
 * width-and-height code. Starting MainActivity again after destroy checks that the choice was
 * stored, and PictureProvider answers the app's lookup of a gallery URI with a file path.
 */
package com.pelsara.jyeducation803;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelsara.jyeducation803.activity.MainActivity;
import com.pelsara.jyeducation803.activity.SetBackgroundActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: the background button's three choices, each shown on MainActivity and kept for the next
 * start. Job 19: the music button switches the looping background music and stores the switch.
 */
public class BackgroundAndMusicTest extends AppTestBase {
    /**
     * Action that the hourly alarm's PendingIntent carries and that MainActivity reacts to; tests
     * also send it directly to move the background on.
     */
    private static final String ACTION_CHANGE_BG = "com.pelsara.jyeducation.activity.MainActivity.ACTION_CHANGE_BG";

    @Test
    public void builtInChoiceIsShownAndKeptAcrossRestart() throws Exception {
        ActivityController<MainActivity> main = startMain();
        int before = background(main.get());

        // Closing the chooser without a tap leaves the background as it was.
        ShadowActivity.IntentForResult request = chooseFromDialog(main.get(), 0);
        // Item 0 opens the built-in chooser with request code 25; item 1 opens the gallery with
        // 24.
        assertEquals(25, request.requestCode);
        ActivityController<SetBackgroundActivity> chooser = Robolectric.buildActivity(SetBackgroundActivity.class,
                request.intent).setup();
        // Tapping R.id.d6 finishes the chooser; the test then hands the cancelled result to
        // MainActivity itself.
        chooser.get().findViewById(R.id.d6).performClick();
        assertTrue(chooser.get().isFinishing());
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, background(main.get()));

        request = chooseFromDialog(main.get(), 0);
        chooser = Robolectric.buildActivity(SetBackgroundActivity.class, request.intent).setup();
        GridView grid = (GridView) chooser.get().findViewById(R.id.c2);
        // Picking thumbnail 3 sets result code 11, and on receiving it MainActivity shows
        // backgroundResIds[3].
        shadowOf(grid).performItemClick(3);
        assertEquals(11, shadowOf(chooser.get()).getResultCode());
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(chooser.get()).getResultCode(), null);
        assertEquals(MainActivity.backgroundResIds[3], background(main.get()));

        // Destroying the activity and starting a new one shows the choice was stored, not only
        // applied to the view.
        main.pause().stop().destroy();
        assertEquals(MainActivity.backgroundResIds[3], background(startMain().get()));
    }

    @Test
    public void galleryPictureIsShownAndKeptAcrossRestart() throws Exception {
        // A real 77 x 41 PNG, so background() gives 77 * 1000 + 41 = 77041, which tells the
        // decoded picture apart from a resource id.
        File picture = writePicture(new File(sdCard, "DCIM/child.png"), 77, 41);
        // Registers PictureProvider for the media authority so the app's query on the picked URI
        // returns the picture's path.
        Robolectric.buildContentProvider(PictureProvider.class).create("media");
        PictureProvider.path = picture.getAbsolutePath();
        ActivityController<MainActivity> main = startMain();
        int before = background(main.get());

        ShadowActivity.IntentForResult request = chooseFromDialog(main.get(), 1);
        assertEquals(24, request.requestCode);
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // The parent backs out of the gallery: nothing changes.
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, background(main.get()));

        // Id 7 itself is never read: the provider answers every query with the same path.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(77041, background(main.get()));

        main.pause().stop().destroy();
        assertEquals(77041, background(startMain().get()));
    }

    @Test
    public void galleryAnswerThatNoProviderResolvesChangesNothing() throws Exception {
        ActivityController<MainActivity> main = startMain();
        int before = background(main.get());
        // A file URI resolves to no provider, so the app gets no path; the background stays and
        // the activity is not finished.
        Uri uri = Uri.fromFile(writePicture(new File(sdCard, "DCIM/child.png"), 77, 41));
        shadowOf(main.get()).receiveResult(chooseFromDialog(main.get(), 1).intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        assertEquals(before, background(main.get()));
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void hourlyChangeAdvancesOnTheAlarmBroadcast() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Item 2 turns on the hourly change: it stores KEY_AUTO_CH_BG, moves the background to
        // backgroundResIds[1] here and schedules a repeating alarm.
        chooseFromDialog(main.get(), 2);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("KEY_AUTO_CH_BG", false));
        assertEquals(MainActivity.backgroundResIds[1], background(main.get()));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Repeats every hour, that is 3,600,000 ms.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(ACTION_CHANGE_BG, shadowOf(alarm.operation).getSavedIntent().getAction());

        // Firing the alarm sends its broadcast, and idling the main looper delivers it, which
        // moves the background one picture on.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.backgroundResIds[2], background(main.get()));

        main.pause().stop().destroy();
        assertEquals(MainActivity.backgroundResIds[2], background(startMain().get()));
    }

    @Test
    public void changesWrapAroundAndEachChoiceEndsTheOthers() throws Exception {
        // Stores the last index so the next change must wrap, from length - 1 back to index 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("BACKGROUND_ID",
                MainActivity.backgroundResIds.length - 1).commit();
        ActivityController<MainActivity> main = startMain();
        assertEquals(MainActivity.backgroundResIds[MainActivity.backgroundResIds.length - 1], background(main.get()));
        app.sendBroadcast(new Intent(ACTION_CHANGE_BG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.backgroundResIds[0], background(main.get()));

        // A gallery picture ends the hourly change.
        chooseFromDialog(main.get(), 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm exists while the hourly change is on.
        assertEquals(1, alarms.getScheduledAlarms().size());
        File picture = writePicture(new File(sdCard, "DCIM/sky.png"), 80, 45);
        Robolectric.buildContentProvider(PictureProvider.class).create("media");
        PictureProvider.path = picture.getAbsolutePath();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8");
        shadowOf(main.get()).receiveResult(chooseFromDialog(main.get(), 1).intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        // Applying a gallery picture cancels the alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A built-in choice drops the saved picture and the hourly flag.
        chooseFromDialog(main.get(), 2);
        // The hourly change was switched on again just before, so there is an alarm for the
        // built-in choice to cancel.
        ShadowActivity.IntentForResult request = chooseFromDialog(main.get(), 0);
        ActivityController<SetBackgroundActivity> chooser = Robolectric.buildActivity(SetBackgroundActivity.class,
                request.intent).setup();
        shadowOf((GridView) chooser.get().findViewById(R.id.c2)).performItemClick(5);
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(chooser.get()).getResultCode(), null);
        assertEquals(MainActivity.backgroundResIds[5], background(main.get()));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("KEY_AUTO_CH_BG", true));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SAVE_BACKGROUND", null));

        // A file that is no picture changes nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid image data refused, 64 counting bytes do not decode, so the app keeps the
        // built-in background and saves no path.
        File broken = writeFile(new File(sdCard, "DCIM/broken.png"), 64);
        PictureProvider.path = broken.getAbsolutePath();
        // Same URI as before; only the path the provider returns has changed.
        shadowOf(main.get()).receiveResult(chooseFromDialog(main.get(), 1).intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        assertEquals(MainActivity.backgroundResIds[5], background(main.get()));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SAVE_BACKGROUND", null));
    }

    @Test
    public void recycledThumbnailKeepsThePictureOfItsNewPosition() throws Exception {
        // Built with no intent and used only for its grid adapter and loadThumbnail.
        final SetBackgroundActivity chooser = Robolectric.buildActivity(SetBackgroundActivity.class).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.c2);
        int last = MainActivity.backgroundResIds.length - 1;
        final ImageView shown = new ImageView(chooser);
        // Loads the last thumbnail into a separate view first, so that its bitmap can be compared
        // after the row is reused.
        chooser.loadThumbnail(shown, last);
        waitFor(() -> shown.getDrawable() != null, 10000);

        // a row starts loading one picture, then is reused for the picture already loaded
        View row = grid.getAdapter().getView(last - 1, null, grid);
        grid.getAdapter().getView(last, row, grid);
        waitFor(() -> ((Map<?, ?>) field(SetBackgroundActivity.class, "loadingTasks").get(chooser)).isEmpty(), 10000);
        assertSame(((BitmapDrawable) shown.getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) row.findViewById(R.id.cg)).getDrawable()).getBitmap());
    }

    @Test
    public void musicButtonSwitchesTheLoopingMusicAndStoresTheSwitch() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Waits until the player loops, since it is set up during start-up.
        MediaPlayer player = waitForMusic(main.get());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // R.id.d7 toggles the music: the first tap pauses it and stores false under
        // BACKGROUNDMUSIC_KEY, the second resumes it and stores true.
        main.get().findViewById(R.id.d7).performClick();
        assertFalse(player.isPlaying());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("BACKGROUNDMUSIC_KEY", true));

        main.get().findViewById(R.id.d7).performClick();
        assertTrue(player.isPlaying());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("BACKGROUNDMUSIC_KEY", false));
    }

    @Test
    public void storedSwitchDecidesWhetherTheMusicPlaysAfterStartsAndReturns() throws Exception {
        // With false stored, the music stays silent at start and after a full stop and restart.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BACKGROUNDMUSIC_KEY", false).commit();
        ActivityController<MainActivity> main = startMain();
        MediaPlayer player = waitForMusic(main.get());
        assertFalse(player.isPlaying());
        main.pause().stop().restart().start().resume();
        assertFalse(player.isPlaying());

        main.get().findViewById(R.id.d7).performClick();
        assertTrue(player.isPlaying());
        // Once switched on, leaving the activity pauses the music and returning resumes it.
        main.pause().stop();
        assertFalse(player.isPlaying());
        main.restart().start().resume();
        assertTrue(player.isPlaying());
    }

    /** Taps the background button and the dialog's item; returns what the item started for a result, if anything. */
    private static ShadowActivity.IntentForResult chooseFromDialog(MainActivity main, int item) {
        main.findViewById(R.id.d5).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must offer exactly three items: the built-in chooser, the gallery and the
        // hourly change.
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(item);
        // Runs the work the item posted before reading what it started for a result.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Starts MainActivity and lets its start-up threads finish. */
    private ActivityController<MainActivity> startMain() throws Exception {
        // Robolectric's MediaPlayer needs info for each data source; every source is treated as 60
        // s long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when no nested Thread subclass of MainActivity is alive and the main looper
                // has nothing due.
                return !threadsOfAlive(MainActivity.class) && shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, 30000);
        return main;
    }

    /** The background music player once its track is prepared and the start-up message has run. */
    private static MediaPlayer waitForMusic(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                MediaPlayer player = (MediaPlayer) field(MainActivity.class, "bgMusicPlayer").get(main);
                return player.isLooping() && shadowOf(Looper.getMainLooper()).isIdle();
            }
        }, 10000);
        return (MediaPlayer) field(MainActivity.class, "bgMusicPlayer").get(main);
    }

    /** The background's resource id, or its bitmap's size (as 1000 * width + height) when it is a picture. */
    private static int background(MainActivity main) {
        Drawable drawable = main.findViewById(R.id.dr).getBackground();
        int resId = shadowOf(drawable).getCreatedFromResId();
        // -1 means the drawable was not made from a resource, so it is a decoded picture. For
        // example, 80 x 45 gives 80045; the code stays unique only while the height is below 1000.
        if (resId != -1) {
            return resId;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return 1000 * bitmap.getWidth() + bitmap.getHeight();
    }

    private static File writePicture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // Writes a real all-black PNG through ImageIO, so the app's decoder sees exactly the given
        // size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The system's media provider as the gallery's answer reaches the app: the picked picture's path. */
    public static class PictureProvider extends ContentProvider {
        /**
         * Set by each test before the result reaches MainActivity; static because the app queries
         * the instance Robolectric built, not an object the test holds.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers every URI with one row holding path in the DATA column, whatever projection
            // or selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Always reports PNG; insert, delete and update change nothing.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
