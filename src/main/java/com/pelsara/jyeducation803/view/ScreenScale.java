/*
 * Holds one process-wide pair of ratios: the display width over 1280 and the display height over
 * 720. Both are read once, on the first call to getInstance.
 */
package com.pelsara.jyeducation803.view;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size over the 1280 x 720 design size the layouts are drawn for.
 */
public class ScreenScale {
    private static ScreenScale instance;
    private float widthScale;
    private float heightScale;

    private ScreenScale(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        widthScale = dm.widthPixels / 1280f;
        heightScale = dm.heightPixels / 720f;
    }

    public static synchronized ScreenScale getInstance(Context context) {
        if (instance == null) {
            // The application context is used, so no activity is retained. Later rotation or
            // resizing does not change the stored values; for example, a 1920 x 1080 display gives
            // 1.5 for both.
            instance = new ScreenScale(context.getApplicationContext());
        }
        return instance;
    }

    public float getWidthScale() {
        return widthScale;
    }

    public float getHeightScale() {
        return heightScale;
    }
}
