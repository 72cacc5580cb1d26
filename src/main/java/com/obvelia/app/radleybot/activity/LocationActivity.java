/*
 * Adjusts the car's location value (0 to 255, centred at 127) with a seek bar and minus, centre
 * and plus buttons. On start, it loads the last value from the service's stored car info. Every
 * change goes through process, which updates the label, saves the value back to the service and
 * sends command 90 with it, so the stored value and the car stay in step.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;

public class LocationActivity extends Activity implements View.OnClickListener {

	private final String TAG = "LocationActivity";

	private BLEServiceTpad mBleService;
	private SeekBar seekBar;
	/**
	 * Current value; the buttons clamp it to 0..255, and 127 is the centre.
	 */
	private int location;
	private TextView tv;
	private TextView tv_title;
	private ImageButton btn_plus;
	private ImageButton btn_minus;
	private ImageButton btn_center;
	private ImageButton btn_back;

	public LocationActivity() {
		location = 127;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sport);

		seekBar = (SeekBar) findViewById(R.id.sbr_sport_mode);
		tv = (TextView) findViewById(R.id.tv_current_value);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getResources().getString(R.string.location_b));
		btn_minus = (ImageButton) findViewById(R.id.btn_minus);
		btn_center = (ImageButton) findViewById(R.id.btn_center);
		btn_plus = (ImageButton) findViewById(R.id.btn_plus);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_minus.setOnClickListener(this);
		btn_center.setOnClickListener(this);
		btn_plus.setOnClickListener(this);
		// Only a released drag sends a value; onProgressChanged does nothing, so intermediate
		// positions while dragging are never sent.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				location = seekBar.getProgress();
				process(location, false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		mBleService = StartUpActivity.mBleServiceTpad;
		String temp = mBleService.getCarInfo(BLEServiceTpad.LOCATION);
		// An empty string means nothing has been saved yet, so the default 127 stays.
		if (!temp.equals("")) {
			Log.d(TAG, "get operatio bar info");
			// Masking keeps the low 8 bits, e.g. a stored "300" gives 44.
			location = (Integer.parseInt(temp) & 0xff);
			seekBar.setProgress(location);
		}
		tv.setText(String.valueOf(location));
		Log.d(TAG, "temp: " + temp + " location: " + location);
	}

	/**
	 * isProgress is true for button changes, which must move the seek bar to match. Seek bar
	 * changes pass false because the bar is already there.
	 */
	void process(int progress, boolean isProgress) {
		tv.setText(String.valueOf(progress));
		mBleService.saveCarInfo(BLEServiceTpad.LOCATION, "" + progress);
		// Values above 127 wrap to negative bytes, e.g. 200 becomes -56, but the bit pattern sent
		// is still 200.
		mBleService.sendCtlPkt((byte) 90, (byte) progress);
		if (isProgress) {
			seekBar.setProgress(progress);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed " + mBleService);
		// Removes the service's pending callbacks when leaving by the back key; the back button
		// calls finish() alone.
		if (mBleService != null) {
			mBleService.removeCallbacks();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_minus:
			// Step down by one, floored at 0.
			location--;
			if (location < 0) {
				location = 0;
			}

			break;
		case R.id.btn_center:
			location = 127;

			break;
		case R.id.btn_plus:
			// Step up by one, capped at 255.
			location++;
			if (location > 255) {
				location = 255;
			}

			break;
		}
		Log.d(TAG, "location: " + location);

		process(location, true);
	}
}
