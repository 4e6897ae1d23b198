/*
 * Reads the install referrer string from the broadcast extras, splits it into key=value pairs, and
 * saves the utm_source value to PrefsStore when it differs from the stored one. The other campaign
 * keys are parsed into fields, but only utm_source is written.
 */
package com.valvolio.wps.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvolio.Logger;
import com.valvolio.wps.settings.PrefsStore;

public class MarketTracerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        settings = new PrefsStore(ctx);
        // Any exception from parsing or storing is caught and ignored, so it just ends processing
        // of this broadcast.
        try {
            if (i != null && i.getExtras() != null) {
                String referrer = i.getExtras().getString("referrer");
                if (referrer != null) {
                    // For example, "utm_source=store&utm_medium=cpc" splits into two pairs,
                    // setting utmSource to "store" and utmMedium to "cpc"; unknown keys are
                    // skipped.
                    String[] params = referrer.split("&");
                    for (int index = 0; index < params.length; index++) {
                        if (params[index] == null){
                            continue;
                        }
                        String[] keyValue = params[index].split("=");
                        if (keyValue[0].equals("utm_source")) {
                            utmSource = keyValue[1];
                        } else if (keyValue[0].equals("utm_campaign")) {
                            utmCampaign = keyValue[1];
                        } else if (keyValue[0].equals("utm_medium")) {
                            utmMedium = keyValue[1];
                        } else if (keyValue[0].equals("utm_term")) {
                            utmTerm = keyValue[1];
                        } else if (keyValue[0].equals("utm_content")) {
                            utmContent = keyValue[1];
                        } else if (keyValue[0].equals("gclid")) {
                            gclid = keyValue[1];
                        }
                    }
                }
            
                if (settings != null) {
                    // Writing only on change avoids rewriting the same preference on every
                    // broadcast, and a referrer without utm_source leaves the stored value alone.
                    if (utmSource != null && !utmSource.equals(settings.getUtmSource())) {
                        Logger.debug("set refre utm_source " + utmSource);
                        settings.setUtmSource(utmSource);
                   }
                }
            }
        } catch (Exception e) {

        }
    }

    private PrefsStore settings;
    private String utmSource;
    private String utmCampaign;
    private String utmMedium;
    private String utmTerm;
    private String utmContent;
    private String gclid;
}
