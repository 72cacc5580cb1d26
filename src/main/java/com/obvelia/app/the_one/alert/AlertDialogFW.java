/*
 * Builds a non-cancelable dialog that asks whether to install newly detected firmware and warns
 * that the vehicle locks itself before the upgrade. The confirm button reports otaFlag(true) to
 * the listener given at construction, and the cancel button reports otaFlag(false). getFWIns
 * returns the builder so the caller can show it.
 */
package com.obvelia.app.the_one.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogFW
{
    private AlertDialog.Builder builder;
    private OTAListener otaListener;

    public interface OTAListener
    {
        public void otaFlag(boolean car);
    }

    public AlertDialogFW(Context context, OTAListener oListener)
    {
        super();

        builder = new AlertDialog.Builder(context);
        otaListener = oListener;
        // Without this, back press or an outside tap could close the dialog without a button
        // press, so neither choice would reach the listener.
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("检测到新版本固件，是否升级？\n 注意：升级前会自动锁车！");
        builder.setNeutralButton("确认", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                otaListener.otaFlag(true);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                otaListener.otaFlag(false);
            }
        });
    }

    public AlertDialog.Builder getFWIns()
    {
        return builder;
    }
}
