/*
 * An Android screen that drives a Bluetooth LE car with an on-screen joystick and shows the speed
 * the car reports back. onCreate reads the maximum speed passed by the launching intent, sets the
 * seek bar scale, builds the views and registers a broadcast receiver. Joystick moves go to the
 * shared BLE service as direction commands. Speed reports come in as broadcasts and pass through
 * processData to the speed text and seek bar. Contant.CAR_MODEL decides which of the two joystick
 * views is shown, and the same test picks which one gets the back-button corner and is stopped on
 * pause.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.BleUtil;
import com.obvelia.app.radleybot.R;
import com.obvelia.app.radleybot.rudder.Rocker;
import com.obvelia.app.radleybot.rudder.RockerB;
import com.obvelia.utils.Contant;

public class RockerActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Taken from the static field on StartUpActivity in onCreate; it can be null, so both joystick
	 * listeners check it before sending.
	 */
	private BLEServiceTpad mBleService;
	
	private boolean connect = false;
	private final String TAG = "RockerActivity";
	private ImageButton btn_back;
	private TextView battery_remain_text;
	private TextView car_temp_text;
	private RelativeLayout background;
	private TextView tv_title;
	private TextView max_speed;
	private SeekBar speed_seek_bar;
	private TextView rocker_speed_text;
	Rocker rocker;	
	RockerB rockerB;
	
	/**
	 * Ends up as 6, 8, 12 or 20, chosen from the MAX_SPEED extra; any other string falls back to
	 * 20.
	 */
	private int max_speed_int= 20;  //极限速度
	private String maxSpeed = "20";
	// For SeekBar process, max value is 100
	int seekBarMax = 100;
	/**
	 * Seek bar units per km/h, set in onCreate as seekBarMax / max_speed_int; for example 100 / 12
	 * gives about 8.33, so 12 km/h fills the bar.
	 */
	double seekBarScale = 0;
	
	
	/**
	 * Called when the activity is first created.
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
        // remove title  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBleService = StartUpActivity.mBleServiceTpad;
        setContentView(R.layout.activity_rocker);

        // The launching intent must carry a MAX_SPEED string, since equals is called on the
        // result.
        maxSpeed = this.getIntent().getExtras().getString("MAX_SPEED");
        Log.e(TAG,maxSpeed);
        if (maxSpeed.equals("6"))
            max_speed_int = 6;
        else if (maxSpeed.equals("8"))
            max_speed_int = 8;
        else if (maxSpeed.equals("12"))
            max_speed_int = 12;
        else
            max_speed_int = 20;
        
        // For SeekBar process, max value is 100 

        seekBarScale = (double)seekBarMax/max_speed_int;
        Log.d(TAG, "seekBarScale: " + seekBarScale);
        
		// Runs after maxSpeed is read, because initView writes the "MAX:" label from it.
		initBar();
		send_data = new byte[3];
		send_data[0] = BLEServiceTpad.CMD_DIRECTION;
		
		// Registered here and unregistered in onDestroy, so speed updates still reach the views
		// while the activity is paused.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());		
	}
	

	void initBar() {
		
		initView();
		
		rocker = (Rocker)findViewById(R.id.rudder_tpad);
		Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.rocker_bg);
		Bitmap ctrl = BitmapFactory.decodeResource(getResources(), R.drawable.rocker_ctrl);
		rocker.setRockerBg(bg);
		rocker.setRockerCtrl(ctrl);
		
		rocker.setRudderListener(new Rocker.RudderListener() {
			@Override
			public void onSteeringWheelChanged(int action, int x, int y) {
				Log.d(TAG,"onSteeringWheelChanged xx: "+x +" yy: "+y);
                // Only ACTION_RUDDER is forwarded. sendDirection takes y first, then x.
                if (action == Rocker.ACTION_RUDDER) {
                	// With no service the move is only logged and dropped.
                	if (mBleService != null)
                		mBleService.sendDirection(y, x);
            		else
            			Log.e(TAG, "Cannot get service Instance");
			     	
                }
			}
		});
		
		rockerB = (RockerB)findViewById(R.id.rudder_tpadb);
		Bitmap bgb = BitmapFactory.decodeResource(getResources(), R.drawable.rocker_b_bg);
		Bitmap ctrlb = BitmapFactory.decodeResource(getResources(), R.drawable.rocker_b_ctrl);
		rockerB.setRockerBg(bgb);
		rockerB.setRockerCtrl(ctrlb);
		rockerB.setRudderListener(new RockerB.RudderListener() {
			@Override
			public void onSteeringWheelChanged(int action, int x, int y) {
				Log.d(TAG,"onSteeringWheelChanged xx: "+x +" yy: "+y);
                if (action == RockerB.ACTION_RUDDER) {
                	if (mBleService != null){
                		mBleService.sendDirection(y, x);
                	}
            		else
            			Log.e(TAG, "Cannot get service Instance");
			     	
                }
			}
		});
		// A value of 0 shows RockerB and any other value shows Rocker; onPause and the runnable
		// posted in initView repeat this test, so all three must agree.
		if(Contant.CAR_MODEL == 0){
			rocker.setVisibility(View.GONE);
			rockerB.setVisibility(View.VISIBLE);
		}else{
			rocker.setVisibility(View.VISIBLE);
			rockerB.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onResume() {
		connect = true;
		super.onResume();
		Log.d(TAG, "onResume");

	}
	
	private boolean processData(byte[] data) {
		float velocity;
		boolean err = false;

		byte[] value = new byte[4];			
		
		byte cmdid;
		// The receiver passes only non-empty arrays, so data[0] is always present.
		cmdid = data[0];
		
		// Payloads shorter than 5 bytes leave value as zero bytes. Bytes 1 to 4 hold the value for
		// command 0x21.
		if (data.length >= 5)
			System.arraycopy(data, 1, value, 0, 4);
		
		switch (cmdid) {
		
		case (byte) 0x21:
			// The four bytes after the command id are turned into a float by BleUtil and shown
			// twice: as formatted text and as seek bar progress.
			velocity  = BleUtil.combineByte_float(value);
            curSpeed(velocity);
            updateSeekBarUI(velocity);
			Log.i(TAG, "Speed = " + velocity);
            break;
		default:
			break;
		}
		
		// Nothing in this method sets err, so the receiver logs success for every payload.
		return err;
		
	}
	
	private byte send_data[];
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "@@###@@@ onPause");
		// Stops the joystick that initBar made visible.
		if(Contant.CAR_MODEL == 0){
			rockerB.stopCar();
		}else{
			rocker.stopCar();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "@@###@@@ onDestroy");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mGattUpdateReceiver);

		this.finish();
		super.onDestroy();
	}
	
	public void initView(){
		background  = (RelativeLayout)findViewById(R.id.background);
		tv_title  = (TextView)findViewById(R.id.tv_title);
		
		// init SeekBar
		speed_seek_bar = (SeekBar) findViewById(R.id.speed_seek_bar);
		rocker_speed_text = (TextView) findViewById(R.id.rocker_speed_text);
		max_speed = (TextView) findViewById(R.id.max_speed);
		// Uses the raw extra string, so the label matches what was passed, while max_speed_int
		// holds the parsed fallback.
		String text = "MAX:" + maxSpeed + "km/h";
		max_speed.setText(text);
		Log.e(TAG,"MAX = "+max_speed_int);
		// For SeekBar process, max value is 100 
		speed_seek_bar.setMax(seekBarMax);
		speed_seek_bar.setProgress(0);
		speed_seek_bar.setOnSeekBarChangeListener(seekBarChangeListener);
		
		// init CarInfoBar 
		battery_remain_text = (TextView)findViewById(R.id.battery_remain_text);
		car_temp_text = (TextView)findViewById(R.id.car_temp_text);

		// Shows 0.0km/h until the first speed report arrives; car_temp_text must be found before
		// this call.
		curSpeed(0.0f);
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		// Posted so it runs after the button is laid out, when its size and screen position are
		// known. By then initBar has assigned rocker and rockerB.
		btn_back.post(new Runnable() {
			@Override
			public void run() {
				int[] location = new int[2];
				btn_back.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];
				int height = btn_back.getHeight();
				int widht = btn_back.getWidth();
				if(Contant.CAR_MODEL == 0){
					// Passes the bottom-right corner of the back button.
					rockerB.setBackXY(x + widht,y + height);
				}else{
					rocker.setBackXY(x + widht,y + height);
				}
				Log.e(TAG,"back -- Y :"+y+" , x : "+x + " , height : "+height + " , widht : "+widht);
			}
		});
		
		if(Contant.CAR_MODEL == 0){
			background.setBackgroundResource(R.color.color_F9F8F6);
			btn_back.setBackgroundResource(R.drawable.back_b);
			tv_title.setBackgroundResource(R.drawable.txt_b_bg);
		}else{
			background.setBackgroundResource(R.color.black);
			btn_back.setBackgroundResource(R.drawable.back);
			tv_title.setBackgroundResource(R.drawable.txt_bg);
		}
	}

	/**
	 * Example with max 12: 7.3 km/h gives (int)(7.3 * 8.333 + 0.5) = 61, and 15 km/h gives 125,
	 * which is clamped to 100.
	 */
	private void updateSeekBarUI(float curSpeed) {
		
	     // For SeekBar process, max value is 100 
		int speed = (int)(curSpeed * seekBarScale + 0.5);
		if (speed > seekBarMax){
			Log.d(TAG, "!!!! error, speed : " +curSpeed + " maxSpeed: " +max_speed_int);
			speed = seekBarMax;
		}
		
		rocker_speed_text.setText(curSpeed + "km/h");
	        
		speed_seek_bar.setProgress(speed);		
		// The colour switches on progress, not km/h, so red means above 80 percent of the maximum.
		if (speed > 80)
			rocker_speed_text.setTextColor(getResources().getColor(R.color.red));
		else
			rocker_speed_text.setTextColor(getResources().getColor(R.color.blue));
	}

	// 后面显示的速度
	 private void curSpeed(float curSpeed){
		
			// With one decimal, 12f becomes "12.0km/h", and the span enlarges only the four number
			// characters to 40 dp.
			String temp = String.format("%.1f",curSpeed);
			SpannableString ss = new SpannableString(temp + "km/h");
			ss.setSpan(new AbsoluteSizeSpan(40, true), 0, temp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			car_temp_text.setText(ss);
		}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only disconnect and data broadcasts are acted on; the connected and
			// services-discovered actions in the filter are ignored here.
			if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				RockerActivity.this.finish();
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA");

				// The ORIG_DATA extra must be present; empty arrays are skipped so processData
				// never reads past the end.
				if (data.length > 0) {
					if (processData(data)) {
						Log.e(TAG, "Invalid Data");
					} else {
						Log.d(TAG, "Data Process OK");
					}
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// These action strings must match what the BLE service broadcasts, or no updates arrive.
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	@Override
	public void onClick(View v) {
		// Only the back button is handled; it closes the screen, which also triggers onPause and
		// stops the car.
		switch (v.getId()) {
		case R.id.btn_back:
			Log.d(TAG, "go back to Main UI");
			this.finish();
			break;
			
		default:
			break;
		}
	}
}
