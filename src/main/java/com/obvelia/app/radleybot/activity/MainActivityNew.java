/*
 * Shows a live dashboard for a Bluetooth-connected vehicle and sends control commands to it.
 * onCreate binds the views, takes a shared BLE service, styles the screen by Contant.CAR_MODEL,
 * starts connecting and registers a broadcast receiver. The receiver turns GATT connection events
 * into dialogs and icon changes, and hands each data packet to processData. processData switches
 * on the first byte to update speed, mileage, charge, mode icons and saved car settings. Button
 * taps send short control packets through the service and mirror the new state in the icons. Timed
 * runnables on a shared Handler close the connect and sync dialogs when no reply arrives, and
 * another polls for a location until one is found.
 */
package com.obvelia.app.radleybot.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.BleUtil;
import com.obvelia.app.radleybot.LocationUtils;
import com.obvelia.app.radleybot.R;
import com.obvelia.app.radleybot.alert.AlertDialogLocker;
import com.obvelia.app.radleybot.fragment.MenuLeftFragment;
import com.obvelia.app.radleybot.view.RingView;
import com.obvelia.app.radleybot.view.RingViewB;
import com.obvelia.utils.Contant;

import java.util.Arrays;
import java.util.Locale;

public class MainActivityNew extends SlidingFragmentActivity implements View.OnClickListener,
		View.OnLongClickListener {

	// parse data from car
	private byte[] rev_data;
	/**
	 * Language code of the current locale, read in initView and used there to pick text sizes and
	 * which mileage row is visible.
	 */
	private String language ;

	private final static String TAG = "MainActivityNew";
	/**
	 * Last values passed to updateTravelUI, kept so showKmMile can redraw in the saved unit on
	 * resume without waiting for a new packet.
	 */
	private float curSpeed;
	private float curStartMileage;
	private byte curCharge;
	/**
	 * Shared service taken from StartUpActivity in onCreate; every command packet, saved setting
	 * and connect or disconnect goes through it.
	 */
	BLEServiceTpad mBleService;
	/**
	 * These callbacks are static so other screens can register through the static setters without
	 * holding this activity; each stays set until replaced.
	 */
	private static CarStateCallback carStateCallback;
	private static LimitSpeedCallback limitSpeedCallback;
	private static FwInfoCallback fwInfoCallback;
	private static FWCallBack fwCallBack;

	/**
	 * Sync dialog opened by showProgressDlg; a firmware packet (0x06) closes it, and otherwise
	 * progressOverRunnale closes it after the timeout.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Runs 4000 ms after initProgressDlg posts it; dismissProgressDlg shows the failure toast only
	 * if the sync dialog is still open at that point.
	 */
	private Runnable progressOverRunnale = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "Main sync progress failed.");
			dismissProgressDlg(PROGRESS_TYPE.PROGRESS_FAILED);
		}
	};

	/**
	 * Connect dialog opened by showConnectDlg and closed when services are discovered, by the
	 * timeout below, or in onDestroy.
	 */
	private ProgressDialog connectDialog = null;
	/**
	 * Posted by showConnectDlg 10000 ms ahead and removed when services are discovered. If it runs
	 * while the dialog is still open, the connect is treated as failed: the scan is stopped and
	 * the disconnect toast shown.
	 */
	private Runnable connectRunnale = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "connectRunnale: " + mDeviceAddress + " mConnectionState: "
					+ BLEServiceTpad.mConnectionState);
			// A dialog already closed by a services-discovered event makes this runnable do
			// nothing.
			if (null != connectDialog && connectDialog.isShowing()) {
				connectDialog.dismiss();
				connectDialog = null;
				mBleService.stopScan();
				Toast.makeText(
						MainActivityNew.this,
						getResources().getString(R.string.msg_disconnect_with_car),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private String mDeviceName;
	/**
	 * Copy of mDeviceAddress used by every connect call, including reconnects after a disconnect
	 * and manual connects from the button.
	 */
	public String remote_addr_str = null;
	private String mDeviceAddress;
	/**
	 * Set true on GATT connect and on services discovered, false on disconnect. onClick sends
	 * commands only while it is true, and onDestroy disconnects only when it is true.
	 */
	private boolean mConnected = false;
	private boolean buzzerLongFlag = false;

	private ImageView img_buzzer;
	private ImageView img_led_ctl;
	private ImageView img_ble_ctl;
	private ImageView img_ble_conn;
	private ImageView img_limit_speed;
	private ImageView img_battery;
	private ImageView img_batteryb;
	private TextView tv_electricity;
	private TextView tv_trip;
	private TextView tv_setting;
	private TextView tv_yijin;
	private TextView tv_xingshi;
	private TextView tv_yijin_en;

	private TextView tv_mode_ble_ctl;
	private TextView tv_mode_buzzer;
	private TextView tv_mode_led_ctl;
	private TextView tv_mode_speed;

	private LinearLayout ll_cur_km1;
	private LinearLayout ll_cur_km2;

	private LinearLayout ll_mode_ble;
	private LinearLayout ll_mode_buzzer;
	private LinearLayout ll_mode_light;
	private LinearLayout ll_mode_speed;
	private LinearLayout ll_setting;
	private LinearLayout ll_bottom;
	private LinearLayout background;

	private ImageView img_home;

	private ImageView img_setting;

	private ImageView img_verline;
	private ImageView img_horline;

	private RingView rv_speed;
	private RingViewB rv_speed_b;

	/**
	 * Toggled by a tap on the buzzer row and set from byte 3 of the init packet: true shows
	 * sliding start, false zero start. buzzerListener also reads and writes it.
	 */
	private boolean buzzerFlag = false;

	/**
	 * Latest decoded readings; initDisplay sets them back to zero on each connect and disconnect
	 * event.
	 */
	private float speed = 0;
	private float start_mileage = 0;
	/**
	 * Mileage from the first nonzero 0x24 packet after a reset; within this class it is only
	 * logged.
	 */
	private float start_mileage_init = 0;
	/**
	 * Percentage shown beside the battery icon; initDisplay sets it to 0 before any charge packet
	 * arrives.
	 */
	private byte charge = 28;

	/**
	 * Public static so other screens can read them. SPEED is set by packet 0x64 and by the
	 * SpeedActivity result, IS_CRUISE by byte 8 of a ten-byte init packet.
	 */
	public static int SPEED = 1;
	public static int IS_CRUISE = 1;

	/**
	 * Divisor for the ring progress in updateTravelUI; any speed of 40 or more fills the ring.
	 */
	public int max_speed = 40;
	private String maxSpeed = "32";

	// bottom values
	private float bar_voltage = 0;
	/**
	 * Filled by packets 0x23, 0x52, 0x53 and 0x57, and passed together to carStateCallback by
	 * showCarStatus.
	 */
	private float gesture_angle = 0;
	private float temperature = 0;
	private float battery_voltage = 0;

	/**
	 * 0 off, 1 on; toggled by the light button and sent as the payload of command 0x50. Any init
	 * packet of seven or more bytes sets it back to 0.
	 */
	private byte bigLedValue = 0;

	/**
	 * Four firmware bytes from packet 0x06, cleared by initDisplay. A zero first byte makes the
	 * speed button request a sync instead of opening SpeedActivity.
	 */
	private byte[] fw_version = new byte[4];

	/**
	 * 0 unlocked, 1 locked; toggled by the ble button and sent with command 0x62, and also set
	 * from byte 9 of a ten-byte init packet.
	 */
	private byte lock = 0;
	/**
	 * Becomes true on the first 0x70 packet and is not reset in this class; from then on
	 * updateTravelUI draws the battery from electricity_grid (levels 1 to 5) instead of from
	 * charge.
	 */
	private boolean isNewCar = false;
	private byte electricity_grid = 0;

	Fragment leftMenuFragment;

	/**
	 * Replaces any open connect dialog with a new one that the user cannot cancel, so it stays up
	 * until services are discovered, the timeout fires or the activity is destroyed.
	 */
	private void showConnectDlg() {
		// Removing first keeps a single pending timeout, so a second call restarts the 10-second
		// wait rather than stacking two timeouts.
		mHandler.removeCallbacks(connectRunnale);
		mHandler.postDelayed(connectRunnale, 10000);
		if (null != connectDialog && connectDialog.isShowing()) {
			connectDialog.dismiss();
			connectDialog = null;
		}
		connectDialog = new ProgressDialog(MainActivityNew.this, R.style.progressDialog);
		connectDialog.setMessage(getResources().getString(R.string.tip_connecting));
		connectDialog.setCanceledOnTouchOutside(false);
		connectDialog.setCancelable(false);
		connectDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which the platform enforces by
		// throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_new);
		// Views must be bound before applyTheme, which styles them.
		initView();

		// Set before connecting; onDestroy and a manual disconnect clear it again before they call
		// disconnect.
		BLEServiceTpad.errorAutoConn = true;
		// The service comes from StartUpActivity's static field, and it must be set before
		// applyTheme, which reads car info from it on model 0.
		mBleService = StartUpActivity.mBleServiceTpad;
		applyTheme();
		final Intent intent = getIntent();
		// The launching intent is expected to carry DEVICE_NAME and DEVICE_ADDRESS string extras.
		mDeviceName = intent.getExtras().getString("DEVICE_NAME");
		mDeviceAddress = intent.getExtras().getString("DEVICE_ADDRESS");
		remote_addr_str = mDeviceAddress;
		Log.e(TAG, "name:"+mDeviceName+" addr:"+mDeviceAddress);

		Log.d(TAG, "##### mBleService: " + mBleService + " mDeviceAddress: " + mDeviceAddress
				+ " remote_addr_str: " + remote_addr_str+ " language:"+language);
		// Connect only when both an address and the service exist; the connect dialog below is
		// shown in either case.
		if (null != mDeviceAddress && null != mBleService && remote_addr_str != null) {
			mBleService.connect(remote_addr_str);
		}

		// Registered after the connect call and unregistered in onDestroy, so events are received
		// for the whole life of the activity.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		showConnectDlg();
		// Starts the location poll almost at once; locationRunnable reposts itself every 3 seconds
		// until a fix arrives.
		mHandler.postDelayed(locationRunnable, 1);
	}

	/**
	 * Builds the slide-out settings menu from MenuLeftFragment with the current fw_version, which
	 * is still all zero when applyTheme calls this from onCreate. TOUCHMODE_MARGIN opens the menu
	 * only by a swipe from the left edge.
	 */
	private void initRightView() {
		leftMenuFragment = MenuLeftFragment.newInstance(fw_version);
		setBehindContentView(R.layout.left_menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_left_menu_frame, leftMenuFragment).commit();
		// 左侧菜单框
		SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy mConnected: " + mConnected);

		// Teardown order: stop the receiver and location poll, close both dialogs, then disconnect
		// if a link is up.
		unregisterReceiver(mGattUpdateReceiver);
		mHandler.removeCallbacks(locationRunnable);
		LocationUtils.getInstance(MainActivityNew.this).removeLocationUpdatesListener();

		if (null != connectDialog && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}

		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// errorAutoConn is cleared before disconnect, as in the manual disconnect in onClick.
		if (mConnected) {
			BLEServiceTpad.errorAutoConn = false;
			mBleService.disconnect();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Re-reads the saved unit setting on every resume, so the label and values follow it
		// without a new packet.
		if (null != rv_speed_b) {
			showKmMile();
		}
	}

	/**
	 * Sets the B ring's unit hint from the saved METRIC_CHANGE flag, where the default true means
	 * km/h, then redraws with the cached values, because updateTravelUI converts speed and trip by
	 * the same flag. Only the B ring's hint changes here.
	 */
	private void showKmMile() {
		if (mBleService.getMetricInfo(BLEServiceTpad.METRIC_CHANGE, true)) {
			rv_speed_b.setmTxtHint2("km/h");
		} else {
			rv_speed_b.setmTxtHint2("mph");
		}
		updateTravelUI(curSpeed, curStartMileage, curCharge);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	/**
	 * Binds every view field, applies the asset fonts and language-based text sizes, and registers
	 * this activity as click listener for the connect button, home icon, four mode rows and
	 * settings row. It must run before applyTheme.
	 */
	private void initView() {
		background = (LinearLayout) findViewById(R.id.background);
		img_setting = (ImageView) findViewById(R.id.setting_btn);
		tv_setting = (TextView) findViewById(R.id.tv_setting);
		
		rv_speed_b = (RingViewB) findViewById(R.id.ring_b);
		rv_speed_b.setmTxtHint2("km/h");
		rv_speed_b.setProgress(0, 0);
		tv_yijin_en = (TextView) findViewById(R.id.yijin_en_txt);
		img_verline = (ImageView) findViewById(R.id.verline_img);
		img_horline = (ImageView) findViewById(R.id.iv_hor_line);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		language = getResources().getConfiguration().locale
                .getLanguage();
		img_home =  (ImageView) findViewById(R.id.img_home);
		img_home.setOnClickListener(this);
		AssetManager mgr = getAssets();//得到AssetManager
    	// Both fonts are loaded from the APK assets; Typeface.createFromAsset throws if a path is
    	// absent.
    	Typeface tf= Typeface.createFromAsset(mgr, "fonts/lanting_heijian.ttf");//根据路径得到Typeface
		Typeface tf_num= Typeface.createFromAsset(mgr, "fonts/black2.ttf");
		rv_speed = (RingView) findViewById(R.id.ring);
		rv_speed.setmTxtHint2("km/h");
		rv_speed.setProgress(0, 0);
		tv_yijin = (TextView) findViewById(R.id.yijin_txt);
		tv_xingshi = (TextView) findViewById(R.id.xingshi_txt);
        tv_yijin.setTypeface(tf);
        tv_xingshi.setTypeface(tf);
        // French and Italian get 19sp and Russian 13sp for the two labels; every other language
        // keeps the layout size.
        if(language.equals("fr")||language.equals("it")){
        	Log.e(TAG, "=== "+language+" language is detected");
        	tv_yijin.setTextSize(19);
        	tv_xingshi.setTextSize(19);
        }else if(language.equals("ru")){
        	tv_yijin.setTextSize(13);
        	tv_xingshi.setTextSize(13);
        }
        ll_cur_km1 = (LinearLayout) findViewById(R.id.ll_cur_km1);
        ll_cur_km2 = (LinearLayout) findViewById(R.id.ll_cur_km2);
		// English shows the second mileage row and hides the first; INVISIBLE keeps the hidden
		// row's space in the layout.
		if(language.equals("en")){
			ll_cur_km1.setVisibility(View.INVISIBLE);
			ll_cur_km2.setVisibility(View.VISIBLE);
		}else{
			ll_cur_km1.setVisibility(View.VISIBLE);
			ll_cur_km2.setVisibility(View.INVISIBLE);
		}
		tv_electricity = (TextView) findViewById(R.id.electricity_txt);
		tv_trip = (TextView) findViewById(R.id.trip_txt);
		tv_trip.setTypeface(tf_num);
		img_ble_conn = (ImageView) findViewById(R.id.bluetooth_btn);
		img_battery = (ImageView) findViewById(R.id.scooter_img);
		img_batteryb = (ImageView) findViewById(R.id.scooterb_img);
		img_limit_speed =(ImageView)findViewById(R.id.mode_speed); 
		img_buzzer = (ImageView) findViewById(R.id.mode_buzzer);
		img_led_ctl = (ImageView) findViewById(R.id.mode_light);
		img_ble_ctl = (ImageView) findViewById(R.id.mode_ble);

		ll_mode_speed = (LinearLayout) findViewById(R.id.ll_mode_speed);
		ll_mode_buzzer = (LinearLayout) findViewById(R.id.ll_mode_buzzer);
		ll_mode_light = (LinearLayout) findViewById(R.id.ll_mode_light);
		ll_mode_ble = (LinearLayout) findViewById(R.id.ll_mode_ble);
		
		tv_mode_speed = (TextView)findViewById(R.id.tv_mode_speed);
		tv_mode_buzzer = (TextView) findViewById(R.id.tv_mode_buzzer);
		tv_mode_led_ctl = (TextView) findViewById(R.id.tv_mode_light);
		tv_mode_ble_ctl = (TextView) findViewById(R.id.tv_mode_ble);

		ll_setting = (LinearLayout) findViewById(R.id.ll_setting);

		img_ble_conn.setOnClickListener(this);

		ll_mode_speed.setOnClickListener(this);
		ll_mode_buzzer.setOnClickListener(this);

		ll_mode_light.setOnClickListener(this);
		ll_mode_ble.setOnClickListener(this);

		ll_setting.setOnClickListener(this);

	}

	/**
	 * Styles every themed view for Contant.CAR_MODEL: model 0 uses the _b drawables, the B ring,
	 * colour 3E3A39 text and the lock and start-mode icons; any other model uses the plain
	 * drawables, the plain ring and white or red text. The side menu is built first.
	 */
	private void applyTheme() {
		initRightView();
		if (Contant.CAR_MODEL == 0) {
			// Logs the saved LOCK setting only; the icons below are chosen from the field lock,
			// not from this value.
			Log.e(TAG, mBleService.getCarInfo(BLEServiceTpad.LOCK));
			background.setBackground(getResources().getDrawable(R.drawable.bg_b));
			img_setting.setBackgroundResource(R.drawable.setting_b);
			img_batteryb.setVisibility(View.VISIBLE);
			img_battery.setVisibility(View.GONE);
			tv_setting.setTextColor(getResources().getColor(R.color.color_3E3A39));
			rv_speed_b.setVisibility(View.VISIBLE);
			rv_speed.setVisibility(View.GONE);
			tv_electricity.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_yijin.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_xingshi.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_yijin_en.setTextColor(getResources().getColor(R.color.color_3E3A39));
			img_verline.setBackgroundResource(R.drawable.ver_line_b);
			tv_trip.setTextColor(getResources().getColor(R.color.color_3E3A39));
			img_horline.setBackgroundResource(R.drawable.hor_line_b);
			img_limit_speed.setBackgroundResource(R.drawable.speed1);
			tv_mode_speed.setTextColor(getResources().getColor(R.color.color_3E3A39));
			img_buzzer.setBackgroundResource(R.drawable.zero_start);
			tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
			tv_mode_buzzer.setText(getResources().getString(R.string.zero_start));
			// lock and bigLedValue still hold their initial 0 here, because applyTheme runs once
			// in onCreate before any packet.
			if (lock == 0) {
				img_ble_ctl.setBackgroundResource(R.drawable.unlock);
				tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
				tv_mode_ble_ctl.setText(R.string.main_bottom4);
			} else {
				img_ble_ctl.setBackgroundResource(R.drawable.lock);
				tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
				tv_mode_ble_ctl.setText(R.string.main_bottom5);
			}
			if (bigLedValue == 0) {
				img_led_ctl.setBackgroundResource(R.drawable.mode_light_b_off);
				tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
			} else {
				img_led_ctl.setBackgroundResource(R.drawable.mode_light_b_on);
				tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
			}
			ll_bottom.setBackgroundColor(getResources().getColor(R.color.color_test));

			// mConnected is still false when this runs from onCreate, so the disconnected icon is
			// chosen; updateConnectionState swaps it later.
			if (mConnected) {
				img_ble_conn.setImageResource(R.drawable.ble_connect_b);
			} else {
				img_ble_conn.setImageResource(R.drawable.ble_disconnect_b);
			}

		} else {
			background.setBackground(getResources().getDrawable(R.drawable.bg));
			img_setting.setBackgroundResource(R.drawable.setting);
			img_battery.setVisibility(View.VISIBLE);
			img_batteryb.setVisibility(View.GONE);
			tv_setting.setTextColor(getResources().getColor(R.color.white));
			rv_speed_b.setVisibility(View.GONE);
			rv_speed.setVisibility(View.VISIBLE);
			tv_electricity.setTextColor(getResources().getColor(R.color.white));
			tv_yijin.setTextColor(getResources().getColor(R.color.white));
			tv_xingshi.setTextColor(getResources().getColor(R.color.white));
			tv_yijin_en.setTextColor(getResources().getColor(R.color.white));
			img_verline.setBackgroundResource(R.drawable.ver_line);
			tv_trip.setTextColor(getResources().getColor(R.color.white));
			img_horline.setBackgroundResource(R.drawable.hor_line);
			img_limit_speed.setBackgroundResource(R.drawable.mode_limit_speed_off);
			tv_mode_speed.setTextColor(getResources().getColor(R.color.white));
			img_buzzer.setBackgroundResource(R.drawable.start);
			tv_mode_buzzer.setTextColor(getResources().getColor(R.color.bg_red));
			tv_mode_buzzer.setText(getResources().getString(R.string.kart_mode));
			img_ble_ctl.setBackgroundResource(R.drawable.mode_ble_ctrl_off);
			tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
			if (bigLedValue == 0) {
				img_led_ctl.setBackgroundResource(R.drawable.mode_light_off);
				tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
			} else {
				img_led_ctl.setBackgroundResource(R.drawable.mode_light_on);
				tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.bg_red));
			}
			ll_bottom.setBackgroundColor(getResources().getColor(R.color.color_80ffffff));
			if (mConnected) {
				img_ble_conn.setImageResource(R.drawable.ble_connect);
			} else {
				img_ble_conn.setImageResource(R.drawable.ble_disconnect);
			}
		}
	}

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The action strings compared here must match those in makeGattUpdateIntentFilter and
			// those the service broadcasts.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.d(TAG, "ACTION_GATT_CONNECTED mConnectionState: " + BLEServiceTpad.mConnectionState);
				mConnected = true;
				// initDisplay clears speed, mileage, charge and fw_version so no values from a
				// previous link stay on screen.
				initDisplay();
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d(TAG, "ACTION_GATT_DISCONNECTED");
				mConnected = false;
				updateConnectionState(R.string.disconnected);
				Toast.makeText(MainActivityNew.this,
						getResources().getString(R.string.msg_disconnect_with_car),
						Toast.LENGTH_SHORT).show();
				initDisplay();
				// When the service's autoConnectMain flag is set, a disconnect starts a new
				// connect with a fresh dialog and 10-second timeout.
				if (BLEServiceTpad.autoConnectMain) {
					showConnectDlg();
					mBleService.connect(remote_addr_str);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED  mConnectionState: "
						+ BLEServiceTpad.mConnectionState);
				// Services discovered is the event that ends the connect wait: the timeout is
				// cancelled, and only if the connect dialog was still open does the sync dialog
				// start.
				mConnected = true;
				updateConnectionState(R.string.connected);
				mHandler.removeCallbacks(connectRunnale);
				if (null != connectDialog && connectDialog.isShowing()) {
					connectDialog.dismiss();
					connectDialog = null;
					initProgressDlg();
				}
				Toast.makeText(MainActivityNew.this,
						getResources().getString(R.string.msg_connected_to_car),
						Toast.LENGTH_SHORT).show();
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				rev_data = intent
						.getByteArrayExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA");
				Log.e(TAG,
						"Data = "
								+ BleUtil.bytesToHexString(rev_data)
								+ "");

				// Empty packets are dropped here, which lets processData read byte 0 without a
				// length check.
				if (rev_data.length > 0) {
					if (processData(rev_data)) {
						Log.e(TAG, "Invalid Data");
					} else {
						Log.d(TAG, "Data Process OK");
					}
				}
			}
		}
	};

	/**
	 * Called by AlertDialogLocker with the user's choice; sends command 0x4b with payload 1 to
	 * lock and 0 otherwise.
	 */
	private AlertDialogLocker.LockerListener lockerListener = new AlertDialogLocker.LockerListener() {

		@Override
		public void lockerListener(boolean isLock) {
			int isLockInt = 0;
			if (isLock) {
				isLockInt = 0x1;
				Log.d(TAG, "lock the car now");
			} else {
				Log.d(TAG, "Don't lock the car");
			}
			mBleService.sendCtlPkt((byte) 0x4b, (byte) isLockInt);
		}
	};

	// buzzer sounds while the view is held down
	private View.OnTouchListener buzzerListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Sends 0x5c with 1 on press and 0 on release. buzzerFlag keeps repeated ACTION_DOWN
			// events from sending twice, and returning false leaves the event to the view's own
			// click handling.
			if (action == MotionEvent.ACTION_UP) {
				Log.d(TAG, "== buzzer is up");
				if (buzzerFlag) {
					mBleService.sendCtlPkt((byte) 0x5c, (byte) 0);
					buzzerFlag = false;
					img_buzzer.setBackgroundResource(R.drawable.mode_buzzer_on);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_buzzer.setText(R.string.buzzer);
				}
			} else if (action == MotionEvent.ACTION_DOWN && !buzzerFlag) {
				mBleService.sendCtlPkt((byte) 0x5c, (byte) 1);
				buzzerFlag = true;
				img_buzzer.setBackgroundResource(R.drawable.mode_buzzer_off);
				tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
				tv_mode_buzzer.setText(R.string.buzzer);
			}
			return false;
		}
	};

	/**
	 * Parses one packet from the car. Byte 0 is the command and the remaining bytes are its
	 * payload. Every path returns false. Cases that read rev_data[1] need a packet of at least two
	 * bytes, because the receiver only screens out empty packets; charge and error packets shorter
	 * than that are skipped.
	 */
	private boolean processData(byte[] rev_data) {

		byte data_cmd = rev_data[0];
		byte[] value = new byte[4]; // float sent from the car
		// Bytes 1 to 4 are copied only when the packet has at least five bytes. Shorter packets
		// leave value all zero, so the float cases then decode zeros instead of failing.
		if (rev_data.length >= 5) {
			System.arraycopy(rev_data, 1, value, 0, 4);
		}

		switch (data_cmd) {
		// Speed packet: bytes 1 to 4 are decoded as a float by BleUtil.combineByte_float and drawn
		// with the cached mileage and charge.
		case (byte) 0x21:
			speed = BleUtil.combineByte_float(value);
			updateTravelUI(speed, start_mileage, charge);
			Log.i(TAG, "Speed = " + speed);
			break;
		// Charge packet: byte 1 is shown directly as the percentage and decides the battery icon
		// for cars that have sent no 0x70 packet.
		case (byte) 0x22:
			if (rev_data.length < 2)
				break;
			charge = rev_data[1];

			Log.e(TAG, "Charge = " + charge);
			updateTravelUI(speed, start_mileage, charge);
			break;
		case (byte) 0x24:
			float mile;
			float reading = BleUtil.combineByte_float(value);
			// Readings under 0.005 are shown as zero, so a reading of -0.01 displays 0.00km rather
			// than -0.01km.
			if (reading < 0.005) {
				mile = 0;
			} else {
				mile = reading;
			}
			start_mileage = mile;
			updateTravelUI(speed, start_mileage, charge);
			// Keeps the first nonzero mileage after initDisplay; zero readings leave it at 0, so
			// the next nonzero one sets it.
			if (0 == start_mileage_init) {
				start_mileage_init = start_mileage;
			}
			Log.e(TAG, "reading: " + reading + "  start mileage: " + start_mileage + " start_mileage_init:" + start_mileage_init);
			break;

		// Init packet. Like the acknowledgement cases below it calls removeCallbacks on the
		// service, then sends command 0x05 and stores the settings by length: five bytes carry
		// limit, sport, start mode and bar sensitivity, seven add mode and angle, eight add
		// location, ten add cruise and lock.
		case (byte) 0x4f:
			Log.i(TAG, "get init data ok");
			mBleService.removeCallbacks();
			mBleService.sendCtlPkt((byte) 0x05);
			if (rev_data.length >= 5) {
				// [1] limit speed
				// [2] sport mode
				// [3] start mode
				// [4] operation bar sensitivity
				mBleService.saveCarInfo(BLEServiceTpad.LIMIT_SPEED, "" + rev_data[1]);
				mBleService.saveCarInfo(BLEServiceTpad.SPORT_MODE, "" + rev_data[2]);
				// Byte 3 (start mode) is not saved through the service; it only sets buzzerFlag
				// and the start-mode icon below.
				mBleService.saveCarInfo(BLEServiceTpad.OPERATION_BAR, "" + rev_data[4]);

				// Limit levels 1 to 3 choose an icon; any other value leaves the current icon
				// unchanged.
				if(rev_data[1]==1){
					img_limit_speed.setBackgroundResource(R.drawable.speed1);
				}else if(rev_data[1]==2){
					img_limit_speed.setBackgroundResource(R.drawable.speed2);
				}else if(rev_data[1]==3){
					img_limit_speed.setBackgroundResource(R.drawable.speed3);
				}
				tv_mode_speed.setTextColor(getResources().getColor(R.color.color_3E3A39));
				
				if (0 == rev_data[3]) {
					buzzerFlag = false;
					img_buzzer.setBackgroundResource(R.drawable.zero_start);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_buzzer.setText(R.string.zero_start);
				} else {
					buzzerFlag = true;
					img_buzzer.setBackgroundResource(R.drawable.sliding_start);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_buzzer.setText(R.string.sliding_start);
				}

				if (rev_data.length >= 7) {
					// adult / child mode
					mBleService.saveCarInfo(BLEServiceTpad.ADULT_CHILD_MODE, "" + rev_data[5]);
					bigLedValue = 0; // indicator led is default off
					// Byte 5 equal to 2 stores imperial units and any other value metric;
					// showKmMile then redraws at once in the new unit.
					if (0x02 == rev_data[5]) {
						mBleService.saveMetricInfo(BLEServiceTpad.METRIC_CHANGE, false);
					} else {
						mBleService.saveMetricInfo(BLEServiceTpad.METRIC_CHANGE, true);
					}
					showKmMile();

					mBleService.saveCarInfo(BLEServiceTpad.ANGLE_SET, "" + rev_data[6]);

					// Eight and ten bytes are the only longer lengths handled, so a nine-byte
					// packet stores nothing past byte 6.
					if (8 == rev_data.length) {
						mBleService.saveCarInfo(BLEServiceTpad.LOCATION, "" + rev_data[7]);

					} else if (rev_data.length == 10) {
						if (rev_data[8] == 0) {
							IS_CRUISE = 0;
						} else {
							IS_CRUISE = 1;
						}

						// Lock values other than 0 and 1 leave lock and its icon unchanged.
						if (rev_data[9] == 0x01) {
							lock = 0x01;
							img_ble_ctl.setBackgroundResource(R.drawable.lock);
							tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
							tv_mode_ble_ctl.setText(R.string.main_bottom5);
						} else if (rev_data[9] == 0x00) {
							lock = 0x00;
							img_ble_ctl.setBackgroundResource(R.drawable.unlock);
							tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
							tv_mode_ble_ctl.setText(R.string.main_bottom4);
						}
					}

				}

			} else {
				Log.d(TAG, "init data is invalid.");
			}
			break;
		// Acknowledgement cases: each only logs and calls removeCallbacks on the service.
		case (byte) 0x44:
			Log.i(TAG, "limit Speed mode set ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x46:
			Log.i(TAG, "sport mode set ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x4d:
			Log.i(TAG, "bar sensitivity set ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x51:
			Log.i(TAG, "driver mode switch set ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x56:
			Log.i(TAG, "get rest angle ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x59:
			Log.i(TAG, "get car status ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x5b:
			Log.i(TAG, "get location data ok");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x5d:
			Log.i(TAG, "get buzzer response");
			mBleService.removeCallbacks();
			break;
		case (byte) 0x61:
			Log.i(TAG, "get car voltage response");
			mBleService.removeCallbacks();
			// Byte 1 goes to the voltage callback registered through setLimitSpeedCallback, when
			// one is set.
			if (null != limitSpeedCallback) {
				limitSpeedCallback.showVoltage(rev_data[1]);
			}
			break;
		// Battery-level packet: byte 1 is a level from 1 to 5, and once this arrives
		// updateTravelUI uses it instead of charge.
		case (byte) 0x70:
			isNewCar = true;
			electricity_grid =  rev_data[1];
			updateTravelUI(speed, start_mileage, charge);
			break;

		// Status packets: each stores one float, then showCarStatus pushes all four status values
		// to carStateCallback.
		case (byte) 0x23: // car temperature
			temperature = BleUtil.combineByte_float(value);
			Log.e(TAG, "temperature = " + temperature + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;
		case (byte) 0x52: // battery voltage
			battery_voltage = BleUtil.combineByte_float(value);
			Log.e(TAG, "battery_voltage = " + battery_voltage + " carStateCallback: "+ carStateCallback);
			showCarStatus();
			break;
		case (byte) 0x53: // angle of operation bar
			gesture_angle = BleUtil.combineByte_float(value);
			Log.e(TAG, "gesture_angle = " + gesture_angle + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;
		case (byte) 0x57: // voltage of operation bar
			bar_voltage = BleUtil.combineByte_float(value);
			Log.e(TAG, "bar_voltage = " + bar_voltage + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;

		// Byte 1 is an error code; showErrorInfo turns codes 1 to 11 into a toast.
		case (byte) 0x25: // car error code
			if (rev_data.length < 2)
				break;
			Log.e(TAG, "car error = " + rev_data[1]);
			showErrorInfo(rev_data[1]);
			break;
		// Firmware packet: stores the version, passes it to fwInfoCallback, closes the sync dialog
		// and saves the version's first byte through the service.
		case (byte) 0x06: // firmware version
			Log.i(TAG, "get fw version " + BleUtil.byte2HexStr(value));
			mBleService.removeCallbacks();
			// A packet shorter than five bytes gives zeros. fw_version[0] becomes nonzero only from
			// this copy, and the speed button depends on that.
			System.arraycopy(value, 0, fw_version, 0, 4);
			// fwInfoCallback has to be registered before a firmware packet arrives, since it is
			// called here without a null check.
			fwInfoCallback.updateFwInfo(mDeviceAddress, fw_version);
			if (null != progressDialog && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Toast.makeText(MainActivityNew.this,
					getResources().getString(R.string.tip_sync_info_ok), Toast.LENGTH_SHORT)
					.show();
			mBleService.saveCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT, false);
			mBleService.saveFWInfo(fw_version[0]);
			break;

		// Shows a fixed toast when the car confirms the balance point setting.
		case (byte) 0x49: // balance point set
			Toast.makeText(getApplicationContext(),
					"\u5e73\u8861\u70b9\u8bbe\u7f6e\u5b8c\u6bd5, \u8bf7\u91cd\u542f\u5c0f\u8f66",
					Toast.LENGTH_SHORT).show();
			break;

		// Further acknowledgements that only call removeCallbacks on the service.
		case (byte) 0x63:
			mBleService.removeCallbacks();
			break;
		case (byte) 0x67:
			mBleService.removeCallbacks();
			break;	
		case (byte) 0x69:
			mBleService.removeCallbacks();
			break;
		case (byte) 0x71:
			mBleService.removeCallbacks();
			break;
		case (byte) 0x72:
			mBleService.removeCallbacks();
			break;	

		// Speed-level report from the car: it is answered at once with sendSpeed(0x65), then byte
		// 1 becomes SPEED and picks the icon the same way the init packet does.
		case (byte) 0x64:
			mBleService.sendSpeed((byte) 0x65);
			SPEED = rev_data[1];
			if(rev_data[1]==1){
				img_limit_speed.setBackgroundResource(R.drawable.speed1);
			}else if(rev_data[1]==2){
				img_limit_speed.setBackgroundResource(R.drawable.speed2);
			}else if(rev_data[1]==3){
				img_limit_speed.setBackgroundResource(R.drawable.speed3);
			}
			tv_mode_speed.setTextColor(getResources().getColor(R.color.color_3E3A39));
			break;
		// Unknown commands are only logged; processData still returns false.
		default:
			Log.e(TAG, "UnKnown Data");
		}

		return false;
	}

	/**
	 * Sends all four status values to the registered callback, including any not yet received,
	 * which are still 0; with no callback nothing happens.
	 */
	public void showCarStatus() {
		if (null != carStateCallback) {
			carStateCallback.showMessage(temperature, bar_voltage, gesture_angle, battery_voltage);
		}
	}

	/**
	 * Maps codes 1 to 11 to the tip_error strings; any other code leaves the empty string, which
	 * is still passed to toast.
	 */
	public void showErrorInfo(byte data) {
		String strErrorInfo = "";
		switch (data) {
		case 0x01:
			strErrorInfo = getResources().getString(R.string.tip_error1);
			break;
		case 0x02:
			strErrorInfo = getResources().getString(R.string.tip_error2);
			break;
		case 0x03:
			strErrorInfo = getResources().getString(R.string.tip_error3);
			break;
		case 0x04:
			strErrorInfo = getResources().getString(R.string.tip_error4);
			break;
		case 0x05:
			strErrorInfo = getResources().getString(R.string.tip_error5);
			break;
		case 0x06:
			strErrorInfo = getResources().getString(R.string.tip_error6);
			break;
		case 0x07:
			strErrorInfo = getResources().getString(R.string.tip_error7);
			break;
		case 0x08:
			strErrorInfo = getResources().getString(R.string.tip_error8);
			break;
		case 0x09:
			strErrorInfo = getResources().getString(R.string.tip_error9);
			break;
		case 0x0A:
			strErrorInfo = getResources().getString(R.string.tip_error10);
			break;
		case 0x0B:
			strErrorInfo = getResources().getString(R.string.tip_error11);
			break;
		default:
			break;
		}
		toast(strErrorInfo, Toast.LENGTH_SHORT);
	}

	/**
	 * Caches its arguments for showKmMile, then draws speed on both rings, the trip text, the
	 * battery icon and the percentage in the saved unit. Both rings are updated whichever one is
	 * visible.
	 */
	private void updateTravelUI(float speed, float start_mileage, byte charge) {
		// Negative speed is clamped to 0 before it is cached and drawn.
		if (speed < 0) {
			speed = 0;
		}
		curSpeed = speed;
		curStartMileage = start_mileage;
		curCharge = charge;

		boolean isMetric = mBleService.getMetricInfo(BLEServiceTpad.METRIC_CHANGE, true);
		String strTrip;
		// The cast applies to speed alone, so fractions are dropped before scaling: speed 20.7
		// with max_speed 40 gives 20*100/40 = 50, and speed 55 gives 137, which is capped at 100
		// below.
		int pro = (int) speed * 100 / max_speed;

		if (pro>100){
			Log.e(TAG, "progress: " + 100);
			pro=100;
		}
		

		// Ring progress always comes from the km/h value; only the number shown and the trip text
		// are converted.
		if (isMetric) {
			strTrip = String.format(Locale.US, "%.02fkm", start_mileage);

			rv_speed.setProgress(pro, (int) speed);
			rv_speed_b.setProgress(pro, (int) speed);
		} else {
			// km to mile
			strTrip = String.format(Locale.US, "%.02fmile", start_mileage * 0.6214f);

			// Example: 50 km/h shows (int)(50*0.6214) = 31, and a trip of 10 km shows 6.21mile.
			rv_speed.setProgress(pro, (int) (speed * 0.6214f));
			rv_speed_b.setProgress(pro, (int) (speed * 0.6214f));
		}
		strTrip = strTrip.replace(",", ".");
		tv_trip.setText(strTrip);
		// New cars set the image of the B battery icon by level, and levels outside 1 to 5 keep
		// the previous image; older cars set the background of both battery icons.
		if(isNewCar){
			if(electricity_grid == 1){
				img_batteryb.setImageResource(R.drawable.battery_20);
			}else if(electricity_grid == 2){
				img_batteryb.setImageResource(R.drawable.battery_40);
			}else if(electricity_grid == 3){
				img_batteryb.setImageResource(R.drawable.battery_60);
			}else if(electricity_grid == 4){
				img_batteryb.setImageResource(R.drawable.battery_80);
			}else if(electricity_grid == 5){
				img_batteryb.setImageResource(R.drawable.battery_100);
			}
		}else{
			// Thresholds: above 90 shows full, 71 to 90 the 80 icon, 51 to 70 the 60, 31 to 50 the
			// 40, 9 to 30 the 20, and 8 or less empty; charge 75 picks the 80 icons.
			if(charge>90){
	    		img_batteryb.setBackgroundResource(R.drawable.battery_100);
	    		img_battery.setBackgroundResource(R.drawable.k_battery100);
	    	}else if(charge>70){
	    		img_batteryb.setBackgroundResource(R.drawable.battery_80);
	    		img_battery.setBackgroundResource(R.drawable.k_battery80);
	    	}else if(charge>50){
	    		img_batteryb.setBackgroundResource(R.drawable.battery_60);
	    		img_battery.setBackgroundResource(R.drawable.k_battery60);
	    	}else if(charge>30){
	    		img_batteryb.setBackgroundResource(R.drawable.battery_40);
	    		img_battery.setBackgroundResource(R.drawable.k_battery40);
	    	}else if(charge>8){
	    		img_batteryb.setBackgroundResource(R.drawable.battery_20);
	    		img_battery.setBackgroundResource(R.drawable.k_battery20);
	    	}else{
	    		img_batteryb.setBackgroundResource(R.drawable.battery_0);
	    		img_battery.setBackgroundResource(R.drawable.k_battery0);
	    	}
		}
		tv_electricity.setText(String.format("%d%%", charge));
	}

	/**
	 * Redraws one mode button as on (set true) or off with the drawables and colours of the
	 * current CAR_MODEL; it changes no fields and sends nothing. Unknown ids do nothing.
	 */
	private void updateModeUI(int resId, Boolean set) {
		switch (resId) {		
		case R.id.ll_mode_speed:
			if (set) {
				if (Contant.CAR_MODEL == 0) {
					img_limit_speed.setBackgroundResource(R.drawable.mode_limit_speed_b_on);
					tv_mode_speed.setTextColor(getResources().getColor(R.color.color_3E3A39));
				}else{
					img_limit_speed.setBackgroundResource(R.drawable.mode_limit_speed_on);
					tv_mode_speed.setTextColor(getResources().getColor(R.color.bg_red));
				}			
			} else {
				if (Contant.CAR_MODEL == 0) {
					img_limit_speed.setBackgroundResource(R.drawable.mode_limit_speed_b_off);
					tv_mode_speed.setTextColor(getResources().getColor(R.color.color_3E3A39));
				}else{
					img_limit_speed.setBackgroundResource(R.drawable.mode_limit_speed_off);
					tv_mode_speed.setTextColor(getResources().getColor(R.color.white));
				}
			}
			break;
		case R.id.ll_mode_buzzer:
			if (set) {
				if (Contant.CAR_MODEL == 0) {
					img_buzzer.setBackgroundResource(R.drawable.mode_buzzer_off);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
				} else {
					img_buzzer.setBackgroundResource(R.drawable.mode_buzzer_on);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.bg_red));
				}
			} else {
				if (Contant.CAR_MODEL == 0) {
					img_buzzer.setBackgroundResource(R.drawable.mode_buzzer_on);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
				} else {
					img_buzzer.setBackgroundResource(R.drawable.mode_buzzer_on);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.white));
				}
			}
			
			break;
		case R.id.ll_mode_light:
			if (set) {
				if (Contant.CAR_MODEL == 0) {
					img_led_ctl.setBackgroundResource(R.drawable.mode_light_b_on);
					tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
				} else {
					img_led_ctl.setBackgroundResource(R.drawable.mode_light_on);
					tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.bg_red));
				}
			} else {
				img_led_ctl.setBackgroundResource(Contant.CAR_MODEL == 0 ? R.drawable.mode_light_b_off : R.drawable.mode_light_off);
				tv_mode_led_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
			}
			break;
		case R.id.ll_mode_ble:
			if (set) {
				if (Contant.CAR_MODEL == 0) {
					img_ble_ctl.setBackgroundResource(R.drawable.lock);
					tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_ble_ctl.setText(R.string.main_bottom5);
				} else {
					img_ble_ctl.setBackgroundResource(R.drawable.mode_ble_ctl_on);
					tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.bg_red));
				}
			} else {
				if (Contant.CAR_MODEL == 0) {
					img_ble_ctl.setBackgroundResource(R.drawable.unlock);
					tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_ble_ctl.setText(R.string.main_bottom4);
				} else {
					img_ble_ctl.setBackgroundResource(R.drawable.mode_ble_ctrl_off);
					tv_mode_ble_ctl.setTextColor(getResources().getColor(R.color.color_3E3A39));
				}
			}
			break;
		default:

			break;
		}
	}

	/**
	 * Swaps the connect icon for the connected or disconnected string id on the UI thread; any
	 * other id changes nothing.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resourceId == R.string.connected) {
					if (Contant.CAR_MODEL == 0) {
						img_ble_conn.setImageResource(R.drawable.ble_connect_b);
					}else{
						img_ble_conn.setImageResource(R.drawable.ble_connect);
					}
				} else if (resourceId == R.string.disconnected) {
					if (Contant.CAR_MODEL == 0) {
						img_ble_conn.setImageResource(R.drawable.ble_disconnect_b);
					}else{
						img_ble_conn.setImageResource(R.drawable.ble_disconnect);
					}
				}
			}
		});
	}

	/**
	 * Replaces any earlier callback; passing null stops status updates, since showCarStatus checks
	 * for null.
	 */
	public static void setCarCallback(CarStateCallback callback) {
		carStateCallback = callback;
	}

	public static void setFwInfoCallback(FwInfoCallback callback) {
		fwInfoCallback = callback;
	}

	/**
	 * The callback receives byte 1 of packet 0x61.
	 */
	public static void setLimitSpeedCallback(LimitSpeedCallback callback) {
		limitSpeedCallback = callback;
	}

	public static void setFWCallBack(FWCallBack callback) {
		fwCallBack = callback;
	}

	/**
	 * Check order: a valid module first; the settings row and home icon work without a link; every
	 * other button needs mConnected and a ready service. With no link, only the connect button
	 * does anything.
	 */
	@Override
	public void onClick(View view) {

		if (!BLEServiceTpad.is_bt_vaild) {
			Toast.makeText(this, "The bluetooth module is invalid.", Toast.LENGTH_LONG).show();
			return;
		}
		if(R.id.ll_setting == view.getId()) {
			Log.d(TAG, "Setting menu is pressed");
			getSlidingMenu().showMenu();
			return;
		}
		
		// show total mileage
		if (R.id.img_home == view.getId()) {
			Log.d(TAG, "total mail: " + mBleService.getCarInfo(BLEServiceTpad.TOTAL_MAIL));
				Toast.makeText(this, mBleService.getCarInfo(BLEServiceTpad.TOTAL_MAIL), Toast.LENGTH_SHORT).show();
			
		}

		if (mConnected) {
			// Until the service sets mBleReady, taps while connected are ignored.
			if (!BLEServiceTpad.mBleReady) {
				Log.d(TAG, "Haven't discover service, please wait.");
				return;
			}
			
			switch (view.getId()) {
			case R.id.bluetooth_btn:
				// disconnect car active or reconnect
				if (mConnected) {
					Log.e(TAG, "manual disconnect remote device mConnectionState: "
							+ BLEServiceTpad.mConnectionState);
					// Disconnects only in connection state 2, clearing errorAutoConn first as
					// onDestroy does.
					if (2 == BLEServiceTpad.mConnectionState) {
						BLEServiceTpad.errorAutoConn = false;
						mBleService.disconnect();
					}
				} else {
					Log.d(TAG, "manual connect device.");
					showConnectDlg();
					BLEServiceTpad.errorAutoConn = true;
					mBleService.connect(remote_addr_str);
				}
				break;
			case R.id.ll_mode_buzzer:
				// Each tap toggles start mode: 0x66 with 1 for sliding start and 0 for zero start,
				// with buzzerFlag recording which.
				if (!buzzerFlag) {
					mBleService.sendCtlPkt((byte) 0x66, (byte) 1);
					buzzerFlag = true;
					img_buzzer.setBackgroundResource(R.drawable.sliding_start);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_buzzer.setText(R.string.sliding_start);
				} else {
					mBleService.sendCtlPkt((byte) 0x66, (byte) 0);
					buzzerFlag = false;
					img_buzzer.setBackgroundResource(R.drawable.zero_start);
					tv_mode_buzzer.setTextColor(getResources().getColor(R.color.color_3E3A39));
					tv_mode_buzzer.setText(R.string.zero_start);
				}
				break;
			case R.id.ll_mode_light:
				Log.d(TAG, "mode buzzer is pressed, value: " + bigLedValue);
				if (bigLedValue == 0) {
					bigLedValue = 0x01;
					updateModeUI(R.id.ll_mode_light, true);
				} else {
					bigLedValue = 0x00;
					updateModeUI(R.id.ll_mode_light, false);
				}
				mBleService.sendCtlPkt((byte) 0x50, bigLedValue);
				break;
			case R.id.ll_mode_speed:
				// Without a firmware version this asks the car again with 0x05 and opens the sync
				// dialog; with one it opens SpeedActivity with request code 1, handled in
				// onActivityResult.
				if(fw_version[0]==0){
					mBleService.removeCallbacks();
					mBleService.sendCtlPkt((byte) 0x05);
					initProgressDlg();
				}else{
					Intent intent_speed = new Intent(MainActivityNew.this,
							SpeedActivity.class);
					startActivityForResult(intent_speed, 1);
				}
				
				break;
			case R.id.ll_mode_ble:
				Log.d(TAG, "mode ble ctl is pressed");
				// A lock value other than 0 or 1 is sent unchanged with no icon update.
				if (lock == 0x00) {
					lock = 0x01;
					updateModeUI(R.id.ll_mode_ble, true);
				} else if (lock == 0x01) {
					lock = 0x00;
					updateModeUI(R.id.ll_mode_ble, false);
				}

				mBleService.sendCtlPkt((byte) 0x62, lock);
				Log.e(TAG, "lock:" + lock + mBleService.getCarInfo(BLEServiceTpad.LOCK));

				break;
			case R.id.locker_main:
				Log.e("TAG", "locker");
				AlertDialogLocker dialogLocker = new AlertDialogLocker(this, lockerListener);
				dialogLocker.getLockerBuilder().show();
				break;

			default:
				break;
			}
		} else {
			// With no link, the connect button connects only from state 0, so taps during a
			// connect attempt do not start a second one.
			if (R.id.bluetooth_btn == view.getId()) {
				Log.d(TAG, "manual connect device.");
				// 0: disconnected
				if (BLEServiceTpad.mConnectionState == 0) {
					Log.d(TAG, "start to conect...");
					showConnectDlg();
					BLEServiceTpad.errorAutoConn = true;
					mBleService.connect(remote_addr_str);
				} else {
					Log.d(TAG, "apk is connecting, don't connect again...");
				}
			} else {
				Toast.makeText(MainActivityNew.this,
						getResources().getString(R.string.msg_connect_first), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * While connected, restarts the 4-second sync timeout and opens a new sync dialog; otherwise
	 * cancels the timeout and closes any open dialog without a toast.
	 */
	private void initProgressDlg() {
		if (mConnected) {
			mHandler.removeCallbacks(progressOverRunnale);
			mHandler.postDelayed(progressOverRunnale, 4000);
			showProgressDlg();
		} else {
			mHandler.removeCallbacks(progressOverRunnale);
			dismissProgressDlg(PROGRESS_TYPE.PROGRESS_NONE);
		}
	}

	private void showProgressDlg() {
		progressDialog = new ProgressDialog(MainActivityNew.this, R.style.progressDialog);
		progressDialog.setMessage(getResources().getString(R.string.tip_sync_info_doing));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Only PROGRESS_FAILED produces a toast in dismissProgressDlg; the other values just close the
	 * dialog.
	 */
	private enum PROGRESS_TYPE {
		PROGRESS_NONE, PROGRESS_FAILED, PROGRESS_OK
	}

	private void dismissProgressDlg(PROGRESS_TYPE ret) {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			if (PROGRESS_TYPE.PROGRESS_FAILED == ret) {
				Toast.makeText(this, getResources().getString(R.string.tip_sync_info_failed),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void toast(String msg) {
		BleUtil.toast(msg);
	}

	public void toast(String msg, int duration) {
		BleUtil.toast(msg, duration);
	}

	/**
	 * A long press on the buzzer row draws the buzzer on and sends 0x5c with 1; returning false
	 * does not consume the event, so the click on release still reaches onClick.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (R.id.ll_mode_buzzer == v.getId()) {
			Log.d(TAG, "== buzzer is long pressed.");
			buzzerLongFlag = true;
			updateModeUI(R.id.ll_mode_buzzer, true);
			mBleService.sendCtlPkt((byte) 0x5c, (byte) 1);
		}
		return false;
	}

	/**
	 * Clears the cached readings and redraws them at zero, then clears fw_version so the speed
	 * button requests a new sync.
	 */
	private void initDisplay() {
		speed = 0;
		start_mileage = 0;
		start_mileage_init = 0;
		charge = 0;

		updateTravelUI(speed, start_mileage, charge);
		Arrays.fill(fw_version, (byte) 0x00);
	}

	/**
	 * Must list the same four action strings the receiver compares in onReceive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Static, so every instance of this activity posts its timeouts and location polls to the same
	 * Handler.
	 */
	private static Handler mHandler = new Handler();
	Runnable locationRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "locationRunnable");
			// Once a location arrives it is handed to the service and updates stop; with no
			// service the location is dropped and the poll also ends, since nothing reposts it.
			Location location = LocationUtils.getInstance(MainActivityNew.this).showLocation();
			if (null != location) {
				if (null != mBleService) {
					mBleService.setLocation(location);
					LocationUtils.getInstance(MainActivityNew.this).removeLocationUpdatesListener();
				}
			} else {
				// retry until a location is available
				mHandler.postDelayed(this, 3000);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The result must carry an int extra "Result". Values 1 to 3 change the icon, and any
		// value still updates SPEED.
		if(1 == requestCode && RESULT_OK == resultCode){
			Log.e(TAG, "requestCode = " + requestCode);
		// A missing extra gives getInt's default 0, which sets SPEED to 0 and leaves the icon
		// unchanged.
		String strResult = data.getExtras().getInt("Result")+"";
		SPEED = Integer.parseInt(strResult);
		
		Log.e(TAG, "MAXSpeed  = " + strResult);
		switch (Integer.parseInt(strResult)) {
		case 1:
			img_limit_speed.setBackgroundResource(R.drawable.speed1);
			break;
		case 2:
			img_limit_speed.setBackgroundResource(R.drawable.speed2);
			break;
		case 3:
			img_limit_speed.setBackgroundResource(R.drawable.speed3);
			break;
		default:
			break;
		}
		}
	}
	/**
	 * Implemented by another screen and registered through setCarCallback to receive the four
	 * status values.
	 */
	public interface CarStateCallback {
		void showMessage(float temperature, float barVoltage, float gestureAngle, float batteryVoltage);
	}

	public interface FwInfoCallback {
		void updateFwInfo(String addr, byte[] info);
	}

	public interface LimitSpeedCallback {
		void showVoltage(int type);
	}

	public interface FWCallBack {
		void on_get_fw_version(byte[] version);
	}

	

}
