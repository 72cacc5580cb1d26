/*
 * Lets the user set an angle value with a seek bar and minus, centre and plus buttons, and sends
 * it to the device over the shared BLE service taken from StartUpActivity. onCreate restores the
 * last saved value, falling back to 127. Each later change flows through process, which updates
 * the label, saves the value and sends one control packet.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;

public class AngleSettingActivity extends Activity implements View.OnClickListener {

	private final String TAG = "SportActivity";

	private BLEServiceTpad mBleService;

	/**
	 * Current value; 127 is the centre used both by the centre button and when nothing was saved.
	 */
	private int angle = 127;

	private SeekBar seekBar;
	private TextView tv;
	private ImageButton btn_back, btn_minus, btn_center, btn_plus;

	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sport);
		
		seekBar = (SeekBar) findViewById(R.id.sbr_sport_mode);
		tv = (TextView) findViewById(R.id.tv_current_value);
		btn_minus = (ImageButton) findViewById(R.id.btn_minus);
		btn_center = (ImageButton) findViewById(R.id.btn_center);
		btn_plus = (ImageButton) findViewById(R.id.btn_plus);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_minus.setOnClickListener(this);
		btn_center.setOnClickListener(this);
		btn_plus.setOnClickListener(this);

		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar0) {
				angle = seekBar0.getProgress();
				process(angle, false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});

		// This is a static field set by StartUpActivity, and getCarInfo is called on it right
		// away, so it must be set before this screen opens.
		mBleService = StartUpActivity.mBleServiceTpad;

		String temp = mBleService.getCarInfo(BLEServiceTpad.ANGLE_SET);

		if (!temp.equals("")) {

			Log.d(TAG, "get operatio bar info success");
			// The stored string is parsed and masked to 0..255, so a stored 300 would read as 44.
			angle = Integer.parseInt(temp) & 0xff;
			seekBar.setProgress(angle);

		} else { // can't get info from
					// preference
			Log.d(TAG, "get operatio bar info failed, use default value 20");
			angle = 127;
			seekBar.setProgress(angle);
		}

		tv.setText(String.valueOf(angle));
		Log.d(TAG, "temp: " + temp + " angle: " + angle);
	}

	/**
	 * seekbar_changed is true for button presses, which must move the thumb themselves; a drag has
	 * already left the thumb in place, so it passes false.
	 */
	void process(int seekBarProgress, boolean seekbar_changed) {
		
		String st = String.valueOf(seekBarProgress);
		tv.setText(st);
		mBleService.saveCarInfo(BLEServiceTpad.ANGLE_SET, String.valueOf(seekBarProgress));
		// The cast keeps only the low eight bits: 200 is sent as the byte 0xC8, which Java holds
		// as -56.
		mBleService.sendCtlPkt((byte) 84, (byte) seekBarProgress);

		if (seekbar_changed) {
			seekBar.setProgress(seekBarProgress);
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
		if (mBleService != null) {
			// The shared service is asked to remove its callbacks before the screen closes.
			mBleService.removeCallbacks();
		}
		finish();
	}

	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);// hide icon

		getActionBar().setDisplayShowTitleEnabled(false);

		getActionBar().setDisplayShowCustomEnabled(true);
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_angle_layout, null);
		getActionBar().setCustomView(v);

	}

	@Override
	public void onClick(View v) {

		// Minus and plus step by one and clamp to 0 and 255; plus at 255 stays 255 and still
		// resends 255.
		switch (v.getId()) {
		 case R.id.btn_minus: {
			 angle--;
			 if(angle < 0)
				 angle = 0;
		 }
	
		 break;
		 case R.id.btn_center: {
			 angle = 127;
		 }
	
		 break;
		 case R.id.btn_plus: {
			 angle++;
			 if(angle > 0xFF)
				 angle = 0xFF;
		 }
	
		 break;
		}
		Log.d(TAG, "angle: " + angle);
		process(angle, true);
	}
}
