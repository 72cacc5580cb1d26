/*
 * Offers a choice between adult and child mode and reports it as a byte to the ModeSwitch
 * listener. The neutral button sends 1 for adult, and the negative button sends 0 for child.
 * Unlike the other prompts here, this dialog stays cancelable, so closing it with back or an
 * outside tap reports nothing.
 */
package com.obvelia.app.the_one.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogModeSwitch
{
    private AlertDialog.Builder builder;
    private ModeSwitch mSwitchListener;

    public interface ModeSwitch
    {
        public void modeFlag(byte mode);
    }

    public AlertDialogModeSwitch(Context context, ModeSwitch listener)
    {
        super();

        builder = new AlertDialog.Builder(context);
        mSwitchListener = listener;

        builder.setTitle(" 小孩 或者 成人 ");
        builder.setNeutralButton("成人", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mSwitchListener.modeFlag((byte) 1);
            }
        });

        builder.setNegativeButton("小孩", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mSwitchListener.modeFlag((byte) 0);
            }
        });
    }

    public AlertDialog.Builder getSwitchBuilder()
    {
        return builder;
    }
}
