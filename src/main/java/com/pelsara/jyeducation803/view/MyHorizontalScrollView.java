/*
 * A horizontal strip that shows a sliding window of ThumbnailAdapter views inside its LinearLayout
 * child. When a drag scrolls one item width, the first view is dropped and the next adapter item
 * appended; at scroll 0 the last view is dropped and the item before the window prepended, the
 * scroll being reset so the remaining views stay in place. viewIndexMap gives each loaded view's
 * adapter position for click callbacks, and the current-image listener is told after each load. At
 * an outer edge a drag shifts the child's own offset, which a handler loop returns to 0 in about
 * ten steps after release.
 */
package com.pelsara.jyeducation803.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelsara.jyeducation803.adapter.ThumbnailAdapter;

import java.util.HashMap;
import java.util.Map;

public class MyHorizontalScrollView extends HorizontalScrollView implements
        View.OnClickListener {

    private boolean autoScrolling = false;
    private Handler autoScrollHandler;
    private OnItemClickListener itemClickListener;
    private OnCurrentImageChangeListener currentImageChangeListener;
    private int scrollPosition = 0;
    private int scrollStep = 0;
    private float lastTouchX;
    private ThumbnailAdapter adapter;
    /**
     * The first child, cast to LinearLayout on each onMeasure; the same view as contentView.
     */
    private LinearLayout contentLayout;
    private View contentView;
    /**
     * Width of the first loaded view, set in onMeasure.
     */
    private int loadThreshold;
    /**
     * Adapter position of the last loaded view; the window ends here.
     */
    private int currentIndex;
    /**
     * Net forward loads: raised by loadNextItem, lowered by loadPreviousItem, which does nothing
     * once it is 0.
     */
    private int itemCount;
    /**
     * Entries are removed and added together with the child views, so it holds only the views now
     * loaded.
     */
    private Map<View, Integer> viewIndexMap = new HashMap<View, Integer>();

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Takes one step off the child's offset every 10 ms, setting an overshoot to 0, until the
        // offset is 0 or a drag clears autoScrolling. From 25 with step 2: 25, 23, ... 1, then 0.
        autoScrollHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (1 == msg.what && 0 != scrollPosition && autoScrolling) {
                    scrollPosition -= scrollStep;
                    if ((scrollStep < 0 && scrollPosition > 0)
                            || (scrollStep > 0 && scrollPosition < 0)) {
                        scrollPosition = 0;
                    }
                    contentView.scrollTo(scrollPosition, 0);
                    this.sendEmptyMessageDelayed(1, 10);
                }
            }
        };

        disableScrollBar();
    }

    private void disableScrollBar() {
        this.setHorizontalScrollBarEnabled(false);
    }

    protected void loadNextItem() {
        // Stops at the last adapter item.
        if (currentIndex == adapter.getCount() - 1)
            return;
        // The drag has reached one item width; scrolling to 0 while the first view of that width
        // is removed keeps the remaining views where they were on screen.
        scrollTo(0, 0);

        this.viewIndexMap.remove(this.contentLayout.getChildAt(0));
        this.contentLayout.removeViewAt(0);

        // currentIndex is advanced first, so the new view takes the position after the old last
        // one.
        View view = adapter.getView(++currentIndex, null, this.contentLayout);
        view.setOnClickListener(this);
        this.contentLayout.addView(view);
        viewIndexMap.put(view, currentIndex);
        itemCount++;
        if (this.currentImageChangeListener != null)
            notifyImageChanged();
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                scrollPosition = contentView.getScrollX();
                if (scrollPosition != 0) {
                    autoScrolling = true;
                    // Ten steps for most offsets: 25 gives step 2.
                    scrollStep = (int) (scrollPosition / (float) 10);
                    // An offset under 10 either way returns in one move.
                    if (scrollStep == 0) scrollStep = scrollPosition;
                    autoScrollHandler.sendEmptyMessage(1);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                float currentTouchX = event.getX();
                int dx = (int) (lastTouchX - currentTouchX);
                lastTouchX = currentTouchX;

                if (isAtEdge()) {
                    int maxScrollX = contentView.getMeasuredWidth();
                    int scrollX = contentView.getScrollX();
                    if (scrollX < maxScrollX && scrollX > -maxScrollX) {
                        contentView.scrollBy((int) (dx * (float) 1), 0);
                        autoScrolling = false;
                    }
                }
                break;
        }
    }

    protected void loadPreviousItem() {
        // Nothing loads when no forward load is counted or the computed index is negative. The
        // loaded views end at currentIndex, so the one before the first is a child count back.
        if (itemCount == 0)
            return;
        // Four loaded views with currentIndex 7 cover positions 4 to 7, so previousIndex is 3; the
        // view for 7 is dropped and the one for 3 goes in at the front.
        int previousIndex = currentIndex - contentLayout.getChildCount();
        if (previousIndex < 0)
            return;
        int lastIndex = contentLayout.getChildCount() - 1;

        this.viewIndexMap.remove(this.contentLayout.getChildAt(lastIndex));
        this.contentLayout.removeViewAt(lastIndex);
        View view = adapter.getView(previousIndex, null, this.contentLayout);
        this.viewIndexMap.put(view, previousIndex);
        this.contentLayout.addView(view, 0);
        view.setOnClickListener(this);

        // Scrolling one item width right keeps the old views on screen once the new one sits ahead
        // of them.
        scrollTo(loadThreshold, 0);

        currentIndex--;
        itemCount--;
        if (this.currentImageChangeListener != null)
            notifyImageChanged();
    }

    public void notifyImageChanged() {
        // Passes the net forward-load count and the first loaded view.
        this.currentImageChangeListener.onCurrentImageChange(itemCount, contentLayout.getChildAt(0));
    }

    /**
     * 判断scrollview是否处于邻边
     */
    public boolean isAtEdge() {
        // True only when this view's scroll is 0 or exactly content width minus view width.
        boolean isAtEdge = false;
        int contentWidth = contentView.getMeasuredWidth();
        int viewWidth = getWidth();
        int leftEdge = 0;
        int rightEdge = contentWidth - viewWidth;
        int scrollX = getScrollX();
        isAtEdge = ((scrollX == leftEdge) || (scrollX == rightEdge));
        return isAtEdge;
    }

    @Override
    public void onClick(View view) {
        // The position comes from viewIndexMap, which the load methods keep in step with the
        // children.
        if (this.itemClickListener != null)
            this.itemClickListener.onItemClick(view, this.viewIndexMap.get(view));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Refreshed on every measure pass.
        contentLayout = (LinearLayout) getChildAt(0);
        // One loaded view's width: a drag this far loads the next item.
        if (contentLayout != null && contentLayout.getChildCount() > 0)
            loadThreshold = contentLayout.getChildAt(0).getMeasuredWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView != null)
            handleTouch(event);
        // During a drag, reaching loadThreshold loads the next item and reaching 0 loads the
        // previous one, both before the base class handles the move. Nothing loads without an
        // adapter.
        if (adapter != null && event.getAction() == MotionEvent.ACTION_MOVE) {
            int scrollX = this.getScrollX();
            if (scrollX >= loadThreshold)
                loadNextItem();
            if (scrollX == 0)
                loadPreviousItem();
        }
        return super.onTouchEvent(event);
    }

    public void setCurrentImageChangeListener(
            OnCurrentImageChangeListener currentImageChangeListener) {
        this.currentImageChangeListener = currentImageChangeListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public static interface OnItemClickListener {

        public void onItemClick(View view, int position);
    }

    public static interface OnCurrentImageChangeListener {

        void onCurrentImageChange(int loadedCount, View view);
    }

}
