/*
 * Shows live car readings (temperature, bar voltage, angle, battery voltage) received over BLE.
 * onCreate builds and themes the views, registers this activity as MainActivityNew's car-state
 * callback, and only then sends command 88 through the shared service. After that, MainActivityNew
 * pushes readings into showMessage, which rewrites the four text views. onDestroy reverses both
 * steps: it sends command 88 with 0 and clears the callback.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;
import com.obvelia.utils.Contant;

public class CarStateActivity extends Activity implements View.OnClickListener, MainActivityNew.CarStateCallback {

	private static final String TAG = "CarStateActivity";
	/**
	 * Back button; onClick handles only this view's id.
	 */
	private ImageButton btn_back;
	private TextView tv_temperature;
	private TextView tv_battery_voltage;
	private TextView tv_angle;
	private TextView tv_bar_voltage;
	/**
	 * Taken from StartUpActivity's static field in initData, so it stays null until initData has
	 * run.
	 */
	private BLEServiceTpad mBleService;

	private RelativeLayout background;
	private TextView tv_titel;
	private LinearLayout ll_tem;
	private LinearLayout ll_rock;
	private TextView tv_msg1;
	private TextView tv_msg2;
	private TextView tv_msg3;
	private TextView tv_msg4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_state);

		initView();
		// initData must run before the send below, because that is where mBleService is assigned.
		initData();
		// switch car state reporting on; switched off again in onDestroy
		mBleService.sendCtlPkt((byte) 88, (byte) 0x01);

	}

	private void initData() {
		// Placeholder text shown until the first showMessage call arrives.
		tv_temperature.setText("0.00 V");
		tv_battery_voltage.setText("0.00 V");
		tv_angle.setText("0.00 °");
		tv_bar_voltage.setText("0.00 V");
		mBleService = StartUpActivity.mBleServiceTpad;

	}

	/**
	 * Finds all views, wires the back button, registers the callback and themes the screen by
	 * Contant.CAR_MODEL. Model 0 gets dark text and the "_b" drawables, and shows ll_tem and
	 * ll_rock. Any other value gets red text and the plain drawables, and hides both rows.
	 */
	private void initView() {
		background = (RelativeLayout) findViewById(R.id.background);
		tv_titel = (TextView) findViewById(R.id.tv_title);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_battery_voltage = (TextView) findViewById(R.id.tv_battery_voltage);
		tv_angle = (TextView) findViewById(R.id.tv_angle);
		tv_bar_voltage = (TextView) findViewById(R.id.tv_bar_voltage);
		tv_msg1 = (TextView) findViewById(R.id.tv_msg1);
		tv_msg2 = (TextView) findViewById(R.id.tv_msg2);
		tv_msg3 = (TextView) findViewById(R.id.tv_msg3);
		tv_msg4 = (TextView) findViewById(R.id.tv_msg4);
		ll_tem = (LinearLayout) findViewById(R.id.ll_tem);
		ll_rock = (LinearLayout) findViewById(R.id.ll_rock);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		// Registers here, before mBleService is set, so a reading can arrive while initData is
		// still pending; showMessage only touches views, which already exist at this point.
		MainActivityNew.setCarCallback(this);
		if (Contant.CAR_MODEL == 0) {
			btn_back.setBackgroundResource(R.drawable.back_b);
			tv_titel.setBackgroundResource(R.drawable.txt_b_bg);
			tv_msg1.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_msg2.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_msg3.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_msg4.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_temperature.setTextColor(getResources().getColor(
					R.color.color_3E3A39));
			tv_battery_voltage.setTextColor(getResources().getColor(
					R.color.color_3E3A39));
			tv_bar_voltage.setTextColor(getResources().getColor(
					R.color.color_3E3A39));
			tv_angle.setTextColor(getResources().getColor(R.color.color_3E3A39));
			ll_tem.setVisibility(View.VISIBLE);
			ll_rock.setVisibility(View.VISIBLE);
		} else {
			btn_back.setBackgroundResource(R.drawable.back);
			tv_titel.setBackgroundResource(R.drawable.txt_bg);
			tv_msg1.setTextColor(getResources().getColor(R.color.bg_red));
			tv_msg2.setTextColor(getResources().getColor(R.color.bg_red));
			tv_msg3.setTextColor(getResources().getColor(R.color.bg_red));
			tv_msg4.setTextColor(getResources().getColor(R.color.bg_red));
			tv_temperature.setTextColor(getResources().getColor(R.color.bg_red));
			tv_battery_voltage.setTextColor(getResources().getColor(
					R.color.bg_red));
			tv_bar_voltage.setTextColor(getResources()
					.getColor(R.color.bg_red));
			tv_angle.setTextColor(getResources().getColor(R.color.bg_red));
			ll_rock.setVisibility(View.GONE);
			ll_tem.setVisibility(View.GONE);
		}

	}

	@Override
	public void showMessage(float tmpr, float barV, float angle, float batteryV) {
		Log.d(TAG, "showMessage tmpr: " + tmpr + " barV: " + barV + " angle: "
				+ angle + " batteryV: " + batteryV);
		String str;

		// locales with a decimal comma are shown with a dot as well
		str = String.format("%.2f V", tmpr);
		str = str.replace(",", ".");
		tv_temperature.setText(str);

		str = String.format("%.2f V", barV);
		str = str.replace(",", ".");
		tv_bar_voltage.setText(str);

		str = String.format("%.2f °", angle);
		str = str.replace(",", ".");
		tv_angle.setText(str);

		str = String.format("%.2f V", batteryV);
		str = str.replace(",", ".");
		tv_battery_voltage.setText(str);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Sends the matching "off" value for the command sent in onCreate.
		mBleService.sendCtlPkt((byte) 88, (byte) 0x00);
		// Clears the static callback so MainActivityNew no longer calls into this destroyed
		// activity.
		MainActivityNew.setCarCallback(null);
		finish();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Log.d(TAG, "go back to menu left");
			finish();
			break;
		}
	}

}
