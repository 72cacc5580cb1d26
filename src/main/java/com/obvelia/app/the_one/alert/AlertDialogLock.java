/*
 * Runs the first step of a two-step gyro calibration prompt. Pressing OK first reports
 * btn_click(true). It then builds and shows an AlertDialogCalibration for step two, and that
 * dialog's result is forwarded as btn_click_car on the same AlertListener. Cancel reports
 * btn_click(false). The caller gets the builder through getLockIns and shows it.
 */
package com.obvelia.app.the_one.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvelia.app.the_one.R;

public class AlertDialogLock
{
    private AlertDialog.Builder builder;
    private AlertListener alertListener;
    /**
     * Assigned only inside the OK handler, anew on each press. It adapts the step-two dialog's
     * callback onto alertListener.
     */
    private AlertDialogCalibration.CalibrationListener calibrationListener;

    public interface AlertListener
    {
        public void btn_click_car(boolean car);
        public void btn_click(boolean off);
    }

    public AlertDialogLock(final Context context, AlertListener aListener)
    {
        super();
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.msg_tip));
        builder.setMessage(context.getResources().getString(R.string.msg_gyro_step1));
        alertListener = aListener;

        builder.setNeutralButton(context.getResources().getString(R.string.msg_ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Sent before step two opens, so the listener learns that step one was
                        // accepted even if step two is then cancelled.
                        if (alertListener != null)
                            alertListener.btn_click(true);
                        calibrationListener = new AlertDialogCalibration.CalibrationListener()
                        {
                            @Override
                            public void btn_click_car(boolean car)
                            {
                                // Both branches forward the flag unchanged. AlertDialogCalibration
                                // only ever passes true, so the listener gets btn_click_car(true)
                                // when step two is confirmed and no call when it is cancelled.
                                if (car)
                                {
                                    if (alertListener != null)
                                        alertListener.btn_click_car(true);
                                } else
                                {
                                    if (alertListener != null)
                                        alertListener.btn_click_car(false);
                                }
                            }
                        };

                        // Uses the captured outer context, which is why the constructor parameter
                        // is final. The step-two dialog is shown here rather than returned to the
                        // caller.
                        AlertDialogCalibration dialogCalibration = new AlertDialogCalibration(context, calibrationListener);
                        AlertDialog.Builder dialogIns = dialogCalibration.getCalibrationIns();
                        dialogIns.show();
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.msg_cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (alertListener != null)
                            alertListener.btn_click(false);
                    }
                });
    }

    public AlertDialog.Builder getLockIns()
    {
        return builder;
    }
}
