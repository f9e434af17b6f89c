/*
 * WebView that, while noScroll is true, stops its parent from intercepting touches.
 */
package com.torlefen.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public  class ScrollWebView extends WebView {
    public boolean noScroll=false;
    public ScrollWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reapplied on every touch, so changing noScroll affects the next event onward.
        getParent().requestDisallowInterceptTouchEvent(noScroll);
        return super.onTouchEvent(ev);//将该事件交给WebView去处理
    }}
