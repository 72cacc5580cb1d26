package com.obvelia.app.radleybot.activity;

import android.app.Activity;

/**
 * Declared upgrade screen. The firmware update runs from MenuLeftFragment and SettingsActivity.
 */
public class UpgradeActivity extends Activity {
}
