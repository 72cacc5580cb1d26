/*
 * Builds a non-cancelable tip dialog showing the msg_gyro_step2 text. Its OK button reports true
 * to the caller's CalibrationListener and its cancel button only closes the dialog. Callers show
 * it through the builder from getCalibrationIns.
 */
package com.obvelia.app.radleybot.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvelia.app.radleybot.R;

public class AlertDialogCalibration {
	private AlertDialog.Builder builder = null;
	private CalibrationListener calibrationListener;

	public AlertDialogCalibration(Context context,
			final CalibrationListener calibrationListener) {
		builder = new AlertDialog.Builder(context);
		this.calibrationListener = calibrationListener;
		builder.setCancelable(false);
		builder.setTitle(context.getResources().getString(R.string.msg_tip));
		builder.setMessage(context.getResources().getString(
				R.string.msg_gyro_step2));
		builder.setNeutralButton(context.getResources().getString(
				R.string.msg_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A null listener is allowed, and OK then just closes the dialog.
				if (calibrationListener != null) {
					calibrationListener.btn_click_car(true);
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(
				R.string.msg_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	public AlertDialog.Builder getCalibrationIns() {
		return this.builder;
	}

	/**
	 * This dialog only ever passes true; AlertDialogLock relays the flag unchanged to its own
	 * listener.
	 */
	public static interface CalibrationListener {
		public void btn_click_car(boolean flag);
	}
}
