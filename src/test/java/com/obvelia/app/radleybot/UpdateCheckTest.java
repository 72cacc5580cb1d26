/*
 * Checks the update check that the start screen runs against UpdateServer: a served version newer
 * than the app's opens an offer naming both, an equal one goes straight to the scan, and an
 * accepted download that fails is removed before scanning goes on. The check runs off the main
 * thread, so the tests use Host.waitFor, which runs the main looper 100 ms for each 20 ms of real
 * time.
 */
package com.obvelia.app.radleybot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.obvelia.app.radleybot.activity.StartUpActivity;
import com.obvelia.stubs.Host;
import com.obvelia.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** The app's own update check against the update server stand-in. */
public class UpdateCheckTest extends CarTestBase {
	/**
	 * Each test starts its own server on port 80; stopServer closes it so that the next test can
	 * bind the port again.
	 */
	private UpdateServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.close();
		}
	}

	/**
	 * Returns null unless the latest dialog is a showing AlertDialog with the update message, so
	 * it also proves that no offer was made.
	 */
	private static AlertDialog updateOffer() {
		Dialog d = ShadowDialog.getLatestDialog();
		String offer = Host.app().getString(R.string.msg_update_tip_apk);
		return d instanceof AlertDialog && d.isShowing()
				&& offer.equals(shadowOf((AlertDialog) d).getMessage().toString()) ? (AlertDialog) d : null;
	}

	private StartUpActivity startWithOffer() {
		start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// Fails the test if no offer appears within 15 s of real time.
		assertTrue(Host.waitFor(() -> updateOffer() != null, 15000));
		return start;
	}

	@Test
	public void aNewerVersionIsOfferedWithBothVersions() throws Exception {
		server = new UpdateServer(UpdateServer.FOLDER);
		startWithOffer();
		AlertDialog offer = updateOffer();
		assertEquals(Host.app().getString(R.string.msg_update_tip1) + " X-Scooter 1.0",
				((TextView) offer.findViewById(R.id.tv_prename)).getText().toString());
		assertEquals(Host.app().getString(R.string.msg_update_tip2) + " X-Scooter 1.1",
				((TextView) offer.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void versionsCompareByTheirNumbers() throws Exception {
		Path folder = Files.createTempDirectory("update");
		// 1.10 against 1.9: as text "1.10" would sort first, but number by number 10 beats 9, so
		// the offer must appear.
		Files.write(folder.resolve(StartUpActivity.UPDATE_VERJSON), "[{\"verName\": \"1.10\"}]".getBytes());
		server = new UpdateServer(folder);
		shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "1.9";
		startWithOffer();
		assertEquals(Host.app().getString(R.string.msg_update_tip2) + " X-Scooter 1.10",
				((TextView) updateOffer().findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void anUnsignedDownloadIsDeletedAndScanningGoesOn() throws Exception {
		server = new UpdateServer(UpdateServer.FOLDER);
		startWithOffer();
		updateOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the tasks already due run before the latest dialog is taken as the ProgressDialog.
		Host.run(0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		String failed = Host.app().getString(R.string.download_apk_failed);
		assertTrue(Host.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 15000));
		// Progress reached 100 and the dialog closed, so the whole file arrived before it was
		// refused.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		File apk = new File(Environment.getExternalStorageDirectory(), "mouselet/" + StartUpActivity.UPDATE_SAVENAME);
		assertFalse(apk.exists());
		View none = start.findViewById(R.id.iv_none);
		assertTrue(Host.waitFor(() -> none.getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void theSameVersionGoesStraightToScanning() throws Exception {
		Path folder = Files.createTempDirectory("update");
		Files.write(folder.resolve(StartUpActivity.UPDATE_VERJSON), "[{\"verName\": \"1.0\"}]".getBytes());
		server = new UpdateServer(folder);
		car.powerOn();
		startApp();
		assertNull(updateOffer());
		assertEquals(1, scanDialog().getAdapter().getCount());
	}
}
