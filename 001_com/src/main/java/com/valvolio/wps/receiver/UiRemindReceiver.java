/*
 * Shows a long toast for the string resource id in the "string" extra when a remind_action_toast
 * broadcast arrives; -1 is the default for a missing extra and causes no toast.
 */
package com.valvolio.wps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class UiRemindReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("remind_action_toast")) {
            int tipInt = intent.getIntExtra("string", -1);
            if (tipInt != -1) {
                Toast.makeText(context, tipInt, Toast.LENGTH_LONG).show();
            }
        } else if (action.equals("remind_action_dialog")) {
            long tipRes = intent.getLongExtra("res", -1);
            if (tipRes != -1) {
            }
        }
    }
}
