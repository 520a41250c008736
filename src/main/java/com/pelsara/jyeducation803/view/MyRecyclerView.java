/*
 * A RecyclerView that, on every scroll callback, tells an optional listener whether the first item
 * is showing or else which position now leads, and separately whether the last item is showing.
 * Both first and last can fire in the same callback when all items fit on screen.
 */
package com.pelsara.jyeducation803.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyRecyclerView extends RecyclerView {

    private MyRecyclerView.OnScrollEndListener scrollEndListener;

    public interface OnScrollEndListener {
        void onLastItemReached(int position);

        void onFirstItemReached(int position);

        void onScrollPositionChanged(int position);
    }

    public MyRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }


    public MyRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initScrollListener();
    }

    public MyRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initScrollListener();
    }

    private void initScrollListener() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Needs a LinearLayoutManager and an adapter set before scrolling. An empty list
                // gives -1 (NO_POSITION) as both first and last position, so it is reported as a
                // position change and as the last item reached.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItem == 0) {
                    if (scrollEndListener != null)
                        scrollEndListener.onFirstItemReached(firstVisibleItem);

                } else {
                    if (scrollEndListener != null)
                        scrollEndListener.onScrollPositionChanged(firstVisibleItem);
                }
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Compares with the last adapter index, e.g. 9 for 10 items.
                if (lastVisibleItem == recyclerView.getAdapter().getItemCount() - 1) {
                    if (scrollEndListener != null)
                        scrollEndListener.onLastItemReached(lastVisibleItem);
                }
            }
        });
    }

    public void setOnScrollEndListener(OnScrollEndListener scrollEndListener) {
        this.scrollEndListener = scrollEndListener;
    }

}
