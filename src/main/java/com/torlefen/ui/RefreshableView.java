/*
 * Pull-to-refresh container that adapts its own listener interface to SwipeRefreshLayout. The
 * two-argument setter wraps the listener and ignores the id, and finishRefreshing hides the
 * spinner once the caller's reload is done.
 */
package com.torlefen.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新：包着一个ListView
 */
public class RefreshableView extends SwipeRefreshLayout {
    public interface PullToRefreshListener {
        void onRefresh();
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** id用来区分不同页面的刷新，这里不需要 */
    public void setOnRefreshListener(final PullToRefreshListener listener, int id) {
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void finishRefreshing() {
        setRefreshing(false);
    }
}
