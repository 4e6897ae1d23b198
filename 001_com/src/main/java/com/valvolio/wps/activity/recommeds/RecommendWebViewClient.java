package com.valvolio.wps.activity.recommeds;

import android.webkit.WebView;

/**
 * The shuffle page's link handling; each web page followed also arms Back to step into the web
 * history once.
 */
public class RecommendWebViewClient extends ShuffleWebViewClient {

    private final RecommedActivity activity;

    public RecommendWebViewClient(RecommedActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            activity.currentUrl = url;
            activity.webHistoryPending = true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
