/*
 * Prepares a non-cancelable dialog for the second gyro calibration step, with the msg_tip title
 * and the msg_gyro_step2 message. The constructor sets up an AlertDialog.Builder and stores the
 * listener. Callers get the builder from getCalibrationIns and show it themselves. Only the OK
 * button reports back, by calling btn_click_car(true); Cancel just closes the dialog.
 */
package com.obvelia.app.the_one.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obvelia.app.the_one.R;

public class AlertDialogCalibration
{
    private AlertDialog.Builder builder;
    /**
     * May be null, because the OK handler checks it before the call; with a null listener, OK
     * simply closes the dialog.
     */
    private CalibrationListener calibrationListener;

    public interface CalibrationListener
    {
        public void btn_click_car(boolean car);
    }

    public AlertDialogCalibration(Context context, CalibrationListener cListener)
    {
        super();
        builder = new AlertDialog.Builder(context);

        calibrationListener = cListener;
        // Back press and outside taps do not close it, so the user must choose OK or Cancel.
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.msg_tip));
        builder.setMessage(context.getResources().getString(R.string.msg_gyro_step2));
        builder.setNeutralButton(context.getResources().getString(R.string.msg_ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (calibrationListener != null)
                        {
                            calibrationListener.btn_click_car(true);
                        }
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.msg_cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //negative
                    }
                });
    }
    public AlertDialog.Builder getCalibrationIns()
    {
        return builder;
    }
}
