/*
 * Replaces the contents of the overview layout with one text line giving the total data
 * transferred, formatted by CommonUtils.formatSize inside the misc_ach_total string.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;

/**
 * Fills the achievement overview with the total amount of data transferred.
 */
public class AchievementRenderer {

    public static void render(LinearLayout overview, long fileSize, Activity activity) {
        // Clearing first lets render run again without stacking lines.
        overview.removeAllViews();
        TextView total = new TextView(activity);
        total.setText(activity.getString(R.string.misc_ach_total, CommonUtils.formatSize(fileSize)));
        overview.addView(total);
    }
}
