/*
 * A linear layout manager that sizes the RecyclerView to the full width spec and to the height of
 * the item at position 0, so the list is one item tall.
 */
package com.pelsara.jyeducation803.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class MyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Used when the first item measures 0 high; the attribute constructor leaves it 0.
     */
    private int defaultItemHeight;

    public MyLinearLayoutManager(Context context, int height) {
        super(context);
        this.defaultItemHeight = height;
    }

    public MyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttrs, int defStyRes) {
        super(context, attrs, defStyleAttrs, defStyRes);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        try {
            // Throws when there is no item at position 0; the catch then keeps the size the base
            // class measured.
            View view = recycler.getViewForPosition(0);
            if (view != null) {
                measureChild(view, widthSpec, heightSpec);
                int width = View.MeasureSpec.getSize(widthSpec);
                int height = view.getMeasuredHeight();
                if (height == 0) height = defaultItemHeight;
                setMeasuredDimension(width, height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
