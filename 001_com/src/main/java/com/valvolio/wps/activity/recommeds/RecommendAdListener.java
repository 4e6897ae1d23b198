/*
 * When the ad wall reports its ads loaded, replaces the activity's item list with them and sets a
 * new simple-list ArrayAdapter over that list, so each ad shows as its toString text.
 */
package com.valvolio.wps.activity.recommeds;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.bridetia.android.adwall.AdWallHelper;

import java.util.List;

/**
 * Lists the ads the ad wall loaded in the screen's list.
 */
public class RecommendAdListener implements AdWallHelper.Listener {

    private final Context context;
    private final RecommedActivity activity;

    public RecommendAdListener(Context context, RecommedActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onAdsLoaded(List<Object> ads) {
        activity.items.clear();
        activity.items.addAll(ads);
        // A new adapter on each load also takes the list back to its top.
        activity.listView.setAdapter(new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, activity.items));
    }
}
