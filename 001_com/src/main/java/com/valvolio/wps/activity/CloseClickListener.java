package com.valvolio.wps.activity;

import android.view.View;

/**
 * The back icon of the achievement screen closes it.
 */
public class CloseClickListener implements View.OnClickListener {

    private final AchievementAct activity;

    public CloseClickListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
