/*
 * When the back icon is tapped, finishes the RecommedActivity this listener was built with,
 * without setting a result.
 */
package com.valvolio.wps.activity.recommeds;

import android.view.View;

/**
 * The back icon closes the screen.
 */
public class ChinaBackClickListener implements View.OnClickListener {

    private final RecommedActivity activity;

    public ChinaBackClickListener(RecommedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
