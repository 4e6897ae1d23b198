package com.valvolio.wps.activity.recommeds;

import android.view.View;
import android.widget.AdapterView;

import com.bridetia.android.adwall.AdWallHelper;

/**
 * A tap on an ad of the list opens it through the ad wall.
 */
public class RecommendItemClickListener implements AdapterView.OnItemClickListener {

    private final AdWallHelper adWallHelper;

    public RecommendItemClickListener(RecommedActivity activity, AdWallHelper adWallHelper) {
        this.adWallHelper = adWallHelper;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adWallHelper.openAd(position);
    }
}
