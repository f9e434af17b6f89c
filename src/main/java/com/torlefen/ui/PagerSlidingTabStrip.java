/*
 * Tab bar for a ViewPager: setViewPager lets TabLayout build tabs from the adapter's page titles
 * and keep tab and page selection in step.
 */
package com.torlefen.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager的标签条，标题取自适配器的getPageTitle
 */
public class PagerSlidingTabStrip extends TabLayout {
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        setupWithViewPager(pager);
    }
}
