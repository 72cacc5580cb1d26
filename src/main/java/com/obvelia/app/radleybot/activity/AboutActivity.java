/*
 * Shows an about screen with a custom action bar titled with the app's version name, the device
 * firmware version passed in by the caller, and a guide page loaded into a WebView. onCreate runs
 * initBar first, then reads four firmware bytes from the launching intent and formats them, and
 * onDestroy tears the WebView down. Both the bar and the version label switch background colour on
 * the shared CAR_MODEL setting.
 */
package com.obvelia.app.radleybot.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvelia.app.radleybot.R;
import com.obvelia.utils.Contant;

public class AboutActivity extends Activity {
	WebView webView;
	public static final String TAG = "AboutActivity";
	private LinearLayout ll_web;
	private byte[] fw_version;
	private int[]  fw_ver = new int[4];
	private TextView tv_version;
	private String oldVerName = "";
	private RelativeLayout background;
	String url = "file:///android_asset/index.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initBar();

		// initBar left tv_version pointing at the bar title; it is reassigned here to the version
		// label, so this lookup must come after initBar.
		tv_version=(TextView)findViewById(R.id.tv_version);
		if(Contant.CAR_MODEL == 0){
			tv_version.setBackgroundResource(R.color.color_3E3A39);
		}else{
			tv_version.setBackgroundResource(R.color.bg_red);
		}

		Intent intent =this.getIntent();
		// The caller must put a byte array of at least four bytes under FW_VERSION; a missing
		// extra or a shorter array throws here.
		fw_version = intent.getExtras().getByteArray("FW_VERSION");
		for(int i = 0 ; i < 4 ; i ++){
			// For example, byte 0xFE is -2 as a Java byte and becomes 254 after the mask.
			fw_ver[i] = fw_version[i] & 0xff;//将byte转换成int
		}
		String version = String.format("mcu version: %d.%d.%d.%d", fw_ver[0],fw_ver[1],fw_ver[2],fw_ver[3]);
		Log.d(TAG, version);
		tv_version.setText(version);
	    // The WebView is built in code with the application context and added to ll_web; the page
	    // address comes from the user_guide string resource.
	    webView = new WebView(getApplicationContext());
		ll_web = (LinearLayout)findViewById(R.id.ll_web);
		ll_web.addView(webView);
		webView.loadUrl(getString(R.string.user_guide));
	}

	private String getFileName(String s) {

		String[] temp = s.split(" ");
		String[] parts = new String[4];
		for (int i = 0; i < temp.length; i++)
			parts[i] = temp[i].substring(1);
		s=parts[0] +"."+parts[1] +"."+parts[2] +"."+parts[3];
		Log.e("version", s);

		return s;
	}
	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);//hide icon
		getActionBar().setDisplayShowTitleEnabled(false);

		getActionBar().setDisplayShowCustomEnabled(true);
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_about_layout, null);
		getActionBar().setCustomView(v);
		oldVerName = getAPPVersionCodeFromAPP(this);
		tv_version = (TextView)findViewById(R.id.bar_title);
		tv_version.setText(getResources().getString(R.string.about_fotbot)+" "+oldVerName);
		tv_version.setTextSize(18.0f);
		
		background = (RelativeLayout)findViewById(R.id.background);
		if(Contant.CAR_MODEL == 0){
			background.setBackgroundResource(R.color.color_3E3A39);
		}else{
			background.setBackgroundResource(R.color.bg_red);
		}


	}
	/**
	 * 从包信息中获取versionName
	 * @param context 
	 * @return versionName
	 */
	public String getAPPVersionCodeFromAPP(Context context) {
		// Returns the versionName of this app's own package, or null if the lookup fails, in which
		// case the bar title shows the word null after its label.
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		String versionName = null;

		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		Log.d(TAG, "onKeyDown");
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Removing children and destroying the WebView before super.onDestroy releases it; nulling
		// the field keeps a later call from touching a destroyed view.
		if(webView != null){
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
 
}
