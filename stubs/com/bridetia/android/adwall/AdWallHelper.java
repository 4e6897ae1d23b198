// Stands in for the ad-wall SDK's AdWallHelper (not on Maven Central): with no ad network to ask,
// the wall it loads is empty, so there is no ad to open.
package com.bridetia.android.adwall;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWallHelper {

	public interface Listener {
		void onAdsLoaded(List<Object> ads);
	}

	private final Listener listener;

	public AdWallHelper(Context context, Listener listener) {
		this.listener = listener;
	}

	public void loadAds() {
		listener.onAdsLoaded(new ArrayList<Object>());
	}

	public void openAd(int position) {
	}
}
