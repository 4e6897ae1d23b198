/*
 * Displays a list of up to 30 ads in a full-screen activity with no title bar. Its layout and list
 * view ids come from the AdWallRes parcel in the launching intent, and the publisher, app and
 * category values are read from AdWallManager's static fields. Those values configure an
 * AdWallController, which loads ads and reports back to an AdWallLoadListener bound to this
 * activity. Taps on list rows go to AdWallItemClickListener.
 */
package com.bridetia.android.adwall;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bridetia.android.ads.AdWallController;
import com.bridetia.android.core.AdWallManager;

import java.util.ArrayList;
import java.util.List;

public class AdWall extends Activity {
    
    ListView adListView;
    
    boolean preloadEnabled;
    List ads;
    AdWallRes adWallResource;
    
    ProgressBar progressBar;
    
    private AdWallController adWallController;
    private String publisherId;
    private String appId;
    private int adCategory;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = this.getIntent().getExtras();
        // The launching intent must carry extras with "preload" and "res": getExtras() is
        // dereferenced directly, and the layout is inflated from the parcel's ids.
        preloadEnabled = extras.getBoolean("preload");
        adWallResource = extras.getParcelable("res");
        setContentView(adWallResource.getLayoutId());
        
        // These static values must already be set, for example by AdWallManager.setupAdWall,
        // before this activity starts.
        publisherId = AdWallManager.publisherId;
        appId = AdWallManager.appId;
        adCategory = AdWallManager.adCategory;
        
        adListView = (ListView) findViewById(adWallResource.getListViewId());
        
        ads = new ArrayList();
        AdWallLoadListener adWallListener = new AdWallLoadListener(
                this, this);
        adWallController = new AdWallController(getBaseContext());
        // Long.valueOf throws NumberFormatException unless appId and publisherId are decimal
        // numbers, so non-numeric ids make onCreate fail here.
        adWallController.setAppId(Long.valueOf(appId));
        adWallController.setPublisherId(Long.valueOf(publisherId));
        adWallController.setListener(adWallListener);
        adWallController.setCategory(adCategory);
        // the request type differs when the wall is preloaded
        if (preloadEnabled) {
            adWallController.setRequestType(22);
        } else {
            adWallController.setRequestType(21);
        }
        // Loading starts only after all settings are applied, so the controller sees the final
        // request type, category and count of 30.
        adWallController.setAdCount(30);
        adWallController.load();
        adListView.setOnItemClickListener(new AdWallItemClickListener(this));
    }
    
}
