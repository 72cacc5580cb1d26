/*
 * Starts the app on the stand-in phone (Robolectric), as a person would from the launcher, with
 * the stand-in car switched on nearby, and prints what the start screen shows.
 * Run: mvn test -Dtest=AppLauncher
 */
package com.obvelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelia.app.radleybot.DeviceBean;
import com.obvelia.app.radleybot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Host.setUp();
		new Car().powerOn();
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		View none = activity.findViewById(R.id.iv_none);
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || none.getVisibility() == View.VISIBLE,
				15000);

		StringBuilder screen = new StringBuilder("\n==== " + activity.getClass().getSimpleName() + " ====\n");
		screen.append(((TextView) activity.findViewById(R.id.tv_app_version)).getText()).append('\n');
		if (none.getVisibility() == View.VISIBLE) {
			screen.append("no car found\n");
		} else {
			ListAdapter cars = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_scan)).getAdapter();
			for (int i = 0; i < cars.getCount(); i++) {
				// Each row is printed as X-Scooter with its 1-based position, then the address;
				// the name stored in the DeviceBean is not read.
				screen.append("X-Scooter").append(i + 1).append("  ")
						.append(((DeviceBean) cars.getItem(i)).getBtAddrStr()).append('\n');
			}
		}
		System.out.println(screen.append("====").toString());
	}
}
