/*
 * A horizontal scroll view whose single child holds a row of item views, which it fills, selects
 * and forwards clicks from. At either end of the outer scroll, a drag moves the child's own scroll
 * offset instead, and on release a handler loop brings that offset back to 0. Each scroll change
 * is classified as start, middle or end and reported to the scroll-end listener. The drag delta
 * uses lastTouchX, which onInterceptTouchEvent sets on ACTION_DOWN and handleTouch updates;
 * onTouchEvent calls handleTouch before the base class handles the event.
 */
package com.pelsara.jyeducation803.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.List;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    /**
     * True while the release loop may keep moving the child; an edge drag sets it false, which
     * stops a running loop at its next message.
     */
    private boolean autoScrolling = false;
    /**
     * The first child, taken in onFinishInflate and cast to ViewGroup for item access; it stays
     * null when nothing was inflated inside.
     */
    private View contentView;
    private Handler autoScrollHandler;
    private OnScrollEndListener scrollEndListener;
    private OnItemClickListener itemClickListener;
    /**
     * The child's offset still to undo and the amount taken off per handler tick; handleTouch
     * writes both and the handler reads them.
     */
    private int scrollPosition = 0;
    private int scrollStep = 0;
    private float lastTouchX;
    /**
     * Index last passed to setSelectView; starts at 0.
     */
    private int currentPosition = 0;
    /**
     * One of the SCROLL_ constants, recomputed on each scroll change; starts at SCROLL_LEFT.
     */
    private int scrollState = SCROLL_LEFT;
    /**
     * Kept so a later setAutoScrollAnimation call can cancel it.
     */
    private ObjectAnimator autoScrollAnimator;

    public interface OnItemClickListener {

        public void onItemClick(View view, int position);
    }

    /**
     * On every scroll change exactly one of its three methods is called, matching the new
     * scrollState.
     */
    public interface OnScrollEndListener {

        public void onStartReached();

        public void onMiddleReached();

        public void onEndReached();
    }

    public CustomHorizontalScrollView(Context context) {
        super(context);
        // Each message 1 takes one step off the child's offset, sets an offset that passed 0 to 0,
        // applies it and repeats in 10 ms; it stops once the offset is 0 or autoScrolling is
        // false. From 25 with step 2: 25, 23, ... 1, then -1 clamped to 0.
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
        // Each of the three constructors hides the horizontal scroll bar.
        disableScrollBar();
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Same release loop as in the single-argument constructor.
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

    public CustomHorizontalScrollView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        // Same release loop as in the single-argument constructor.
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

    /**
     * Returns null for a negative or too-large position, or when there is no child.
     */
    public View getViewAt(int position) {
        View position_view = null;
        if (contentView != null && position >= 0
                && position < ((ViewGroup) contentView).getChildCount()) {
            position_view = ((ViewGroup) contentView).getChildAt(position);
        }
        return position_view;
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The child's own offset, which only edge drags move away from 0.
                scrollPosition = contentView.getScrollX();
                if (scrollPosition != 0) {
                    autoScrolling = true;
                    // Dividing by 1 makes the step the whole offset, so the first handler tick
                    // returns the child to 0 and the loop ends.
                    scrollStep = (int) (scrollPosition / (float) 1);
                    autoScrollHandler.sendEmptyMessage(1);
                }
                break;
            case MotionEvent.ACTION_MOVE:

                float currentTouchX = event.getX();
                // dx is positive when the finger moves left; lastTouchX is updated on every move
                // so each event applies only its own delta.
                int dx = (int) (lastTouchX - currentTouchX);
                lastTouchX = currentTouchX;

                // The drag reaches the child only at an outer edge, and only while the child's
                // offset lies strictly within plus or minus its measured width.
                if (isAtEdge()) {
                    int maxScrollX = contentView.getMeasuredWidth();
                    int scrollX = contentView.getScrollX();
                    if (scrollX < maxScrollX && scrollX > -maxScrollX) {
                        contentView.scrollBy((int) (dx * (float) 1), 0);
                        // Stops any release loop still running so it does not pull against the
                        // drag.
                        autoScrolling = false;
                    }
                }
                break;
        }
    }

    /**
     * 判断scrollview是否处于邻边
     */
    public boolean isAtEdge() {
        // Compares this view's scroll, not the child's, with 0 and with content width minus view
        // width; 1000 wide content in a 400 wide view is at an edge only at 0 or 600.
        boolean isAtEdge = false;
        int contentWidth = contentView.getMeasuredWidth();
        int viewWidth = getWidth();
        int leftEdge = 0;
        int rightEdge = contentWidth - viewWidth;
        int scrollX = getScrollX();
        isAtEdge = ((scrollX == leftEdge) || (scrollX == rightEdge));
        return isAtEdge;
    }

    public boolean isAtStart() {
        return scrollState == SCROLL_LEFT;
    }

    public boolean isAtEnd() {
        return scrollState == SCROLL_RIGHT;
    }

    public boolean isInMiddle() {
        return scrollState == SCROLL_MIDDLE;
    }

    // 查询某个view在scrollView中的位置
    public int getCurrentPosition() {
        return currentPosition;
    }

    // 获取已存放views的数量
    public int getViewsCount() {
        if (contentView != null)
            return ((ViewGroup) contentView).getChildCount();
        else
            return 0;
    }

    @Override
    protected void onFinishInflate() {
        // With no inflated child contentView stays null, and several methods check for that.
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Intercept sees ACTION_DOWN even when a child goes on to take the gesture, so the first
        // move delta is measured from the real start.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int contentWidth = contentView.getMeasuredWidth();
        int viewWidth = getWidth();
        int rightEdge = contentWidth - viewWidth;
        int scrollX = getScrollX();
        // Middle by default; a right match overrides a left one, so content narrower than the view
        // (negative right edge) reports the end at scroll 0. With right edge 600, scroll 300 gives
        // middle.
        scrollState = SCROLL_MIDDLE;
        if (scrollX <= 0) {
            scrollState = SCROLL_LEFT;
        }
        if (scrollX >= rightEdge) {
            scrollState = SCROLL_RIGHT;
        }
        // The three states exclude each other, so one callback fires per change.
        if (isAtStart()) {
            scrollEndListener.onStartReached();
        }
        if (isAtEnd()) {
            scrollEndListener.onEndReached();
        }
        if (isInMiddle()) {
            scrollEndListener.onMiddleReached();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // handleTouch runs first; the base class still scrolls normally afterwards.
        if (contentView != null)
            handleTouch(event);

        return super.onTouchEvent(event);
    }

    /**
     * 清除scrollview内存放的views
     */
    @Override
    public void removeAllViews() {
        // Clears the items inside the child but keeps the child attached, which setViews depends
        // on.
        if (contentView != null) {
            ((ViewGroup) contentView).removeAllViews();
        }
    }

    public void setAutoScrollAnimation(float value) {
        if (contentView != null) {
            // Moves the content's x from 0 to value and back, 3 s each way, without end. A new call
            // replaces the running animator.
            if (autoScrollAnimator != null)
                autoScrollAnimator.cancel();
            // Animates the child's x position inside this view, apart from both scroll offsets.
            ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "x",
                    0, value);
            animator.setDuration(3000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
            autoScrollAnimator = animator;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnScrollEndListener(OnScrollEndListener listener) {
        this.scrollEndListener = listener;
    }

    public void setSelectView(int position) {
        // A repeat of the current index does nothing.
        if (currentPosition == position)
            return;
        currentPosition = position;
        int viewsCount = ((ViewGroup) contentView).getChildCount();
        // Only the matching child ends selected; a position out of range leaves all of them
        // unselected.
        for (int index = 0; index < viewsCount; index++) {
            if (index == position) {
                ((ViewGroup) contentView).getChildAt(index).setSelected(true);
            } else {
                ((ViewGroup) contentView).getChildAt(index).setSelected(false);
            }
        }
    }

    /**
     * 在其上添加views
     */
    public void setViews(List<View> views) {
        if (contentView != null) {
            // Calls the override above, so the old items leave the child before the new ones go in
            // at their list indices.
            this.removeAllViews();
            for (int index = 0; index < views.size(); index++) {
                ((ViewGroup) contentView).addView(views.get(index), index);
                // Each click listener captures its own index and passes it with the clicked view.
                final int position = index;
                views.get(index).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, position);
                    }
                });
            }
        }
    }

    /**
     * Values for scrollState.
     */
    protected static final int SCROLL_LEFT = 1;
    protected static final int SCROLL_MIDDLE = 0;
    protected static final int SCROLL_RIGHT = 2;
}
