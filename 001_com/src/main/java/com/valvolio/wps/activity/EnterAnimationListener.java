/*
 * Makes the content panel visible the moment its enter animation starts, undoing the GONE state
 * that ExitAnimationListener leaves behind. The end and repeat callbacks do nothing.
 */
package com.valvolio.wps.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the content panel visible as it starts sliding in.
 */
public class EnterAnimationListener implements Animation.AnimationListener {

    private final AchievementAct activity;

    public EnterAnimationListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        activity.contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
