/*
 * A relative layout that rescales its children's fixed sizes and margins once, before its first
 * measure, using the width and height factors from ScreenScale. Widths and left and right margins
 * use the width factor; heights and top and bottom margins use the height factor.
 */
package com.pelsara.jyeducation803.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MyRelativeLayout extends RelativeLayout {

    /**
     * Cleared after the first pass so later measures do not scale the same params again; children
     * added after that pass are not scaled.
     */
    boolean needsScaling = true;

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.needsScaling) {
            int mChildCount = getChildCount();
            float scale = ScreenScale.getInstance(getContext()).getWidthScale();
            float heightScale = ScreenScale.getInstance(getContext()).getHeightScale();
            for (int i = 0; i < mChildCount; i++) {
                View child = getChildAt(i);
                RelativeLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // MATCH_PARENT and WRAP_CONTENT are negative flag values and are skipped; a fixed
                // width of 100 with width factor 1.5 becomes 150.
                if (lp.width != LayoutParams.MATCH_PARENT && lp.width != LayoutParams.WRAP_CONTENT)
                    lp.width = (int) (lp.width * scale);
                if (lp.height != LayoutParams.MATCH_PARENT && lp.height != LayoutParams.WRAP_CONTENT)
                    lp.height = (int) (lp.height * heightScale);

                // Margins are scaled on every child, whatever its size mode.
                lp.rightMargin = (int) (lp.rightMargin * scale);
                lp.leftMargin = (int) (lp.leftMargin * scale);
                lp.topMargin = (int) (lp.topMargin * heightScale);
                lp.bottomMargin = (int) (lp.bottomMargin * heightScale);
            }
            needsScaling = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
