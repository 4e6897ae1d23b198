package com.valvolio.wps.activity;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * A tap on the top bar shows the content panel, or hides it when it is shown.
 */
public class LayoutClickListener implements View.OnClickListener {

    private final AchievementAct activity;

    public LayoutClickListener(AchievementAct activity, RelativeLayout layout) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean shown = activity.contentLayout.getVisibility() == View.VISIBLE;
        activity.contentLayout.startAnimation(shown ? activity.exitAnim : activity.enterAnim);
    }
}
