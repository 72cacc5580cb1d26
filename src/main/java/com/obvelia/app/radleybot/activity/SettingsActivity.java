/*
 * Shows a settings list for a connected Bluetooth LE device and runs a firmware update from it.
 * Each row is a map holding an icon, a title, an arrow and an optional target activity, and a
 * click is dispatched by the row's icon resource. The update runs in stages. A background thread
 * asks an SFTP server for a file to offer in place of the current version's name. `handler` shows
 * a confirm dialog, a second thread downloads the file, and `upgradeHandler` passes it to
 * OtaUpgrader, whose callback drives the progress dialog and reports the result. `loginSFTP` is
 * set when the update starts and is cleared again on success, failure or cancellation; while it is
 * set, row clicks are ignored.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.BleUtil;
import com.obvelia.app.radleybot.OtaUpgrader;
import com.obvelia.app.radleybot.R;
import com.obvelia.app.radleybot.SetListAdapter;
import com.obvelia.app.radleybot.alert.AlertDialogFW;
import com.obvelia.app.radleybot.alert.AlertDialogLock;
import com.obvelia.utils.SFTPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity {
	private final static String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * The four firmware version bytes as unsigned values from 0 to 255; for example, byte -1
	 * becomes 255. A zero in the first slot is treated as a version that could not be read.
	 */
	private int fw_ver[] = new int[4];
	private ListView listView = null;
	/**
	 * The rows built by getData. Each map has the keys "image", "title" and "imageTri", plus
	 * "class" only for rows that open an activity.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * The raw version bytes from the starting intent, passed on unchanged to AboutActivity and
	 * UpgradeActivity.
	 */
	private byte fw_version[];
	/**
	 * A shared static instance taken from StartUpActivity; the gyro calibration listener sends its
	 * commands through it.
	 */
	BLEServiceTpad mBleService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initBar();
		// Keeps the display awake while this screen is shown, which covers the whole OTA transfer.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mBleService = StartUpActivity.mBleServiceTpad;

		listView = (ListView) this.findViewById(R.id.settings_listView);

		Intent intent = this.getIntent();
		// The starting intent must carry DEVICE_NAME, DEVICE_ADDRESS and a FW_VERSION array of at
		// least four bytes, because the loop below reads four entries.
		Bundle mbundle = intent.getExtras();
		mDeviceName = mbundle.getString("DEVICE_NAME");
		mDeviceAddress = mbundle.getString("DEVICE_ADDRESS");
		fw_version = mbundle.getByteArray("FW_VERSION");
		for (int i = 0; i < 4; i++) {
			fw_ver[i] = fw_version[i] & 0xff;
		}
		// The current firmware file name, e.g. bytes {1,2,3,4} give "1.2.3.4.bin". It is shown as
		// the current version in the update dialog and passed to compareFileName.
		preName = String.format("%d.%d.%d.%d.bin", fw_ver[0], fw_ver[1], fw_ver[2],
				fw_ver[3]);
		Log.d(TAG, "====> SettingActivity mDeviceName: " + mDeviceName
				+ " mDeviceAddress: " + mDeviceAddress);

		if (null != fw_version) {
			Log.e(TAG, " fw version: " + BleUtil.byte2HexStr(fw_version));
		}

		initList();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the field list directly, so the row order is the order in
				// getData.
				Map<String, Object> map = list.get(position);
				// 0: disconnected; only the about page works without a device
				if (BLEServiceTpad.mConnectionState == 0) {
					if (R.drawable.about != (Integer) map.get("image")) {
						Log.d(
								TAG,
								"=== "
										+ "apk has disconnected with device, please search and connect again.");
						Toast.makeText(
								SettingsActivity.this,
								getResources().getString(
										R.string.msg_connect_first),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// While an update flow is in progress, every row is ignored, including the about
				// page.
				if (loginSFTP) {
					Log.d(TAG,
							"#### apk is logining sftp, don't login again or jump to other item");
					return;
				}

				// This is null for the gyro and firmware rows, which have no "class" key and are
				// handled by their icon instead.
				Class<?> cls = (Class<?>) map.get("class");
				Log.d(TAG,
						"cls: " + cls + " fw ver: "
								+ BleUtil.bytesToHexString(fw_version));
				// Rows are matched by icon id, not by position. The three rows sharing
				// set_motion_blue fall through to the generic branch and open their own class.
				if (R.drawable.fw_update == (Integer) map.get("image")) {
					if (0 == fw_ver[0]) {
						Toast.makeText(
								SettingsActivity.this,
								getResources().getString(
										R.string.get_local_fw_ver_failed),
								Toast.LENGTH_SHORT).show();
						return;
					}

					loginSFTP = true;
					// The instance is kept in a field so that the download thread started from the
					// confirm dialog reuses the same server settings.
					sftp = new SFTPUtils(uri, username, password, port);
					Log.d(TAG, "fw update update");
					new Thread() {
						private String fileName;

						@Override
						public void run() {
							// A null result from connect is taken as failure to reach the server.
							if (null != sftp.connect()) {

								preName = String.format("%d.%d.%d.%d.bin",
										fw_ver[0], fw_ver[1], fw_ver[2],
										fw_ver[3]);
								// A null name means nothing to offer, which is reported as already
								// having the latest firmware; any other name is offered for
								// download.
								fileName = sftp.compareFileName(remotePath,
										preName);
								// The session is closed before posting, and the download thread
								// opens its own connection.
								sftp.disconnect();

								if (null != fileName) {
									Message msg = new Message();
									msg.what = MSG_FW_UPDATE_PREPARE;
									msg.obj = fileName;
									// `handler` is created during construction on the main thread,
									// so its dialogs and toasts run there.
									handler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = MSG_NO_NEW_FW;
									msg.obj = fileName;
									handler.sendMessage(msg);
								}
							} else {
								Message msg = new Message();
								msg.what = MSG_CONNECT_SERVER_FAILED;
								msg.obj = fileName;
								handler.sendMessage(msg);
							}
						}
					}.start();

				} else if (R.drawable.set_gyro_calib == (Integer) map
						.get("image")) {
					Log.d(TAG, "gyro calibation is press.");
					// Opens a two-button lock dialog whose clicks arrive in alertListener.
					AlertDialogLock alertDialogLock = new AlertDialogLock(SettingsActivity.this, alertListener);
					alertDialogLock.getLockIns().show();

				} else if (R.drawable.about == (Integer) map.get("image")) {
					// The about page is the only target that receives the version bytes, and it is
					// the only row allowed while disconnected.
					Intent intent = new Intent(SettingsActivity.this, cls);
					intent.putExtra("FW_VERSION", fw_version);
					startActivity(intent);
				} else if (null != cls) {
					Intent intent = new Intent(SettingsActivity.this, cls);
					startActivity(intent);
				}
			}

		});

		// One upgrader is built per activity for the device address. Its callbacks do UI work only
		// through runOnUiThread.
		mOtaUpgrader = new OtaUpgrader(this, mDeviceAddress,
				new OtaUpgrader.Callback() {
					@Override
					public void onFinish(int error) {
						final int resId;
						switch (error) {
						case OtaUpgrader.RESULT_SUCCESS:
							// upgrade succeeded
							resId = R.string.upgrade_success;
							// Only a successful upgrade disconnects the upgrader; cancel and
							// failure leave the connection as it is.
							mOtaUpgrader.disconnect();

							break;

						case OtaUpgrader.RESULT_CANCELLED:
							// upgrade cancelled
							resId = R.string.upgrade_cancelled;

							break;

						default:
							resId = R.string.upgrade_failed;
						}

						// This must be set before showDialog below, because createDialog reads
						// mTip when it builds the message.
						mTip = SettingsActivity.this.getResources().getString(
								resId);
						Log.d(TAG, "####@@@ onFinish: "
								+ SettingsActivity.this.getResources()
										.getString(resId)
								+ " cancel connection.");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clearing the reference stops onProgress from posting more
								// updates. removeDialog makes the next showDialog build a fresh
								// progress bar with the next patch size.
								mUpgradeProgressDialog = null;
								SettingsActivity.this
										.removeDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
								Toast.makeText(SettingsActivity.this, resId,
										Toast.LENGTH_SHORT).show();
								// showDialog reuses a cached dialog, so it is removed first to
								// force onCreateDialog to rebuild it with the new mTip.
								SettingsActivity.this
										.removeDialog(DIALOG_ID_OTA_UPGRAGE);
								SettingsActivity.this
										.showDialog(DIALOG_ID_OTA_UPGRAGE);
								loginSFTP = false;
								// The downloaded patch is deleted whatever the result, so every
								// update downloads the file again.
								File file = new File(patchPath);
								if (file.exists()) {
									Log.d(TAG,
											"#### local has fw, delete it. "
													+ patchPath);
									file.delete();
								}
							}
						});
					}

					@Override
					public void onProgress(final int realSize,
							final int progress) {
						Log.d(TAG, "===@@@ realSize: " + realSize
								+ " precent: " + progress);
						if (100 == progress) {
							Log.d(TAG, "@@@@!!!! update success! send checksum...");
						}
						// The bar counts bytes, not percent. With mMaxProgress 80000, a realSize
						// of 40000 fills half the bar.
						if (mUpgradeProgressDialog != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mUpgradeProgressDialog.setProgress(realSize);
								}
							});
						}
					}
				});

	}

	void initBar() {

		// The title is replaced by a custom view, but the home button stays enabled so that
		// onOptionsItemSelected can close the screen.
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(this).inflate(
				R.layout.actionbar_settings_layout, null);
		getActionBar().setCustomView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void initList() {
		listView = (ListView) findViewById(R.id.settings_listView);
		// getData appends to the field list and returns it, so the adapter and the click listener
		// read the same rows. Each call adds nine more rows.
		List<Map<String, Object>> list = getData();
		SetListAdapter adapter = new SetListAdapter(this, list);
		listView.setAdapter(adapter);

	}

	/**
	 * Builds nine rows in display order. The gyro and firmware rows have no "class" key.
	 */
	public List<Map<String, Object>> getData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("image", R.drawable.set_light_blue);
		map.put("title", getResources().getString(R.string.tail_led_set));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", LightActivity.class);
		list.add(map);

		map = new HashMap<String, Object>();
		// No class is set here; the click listener recognises this row by its icon and opens the
		// calibration dialog.
		map.put("image", R.drawable.set_gyro_calib);
		map.put("title", getResources().getString(R.string.gyro));
		map.put("imageTri", R.drawable.triangle_blue);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.set_motion_blue);
		map.put("title", getResources().getString(R.string.sport_mode));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", SportActivity.class);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.set_motion_blue);
		map.put("title", getResources().getString(R.string.bar_sensi));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", BarSensiActivity.class);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.set_motion_blue);
		map.put("title", getResources().getString(R.string.angle_set));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", AngleSettingActivity.class);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.location);
		map.put("title", getResources().getString(R.string.location));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", LocationActivity.class);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.car_state);
		map.put("title", getResources().getString(R.string.car_status));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", CarStateActivity.class);
		list.add(map);

		map = new HashMap<String, Object>();
		// No class is set here; the click listener starts the SFTP update flow for this icon.
		map.put("image", R.drawable.fw_update);
		map.put("title", getResources().getString(R.string.fw_update));
		map.put("imageTri", R.drawable.triangle_blue);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.about);
		map.put("title", getResources().getString(R.string.about_fotbot));
		map.put("imageTri", R.drawable.triangle_blue);
		map.put("class", AboutActivity.class);
		list.add(map);

		return list;
	}

	/**
	 * These ids are used with the managed showDialog, removeDialog and onCreateDialog calls.
	 */
	private static final int DIALOG_ID_OTA_UPGRAGE = 1;
	private static final int DIALOG_ID_OTA_UPGRAGE_PROGRESS = 2;

	private AlertDialog mDialog;
	private ProgressDialog mUpgradeProgressDialog;
	/**
	 * The patch size in bytes, used as the progress bar maximum. It must be set before the
	 * progress dialog is built.
	 */
	private int mMaxProgress;
	private OtaUpgrader mOtaUpgrader;
	private String mTip = "";

	/**
	 * `handler` handles codes 1 to 4, and `upgradeHandler` handles only code 5.
	 */
	private static final int MSG_FW_UPDATE_PREPARE = 1; 

	private static final int MSG_NO_NEW_FW = 2;

	private static final int MSG_CONNECT_SERVER_FAILED = 3;

	private static final int MSG_GET_APP_VERSION = 4;

	private static final int MSG_FW_UPDATE_START = 5;

	private ProgressDialog createUpgradeProgressDialog() {

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is fixed when the dialog is built, which is why onFinish removes the dialog
		// so that the next patch gets a new one.
		dialog.setMax(mMaxProgress);
		dialog.setProgress(0);
		// Back cannot dismiss the dialog; only the Cancel button stops the transfer.
		dialog.setCancelable(false);

		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "===### createUpgradeProgressDialog BUTTON_NEGATIVE");
						if (mOtaUpgrader != null) {
							// The static flag is cleared before stop, mirroring the order in
							// upgradeHandler where it is set before start.
							OtaUpgrader.otaFlag = false;
							mOtaUpgrader.stop();
						}
					}
				});

		return dialog;
	}

	private AlertDialog createDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mTip);
		builder.setTitle(getResources().getString(R.string.msg_tip));
		builder.setPositiveButton(getResources().getString(R.string.msg_ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID_OTA_UPGRAGE:
			mDialog = createDialog();
			return mDialog;

		case DIALOG_ID_OTA_UPGRAGE_PROGRESS:
			mUpgradeProgressDialog = createUpgradeProgressDialog();
			return mUpgradeProgressDialog;

		default:
			return null;
		}
	}

	/**
	 * Takes four space-separated tokens and drops the first character of each. For example, "v1 v2
	 * v3 v4" becomes "1.2.3.4.bin".
	 */
	private String getFileName(String version) {
		String[] strings=version.split(" ");
		String[] string=new String[4];
		for (int i=0;i<strings.length;i++){
			string[i]=strings[i].substring(1);
		}
		String fileName=string[0]+"."+string[1]+"."+string[2]+"."+string[3]+".bin";
		Log.e("version",fileName);
		return fileName;
	}
	private String preName;
	private SFTPUtils sftp;
	private int port = 22;
	/**
	 * The server account and host are read from system properties, with built-in defaults used
	 * when a property is not set.
	 */
	private String username = System.getProperty("firmware.user", "sftp_user");
	private String password = System.getProperty("firmware.password", "YOUR_SFTP_PASSWORD");
	private String uri = System.getProperty("firmware.server", "203.0.113.10");
	/**
	 * Downloaded firmware is stored in a "mouselet" folder on external storage, under the same
	 * name it has on the server.
	 */
	String localPath = Environment.getExternalStorageDirectory().getPath()+"/mouselet/";
	String remotePath = "/ftp";
	/**
	 * Set by upgradeHandler to the local file path and read by onFinish to delete that file.
	 */
	String patchPath="";
	private Boolean loginSFTP = false;
	/**
	 * Starts the OTA transfer once the download has succeeded; `obj` carries the file name.
	 */
	private Handler upgradeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final String fileName = (String) msg.obj;
			switch (msg.what) {
			case MSG_FW_UPDATE_START:
				// If the device dropped during the download, the flow ends here without an
				// upgrade.
				if (BLEServiceTpad.mConnectionState == 0) {
					Log.d(TAG, "=== "
							+ "apk has disconnected with device, please search and connect again.");
					loginSFTP = false;
					break;
				}

				if (null != mOtaUpgrader) {
					patchPath = localPath + fileName;
					Log.d(TAG, "=== patchPath: " + patchPath);
					File file = new File(patchPath);
					if (!file.exists()) {
						// The path is reused as the toast text for the missing-file message.
						patchPath += " isn't exist, load ota file failed.";
						Log.d(TAG, patchPath);
						Toast.makeText(getApplicationContext(), patchPath, Toast.LENGTH_SHORT).show();
						loginSFTP = false;
						break;
					}
					mOtaUpgrader.setPatchFilePath(patchPath);

					// The patch size must be read before showDialog below, because the progress
					// dialog takes its maximum from mMaxProgress.
					mMaxProgress = mOtaUpgrader.getPatchSize();
					Log.d(TAG, "=== mMaxProgress: " + mMaxProgress);

					// The static flag is set before start; the Cancel button clears it.
					OtaUpgrader.otaFlag = true;
					mOtaUpgrader.start();
				}

				showDialog(DIALOG_ID_OTA_UPGRAGE_PROGRESS);
				break;
			}
		}
	};

	/**
	 * Handles the server check and download results on the main thread. `obj` is the offered file
	 * name, or null.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final String name = (String) msg.obj;
			switch (msg.what) {
			case MSG_FW_UPDATE_PREPARE:
				LayoutInflater inflater1 = LayoutInflater.from(SettingsActivity.this);
				View view = inflater1.inflate(R.layout.dialog_update, // 外部布局文件
						null);
				TextView tvPrename = (TextView) view
						.findViewById(R.id.tv_prename);
				TextView tvName = (TextView) view
						.findViewById(R.id.tv_name);
				// Shows the current version name beside the offered file name so the user can
				// compare them.
				tvPrename.setText(getResources().getString(
						R.string.msg_update_tip1)
						+ preName);
				tvName.setText(getResources().getString(
						R.string.msg_update_tip2)
						+ name);

				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						SettingsActivity.this);
				builder1.setMessage(getResources().getString(
						R.string.msg_update_tip_mcu)).setView(view);

				builder1.setTitle(getResources().getString(
						R.string.msg_tip));
				// The user must choose OK or Cancel, because each path clears or continues the
				// update flag.
				builder1.setCancelable(false);

				builder1.setPositiveButton(
						getResources().getString(R.string.msg_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int which) {
								// 设置确定按钮
								new Thread(){
									@Override
									public void run() {
										// downloadFile's result alone picks the next step: success
										// goes to upgradeHandler to start the upgrade, and failure
										// goes back to this handler as a server failure.
										sftp.connect();
										boolean state = sftp.downloadFile(remotePath,name,localPath,name);
										sftp.disconnect();
										Message msg = new Message();
										msg.what = state ? MSG_FW_UPDATE_START : MSG_CONNECT_SERVER_FAILED;
										msg.obj = name;
										(state ? upgradeHandler : handler).sendMessage(msg);
									}
								}.start();
								// The dialog closes at once, but loginSFTP stays set until the
								// download or upgrade ends.
								dialog.dismiss();
							}
						});
				builder1.setNegativeButton(getResources().getString(
						R.string.msg_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 设置取消按钮
								dialog.dismiss();
								// Declining the offer ends the flow, so the rows respond to clicks
								// again.
								loginSFTP = false;
							}
						});
				// 生成一个alertDialog对象
				builder1.show();
				break;
			// The server check found no file to offer.
			case MSG_NO_NEW_FW:
				Toast.makeText(
						SettingsActivity.this,
						getResources().getString(R.string.already_lastest_fw),
						Toast.LENGTH_SHORT).show();
				loginSFTP = false;
				break;
			case MSG_CONNECT_SERVER_FAILED:
				Toast.makeText(
						SettingsActivity.this,
						getResources().getString(R.string.connect_server_failed),
						Toast.LENGTH_SHORT).show();
				loginSFTP = false;
				break;				
			// Shows the app's versionName in a simple tip dialog.
			case MSG_GET_APP_VERSION:
				String strAppVer = getAPPVersionCodeFromAPP(SettingsActivity.this);
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setMessage(getResources().getString(
						R.string.fotbot_ver) + strAppVer);

				builder.setTitle(getResources().getString(
						R.string.msg_tip));

				builder.setPositiveButton(
						getResources().getString(R.string.msg_ok),
						null).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns the package versionName, or null if the package lookup throws NameNotFoundException.
	 */
	public String getAPPVersionCodeFromAPP(Context mContext) {
		PackageManager packageManager =mContext.getPackageManager();
		String version=null;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),
					0);
			version = packageInfo.versionName;
			Log.d(TAG, "ver code: " + packageInfo.versionCode + " app name: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * When isOTA is true, opens UpgradeActivity with the same device name, address and version
	 * bytes this screen received.
	 */
	private AlertDialogFW.OTAListener otaListener = new AlertDialogFW.OTAListener() {
		
		@Override
		public void otaFlag(boolean isOTA) {
			if(isOTA){
				Intent intent = new Intent(SettingsActivity.this, UpgradeActivity.class);
				intent.putExtra("DEVICE_NAME",mDeviceName);
				intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
				intent.putExtra("FW_VERSION", fw_version);
				startActivity(intent);
			}
		}
	};

	/**
	 * Two-step calibration: the first confirm sends setGyrosope and the second sends
	 * setBalanceEnsure; a false argument does nothing.
	 */
	private AlertDialogLock.AlertListener alertListener=new AlertDialogLock.AlertListener() {
		
		@Override
		public void btn_click(boolean btn) {
			if(btn){
				mBleService.setGyrosope();
				Log.i(TAG,"校准Step 1");
				return;
			}
			
		}

		@Override
		public void btn_click_car(boolean btn_car) {
			if(btn_car){
				mBleService.setBalanceEnsure();
				Log.i(TAG,"校准Step 2");
				return;
			}
			
		}
	};


}
