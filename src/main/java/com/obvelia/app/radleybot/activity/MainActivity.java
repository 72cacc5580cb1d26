/*
 * Shows a live dashboard for a vehicle reached over Bluetooth LE and sends it control commands.
 * onCreate takes the shared BLEServiceTpad from StartUpActivity, connects to the address passed in
 * the launching intent, sizes and wires the views, and then registers mGattUpdateReceiver. That
 * receiver tracks connection state and passes each data packet to processData, which switches on
 * the first byte. Speed, mileage and charge are kept in fields, so each packet that updates one of
 * them can redraw all three through updateUI. The four telemetry values go to the static
 * CarStateCallback. Button clicks only send commands once a connection exists and
 * BLEServiceTpad.mBleReady is set.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.BleUtil;
import com.obvelia.app.radleybot.R;
import com.obvelia.app.radleybot.alert.AlertDialogLock;
import com.obvelia.app.radleybot.alert.AlertDialogLocker;
import com.obvelia.app.radleybot.view.DashboardView;
import com.obvelia.app.radleybot.view.Utils;

import java.util.Arrays;

public class MainActivity extends Activity implements View.OnClickListener,
        View.OnLongClickListener {

    private static final String TAG = "MainActivity";

    /**
     * Receives all four of the latest telemetry values whenever any one of them arrives, through
     * showCarStatus from processData cases 82, 87, 83 and 35.
     */
    public interface CarStateCallback {
        void showMessage(float temperature, float bar_voltage,
                         float gesture_angle, float battery_voltage);
    }

    /**
     * Static, so a listener can be set through setCarCallback without holding this activity; each
     * call replaces the one listener, and null makes showCarStatus do nothing.
     */
    private static CarStateCallback carStateCallback;
    private ImageView image_switch;
    private ImageView image_cf;
    private ImageView image_web;
    private ImageView img_led_ctl;
    private ImageView person_info;
    private ImageView battery_remain;
    private ImageView ble_con;
    private ImageView img_dian;
    private ImageView img_dial_bg;
    private ImageView locker;
    private TextView bar_left, bar_right;
    private TextView speed_text, travel_life_text;
    private DashboardView dashboardView3;
    private String maxSpeed = "20";
    /**
     * Copied from mDeviceAddress in onCreate; the connect calls use this copy.
     */
    public String remote_addr_str = null;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Set by the receiver on the connected, disconnected and services-discovered broadcasts; read
     * by onClick to gate commands and by onDestroy to decide whether to disconnect.
     */
    private boolean mConnected = false;
    /**
     * Set by onLongClick right after it sends 0x5c with 1, and cleared by buzzerListener on
     * ACTION_UP, so the matching 0x5c with 0 goes out only after a long press.
     */
    private boolean buzzerLongFlag = false;
    private float speed = 0;
    private float start_mileage = 0;
    /**
     * Until a connect broadcast resets it to 0, this starting value of 28 falls in the battery_20
     * band of updateUI (above 8, not above 30) if a speed packet arrives first.
     */
    private byte charge = 28;
    public int max_speed = 20;
    BLEServiceTpad mBleService;
    private float bar_voltage = 0, gesture_angle = 0, temperature = 0,
            battery_voltage = 0;
    /**
     * Flipped by the big_led click and overwritten by data[5] of an init packet (cmd 79); the
     * current value is what goes out with command 0x50.
     */
    private byte bigLedValue = 1;
    private byte[] rev_data;
    /**
     * Filled by cmd 6 and zeroed by initDisplay on every connect or disconnect broadcast; the
     * settings button passes it as the FW_VERSION extra.
     */
    private byte[] fw_version = new byte[4];

    /**
     * Handles the four actions from makeGattUpdateIntentFilter. It is registered at the end of
     * onCreate and unregistered in onDestroy, so it exists only while the views it touches exist.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d(TAG, "ACTION_GATT_CONNECTED");
                // The connected broadcast clears the readings but leaves the Bluetooth icon
                // unchanged; the icon switches only on services discovered or on disconnect.
                mConnected = true;
                initDisplay();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d(TAG, "ACTION_GATT_DISCONNECTED");
                mConnected = false;
                updateConnectionState(R.string.disconnected);
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.msg_disconnect_with_car),
                        Toast.LENGTH_SHORT).show();
                initDisplay();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");

                // Either this broadcast or ACTION_GATT_CONNECTED enables the click handlers, but
                // onClick still waits for BLEServiceTpad.mBleReady.
                mConnected = true;
                updateConnectionState(R.string.connected);
                Toast.makeText(MainActivity.this,
                        getResources().getString(R.string.msg_connected_to_car),
                        Toast.LENGTH_SHORT).show();
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                rev_data = intent
                        .getByteArrayExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA");
                Log.e(TAG, "Data = " + BleUtil.bytesToHexString(rev_data));
                // processData reads data[0] without checking the length, so only non-empty
                // payloads are passed to it.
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
     * Two separate confirmations: btn_click sends setGyrosope and btn_click_car sends
     * setBalanceEnsure. A false answer sends nothing.
     */
    private AlertDialogLock.AlertListener alertListener = new AlertDialogLock.AlertListener() {
        public void btn_click(boolean btn_ok) {
            if (btn_ok == true) {
                mBleService.setGyrosope();
                Log.i(TAG, "校准Step 1");
            }
        }

        public void btn_click_car(boolean btn_ok) {
            if (btn_ok == true) {
                mBleService.setBalanceEnsure();
                Log.i(TAG, "校准Step 2");
            }
        }
    };

    /**
     * Passed to AlertDialogLocker from the locker_main click. Confirming sends command 0x4b with
     * 1, and any other answer sends 0x4b with 0, so the dialog's result always goes to the device.
     */
    private AlertDialogLocker.LockerListener lockerListener = new AlertDialogLocker.LockerListener() {
        public void lockerListener(boolean bool_ok) {
            byte data = 0;
            if (bool_ok == true) {
                data = 1;
                Log.d(TAG, "lock the car now");
            } else {
                data = 0;
                Log.d(TAG, "Don't lock the car");
            }
            mBleService.sendCtlPkt((byte) 0x4b, data);
        }

    };

    /**
     * Returns false so the touch is not consumed. The view then still detects the long press and
     * click that drive onLongClick and onClick; returning true would stop both.
     */
    private View.OnTouchListener buzzerListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.d(TAG, "== buzzer is up");
                if (buzzerLongFlag) {
                    buzzerLongFlag = false;
                    mBleService.sendCtlPkt((byte) 0x5c, (byte) 0);
                }

            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The service comes from a static field of StartUpActivity. The initial connect is tried
        // only when both that service and the address are non-null.
        mBleService = StartUpActivity.mBleServiceTpad;
        // 得到蓝牙名和地址
        Intent t_intent = getIntent();
        // The launcher must supply the DEVICE_NAME and DEVICE_ADDRESS extras; the settings button
        // forwards both values under the same keys.
        Bundle _bundle = t_intent.getExtras();
        mDeviceName = _bundle.getString("DEVICE_NAME");
        mDeviceAddress = _bundle.getString("DEVICE_ADDRESS");
        remote_addr_str = mDeviceAddress;

        Log.e("name++++++++", "" + mDeviceName);
        Log.e("address+++++++", "" + mDeviceAddress);

        initActionBar();
        Log.d(TAG, "##### mBleService: " + mBleService
                + " mDeviceAddress: " + mDeviceAddress + " remote_addr_str: "
                + remote_addr_str);
        // 连接蓝牙
        if (mDeviceAddress != null && mBleService != null
                && remote_addr_str != null) {

            mBleService.connect(remote_addr_str);
        }
        // 各个控件的初始化及监听添加
        // 转换开关
        image_switch = (ImageView) findViewById(R.id.image_switch);
        // 蜂鸣器
        image_cf = (ImageView) findViewById(R.id.image_cf);
        image_web = (ImageView) findViewById(R.id.image_web);
        // 大灯灯控开关
        img_led_ctl = (ImageView) findViewById(R.id.big_led);
        // 个人信息
        person_info = (ImageView) findViewById(R.id.person_main);
        // 蓝牙连接状态
        ble_con = (ImageView) findViewById(R.id.bluetooth_main);
        // 电池监测
        battery_remain = (ImageView) findViewById(R.id.battery_main);
        // locker
        locker = (ImageView) findViewById(R.id.locker_main);

        image_switch.setOnClickListener(this);
        image_cf.setOnClickListener(this);
        image_cf.setOnLongClickListener(this);
        image_cf.setOnTouchListener(buzzerListener);
        image_web.setOnClickListener(this);
        img_led_ctl.setOnClickListener(this);
        person_info.setOnClickListener(this);
        ble_con.setOnClickListener(this);
        battery_remain.setOnClickListener(this);
        locker.setOnClickListener(this);

        // 刻度盘初始化
        img_dian = (ImageView) findViewById(R.id.img_dian);
        // Sizes are given in pixels of a 1080-wide design, multiplied by the factor from getWScale
        // and truncated to int. For example, a factor of 0.5 gives a 540 by 478 dial image.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (1080 * Utils.getInstance().getWScale(MainActivity.this,
                        1080)), (int) (956 * Utils.getInstance().getWScale(
                MainActivity.this, 1080)));
        img_dian.setLayoutParams(params);

        img_dial_bg = (ImageView) findViewById(R.id.img_dial_bg);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                (int) (985 * Utils.getInstance().getWScale(MainActivity.this,
                        1080)), (int) (985 * Utils.getInstance().getWScale(
                MainActivity.this, 1080)));
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        img_dial_bg.setLayoutParams(params2);

        speed_text = (TextView) findViewById(R.id.speed_text);
        travel_life_text = (TextView) findViewById(R.id.travel_life_text);
        dashboardView3 = (DashboardView) findViewById(R.id.dashboardView3);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The dashboard's top margin of 47 design pixels is scaled the same way, so the dial keeps
        // its vertical position on other screen widths.
        params3.topMargin = (int) (47 * Utils.getInstance().getWScale(
                MainActivity.this, 1080));
        dashboardView3.setLayoutParams(params3);
        Log.e(TAG,
                "宽度 = "
                        + Utils.getInstance().getWidthPixels(getApplicationContext()));
        Log.e(TAG,
                "高度 = "
                        + Utils.getInstance().getHightPixels(getApplicationContext()));
        // Must run after dashboardView3 is looked up; it sets a fixed radius, angles and a maximum
        // of 20 before the first setData call redraws the view.
        initdashboardView(dashboardView3);

        // Shows 0.0 km/h and 0 km before any packet arrives; the battery icon is set on the next
        // line, not from the 41 passed here.
        setData(0, "0", 41);

        battery_remain.setImageResource(R.drawable.battery_0);
        // Registered only after every view used by updateUI and updateConnectionState has been
        // found, because a broadcast can arrive as soon as this returns.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());


    }

    /**
     * The action strings must match the ones compared in mGattUpdateReceiver, or that branch never
     * runs.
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
     * Zeroing fw_version means SettingsActivity receives four zero bytes until a new cmd 6 packet
     * arrives after a reconnect.
     */
    private void initDisplay() {
        speed = 0;
        start_mileage = 0;
        charge = 0;
        updateUI(speed, start_mileage, charge);
        Arrays.fill(fw_version, (byte) 0);
    }

    /**
     * Byte 0 is the command. Float commands decode bytes 1 to 4 with BleUtil.combineByte_float,
     * and byte-valued commands read data[1] after a length check. Every path returns rc, which
     * keeps its initial value.
     */
    private boolean processData(byte[] data) {
        boolean rc = false;
        byte cmd = data[0];
        byte[] value = new byte[4];
        // Packets shorter than five bytes leave value as four zero bytes. The float cases and the
        // firmware version then read zeros, not an earlier packet.
        if (data.length >= 5)
            System.arraycopy(data, 1, value, 0, 4);
        switch (cmd) {
            case 6:
                Log.i(TAG, "get fw version " + BleUtil.byte2HexStr(value));
                System.arraycopy(value, 0, fw_version, 0, 4);
                break;
            case 33:
                // Redraws speed together with the stored mileage and charge, so the mileage text
                // and battery icon are rewritten with each speed packet.
                speed = BleUtil.combineByte_float(value);
                updateUI(speed, start_mileage, charge);
                Log.i(TAG, "Speed = " + speed);
                break;
            case 34:
                // A one-byte packet for this command is ignored and charge keeps its last value.
                if (data.length < 2)
                    break;
                charge = data[1];
                Log.e(TAG, "Charge = " + charge);
                updateUI(speed, start_mileage, charge);
                break;
            case 82:
                // Each telemetry case stores one value and then pushes all four through
                // showCarStatus, so the callback sees the newest value next to the last known
                // values of the other three.
                battery_voltage = BleUtil.combineByte_float(value);
                Log.e(TAG, "battery_voltage = " + battery_voltage
                        + " carStateCallback: " + carStateCallback);
                showCarStatus();
                break;
            case 87:
                bar_voltage = BleUtil.combineByte_float(value);
                Log.e(TAG, "bar_voltage = " + bar_voltage + " carStateCallback: "
                        + carStateCallback);
                showCarStatus();
                break;
            case 83:
                gesture_angle = BleUtil.combineByte_float(value);
                Log.e(TAG, "gesture_angle = " + gesture_angle
                        + " carStateCallback: " + carStateCallback);
                showCarStatus();
                break;
            case 35:
                temperature = BleUtil.combineByte_float(value);
                Log.e(TAG, "temperature = " + temperature + " carStateCallback: "
                        + carStateCallback);
                showCarStatus();
                break;
            case 36:
                start_mileage = BleUtil.combineByte_float(value);
                Log.e(TAG, "  start mileage: " + start_mileage);
                // Subtracts a 0.005 offset before formatting to two places; for example, 1.237
                // becomes 1.232 and shows as "1.23", while 0.004 is clamped to 0 and shows "0.00".
                // The adjusted value is stored, so later updateUI calls show the same figure
                // without subtracting again.
                if (start_mileage < 0.005) {
                    start_mileage = 0;
                } else {
                    start_mileage -= 0.005;
                }
                String mile_str = String.format("%.2f", start_mileage);
                setTravelLife(mile_str);
                break;
            case 37:
                if (data.length < 2)
                    break;
                Log.e(TAG, "car error = " + data[1]);
                showErrorInfo(data[1]);
                break;
            case 68:
                Log.i(TAG, "limit Speed mode set ok");
                // Acknowledgement commands 68, 77, 70, 86, 89, 91, 93 and 79 call removeCallbacks
                // on the service; 81 and 73 only log or show a toast.
                mBleService.removeCallbacks();
                break;
            case 77:
                Log.i(TAG, "bar sensitivity set ok");
                mBleService.removeCallbacks();
                break;
            case 70:
                Log.i(TAG, "sport mode set ok");
                mBleService.removeCallbacks();
                break;
            case 81:
                Log.i(TAG, "driver mode switch set ok");
                break;
            case 86:
                Log.i(TAG, "get rest angle ok");
                mBleService.removeCallbacks();
                break;
            case 89:
                Log.i(TAG, "get car status ok");
                mBleService.removeCallbacks();
                break;
            case 91:
                Log.i(TAG, "get location data ok");
                mBleService.removeCallbacks();
                break;
            case 79:
                Log.i(TAG, "get init data ok");
                mBleService.removeCallbacks();
                // Replies to the init data with command 5 before parsing, so the reply is sent
                // even when the packet is too short to store anything.
                mBleService.sendCtlPkt((byte) 5);
                if (data.length >= 5) {
                    // Stores data[1], data[2] and data[4] and skips data[3]. Values are saved as
                    // signed decimal strings, so a byte 0xFF is saved as "-1".
                    mBleService.saveCarInfo(BLEServiceTpad.LIMIT_SPEED,
                            data[1] + "");
                    mBleService.saveCarInfo(BLEServiceTpad.SPORT_MODE, data[2]
                            + "");
                    mBleService.saveCarInfo(BLEServiceTpad.OPERATION_BAR,
                            data[4] + "");
                    // Seven or more bytes add data[5] and data[6]; a location is stored from
                    // data[7] only when the packet is exactly eight bytes long.
                    if (data.length >= 7) {
                        mBleService.saveCarInfo(BLEServiceTpad.ADULT_CHILD_MODE,
                                data[5] + "");
                        // data[5] also drives the headlight icon and bigLedValue; a value other
                        // than 0 or 1 leaves both unchanged.
                        if(1 == data[5]) {
                        	img_led_ctl.setImageResource(R.drawable.big_led_on);
                        	bigLedValue = 1;
                        } else if (data[5] == 0) {
                        	img_led_ctl.setImageResource(R.drawable.big_led_off);
                        	bigLedValue = 0;
                        } else {
                        	Log.d(TAG, "!!!!attion: adult and child switch mode is invalid.");
                        }
                        mBleService
                                .saveCarInfo(BLEServiceTpad.ANGLE_SET, data[6] + "");
                        
                        if(8 == data.length ) {
                        	 mBleService.saveCarInfo(BLEServiceTpad.LOCATION, data[7] + "");
                        }
                   }
                } else {
                    Log.d(TAG, "init data is invalid.");
                }
                break;
            case 73:
                Toast.makeText(getApplicationContext(),
                        "平衡点设置完毕, 请重启小车", Toast.LENGTH_SHORT).show();
                break;
            case 93:
                Log.i(TAG, "get buzzer response");
                mBleService.removeCallbacks();
                break;
            default:
                Log.e(TAG, "UnKnown Data");
        }
        return rc;
    }

    /**
     * Does nothing until a listener is registered through setCarCallback.
     */
    public void showCarStatus() {
        if (carStateCallback != null) {
            carStateCallback.showMessage(temperature, bar_voltage,
                    gesture_angle, battery_voltage);
        }
    }

    /**
     * Codes 1 to 11 map to tip_error strings. Any other code leaves t_string empty, and the toast
     * is still shown with that empty text.
     */
    public void showErrorInfo(byte error_type) {
        String t_string = "";
        switch (error_type) {
            case 1:
                t_string = getResources().getString(R.string.tip_error1);
                break;
            case 2:
                t_string = getResources().getString(R.string.tip_error2);
                break;
            case 3:
                t_string = getResources().getString(R.string.tip_error3);
                break;
            case 4:
                t_string = getResources().getString(R.string.tip_error4);
                break;
            case 5:
                t_string = getResources().getString(R.string.tip_error5);
                break;
            case 6:
                t_string = getResources().getString(R.string.tip_error6);
                break;
            case 7:
                t_string = getResources().getString(R.string.tip_error7);
                break;
            case 8:
                t_string = getResources().getString(R.string.tip_error8);
                break;
            case 9:
                t_string = getResources().getString(R.string.tip_error9);
                break;
            case 10:
                t_string = getResources().getString(R.string.tip_error10);
                break;
            case 11:
                t_string = getResources().getString(R.string.tip_error11);
                break;
        }
        toast(t_string, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // onPause calls removeCallbacks only when a service instance exists.
        if (mBleService != null)
            mBleService.removeCallbacks();
        Log.e(TAG, "MainActivity Paused");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // Unregistered here to match the registerReceiver call in onCreate. The link is dropped
        // only when a broadcast marked it connected.
        unregisterReceiver(mGattUpdateReceiver);
        if (mConnected == true) {
            mBleService.disconnect();
        }
    }

    /**
     * Negative speeds are clamped to 0 and shown to one decimal, so -0.3 gives "0.0" and 12.46
     * gives "12.5". Charge bands: above 90 is 100, 71 to 90 is 80, 51 to 70 is 60, 31 to 50 is 40,
     * 9 to 30 is 20, and the rest is 0. charge is a signed byte, so a raw value above 127 reads as
     * negative and shows battery_0.
     */
    private void updateUI(float _speed, float _mileage, byte _charge) {
        if (_speed < 0) {
            _speed = 0;
        }
        String speed_str = String.format("%.1f", _speed);
        setSpeed(speed_str);
        String mile_str = String.format("%.2f", _mileage);
        setTravelLife(mile_str);
        dashboardView3.setRealTimeValue(_speed);
        dashboardView3.invalidate();
        if (_charge > 90) {
            battery_remain.setImageResource(R.drawable.battery_100);
        } else if (_charge > 70) {
            battery_remain.setImageResource(R.drawable.battery_80);
        } else if (_charge > 50) {
            battery_remain.setImageResource(R.drawable.battery_60);
        } else if (_charge > 30) {
            battery_remain.setImageResource(R.drawable.battery_40);
        } else if (_charge > 8) {
            battery_remain.setImageResource(R.drawable.battery_20);
        } else {
            battery_remain.setImageResource(R.drawable.battery_0);
        }
    }

    /**
     * An integer form of updateUI for the initial display: a negative speed is shown as 0 and the
     * text is built as s + ".0". The battery icon is not touched here.
     */
    private void setData(int speed, String life, int charge) {
        int s = speed;
        if (speed < 0) {
            s = 0;
        }
        setSpeed(s + ".0");
        setTravelLife(life);
        dashboardView3.setRealTimeValue(s);
        dashboardView3.invalidate();
    }

    private void initdashboardView(DashboardView dashboardView3) {
        // Unlike the 1080-wide layout sizes in onCreate, the radius of 178 is scaled with the
        // screen's own pixel width passed as the reference width.
        dashboardView3
                .setRadius((int) (178 * Utils.getInstance().getWScale(MainActivity.this,
                        Utils.getInstance().getWidthPixels(
                                MainActivity.this.getApplicationContext()))));
        dashboardView3.setTextColor(getResources().getColor(
                android.R.color.white));
        dashboardView3.setStartAngle(150);
        dashboardView3.setSweepAngle(240);
        dashboardView3.setBigSliceCount(10);
        dashboardView3.setHeaderRadius(50);
        dashboardView3.setHeaderTextSize(16);
        dashboardView3.setStripeWidth(20);
        dashboardView3.setPointerRadius(120);
        dashboardView3.setCircleRadius(8);
        dashboardView3.setMaxValue(20);
        dashboardView3.setRealTimeValue(180);
    }

    /**
     * Replaces the action bar with a custom layout. The left title closes this activity, and the
     * right title opens SettingsActivity with the name, address and firmware bytes as they are at
     * the moment of the click.
     */
    private void initActionBar() {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.actionbar_main, null);

        bar_left = (TextView) view.findViewById(R.id.bar_left_title);
        bar_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bar_right = (TextView) view.findViewById(R.id.bar_right_title);
        bar_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,
                        SettingsActivity.class);
                intent.putExtra("DEVICE_NAME", mDeviceName);
                intent.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                intent.putExtra("FW_VERSION", fw_version);
                startActivity(intent);
            }
        });
        getActionBar().setCustomView(view);
    }

    private void setSpeed(String str) {
        // String.format uses the default locale, which can give a comma decimal separator;
        // replacing it keeps the dot form, for example "12,5" becomes "12.5".
        String speed = str.replace(",", ".");
        SpannableString s = new SpannableString(speed + "km/h");
        // For "12.5", the text is "12.5km/h". The first span covers indices 0 to 2 ("12") at 40dp
        // and the second covers "/h" at 25dp, while ".5km" keeps the view's own size.
        s.setSpan(new AbsoluteSizeSpan(40, true), 0, speed.length() - 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new AbsoluteSizeSpan(25, true), s.length() - 2, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        speed_text.setTextColor(Color.WHITE);
        speed_text.setText(s);
    }

    private void setTravelLife(String str) {
        String travelLife = str.replace(",", ".");
        // The whole number is drawn at 40dp and the "km" suffix keeps the default size; "1.23"
        // becomes "1.23km".
        SpannableString mSpannableString = new SpannableString(travelLife + "km");
        mSpannableString.setSpan(new AbsoluteSizeSpan(40, true), 0,
                travelLife.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        travel_life_text.setText(mSpannableString);
    }

    private void setProgressIndex(int index) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the one used when image_switch opens SpeedActivity. The Result int is
        // read into a local that is separate from the maxSpeed field and is only logged.
        if ((1 == requestCode)
                && (RESULT_OK == resultCode)) {
            Log.e(TAG, "requestCode = " + requestCode);
            Bundle bundle = data.getExtras();
            int maxSpeed = bundle.getInt("Result");
            Log.e(TAG, "MAXSpeed  = " + maxSpeed);
        }
    }

    @Override
    public void onClick(View v) {

        // While connected, every click is ignored until the service reports mBleReady. While
        // disconnected, only the Bluetooth icon does anything; any other view shows the "connect
        // first" toast.
        if (mConnected) {
            if (!BLEServiceTpad.mBleReady) {
                Log.d(TAG, "Haven't discover service, please wait.");
                return;
            }
        } else {
            if ((R.id.bluetooth_main == v.getId())) {
                Log.d(TAG, "manual connect device.");
                // 0: not connected, no connection attempt in progress
                if (BLEServiceTpad.mConnectionState == 0) {
                    Log.d(TAG, "start to conect...");
                    mBleService.connect(remote_addr_str);
                } else {
                    Log.d(TAG, "apk is connecting, don't connect again...");
                }
                return;
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.msg_connect_first),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Only reached when connected and the service is ready.
        switch (v.getId()) {
            case R.id.image_switch:
                Intent intent_switch = new Intent(this, SpeedActivity.class);
                startActivityForResult(intent_switch, 1);
                break;

            case R.id.image_web:

                Intent intent_web = new Intent(this, RockerActivity.class);
                // Passed as a string; max_speed is 20 unless other code changes the public field.
                intent_web.putExtra("MAX_SPEED", String.valueOf(max_speed)); // 传递最大速度
                startActivity(intent_web);
                break;

            case R.id.big_led:
                // The state and icon flip first, and then the new value is sent once with command
                // 0x50; for example, 1 becomes 0 and sends 0x50 with 0.
                if (bigLedValue == 0) {
                    bigLedValue = 1;
                    img_led_ctl.setImageResource(R.drawable.big_led_on);
                } else {
                    bigLedValue = 0;
                    img_led_ctl.setImageResource(R.drawable.big_led_off);
                }
                mBleService.sendCtlPktOnce((byte) 0x50, bigLedValue);
                break;
            case R.id.person_main:
                Log.e("TAG", "person");
                break;
            case R.id.bluetooth_main:
                if (mConnected) {
                    Log.e(TAG, "manual disconnect remote device");
                    // Disconnect remote device
                    if (2 == BLEServiceTpad.mConnectionState) {
                        mBleService.disconnect();
                    }
                } else {
                    Log.d(TAG, "manual connect device.");
                    mBleService.connect(remote_addr_str);
                }

                break;
            case R.id.battery_main:
                Log.e("TAG", "battery");
                break;
            case R.id.locker_main:
                Log.e("TAG", "locker");
                new AlertDialogLocker(this, lockerListener).getLockerBuilder()
                        .show();
                break;
            default:
                break;
        }

    }

    /**
     * Posts to the UI thread before changing the icon. Resource ids other than connected and
     * disconnected are ignored.
     */
    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resourceId == R.string.connected) {
                    ble_con.setImageResource(R.drawable.ble_connect);
                } else if (resourceId == R.string.disconnected) {
                    ble_con.setImageResource(R.drawable.ble_disconnect);
                }
            }
        });
    }

    public static void setCarCallback(CarStateCallback callback) {
        carStateCallback = callback;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Sends the buzzer-on packet and marks the long press, so the ACTION_UP handler in
        // buzzerListener sends the off packet. Returning false leaves the press unconsumed, so
        // onClick also runs on release, where image_cf falls to the default case.
        if ((R.id.image_cf == v.getId())) {
            Log.d(TAG, "== buzzer is long pressed.");
            mBleService.sendCtlPkt((byte) 0x5c, (byte) 1);
            buzzerLongFlag = true;
        }
        return false;
    }

    /**
     * Both overloads pass the message straight to BleUtil.toast, the second together with its
     * Toast duration.
     */
    public void toast(String msg) {
        BleUtil.toast(msg);
    }

    public void toast(String msg, int duration) {
        BleUtil.toast(msg, duration);
    }
}
