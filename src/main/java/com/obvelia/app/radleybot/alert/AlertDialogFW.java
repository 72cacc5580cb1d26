/*
 * Builds a non-cancelable prompt asking whether to install newly detected firmware and warning
 * that the car locks first. Confirm reports true to the OTAListener and cancel reports false, so
 * each choice produces exactly one callback.
 */
package com.obvelia.app.radleybot.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogFW {
	private AlertDialog.Builder builder = null;
	private OTAListener otaListener;

	public AlertDialogFW(Context context, final OTAListener otaListener) {
		builder = new AlertDialog.Builder(context);
		this.otaListener = otaListener;
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("检测到新版本固件，是否升级？\n 注意：升级前会自动锁车！");
		builder.setNeutralButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The listener is not null-checked, so it must be non-null or either button
				// throws.
				otaListener.otaFlag(true);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				otaListener.otaFlag(false);
			}
		});
	}

	public AlertDialog.Builder getFWIns() {
		return this.builder;
	}

	public static interface OTAListener {
		public void otaFlag(boolean f);
	}
}
