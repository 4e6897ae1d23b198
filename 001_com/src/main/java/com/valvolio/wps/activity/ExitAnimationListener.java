/*
 * Sets the content panel GONE only when its exit animation ends, so the panel stays visible while
 * it slides out and then gives up its layout space. The start and repeat callbacks do nothing.
 */
package com.valvolio.wps.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the content panel once it has slid out.
 */
public class ExitAnimationListener implements Animation.AnimationListener {

    private final AchievementAct activity;

    public ExitAnimationListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
