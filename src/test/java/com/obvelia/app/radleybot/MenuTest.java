/*
 * Checks the new dashboard's left menu. tap opens the sliding menu, clicks a row by position and
 * returns the next started intent, or null when the row started nothing. Positions follow
 * Contant.CAR_MODEL 0, and one test switches to model 1, where position 2 opens the units screen.
 * The other tests cover the connection gate, back handling, the mileage reset and the two-step
 * calibration against the car.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obvelia.app.radleybot.activity.AboutActivity;
import com.obvelia.app.radleybot.activity.CarStateActivity;
import com.obvelia.app.radleybot.activity.CruiseSettingActivity;
import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.MetricChangeActivity;
import com.obvelia.app.radleybot.activity.SportActivity;
import com.obvelia.stubs.Host;
import com.obvelia.utils.Contant;

import org.junit.Test;

/** The dashboard's left menu, in CAR_MODEL 0's order. */
public class MenuTest extends CarTestBase {
	/**
	 * Row positions in the CAR_MODEL 0 menu.
	 */
	private static final int CALIBRATION = 0, SPORT = 1, CRUISE = 3, RESET = 5, CAR_STATE = 6, ABOUT = 8;

	private MainActivityNew main;

	private Intent tap(int item) {
		// The menu is opened before each click so the list is visible when the row is tapped.
		main.getSlidingMenu().showMenu();
		ListView menu = main.findViewById(R.id.listview_left_menu);
		menu.performItemClick(null, item, 0);
		// The 100 ms run lets the click's posted work finish. getNextStartedActivity also removes
		// the intent it returns, so each tap sees only its own.
		Host.run(100);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void itemsOpenTheirScreensWithTheFirmwareVersionKnown() {
		main = openDashboard();
		assertEquals(SportActivity.class.getName(), tap(SPORT).getComponent().getClassName());
		assertEquals(CruiseSettingActivity.class.getName(), tap(CRUISE).getComponent().getClassName());
		assertEquals(CarStateActivity.class.getName(), tap(CAR_STATE).getComponent().getClassName());
		Intent about = tap(ABOUT);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals(1, about.getByteArrayExtra("FW_VERSION")[0]);
	}

	@Test
	public void anItemTappedBeforeTheVersionIsKnownSyncsWithoutAFailure() {
		// The car reports all zeros while the dashboard connects and a real version afterwards, so
		// the first tap finds the version unknown and starts nothing.
		car.firmware = new byte[] { 0, 0, 0, 0 };
		main = openDashboard();
		car.firmware = new byte[] { 1, 2, 3, 4 };
		assertNull(tap(SPORT));
		// The 5 s run covers the sync before the success toast appears. A second tap then opens
		// Sport.
		Host.run(5000);
		assertEquals(Host.app().getString(R.string.tip_sync_info_ok), toast());
		assertEquals(SportActivity.class.getName(), tap(SPORT).getComponent().getClassName());
	}

	@Test
	public void theOtherCarModelsUnitsItemOpensTheUnitsScreen() {
		// Set before the dashboard opens so the menu is built for model 1.
		Contant.CAR_MODEL = 1;
		main = openDashboard();
		assertEquals(MetricChangeActivity.class.getName(), tap(2).getComponent().getClassName());
	}

	@Test
	public void whileDisconnectedOnlyAboutOpens() {
		main = openDashboard();
		// Tapping the bluetooth button while connected disconnects the car.
		main.findViewById(R.id.bluetooth_btn).performClick();
		Host.run(100);
		assertNull(tap(SPORT));
		assertEquals(Host.app().getString(R.string.msg_connect_first), toast());
		assertEquals(AboutActivity.class.getName(), tap(ABOUT).getComponent().getClassName());
	}

	@Test
	public void backClosesTheMenu() {
		main = openDashboard();
		main.getSlidingMenu().showMenu();
		assertTrue(main.findViewById(R.id.listview_left_menu).isShown());
		main.onBackPressed();
		// Back must only hide the menu and leave the dashboard running.
		assertTrue(!main.findViewById(R.id.listview_left_menu).isShown() && !main.isFinishing());
	}

	@Test
	public void resetMileageAsksThenSends113() {
		main = openDashboard();
		tap(RESET);
		// Only the positive answer sends command 113. The 1.5 s run lets it go out exactly once
		// and the trip text reset to 0.00km.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(1500);
		assertEquals(1, car.received(113).size());
		assertEquals("0.00km", text(main, R.id.trip_txt));
	}

	@Test
	public void calibrationRunsBothStepsAndTheCarConfirms() {
		main = openDashboard();
		tap(CALIBRATION);
		// The first neutral button runs the gyro step and the second the balance step, each
		// followed by 100 ms of main-thread work.
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(100);
		assertTrue(car.gyroCalibrated);
		alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.run(100);
		assertEquals(1, car.received(BLEServiceTpad.CMD_BALANCE).size());
		// The toast is compared with a fixed literal rather than a string resource.
		assertEquals("\u5e73\u8861\u70b9\u8bbe\u7f6e\u5b8c\u6bd5, \u8bf7\u91cd\u542f\u5c0f\u8f66", toast());
	}
}
