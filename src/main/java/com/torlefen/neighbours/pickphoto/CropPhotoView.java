/*
 * Draws a scalable image under a fixed square crop window and cuts out what lies inside it. onDraw
 * recomputes the window from the canvas size on every pass, darkens everything outside it with the
 * mask color and outlines it in white. getResultBitmap then copies the view's drawing cache
 * through that same window, so the cut matches the most recent draw.
 */
package com.torlefen.neighbours.pickphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.torlefen.neighbours.R;
import com.torlefen.ui.ScaleImageView;

public class CropPhotoView extends ScaleImageView {
    final int strokeWidth = 2;
    private final Paint paint;
    /**
     * The mask color depends on the constructor: views built in code use viewfinder_mask, views
     * inflated with attributes use result_view.
     */
    private final int maskColor;
    Rect frame;

    public CropPhotoView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskColor = ContextCompat.getColor(getContext(), R.color.viewfinder_mask);
    }
    public CropPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskColor = ContextCompat.getColor(getContext(), R.color.result_view);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        // square crop frame, centered vertically, with 1/8 of the width as side margin
        int dx = cw / 8;
        int sq = cw - dx * 2;


        // For an 800 by 1200 canvas, dx is 100 and sq is 600, so the frame spans 100 to 700 across
        // and 300 to 900 down.
        frame = new Rect(dx, (ch - sq) / 2 , sq + dx , (sq + ch) / 2     );

        paint.setColor(maskColor);
        canvas.drawRect(0, 0, cw, frame.top    , paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, cw, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, cw, ch, paint);

        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        float np=strokeWidth;
        // Each border line sits strokeWidth pixels outside the frame, so the outline falls on the
        // masked area rather than inside the part that is cropped.
        canvas.drawLines(new float[] {
                frame.left-np,  frame.top-np,    frame.right+np, frame.top-np,
                frame.right+np, frame.top-np,    frame.right+np, frame.bottom+np,
                frame.right+np,frame.bottom+np, frame.left-np,  frame.bottom+np,
                frame.left-np,  frame.bottom+np, frame.left-np,  frame.top-np
        }, paint);


    }
    public Bitmap getResultBitmap() {
        setDrawingCacheEnabled(true);
        Bitmap bm = getDrawingCache();
        if (bm == null)
            return null;

        int w = frame.width();
        int h = frame.height();
        Matrix mt = new Matrix();
        // Shifting by minus the frame's top-left corner puts that corner at the new bitmap's
        // origin, so only the frame's area lands in it (600 by 600 in the example above).
        mt.setTranslate(-frame.left, -frame.top);
        Bitmap b = Bitmap.createBitmap(w, h, bm.getConfig());
        Canvas c = new Canvas(b);
        c.drawBitmap(bm, mt, paint);
        destroyDrawingCache(); // the cache belongs to the view, which builds it again on the next call
        return b;
    }
}
