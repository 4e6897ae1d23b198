package com.valvolio.wps.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.packet.proxy3g.ProxyConnection;
import com.valvolio.util.CommonUtils;

public class PhoneStatReceiver extends BroadcastReceiver {

    private static CallStateListener callListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);// 获取telephonyManager

        // The first broadcast registers the one listener, which hears every later call state; a
        // listener per broadcast would report each state once per broadcast seen.
        if (callListener != null)
            return;
        callListener = new CallStateListener(context);

        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);// 监听call状态
    }

    private class CallStateListener extends PhoneStateListener {

        private Context context;

        private CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
            try {
                String content = "";
                switch (state) {

                    case TelephonyManager.CALL_STATE_IDLE:
                        content = "CALLEND";
                        // The call state sets reconnectFlag: -1 when idle, 1 while off-hook or
                        // ringing.
                        ProxyConnection.reconnectFlag = -1;
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        content = "CALLING";
                        ProxyConnection.reconnectFlag = 1;
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        // When the incoming number is null, content stays empty and nothing is
                        // sent.
                        if (incomingNumber != null) {
                            Uri uri = Uri.withAppendedPath(
                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, incomingNumber);

                            // The name stays empty when the number matches no contact.
                            String name = "";
                            Cursor c = context.getContentResolver().query(uri,
                                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                                    null, null, null);

                            if (c != null && c.moveToFirst()) {
                                name = c.getString(c
                                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                                c.close();
                            }

                            // Produces "INCOMING:<number>:<name>:<epoch millis>"; the receiver
                            // splits on ':', so name is the third field.
                            content = "INCOMING:" + incomingNumber + ":" + name + ":"
                                    + System.currentTimeMillis();
                            ProxyConnection.reconnectFlag = 1;
                        }
                        break;

                    default:
                        break;

                }
                // The message goes to the local handler and also, when a connection exists, to the
                // connected peer.
                if (content.length() > 0) {
                    CommonUtils.handleMessage(content);
                    if (InternetService.connection != null) {
                        InternetService.connection.sendMessage(content);
                    }
                }
            } catch (Exception e) {
                // Any failure is caught so that a lookup or send error cannot escape the telephony
                // callback.
                e.printStackTrace();
            }
        }

    }
}
