/*
 * Stand-in for the phone that hosts the app (Robolectric): the host's part alone. The phone has
 * BLE, Bluetooth is on, the app's permissions are granted, a location provider is on, and the
 * service StartUpActivity binds is created and handed over, as Android would.
 */
package com.obvelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.LocationUtils;
import com.obvelia.app.radleybot.alert.AlertDialogLocker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Host {
	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Readies the phone; the app's static state starts as in a new process. */
	public static void setUp() {
		Application app = app();
		BLEServiceTpad.mConnectionState = 0;
		BLEServiceTpad.mBleReady = false;
		BLEServiceTpad.errorAutoConn = false;
		BLEServiceTpad.autoConnect = false;
		BLEServiceTpad.preAddr = "";
		ReflectionHelpers.setStaticField(LocationUtils.class, "instance", null);
		ReflectionHelpers.setStaticField(AlertDialogLocker.class, "ledOpen", true);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
				"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.INTERNET");
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		BLEServiceTpad service = Robolectric.setupService(BLEServiceTpad.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEServiceTpad.class),
				service.onBind(null));
	}

	/** Lets ms of the phone's time pass on the main thread. */
	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main thread until done holds, while background work goes on; the phone's clock runs
	 * 100 ms each 20 ms. False on time-out.
	 */
	public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
			run(100);
		}
		return true;
	}
}
