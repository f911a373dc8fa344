package com.calrevex.app.utils;

import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A smooth scroll over rows of differing heights can stop short of its row, so the list is set on
 * the row once the scroll settles.
 */
public final class ViewScrollHackaround {

    private ViewScrollHackaround() {
    }

    public static void smoothScrollToPositionFromTop(final ListView listView, final int position) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    view.setOnScrollListener(null);
                    listView.setSelectionFromTop(position, 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.smoothScrollToPositionFromTop(position, 0);
    }
}
