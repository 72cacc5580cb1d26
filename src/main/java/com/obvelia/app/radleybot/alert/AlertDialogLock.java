/*
 * Chains two non-cancelable tip dialogs. The first shows msg_gyro_step1. Cancel reports
 * btn_click(false) and ends the chain. OK reports btn_click(true) and then opens an
 * AlertDialogCalibration, whose answer comes back through btn_click_car.
 */
package com.obvelia.app.radleybot.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvelia.app.radleybot.R;

public class AlertDialogLock {
	private AlertDialog.Builder builder = null;
	private AlertListener alertListener;
	private AlertDialogCalibration.CalibrationListener calibrationListener;

	public AlertDialogLock(final Context context,
			final AlertListener alertListener) {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context.getResources().getString(R.string.msg_tip));
		builder.setMessage(context.getResources().getString(
				R.string.msg_gyro_step1));
		this.alertListener = alertListener;
		builder.setNeutralButton(context.getResources().getString(
				R.string.msg_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (alertListener != null) {
					alertListener.btn_click(true);
				}

				// A new adapter replaces this field on each OK press; it maps the calibration
				// dialog's flag one to one onto the caller's btn_click_car.
				calibrationListener = new AlertDialogCalibration.CalibrationListener() {

					public void btn_click_car(boolean flag) {
						if (flag) {
							if (alertListener != null) {
								alertListener.btn_click_car(true);
							}
						} else {
							if (alertListener != null) {
								alertListener.btn_click_car(false);
							}
						}
					}
				};

				// The second dialog uses the same context and is shown from the first dialog's
				// click handler.
				new AlertDialogCalibration(context, calibrationListener)
						.getCalibrationIns().show();
			}
		});
		builder.setNegativeButton(context.getResources().getString(
				R.string.msg_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (alertListener != null) {
					alertListener.btn_click(false);
				}
			}
		});
	}

	public AlertDialog.Builder getLockIns() {
		return this.builder;
	}

	/**
	 * btn_click carries the answer to the first dialog, and btn_click_car the answer to the
	 * calibration step that follows a confirm.
	 */
	public static interface AlertListener {
		public void btn_click(boolean f);

		public void btn_click_car(boolean calibrationFlag);
	}
}
