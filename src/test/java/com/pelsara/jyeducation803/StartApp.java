/*
 * Builds MainActivity under Robolectric and runs it through set-up and window focus, then waits,
 * in both real and looper time, until the category bar has children and no MainActivity threads
 * are alive. It then draws the activity window, and on top of it any alert dialog still showing,
 * into one 1280x720 bitmap and saves that bitmap as a PNG. draw measures and lays out each window,
 * prints its shown text through printText, and paints it centred on the shared canvas.
 */
package com.pelsara.jyeducation803;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsara.jyeducation803.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (start.sh): with the stand-in server already running, starts the app
 * as Android does (MyApplication, then the launcher activity through its lifecycle), lets the
 * start-up work run, prints the screen's text and writes target/home.png. Not part of the test run.
 */
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible in that order; the focus
        // change comes after, as it does on a device when the window appears.
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // StartupThread scans the media folders, builds the category bar and asks the server for
        // a newer version; the cache check and the menu builds it leads to run on their own threads
        waitFor(() -> ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.b3)).getChildAt(0)).getChildCount() > 0
                && !threadsOfAlive(MainActivity.class), 60000);
        // the clock moves on too: Picasso hands its loaded icons over after a delay
        for (int i = 0; i < 20; i++) {
            // Both steps are needed: idling moves the paused main looper's clock so that delayed
            // posts run, and the sleep gives worker threads real time to post. 20 rounds cover
            // about one second of each.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        // The bitmap matches the configured w1280dp-h720dp at mdpi, where one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("== Screen text ==");
        // EXACTLY makes the activity window fill the whole frame.
        draw(activity.getWindow().getDecorView(), canvas, View.MeasureSpec.EXACTLY);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            // AT_MOST lets the dialog take its own size, up to the frame, so draw centres it over
            // the activity image already on the canvas.
            draw(dialog.getWindow().getDecorView(), canvas, View.MeasureSpec.AT_MOST);
        }
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/home.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("== Screenshot: " + png + " ==");
    }

    /** Prints the window's visible text and draws it, centred, at most 1280x720. */
    private static void draw(View decor, Canvas canvas, int mode) {
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, mode), View.MeasureSpec.makeMeasureSpec(720, mode));
        // getWidth and getHeight stay zero until layout runs, and the centring below depends on
        // them.
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        printText(decor);
        canvas.save();
        // A 400x200 dialog, for example, is offset by ((1280-400)/2, (720-200)/2) = (440, 260);
        // save and restore keep this shift out of the next draw call.
        canvas.translate((1280 - decor.getWidth()) / 2f, (720 - decor.getHeight()) / 2f);
        decor.draw(canvas);
        canvas.restore();
    }

    private static void printText(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // The walk is depth-first in child order, so text prints in view-tree order, which need
        // not match screen position.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
