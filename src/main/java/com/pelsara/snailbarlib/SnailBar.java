/*
 * Both constructors reach the three-argument ProgressBar constructor with the platform horizontal
 * style attribute, which gives the horizontal, determinate look without any XML style.
 */
package com.pelsara.snailbarlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stands in for the SnailBar library module, which is not part of this source: a horizontal,
 * determinate progress bar. ProgressBar's setMax and setProgress may be called from a worker
 * thread; it posts the redraw to the UI thread.
 */
public class SnailBar extends ProgressBar {

    public SnailBar(Context context) {
        this(context, null);
    }

    public SnailBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
