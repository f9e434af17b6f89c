/*
 * Fills a paged grid of buttons in a ViewPager from button definitions that a subclass supplies,
 * sizes the pager to the screen, and sends each click back to the subclass. The constructor stores
 * the pager, context, address and indicator before InitButton runs, because InitButton calls
 * reLoad and registers a page listener that use them. As a result, buttonNumber and getButton
 * first run during construction, before any subclass field initialisers have run. reLoad can be
 * called again later to rebuild the buttons for a new server address.
 */
package com.torlefen.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Button;

import com.torlefen.base.Convert;
import com.torlefen.base.Tools;
import com.torlefen.control.ButtonAdapter;
import com.torlefen.sailinglibrary.R;

public abstract class FunctionButtons {
    public abstract ButtonAdapter.ButtonArgu getButton(int when);

    public abstract int buttonNumber();

    public abstract void doFunction(String function, String argu1, int argu2, String argu3);

    public void reLoad(String serverAddress) {
        this.serverAddress = serverAddress;
        mAdapter.clear();
        mAdapter.serverAddress = serverAddress;
        int n = buttonNumber();
        // With zero buttons the adapter is only cleared, and the pager keeps its earlier adapter
        // and size.
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                ButtonAdapter.ButtonArgu b = getButton(i);
                mAdapter.AddButton(b);
            }
            // The context must be an Activity, or this cast throws ClassCastException.
            Activity act = (Activity) context;
            DisplayMetrics dm = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenH = Convert.px2dip(context, dm.heightPixels);
            int screenW = Convert.px2dip(context, dm.widthPixels);
            // The layout uses 6 columns when the screen is wider than 600 dp and 4 otherwise.
            int w = screenW > 600 ? 6 : 4;
            mAdapter.setPageColumn(w);
            // Two rows are used only when the screen is at least 640 dp tall and there are at
            // least two full rows of buttons. For example, 4 columns with 8 buttons gives 2 rows,
            // but 7 buttons gives 1.
            int h = (screenH < 640 || n < (screenW > 600 ? 12 : 8)) ? 1 : 2;
            mAdapter.setPageRow(h);
            ViewGroup.LayoutParams p = viewPager.getLayoutParams();
            p.width = Convert.dip2px(context, screenW);
            int rows = mAdapter.getPageRow();
            int cols = screenW > 600 ? 6 : 4;
            // Each cell is square. For example, a width of 1080 px, 4 columns and 2 rows gives a
            // height of 1080 / 4 * 2 = 540 px.
            p.height = p.width / cols * rows;
            // This is a minimum height that scales with the pixel width, less the status bar
            // height and 50 px. The taller of the two heights is kept.
            int d = (int) (dm.widthPixels * 418.0F / (screenW > 600 ? 2160 : 1080) - Tools.getStatusBarHeight(context) - 50.0F);
            if (p.height < d) p.height = d;
            viewPager.setLayoutParams(p);
            // The icon width is the height of one row less 45 dp.
            mAdapter.ButtonIconWidth = p.height / rows - Convert.dip2px(act, 45f);
            viewPager.setAdapter(mAdapter);
        }
        showButton();
    }

    void InitButton(int[] args) {
        mAdapter = new ButtonAdapter(context, R.layout.ui_funcbutton, args) {
            @Override
            public void OnClickButton(Button button, String function, int argu1, String argu2) {
                // The button's label becomes doFunction's first argument, and the adapter's
                // function string moves to the second.
                String functionStr = (String) button.getText();
                FunctionButtons.this.doFunction(functionStr, function, argu1, argu2);
            }
        };

        reLoad(serverAddress);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the page currently being scrolled from, and it is updated
                // on every scroll callback.
                mIndicator.setCurrent(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void showButton() {
        // This resets the indicator to the adapter's count with the first page current. set itself
        // does not redraw the indicator.
        mIndicator.set(mAdapter.getCount(), 0);
    }

    Context context;
    ButtonAdapter mAdapter;
    ViewPager viewPager;
    String serverAddress;
    IndicatorView mIndicator;

    public FunctionButtons(Context context, String serverAddress, ViewPager viewPager, final IndicatorView mIndicator, int[] args) {
        this.viewPager = viewPager;
        this.context = context;
        this.serverAddress = serverAddress;
        this.mIndicator = mIndicator;
        InitButton(args);
    }
}
