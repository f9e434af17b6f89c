/*
 * One immutable point with float x and y coordinates.
 */
package com.torlefen.ui;

/**
 * 签名板上的一个点（位图坐标）
 */
public class TimedPoint {
    public final float x;
    public final float y;

    public TimedPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
