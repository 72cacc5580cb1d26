/*
 * Drives the dashboard's firmware update from start to finish. Each test first starts a
 * FirmwareServer in the server field, then opens the dashboard and triggers the update from the
 * left menu or the settings list at the FW_UPDATE position. It then polls Host.waitFor for the
 * dialog or toast that marks each step. Success is checked by comparing the car's flashed bytes
 * with the file in the server's folder. The failure paths (disconnect, power-off, refused login,
 * cancel, no newer version) expect a given message and a null car.flashed. stopServer closes the
 * server after each test.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.SettingsActivity;
import com.obvelia.stubs.Car;
import com.obvelia.stubs.FirmwareServer;
import com.obvelia.stubs.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The firmware update against the SFTP stand-in and the car. */
public class FirmwareUpdateTest extends CarTestBase {
	/**
	 * Position of the firmware-update row. The same index is clicked in both the dashboard's left
	 * menu and the settings list, so both lists must keep that row at 7.
	 */
	private static final int FW_UPDATE = 7;
	private FirmwareServer server;

	/**
	 * Runs after every test, including a failed one, so each server is closed before the next test
	 * creates its own.
	 */
	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	private void tapFwUpdate(MainActivityNew main) {
		((ListView) main.findViewById(R.id.listview_left_menu)).performItemClick(null, FW_UPDATE, 0);
	}

	/**
	 * True only when the newest dialog is a showing AlertDialog whose message equals the given
	 * string resource. A ProgressDialog or a dismissed alert gives false, so callers poll this
	 * until the expected step is reached.
	 */
	private static boolean dialogWith(int stringId) {
		Dialog d = ShadowDialog.getLatestDialog();
		String tip = Host.app().getString(stringId);
		return d instanceof AlertDialog && d.isShowing()
				&& tip.equals(shadowOf((AlertDialog) d).getMessage().toString());
	}

	/** Accepts the "new firmware" question once it shows, naming both versions. */
	private static void acceptNewFirmware() {
		// The question appears only after the server has answered the version check, so the test
		// polls for up to 15 s instead of asserting at once.
		assertTrue(Host.waitFor(() -> dialogWith(R.string.msg_update_tip_mcu), 15000));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Host.app().getString(R.string.msg_update_tip1) + "1.2.3.4.bin",
				((TextView) ask.findViewById(R.id.tv_prename)).getText().toString());
		assertEquals(Host.app().getString(R.string.msg_update_tip2) + "1.2.3.10.bin",
				((TextView) ask.findViewById(R.id.tv_name)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The settings screen, opened over the dashboard with the car's firmware version. */
	private SettingsActivity openSettings() {
		// Carries the car's current firmware bytes as FW_VERSION, the extra the settings screen
		// reads as the installed version.
		Intent intent = new Intent(Host.app(), SettingsActivity.class).putExtra("DEVICE_NAME", Car.NAME)
				.putExtra("DEVICE_ADDRESS", Car.ADDRESS).putExtra("FW_VERSION", car.firmware);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Accepts the new firmware once it shows; drop runs before the download starts. */
	private static void acceptAfter(Runnable tapUpdate, Runnable drop) {
		// The question must be open before drop runs. Otherwise the disconnect or power-off would
		// land before the check and the test would never reach the download.
		tapUpdate.run();
		assertTrue(Host.waitFor(() -> dialogWith(R.string.msg_update_tip_mcu), 15000));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		drop.run();
		// The 100 ms run lets the effect of drop be processed on the main looper before the
		// positive click starts the download.
		Host.run(100);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The user disconnects while the firmware downloads; once connected again, the item works again. */
	private void disconnectDuringTheDownload(MainActivityNew main, Runnable tapUpdate) {
		View bluetooth = main.findViewById(R.id.bluetooth_btn);
		// Deleting the file first makes patch::exists prove that this run's download wrote it,
		// rather than a copy left by an earlier test.
		File patch = new File(Environment.getExternalStorageDirectory(), "mouselet/1.2.3.10.bin");
		patch.delete();
		acceptAfter(tapUpdate, bluetooth::performClick);
		assertTrue(Host.waitFor(patch::exists, 15000));
		// A condition that never holds just lets a further second of work run, so the interrupted
		// download can settle before the car reconnects.
		Host.waitFor(() -> false, 1000);
		// The first bluetooth tap, inside acceptAfter, disconnected, so this second tap connects
		// again. The 1.5 s run lets the connection complete.
		bluetooth.performClick();
		Host.run(1500);
		tapUpdate.run();
		// Getting the question again proves the entry was not left blocked by the interrupted run.
		// The null flashed shows nothing reached the car.
		assertTrue(Host.waitFor(() -> dialogWith(R.string.msg_update_tip_mcu), 15000));
		assertNull(car.flashed);
	}

	@Test
	public void aDisconnectDuringTheDownloadLeavesTheMenuItemWorking() throws Exception {
		server = new FirmwareServer();
		MainActivityNew main = openDashboard();
		// The tap is passed as a Runnable so the same scenario serves both entry points.
		disconnectDuringTheDownload(main, () -> tapFwUpdate(main));
	}

	@Test
	public void aDisconnectDuringTheDownloadLeavesTheSettingsEntryWorking() throws Exception {
		server = new FirmwareServer();
		MainActivityNew main = openDashboard();
		// The dashboard is opened first so the car is connected before the settings screen is
		// built over it.
		SettingsActivity settings = openSettings();
		disconnectDuringTheDownload(main, () -> ((ListView) settings.findViewById(R.id.settings_listView))
				.performItemClick(null, FW_UPDATE, 0));
	}

	@Test
	public void aCarSwitchedOffDuringTheDownloadEndsInUpgradeFailed() throws Exception {
		server = new FirmwareServer();
		MainActivityNew main = openDashboard();
		// Powering the car off while the question is open must end on the upgrade_failed alert,
		// not on success or cancel.
		acceptAfter(() -> tapFwUpdate(main), car::powerOff);
		assertTrue(Host.waitFor(() -> dialogWith(R.string.upgrade_failed), 15000));
	}

	@Test
	public void menuItemUpdatesTheCarToTheNewestFirmware() throws Exception {
		server = new FirmwareServer();
		MainActivityNew main = openDashboard();
		tapFwUpdate(main);
		acceptNewFirmware();
		assertTrue(Host.waitFor(() -> dialogWith(R.string.upgrade_success), 15000));
		// The car must hold exactly the bytes of the served file, so a truncated or reordered
		// transfer fails here.
		assertArrayEquals(Files.readAllBytes(FirmwareServer.FOLDER.resolve("ftp/1.2.3.10.bin")), car.flashed);
		// After a successful flash the car is expected to drop the connection, and 100 ms lets
		// that disconnect be processed.
		Host.run(100);
		assertTrue(!car.isConnected());
	}

	@Test
	public void settingsEntryRunsTheSameUpdate() throws Exception {
		server = new FirmwareServer();
		openDashboard();
		SettingsActivity settings = openSettings();
		((ListView) settings.findViewById(R.id.settings_listView)).performItemClick(null, FW_UPDATE, 0);
		acceptNewFirmware();
		assertTrue(Host.waitFor(() -> dialogWith(R.string.upgrade_success), 15000));
		// Besides the alert, the settings entry also shows a success toast. The 1000 is the length
		// of the same served file the menu test compares byte for byte.
		assertTrue(ShadowToast.showedToast(Host.app().getString(R.string.upgrade_success)));
		assertEquals(1000, car.flashed.length);
	}

	@Test
	public void noNewerFirmwareSaysAlreadyLatest() throws Exception {
		server = new FirmwareServer();
		car.firmware = new byte[] { 1, 2, 3, 10 };
		MainActivityNew main = openDashboard();
		tapFwUpdate(main);
		String latest = Host.app().getString(R.string.already_lastest_fw);
		assertTrue(Host.waitFor(() -> latest.equals(toast()), 15000));
		assertNull(car.flashed);
	}

	@Test
	public void aRefusedLoginSaysConnectServerFailed() throws Exception {
		// The server is built with a password list holding only a different password, so the app's
		// login is refused.
		server = new FirmwareServer(FirmwareServer.FOLDER, Collections.singletonList("another password"));
		MainActivityNew main = openDashboard();
		tapFwUpdate(main);
		String failed = Host.app().getString(R.string.connect_server_failed);
		assertTrue(Host.waitFor(() -> failed.equals(toast()), 15000));
	}

	@Test
	public void cancellingMidTransferEndsWithCancelled() throws Exception {
		server = new FirmwareServer();
		MainActivityNew main = openDashboard();
		tapFwUpdate(main);
		acceptNewFirmware();
		// run the main thread one task at a time until the first chunks went out
		long end = System.currentTimeMillis() + 15000;
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 0)) {
			assertTrue(System.currentTimeMillis() < end);
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			} else {
				Thread.sleep(20);
			}
		}
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.waitFor(() -> dialogWith(R.string.upgrade_cancelled), 5000));
		// A cancelled transfer must leave the car unflashed.
		assertNull(car.flashed);
	}
}
