/*
 * Builds a dialog choosing between child and adult mode. Adult reports byte 1 and child reports
 * byte 0. It is not made non-cancelable, so back or an outside tap closes it with no callback. The
 * listener must be non-null.
 */
package com.obvelia.app.radleybot.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogModeSwitch {
	private AlertDialog.Builder builder = null;
	private ModeSwitch mSwitchListener;

	public AlertDialogModeSwitch(Context context, ModeSwitch switchListener) {
		builder = new AlertDialog.Builder(context);
		this.mSwitchListener = switchListener;
		builder.setTitle(" 小孩 或者 成人 ");
		builder.setNeutralButton("成人", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mSwitchListener.modeFlag((byte) 1);
			}
		});
		builder.setNegativeButton("小孩", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mSwitchListener.modeFlag((byte) 0);
			}
		});
	}

	public AlertDialog.Builder getSwitchBuilder() {
		return this.builder;
	}

	public static interface ModeSwitch {
		void modeFlag(byte f);
	}
}
