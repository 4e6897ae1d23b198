package com.valvolio.wps.activity;

import android.view.View;

/**
 * The close icon dismisses the medal dialog, whose dismiss listener ends the screen.
 */
public class MedalCloseListener implements View.OnClickListener {

    private final MedalAct activity;

    public MedalCloseListener(MedalAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
    }
}
