/*
 * Checks the start screen: its version text, the advertising car listed in the scan dialog with a
 * tap opening its dashboard, a saved car reopened without a scan, the empty outcome, and the
 * static isSearchDevice filter over advertisement bytes and addresses.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.StartUpActivity;
import com.obvelia.stubs.Car;

import org.junit.Test;

public class StartUpTest extends CarTestBase {

	@Test
	public void showsTheAppVersion() {
		startApp();
		assertEquals("X-Scooter v1.0", text(start, R.id.tv_app_version));
	}

	@Test
	public void scanListsTheCarAndATapOpensItsDashboard() {
		// Powered on before the start so that its advertisements, repeated every 200 ms, reach the
		// scan.
		car.powerOn();
		startApp();
		ListView cars = scanDialog();
		assertEquals(1, cars.getAdapter().getCount());
		View row = cars.getAdapter().getView(0, null, cars);
		assertEquals("X-Scooter1", ((TextView) row.findViewById(R.id.tv_car)).getText().toString());
		assertEquals(Car.ADDRESS, ((TextView) row.findViewById(R.id.tv_addr)).getText().toString());

		// A tap on row 0 must start MainActivityNew with the address as DEVICE_ADDRESS and also
		// store it in the service.
		cars.performItemClick(null, 0, 0);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
		assertEquals(Car.ADDRESS, next.getStringExtra("DEVICE_ADDRESS"));
		assertEquals(Car.ADDRESS, StartUpActivity.mBleServiceTpad.getCarInfo(BLEServiceTpad.BT_ADDR));
	}

	@Test
	public void theLastCarOpensItsDashboardByItself() {
		startApp();
		// Saved through the first start's service; it must still be there after setUpPhone for the
		// second start to skip the scan dialog.
		StartUpActivity.mBleServiceTpad.saveAddr(BLEServiceTpad.BT_ADDR, Car.ADDRESS);
		setUpPhone();
		car.powerOn();
		startApp();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivityNew.class.getName(), next.getComponent().getClassName());
		assertEquals(Car.ADDRESS, next.getStringExtra("DEVICE_ADDRESS"));
		assertNull(scanDialog());
	}

	@Test
	public void noUpdateServerAndNoCarEndInNone() {
		startApp();
		assertEquals(View.VISIBLE, start.findViewById(R.id.iv_none).getVisibility());
		assertNull(scanDialog());
	}

	@Test
	public void searchAcceptsOnlyTheCarsSuffixesAndAdvertisement() {
		assertTrue(StartUpActivity.isSearchDevice(Car.ADVERTISEMENT, Car.ADDRESS));
		assertTrue(StartUpActivity.isSearchDevice(Car.ADVERTISEMENT, "11:22:33:7F:C5:EC"));
		byte[] second = { 2, 1, 6, 6, (byte) 0xFF, (byte) 0xB9, 5, (byte) 0xC0, (byte) 0xFF, 3 };
		assertTrue(StartUpActivity.isSearchDevice(second, "11:22:33:D7:AC:F0"));
		// Same advertisement, but an address that differs from ADDRESS only in its last octet is
		// refused, so the address is checked too.
		assertFalse(StartUpActivity.isSearchDevice(Car.ADVERTISEMENT, "C0:FF:EE:69:95:01"));
		// Differs from ADVERTISEMENT only in the two bytes after 0xFF, and is refused even with
		// the car's address.
		byte[] otherMaker = { 6, (byte) 0xFF, 0x4C, 0, (byte) 0xC0, (byte) 0xFF, 3 };
		assertFalse(StartUpActivity.isSearchDevice(otherMaker, Car.ADDRESS));
		assertFalse(StartUpActivity.isSearchDevice(new byte[] { 2, 1, 6 }, Car.ADDRESS));
	}
}
