/*
 * Holds one cubic Bézier segment of a handwriting stroke, made of two end TimedPoints and two
 * control points. point evaluates one coordinate of the curve at a parameter t between 0 and 1,
 * and length uses point on x and y to approximate the arc length.
 */
package com.torlefen.ui;

/**
* 笔迹中两点间的连线。两点间就是采用贝塞尔曲线。
*/
public class Bezier {
    public TimedPoint startPoint;
    public TimedPoint control1;
    public TimedPoint control2;
    public TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    // Returns approximated length. 返回近似长度。
    public float length() {
        // The curve is sampled at 11 values of t (0, 0.1, … 1) and the 10 chord lengths are
        // summed, which underestimates curved arcs. A straight segment from (0,0) to (30,40) with
        // its controls at its thirds gives exactly 50.
        int steps = 10;
        double length = 0;
        double px = 0;
        double py = 0;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            double cx = point(t, this.startPoint.x, this.control1.x, this.control2.x, this.endPoint.x);
            double cy = point(t, this.startPoint.y, this.control1.y, this.control2.y, this.endPoint.y);
            // The first sample only seeds px and py.
            if (i > 0) {
                double xDiff = cx - px;
                double yDiff = cy - py;
                length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            }
            px = cx;
            py = cy;
        }
        return (float) length;
    }

    /**
     * This is the Bernstein form, so t = 0 gives start, t = 1 gives end, and t = 0.5 gives (start
     * + 3*c1 + 3*c2 + end) / 8.
     */
    public double point(float t, float start, float c1, float c2, float end) {
        return start * (1.0 - t) * (1.0 - t) * (1.0 - t)
                + 3.0 * c1 * (1.0 - t) * (1.0 - t) * t
                + 3.0 * c2 * (1.0 - t) * t * t
                + end * t * t * t;
    }
}
