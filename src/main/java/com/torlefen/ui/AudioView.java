/*
 * Draws a scrolling amplitude trace in which each addAmplitude call shifts the previous picture
 * left by _distance pixels and draws one white vertical bar for the new value near the right edge.
 * Two bitmaps of the view's size are used in turn: bmp1 holds the frame that onDraw shows, and
 * bmp2 is the target that the next frame is drawn into before the two swap. onMeasure must first
 * give a nonzero size, because addAmplitude ignores calls until the bitmaps exist.
 */
package com.torlefen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

public class AudioView extends View {

    private Bitmap bmp1 = null;
    private Bitmap bmp2 = null;
    /**
     * Pixels the trace moves left per added amplitude, so neighbouring bars sit 15 px apart.
     */
    private int _distance = 15;
    private int _width = 0;
    private int _height = 0;

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int intWidth = getMeasuredWidth();
        int intHeight = getMeasuredHeight();
        // The measured size is used whatever the spec's mode; a zero size keeps the bitmaps as
        // they were.
        if (intWidth > 0 && intHeight > 0) {
            _width = intWidth;
            _height = intHeight;
            // An unchanged size keeps both bitmaps and the trace already drawn on them, while a
            // new size replaces them with blank ones.
            if (bmp1 != null) {
                if (bmp1.getWidth() == _width  && bmp1.getHeight() == _height)
                {
                    return;
                }
                bmp1.recycle();
                bmp2.recycle();
                bmp1 = null;
                bmp2 = null;
            }
            bmp1 = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
            bmp2 = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
        }
    }

    public void addAmplitude(float vol) {
        if (bmp1 == null) return;
        // vol is a fraction of the view height, so a height of 200 and a vol of 0.25 give a 50 px
        // bar.
        int intVol =  Math.round(_height * vol);
        Canvas canvas = new Canvas(bmp2);
        // bmp2 still holds the frame from two calls ago, so it must be cleared before the shifted
        // copy is drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // shift the previous waveform left and draw the new amplitude bar at the right edge
        canvas.drawBitmap(bmp1, -_distance,0, null);
        Paint mPaint = new Paint();
        int intX =  _width - 10;
        // This centres the bar vertically, so with a height of 200 and a 50 px bar the line runs
        // from y 75 to y 125.
        int intY = (_height - intVol) / 2;
        mPaint.setStrokeWidth(4);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        canvas.drawLine(intX, intY, intX, intY + intVol, mPaint);
        // After the swap, bmp1 is the newest frame, and invalidate makes onDraw show it.
        Bitmap bmp = bmp1;
        bmp1 = bmp2;
        bmp2 = bmp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bmp1 != null)
        {
            canvas.drawBitmap(bmp1, 0, 0, null);
        }
    }
}
