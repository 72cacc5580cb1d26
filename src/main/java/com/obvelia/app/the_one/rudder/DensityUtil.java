/*
 * Converts between dp and pixels using the display density, rounding to the nearest value by
 * adding 0.5 before truncating. For example, 120 dp at density 2.75 gives 330 px.
 */
package com.obvelia.app.the_one.rudder;

import android.view.ContextThemeWrapper;

class DensityUtil {
	public static int dip2px(ContextThemeWrapper ctc, float dpValue) {
		final float scale = ctc.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static int px2dip(ContextThemeWrapper ctc, float pxValue) {
		final float scale = ctc.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
