/*
 * Adjusts a sport-mode sensitivity from 0 to 255 with a seek bar and minus, center and plus
 * buttons. Each change goes through process, which shows the number, stores it in the BLE
 * service's car info and sends it to the car as packet 0x45. The last stored value is loaded on
 * start, and 127 is kept when nothing is stored. Colors and drawables follow Contant.CAR_MODEL.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;
import com.obvelia.utils.Contant;

public class SportActivity extends Activity implements View.OnClickListener {

    private RelativeLayout background;

    private ImageButton btn_back;
    private SeekBar seekBar;
    private TextView tv_title;
    private TextView tv_current_value;
    private TextView tv_left_value;
    private TextView tv_right_value;

    private ImageButton btn_minus;
    private ImageButton btn_center;
    private ImageButton btn_plus;
    /**
     * Current sensitivity, kept within 0..255; 127 is the center position restored by btn_center.
     */
    private int sensity = 127;
    private final String TAG = "SportActivity";
    private BLEServiceTpad mBleService;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sport);
        background = (RelativeLayout) findViewById(R.id.background);
        seekBar = (SeekBar) findViewById(R.id.sbr_sport_mode);
        tv_current_value = (TextView) findViewById(R.id.tv_current_value);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_left_value = (TextView) findViewById(R.id.tv_left_value);
        tv_right_value = (TextView) findViewById(R.id.tv_right_value);
        btn_minus = (ImageButton) findViewById(R.id.btn_minus);
        btn_center = (ImageButton) findViewById(R.id.btn_center);
        btn_plus = (ImageButton) findViewById(R.id.btn_plus);
        btn_minus.setOnClickListener(this);
        btn_center.setOnClickListener(this);
        btn_plus.setOnClickListener(this);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the finger lifts, so dragging does not flood the car with
                // packets.
                sensity = seekBar.getProgress();
                // false because the bar already shows this value.
                process(sensity, false);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // Model 0 uses the "_b" drawables with dark text; every other model uses the default set
        // with red text. The title text is the same in both.
        if (Contant.CAR_MODEL == 0) {
            btn_back.setBackgroundResource(R.drawable.back_b);
            tv_title.setBackgroundResource(R.drawable.txt_b_bg);
            tv_current_value.setTextColor(getResources().getColor(R.color.color_3E3A39));
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.my_seekbar_b));
            seekBar.setThumb(getResources().getDrawable(R.drawable.my_seekbar_thumb_b));
            tv_left_value.setTextColor(getResources().getColor(R.color.color_3E3A39));
            tv_right_value.setTextColor(getResources().getColor(R.color.color_3E3A39));
            btn_minus.setBackgroundResource(R.drawable.seekbar_left_b);
            btn_center.setBackgroundResource(R.drawable.seekbar_center_b);
            btn_plus.setBackgroundResource(R.drawable.seekbar_right_b);
            tv_title.setText(getResources().getString(R.string.sport_mode));
        } else {
            btn_back.setBackgroundResource(R.drawable.back);
            tv_title.setBackgroundResource(R.drawable.txt_bg);
            tv_current_value.setTextColor(getResources().getColor(R.color.bg_red));
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.my_seekbar));
            seekBar.setThumb(getResources().getDrawable(R.drawable.my_seekbar_thumb));
            tv_left_value.setTextColor(getResources().getColor(R.color.bg_red));
            tv_right_value.setTextColor(getResources().getColor(R.color.bg_red));
            btn_minus.setBackgroundResource(R.drawable.seekbar_left);
            btn_center.setBackgroundResource(R.drawable.seekbar_center);
            btn_plus.setBackgroundResource(R.drawable.seekbar_right);
            tv_title.setText(getResources().getString(R.string.sport_mode));
        }

        mBleService = StartUpActivity.mBleServiceTpad;
        // An empty string means nothing has been stored yet, so sensity keeps its default of 127.
        String temp = mBleService.getCarInfo(BLEServiceTpad.SPORT_MODE);//0-255
        if (!temp.equals("")) {
            Log.d(TAG, "get sport mode info");
            // The mask forces the result into 0..255, e.g. a stored "300" becomes 44.
            sensity = Integer.parseInt(temp)&0xff;   // progress only (0-255)
            seekBar.setProgress(sensity);
        }

        tv_current_value.setText(String.valueOf(sensity));

        Log.d(TAG, "temp: " + temp+" sensity: "+sensity);
    }

    void process(int value,boolean seg) {
        tv_current_value.setText(String.valueOf(value));
        mBleService.saveCarInfo(BLEServiceTpad.SPORT_MODE, "" + value);
        // The byte cast keeps the low eight bits, so 200 goes out as 0xC8 even though Java reads
        // that byte as -56.
        mBleService.sendCtlPkt((byte) 0x45,(byte)value);
        // Button presses pass true so the bar moves to match; the seek-bar path passes false.
        if (seg==true)
        	seekBar.setProgress(value);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs before the callback removal and the second finish call.
        super.onBackPressed();
        Log.d(TAG, "onBackPressed " + mBleService);
        if (mBleService != null) {
            mBleService.removeCallbacks();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_minus:
                // Each press moves one step and stops at the ends, e.g. minus at 0 stays 0 and
                // plus at 255 stays 255.
                sensity--;  // 0-255
                if(sensity<0) sensity=0;
                break;
            case R.id.btn_center:
                sensity = 127;
                break;
            case R.id.btn_plus:
                sensity++;
                if(sensity>255) sensity=255;
                break;
            case R.id.btn_back:
                Log.d(TAG, "go back to menu left");
                if (mBleService != null) {
                    mBleService.removeCallbacks();
                }
                finish();
                // Returns early so leaving does not send or store a value.
                return;
        }
        
        // Logs the offset from center, e.g. 130 logs 3.
        Log.d(TAG, "sensity: " + (sensity-127));
        process(sensity,true);
    }

   
}
