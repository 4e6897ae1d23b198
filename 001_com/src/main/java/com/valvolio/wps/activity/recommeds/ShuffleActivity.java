/*
 * Opens a web view on a fixed URL that returns a random recommended app page, with JavaScript on
 * and downloads passed to FileDownloader. onCreate inflates the layout before initViews, because
 * initViews looks up views by id in that layout. The back button gets its own click listener bound
 * to this activity.
 */
package com.valvolio.wps.activity.recommeds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.valvolio.downloader.FileDownloader;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;

/**
 * Shows a random recommended app page in a web view.
 */
public class ShuffleActivity extends Activity {

    private ImageView backButton;
    private WebView webView;
    private String randomAppUrl = "https://accounts.vendor.example/Open/RandomApp?app=wps";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back_en);
        backButton.setOnClickListener(new ShuffleBackClickListener(this));

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new ShuffleWebViewClient(this));
        webView.setDownloadListener(new FileDownloader(this));
        webView.getSettings().setJavaScriptEnabled(true);

        // Mixed-content mode is only settable from API 21, so older devices skip it; the TargetApi
        // annotation covers this call.
        if (CommonUtils.isLollipopOrLater()) {
            /**
             * no mixed content: plain-HTTP parts of the page are blocked
             */
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The page starts loading only after the client, download listener and settings are in
        // place, so the first load already uses them.
        webView.loadUrl(randomAppUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shuffle_layout);
        // Must follow setContentView, or the findViewById calls in initViews find no views.
        this.initViews();
    }

}
