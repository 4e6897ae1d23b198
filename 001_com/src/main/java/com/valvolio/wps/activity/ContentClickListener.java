package com.valvolio.wps.activity;

import android.view.View;

/**
 * A tap on the shown content panel slides it out again.
 */
public class ContentClickListener implements View.OnClickListener {

    private final AchievementAct activity;

    public ContentClickListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.contentLayout.startAnimation(activity.exitAnim);
    }
}
