/*
 * Start-up screen that checks permissions and Bluetooth state, asks a server for a newer app build
 * and offers to download and install it, then runs a timed BLE scan for supported devices. Version
 * checking gates scanning: VersionCheckTask clears isGetVerFlag and then either shows the update
 * dialog or calls startScanDevice, which posts animOnceRunnable to rebuild the device dialog and
 * start the animation and scan. The scan callback filters and collects devices into a static
 * address set and MyAdapter, and stopScanRunnable ends each SCAN_PERIOD window by opening the main
 * screen, showing the list, or showing the empty image. A bound service instance is kept in a
 * static field that other screens can read.
 */
package com.obvelia.app.radleybot.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.BleUtil;
import com.obvelia.app.radleybot.DeviceBean;
import com.obvelia.app.radleybot.R;
import com.obvelia.utils.Contant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartUpActivity extends Activity {

	private final String TAG = "StartActivity";
	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True between scanLeDevice(true) and scanLeDevice(false); several paths use it to avoid
	 * starting a second scan or to decide whether to cancel pending work.
	 */
	private boolean mScanning = false;

	/**
	 * Request codes for startActivityForResult and permission requests; REQUEST_OPEN_BT_CODE has
	 * the same value as REQUEST_ENABLE_BT, so onActivityResult treats them as one code.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_LOCATION_STEP1 = 2;
	private static final int REQUEST_LOCATION_STEP2 = 3;
	private static final int REQUEST_OPEN_BT_CODE = 1; // open bluetooth's msg
														// return value
	private static final int REQUEST_SDCARD = 4;
	/**
	 * Length of one scan window in milliseconds; stopScanRunnable is posted with this delay each
	 * time a scan starts.
	 */
	private static final long SCAN_PERIOD = 3000; // 3s.

	private LinearLayout background;
	private ImageView iv_logo;
	private ImageView iv_search;
	private ImageView iv_none;
	private ImageView iv_line;
	private TextView iv_scan;
	private TextView tvAppVer;
	private View searchView;
	private ListView listViewStart;

	private MyAdapter mLeDeviceListAdapter;
	/**
	 * Addresses already accepted during the current scan, used to drop repeat advertisements;
	 * initDialog clears it before each scan, and stopScanRunnable uses its size to decide whether
	 * to show the list dialog.
	 */
	public static Set<String> searchListSet = Collections
			.synchronizedSet(new HashSet<String>());
	private AlertDialog.Builder builder;
	private AlertDialog alertDialog;
	boolean debug = true;

	private ObjectAnimator anim1, anim2, anim3, anim4, anim5;
	private AnimatorSet animSet, animSet2;
	private Handler mHandler;

	private Intent tpadBLEServiceIntent;
	/**
	 * Set by the service connection and cleared on disconnect; static so other activities can
	 * reach the same service instance.
	 */
	public static BLEServiceTpad mBleServiceTpad;

	/**
	 * Makes the logo animation set run only on the first scan; later scans use only the search
	 * icon set.
	 */
	private Boolean animOnce = true;
	private String newVerName = "";
	private String oldVerName = "";
	/**
	 * True while the server version check is pending; onResume will not auto-scan and the back key
	 * is blocked while it is set.
	 */
	private boolean isGetVerFlag = true;
	/**
	 * Folder on external storage where the downloaded package is written and later read for the
	 * signature check and install.
	 */
	private String apkPath = Environment.getExternalStorageDirectory().getPath() + "/mouselet/";
	/**
	 * Set after a successful download hands off to the installer, so the next onResume skips one
	 * automatic rescan.
	 */
	private boolean ignoreOnce = false;
	/**
	 * Set by the scan callback when the remembered device is seen with auto-connect on;
	 * stopScanRunnable consumes it at the end of the window.
	 */
	private boolean connectOnce = false;
	/**
	 * Device name captured alongside connectOnce and passed to the main screen.
	 */
	private String tempName = "";
	private String oldFOTBOT = "com.obvelia.app.car";

	public static final String UPDATE_SERVER2 = "http://update.example/";
	public static final String UPDATE_SERVER = "http://update.example/";
	public static final String UPDATE_APKNAME = "X-Scooter_To_Server.apk";
	public static final String UPDATE_VERJSON = "X-Scooter.json";
	public static final String UPDATE_SAVENAME = "X-Scooter_To_Server.apk";

	/**
	 * Two 5-byte patterns; isSearchDevice accepts a device when the start of its
	 * manufacturer-specific advertising data matches either one.
	 */
	static byte[] normal_adv1 = { (byte) 0xFF, (byte) 0xFF, (byte) 0xC0,
			(byte) 0xFF, (byte) 0x03 };
	static byte[] normal_adv2 = { (byte) 0xb9, (byte) 0x05, (byte) 0xC0,
			(byte) 0xFF, (byte) 0x03 };

	/**
	 * Window setup must precede setContentView; the service is bound before initView so it is
	 * usually available by the time a scan starts, since scanLeDevice calls into it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		mHandler = new Handler();

		bleInit();

		// BIND_AUTO_CREATE starts the service if needed; the matching unbind happens in onDestroy
		// or in the back-key exit path.
		tpadBLEServiceIntent = new Intent(this, BLEServiceTpad.class);
		bindService(tpadBLEServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		initView();
	}

	/**
	 * Stores the bound service in the static field and closes this screen if the service reports
	 * that Bluetooth could not be initialised.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			Log.e(TAG, "onServiceConnected");
			mBleServiceTpad = ((BLEServiceTpad.LocalBinder) service)
					.getService();
			if (mBleServiceTpad != null) {
				Log.e(TAG, "Get Service Instance");
			}
			if (!mBleServiceTpad.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBleServiceTpad = null;
		}
	};

	/**
	 * Finds the views, wires the scan button, prepares animations, and starts the background
	 * version check; scanning itself starts only after that check finishes.
	 */
	private void initView() {
		background = (LinearLayout) findViewById(R.id.background);
		mLeDeviceListAdapter = new MyAdapter();
		iv_line = (ImageView) findViewById(R.id.iv_line);
		iv_logo = (ImageView) findViewById(R.id.iv_log);
		iv_scan = (TextView) findViewById(R.id.iv_scan);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_none = (ImageView) findViewById(R.id.iv_none);
		tvAppVer = (TextView) findViewById(R.id.tv_app_version);
		iv_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "scan button is pressed");
				// A tap scans only when location (Android 6.0+) and storage permissions are in
				// place; both checks may pop up requests and return false, so the user taps again
				// afterwards.
				if (checkBle() && isGrantExternalRW(StartUpActivity.this)) {
					// A manual scan must not jump straight to the main screen from a leftover
					// auto-connect match.
					connectOnce = false;
					// Not Scaning
					if (!mScanning) {
						initDialog();
						// Start Animation
						startAnim();
						Log.d(TAG, "start to scan device, searchlist: "
								+ searchListSet.size());
					}
				}
			}
		});

		initAnim();
		// The installed version name is read once here and compared later with the server's
		// version in VersionCheckTask.
		oldVerName = getAPPVersionCodeFromAPP(StartUpActivity.this);
		// The argument is not used by doInBackground, which builds its own URL; isGetVerFlag is
		// also set in onPreExecute, and setting it here keeps it true from this point.
		new VersionCheckTask().execute(UPDATE_SERVER2 + UPDATE_APKNAME);
		isGetVerFlag = true;
		tvAppVer.setText("X-Scooter v" + oldVerName);

		// Called here to trigger any permission prompts early; the results are ignored.
		checkBle();
		isGrantExternalRW(this);
	}

	/**
	 * anim1-anim5 share a 0-to-scale range; anim5 repeats forever, so both sets keep running until
	 * stopScanRunnable or initPause cancels them.
	 */
	private void initAnim() {
		anim1 = ObjectAnimator.ofFloat(iv_logo, "scaleX", 1f, 0.7f);
		anim1.setDuration(3000);
		anim2 = ObjectAnimator.ofFloat(iv_logo, "scaleY", 1f, 0.7f);
		anim2.setDuration(3000);
		anim3 = ObjectAnimator.ofFloat(iv_search, "scaleX", 1f, 1.5f);
		anim3.setDuration(1000);
		anim4 = ObjectAnimator.ofFloat(iv_search, "scaleY", 1f, 1.5f);
		anim4.setDuration(1000);
		anim5 = ObjectAnimator.ofFloat(iv_search, "rotation", 0.0F, 359.0F);
		anim5.setDuration(1000);
		anim5.setRepeatCount(ObjectAnimator.INFINITE);
		// Chaining play(x).with(y) links all five animators so they start together: the logo
		// shrink and the search-icon grow and spin.
		animSet = new AnimatorSet();
		animSet.play(anim1).with(anim2);
		animSet.play(anim2).with(anim3);
		animSet.play(anim3).with(anim4);
		animSet.play(anim4).with(anim5);
		// Second set without the logo animators, used on every scan after the first.
		animSet2 = new AnimatorSet();
		animSet2.play(anim3).with(anim4);
		animSet2.play(anim4).with(anim5);

		builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	}

	/**
	 * Swaps the empty image for the search icon, starts the animations, starts scanning, and
	 * schedules the end of the scan after SCAN_PERIOD.
	 */
	private void startAnim() {
		iv_search.setVisibility(View.VISIBLE);
		iv_none.setVisibility(View.GONE);
		// Logo shrink and removal of iv_line happen only on the first scan.
		if (animOnce) {
			animOnce = false;
			animSet.start();
			iv_line.setVisibility(View.GONE);
		}
		animSet2.start();
		// Start Scan
		scanLeDevice(true);
		mHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);
	}

	/**
	 * Builds a fresh list view and dialog builder for each scan and empties the adapter and
	 * address set, so a scan never shows devices from an earlier one; stopScanRunnable shows the
	 * dialog.
	 */
	private void initDialog() {
		Log.d(TAG, "createDialog");
		searchView = LayoutInflater.from(this).inflate(R.layout.search_dialog,
				null);
		TextView tv_line = (TextView) searchView.findViewById(R.id.tv_line);
		// CAR_MODEL 0 selects the first colour scheme; any other value selects the second,
		// matching the choice in onResume.
		if (Contant.CAR_MODEL == 0) {
			tv_line.setBackgroundColor(getResources().getColor(
					R.color.color_3E3A39));
		} else {
			tv_line.setBackgroundColor(getResources().getColor(R.color.bg_red));
		}
		listViewStart = (ListView) searchView.findViewById(R.id.lv_scan);
		listViewStart.setAdapter(mLeDeviceListAdapter);
		listViewStart.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Choosing a device remembers its address in the service and in
				// BLEServiceTpad.remote_addr before opening the main screen with name and address
				// extras.
				DeviceBean device = mLeDeviceListAdapter.getDevice(position);
				if (device == null)
					return;
				Log.d(TAG, "name: " + device.getDeviceName() + " addr: "
						+ device.getBtAddrStr());
				Intent intent = new Intent(StartUpActivity.this,
						MainActivityNew.class);
				mBleServiceTpad.saveAddr(BLEServiceTpad.BT_ADDR,
						device.getBtAddrStr());
				BLEServiceTpad.remote_addr = device.getBtAddrStr();
				intent.putExtra("DEVICE_NAME", device.getDeviceName());
				intent.putExtra("DEVICE_ADDRESS", device.getBtAddrStr());
				startActivity(intent);
				alertDialog.dismiss();
			}
		});

		// Both collections are cleared together so the set and the adapter stay in step during the
		// next scan.
		mLeDeviceListAdapter.clear();
		searchListSet.clear();
		// A new builder is required because the previous one still refers to the last inflated
		// searchView.
		builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setView(searchView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		// Theme resources are reapplied on every resume, so a CAR_MODEL change made elsewhere
		// takes effect when returning here.
		if (Contant.CAR_MODEL == 0) {
			background.setBackgroundColor(getResources().getColor(
					R.color.color_F9F8F6));
			iv_logo.setImageResource(R.drawable.search_logo_b);
			iv_none.setImageResource(R.drawable.search_none_b);
			iv_search.setImageResource(R.drawable.search_animator_b);
			iv_scan.setBackgroundResource(R.drawable.txt_bg_long_b);
			tvAppVer.setTextColor(getResources().getColor(R.color.color_3E3A39));
		} else {
			background.setBackground(getResources().getDrawable(
					R.color.color_F9F8F6));
			iv_logo.setImageResource(R.drawable.k_search_logo);
			iv_none.setImageResource(R.drawable.search_none);
			iv_search.setImageResource(R.drawable.search_animator);
			iv_scan.setBackgroundResource(R.drawable.txt_bg_long);
			tvAppVer.setTextColor(getResources().getColor(R.color.bg_red));
		}
		iv_scan.setTextSize(15);

		// Asks the system to turn Bluetooth on; the result arrives in onActivityResult, where
		// cancelling closes this screen.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		// Rescans automatically on resume once the version check is done and no scan is running;
		// returning from the installer skips this once and clears the flag.
		if (!mScanning && !isGetVerFlag) {
			if (ignoreOnce) {
				ignoreOnce = false;
				Log.d(TAG, "Download apk over, ignore this once.");
			} else
				mHandler.postDelayed(animOnceRunnable, 100);
		}
	}

	/**
	 * Posted with a 100 ms delay by startScanDevice and onResume; initPause removes it so a paused
	 * screen does not start a scan.
	 */
	Runnable animOnceRunnable = new Runnable() {
		@Override
		public void run() {
			initDialog();
			startAnim();
		}
	};

	/**
	 * Ends one scan window: stops the animations and the scan and clears auto-connect, then takes
	 * one of three outcomes. Exceptions are caught and printed so a failure here does not crash
	 * the UI thread.
	 */
	Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (animSet != null)
					animSet.cancel();
				if (animSet2 != null)
					animSet2.cancel();

				// Stop Scan
				scanLeDevice(false);
				// Auto-connect applies to a single scan window only, whether or not the remembered
				// device was found.
				BLEServiceTpad.autoConnect = false;
				// The auto-connect match wins over showing the list, and the name and address come
				// from tempName and BLEServiceTpad.preAddr.
				if (connectOnce) {
					connectOnce = false;
					Log.d(TAG, "name: " + tempName + " addr: "
							+ BLEServiceTpad.preAddr);
					Intent intent = new Intent(StartUpActivity.this,
							MainActivityNew.class);
					intent.putExtra("DEVICE_NAME", tempName);
					intent.putExtra("DEVICE_ADDRESS", BLEServiceTpad.preAddr);
					startActivity(intent);
				} else if (searchListSet.size() > 0) {
					alertDialog = builder.show();
					alertDialog.setCanceledOnTouchOutside(false);
				} else {
					iv_search.setVisibility(View.GONE);
					iv_none.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("exception...");
			}
		}

	};

	/**
	 * Below Android 6.0 it always returns true. From 6.0 it needs the runtime location permission
	 * (step 1, which requests it and fails on the first call) and an enabled location provider
	 * (step 2, which opens a settings prompt on failure).
	 */
	private Boolean checkBle() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!checkLocationStep1()) {
				Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
				return false;
			}
			if (!checkLocationStep2(getApplicationContext())) {
				Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
				AskForPermission();
				return false;
			}
		}
		return true;
	}

	/**
	 * Requests both coarse and fine location when coarse is not granted; the answer arrives
	 * asynchronously, so this call still returns false.
	 */
	private boolean checkLocationStep1() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION },
					REQUEST_LOCATION_STEP1);
			return false;
		}
		return true;
	}

	/**
	 * True when either the GPS or the network location provider is on; with both off, BLE scan
	 * results on Android 6.0+ may be empty.
	 */
	public boolean checkLocationStep2(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		boolean isOpenGps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isOpenNetwork = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isOpenGps || isOpenNetwork) {
			return true;
		}
		return false;
	}

	/**
	 * Offers a shortcut to the location settings; returning from there runs the step-2 check again
	 * in onActivityResult.
	 */
	private void AskForPermission() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Note");
		builder.setMessage("App need location permission in android 6.0+, please open it.");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, REQUEST_LOCATION_STEP2);
			}
		});
		builder.create().show();
	}

	/**
	 * Requests read and write storage when write is not yet granted on Android 6.0+; the download
	 * task writes into apkPath on external storage.
	 */
	public boolean isGrantExternalRW(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SDCARD);
			return false;
		}
		return true;
	}

	/**
	 * Routes results from the Bluetooth enable prompt and the location settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 1 is shared by both Bluetooth request constants, so a user who refuses to turn
		// Bluetooth on closes this screen.
		if (requestCode == REQUEST_OPEN_BT_CODE
				&& resultCode == RESULT_CANCELED) {
			finish();
			return;
		} else {
			// Location settings are rechecked and the prompt is reshown if still off; a successful
			// Bluetooth enable reruns checkBle.
			switch (requestCode) {
			case REQUEST_LOCATION_STEP2:
				if (!checkLocationStep2(getApplicationContext()))
					AskForPermission();
				break;
			case REQUEST_SDCARD:
				checkBle();
				break;
			default:
				if (requestCode != REQUEST_ENABLE_BT) {
					break;
				}
				if (resultCode == RESULT_CANCELED) {
					return;
				}
				checkBle();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Animations and pending scan callbacks are cancelled only while scanning, but
	 * scanLeDevice(false) runs every time, so pausing always stops the BLE scan.
	 */
	private void initPause() {
		Log.d(TAG, "initPause");
		if (mScanning) {
			if (animSet != null)
				animSet.cancel();
			if (animSet2 != null)
				animSet2.cancel();
			mHandler.removeCallbacks(animOnceRunnable);
			// Removing stopScanRunnable also means the list dialog will not appear for a scan
			// interrupted by onPause.
			mHandler.removeCallbacks(stopScanRunnable);
		}
		scanLeDevice(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		initPause();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "StartActivity Destroyed");
		super.onDestroy();
		unbindService(mServiceConnection);
	}

	/**
	 * Back exits by killing the process after stopping the scan and unbinding; the calls after
	 * killProcess are not reached in normal operation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "@@@@ onKeyDown");
			// While the version check is pending, back is ignored: it returns without calling the
			// superclass handler.
			if (isGetVerFlag) {
				Log.d(TAG, "### get apk version, can't return.");
				return false;
			}
			if (mScanning)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			unbindService(mServiceConnection);
			int pid = android.os.Process.myPid();
			android.os.Process.killProcess(pid);
			System.exit(0);
			finish();
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes the screen when the device lacks BLE or a Bluetooth adapter; finish() does not stop
	 * onCreate, so the rest of setup still runs.
	 */
	private void bleInit() {
		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		// Get a reference to BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();

			finish();
			return;
		}

	}

	/**
	 * Starts or stops the platform LE scan using the shared callback and keeps mScanning in step;
	 * starting also calls stopScan on the bound service.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			// Reads the static service field, so the service should be connected before a scan
			// starts.
			mBleServiceTpad.stopScan();
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Compares the first len bytes; returns false when buf1 is shorter than len, while buf2 must
	 * hold at least len bytes.
	 */
	static boolean byte_equal(byte[] buf1, byte[] buf2, int len) {
		if (buf1.length < len)
			return false;
		for (int i = 0; i < len; i++) {
			if (buf1[i] != buf2[i])
				return false;
		}
		return true;
	}

	/**
	 * Two filters in order: the address bytes at indexes 3-5 must match one of three fixed
	 * triples, and the first manufacturer-specific (type 0xFF) advertising structure must begin
	 * with either normal_adv pattern.
	 */
	public static boolean isSearchDevice(byte[] scanRecord, String btAddrStr) {
		byte[] btAddr = new byte[7];
		int[] addr3_int = new int[3];
		BleUtil.getBtAddr(btAddrStr, btAddr);
		// Masking with 0xFF turns signed bytes into 0-255 so they compare correctly with hex
		// constants.
		addr3_int[0] = btAddr[3] & 0xFF;
		addr3_int[1] = btAddr[4] & 0xFF;
		addr3_int[2] = btAddr[5] & 0xFF;

		// Only devices whose address ends with one of the known suffixes are accepted.
		if ((addr3_int[0] != 0x69) || (addr3_int[1] != 0x95)
				|| (addr3_int[2] != 0x00))
		if ((addr3_int[0] != 0xD7) || (addr3_int[1] != 0xAC)
				|| (addr3_int[2] != 0xF0))
		if ((addr3_int[0] != 0x7F) || (addr3_int[1] != 0xC5)
				|| (addr3_int[2] != 0xEC)) 
			return false;

		// Walk the advertising structures looking for manufacturer specific data.
		ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(
				ByteOrder.LITTLE_ENDIAN);
		// Each structure is [length][type][data], where length counts the type byte plus data; for
		// bytes 02 01 06, length=2, type=0x01, and one data byte is skipped.
		while (buffer.remaining() > 2) {
			int length = buffer.get() & 0xFF;
			// Stops on a zero length (padding) or a length larger than what is left, so a
			// truncated record cannot cause an underflow read.
			if (length == 0 || length > buffer.remaining())
				break;
			byte type = buffer.get();

			// Removes the type byte from the count, leaving the data length.
			length -= 1;
			switch (type) {
			// Only the first manufacturer structure is examined; its match result is returned at
			// once, and later structures are not read.
			case (byte) 0xFF:
				byte[] manufacturerData = new byte[length];
				buffer.get(manufacturerData, 0, length);

				boolean ret1 = StartUpActivity.byte_equal(manufacturerData,
						StartUpActivity.normal_adv1, normal_adv1.length);
				boolean ret2 = StartUpActivity.byte_equal(manufacturerData,
						StartUpActivity.normal_adv2, normal_adv2.length);
				return ret1 | ret2;
			default:
				// Skips the data of any other structure type to reach the next length byte.
				if (length > 0)
					buffer.position(buffer.position() + length);
				break;
			}
		}
		return false;
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			// The work runs on the UI thread because it changes the adapter and fields used by
			// stopScanRunnable, and the scan callback may arrive on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceBean btDevice = new DeviceBean();
					btDevice.setBtAddrStr(device.getAddress());
					btDevice.setDeviceName(device.getName());

					boolean isSearchDevice = isSearchDevice(scanRecord,
							btDevice.getBtAddrStr());
					// Filters first, then drops addresses already seen in this scan, so each
					// device enters the list once.
					if (!isSearchDevice)
						return;

					if (searchListSet.contains(device.getAddress())) {
						return;
					} else {
						Log.e(TAG, "Find the device, add once.  Address = "
								+ btDevice.getBtAddrStr() + " name: "
								+ btDevice.getDeviceName());
						searchListSet.add(device.getAddress());
					}

					mLeDeviceListAdapter.addDevice(btDevice);
					mLeDeviceListAdapter.notifyDataSetChanged();
					// Records an auto-connect match only once, by clearing
					// BLEServiceTpad.autoConnect; stopScanRunnable acts on it when the window
					// closes.
					if ((device.getAddress().equals(BLEServiceTpad.preAddr))
							&& (BLEServiceTpad.autoConnect)) {
						BLEServiceTpad.autoConnect = false;
						connectOnce = true;
						tempName = device.getName();
					}
				}
			});
		}
	};

	// Adapter for holding devices found through scanning.
	class MyAdapter extends BaseAdapter {
		/**
		 * Backing list for the search dialog; it is kept sorted after each insert.
		 */
		private ArrayList<DeviceBean> mLeDevices;
		private LayoutInflater mInflator;

		public MyAdapter() {
			super();
			mLeDevices = new ArrayList<DeviceBean>();
			mInflator = StartUpActivity.this.getLayoutInflater();
		}

		/**
		 * Adds only when the list does not already contain an equal entry, then re-sorts with
		 * SortByAddr, so positions can shift after each add.
		 */
		public void addDevice(DeviceBean btDevice) {
			if (!mLeDevices.contains(btDevice)) {
				mLeDevices.add(btDevice);

				Collections.sort(mLeDevices, new SortByAddr());
			}
		}

		public DeviceBean getDevice(int position) {
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Rows are recycled through a ViewHolder stored as the view tag; the title is numbered by
		 * position (position 0 shows 1), not by the device name.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				view = mInflator.inflate(R.layout.search_listview, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_car);
				viewHolder.tv_addr = (TextView) view.findViewById(R.id.tv_addr);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.tv_name.setText("X-Scooter" + (i + 1));

			DeviceBean device = mLeDevices.get(i);
			viewHolder.tv_addr.setText(device.getBtAddrStr());
			return view;
		}
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_addr;
		ImageView iv_icon;
	}

	/**
	 * Schedules the delayed scan start unless a scan is already running; called on every way out
	 * of the version check and on a failed or cancelled download.
	 */
	private void startScanDevice() {
		if (!mScanning) {
			mHandler.postDelayed(animOnceRunnable, 100);
		}
	}

	/**
	 * get Version
	 */
	public String getAPPVersionCodeFromAPP(Context context) {
		// Returns null if the package lookup fails; otherwise returns the installed versionName.
		String value = null;
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context
					.getPackageName(), 0);
			value = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * get the version name published on the server
	 */
	private boolean getServerVerCode() {
		// Expects a JSON array whose first object has a "verName" string. It returns false on
		// network or parse errors or a missing key, and true with newVerName unchanged when the
		// array is empty.
		try {
			String version = getContent(UPDATE_SERVER2 + UPDATE_VERJSON);
			Log.d(TAG, "server version info: " + version);
			JSONArray array = new JSONArray(version);
			if (array.length() > 0) {
				JSONObject obj = array.getJSONObject(0);
				try {
					newVerName = obj.getString("verName");
				} catch (Exception e) {
					newVerName = "";
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "e: " + e.getMessage());
			return false;
		}
		return true;
	}

	/** True when version a is above b, comparing their numbers in order, so 1.10 is above 1.9. */
	private static boolean isNewerVersion(String a, String b) {
		// Splits on runs of non-digits and pads missing parts with 0. "v2.0" gives ["", "2", "0"],
		// and the empty first part counts as 0; "1.2" vs "1.2.0" compares 1=1, 2=2, 0=0 and
		// returns false.
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		return false;
	}

	/**
	 * Blocking GET that returns the body as UTF-8 text, with a newline after each line; with no
	 * entity it returns an empty string. Must not run on the UI thread.
	 */
	public String getContent(String path) throws Exception {
		StringBuilder sb = new StringBuilder();

		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		// Connection timeout is 3000 ms and read timeout is 5000 ms, which limits how long
		// isGetVerFlag can block scanning.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);

		HttpGet get = new HttpGet(path);
		HttpResponse response = client.execute(get);

		HttpEntity entity;
		if ((entity = response.getEntity()) != null) {

			BufferedReader br = new BufferedReader(new InputStreamReader(
					entity.getContent(), "UTF-8"), 8192);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
		}
		return sb.toString();
	}

	/**
	 * Runs getServerVerCode off the UI thread; onPostExecute always clears isGetVerFlag and leads
	 * to either the update dialog or a scan.
	 */
	class VersionCheckTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			Log.d(TAG, "VersionCheckTask doInBackground enter");
			return getServerVerCode();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "VersionCheckTask onPostExecute: " + result
					+ " newVer: " + newVerName + " oldVer: " + oldVerName);
			isGetVerFlag = false;
			if (result) {
				// A newer server version shows a non-cancelable dialog: OK starts the download,
				// Cancel starts scanning.
				if (isNewerVersion(newVerName, oldVerName)) {
					LayoutInflater inflater = LayoutInflater
							.from(StartUpActivity.this);
					View updateView = inflater.inflate(
							R.layout.dialog_update, null);

					TextView tvTip1 = (TextView) updateView
							.findViewById(R.id.tv_prename);
					TextView tvTip2 = (TextView) updateView
							.findViewById(R.id.tv_name);

					tvTip1.setText(getResources().getString(
							R.string.msg_update_tip1)
							+ " X-Scooter " + oldVerName);
					tvTip2.setText(getResources().getString(
							R.string.msg_update_tip2)
							+ " X-Scooter " + newVerName);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							StartUpActivity.this);
					builder.setMessage(
							getResources().getString(R.string.msg_update_tip_apk))
							.setView(updateView);
					builder.setTitle(getResources().getString(R.string.msg_tip));
					builder.setCancelable(false);
					builder.setPositiveButton(
							getResources().getString(R.string.msg_ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
									new ApkDownloadTask()
											.execute(UPDATE_SERVER2
													+ UPDATE_APKNAME);
									Log.d(TAG, "start to update apk...");
								}
							}).setNegativeButton(
							getResources().getString(R.string.msg_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
									Log.d(TAG,
											"cancel update apk mScanning: "
													+ mScanning);
									startScanDevice();
								}
							}).show();
				} else {
					Log.d(TAG,
							"!!!###!!! apk version is the lastest. "
									+ newVerName);
					// Up to date, or the server reply was empty: scanning starts as normal.
					startScanDevice();
				}
			} else {
				Log.d(TAG,
						"Get apk version from server failed.");
				startScanDevice();
			}
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "VersionCheckTask onPreExecute");
			isGetVerFlag = true;
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "VersionCheckTask onCancelled");
		}
	}

	/**
	 * Downloads the package into apkPath with a progress dialog, checks its signing certificates
	 * against this app, and hands a good file to the installer.
	 */
	class ApkDownloadTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog dialog;
		/**
		 * Cleared by the progress dialog's cancel button; the read loop polls it between 1024-byte
		 * chunks.
		 */
		private boolean downFlag = false;

		private int DOWNLOAD_OK = 1;
		private int DOWNLOAD_FAILED = 2;
		private int DOWNLOAD_CANCEL = 3;

		/**
		 * create the dir if it does not exist
		 */
		public void mkdirs(String path) {
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.d(TAG, "ApkDownloadTask doInBackground enter");
			// Starts as failed, so any early return or caught IO error reports a failure.
			int result = DOWNLOAD_FAILED;
			HttpGet get = new HttpGet(params[0]);
			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				Log.d(TAG, "ApkDownloadTask apk size: " + length);
				// Bodies under 100000 bytes are rejected, including an unknown length of -1.
				if (length < 100000) {
					Log.d(TAG, "!!!@@!!! get apk failed");
					return result;
				}

				InputStream is = entity.getContent();
				FileOutputStream fileOutputStream = null;
				if (is != null) {
					mkdirs(apkPath);
					File file = new File(apkPath, UPDATE_SAVENAME);
					fileOutputStream = new FileOutputStream(file);

					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					int oldpercent = 0;
					int percent = 0;
					// The loop ends at end of stream or when cancel clears downFlag; the final
					// flag decides between OK and CANCEL.
					while (downFlag) {
						ch = is.read(buf);
						if (ch == -1) {
							break;
						}
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						// Uses long arithmetic so count*100 cannot overflow; 51200 of 204800 bytes
						// gives 25. Progress is published only when the whole percent changes.
						percent = (int) ((count * 100L) / length);
						if (oldpercent != percent) {
							oldpercent = percent;
							publishProgress(percent);
						}
					}

					if (downFlag)
						result = DOWNLOAD_OK;
					else
						result = DOWNLOAD_CANCEL;
					is.close();
				}
				fileOutputStream.flush();
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
				// A completed file whose signatures do not match this app is deleted and reported
				// as a failure.
				if (result == DOWNLOAD_OK) {
					File apkFile = new File(apkPath, UPDATE_SAVENAME);
					if (!hasAppSignature(apkFile)) {
						Log.d(TAG, "!!!@@!!! apk signature does not match");
						apkFile.delete();
						result = DOWNLOAD_FAILED;
					}
				}
			} catch (ClientProtocolException e) {
				Log.d(TAG, "##### ClientProtocolException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(TAG, "##### IOException");
				e.printStackTrace();
			}
			Log.d(TAG, "ApkDownloadTask doInBackground over");
			return result;
		}

		/**
		 * check that the apk is signed with the same certificates as this app
		 */
		private boolean hasAppSignature(File apkFile) {
			// Fails when the archive cannot be parsed or carries no signatures.
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(
					apkFile.getPath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0) {
				return false;
			}
			try {
				PackageInfo appInfo = pm.getPackageInfo(getPackageName(),
						PackageManager.GET_SIGNATURES);
				if (appInfo.signatures == null) {
					return false;
				}
				// Set equality ignores order but requires exactly the same certificates on both
				// sides.
				return new HashSet<Signature>(Arrays.asList(appInfo.signatures))
						.equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/**
		 * update progressbar
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "ApkDownloadTask progress: " + values[0]);
			// Runs on the UI thread; the dialog was created in onPreExecute, and its maximum is
			// 100.
			dialog.setProgress(values[0]);
		}

		/**
		 * install apk by code
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "ApkDownloadTask onPostExecute result: " + result);
			dialog.dismiss();
			if (DOWNLOAD_OK == result) {
				// Success opens the system installer, and ignoreOnce stops the next onResume from
				// starting a scan.
				ignoreOnce = true;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// From Android 7.0 a content URI from the FileProvider with a read grant is used;
				// older versions pass a file URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					File apkFile = new File(apkPath, UPDATE_SAVENAME);
					Uri contentUri = FileProvider.getUriForFile(
							getApplicationContext(),
							"com.pairlink.x_scooter.fileProvider",
							apkFile);
					i.setDataAndType(contentUri,
							"application/vnd.android.package-archive");
				} else
					i.setDataAndType(
						Uri.fromFile(new File(apkPath, UPDATE_SAVENAME)), 
						"application/vnd.android.package-archive");
				startActivity(i);
			} else {
				// A user cancel shows no toast; a failure or a cancel both fall back to scanning.
				if (DOWNLOAD_FAILED == result)
					Toast.makeText(
						StartUpActivity.this,
						getResources().getString(R.string.download_apk_failed), 
						Toast.LENGTH_LONG).show();
				startScanDevice();
			}
		}

		/**
		 * set up progressbar
		 */
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "ApkDownloadTask onPreExecute");
			// Arms the read loop before the dialog appears, so a cancel can only clear the flag
			// after it is set.
			downFlag = true;
			createUpgradeProgressDialog();
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "ApkDownloadTask onCancelled");
		}

		/**
		 * create progressbar
		 */
		private void createUpgradeProgressDialog() {
			// The dialog cannot be dismissed by back or outside taps; only its cancel button stops
			// the download, through downFlag.
			dialog = new ProgressDialog(StartUpActivity.this);
			dialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setProgress(0);
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "===### createUpgradeProgressDialog BUTTON_NEGATIVE");
							downFlag = false;
						}
					});
			dialog.show();
		}
	}
}
