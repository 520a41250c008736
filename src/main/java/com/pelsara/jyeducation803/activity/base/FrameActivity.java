/*
 * Makes a page fill the whole screen. onCreate drops the title and the status bar, then hides the
 * navigation bar through restoreScreenState. periodicUpdate calls restoreScreenState again on each
 * tick, because the bars come back after a touch. openActivity starts another page with the base
 * class's fade.
 */
package com.pelsara.jyeducation803.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the full-screen pages: no title, no status bar, navigation bar hidden.
 */
public class FrameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so subclasses set their
        // layout only after this super call returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        restoreScreenState();
    }

    /**
     * Hides the system bars again. A touch or a dialog brings them back, so callers re-apply this
     * after a dialog closes and when the page returns to the front.
     */
    public void restoreScreenState() {
        // SYSTEM_UI_FLAG_IMMERSIVE (not the sticky form) lets an edge swipe bring the bars back,
        // and they stay until these flags are set again. LAYOUT_STABLE keeps the layout from
        // resizing as the bars come and go.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Called on a timer while a page stays in front without other events (video playback): a tap
     * on the player shows the system bars, and this hides them again.
     */
    public void periodicUpdate() {
        restoreScreenState();
    }

    public void openActivity(Intent intent) {
        startActivityWithFade(intent);
    }
}
