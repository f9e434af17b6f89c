/*
 * FrameLayout that, when its width is exact, sets its height from that width and a width-to-height
 * ratio, and measures its children at exactly that size. In any other width mode it measures like
 * a plain FrameLayout, ignoring the ratio. The ratio defaults to 4:3 and is read from the ratio
 * XML attribute.
 */
package com.torlefen.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torlefen.sailinglibrary.R;

/**
 * 宽高比固定的FrameLayout
 */
public class RatioFrameLayout extends FrameLayout {
    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor reads the ratio attribute. The other two always keep the default
        // of 4/3.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioFrameLayout);
        if (a != null) {
            RATIO = a.getFloat(R.styleable.RatioFrameLayout_ratio, RATIO);
        }
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //当parent=ScrollView时，MeasureSpec的mode = MeasureSpec.UNSPECIFIED
        //当parent=LinearLayout时， AT_MOST为最大宽度，内容再大也不会超过这个宽度
        //当parent=具体的宽度值或者match_parent时，mode=mode = MeasureSpec.EXACTLY
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int actualWidth = maxWidth - getPaddingLeft() - getPaddingRight();
            // The ratio applies to the area inside the padding, rounded to the nearest pixel. For
            // example, 400 px of content width at 4/3 gives 300.5, which becomes 300.
            int actualHeight = (int) (actualWidth / RATIO + 0.5f);
            // Padding is added back so that the measured height includes it.
            int maxHeight = actualHeight + getPaddingBottom() + getPaddingTop();
            // measureChildren takes the padding off these specs itself.
            int childrenWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            int childrenHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            measureChildren(childrenWidthSpec, childrenHeightSpec);
            setMeasuredDimension(maxWidth, maxHeight);
        } else {
            // Under AT_MOST or UNSPECIFIED the ratio has no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * This is width divided by height.
     */
    private float RATIO = 4.0f / 3.0f;
}
