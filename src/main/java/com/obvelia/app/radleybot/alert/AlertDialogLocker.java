package com.obvelia.app.radleybot.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogLocker {
	private AlertDialog.Builder builder = null;
	private String tip = "是否关闭前大灯?";
	/**
	 * The lamp state, kept across dialogs: the first one asks to close the lamp, the next to open it.
	 */
	private static boolean ledOpen = true;

	public AlertDialogLocker(Context context, final LockerListener locker) {
		builder = new AlertDialog.Builder(context);
		// ledOpen now holds the state the question offers, which is the value confirm reports; cancel
		// puts it back.
		if (ledOpen) {
			ledOpen = false;
			tip = "是否关闭前大灯?";
		} else {
			ledOpen = true;
			tip = "是否开启前大灯?";
		}
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage(tip);
		builder.setNeutralButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (locker != null) {
					locker.lockerListener(ledOpen);
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ledOpen = !ledOpen;
			}
		});
	}

	public AlertDialog.Builder getLockerBuilder() {
		return this.builder;
	}

	public static interface LockerListener {
		public void lockerListener(boolean f);
	}

}
