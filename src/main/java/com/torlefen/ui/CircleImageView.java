/*
 * Shows a bitmap clipped to a circle by wrapping it in a circular RoundedBitmapDrawable. Only
 * images set through setImageBitmap get this treatment, and a null bitmap clears the view;
 * drawables or resources set any other way are shown unchanged.
 */
package com.torlefen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 圆形的图像（头像）
 */
public class CircleImageView extends AppCompatImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) {
            setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), bm);
        d.setCircular(true);
        setImageDrawable(d);
    }
}
