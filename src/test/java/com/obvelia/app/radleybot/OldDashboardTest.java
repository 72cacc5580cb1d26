/*
 * Covers the old MainActivity dashboard and the screens it opens. openOldDashboard powers the car
 * on, starts the app, launches MainActivity with the car's name and address, and runs 1.5 s so the
 * first status arrives. Tests read the dial's private value by reflection and check the packets
 * the car received, grouped by their first byte. Stick packets are three bytes, 0x01 then two axis
 * bytes, with 127 at the centre and 0 and 254 at the rim. A horizontal touch moves byte 2 and
 * leaves byte 1 at 127.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.obvelia.app.radleybot.activity.AboutActivity;
import com.obvelia.app.radleybot.activity.AngleSettingActivity;
import com.obvelia.app.radleybot.activity.BarSensiActivity;
import com.obvelia.app.radleybot.activity.CarLightActivity;
import com.obvelia.app.radleybot.activity.CarStateActivity;
import com.obvelia.app.radleybot.activity.LightActivity;
import com.obvelia.app.radleybot.activity.LocationActivity;
import com.obvelia.app.radleybot.activity.MainActivity;
import com.obvelia.app.radleybot.activity.RockerActivity;
import com.obvelia.app.radleybot.activity.SettingsActivity;
import com.obvelia.app.radleybot.activity.SpeedActivity;
import com.obvelia.app.radleybot.activity.SportActivity;
import com.obvelia.app.radleybot.rudder.RockerB;
import com.obvelia.app.radleybot.view.DashboardView;
import com.obvelia.stubs.Car;
import com.obvelia.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The old dashboard, its settings list and the screens it leads to. */
public class OldDashboardTest extends CarTestBase {

	/**
	 * Order matters: the car must be on and the app started before the activity connects to the
	 * car's address.
	 */
	private MainActivity openOldDashboard() {
		car.powerOn();
		startApp();
		Intent intent = new Intent(Host.app(), MainActivity.class).putExtra("DEVICE_NAME", Car.NAME)
				.putExtra("DEVICE_ADDRESS", Car.ADDRESS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Host.run(1500);
		return main;
	}

	/**
	 * Reads DashboardView's private float field mRealTimeValue by reflection, the value the dial
	 * is set to.
	 */
	private static float dial(Activity main) {
		return ReflectionHelpers.getField(main.findViewById(R.id.dashboardView3), "mRealTimeValue");
	}

	private SettingsActivity openSettings(MainActivity main) {
		// The settings button lives in the action bar's custom view, not in the activity layout.
		// The base class's open helper then returns the settings screen from main.
		main.getActionBar().getCustomView().findViewById(R.id.bar_right_title).performClick();
		return open(main);
	}

	@Test
	public void dialFollowsTheCarsSpeed() {
		MainActivity main = openOldDashboard();
		// The car's default speed shows as 12.5 km/h both on the dial and in the text.
		assertEquals(12.5f, dial(main), 0.001);
		assertEquals("12.5km/h", text(main, R.id.speed_text));
		// With car.speed at 30 the dial reads 20, the top of the range the dashboard also passes
		// on as MAX_SPEED.
		car.speed = 30;
		Host.run(1000);
		assertEquals(20f, dial(main), 0.001);
	}

	@Test
	public void bigLedSendsItsToggledValueOnce() {
		MainActivity main = openOldDashboard();
		main.findViewById(R.id.big_led).performClick();
		Host.run(5000);
		// Over 5 s exactly one 0x50 packet goes out, and the car's bigLed ends at 0, the toggled
		// value.
		assertEquals(1, car.received(0x50).size());
		assertEquals(0, car.bigLed);
	}

	@Test
	public void lockerConfirmSends0x4b() {
		MainActivity main = openOldDashboard();
		main.findViewById(R.id.locker_main).performClick();
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Host.run(0) only runs tasks already due, which is enough for the first 0x4b packet,
		// carrying 0.
		Host.run(0);
		assertArrayEquals(new byte[] { 0x4b, 0 }, car.received(0x4b).get(0));
		// the lamp is now off, so the next dialog offers to open it
		main.findViewById(R.id.locker_main).performClick();
		assertEquals("\u662f\u5426\u5f00\u542f\u524d\u5927\u706f?", shadowOf(alert()).getMessage().toString());
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(5000);
		// The last received 0x4b packet must carry 1.
		assertArrayEquals(new byte[] { 0x4b, 1 }, car.received(0x4b).get(car.received(0x4b).size() - 1));
	}

	@Test
	public void shortChargeErrorAndVersionPacketsArePassedOver() {
		MainActivity main = openOldDashboard();
		// Commands 34 and 37 are sent with no payload and command 6 with one byte. The speed text
		// staying at 12.5km/h shows they were read without disturbing the speed.
		car.send(34);
		car.send(37);
		car.send(6, 1);
		Host.run(0);
		assertEquals("12.5km/h", text(main, R.id.speed_text));
	}

	@Test
	public void buzzerSoundsWhileHeld() {
		MainActivity main = openOldDashboard();
		View buzzer = main.findViewById(R.id.image_cf);
		// A long click starts the horn and the later ACTION_UP stops it. The first 0x5c packet
		// must carry 1 and the last must carry 0.
		buzzer.performLongClick();
		Host.run(100);
		buzzer.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		Host.run(100);
		List<byte[]> horn = car.received(0x5c);
		assertArrayEquals(new byte[] { 0x5c, 1 }, horn.get(0));
		assertArrayEquals(new byte[] { 0x5c, 0 }, horn.get(horn.size() - 1));
	}

	@Test
	public void buttonsOpenSpeedRockerAndSettings() {
		MainActivity main = openOldDashboard();
		main.findViewById(R.id.image_switch).performClick();
		assertEquals(SpeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.image_web).performClick();
		Intent rocker = shadowOf(main).getNextStartedActivity();
		assertEquals(RockerActivity.class.getName(), rocker.getComponent().getClassName());
		// The dashboard passes its maximum speed to the rocker as the string "20".
		assertEquals("20", rocker.getStringExtra("MAX_SPEED"));
		SettingsActivity settings = openSettings(main);
		// Settings receives the car's firmware bytes unchanged as FW_VERSION.
		assertArrayEquals(car.firmware, settings.getIntent().getByteArrayExtra("FW_VERSION"));
	}

	@Test
	public void settingsListOpensEachScreenAndOnlyAboutWhileDisconnected() {
		MainActivity main = openOldDashboard();
		SettingsActivity settings = openSettings(main);
		ListView list = settings.findViewById(R.id.settings_listView);
		// Rows 1 and 7 are null because they start no screen: gyro calibration opens dialogs and
		// the firmware update runs in place.
		Class<?>[] screens = { LightActivity.class, null, SportActivity.class, BarSensiActivity.class,
				AngleSettingActivity.class, LocationActivity.class, CarStateActivity.class, null, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) {
				list.performItemClick(null, i, 0);
				assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
			}
		}
		// After power-off, Sport at row 2 is refused with a toast, while About at row 8 still
		// opens.
		car.powerOff();
		Host.run(100);
		list.performItemClick(null, 2, 0);
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(Host.app().getString(R.string.msg_connect_first), toast());
		list.performItemClick(null, 8, 0);
		assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gyroCalibrationShowsBothDialogs() {
		SettingsActivity settings = openSettings(openOldDashboard());
		((ListView) settings.findViewById(R.id.settings_listView)).performItemClick(null, 1, 0);
		assertEquals(Host.app().getString(R.string.msg_gyro_step1), shadowOf(alert()).getMessage().toString());
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(0);
		assertEquals(Host.app().getString(R.string.msg_gyro_step2), shadowOf(alert()).getMessage().toString());
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(100);
		assertTrue(car.gyroCalibrated);
		assertEquals(1, car.received(BLEServiceTpad.CMD_BALANCE).size());
	}

	@Test
	public void lightRowsAndCarLightButtonsSendTheirCodes() {
		openOldDashboard();
		// Built with no intent, after openOldDashboard has connected the car.
		LightActivity light = Robolectric.buildActivity(LightActivity.class).setup().get();
		ListView rows = light.findViewById(R.id.tail_color);
		// There are five tail-colour rows, and tapping row 3 sets the car's light to 3.
		assertEquals(5, rows.getAdapter().getCount());
		rows.performItemClick(null, 3, 0);
		Host.run(0);
		assertEquals(3, car.light);

		CarLightActivity carLight = Robolectric.buildActivity(CarLightActivity.class).setup().get();
		// The tv_color2 button sets light 2, and the back button finishes the screen.
		carLight.findViewById(R.id.tv_color2).performClick();
		Host.run(0);
		assertEquals(2, car.light);
		carLight.findViewById(R.id.back_btn).performClick();
		assertTrue(carLight.isFinishing());
	}

	/** The phone creates the rocker's surface once it is shown. */
	private static RockerB rocker(RockerActivity activity) {
		RockerB rocker = activity.findViewById(R.id.rudder_tpadb);
		SurfaceHolder holder = rocker.getHolder();
		// Robolectric only records the callbacks, so each one is called by hand with the rocker's
		// holder.
		for (SurfaceHolder.Callback cb : shadowOf(rocker).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
		}
		return rocker;
	}

	private static void touch(View v, int action, float x, float y) {
		v.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private ActivityController<RockerActivity> rockerScreen() {
		openOldDashboard();
		// MAX_SPEED uses the same string the dashboard passes.
		Intent intent = new Intent(Host.app(), RockerActivity.class).putExtra("MAX_SPEED", "20");
		return Robolectric.buildActivity(RockerActivity.class, intent).setup();
	}

	@Test
	public void rockerSendsTheStickAndTheCentreTwiceOnReleaseAndPause() {
		ActivityController<RockerActivity> ctl = rockerScreen();
		RockerB rocker = rocker(ctl.get());
		float cx = rocker.getWidth() / 2f, cy = rocker.getHeight() / 2f;
		// A press 10 px right of centre gives an x byte above 127 and leaves the y byte at 127.
		touch(rocker, MotionEvent.ACTION_DOWN, cx + 10, cy);
		Host.run(0);
		byte[] moved = car.received(0x01).get(0);
		assertTrue((moved[2] & 0xFF) > 127);
		assertEquals(127, moved[1] & 0xFF);

		// Release adds two centre packets after the one move, three in all, and the third is {1,
		// 127, 127}.
		touch(rocker, MotionEvent.ACTION_UP, cx + 10, cy);
		Host.run(1000);
		assertEquals(3, car.received(0x01).size());
		assertArrayEquals(new byte[] { 1, 127, 127 }, car.received(0x01).get(2));

		// Pausing the screen sends the centre twice more, making five.
		ctl.pause();
		Host.run(1000);
		assertEquals(5, car.received(0x01).size());
	}

	@Test
	public void rockerRecentresWhenTheGestureIsCancelled() {
		RockerB rocker = rocker(rockerScreen().get());
		float cx = rocker.getWidth() / 2f, cy = rocker.getHeight() / 2f;
		touch(rocker, MotionEvent.ACTION_DOWN, cx + 10, cy);
		// ACTION_CANCEL recentres like a release: one move packet and two centre packets.
		touch(rocker, MotionEvent.ACTION_CANCEL, cx + 10, cy);
		Host.run(1000);
		assertEquals(3, car.received(0x01).size());
		assertArrayEquals(new byte[] { 1, 127, 127 }, car.received(0x01).get(2));
	}

	@Test
	public void rockerMapsTheCentreTo127AndTheRimToTheEnds() {
		RockerB rocker = rocker(rockerScreen().get());
		float cx = rocker.getWidth() / 2f, cy = rocker.getHeight() / 2f;
		// A press at the centre sends 127. A move 2000 px right clamps x to 254 and one 2000 px
		// left clamps it to 0.
		touch(rocker, MotionEvent.ACTION_DOWN, cx, cy);
		touch(rocker, MotionEvent.ACTION_MOVE, cx + 2000, cy);
		touch(rocker, MotionEvent.ACTION_MOVE, cx - 2000, cy);
		Host.run(0);
		List<byte[]> sent = car.received(0x01);
		assertArrayEquals(new byte[] { 1, 127, 127 }, sent.get(0));
		assertArrayEquals(new byte[] { 1, 127, (byte) 254 }, sent.get(1));
		assertArrayEquals(new byte[] { 1, 127, 0 }, sent.get(2));
	}

	@Test
	public void rockerShowsTheSpeedAndClosesOnDisconnect() {
		RockerActivity screen = rockerScreen().get();
		Host.run(1000);
		// The seek bar reads 63 for the 12.5 km/h speed at MAX_SPEED 20.
		assertEquals(63, ((SeekBar) screen.findViewById(R.id.speed_seek_bar)).getProgress());
		assertEquals("12.5km/h", text(screen, R.id.rocker_speed_text));
		// Losing the car must finish the rocker screen within 100 ms.
		car.powerOff();
		Host.run(100);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dialKeepsValuesInsideItsRange() {
		DashboardView dial = new DashboardView(Host.app());
		// setRealTimeValue keeps values within 0 to the maximum. With a maximum of 20, 180 becomes
		// 20, -3 becomes 0, and 7.5 is kept as is.
		dial.setMaxValue(20);
		dial.setRealTimeValue(180);
		assertEquals(20f, (float) ReflectionHelpers.getField(dial, "mRealTimeValue"), 0.001);
		dial.setRealTimeValue(-3);
		assertEquals(0f, (float) ReflectionHelpers.getField(dial, "mRealTimeValue"), 0.001);
		dial.setRealTimeValue(7.5f);
		assertEquals(7.5f, (float) ReflectionHelpers.getField(dial, "mRealTimeValue"), 0.001);
	}
}
