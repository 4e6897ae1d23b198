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
        try {
            if (i != null && i.getExtras() != null) {
                String referrer = i.getExtras().getString("referrer");
                if (referrer != null) {
                    String[] source = referrer.split("&");
                    for (int index = 0; index < source.length; index++) {
                        if (source[index] == null){
                            continue;
                        }
                        String[] tmp = source[index].split("=");
                        if (tmp[0].equals("utm_source")) {
                            utmSource = tmp[1];
                        } else if (tmp[0].equals("utm_campaign")) {
                            utmCampaign = tmp[1];
                        } else if (tmp[0].equals("utm_medium")) {
                            utmMedium = tmp[1];
                        } else if (tmp[0].equals("utm_term")) {
                            utmTerm = tmp[1];
                        } else if (tmp[0].equals("utm_content")) {
                            utmContent = tmp[1];
                        } else if (tmp[0].equals("gclid")) {
                            gclid = tmp[1];
                        }
                    }
                }
            
                if (settings != null) {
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
