/*
 * Joystick geometry in screen coordinates, where y grows downward.
 */
package com.obvelia.app.radleybot.rudder;

import android.graphics.Point;

class MathUtils {
	public static int getLength(float x1, float y1, float x2, float y2) {
		return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * Rocker uses this to clamp the knob onto the travel circle; offsets truncate to int.
	 */
	public static Point getBorderPoint(Point a, Point b, int cutRadius) {
		float radian = getRadian(a, b);
		return new Point(a.x + (int) (cutRadius * Math.cos(radian)),
				a.y + (int) (cutRadius * Math.sin(radian)));

	}

	/**
	 * The result lies in -π..π from the positive x axis; points above a give negative angles.
	 */
	public static float getRadian(Point a, Point b) {
		float lenA = b.x - a.x;
		float lenB = b.y - a.y;
		float lenC = (float) Math.sqrt(lenA * lenA + lenB * lenB);
		float ang = (float) Math.acos(lenA / lenC); // 求出弧度
		ang *= (b.y < a.y) ? -1 : 1; // 注意：当触屏的位置Y坐标<摇杆的Y坐标我们要取反值

		return ang;
	}
}
