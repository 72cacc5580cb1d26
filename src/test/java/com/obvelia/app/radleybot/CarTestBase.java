package com.obvelia.app.radleybot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.StartUpActivity;
import com.obvelia.stubs.Car;
import com.obvelia.stubs.Host;
import com.obvelia.utils.Contant;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone and the car, and the app started on it as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class CarTestBase {
	protected Car car;
	protected StartUpActivity start;
	protected ActivityController<MainActivityNew> dashboard;

	@Before
	public void setUpPhone() {
		Host.setUp();
		Contant.CAR_MODEL = 0;
		car = new Car();
	}

	/** Starts the app from the launcher and lets its update check and scan run out. */
	protected StartUpActivity startApp() {
		start = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		View none = start.findViewById(R.id.iv_none);
		Host.waitFor(() -> scanDialog() != null || none.getVisibility() == View.VISIBLE
				|| shadowOf(start).peekNextStartedActivity() != null, 15000);
		return start;
	}

	/** The list of cars the scan shows, or null. */
	protected static ListView scanDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (ListView) dialog.findViewById(R.id.lv_scan) : null;
	}

	/** The car is on, the app finds it, the first car is tapped and the dashboard has synced. */
	protected MainActivityNew openDashboard() {
		car.powerOn();
		startApp();
		scanDialog().performItemClick(null, 0, 0);
		dashboard = Robolectric.buildActivity(MainActivityNew.class, shadowOf(start).getNextStartedActivity()).setup();
		Host.run(1500);
		return dashboard.get();
	}

	/** Builds and shows the activity that from started last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T open(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, next).setup().get();
			Host.run(100);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
