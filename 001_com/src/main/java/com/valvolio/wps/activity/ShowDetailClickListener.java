/*
 * Starts the activity's enter animation on its content panel. EnterAnimationListener, where
 * attached, makes the panel visible as the slide begins.
 */
package com.valvolio.wps.activity;

import android.view.View;

/**
 * The details button slides the content panel in.
 */
public class ShowDetailClickListener implements View.OnClickListener {

    private final AchievementAct activity;

    public ShowDetailClickListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.contentLayout.startAnimation(activity.enterAnim);
    }
}
