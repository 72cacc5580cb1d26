/*
 * Lets the user tune a sensitivity value with a seek bar and minus, centre and plus buttons,
 * saving it under OPERATION_BAR and sending it to the device through the shared BLE service.
 * onCreate restores the saved value or keeps 127, then themes every control for the current
 * CAR_MODEL. Each change goes through process, which updates the label, saves the value and sends
 * one control packet. The back button goes through onClick and leaves without sending anything.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;
import com.obvelia.utils.Contant;

public class BarSensiActivity extends Activity implements View.OnClickListener {

    private final String TAG = "SportActivity";

    private BLEServiceTpad mBleService;

    /**
     * Held in 0..255 with 127 as the centre; the buttons clamp to that range.
     */
    private int sensity = 127;

    private SeekBar seekBar;
    private TextView tv_current_value;
    private ImageButton btn_back, btn_minus, btn_center, btn_plus;
    private TextView tv_left_value;
    private TextView tv_right_value;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle arg0) {

        super.onCreate(arg0);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sport);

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

            @Override
            public void onStopTrackingTouch(SeekBar seekBar0) {
                sensity = seekBar0.getProgress();
                process(sensity, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            }
        });

        // This is a shared service set by StartUpActivity; getCarInfo is called on it right away,
        // so it must be set before this screen starts.
        mBleService = StartUpActivity.mBleServiceTpad;

        String temp = mBleService.getCarInfo(BLEServiceTpad.OPERATION_BAR);

        // An empty string means nothing was saved yet, and the field keeps its initial 127; in
        // that case setProgress is not called here.
        if (!temp.equals("")) {

            Log.d(TAG, "get operatio bar info");
            // Masking keeps the value in 0..255 whatever string was stored.
            sensity = Integer.parseInt(temp) & 0xFF;
            seekBar.setProgress(sensity);

        }

        String str = String.valueOf(sensity);
        tv_current_value.setText(str);
        Log.d(TAG, "temp: " + temp + " sensity: " + sensity);
        
        // CAR_MODEL 0 selects the _b drawables and the dark grey colour for every control; any
        // other value selects the red set. Both branches set the same title text.
        if(Contant.CAR_MODEL == 0){
        	btn_back.setBackgroundResource(R.drawable.back_b);
        	tv_title.setBackgroundResource(R.drawable.txt_b_bg);
        	tv_title.setText(getResources().getString(R.string.bar_sensi));
        	tv_current_value.setTextColor(getResources().getColor(R.color.color_3E3A39));
        	seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.my_seekbar_b));
        	seekBar.setThumb(getResources().getDrawable(R.drawable.my_seekbar_thumb_b));
        	
        	tv_left_value.setTextColor(getResources().getColor(R.color.color_3E3A39));
        	tv_right_value.setTextColor(getResources().getColor(R.color.color_3E3A39));
        	
        	btn_minus.setBackgroundResource(R.drawable.seekbar_left_b);
        	btn_center.setBackgroundResource(R.drawable.seekbar_center_b);
        	btn_plus.setBackgroundResource(R.drawable.seekbar_right_b);
        }else{
        	btn_back.setBackgroundResource(R.drawable.back);
        	tv_title.setBackgroundResource(R.drawable.txt_bg);
        	tv_title.setText(getResources().getString(R.string.bar_sensi));
        	tv_current_value.setTextColor(getResources().getColor(R.color.bg_red));
        	seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.my_seekbar));
        	seekBar.setThumb(getResources().getDrawable(R.drawable.my_seekbar_thumb));
        	
        	tv_left_value.setTextColor(getResources().getColor(R.color.bg_red));
        	tv_right_value.setTextColor(getResources().getColor(R.color.bg_red));
        	
        	btn_minus.setBackgroundResource(R.drawable.seekbar_left);
        	btn_center.setBackgroundResource(R.drawable.seekbar_center);
        	btn_plus.setBackgroundResource(R.drawable.seekbar_right);
        }
    }

    /**
     * seekbar_changed is true for button presses so the thumb follows the new value; a drag passes
     * false because the thumb is already there.
     */
    void process(int seekBarProgress, boolean seekbar_changed) {
        
        String st = String.valueOf(seekBarProgress);
        tv_current_value.setText(st);
        mBleService.saveCarInfo(BLEServiceTpad.OPERATION_BAR, String.valueOf(seekBarProgress));
        // The value goes out as a single byte, so 255 is sent as 0xFF, which Java holds as -1.
        mBleService.sendCtlPkt((byte) 76, (byte) seekBarProgress);

        if (seekbar_changed) {
            seekBar.setProgress(seekBarProgress);
        }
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
        // Back returns early, so it skips process and sends nothing, after asking the service to
        // remove its callbacks.
        case R.id.btn_back: {
            Log.d(TAG, "go back to menu left");
            if (mBleService != null) {
                mBleService.removeCallbacks();
            }
            finish();
        }

        return;
        case R.id.btn_minus: {
            // Each step is one unit with clamping at both ends; minus at 0 stays 0 and still
            // resends 0.
            sensity--;
            if(sensity < 0)
                sensity = 0;
        }
    
        break;
        case R.id.btn_center: {
            sensity = 127;
        }
    
        break;
        case R.id.btn_plus: {
            sensity++;
            if(sensity > 0xFF)
                sensity = 0xFF;
        }
    
        break;
        }
        // The log shows the offset from the centre: 127 logs 0, 130 logs 3, and 0 logs -127.
        Log.d(TAG, "sensity: " + (sensity-127));
        process(sensity, true);
    }
}
