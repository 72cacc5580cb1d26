package com.obvelia.app.radleybot.view;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size helpers read from the display metrics.
 */
public class Utils {
	private static Utils instance;

	public static synchronized Utils getInstance() {
		if (instance == null) {
			instance = new Utils();
		}
		return instance;
	}

	/**
	 * Width of this screen over the width a layout was designed for, e.g. 540 / 1080 = 0.5.
	 */
	public float getWScale(Context context, int designWidth) {
		return (float) getWidthPixels(context) / designWidth;
	}

	public int getWidthPixels(Context context) {
		return metrics(context).widthPixels;
	}

	public int getHightPixels(Context context) {
		return metrics(context).heightPixels;
	}

	private DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
