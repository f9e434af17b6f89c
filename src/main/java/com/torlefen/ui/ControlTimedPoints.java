/*
 * Holds the two control points of one Bézier segment, fixed once built.
 */
package com.torlefen.ui;

/**
 * 贝塞尔曲线的两个控制点
 */
public class ControlTimedPoints {
    public final TimedPoint c1;
    public final TimedPoint c2;

    public ControlTimedPoints(TimedPoint c1, TimedPoint c2) {
        this.c1 = c1;
        this.c2 = c2;
    }
}
