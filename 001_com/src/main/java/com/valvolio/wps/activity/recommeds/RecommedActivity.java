/*
 * Shows a recommendations screen whose content depends on whether the Google Play Store package is
 * installed. With Play Store present, it inflates the English layout and wires an ad wall list
 * through AdWallManager, RecommendAdListener and RecommendItemClickListener. Without it, it
 * inflates the other layout and loads a remote apps page in a JavaScript-enabled WebView with its
 * own client and download listener. The back key steps back one page in that WebView only while
 * webHistoryPending is set.
 */
package com.valvolio.wps.activity.recommeds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valvolio.downloader.FileDownloader;
import com.valvolio.util.CommonUtils;
import com.valvolio.util.DeviceUtils;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.R;
import com.bridetia.android.adwall.AdWallHelper;
import com.bridetia.android.core.AdWallManager;

import java.util.ArrayList;
import java.util.List;

public class RecommedActivity extends Activity {

    private ImageView chinaBackButton;
    private ImageView enBackButton;
    ListView listView;
    WebView webView;
    String currentUrl;
    boolean webHistoryPending;
    List items = new ArrayList();
    /**
     * Page loaded into the WebView in the non-Play-Store branch.
     */
    String wpsAppsUrl = "https://accounts.vendor.example/Open/wpsApps";

    /**
     * android 5.0, enabled webview.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupChinaWebView() {
        chinaBackButton = (ImageView) findViewById(R.id.back_china);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new RecommendWebViewClient(this));
        webView.setDownloadListener(new FileDownloader(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        // setMixedContentMode exists only from API 21, hence the runtime check together with the
        // TargetApi annotation.
        if (CommonUtils.isLollipopOrLater()) {
            /**
             * no mixed content: plain-HTTP parts of the page are blocked
             */
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.loadUrl(wpsAppsUrl);

        chinaBackButton.setOnClickListener(new ChinaBackClickListener(this));
    }

    private void setupEnglishAdWall() {
        enBackButton = (ImageView) findViewById(R.id.back_en);
        enBackButton.setOnClickListener(new EnglishBackClickListener(this));

        // enable bridetia ad support;
        AdWallManager.setupAdWall("YOUR_PUBLISHER_ID", "YOUR_APP_ID");

        listView = (ListView) findViewById(R.id.simple_wall_list);
        final RecommendAdListener adListener = new RecommendAdListener(this,
                this);

        final AdWallHelper adWallHelper = AdWallManager.createAdWallHelper(this,
                adListener);
        listView.setOnItemClickListener(new RecommendItemClickListener(
                this, adWallHelper));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Presence of the Play Store package selects the branch: installed shows the English ad
        // wall, otherwise the web page. Each branch wires only its own views, so the other
        // branch's fields stay null.
        if (PackageUtils.isInstalled("com.android.vending", getPackageManager())){
            setContentView(R.layout.recommendeden);
            setupEnglishAdWall();
        }else{
            setContentView(R.layout.recommendedch);
            setupChinaWebView();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        // All four conditions must hold; otherwise, including every non-back key, the event goes
        // to the default Activity handling.
        if (DeviceUtils.isWebBackEnabled() && webHistoryPending
                && webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            // Clearing the flag means a second back press falls through to the default handling
            // unless something sets webHistoryPending again.
            webHistoryPending = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
