/*
 * Stand-in for the SlidingMenu library, which no registry serves: written from MainActivityNew's
 * calls. It holds the content view and, over it on the left, the menu view, which showMenu()
 * shows and showContent() hides again.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	private View mMenu;
	private int mBehindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View content) {
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(GONE);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyOffset();
	}

	/** Only the left menu exists here. */
	public void setMode(int mode) {
	}

	/** The menu opens by showMenu() alone; there is no swipe. */
	public void setTouchModeAbove(int mode) {
	}

	/** No shadow is drawn. */
	public void setShadowWidthRes(int resId) {
	}

	/** The content left visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		applyOffset();
	}

	/** No fade is drawn. */
	public void setFadeDegree(float degree) {
	}

	public void showMenu() {
		mMenu.setVisibility(VISIBLE);
		mMenu.bringToFront();
	}

	public void showContent() {
		mMenu.setVisibility(GONE);
	}

	public boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == VISIBLE;
	}

	private void applyOffset() {
		if (mMenu != null) {
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		}
	}
}
