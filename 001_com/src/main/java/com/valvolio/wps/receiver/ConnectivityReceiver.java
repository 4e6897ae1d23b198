/*
 * Keeps the last known network state in static fields and, on each connectivity broadcast, reloads
 * it and tells the main activity when one is open. refreshNetworkStatus calls loadNetworkInfo
 * first, so getNetworkState and getNetworkInfo stay current even with no activity.
 */
package com.valvolio.wps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;
import com.valvolio.wps.util.AndroidUtils;

import java.util.Map;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static int networkState = -1;
    private static String networkInfo = "";

    public static int getNetworkState() {
        return networkState;
    }
    
    public static void refreshNetworkStatus(Context ctx) {
        boolean hasActivity = (RealMainActivity.getInstance() != null) && (!RealMainActivity.getInstance().isFinishing());
        loadNetworkInfo(ctx);
        if (hasActivity) {
            // State 1 shows a toast and then falls through to the same handleState(4) call as
            // state 0; state -1 calls handleState(3).
            switch(networkState) {
                case 1:
                    CommonUtils.showToast(ctx, R.string.b5);
                case 0:
                    RealMainActivity.getInstance().handleState(4);
                    break;
                case -1:
                    RealMainActivity.getInstance().handleState(3);
                    break;
            }
        }
    }

    public static String getNetworkInfo() {
        return networkInfo;
    }

    private static void loadNetworkInfo(Context ctx) {
        Map<Integer, String> map = AndroidUtils.getNetworkStatus(ctx);
        // A null map gives state -1 with empty info. A map holding key 0 gives state 0 and its
        // text, and any other map gives state 1 and the text at key 1.
        if (map == null) {
            networkState = -1;
            networkInfo = "";
        } else {
            if (map.containsKey(0)) {
                networkState = 0;
                networkInfo = map.get(0);
            } else {
                networkState = 1;
                networkInfo = map.get(1);
            }

        }
    }

    @Override
    public void onReceive(Context ctx, Intent i) {
        refreshNetworkStatus(ctx);      
    }
}
