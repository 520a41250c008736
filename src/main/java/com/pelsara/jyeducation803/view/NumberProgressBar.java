/*
 * Draws a thin horizontal line split at the progress point, with the whole-number percentage
 * written in a gap between the blue reached part and the grey unreached part. setMax and
 * setProgress keep progress within 0..max and request a redraw. onMeasure makes the view one text
 * line tall plus padding, and onDraw recomputes every position from the current size on each pass.
 */
package com.pelsara.jyeducation803.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat progress bar with its percentage drawn at the end of the reached part.
 */
public class NumberProgressBar extends View {
    private int max = 100;
    private int progress = 0;
    private Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(Color.rgb(66, 145, 241));
        unreachedPaint.setColor(Color.rgb(204, 204, 204));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMax(int max) {
        // A zero or negative max is ignored, so onDraw never divides by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamped into 0..max: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is one line of text, from ascent to descent, plus vertical padding.
        // resolveSize lets an exact or at-most spec from the parent override it.
        int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division truncates: 1 of 3 shows "33%".
        String text = (progress * 100 / max) + "%";
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // The text width is taken off the track, so the reached part, the text and the unreached
        // part together fill the padded width.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth;
        float centerY = getHeight() / 2f;
        float barHeight = getResources().getDisplayMetrics().density * 2;
        // With a width of 200 and a progress of 25 of 100, the reached part ends 50 px after the
        // left padding.
        float reachedEnd = left + width * progress / max;
        canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        // Offsetting the baseline by half of descent plus ascent centres the text vertically on
        // the line.
        canvas.drawText(text, reachedEnd, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = reachedEnd + textWidth;
        // The unreached length is the track width minus the reached length, so it shrinks to
        // nothing at 100%.
        canvas.drawRect(unreachedStart, centerY - barHeight / 2, unreachedStart + width - (reachedEnd - left),
                centerY + barHeight / 2, unreachedPaint);
    }
}
