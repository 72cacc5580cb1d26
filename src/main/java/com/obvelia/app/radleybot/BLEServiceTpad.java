/*
 * Owns the app's single GATT connection to the car, and its settings store. connect() opens the
 * link. The callback then finds the car's service, turns on notifications for its characteristic,
 * and calls onReady(), which sets mBleReady and asks the car for its initial data. Writes go
 * through write(). sendCtlPkt() wraps write() in a main-thread resend loop that runs until
 * removeCallbacks() is called or the count runs out. Connection state, readiness and addresses
 * live in public static fields that other screens read. Settings are strings, booleans and ints in
 * the private "car_info" preferences file.
 */
package com.obvelia.app.radleybot;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Keeps the BLE link to the car. Screens write control packets through it, and every packet the
 * car notifies is broadcast as ACTION_DATA_AVAILABLE. Car settings are kept in SharedPreferences.
 */
public class BLEServiceTpad extends Service {
	private final static String TAG = "BLEServiceTpad";

	/**
	 * Actions broadcast to the app: connected, disconnected, ready (sent from onReady, not when
	 * discovery itself ends), and one action per notified packet, carrying its raw bytes under
	 * EXTRA_ORIG_DATA.
	 */
	static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	static final String EXTRA_ORIG_DATA = "com.example.bluetooth.le.EXTRA_ORIG_DATA";

	/** The car's service and its one characteristic, written to and notifying. */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the car push notifications.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Commands the service sends on its own. */
	public static final byte CMD_DIRECTION = 0x01;
	public static final byte CMD_LIGHT = 0x40;
	public static final byte CMD_BALANCE = 0x48; // the car answers 0x49
	public static final byte CMD_GYROSCOPE = 0x4a;
	public static final byte CMD_GET_INIT = 0x4e; // the car answers 0x4f

	/** Keys of the car info kept in SharedPreferences. */
	public static final String BT_ADDR = "BT_ADDR";
	public static final String LIMIT_SPEED = "LIMIT_SPEED";
	public static final String SPORT_MODE = "SPORT_MODE";
	public static final String OPERATION_BAR = "OPERATION_BAR";
	public static final String ADULT_CHILD_MODE = "ADULT_CHILD_MODE";
	public static final String ANGLE_SET = "ANGLE_SET";
	public static final String LOCATION = "LOCATION";
	public static final String LOCK = "LOCK";
	public static final String TOTAL_MAIL = "TOTAL_MAIL";
	public static final String METRIC_CHANGE = "METRIC_CHANGE";
	public static final String VOLTAGE_TYPE = "VOLTAGE_TYPE";
	public static final String VOLTAGE_TYPE_INIT = "VOLTAGE_TYPE_INIT";
	private static final String FW_VERSION = "FW_VERSION";

	/** A control packet is sent again every RESEND_PERIOD ms, at most RESEND_TIMES times. */
	private static final int RESEND_PERIOD = 500;
	private static final int RESEND_TIMES = 5;

	/** 0 disconnected, 1 connecting, 2 connected. */
	public static int mConnectionState = 0;
	/** Set once notifications are on and packets can be written. */
	public static boolean mBleReady = false;
	/**
	 * True when initialize() found a Bluetooth adapter.
	 */
	public static boolean is_bt_vaild = false;
	/** Reconnect after a drop. */
	public static boolean errorAutoConn = false;
	/** StartUpActivity opens the dashboard by itself when it finds preAddr. */
	public static boolean autoConnect = false;
	public static boolean autoConnectMain = false;
	public static String preAddr = "";
	/**
	 * Address given to the last connect(); the disconnect handler reconnects to it when
	 * errorAutoConn is set.
	 */
	public static String remote_addr = null;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	private Location mLocation;

	/**
	 * Packet that the resend loop repeats. It becomes null once removeCallbacks() runs, which ends
	 * the loop at its next turn.
	 */
	private byte[] mPendingPkt;
	private int mResendCount;
	private final Runnable resendRunnable = new Runnable() {
		@Override
		public void run() {
			// The post-increment lets counts 0 through 5 pass, so a packet goes out six times:
			// once immediately, then up to five resends 500 ms apart. A write that is refused
			// still schedules the next try.
			if (mPendingPkt != null && mResendCount++ <= RESEND_TIMES) {
				write(mPendingPkt);
				mHandler.postDelayed(this, RESEND_PERIOD);
			}
		}
	};

	public class LocalBinder extends Binder {
		public BLEServiceTpad getService() {
			return BLEServiceTpad.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must run before connect(), which returns false while there is no adapter. It also hands the
	 * app context to BleUtil for toasts and loads the saved address. getCarInfo gives "" when none
	 * is saved, which leaves autoConnect false.
	 */
	public boolean initialize() {
		BleUtil.context = getApplicationContext();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		is_bt_vaild = mBluetoothAdapter != null;
		preAddr = getCarInfo(BT_ADDR);
		autoConnect = !preAddr.isEmpty();
		Log.d(TAG, "initialize valid: " + is_bt_vaild + " preAddr: " + preAddr);
		return is_bt_vaild;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// Closing any earlier GATT first keeps a single client open. The old object may still
		// report a disconnect later, which the identity check in the callback allows for.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		remote_addr = address;
		mConnectionState = 1;
		// Passing autoConnect false asks for a direct connection; the result arrives in
		// mGattCallback.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/** The service runs no scan of its own; StartUpActivity scans. */
	public void stopScan() {
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
			// The state goes to 2 and the connected broadcast goes out before discovery, so
			// packets can't be written yet: mCharacteristic stays null until onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothGatt = gatt;
				mConnectionState = 2;
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = 0;
				mBleReady = false;
				mCharacteristic = null;
				// Cancels pending resends so nothing more is written to the closed link.
				removeCallbacks();
				gatt.close();
				// Clears the field only while it still points to this GATT; a connect() made since
				// then may have put a newer one there.
				if (mBluetoothGatt == gatt) {
					mBluetoothGatt = null;
				}
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
				// Reconnects straight from the callback, using the saved address.
				if (errorAutoConn) {
					connect(remote_addr);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			// On failure, or with a car that lacks the service, onReady never runs and mBleReady
			// stays false.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.e(TAG, "car service not found, status: " + status);
				return;
			}
			mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
			gatt.setCharacteristicNotification(mCharacteristic, true);
			BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
			// When the descriptor exists, readiness waits for its write to finish; without it, the
			// link is ready at once.
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			} else {
				onReady();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Called for the descriptor write started above, whatever its status.
			onReady();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			// A packet whose first byte is 0x24 and that has at least 5 bytes carries the total
			// mileage as a little-endian float in bytes 1 to 4. That value is saved as text under
			// TOTAL_MAIL, and the packet is still broadcast like any other.
			if (data.length >= 5 && data[0] == 0x24) {
				byte[] mile = new byte[4];
				System.arraycopy(data, 1, mile, 0, 4);
				saveCarInfo(TOTAL_MAIL, String.valueOf(BleUtil.combineByte_float(mile)));
			}
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_ORIG_DATA, data);
			sendBroadcast(intent);
		}
	};

	/**
	 * Runs once per link, after notifications are set up.
	 */
	private void onReady() {
		mBleReady = true;
		sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		// Asks for the car's initial data, with resend; the comment on CMD_GET_INIT names 0x4f as
		// the answer.
		sendCtlPkt(CMD_GET_INIT);
	}

	/** Writes one packet to the car; false while there is no ready link. */
	boolean write(byte[] pkt) {
		// Both are null before discovery and after a disconnect, so packets sent too early or too
		// late are dropped here.
		if (mBluetoothGatt == null || mCharacteristic == null) {
			Log.d(TAG, "no link, packet dropped: " + BleUtil.bytesToHexString(pkt));
			return false;
		}
		mCharacteristic.setValue(pkt);
		// Returns whether the GATT accepted the write request, not whether the car received it.
		return mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}

	/** Sends [cmd] and sends it again until removeCallbacks() or RESEND_TIMES resends. */
	public void sendCtlPkt(byte cmd) {
		sendWithResend(new byte[] { cmd });
	}

	public void sendCtlPkt(byte cmd, byte value) {
		sendWithResend(new byte[] { cmd, value });
	}

	private void sendWithResend(byte[] pkt) {
		// Cancels the loop of any earlier packet first, so only the newest control packet is
		// repeated, and its count starts from zero.
		mHandler.removeCallbacks(resendRunnable);
		mPendingPkt = pkt;
		mResendCount = 0;
		resendRunnable.run();
	}

	/** Stops resending; called when the car's answer arrives. */
	public void removeCallbacks() {
		// Also runs on every disconnect.
		mHandler.removeCallbacks(resendRunnable);
		mPendingPkt = null;
	}

	/**
	 * This method and the senders below write once, with no resend.
	 */
	public void sendCtlPktOnce(byte cmd, byte value) {
		write(new byte[] { cmd, value });
	}

	public void sendSpeed(byte cmd) {
		write(new byte[] { cmd });
	}

	public void sendDirection(int y, int x) {
		// Each int is cut to its low byte, so 200 goes out as 0xC8 and 300 as 0x2C.
		write(new byte[] { CMD_DIRECTION, (byte) y, (byte) x });
	}

	public void setLight(byte color) {
		write(new byte[] { CMD_LIGHT, color });
	}

	public void setGyrosope() {
		write(new byte[] { CMD_GYROSCOPE });
	}

	public void setBalanceEnsure() {
		write(new byte[] { CMD_BALANCE });
	}

	public void setLocation(Location location) {
		mLocation = location;
		Log.d(TAG, "location: " + location);
	}

	/**
	 * Every settings method reads or writes this same private file; apply() saves in the
	 * background.
	 */
	private SharedPreferences prefs() {
		return getSharedPreferences("car_info", Context.MODE_PRIVATE);
	}

	public void saveAddr(String key, String addr) {
		saveCarInfo(key, addr);
	}

	public void saveCarInfo(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public String getCarInfo(String key) {
		// Missing keys read as an empty string.
		return prefs().getString(key, "");
	}

	public void saveCarInfo(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	public boolean getCarInfo(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public void saveMetricInfo(String key, boolean isMetric) {
		saveCarInfo(key, isMetric);
	}

	public boolean getMetricInfo(String key, boolean defValue) {
		return getCarInfo(key, defValue);
	}

	public void saveVoltageInfo(String key, int voltage) {
		prefs().edit().putInt(key, voltage).apply();
	}

	public int getVoltageInfo(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public void saveFWInfo(byte version) {
		// Masking stores the byte unsigned, so 0xC8 is saved as "200" rather than "-56".
		saveCarInfo(FW_VERSION, String.valueOf(version & 0xFF));
	}

	public String getFWInfo() {
		return getCarInfo(FW_VERSION);
	}
}
