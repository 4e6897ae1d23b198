package com.valvolio.wps.activity;

import android.view.View;
import android.widget.AdapterView;

import com.valvolio.wps.R;

/**
 * A tap on a medal of the grid shows it in the medal dialog, gold or silver as in the grid.
 */
public class GridItemClickListener implements AdapterView.OnItemClickListener {

    static final int[] descResIds = new int[] {
            R.string.misc_medal_desc_0, R.string.misc_medal_desc_1, R.string.misc_medal_desc_2,
            R.string.misc_medal_desc_3, R.string.misc_medal_desc_4, R.string.misc_medal_desc_5
    };
    private final AchievementAct activity;

    public GridItemClickListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.showMedalDialog(AchievementAct.currentIcons[position], AchievementAct.labelResIds[position],
                descResIds[position]);
    }
}
