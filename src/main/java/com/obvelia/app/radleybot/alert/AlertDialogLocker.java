package com.obvelia.app.radleybot.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogLocker {
	private AlertDialog.Builder builder = null;
	private String tip = "是否关闭前大灯?";
	/**
	 * Each new instance starts with ledOpen true, so the first branch below always runs.
	 */
	private boolean ledOpen = true;

	public AlertDialogLocker(Context context, final LockerListener locker) {
		builder = new AlertDialog.Builder(context);
		// After this, tip is the "close" question and ledOpen is false, which is the value confirm
		// reports.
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
