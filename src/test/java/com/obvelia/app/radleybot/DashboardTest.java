/*
 * Robolectric tests that open the dashboard against the Car stub through openDashboard(). They
 * check what the screen shows and which packets reach the car. Host.run advances time so resends,
 * timeouts and reconnects play out. car.send injects a packet from the car, and car.received lists
 * what the car got, by command byte.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.MetricChangeActivity;
import com.obvelia.app.radleybot.activity.SpeedActivity;
import com.obvelia.app.radleybot.activity.StartUpActivity;
import com.obvelia.app.radleybot.view.RingViewB;
import com.obvelia.stubs.Car;
import com.obvelia.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class DashboardTest extends CarTestBase {

	private static int shownSpeed(Activity main) {
		// Reads the private field mSpeed of the ring view by reflection.
		return ReflectionHelpers.getField(main.findViewById(R.id.ring_b), "mSpeed");
	}

	@Test
	public void connectsSyncsAndShowsSpeedTripAndBattery() {
		MainActivityNew main = openDashboard();
		assertTrue(car.isConnected());
		assertEquals(2, BLEServiceTpad.mConnectionState);
		// Connecting and syncing sends packet 0x05 to the car exactly once.
		assertEquals(1, car.received(0x05).size());
		assertEquals(Host.app().getString(R.string.tip_sync_info_ok), toast());
		assertEquals(12, shownSpeed(main));
		assertEquals("3.25km", text(main, R.id.trip_txt));
		assertEquals("56%", text(main, R.id.electricity_txt));
		assertEquals("km/h", ((RingViewB) main.findViewById(R.id.ring_b)).getmTxtHint2());
	}

	@Test
	public void unitsScreenSwitchesTheDashboardToMiles() {
		MainActivityNew main = openDashboard();
		ListView menu = main.findViewById(R.id.listview_left_menu);
		// Menu row 4 opens MetricChangeActivity. The dashboard is paused and stopped, as it would
		// be under the new screen.
		menu.performItemClick(null, 4, 0);
		dashboard.pause().stop();
		MetricChangeActivity units = open(main);
		assertTrue(((RadioButton) units.findViewById(R.id.rbtn_open)).isChecked());
		units.findViewById(R.id.rbtn_close).performClick();
		Host.run(100);
		// Choosing the second option leaves car.units at 2.
		assertEquals(2, car.units);
		units.finish();
		dashboard.restart().resume();
		Host.run(1000);
		assertEquals("mph", ((RingViewB) main.findViewById(R.id.ring_b)).getmTxtHint2());
		// 3.25 km is about 2.02 miles, and 12 km/h is about 7.46 mph, which the ring shows as 7.
		assertEquals("2.02mile", text(main, R.id.trip_txt));
		assertEquals(7, shownSpeed(main));
	}

	@Test
	public void buttonsSendStartModeLightAndLock() {
		MainActivityNew main = openDashboard();
		main.findViewById(R.id.ll_mode_buzzer).performClick();
		main.findViewById(R.id.ll_mode_light).performClick();
		main.findViewById(R.id.ll_mode_ble).performClick();
		// Three seconds covers six 500 ms resend periods, enough for any unanswered setting to be
		// sent again.
		Host.run(3000);
		assertEquals(1, car.startMode);
		assertEquals(1, car.bigLed);
		assertEquals(1, car.lock);
		assertEquals(Host.app().getString(R.string.main_bottom5), text(main, R.id.tv_mode_ble));
		// each setting was answered, so none was sent again
		assertEquals(1, car.received(0x66).size());
		assertEquals(1, car.received(0x50).size());
		assertEquals(1, car.received(0x62).size());
	}

	@Test
	public void speedButtonOpensTheSpeedScreenAndTheCarsLevelIsAnswered() {
		MainActivityNew main = openDashboard();
		main.findViewById(R.id.ll_mode_speed).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SpeedActivity.class.getName(), next.getComponent().getClassName());

		// The car reports speed level 3; the app stores it in SPEED and replies once with 0x65.
		car.send(0x64, 3);
		Host.run(100);
		assertEquals(3, MainActivityNew.SPEED);
		assertEquals(1, car.received(0x65).size());
	}

	@Test
	public void homeShowsTheTotalMileage() {
		MainActivityNew main = openDashboard();
		main.findViewById(R.id.img_home).performClick();
		// The same figure as the 3.25 km trip shown after sync.
		assertEquals("3.25", toast());
	}

	@Test
	public void whileDisconnectedButtonsAskToConnectFirstAndBluetoothReconnects() {
		MainActivityNew main = openDashboard();
		// The first tap drops the link, so buttons only show the connect-first toast and send
		// nothing; a second tap connects again.
		main.findViewById(R.id.bluetooth_btn).performClick();
		Host.run(100);
		assertFalse(car.isConnected());
		main.findViewById(R.id.ll_mode_light).performClick();
		assertEquals(Host.app().getString(R.string.msg_connect_first), toast());
		assertEquals(0, car.received(0x50).size());

		main.findViewById(R.id.bluetooth_btn).performClick();
		Host.run(1500);
		assertTrue(car.isConnected());
	}

	@Test
	public void carErrorsBatteryGridAndShortPackets() {
		MainActivityNew main = openDashboard();
		car.send(0x25, 3);
		Host.run(0);
		assertEquals(Host.app().getString(R.string.tip_error3), toast());
		car.send(0x25, 0x40);
		Host.run(0);
		// Error byte 0x40 produces an empty toast text.
		assertEquals("", toast());

		// a speed packet too short for its float reads as 0
		car.send(0x21, 1);
		// Host.run(0) runs only the tasks that are already due.
		Host.run(0);
		assertEquals(0, shownSpeed(main));
		// one-byte charge and error packets are passed over, a short version packet reads as zeros
		car.send(0x22);
		car.send(0x25);
		car.send(0x06, 1);
		Host.run(0);
		assertEquals("56%", text(main, R.id.electricity_txt));

		car.send(0x70, 2);
		Host.run(100);
		// A 0x70 packet sets a picture on the scooter image.
		assertNotNull(shadowOf(((android.widget.ImageView) main.findViewById(R.id.scooterb_img)).getDrawable()));
	}

	@Test
	public void aLocationFixReachesTheService() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		// Sets a GPS last-known fix on the shadow LocationManager before the app starts, so
		// showLocation finds it without waiting for updates.
		shadowOf(Host.app().getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		openDashboard();
		assertEquals(fix, ReflectionHelpers.getField(StartUpActivity.mBleServiceTpad, "mLocation"));
	}

	@Test
	public void aCarThatIsOffEndsTheConnectDialogAfterTenSeconds() {
		startApp();
		Intent intent = new Intent(Host.app(), MainActivityNew.class).putExtra("DEVICE_NAME", Car.NAME)
				.putExtra("DEVICE_ADDRESS", Car.ADDRESS);
		Robolectric.buildActivity(MainActivityNew.class, intent).setup();
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		// The dialog is still up at 9.9 s and gone by 10.1 s, which pins the timeout at ten
		// seconds.
		Host.run(9900);
		assertTrue(connecting.isShowing());
		Host.run(200);
		assertFalse(connecting.isShowing());
		assertEquals(Host.app().getString(R.string.msg_disconnect_with_car), toast());
	}

	@Test
	public void aDroppedLinkIsConnectedAgain() {
		MainActivityNew main = openDashboard();
		// Powering off drops the link and shows the disconnect toast; within 1.5 s of powering on,
		// the app is connected again and the ring is visible.
		car.powerOff();
		Host.run(100);
		assertEquals(Host.app().getString(R.string.msg_disconnect_with_car), toast());
		car.powerOn();
		Host.run(1500);
		assertTrue(car.isConnected());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ring_b).getVisibility());
	}
}
