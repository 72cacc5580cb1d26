/*
 * Toggles the car's cruise setting with two radio buttons. The initial check state comes from the
 * static MainActivityNew.IS_CRUISE. Each click sends command 104 with 1 or 0 and writes the same
 * value back to IS_CRUISE, so the flag and the car stay in step for the next time the screen
 * opens.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;

public class CruiseSettingActivity extends Activity {

	private BLEServiceTpad mBleService;

	private ImageButton ibtnBack;
	private RadioButton rbtnOpen;
	private RadioButton rbtnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cruise_setting);
		initView();
		// Assigned after initView; the click listeners only read this field when clicked, which is
		// later.
		mBleService = StartUpActivity.mBleServiceTpad;
	}

	private void initView() {
		ibtnBack = (ImageButton) findViewById(R.id.back_btn);
		rbtnOpen = (RadioButton) findViewById(R.id.rbtn_open);
		rbtnClose = (RadioButton) findViewById(R.id.rbtn_close);

		// If IS_CRUISE holds any value other than 1 or 0, neither button starts checked.
		if (MainActivityNew.IS_CRUISE == 1) {
			rbtnOpen.setChecked(true);
		} else if (MainActivityNew.IS_CRUISE == 0) {
			rbtnClose.setChecked(true);
		}

		ibtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		rbtnOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBleService.sendCtlPkt((byte) 104, (byte) 1);
				MainActivityNew.IS_CRUISE = 1;

			}
		});
		rbtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBleService.sendCtlPkt((byte) 104, (byte) 0);
				MainActivityNew.IS_CRUISE = 0;

			}
		});
	}

}
