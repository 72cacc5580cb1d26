/*
 * Builds the slide-out side menu of a BLE-connected vehicle app, with rows chosen by
 * Contant.CAR_MODEL, and routes taps to settings activities, a calibration dialog, a mileage reset
 * command or a firmware update flow. The firmware flow is chained across threads: a worker asks
 * SFTPUtils.compareFileName for a file name on the server given the current version name
 * "a.b.c.d.bin", `handler` shows a confirmation dialog, a second worker downloads the file into
 * localPath, and `upgradeHandler` hands it to OtaUpgrader while a progress dialog tracks bytes
 * sent. The four version bytes come first from the fragment arguments and later through
 * updateFwInfo, since initView registers this fragment with MainActivityNew.setFwInfoCallback; a
 * zero first byte means the version is not yet known. The loginSFTP flag is shared by these steps
 * and blocks other menu taps until a handler or the OTA finish callback clears it.
 */
package com.obvelia.app.radleybot.fragment;

import android.app.AlertDialog;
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.BleUtil;
import com.obvelia.app.radleybot.OtaUpgrader;
import com.obvelia.app.radleybot.R;
import com.obvelia.app.radleybot.activity.AboutActivity;
import com.obvelia.app.radleybot.activity.BarSensiActivity;
import com.obvelia.app.radleybot.activity.CarStateActivity;
import com.obvelia.app.radleybot.activity.CruiseSettingActivity;
import com.obvelia.app.radleybot.activity.MainActivityNew;
import com.obvelia.app.radleybot.activity.MetricChangeActivity;
import com.obvelia.app.radleybot.activity.SportActivity;
import com.obvelia.app.radleybot.activity.StartUpActivity;
import com.obvelia.app.radleybot.activity.UpgradeActivity;
import com.obvelia.app.radleybot.alert.AlertDialogFW;
import com.obvelia.app.radleybot.alert.AlertDialogLock;
import com.obvelia.utils.Contant;
import com.obvelia.utils.SFTPUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuLeftFragment extends Fragment implements MainActivityNew.FwInfoCallback {
    private final static String TAG = "MenuLeftFragment";
    /**
     * Set only by updateFwInfo; OtaUpgrader is constructed in initView with whatever value this
     * field holds at that moment.
     */
    private String mDeviceAddress;
    /**
     * Raw four-byte firmware version, replaced by the argument array in onCreateView and by the
     * array passed to updateFwInfo; it is also forwarded as the "FW_VERSION" extra.
     */
    private byte[] fw_version = new byte[4];
    /**
     * Unsigned copies of fw_version used for comparisons and file names, e.g. byte 0xC8 is stored
     * as 200 rather than -56; fw_ver[0] == 0 is read as "version not known yet".
     */
    private int[] fw_ver = new int[4];

    private ListView listView = null;
    /**
     * Row data shared by the adapter and the click listener; both use this same list instance, so
     * a click position indexes the row that was drawn.
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private MyAdapter setListAdapter;
    private LinearLayout background;
    /**
     * Text shown by updateFwResult; it must be set before that method is called, by the OTA finish
     * callback or the download-failure message.
     */
    private String mTip = "";

    //ota upgrade
    private static final int DIALOG_ID_OTA_UPGRAGE = 1;
    private static final int DIALOG_ID_OTA_UPGRAGE_PROGRESS = 2;
    private String mDeviceName;
    private AlertDialog mDialog;
    private OtaUpgrader mOtaUpgrader;
    private ProgressDialog mUpgradeProgressDialog;
    /**
     * Patch size reported by OtaUpgrader, used as the progress dialog maximum so the realSize
     * values from onProgress map directly onto the bar.
     */
    private int mMaxProgress;

    /**
     * Factory that stores the version bytes under the "data" key of the fragment arguments, where
     * onCreateView reads them back, so they are still available after the system recreates the
     * fragment.
     */
    public static MenuLeftFragment newInstance(byte[] fw_version){
        MenuLeftFragment mMenuLeftFragment = new MenuLeftFragment();
        Bundle args = new Bundle();
        args.putByteArray("data", fw_version);
        mMenuLeftFragment.setArguments(args);
        return mMenuLeftFragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "MenuLeftFragment onCreateView");
        // The view is inflated and wired in initView before the version bytes are read, so the
        // menu rows do not depend on the version.
        View view = inflater.inflate(R.layout.fragment_left_menu,container,false);
        initView(view);
        Arrays.fill(fw_version, (byte)0x00);
        // The argument array replaces the field; the loop below expects it to hold at least four
        // bytes.
        fw_version = getArguments().getByteArray("data");
        for(int i = 0 ; i < 4 ; i++){
            // Masking with 0xFF widens each byte without sign extension, e.g. (byte)0x81 becomes
            // 129 instead of -127.
            fw_ver[i] = fw_version[i] & 0xFF;
        }
        return view;
    }



    /**
     * Rebuilds the menu rows in place by clearing and refilling `list`, so the adapter, which
     * holds the same reference, sees the new rows. Each row map holds an "image" drawable id, a
     * "title" string, an optional "imageTri" id and an optional "class" activity to start. Model 0
     * gets nine rows including gyro calibration and cruise setting; any other model gets seven
     * rows with the k_ icon set.
     */
    public List<Map<String, Object>> getData(){
        list.clear();
        Map<String, Object> map = new HashMap<String, Object>();

        // The "image" id also serves as the row identity in the click listener, so each action
        // needs an icon id that no other row in the same list uses.
        if (Contant.CAR_MODEL == 0) {
            map = new HashMap<String, Object>();
            // No "class" entry: the click listener matches left_calib and opens the calibration
            // lock dialog instead of an activity.
            map.put("image", R.drawable.left_calib);
            map.put("title", getResources().getString(R.string.fragment_title2));
            map.put("imageTri", R.drawable.triangle_blue);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_braking_sensity);
            map.put("title", getResources().getString(R.string.sport_mode));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", SportActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_accel);
            map.put("title", getResources().getString(R.string.bar_sensi));
            map.put("imageTri", R.drawable.speed_model);
            map.put("class", BarSensiActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.cruise_setting);
            map.put("title", getResources().getString(R.string.cruise_setting));
            map.put("imageTri", R.drawable.speed_model);
            map.put("class", CruiseSettingActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_change);
            map.put("title", getResources().getString(R.string.metric_switch));
            map.put("class", MetricChangeActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_zero);
            map.put("title", getResources().getString(R.string.reset_mile_zero));
            // The click listener matches left_zero before it reaches the generic branch, so this
            // row shows the mileage reset confirmation and its class is not started from the menu.
            map.put("class", CruiseSettingActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_car_state);
            map.put("title", getResources().getString(R.string.car_status));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", CarStateActivity.class);
            list.add(map);

            // No "class" entry: the click listener matches this icon and runs the SFTP firmware
            // lookup.
            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_fw_update);
            map.put("title", getResources().getString(R.string.fw_update));
            map.put("imageTri", R.drawable.triangle_blue);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_about);
            map.put("title", getResources().getString(R.string.about_fotbot));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", AboutActivity.class);
            list.add(map);
        } else {
            map = new HashMap<String, Object>();
            map.put("image", R.drawable.k_left_braking_sensity);
            map.put("title", getResources().getString(R.string.sport_mode));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", SportActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.k_left_accel);
            map.put("title", getResources().getString(R.string.bar_sensi));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", BarSensiActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_change);
            map.put("title", getResources().getString(R.string.metric_switch));
            map.put("class", MetricChangeActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.left_zero);
            map.put("title", getResources().getString(R.string.reset_mile_zero));
            map.put("class", CruiseSettingActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.k_left_car_state);
            map.put("title", getResources().getString(R.string.car_status));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", CarStateActivity.class);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.k_left_fw_update);
            map.put("title", getResources().getString(R.string.fw_update));
            map.put("imageTri", R.drawable.triangle_blue);
            list.add(map);

            map = new HashMap<String, Object>();
            map.put("image", R.drawable.k_left_about);
            map.put("title", getResources().getString(R.string.about_fotbot));
            map.put("imageTri", R.drawable.triangle_blue);
            map.put("class", AboutActivity.class);
            list.add(map);
        }
        return list;
    }

    /**
     * Wires the view: takes the BLE service held by StartUpActivity, registers for firmware info,
     * sets a model-dependent background, binds the adapter, installs the click dispatcher and
     * creates the OtaUpgrader whose callbacks drive the upgrade dialogs.
     */
    private void initView(View view) {
        mBleService = StartUpActivity.mBleServiceTpad;
        MainActivityNew.setFwInfoCallback(this);

        //为了切换背景色  不同的车型  背景颜色不一样
        background = (LinearLayout)view.findViewById(R.id.background);

        if (Contant.CAR_MODEL == 0) {
            background.setBackgroundColor(getResources().getColor(R.color.color_3E3A39));
        } else {
            background.setBackgroundColor(getResources().getColor(R.color.white));
        }
        listView = (ListView)view.findViewById(R.id.listview_left_menu);
        // getData fills `list` before the adapter is attached, so the first layout pass already
        // has every row.
        setListAdapter = new MyAdapter(getActivity(), getData());
        listView.setAdapter(setListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                                // Rows are recognised by icon id rather than by
                                                // position because the two car models order their
                                                // rows differently.
                                                Map<String, Object> map = list.get(position);
                                                // while disconnected, only the About item can be opened
                                                if ((BLEServiceTpad.mConnectionState == 0)
                                                        && ((R.drawable.left_about != (Integer) map.get("image"))
                                                        && (R.drawable.k_left_about != (Integer) map.get("image")))) {
                                                    Log.d(TAG, "=== " + "apk has disconnected with device, please search and connect again.");
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_connect_first), Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                // While a firmware step is pending every tap is
                                                // ignored, which keeps a second SFTP session or
                                                // another screen from starting mid-update.
                                                if (loginSFTP) {
                                                    Log.d(TAG, "#### apk is logining sftp, don't login again or jump to other item");
                                                    return;
                                                }

                                                // Null for rows without a "class" entry, such as
                                                // calibration and firmware update.
                                                Class<?> cls = (Class<?>) map.get("class");
                                                Log.d(TAG, "cls: " + cls + " fw ver: " + BleUtil.bytesToHexString(fw_version));

                                                if ((R.drawable.left_fw_update == (Integer) map.get("image")) || (R.drawable.k_left_fw_update == (Integer) map.get("image"))) {
                                                    // The server lookup is keyed on the current
                                                    // version's file name, so it cannot run until the
                                                    // version bytes have arrived.
                                                    if (fw_ver[0] == 0) {
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.get_local_fw_ver_failed), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    // Set before the worker starts so that taps arriving
                                                    // during the lookup hit the guard above.
                                                    loginSFTP = true;
                                                    // A new SFTPUtils is built on each update tap from
                                                    // the connection fields; the download thread started
                                                    // from `handler` reuses this same object.
                                                    sftp = new SFTPUtils(uri, username, password, port);
                                                    Log.d(TAG, "fw update update");
                                                    new Thread() {
                                                        private String fileName;
                                                        public void run() {
                                                            // Network work stays on this worker thread; results
                                                            // reach the main thread only as messages to
                                                            // `handler`, which owns all dialog and toast work.
                                                            if (sftp.connect() != null) {
                                                                // Builds the current version file name from the
                                                                // unsigned bytes, e.g. bytes 01 02 0A 03 give
                                                                // "1.2.10.3.bin"; `handler` later shows this name
                                                                // next to the server's.
                                                                preName = String.format("%d.%d.%d.%d.bin", fw_ver[0], fw_ver[1], fw_ver[2], fw_ver[3]);
                                                                fileName = sftp.compareFileName(remotePath, preName);
                                                                sftp.disconnect();

                                                                // A null name from compareFileName is reported as
                                                                // "already latest firmware"; a non-null name is
                                                                // passed on as msg.obj for the confirmation dialog.
                                                                if (null != fileName) {
                                                                    Message msg = new Message();
                                                                    msg.what = MSG_FW_UPDATE_PREPARE;
                                                                    msg.obj = fileName;

                                                                    handler.sendMessage(msg);
                                                                } else {
                                                                    Message msg = new Message();
                                                                    msg.what = MSG_NO_NEW_FW;
                                                                    msg.obj = fileName;
                                                                    handler.sendMessage(msg);
                                                                }
                                                            } else {
                                                                // A null return from connect is reported as a server
                                                                // connection failure; fileName is still null here.
                                                                Message msg = new Message();
                                                                msg.what = MSG_CONNECT_SERVER_FAILED;
                                                                msg.obj = fileName;
                                                                handler.sendMessage(msg);
                                                            }

                                                        }
                                                    }.start();
                                                } else if ((R.drawable.left_calib == (Integer) map.get("image"))) {
                                                    // Only model 0 lists this row; the dialog's two
                                                    // buttons call back into alertListener for the two
                                                    // calibration steps.
                                                    Log.d(TAG,"gyro calibation is press.");
                                                    new AlertDialogLock(getActivity(), alertListener).getLockIns().show();
                                                } else if ((R.drawable.left_about == (Integer) map.get("image")) || (R.drawable.k_left_about == (Integer) map.get("image"))){

                                                    // The About screen receives the raw version bytes,
                                                    // and it is the one row that stays usable while
                                                    // disconnected.
                                                    Intent intent = new Intent(getActivity() , cls);
                                                    intent.putExtra("FW_VERSION", fw_version);
                                                    startActivity(intent);
                                                } else if ((R.drawable.location == (Integer) map.get("image")) || (R.drawable.speed_model == (Integer) map.get("image"))
                                                        || (R.drawable.left_accel == (Integer) map.get("image")) || (R.drawable.left_braking_sensity == (Integer) map.get("image"))
                                                        || (R.drawable.k_left_accel == (Integer) map.get("image")) || (R.drawable.k_left_braking_sensity == (Integer) map.get("image"))
                                                        || (R.drawable.cruise_setting == (Integer) map.get("image"))
                                                            ) {
                                                    // needs the local fw version first
                                                    if (fw_ver[0] != 0) {
                                                        // Reached only with a known version; these screens
                                                        // open directly.
                                                        Intent intent = new Intent(getActivity() , cls);
                                                        startActivity(intent);
                                                    } else {
                                                        // Without a version, a non-cancelable progress
                                                        // dialog is shown, control packet 5 is sent and a
                                                        // 4000 ms timeout is scheduled; updateFwInfo cancels
                                                        // the timeout and closes the dialog when the version
                                                        // arrives, and the user then has to tap the row
                                                        // again.
                                                        initProgressDlg();
                                                        mBleService.sendCtlPkt((byte) 5);
	                                            	mHandler.postDelayed(progressOverRunnale, 4000);
                                                    }
                                                } else if ((R.drawable.left_zero == (Integer) map.get("image"))) {
                                                    // The mileage reset needs an explicit confirmation;
                                                    // only the OK button sends control packet 113.
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                    builder.setTitle(getResources().getString(R.string.msg_tip));
                                                    builder.setMessage(getResources().getString(R.string.msg_reset_mile));
                                                    builder.setCancelable(false);
                                                    builder.setPositiveButton(getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            StartUpActivity.mBleServiceTpad.sendCtlPkt((byte) 113);
                                                        }
                                                    }).setNegativeButton(getResources().getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                                } else {
                                                    // Fallback for rows such as metric switch and car
                                                    // status; a row without a class does nothing.
                                                    if (cls != null) {
                                                        Intent intent = new Intent(getActivity() , cls);
                                                        startActivity(intent);
                                                    }
                                                }

                                            }
                                        }
        );

        // Created once per view; the callbacks change dialogs only through runOnUiThread, so they
        // may be invoked from a non-UI thread.
        mOtaUpgrader = new OtaUpgrader(getActivity(), mDeviceAddress, new OtaUpgrader.Callback() {
            @Override
            public void onFinish(int result) {
                int stringResId;
                // Maps the upgrader's result code to a message string; any code other than success
                // or cancelled is shown as a failure.
                switch (result) {
                    case OtaUpgrader.RESULT_SUCCESS:
                        stringResId = R.string.upgrade_success;
                        // close connection
                        mOtaUpgrader.disconnect();
                        break;
                    case OtaUpgrader.RESULT_CANCELLED:
                        stringResId = R.string.upgrade_cancelled;
                        break;
                    default:
                        stringResId = R.string.upgrade_failed;
                        break;
                }
                mTip = getResources().getString(stringResId);

                // Removes callbacks registered on the BLE service once the upgrade ends, whatever
                // the outcome.
                mBleService.removeCallbacks();
                Log.d(TAG, "####@@@ onFinish: " + getResources().getString(stringResId) + " cancel connection.");
                final int resId = stringResId;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.e(TAG, "hhh" + getResources().getString(resId));
                        // The progress dialog is nulled after dismissal so late onProgress calls
                        // skip their UI update.
                        mUpgradeProgressDialog.dismiss();
                        mUpgradeProgressDialog = null;

                        updateFwResult();

                        // Releases the menu guard and deletes the downloaded patch, so the next
                        // update downloads the file again instead of reusing it.
                        loginSFTP = false;
                        File mFile = new File(patchPath);
                        if (mFile.exists()) {
                            Log.d(TAG, "#### local has fw, delete it. "  + patchPath);
                            mFile.delete();
                        }
                    }
                });
            }

            @Override
            public void onProgress(final int realSize, final int precent) {
                Log.d(TAG, "===@@@ realSize: " + realSize + " precent: " + precent);

                // Reaching 100 percent is only logged; the final outcome comes through onFinish.
                if (100 == precent) {
                    Log.d(TAG, "@@@@!!!! update success! send checksum...");
                }

                // The null check covers progress calls that arrive before the dialog exists or
                // after onFinish cleared it.
                if(mUpgradeProgressDialog != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Progress is measured in bytes against mMaxProgress, not in percent.
                            mUpgradeProgressDialog.setProgress(realSize);
                        }
                    });

                }
            }
        });


    }

    /**
     * Creates the horizontal upgrade dialog; it reads mMaxProgress, so the MSG_FW_UPDATE_START
     * handler must set that field before calling here. The cancel button clears the static
     * OtaUpgrader.otaFlag and calls stop() on the upgrader.
     */
    private void updateFwProgress() {

        mUpgradeProgressDialog = new ProgressDialog(getActivity());
        mUpgradeProgressDialog.setTitle(R.string.ota_upgrade_progress_dialog_title);
        mUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mUpgradeProgressDialog.setMax(mMaxProgress);
        mUpgradeProgressDialog.setProgress(0);
        // Not cancelable by back or outside touch, so the cancel button is the only way to
        // interrupt from the dialog.
        mUpgradeProgressDialog.setCancelable(false);
        mUpgradeProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "===### createUpgradeProgressDialog BUTTON_NEGATIVE");
                        if (null != mOtaUpgrader) {
                            OtaUpgrader.otaFlag = false;
                            mOtaUpgrader.stop();
                        }
                    }
                });
        mUpgradeProgressDialog.show();

    }

    /**
     * Shows the current mTip in a one-button dialog; callers set mTip first.
     */
    private void updateFwResult() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mTip);

        builder.setTitle(getResources().getString(R.string.msg_tip));
        builder.setPositiveButton(getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Static, so it is created once for the class and shared by every instance; onDestroy removes
     * the pending timeout so it cannot fire for a destroyed fragment.
     */
    private static Handler mHandler = new Handler();
    /**
     * Blocking dialog shown while waiting for the version bytes; it closes either in updateFwInfo
     * or in the timeout runnable.
     */
    private void initProgressDlg() {
        progressDialog = new ProgressDialog(getContext(), R.style.progressDialog);
        progressDialog.setMessage(getResources().getString(R.string.tip_sync_info_doing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs 4000 ms after packet 5 is sent if no version arrived, closing the wait dialog and
     * reporting the sync failure.
     */
    private Runnable progressOverRunnale = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
            Toast.makeText(getActivity(), getResources().getString(R.string.tip_sync_info_failed), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(progressOverRunnale);
        super.onDestroy();
    }

    /**
     * Does nothing when no wait dialog was created or it is already hidden, so updateFwInfo and
     * the timeout can both call it.
     */
    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /**
     * Caches the row's icon and text views on the recycled row so getView avoids repeated
     * findViewById calls.
     */
    class ViewHolder {
        ImageView iv;
        TextView tv;
    }

    /**
     * Reads rows straight from the shared list; getItem and getItemId return placeholders because
     * the click listener looks rows up in `list` by position.
     */
    class MyAdapter extends BaseAdapter {

        private Context context = null;
        private LayoutInflater layoutInflater;
        private List<Map<String, Object>> data;

        public MyAdapter(Context context, List<Map<String, Object>> list) {
            this.context = context;
            data = list;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A row view is inflated only when the ListView has none to recycle; recycled rows
            // carry their holder as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.item_left_menu, null);
                holder.iv = (ImageView) convertView.findViewById(R.id.item_left_img);
                holder.tv = (TextView) convertView.findViewById(R.id.item_left_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon is applied as the background resource of the image view, not as its image.
            holder.iv.setBackgroundResource((Integer) data.get(position).get("image"));
            holder.tv.setText((String) data.get(position).get("title"));
            // Model 0 uses white text on the dark background set in initView, model 1 uses red on
            // white; other model values keep the layout's text color.
            if (Contant.CAR_MODEL == 0) {
                holder.tv.setTextColor(getResources().getColor(R.color.white));
            } else if (Contant.CAR_MODEL == 1) {
                holder.tv.setTextColor(getResources().getColor(R.color.bg_red));
            }

            return convertView;
        }
    }



    /**
     * Local folder on external storage used both as the download target and as the source of the
     * patch file.
     */
    String localPath = Environment.getExternalStorageDirectory().getPath() + "/mouselet/";
    /**
     * Server directory searched by compareFileName and downloaded from.
     */
    String remotePath = "/ftp";
    /**
     * Current version file name; written by the lookup thread and by updateFwInfo and shown in the
     * update confirmation dialog.
     */
    private String preName;
    /**
     * Full local path of the downloaded patch, set when the upgrade starts and used by onFinish to
     * delete the file.
     */
    String patchPath = "";

    private int port = 22;
    /**
     * Host and login come from JVM system properties named firmware.*, falling back to built-in
     * defaults when a property is unset.
     */
    private String username = System.getProperty("firmware.user", "sftp_user");
    private String password = System.getProperty("firmware.password", "PASSWORD_PLACEHOLDER");
    private String uri = System.getProperty("firmware.server", "203.0.113.10");

    private SFTPUtils sftp;


    /**
     * Same service instance that StartUpActivity holds; assigned in initView and used for
     * calibration, control packets and callback cleanup.
     */
    BLEServiceTpad mBleService;


    /**
     * Menu guard for the firmware flow: true from the update tap until a lookup result, a cancel,
     * a download or start failure, or the OTA finish callback clears it.
     */
    private Boolean loginSFTP = false;

    /**
     * Codes 1 to 4 are handled by `handler` and codes 5 and 6 by `upgradeHandler`, so each message
     * must go to the handler that owns its code.
     */
    private final static int MSG_FW_UPDATE_PREPARE = 1;
    private final static int MSG_NO_NEW_FW = 2;
    private final static int MSG_CONNECT_SERVER_FAILED = 3;
    private final static int MSG_GET_APP_VERSION = 4;
    private final static int MSG_FW_UPDATE_START = 5;
    private final static int MSG_FW_DOWNLOAD_FAILED = 6;
    private ProgressDialog progressDialog = null;

    /**
     * Receives the download result from the worker on the main thread and either reports the
     * failure or starts the OTA transfer and its progress dialog.
     */
    private Handler upgradeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Holds the downloaded file name on success; the failure message carries no object, so
            // it is null there.
            String name = (String)msg.obj;
            switch(msg.what) {
                case MSG_FW_DOWNLOAD_FAILED:
                    loginSFTP = false;
                    mTip = getResources().getString(R.string.fw_download_failed);
                    updateFwResult();
                    break;
                case MSG_FW_UPDATE_START:
                    //start update...
                    if (BLEServiceTpad.mConnectionState == 0) {
                        // The download may finish after the BLE link dropped; the update is then
                        // abandoned and the guard released.
                        Log.d(TAG, "=== " + "apk has disconnected with device, please search and connect again.");
                        loginSFTP = false;
                        return;
                    }
                    if (mOtaUpgrader != null) {
                        // firstly, check local patch file exist or not. If want to update firmware.
                        patchPath = localPath + name;
                        // The worker saved the file under its remote name in localPath, so the
                        // local path is rebuilt from the same name.
                        Log.d(TAG, "=== patchPath: " + patchPath);
                        // On a missing file the path text is turned into the error message shown
                        // in a toast.
                        if (!new File(patchPath).exists()) {
                            patchPath = patchPath + " isn't exist, load ota file failed.";
                            Log.d(TAG, patchPath);
                            Toast.makeText(getActivity(), patchPath, Toast.LENGTH_SHORT).show();
                            loginSFTP = false;
                            return;
                        }

                        // start update fw
                        mOtaUpgrader.setPatchFilePath(patchPath);
                        // The patch size is read after the path is set and before updateFwProgress
                        // builds the dialog that uses it as its maximum.
                        mMaxProgress = mOtaUpgrader.getPatchSize();
                        Log.d(TAG, "===" + " mMaxProgress: " + mMaxProgress);
                        // The static flag is raised before start(); the cancel button lowers it
                        // again.
                        OtaUpgrader.otaFlag = true;
                        mOtaUpgrader.start();
                    }

                    // update progress bar for fw update progress.
                    updateFwProgress();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Receives the lookup results from the update worker thread on the main thread and shows the
     * matching dialog or toast.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Final so the download thread started from the OK button can capture the server file
            // name.
            final String name = (String)msg.obj;
            switch(msg.what) {
                case MSG_FW_UPDATE_PREPARE:
                    // The custom view lists the current version name and the server file name
                    // under the dialog message.
                    final LayoutInflater inflater = LayoutInflater.from(getActivity());
                    View layer= inflater.inflate(R.layout.dialog_update, null);
                    TextView tvPreName = (TextView) layer.findViewById(R.id.tv_prename);
                    tvPreName.setText(getResources().getString(R.string.msg_update_tip1) + preName);
                    TextView tvName = (TextView) layer.findViewById(R.id.tv_name);
                    tvName.setText(getResources().getString(R.string.msg_update_tip2) + name);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.msg_update_tip_mcu)).setView(layer);

                    builder.setTitle(getResources().getString(R.string.msg_tip));
                    builder.setCancelable(false);

                    // OK starts the download on a new thread that reuses the sftp object created
                    // at the update tap; only that thread's message leads on to the upgrade.
                    builder.setPositiveButton(getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread() {
                                public void run() {
                                    sftp.connect();
                                    // Downloads remotePath/name into localPath under the same
                                    // name, which MSG_FW_UPDATE_START relies on when it rebuilds
                                    // the local path.
                                    Boolean state =  sftp.downloadFile(remotePath, name, localPath, name);
                                    sftp.disconnect();
                                    Log.d(TAG, "state: " + state);

                                    Message msg = new Message();
                                    if (state) {
                                        //show progress.
                                        msg.what = MSG_FW_UPDATE_START;
                                        msg.obj = name;
                                    } else {
                                        //show result.
                                        msg.what = MSG_FW_DOWNLOAD_FAILED;
                                    }

                                    // The outcome goes to upgradeHandler, whose codes differ from
                                    // those handled here.
                                    upgradeHandler.sendMessage(msg);
                                }
                            }.start();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getResources().getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining the update releases the menu guard; nothing is downloaded.
                            loginSFTP = false;
                        }
                    }).show();



                    break;

                case MSG_NO_NEW_FW:
                    Toast.makeText(getActivity(), getResources().getString(R.string.already_lastest_fw), Toast.LENGTH_SHORT).show();
                    // No matching server file ends the flow and releases the guard.
                    loginSFTP = false;
                    break;
                case MSG_CONNECT_SERVER_FAILED:
                    Toast.makeText(getActivity(), getResources().getString(R.string.connect_server_failed), Toast.LENGTH_SHORT).show();
                    // A failed server connection ends the flow and releases the guard.
                    loginSFTP = false;
                    break;

                case MSG_GET_APP_VERSION:
                    // Shows the installed app's versionName; the text reads "null" if the package
                    // lookup failed.
                    String strVersion = getAPPVersionCodeFromAPP(getActivity());

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setMessage(getResources().getString(R.string.fotbot_ver) + strVersion);

                    builder2.setTitle(getResources().getString(R.string.msg_tip));

                    builder2.setPositiveButton(getResources().getString(R.string.msg_ok), null).show();
                    break;
                default:
                    break;

            }

        }

    };

    /**
     * When the dialog reports an OTA choice, starts UpgradeActivity with the device name, address
     * and raw version bytes as extras.
     */
    private AlertDialogFW.OTAListener otaListener = new AlertDialogFW.OTAListener() {
        @Override
        public void otaFlag(boolean isOTA) {
            if (isOTA) {
                Intent i=new Intent(getActivity(), UpgradeActivity.class);
                i.putExtra("DEVICE_NAME", mDeviceName);
                i.putExtra("DEVICE_ADDRESS", mDeviceAddress);
                i.putExtra("FW_VERSION", fw_version);
                startActivity(i);
            }

        }
    };

    /**
     * Returns the installed package's versionName, or null when PackageManager cannot find the
     * package.
     */
    public String getAPPVersionCodeFromAPP(Context context) {
        PackageInfo pi = null;
        PackageManager pm = context.getPackageManager();
        String strVersion = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            strVersion = pi.versionName;
            Log.d(TAG, "ver code: " + pi.versionCode + " app name: " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strVersion;
    }

    /**
     * Builds a version file name from space-separated tokens by dropping each token's first
     * character, e.g. "v1 v2 v10 v3" gives "1.2.10.3.bin". Fewer than four tokens leave "null"
     * parts in the name, and more than four overrun the four-slot array.
     */
    private String getFileName(String fw)
    {
        String result = "";
        String array[] = fw.split(" ");
        String num[] = new String[4];

        for (int i=0; i<array.length; i++) {
            num[i] = array[i].substring(1);
        }

        result = (num[0]+"."+num[1]+"."+num[2]+"."+num[3]+".bin");
        Log.e(TAG, result);
        return result;
    }

    /**
     * Receives the two steps of gyro calibration from AlertDialogLock: btn_click sends the gyro
     * command and btn_click_car sends the balance confirmation, each only when its flag is true.
     */
    private AlertDialogLock.AlertListener alertListener = new AlertDialogLock.AlertListener() {

        @Override
        public void btn_click_car(boolean isCar) {
            if (isCar) {
                mBleService.setBalanceEnsure();
                Log.i(TAG, "校准Step 2");
            }

        }

        @Override
        public void btn_click(boolean isFotbot) {
            if (isFotbot) {
                mBleService.setGyrosope();
                Log.i(TAG, "校准Step 1");
            }
        }
    };

    // 从主界面获取版本信息
    @Override
    public void updateFwInfo(String addr, byte[] fw_version) {
        // Receives the device address and version bytes through FwInfoCallback, stores the passed
        // array itself rather than a copy, and refreshes the unsigned copies and preName.
        Log.d(TAG, "update fw info, addr:" + addr + " fw ver:" + BleUtil.byte2HexStr(fw_version));
        mDeviceAddress = addr;
        this.fw_version = fw_version;
        for(int i = 0 ; i < 4 ; i++){
            this.fw_ver[i] = fw_version[i] & 0xFF;
        }
        // Recomputed here so the next update dialog shows the latest version name even if no
        // lookup has run since.
        preName = String.format("%d.%d.%d.%d.bin", fw_ver[0], fw_ver[1], fw_ver[2], fw_ver[3]);
        // A version arrived, so the pending sync timeout is cancelled and the wait dialog from the
        // click handler is closed.
        mHandler.removeCallbacks(progressOverRunnale);
        dismissProgress();
        Log.d(TAG, "====> menu left mDeviceName:" + mDeviceName + " mDeviceAddress:" + mDeviceAddress + " preName:" + preName);
        if (this.fw_version != null)
            Log.e(TAG, " fw version: " + BleUtil.byte2HexStr(this.fw_version));
    }
}
