/*
 * Opens the dashboard, then drives each setting screen with clicks and Host.run, which lets
 * main-looper time pass so that writes reach the car, and checks the screen's text against the
 * car's fields and the packets it recorded. Statics such as MainActivityNew.SPEED,
 * MainActivityNew.IS_CRUISE and Contant.CAR_MODEL are written or read directly, so a screen sees
 * whatever a test set before building it.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.obvelia.app.radleybot.activity.AngleSettingActivity;
import com.obvelia.app.radleybot.activity.BarSensiActivity;
import com.obvelia.app.radleybot.activity.CarStateActivity;
import com.obvelia.app.radleybot.activity.CruiseSettingActivity;
import com.obvelia.app.radleybot.activity.LocationActivity;
import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.SpeedActivity;
import com.obvelia.app.radleybot.activity.SportActivity;
import com.obvelia.app.radleybot.activity.StartUpActivity;
import com.obvelia.stubs.Host;
import com.obvelia.utils.Contant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The setting screens, each reached with the dashboard connected to the car. */
public class SettingScreensTest extends CarTestBase {

	@Test
	public void sportPlusSendsTheValueAndAReopenedScreenShowsIt() {
		openDashboard();
		SportActivity sport = Robolectric.buildActivity(SportActivity.class).setup().get();
		assertEquals("127", text(sport, R.id.tv_current_value));
		sport.findViewById(R.id.btn_plus).performClick();
		// The car handles each write in a task posted to the main looper, so its fields change
		// only once time is run.
		Host.run(3000);
		assertEquals(128, car.sportMode);
		assertEquals(1, car.received(0x45).size());
		sport.finish();

		// A new instance must show 128 in both its text and its seek bar, so the value outlives
		// the first screen.
		SportActivity again = Robolectric.buildActivity(SportActivity.class).setup().get();
		assertEquals("128", text(again, R.id.tv_current_value));
		assertEquals(128, ((SeekBar) again.findViewById(R.id.sbr_sport_mode)).getProgress());
	}

	@Test
	public void barAngleAndLocationSendTheirCodesClampedToAByte() {
		openDashboard();
		Class<?>[] screens = { BarSensiActivity.class, AngleSettingActivity.class, LocationActivity.class };
		// 76, 84 and 90 are 0x4c, 0x54 and 0x5a, the car's commands for barSensitivity, angleSet
		// and location, in the order of screens.
		int[] codes = { 76, 84, 90 };
		for (int i = 0; i < screens.length; i++) {
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
			screen.findViewById(R.id.btn_center).performClick();
			// 130 presses after btn_center must stop at 255 and not wrap to a low byte; only the
			// last packet of each code is checked, since several were written.
			for (int k = 0; k < 130; k++) {
				screen.findViewById(R.id.btn_plus).performClick();
			}
			Host.run(100);
			assertEquals("255", text(screen, R.id.tv_current_value));
			byte[] last = car.received(codes[i]).get(car.received(codes[i]).size() - 1);
			// (byte) 255 is -1 in Java; the car reads it back with & 0xFF, so its fields hold 255.
			assertArrayEquals(new byte[] { (byte) codes[i], (byte) 255 }, last);
		}
		assertEquals(255, car.barSensitivity);
		assertEquals(255, car.angleSet);
		assertEquals(255, car.location);
	}

	@Test
	public void cruiseSwitchesOffAndOn() {
		openDashboard();
		CruiseSettingActivity cruise = Robolectric.buildActivity(CruiseSettingActivity.class).setup().get();
		// The car starts with cruise 1, so closing first shows a change.
		cruise.findViewById(R.id.rbtn_close).performClick();
		Host.run(100);
		assertEquals(0, car.cruise);
		assertEquals(0, MainActivityNew.IS_CRUISE);
		cruise.findViewById(R.id.rbtn_open).performClick();
		Host.run(100);
		assertEquals(1, car.cruise);
		assertEquals(1, MainActivityNew.IS_CRUISE);
	}

	@Test
	public void speedLevelsFollowTheCarsVoltageAndTheChoiceReturns() {
		// Set before the dashboard opens, so the car's 0x61 reply carries 1 instead of its default
		// 2.
		car.voltageType = 1;
		openDashboard();
		MainActivityNew.SPEED = 1;
		ActivityController<SpeedActivity> ctl = Robolectric.buildActivity(SpeedActivity.class).setup();
		SpeedActivity speed = ctl.get();
		Host.run(100);
		assertEquals(1, car.received(0x60).size());
		assertEquals(Host.app().getString(R.string.msg_limit_speed1), text(speed, R.id.introduction_text));
		// Two presses from level 1, yet only one 0x43 write is expected, and it carries 2.
		speed.findViewById(R.id.right_btn).performClick();
		speed.findViewById(R.id.right_btn).performClick();
		Host.run(100);
		assertEquals(Host.app().getString(R.string.high), text(speed, R.id.tv_speed));
		assertEquals(2, car.limitSpeed);
		assertEquals(1, car.received(0x43).size());
		speed.findViewById(R.id.btn_back).performClick();
		Intent result = shadowOf(speed).getResultIntent();
		assertEquals(2, result.getIntExtra("Result", 0));
		assertEquals(1, StartUpActivity.mBleServiceTpad.getVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE, 0));
	}

	@Test
	public void otherCarModelsReturnTheChosenLevelToo() {
		openDashboard();
		MainActivityNew.SPEED = 1;
		SpeedActivity speed = Robolectric.buildActivity(SpeedActivity.class).setup().get();
		speed.findViewById(R.id.right_btn).performClick();
		// Changed between the press and back, so the back path for another model must also return
		// 2 and store it as the text "2".
		Contant.CAR_MODEL = 1;
		speed.findViewById(R.id.btn_back).performClick();
		assertEquals(2, shadowOf(speed).getResultIntent().getIntExtra("Result", 0));
		assertEquals("2", StartUpActivity.mBleServiceTpad.getCarInfo(BLEServiceTpad.LIMIT_SPEED));
	}

	@Test
	public void carStateShowsTheFourValuesWhileOpen() {
		openDashboard();
		ActivityController<CarStateActivity> ctl = Robolectric.buildActivity(CarStateActivity.class).setup();
		// Readings come only while the car's reporting flag is on, and only a 0x58 write with
		// value 1 sets it; 31.5 from the 0x23 packet shows as "31.50 V".
		Host.run(100);
		CarStateActivity state = ctl.get();
		assertEquals("31.50 V", text(state, R.id.tv_temperature));
		assertEquals("1.65 V", text(state, R.id.tv_bar_voltage));
		assertEquals("2.50 °", text(state, R.id.tv_angle));
		assertEquals("24.20 V", text(state, R.id.tv_battery_voltage));
		// Teardown must write 0x58 with another value, which clears that flag.
		ctl.pause().stop().destroy();
		Host.run(100);
		assertFalse(car.reporting);
	}

	@Test
	public void anUnansweredPacketIsResentABoundedNumberOfTimesUntilRemoved() {
		openDashboard();
		BLEServiceTpad service = StartUpActivity.mBleServiceTpad;
		// The car has no case for 0x4b, so it never answers this packet.
		service.sendCtlPkt((byte) 0x4b, (byte) 1);
		Host.run(10000);
		assertEquals(6, car.received(0x4b).size());

		service.sendCtlPkt((byte) 0x4b, (byte) 0);
		Host.run(0);
		service.removeCallbacks();
		Host.run(10000);
		// 7 is the 6 before plus the one new write: after removeCallbacks nothing more is resent.
		assertEquals(7, car.received(0x4b).size());
	}
}
