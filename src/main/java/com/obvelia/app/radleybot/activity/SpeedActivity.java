/*
 * Lets the user pick a speed-limit level with left and right arrows. Each change is sent to the
 * car through the shared BLE service, and the chosen level is handed back to the caller on exit.
 * onCreate reads the stored voltage type. If none is known, it asks the car with packet 0x60 under
 * a progress dialog, which closes when showVoltage delivers the type or after four seconds. The
 * voltage type decides whether there are two or three levels, and index, speedTxt and speed must
 * stay consistent with levels. Leaving through back or the back button saves and returns
 * speed[index].
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvelia.app.radleybot.BLEServiceTpad;
import com.obvelia.app.radleybot.R;

public class SpeedActivity extends Activity implements View.OnClickListener,
        MainActivityNew.LimitSpeedCallback {
    private RelativeLayout background;

    private TextView tv_title;
    private TextView tv_speed;
    private TextView tv_introduction;
    private TextView barText;
    private ImageView left, right;
    private ImageView speed_view;

    private ImageButton btn_back;

    private BLEServiceTpad mBleService;
    /**
     * Zero-based position into speedTxt and speed, kept within 0..levels by updateUI and, for two
     * levels, by initSpeedUI.
     */
    private int index = 0;
    private int[] speedImg = new int[3];
    private int[] speedbImg = new int[4];

    private byte[] speedVal = new byte[3];
    private byte[] speedbVal = new byte[4];

    private String[] speedTxt;
    private byte[] speed;
    private String[] speedInfo = new String[4];

    private final String TAG = "SpeedActivity";
    private String maxSpeed = "6";

    /**
     * Highest valid index, not a count: 1 means two levels (indexes 0..1), 2 means three (0..2).
     */
    private int levels = 2;

    /**
     * Static, so a runnable posted on it can outlive this activity; onDestroy removes
     * progressOverRunnale for that reason.
     */
    private static Handler mhandler = new Handler();
    private ProgressDialog progressDialog = null;

    private static boolean addOne = true;
    private static boolean subOne = false;

    private int[] newFw1 = {151,152,155,156};
    private int[] newFw2 = {153,154,157,158};

    private int newFwState = 0;

    // returns 1 for two-level firmware, 2 for three-level firmware, 0 otherwise
    private int isNewFw(int fw)
    {
    	// Besides the return value, a match also switches levels, speedTxt and speed to the
    	// matching layout, as initSpeedUI does; an unlisted version leaves all three untouched.
    	int i;
    	
    	for(i=0;i < newFw1.length;i++)
    	{
    		if(fw==newFw1[i])
    		{
    			levels = 1;
      			speedTxt = new String[]{getApplicationContext().getString(R.string.low), getApplicationContext().getString(R.string.high)};
            	Log.e(TAG, "isNewFw执行");
            	speed = new byte[] {1, 2};
    			return 1;
    		}
    	}
    	for(i=0;i < newFw2.length;i++)
    	{
    		if(fw==newFw2[i])
    		{
    			levels = 2;
    			speedTxt = new String[]{getApplicationContext().getString(R.string.low), getApplicationContext().getString(R.string.mid),getApplicationContext().getString(R.string.high)};
  	            speed = new byte[] {1, 2, 3};
  	            return 2;
    		}
    	}
    	return 0;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_speed);
        // Starts from the level held in MainActivityNew.SPEED, shifted down by one to a zero-based
        // index.
        index = MainActivityNew.SPEED - 1;
        initView();

        // The BLE service comes from StartUpActivity and is used without a null check, so it must
        // be set there before this screen opens.
        mBleService = StartUpActivity.mBleServiceTpad;

        String fwVer = mBleService.getFWInfo();
        Log.d(TAG, "onCreate fwVer:"+fwVer+" newFwState:"+newFwState);    
        
        // get car voltage type
        String limitSpeed = mBleService.getCarInfo(BLEServiceTpad.LIMIT_SPEED); 
        boolean voltageInit = mBleService.getCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT, false);
        int voltageType = mBleService.getVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE, 0);
        
     
        // Type 0 with no init flag means the car has never reported it: the screen is drawn as
        // three levels while the query runs, and showVoltage redraws it once the answer arrives.
        if(voltageType==0 && voltageInit==false) {
        	//get voltage Type
        	initProgressDlg();
            initSpeedUI(2);          // default voltage 2
        }else{
        	initSpeedUI(voltageType);
        }
        
        Log.d(TAG, limitSpeed+ " index: " + index+" voltageType: "+voltageType+" voltageInit: "+voltageInit);    
        
        // Registers this activity with MainActivityNew so it is reached through the
        // LimitSpeedCallback interface.
        MainActivityNew.setLimitSpeedCallback(this);
        
        Log.d(TAG, limitSpeed+ " index: " + index);
      
        
    }
    
    /**
     * Closes the dialog if still open, marks the voltage type as known so later visits skip the
     * query, stores the type and rebuilds the level layout from it.
     */
    public void showVoltage(int voltage) {
    	if(progressDialog!=null){
    		if(progressDialog.isShowing()){
    			progressDialog.dismiss();
    		}
    	}
    	mBleService.saveCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT, true);
    	mBleService.saveVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE, voltage);
    	initSpeedUI(voltage);
    }
   
    private void initProgressDlg()  {
    	 progressDialog = new ProgressDialog(this,R.style.progressDialog);
 		 progressDialog.setMessage( getResources().getString(R.string.tip_get_voltage) );
 		 progressDialog.show();
 		 progressDialog.setCanceledOnTouchOutside(false);
 		 
         mBleService.sendCtlPkt((byte) 0x60);  //get voltage info
         // Fallback so the dialog cannot stay up forever if the car never answers the 0x60
         // request.
         mhandler.postDelayed(progressOverRunnale, 4000); 
    }
    
    private Runnable progressOverRunnale = new Runnable(){   
    	public void run(){
    		// Closes the dialog only; no voltage is saved, so the screen keeps the three-level
    		// default and the next onCreate asks again.
    		if(progressDialog.isShowing())
    			progressDialog.dismiss();
    	}
    };
    
    private void initSpeedUI(int voltage){
    	  // Type 1 gives two levels; any other value, including 0, gives three. Example: index 2
    	  // with type 1 is clamped to 1 so speedTxt[index] stays in range.
    	  if( 1 == voltage){      //two levels
    		  levels = 1; 
          	  tv_introduction.setText( getResources().getString(R.string.msg_limit_speed1) );
          	  if(index > levels)
          		  index = levels;     
          	  speedTxt = new String[]{getApplicationContext().getString(R.string.low), getApplicationContext().getString(R.string.high)};
              speed = new byte[] {1, 2};
          }else{             // three level
        	  levels = 2;
        	  tv_introduction.setText( getResources().getString(R.string.msg_limit_speed2) );
        	  speedTxt = new String[]{getApplicationContext().getString(R.string.low), getApplicationContext().getString(R.string.mid),getApplicationContext().getString(R.string.high)};
              speed = new byte[] {1, 2, 3};
          }
    	  tv_speed.setText( speedTxt[index] );
    	  
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so it does not fire after the activity is gone.
        mhandler.removeCallbacks(progressOverRunnale);
        super.onDestroy();
    }

    /**
     * Persists the level and returns it as the "Result" extra: the byte from speed (1..3) at index,
     * for every car model.
     */
    public void initExit(){
    	if (mBleService != null) {
            mBleService.saveCarInfo(BLEServiceTpad.LIMIT_SPEED, "" + speed[index]);
            mBleService.removeCallbacks();
        }
        Intent intent = new Intent();
        intent.putExtra("Result", (int) speed[index]);
        setResult(Activity.RESULT_OK, intent);
    }
    
    @Override
    public void onBackPressed() {
        // Stores and returns the level before finishing, so the caller sees the result.
        Log.i(TAG, "onBackPressed index: " + index + " speed: " + speed[index]);
        initExit();
        finish();
        super.onBackPressed();
       }

    void initView(){
    	tv_title = (TextView) findViewById(R.id.tv_title); 
    	left = (ImageView) findViewById(R.id.left_btn);
        right = (ImageView) findViewById(R.id.right_btn);
        speed_view = (ImageView) findViewById(R.id.speed_set);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        tv_speed = (TextView) findViewById(R.id.tv_speed);
        
        // Three-level defaults, matching the introduction text set below, until initSpeedUI
        // replaces them.
        speedTxt = new String[]{getApplicationContext().getString(R.string.low), getApplicationContext().getString(R.string.mid),getApplicationContext().getString(R.string.high)};
        speed = new byte[] {1, 2, 3};                 
        tv_introduction = (TextView) findViewById(R.id.introduction_text);
        tv_introduction.getPaint().setFakeBoldText(true);  
        tv_introduction.setText( R.string.msg_limit_speed2);
       
        // init callback;        
        left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                index--;
                updateUI();
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                index++;
                updateUI();
            }
        });
        btn_back.setOnClickListener(this);
       
    }
    
    private void updateUI() {
    	Log.e(TAG,"index:"+String.valueOf(index)+"levels"+String.valueOf(levels));
    	// Out-of-range presses are clamped and nothing is sent. Example: with levels 2 and index
    	// 2, a right press makes index 3, which is set back to 2 without updating the text or
    	// sending a packet.
    	if(index<0){
    		index = 0;   
    	}else if(index>levels){
    		index = levels;  
    	}else{
    		tv_speed.setText(speedTxt[index]);
            // Packet 0x43 carries the one-based level byte, e.g. index 1 sends 2.
            mBleService.sendCtlPkt((byte) 0x43, speed[index]);  //根据三挡还是两档来发送
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "go back to main UI1");
                // Finishes without initExit, so no result is set and the stored limit is not
                // updated.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                Log.d(TAG, "go back to main UI2");
                initExit();
                finish();
                break;

        }
    }

    /**
     * Maps a one-based level 1..3 to its zero-based index; any other value yields 0.
     */
    int getIndex(int value) {
        int index = 0;
        switch (value) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 1;
                break;
            case 3:
                index = 2;
                break;
        }
        return index;
    }
    
}
