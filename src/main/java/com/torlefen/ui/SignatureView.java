/*
 * Adds nothing to PaintView; it only gives it another class name for layouts.
 */
package com.torlefen.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 签名板：PaintView在布局中的名字
 */
public class SignatureView extends PaintView {
    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
