/*
 * Shows four colour choices and sends the chosen one to the device as a light setting through the
 * shared BLE service. initView wires the back button and the four colour labels to onClick and
 * themes them for the current CAR_MODEL. onClick maps the tapped label to a colour number and
 * calls setLight.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;
import com.obvelia.utils.Contant;

public class CarLightActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "CarLightActivity";
	private ImageButton btn_back;
	private ImageView carLight;
	private TextView tv_color1;
	private TextView tv_color2;
	private TextView tv_color3;
	private TextView tv_color4;
	private TextView tv_titel;
	/**
	 * Last chosen colour; it is 0 until a label is tapped, and clicks only set it to 1 through 4.
	 */
	byte color = 0;

	private BLEServiceTpad mBleService;
	private RelativeLayout background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_car_light);
		initView();

		// The service is taken after initView but is used only from clicks, so it is set before
		// any onClick can run.
		mBleService = StartUpActivity.mBleServiceTpad;
	}

	private void initView() {
		background = (RelativeLayout)findViewById(R.id.background);
		btn_back = (ImageButton) findViewById(R.id.back_btn);
		tv_titel=(TextView)findViewById(R.id.tv_titel);
		carLight=(ImageView)findViewById(R.id.carlight);
		btn_back.setOnClickListener(this);
		tv_color1 = (TextView) findViewById(R.id.tv_color1);
		tv_color2 = (TextView) findViewById(R.id.tv_color2);
		tv_color3 = (TextView) findViewById(R.id.tv_color3);
		tv_color4 = (TextView) findViewById(R.id.tv_color4);
		tv_color1.setOnClickListener(this);
		tv_color2.setOnClickListener(this);
		tv_color3.setOnClickListener(this);
		tv_color4.setOnClickListener(this);
		
		// CAR_MODEL 0 uses the _b backgrounds for the back button, title, labels and light
		// picture; any other value uses the plain set.
		if(Contant.CAR_MODEL == 0){
			btn_back.setBackgroundResource(R.drawable.back_b);
			tv_titel.setBackgroundResource(R.drawable.txt_b_bg);
			tv_color1.setBackgroundResource(R.drawable.txt_b_bg);
			tv_color2.setBackgroundResource(R.drawable.txt_b_bg);
			tv_color3.setBackgroundResource(R.drawable.txt_b_bg);
			tv_color4.setBackgroundResource(R.drawable.txt_b_bg);
			carLight.setBackgroundResource(R.drawable.carlight_b_set);
		}else{
			btn_back.setBackgroundResource(R.drawable.back);
			tv_titel.setBackgroundResource(R.drawable.txt_bg);
			tv_color1.setBackgroundResource(R.drawable.txt_bg);
			tv_color2.setBackgroundResource(R.drawable.txt_bg);
			tv_color3.setBackgroundResource(R.drawable.txt_bg);
			tv_color4.setBackgroundResource(R.drawable.txt_bg);
			carLight.setBackgroundResource(R.drawable.carlight_set);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn :
			Log.d(TAG, "go back to menu left");
			finish();
			// Back returns before setLight, so leaving sends no light command.
			return;
		case R.id.tv_color1:
			color = 1;
			break;
		case R.id.tv_color2:
			color = 2;
			break;
		case R.id.tv_color3:
			color = 3;
			break;
		case R.id.tv_color4:
			color = 4;
			break;
		}
		// Each tap sends a command, even when the same colour is chosen twice in a row.
		mBleService.setLight(color);
	}

}
