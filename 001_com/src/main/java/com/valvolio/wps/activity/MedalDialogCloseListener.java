package com.valvolio.wps.activity;

import android.app.AlertDialog;
import android.view.View;

/**
 * The close icon of the medal dialog dismisses it.
 */
public class MedalDialogCloseListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public MedalDialogCloseListener(AchievementAct activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
