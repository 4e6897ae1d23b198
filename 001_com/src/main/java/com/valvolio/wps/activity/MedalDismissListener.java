package com.valvolio.wps.activity;

import android.content.DialogInterface;

/**
 * MedalAct shows nothing but its dialog, so the screen ends with it.
 */
public class MedalDismissListener implements DialogInterface.OnDismissListener {

    private final MedalAct activity;

    public MedalDismissListener(MedalAct activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
