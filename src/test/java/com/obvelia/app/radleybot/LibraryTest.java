package com.obvelia.app.radleybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
		Intent intent = new Intent(Host.app(), AboutActivity.class).putExtra("FW_VERSION", new byte[] { 1, 2, 3, 4 });
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("mcu version: 1.2.3.4", text(about, R.id.tv_version));
		assertEquals(Host.app().getString(R.string.about_fotbot) + " 1.0", text(about, R.id.bar_title));
		WebView guide = (WebView) ((LinearLayout) about.findViewById(R.id.ll_web)).getChildAt(0);
		assertEquals("file:///android_asset/index.html", shadowOf(guide).getLastLoadedUrl());
	}

	@Test
	public void theOnesDialogsAndViewsBuildAndShow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.obvelia.app.the_one.alert.AlertDialogLock lock = new com.obvelia.app.the_one.alert.AlertDialogLock(
				activity, null);
		lock.getLockIns().show();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		new com.obvelia.app.the_one.alert.AlertDialogLocker(activity, null).getLockerBuilder().show();
		new com.obvelia.app.the_one.alert.AlertDialogCalibration(activity, null).getCalibrationIns().show();
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

		Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
		com.obvelia.app.the_one.view.RingView ring = new com.obvelia.app.the_one.view.RingView(activity);
		ring.layout(0, 0, 240, 240);
		ring.draw(canvas);
		com.obvelia.app.the_one.view.RingViewB ringB = new com.obvelia.app.the_one.view.RingViewB(activity);
		ringB.layout(0, 0, 240, 240);
		ringB.draw(canvas);
		new com.obvelia.app.the_one.rudder.Rocker(activity, Robolectric.buildAttributeSet().build());
		new com.obvelia.app.the_one.rudder.RockerB(activity, Robolectric.buildAttributeSet().build());
		new com.obvelia.app.the_one.view.Pointer(activity);
		new com.obvelia.app.radleybot.view.Pointer(activity);
	}
}
