package com.valvolio.wps.activity;

import android.view.View;

/**
 * The back button cancels the medal dialog and ends the screen.
 */
public class MedalBackListener implements View.OnClickListener {

    private final MedalAct activity;

    public MedalBackListener(MedalAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.cancel();
        activity.finish();
    }
}
