/*
 * Switches the car's metric setting with two radio buttons. The starting state comes from the flag
 * stored by the service under METRIC_CHANGE. Each click saves the new flag and sends command 114,
 * with 1 for open and 2 for close, so the stored flag and the car stay in step.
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

public class MetricChangeActivity extends Activity {

	private BLEServiceTpad mBleService;

	private ImageButton ibtnBack;
	private RadioButton rbtnOpen;
	private RadioButton rbtnClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_metric_change);
		// Must be set before initView, which reads the stored flag from the service immediately.
		mBleService = StartUpActivity.mBleServiceTpad;
		initView();
	}

	private void initView() {
		boolean MainStat = mBleService.getMetricInfo(BLEServiceTpad.METRIC_CHANGE, true);
		ibtnBack = (ImageButton) findViewById(R.id.back_btn);
		rbtnOpen = (RadioButton) findViewById(R.id.rbtn_open);
		rbtnClose = (RadioButton) findViewById(R.id.rbtn_close);

		// The two buttons get opposite states, so exactly one starts checked.
		rbtnOpen.setChecked(MainStat);
		rbtnClose.setChecked(!MainStat);

		ibtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		rbtnOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBleService.saveMetricInfo(BLEServiceTpad.METRIC_CHANGE, true);
				// Close sends 2, not 0, as the second value for this command.
				mBleService.sendCtlPkt((byte) 114, (byte) 0x01);

			}
		});
		rbtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBleService.saveMetricInfo(BLEServiceTpad.METRIC_CHANGE, false);
				mBleService.sendCtlPkt((byte) 114, (byte) 0x02);

			}
		});
	}

}
