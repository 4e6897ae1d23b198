/*
 * When the back icon is tapped, finishes the ShuffleActivity this listener was built with, without
 * setting a result.
 */
package com.valvolio.wps.activity.recommeds;

import android.view.View;

/**
 * The back icon closes the screen.
 */
public class ShuffleBackClickListener implements View.OnClickListener {

    private final ShuffleActivity activity;

    public ShuffleBackClickListener(ShuffleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
