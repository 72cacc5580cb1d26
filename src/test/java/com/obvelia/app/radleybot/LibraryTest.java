/*
 * Smoke tests for AboutActivity and for dialogs, views and rockers from both the the_one and
 * radleybot packages. Most are built on a bare Activity, so their layouts and resources must
 * inflate without a dashboard. The rocker test fires the fake surface callbacks, feeds press and
 * release events, then checks the x value a listener receives after the radii are changed.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obvelia.app.radleybot.activity.AboutActivity;
import com.obvelia.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** About, and the dialogs and views both packages offer, built with their resources. */
public class LibraryTest extends CarTestBase {

	@Test
	public void aboutShowsTheCarsFirmwareAndTheUserGuide() {
		// The version bytes 1, 2, 3, 4 must appear joined by dots after the "mcu version: "
		// prefix.
		Intent intent = new Intent(Host.app(), AboutActivity.class).putExtra("FW_VERSION", new byte[] { 1, 2, 3, 4 });
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("mcu version: 1.2.3.4", text(about, R.id.tv_version));
		assertEquals(Host.app().getString(R.string.about_fotbot) + " 1.0", text(about, R.id.bar_title));
		// The user guide is a WebView added as the first child of ll_web, loading the page bundled
		// in the assets.
		WebView guide = (WebView) ((LinearLayout) about.findViewById(R.id.ll_web)).getChildAt(0);
		assertEquals("file:///android_asset/index.html", shadowOf(guide).getLastLoadedUrl());
	}

	@Test
	public void theOnesDialogsAndViewsBuildAndShow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.obvelia.app.the_one.alert.AlertDialogLock lock = new com.obvelia.app.the_one.alert.AlertDialogLock(
				activity, null);
		// getLockIns returns a dialog that is shown directly, and the latest shown dialog must
		// still be open.
		lock.getLockIns().show();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		new com.obvelia.app.the_one.alert.AlertDialogLocker(activity, null).getLockerBuilder().show();
		new com.obvelia.app.the_one.alert.AlertDialogCalibration(activity, null).getCalibrationIns().show();
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

		// One 240 by 240 bitmap canvas serves both ring views. layout gives each a size first, so
		// draw runs with non-zero bounds.
		Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
		com.obvelia.app.the_one.view.RingView ring = new com.obvelia.app.the_one.view.RingView(activity);
		ring.layout(0, 0, 240, 240);
		ring.draw(canvas);
		com.obvelia.app.the_one.view.RingViewB ringB = new com.obvelia.app.the_one.view.RingViewB(activity);
		ringB.layout(0, 0, 240, 240);
		ringB.draw(canvas);
		// Both Pointer classes are only constructed, which checks that their constructors work
		// with this activity.
		new com.obvelia.app.the_one.view.Pointer(activity);
		new com.obvelia.app.radleybot.view.Pointer(activity);
	}

	@Test
	public void rockersRecentreWithoutAListenerAndScaleToNewRadii() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.obvelia.app.the_one.rudder.Rocker rocker = new com.obvelia.app.the_one.rudder.Rocker(activity,
				Robolectric.buildAttributeSet().build());
		com.obvelia.app.the_one.rudder.RockerB rockerB = new com.obvelia.app.the_one.rudder.RockerB(activity,
				Robolectric.buildAttributeSet().build());
		// The radleybot Rocker is kept only in the array because it gets no listener checks below.
		SurfaceView[] views = { rocker, rockerB,
				new com.obvelia.app.radleybot.rudder.Rocker(activity, Robolectric.buildAttributeSet().build()) };
		for (SurfaceView view : views) {
			view.layout(0, 0, 400, 400);
			// Robolectric does not create surfaces, so each registered callback is told directly
			// that the surface now exists.
			for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceCreated(view.getHolder());
			}
			// A press and release at x 200 with no listener set must not throw. The 1 s run lets
			// any recentring posted after the release finish.
			touch(view, MotionEvent.ACTION_DOWN, 200);
			touch(view, MotionEvent.ACTION_UP, 200);
			Host.run(1000);
		}
		int[] x = new int[1];
		rocker.setmWheelRadius(60);
		rocker.setmRudderRadius(10);
		rocker.setRudderListener((action, newX, newY) -> x[0] = newX);
		// On a 400-wide view the centre is 200, so x 2200 lies 2000 px right of it, far past a 60
		// px wheel. The listener's x is clamped to 254, the right end of the 0 to 254 range.
		touch(rocker, MotionEvent.ACTION_DOWN, 2200);
		assertEquals(254, x[0]);
		rockerB.setmWheelRadius(60);
		rockerB.setmRudderRadius(10);
		rockerB.setRudderListener((action, newX, newY) -> x[0] = newX);
		touch(rockerB, MotionEvent.ACTION_DOWN, 2200);
		assertEquals(254, x[0]);
	}

	private static void touch(View v, int action, float x) {
		// Each event uses down time 0 and y 200, the vertical centre of the 400-tall views used
		// here.
		v.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 200, 0));
	}
}
