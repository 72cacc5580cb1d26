/*
 * Geometry helpers that the joystick uses to measure how far a touch is from the centre and to
 * clamp the knob to the edge of the wheel.
 */
package com.obvelia.app.the_one.rudder;

import android.graphics.Point;

class MathUtils {
    public static int getLength(float x1, float y1, float x2, float y2) {
        return (int)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public static Point getBorderPoint(Point a, Point b, int bigR) {
        float cosa = getRadian(a, b);
        return new Point(a.x + (int)(bigR * Math.cos(cosa)), a.y + (int)(bigR * Math.sin(cosa)));
    }

    public static float getRadian(Point a, Point b) {
        float x1 = a.x;
        float y1 = a.y;
        float x2 = b.x;
        float y2 = b.y;

        float cosa = (x2 - x1)/(float)Math.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
        // acos alone gives 0 to π, so the sign comes from whether b lies above a in screen
        // coordinates, which gives a range of -π to π. For example, b straight above a gives -π/2,
        // and getBorderPoint then moves up by bigR.
        return (float)Math.acos(cosa)*(y2 < y1 ? -1 : 1);
    }
}
