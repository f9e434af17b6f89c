/*
 * Draws a centred horizontal row of small circles, one per page, with the current one filled. The
 * total, current index and colours are read from XML attributes when the view is built, or set
 * through setters. Only setCurrent triggers a redraw. After set, setTotal or a colour setter, the
 * new values appear at the next draw that something else causes.
 */
package com.torlefen.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torlefen.base.Convert;
import com.torlefen.sailinglibrary.R;

public class IndicatorView extends View {

    public IndicatorView(Context context) {
        super(context);
        init(null, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.IndicatorView, defStyle, 0);
        mTotal = a.getInteger(R.styleable.IndicatorView_total, mTotal);
        mCurrent = a.getInteger(R.styleable.IndicatorView_current, mCurrent);
        mIndicatorColor = a.getColor(R.styleable.IndicatorView_indicatorColor, mIndicatorColor);
        mIndicatorBorderColor = a.getColor(R.styleable.IndicatorView_indicatorBorderColor, mIndicatorBorderColor);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for zero or one page.
        if (mTotal <= 1) return;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // w is the gap between circles and r is their radius, both converted from dp to pixels.
        int w = Convert.dip2px(getContext(), 7);
        int r = Convert.dip2px(getContext(), 3);
        // This is the x centre of the first circle, chosen so the row is centred. For example,
        // with 3 circles, w = 7 and r = 3, l = contentWidth/2 - 7 - 6. The centres then fall at
        // -13, 0 and +13 from the middle, stepping by 2r + w.
        int l = contentWidth / 2 - ((mTotal - 1) * w) / 2 - (mTotal * r - r);
        int t = contentHeight / 2;
        Paint painter = new Paint(Paint.ANTI_ALIAS_FLAG);
        painter.setStrokeWidth(1);
        for (int i = 0; i < mTotal; i++) {
            // The current circle is filled and then outlined. The others are only outlined, and a
            // current index outside 0..total-1 leaves every circle unfilled.
            if (i == mCurrent) {
                painter.setColor(mIndicatorColor);
                painter.setStyle(Paint.Style.FILL);
                canvas.drawCircle(l, t, r, painter);
            }
            painter.setColor(mIndicatorBorderColor);
            painter.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(l, t, r, painter);
            l += r * 2 + w;
        }
    }

    public void set(int total, int current) {
        mTotal = total;
        mCurrent = current;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        this.mCurrent = current;
        this.invalidate();
    }

    public int getIndicatorColor() {
        return mIndicatorColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.mIndicatorColor = indicatorColor;
    }

    public int getIndicatorBorderColor() {
        return mIndicatorBorderColor;
    }

    public void setIndicatorBorderColor(int indicatorBorderColor) {
        this.mIndicatorBorderColor = indicatorBorderColor;
    }

    private int mTotal = 0;
    private int mCurrent = 0;
    private int mIndicatorColor = Color.BLACK;
    private int mIndicatorBorderColor = Color.BLACK;
}
