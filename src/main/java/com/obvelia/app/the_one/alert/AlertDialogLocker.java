/*
 * Asks whether to turn the headlight off or on, switching between the two prompts on each
 * construction through a static flag shared by all instances. The constructor flips ledOpen and
 * picks the matching message. Confirm passes the new ledOpen value to the listener, and cancel
 * flips it back so the next dialog asks the same question again.
 */
package com.obvelia.app.the_one.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogLocker
{
    private AlertDialog.Builder builder;
    /**
     * Static, so the state carries over between dialogs. True means the next dialog will offer to
     * switch the light off.
     */
    private static boolean ledOpen = true;
    private String tip = "是否关闭前大灯?";
    public interface LockerListener
    {
        public void lockerListener(boolean on);
    }

    public AlertDialogLocker(Context context, final LockerListener locker)
    {
        super();
        builder = new AlertDialog.Builder(context);

        if (ledOpen)
        {
            ledOpen = false;
            tip = "是否关闭前大灯?";
        } else
        {
            ledOpen = true;
            tip = "是否开启前大灯?";
        }
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage(tip);
        builder.setNeutralButton("确认", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (locker != null)
                {
                    // Passes the value already flipped by the constructor; for example, after the
                    // turn-off prompt this is false.
                    locker.lockerListener(ledOpen);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ledOpen = !ledOpen;
            }
        });
    }

    public AlertDialog.Builder getLockerBuilder()
    {
        return builder;
    }
}
