/*
 * Main screen activity that pairs a browser with the phone's local web server and switches its
 * layouts between scan/QR, connected, waiting-for-network and Wi-Fi hotspot states. Static fields
 * hold state shared with server-side code: buildLoginPage hands out a random session id into
 * sessionIds and fills an HTML template, and onAuthResult with checkSession turns the browser's
 * answer into loginResult 1 or 2 and stores the accepted id in AuthState. A Handler built in
 * onCreate turns numeric message codes into handleState calls, and handleState picks one of the
 * show methods; timerTask refreshes the connection timer once a second while connected. The show
 * methods use the views bound in initViews and the wifiApController built in onCreate, so they
 * depend on onCreate having done both. onDestroy stops the hotspot, services and ads and clears
 * instance.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.valvolio.Logger;
import com.valvolio.StatsReporter;
import com.valvolio.billing.RemoveAdsManager;
import com.valvolio.connect.packet.proxy3g.InternetService;
import com.valvolio.connect.webserver.NetworkService;
import com.valvolio.connect.webserver.session.AuthState;
import com.valvolio.connect.webserver.session.ServerConfig;
import com.valvolio.connect.webserver.servlets.base.WpsEnv;
import com.valvolio.dialog.DialogHelper;
import com.valvolio.dialog.WpsDialog;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.MydroidApp;
import com.valvolio.wps.R;
import com.valvolio.wps.UpdateCheckThread;
import com.valvolio.wps.activity.animation.AnimationLoader;
import com.valvolio.wps.activity.animation.SuccessTickView;
import com.valvolio.wps.activity.trans_record_act.TranslateActivity;
import com.valvolio.wps.receiver.ConnectivityReceiver;
import com.valvolio.wps.service.SendAccountDataToService;
import com.valvolio.wps.util.AndroidUtils;
import com.valvolio.wps.util.RequestHelper;
import com.valvolio.wps.util.ServiceController;
import com.valvolio.wps.util.UrlBuilder;
import com.valvolio.wps.view.HomeMenuHelper;
import com.valvolio.wps.view.SettingsDialogs;
import com.valvolio.wps.wifi_hot.HotspotListener;
import com.valvolio.wps.wifi_hot.WiFiAPService;
import com.valvolio.wps.wifi_hot.WifiApController;
import com.google.android.gms.ads.AdView;
import com.zxing.activity.CaptureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class RealMainActivity extends Activity {

    /**
     * Holds every session id issued by buildLoginPage since the last successful login or
     * disconnect; checkSession accepts only ids found here, and both a successful login and the
     * disconnect action clear it.
     */
    public static List sessionIds = new ArrayList(); // 存储 sessionId 的 List
    /**
     * Set in initApp from CommonUtils.hasCamera; updateConfirmButton enables the scan button only
     * when it is true.
     */
    public static boolean isReady = false;

    /**
     * Starts at -1, becomes 1 after an accepted session id and 2 after a rejected id or a
     * cancelled login; volatile so a write made on one thread is visible to readers on other
     * threads.
     */
    public static volatile int loginResult = -1;
    /**
     * Assigned in onCreate and set back to null in onDestroy, so getInstance returns null outside
     * that window.
     */
    private static RealMainActivity instance = null;
    /**
     * Passed to CommonUtils.formatSize to produce the timer text; it is set back to 0 on
     * disconnect and in resetAndFinish.
     */
    public static long startTime = 0;
    /**
     * Replaced with a fresh random UUID each time initApp runs.
     */
    public static String sessionToken = null;
    private TextView titleText;
    private TextView timerText;
    private TextView urlText, hintText, headerText;
    private ImageView statusIcon, translateButton, loadingIcon, headerIcon;
    private Animation fadeAnimation;
    private AnimationSet successAnimation;
    private SuccessTickView successTick;
    private View checkmarkView, ringView;
    private Button primaryButton, secondaryButton;
    private Handler handler;
    private WpsDialog dialog;
    private AdView adView;
    private LinearLayout adContainer;
    public WifiApController wifiApController;
    private RelativeLayout headerLayout, headerBackgroundLayout, qrLayout, scanLayout, connectingLayout, buttonPanel, actionLayout, successLayout, waitingLayout, setupLayout, wifiInfoLayout;
    private LinearLayout timerLayout, progressLayout, resultLayout;
    private EditText urlEdit, altUrlEdit, wifiSsidEdit, wifiPasswordEdit;
    private TextView connectionText;
    /**
     * Deep-link matcher filled in onCreate with codes 1 and 2; a URI matching neither gives
     * NO_MATCH (-1), which no case in onNewIntent handles, so it is ignored.
     */
    public UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static RealMainActivity getInstance() {
        return instance;
    }

    /**
     * Always builds a plain http URL on the HTTP port, whatever the HTTPS setting, unlike
     * buildUrlSpan which switches scheme and port.
     */
    public static String getServerUrl(Context context) {

        ServerConfig serverConfig = ServerConfig.getInstance(context);
        return "http://" + AndroidUtils.getConnectionAddress(context) + ":" + serverConfig.getHttpPort();
    }


    /**
     * Reads the login page template, issues a new session id for it and fills the placeholders.
     * Each call adds one id to sessionIds, so every page served can later be checked by
     * checkSession.
     */
    public static String buildLoginPage(String socketClose) {
        InputStream in = null;
        String htmlContent = "";

        try {
            in = NetworkService.getInstance().getAssets().open("wps/login2.html");
            // The buffer is sized from available() and filled by a single read call before
            // decoding it as UTF-8.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            htmlContent = EncodingUtils.getString(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        boolean hasToken = false;

        // The reject flag is set only when the caller passes exactly "closed" and AuthState
        // already holds a token; null or any other value gives "0".
        if (socketClose != null && socketClose.equals("closed")) {
            if (AuthState.getToken() != null) {
                hasToken = true;
            }
        }
        
        // A new random id per page; the list keeps growing with each page served until a login
        // succeeds or the user disconnects.
        String uuid = UUID.randomUUID().toString();
        
        sessionIds.add(uuid);  // 将生成的 session_id 存入 List

        String lang = "en";
        String tip15 = "";
        Context cxt = NetworkService.getInstance();
        // Language and the 15-second tip are chosen only when a context exists; otherwise the
        // defaults above stay ("en" and an empty tip).
        if (cxt != null) {
            boolean isZh = CommonUtils.isChinese();
            if (isZh) {
                lang = "zh";
                tip15 = "15秒后自动关闭";
            } else {
                lang = "en";
                tip15 = "Close in 15 seconds";
            }
        }

        // String.replace swaps every occurrence of each placeholder, so the template can use a
        // placeholder several times; the three tip texts come from string resources through the
        // service context.
        return htmlContent.replace("__SESSION__ID__", uuid).replace("__LANG__", lang).replace("__REJECT__", hasToken ? "1" : "0").replace("__TIPMSG__", cxt.getString(R.string.af)).replace("__TIP15__", tip15).replace("__TIP_REJECT__", cxt.getString(R.string.bb)).replace("__TIP__ACCEPT__", cxt.getString(R.string.ae));
    }

    /**
     * Only two result codes are acted on: RESULT_OK checks the returned id against issued ones,
     * RESULT_CANCELED marks the login failed; any other code leaves loginResult unchanged.
     */
    public static void onAuthResult(int authResultCode, String session_id) {
        switch (authResultCode) {
            case Activity.RESULT_OK:
                checkSession(session_id);
                break;
            case Activity.RESULT_CANCELED:
                loginResult = 2;
                break;
        }
    }

    /**
     * Static so it can run without an activity. It first starts SendAccountDataToService, then
     * stops the network service through ServiceController if it reports running, also stops any
     * NetworkService instance directly, clears authentication and finally stops the hotspot.
     */
    public static void stopAllServices(Context con) {
        con.startService(new Intent(con, SendAccountDataToService.class));

        if (ServiceController.isNetworkRunning()) {
            ServiceController.stopNetworkService(con);
        }

        if (null != NetworkService.getInstance()) {
            NetworkService.getInstance().stopSelf();
        }

        // 重置认证状态
        AuthState.reset();

        WifiApController.stopHotspot(con);
    }

    /**
     * A null id marks the login failed. A matching id is stored as the token, loginResult becomes
     * 1, and the whole list is cleared, which voids every other outstanding id. Example: pages
     * issued ids A and B; submitting B succeeds, and a later submission of A gives 2 because the
     * list is now empty.
     */
    private static void checkSession(String session_id) {
        if (session_id == null || sessionIds == null) {
            loginResult = 2;
            return;
        }

        // 检查输入的 session_id 是否在 List 中
        if (!sessionIds.isEmpty() && sessionIds.contains(session_id)) {
            AuthState.setToken(session_id);  // 保存认证信息
            loginResult = 1; // 登录成功
            // Clearing here means one issued id can log in only once.
            sessionIds.clear();
        } else {
            loginResult = 2; // 登录失败
        }
    }

    /**
     * Swaps the QR layout for the success layout and hides the waiting layout; with animate true
     * it also plays the check animation.
     */
    private void showSuccess(boolean animate) {
        qrLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);
        waitingLayout.setVisibility(View.GONE);

        if (animate) {
            // Takes the first two child animations of the set loaded from R.anim.j, index 0 for
            // the checkmark and index 1 for the ring, so that set needs at least two children.
            checkmarkView.startAnimation(successAnimation.getAnimations().get(0));
            ringView.startAnimation(successAnimation.getAnimations().get(1));
            successTick.animateTick();

            // Starting fadeAnimation on ringView replaces the set's second animation started on
            // the same view just above.
            ringView.startAnimation(fadeAnimation);
        }
    }

    /**
     * Zeroes the timer base, stops every service and the hotspot through stopAllServices, then
     * finishes whatever activity getInstance currently returns.
     */
    private void resetAndFinish(Context con) {
        startTime = 0;
        stopAllServices(con);
        if (getInstance() != null) {
            getInstance().finish();
        }
    }

    private SpannableString buildUrlSpan(Context cxt) {
        SpannableString spannableUrl;
        ServerConfig serverConfig = ServerConfig.getInstance(cxt);
        String port, prefix;
        prefix = "http://";
        port = String.valueOf(serverConfig.getHttpPort());
        if (serverConfig.isUseHttps()) {
            prefix = "https://";
            port = String.valueOf(serverConfig.getHttpsPort());
        }

        String url = prefix + AndroidUtils.getConnectionAddress(cxt) + ":" + port;

        String prefixPart = "OR  ";
        String fullText = prefixPart + url;
        spannableUrl = new SpannableString(fullText);
        // only the "OR" is highlighted
        int prefixLength = "OR".length();
        // Both spans cover indices 0 to 2, just the two letters of "OR"; the spaces and the URL
        // keep the default style.
        spannableUrl.setSpan(new ForegroundColorSpan(Color.parseColor("#00904e")), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableUrl.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableUrl;
    }

    /**
     * Builds "<label> : WPSAP" and colours it from the start through the first colon. Example: a
     * 4-character label gives "xxxx : WPSAP", the colon sits at index 5, so prefixLength is 6 and
     * only "xxxx :" is coloured. A colon inside the label would end the colouring earlier.
     */
    private SpannableString buildWpsapSpan() {
        String prefixPart = getString(R.string.g6);
        String fullText = prefixPart + " : WPSAP";
        SpannableString spannableUrl = new SpannableString(fullText);
        int prefixLength = fullText.indexOf(":") + 1;
        spannableUrl.setSpan(new ForegroundColorSpan(Color.parseColor("#00904e")), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableUrl;
    }

    /**
     * Same layout as buildWpsapSpan but with the saved Wi-Fi password; a null password becomes
     * empty, so the text then ends with " : ".
     */
    private SpannableString buildPasswordSpan() {
        String wifiPassword = MydroidApp.getSettings().getWifiPassword();
        if (wifiPassword == null) {
            wifiPassword = "";
        }
        String prefixPart = getString(R.string.g7);
        String fullText = prefixPart + " : " + wifiPassword;
        SpannableString spannableUrl = new SpannableString(fullText);
        int prefixLength = fullText.indexOf(":") + 1;
        spannableUrl.setSpan(new ForegroundColorSpan(Color.parseColor("#00904e")), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableUrl;
    }

    /**
     * Binds every view field, starts the loading animation, loads the success animations and wires
     * the translate button and the default scan action of the primary button. It must run before
     * any show method, since those dereference these fields.
     */
    private void initViews() {
        waitingLayout = (RelativeLayout) findViewById(R.id.dv);
        successLayout = (RelativeLayout) findViewById(R.id.du);
        primaryButton = (Button) findViewById(R.id.e9);
        actionLayout = (RelativeLayout) findViewById(R.id.e8);
        statusIcon = (ImageView) findViewById(R.id.dr);
        headerLayout = (RelativeLayout) findViewById(R.id.dm);
        headerIcon = (ImageView) headerLayout.findViewById(R.id.bn);
        headerText = (TextView) headerLayout.findViewById(R.id.bp);
        HomeMenuHelper.initViews(headerLayout, this, true, false);
        loadingIcon = (ImageView) findViewById(R.id.he);
        loadingIcon.setImageResource(R.drawable.u);
        ((AnimationDrawable) loadingIcon.getDrawable()).start();
        fadeAnimation = AnimationLoader.loadAnimation(this, R.anim.i);
        successAnimation = (AnimationSet) AnimationLoader.loadAnimation(this, R.anim.j);
        successTick = (SuccessTickView) successLayout.findViewById(R.id.bv);
        checkmarkView = successLayout.findViewById(R.id.bu);
        ringView = successLayout.findViewById(R.id.bt);
        translateButton = (ImageView) headerLayout.findViewById(R.id.gn);
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatsReporter.report(37);
                Intent intent = new Intent();
                intent.setClass(RealMainActivity.this, TranslateActivity.class);
                RealMainActivity.this.startActivity(intent);
            }
        });
        qrLayout = (RelativeLayout) findViewById(R.id.dt);
        headerBackgroundLayout = (RelativeLayout) findViewById(R.id.dp);
        scanLayout = (RelativeLayout) findViewById(R.id.dx);
        connectingLayout = (RelativeLayout) findViewById(R.id.e1);
        buttonPanel = (RelativeLayout) findViewById(R.id.e6);
        timerLayout = (LinearLayout) findViewById(R.id.e4);
        urlEdit = (EditText) findViewById(R.id.dz);
        altUrlEdit = (EditText) findViewById(R.id.e0);
        connectionText = (TextView) findViewById(R.id.ds);
        titleText = (TextView) findViewById(R.id.e3);
        timerText = (TextView) findViewById(R.id.e5);
        primaryButton = (Button) findViewById(R.id.e9);
        primaryButton.setText(R.string.e9);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RealMainActivity.this, CaptureActivity.class);
                startActivity(intent);
                // startActivity returns without waiting for the scanner, so this static request
                // type is set right after the scanner is launched.
                RequestHelper.pendingRequestType = 2;
            }
        });
        progressLayout = (LinearLayout) findViewById(R.id.dw);
        // WIFI热点布局
        wifiInfoLayout = (RelativeLayout) findViewById(R.id.eb);
        resultLayout = (LinearLayout) findViewById(R.id.e_);
        setupLayout = (RelativeLayout) findViewById(R.id.ea);
        wifiSsidEdit = (EditText) findViewById(R.id.cp);
        wifiPasswordEdit = (EditText) findViewById(R.id.ed);
        urlText = (TextView) findViewById(R.id.ef);
        ServerConfig serverConfig = ServerConfig.getInstance(this);
        // The address comes from CommonUtils.getLocalIpAddressWithRetry with the HTTP port;
        // showWifiApState refreshes the same text when the hotspot is up.
        urlText.setText("http://" + CommonUtils.getLocalIpAddressWithRetry() + ":" + serverConfig.getHttpPort());
        hintText = (TextView) findViewById(R.id.ee);

        secondaryButton = (Button) findViewById(R.id.eg);
    }

    /**
     * Mirrors isReady onto the scan button, so on a device without a camera the button stays
     * disabled.
     */
    private void updateConfirmButton() {
        if (!isReady) {
            primaryButton.setEnabled(false);
        } else {
            primaryButton.setEnabled(true);
        }

    }

    /**
     * Maps a state code to a screen; codes other than 1 to 6 are ignored. Code 4 re-evaluates
     * after a network change: no token falls back to the QR screen, Wi-Fi shows the connected view
     * with timer, and any other network shows the view without timer. Codes 3 and 4 also update
     * the status notification, with false and true respectively.
     */
    public void handleState(int state) {
        switch (state) {
            case 1:
                showQrState();
                break;
            case 2:
                showConnectionState(true);
                break;
            case 3:
                showWifiOpening();
                MydroidApp.getNotifier().updateStatus(this, false);
                break;
            case 4:
                if (AuthState.hasNoToken()) {
                    showQrState();
                } else if (ConnectivityReceiver.getNetworkState() == ConnectivityManager.TYPE_WIFI) {
                    Logger.debug("change net 重连 修改界面----------------------------");
                    showConnectionState(true);
                } else {
                    showConnectionState(false);
                }
                MydroidApp.getNotifier().updateStatus(this, true);
                break;
            case 5:
                showConnectionState(false);
                break;
            case 6:// wifiap show
                showWifiApState();
                break;
        }
    }

    /**
     * True while the hotspot setup screen is shown with no hotspot running (set in
     * showWifiApState); the back key then refreshes the network screen instead of asking to exit.
     * It is cleared whenever the hotspot closes, is stopped, or back is handled.
     */
    private boolean exitPending = false;//wifi热点关闭，返回重连

    /**
     * With hasConnected true it shows the timer and a static success mark; with false it hides the
     * timer, plays the success animation and picks the title by hotspot state. In both cases the
     * primary button is rewired to a disconnect action behind a confirmation dialog.
     */
    public void showConnectionState(boolean hasConnected) {
        headerIcon.setImageResource(R.drawable.eb);
        headerIcon.setEnabled(false);
        headerText.setText(R.string.ai);
        progressLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);

        headerLayout.setBackgroundResource(R.drawable.cj);
        headerBackgroundLayout.setBackgroundResource(R.drawable.ch);

        scanLayout.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.VISIBLE);
        if (hasConnected) {
            titleText.setText(R.string.cm);
            timerLayout.setVisibility(View.VISIBLE);
            // Sets the initial timer text; timerTask keeps it updated once message 5 has posted
            // the task.
            String time = CommonUtils.formatSize(startTime);
            timerText.setText(time);
            statusIcon.setVisibility(View.VISIBLE);
            connectionText.setText(ConnectivityReceiver.getNetworkInfo());
            showSuccess(false);
        } else {
            timerLayout.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            showSuccess(true);
            if (wifiApController.isWifiApEnabled()) {
                titleText.setText(R.string.g5);
                connectionText.setText(getString(R.string.cy) + " WPSAP");
            } else {
                titleText.setText(R.string.cq);
                connectionText.setText(getString(R.string.cy) + " " + ConnectivityReceiver.getNetworkInfo());
            }
        }

        buttonPanel.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.aq);
        primaryButton.setBackgroundResource(R.drawable.r);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialogs.showConfirmDialog(RealMainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // The screen is switched before the cleanup below, so an exception during
                        // cleanup is only printed and the new screen stays.
                        if (wifiApController.isWifiApEnabled()) {
                            handleState(6);
                        } else {
                            handleState(1);
                        }
                        try {
                            startTime = 0;
                            AuthState.reset();
                            sessionIds.clear();
                            // CLOSE is always queued in MydroidApp.pending, and sent straight away
                            // as well when an InternetService connection exists.
                            MydroidApp.pending.add(WpsEnv.Msg.CLOSE.toString());
                            if (InternetService.connection != null) {
                                InternetService.connection.send(WpsEnv.Msg.CLOSE.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * If the ad-removal purchase is recorded, hides the ad container and shows the menu instead;
     * otherwise shows the container and loads a default AdMob request into the banner.
     */
    public void initAds() {
        adContainer = (LinearLayout) findViewById(R.id.dn);
        adView = (AdView) findViewById(R.id.cz);
        if (MydroidApp.getSettings().isRemoveAdsOk()) { // 移除广告
            adContainer.setVisibility(View.GONE);
            HomeMenuHelper.showMenu(this);
        } else {
            adContainer.setVisibility(View.VISIBLE);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }


    /**
     * Runs in onCreate before initViews, so isReady is known by the time showQrState calls
     * updateConfirmButton. The prompt and update check run only with a network connection, the
     * Internet service starts only when a 3G token is saved, and the network service always
     * starts.
     */
    public void initApp() {
        sessionToken = UUID.randomUUID().toString();

        isReady = CommonUtils.hasCamera(this);
        CommonUtils.createDirectories();

        DialogHelper.showUninstallPrompt(this);

        ShareSDK.initSDK(this);
        if (CommonUtils.isNetworkConnected(this)) {
            SettingsDialogs.promptAfterOpens(this);
            MydroidApp.setCheckThread(UpdateCheckThread.loadChannel(this));
        }
        if (MydroidApp.getSettings().getToken3g() != null) {
            ServiceController.startInternetService(this);
        }
        ServiceController.startNetworkService(this);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * When the hotspot is enabled it shows the hotspot screen and starts the hotspot; otherwise it
     * shows the waiting layout with a button that opens the network settings dialog.
     */
    public void showWifiOpening() {
        if (wifiApController.isWifiApEnabled()) {
            showWifiApState();
            wifiApController.startHotspot();
        } else {
            headerIcon.setImageResource(R.drawable.eb);
            headerIcon.setEnabled(false);
            headerText.setText(R.string.ai);
            progressLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            waitingLayout.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);

            headerLayout.setBackgroundResource(R.drawable.ck);
            headerBackgroundLayout.setBackgroundResource(R.drawable.ci);

            scanLayout.setVisibility(View.GONE);
            connectingLayout.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
            primaryButton.setText(R.string.ee);
            primaryButton.setBackgroundResource(R.drawable.af);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialogs.showNetworkSettingsDialog(RealMainActivity.this);
                }
            });
            connectionText.setText(R.string.d5);
        }
    }

    /**
     * Delegates to state 6 when the hotspot is enabled. Otherwise it shows the scan screen: on
     * Wi-Fi only the base URL is shown, and on other networks the alternate field also shows the
     * "OR" URL from buildUrlSpan. INVISIBLE keeps the hidden field's space in the layout.
     */
    public void showQrState() {
        if (wifiApController.isWifiApEnabled()) {
            handleState(6);
        } else {
            headerIcon.setImageResource(R.drawable.eb);
            headerIcon.setEnabled(false);
            headerText.setText(R.string.ai);
            progressLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
            qrLayout.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);

            waitingLayout.setVisibility(View.GONE);
            headerLayout.setBackgroundResource(R.drawable.cj);
            headerBackgroundLayout.setBackgroundResource(R.drawable.ch);

            scanLayout.setVisibility(View.VISIBLE);
            connectingLayout.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.GONE);
            actionLayout.setVisibility(View.VISIBLE);
            if (ConnectivityReceiver.getNetworkState() == ConnectivityManager.TYPE_WIFI) {
                altUrlEdit.setVisibility(View.INVISIBLE);
                urlEdit.setVisibility(View.VISIBLE);
                String baseUrl = UrlBuilder.getBaseUrl();
                urlEdit.setText(baseUrl);
                statusIcon.setVisibility(View.VISIBLE);
                connectionText.setText(ConnectivityReceiver.getNetworkInfo());
            } else {
                altUrlEdit.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                connectionText.setText(getString(R.string.cy) + " " + ConnectivityReceiver.getNetworkInfo());
                String baseUrl = UrlBuilder.getBaseUrl();
                urlEdit.setText(baseUrl);
                altUrlEdit.setText(buildUrlSpan(this));
            }

            primaryButton.setText(R.string.e9);
            primaryButton.setBackgroundResource(R.drawable.r);
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RealMainActivity.this, CaptureActivity.class);
                    startActivity(intent);
                    RequestHelper.pendingRequestType = 2;
                }
            });
            // Re-applies the camera check because the button was just rewired and may have been
            // enabled by another screen.
            updateConfirmButton();
        }
    }

    /**
     * The header icon becomes clickable: with the hotspot on it asks to log out, otherwise it
     * returns to the network screen. An active hotspot shows SSID, password and URL with a stop
     * button; an inactive one sets exitPending and shows a button that opens a progress dialog and
     * starts the hotspot.
     */
    public void showWifiApState() {
        headerIcon.setImageResource(R.drawable.f1);
        headerText.setText(R.string.d7);
        headerIcon.setEnabled(true);
        headerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wifiApController.isWifiApEnabled()) {
                    SettingsDialogs.showLogoutConfirm(RealMainActivity.this);
                } else {
                    exitPending = false;
                    ConnectivityReceiver.refreshNetworkStatus(RealMainActivity.this);
                }
            }
        });
        waitingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);

        progressLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        qrLayout.setVisibility(View.VISIBLE);
        headerBackgroundLayout.setBackgroundResource(R.drawable.ch);
        headerLayout.setBackgroundResource(R.drawable.cj);
        if (wifiApController.isWifiApEnabled()) {
            setupLayout.setVisibility(View.GONE);
            wifiInfoLayout.setVisibility(View.VISIBLE);
            urlText.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);

            secondaryButton.setText(R.string.b0);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitPending = false;
                    wifiApController.stopHotspot();
                }
            });
            connectionText.setText(getString(R.string.cy) + " WPSAP");
            wifiSsidEdit.setText(buildWpsapSpan());
            wifiPasswordEdit.setText(buildPasswordSpan());
            ServerConfig serverConfig = ServerConfig.getInstance(this);
            urlText.setText("http://" + CommonUtils.getLocalIpAddressWithRetry() + ":" + serverConfig.getHttpPort());
        } else {
            exitPending = true;
            statusIcon.setVisibility(View.GONE);
            connectionText.setText(R.string.g4);
            urlText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);

            setupLayout.setVisibility(View.VISIBLE);
            wifiInfoLayout.setVisibility(View.GONE);
            secondaryButton.setText(R.string.dh);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the static instance, which equals this while the activity is alive; the
                    // dialog is stored in the field so the hotspot listener can dismiss it on
                    // success.
                    WpsDialog.Builder builder = new WpsDialog.Builder(instance);
                    View view = LayoutInflater.from(instance).inflate(R.layout.a7, null);
                    builder.setCustomView(view);
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    wifiApController.startHotspot();
                }
            });
        }
    }

    /**
     * Code 1081 handles a purchase result: it needs non-null data, a RESPONSE_CODE of 0 (a missing
     * extra also reads as 0) and RESULT_OK, and only the "removeads" product records the purchase
     * and hides the ads. JSON errors are printed. Codes 293 and 294 store -2 as the last open
     * count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1081: {
                try {
                    Logger.info("onActivityResult REQUEST_CODE " + data);
                    if (data == null) {
                        // Returning here skips the break; with no data there is nothing else to
                        // do.
                        return;
                    }

                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    if (responseCode == 0 && resultCode == RESULT_OK) {
                        String purchaseDataString = data.getStringExtra("INAPP_PURCHASE_DATA");// 获取json字符串对象
                        if (purchaseDataString != null) {
                            JSONObject jsonObject = new JSONObject(purchaseDataString);
                            String productId = jsonObject.optString("productId");
                            if (productId != null && productId.equals("removeads")) {
                                MydroidApp.getSettings().setRemoveAdsOk(true);
                                Logger.info("onActivityResult removeads ok ");
                                adContainer.setVisibility(View.GONE);
                                HomeMenuHelper.showMenu(this);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 293:
            case 294:
                MydroidApp.getSettings().setLastOpenCount(-2);
                break;
            default:
                break;
        }
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: initApp before initViews so isReady is set, views before the deep-link check
     * and ads, and the handler, hotspot controller and listener before the final network refresh
     * that can lead to screen updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ai);
        instance = this;
        RemoveAdsManager.init();
        // On first install only, records whether the system hotspot was already enabled, then
        // clears the flag so this runs once.
        if (MydroidApp.getSettings().isFirstInstall()) {
            MydroidApp.getSettings().setWifiApEnabled(AndroidUtils.isWifiApEnabled(this));
            MydroidApp.getSettings().setFirstInstall(false);
        }
        initApp();
        initViews();
        AndroidUtils.prepareStorageDirectory(this);
        // Registers two hosts with the path wps.apk as codes 1 and 2; onNewIntent treats both
        // codes the same way.
        uriMatcher.addURI("www.webpcsuite.com", "wps.apk", 1);
        uriMatcher.addURI("www.jizhushou.com", "wps.apk", 2);
        // Routes the launch intent through the same handling used for intents delivered later.
        onNewIntent(getIntent());
        initAds();
        // Created without a Looper argument, so it runs on the thread that called onCreate.
        // Messages 1 and 3 stop the timer, 5 starts it, 4 picks state 3 when the network state is
        // -1 and state 4 otherwise, and 7 hides the ads once the purchase is recorded.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        handleState(5);
                        handler.removeCallbacks(timerTask);
                        break;
                    case 3:// QR
                        if (wifiApController.isWifiApEnabled()) {
                            handleState(6);
                        } else {
                            handleState(1);
                        }
                        handler.removeCallbacks(timerTask);
                        break;
                    case 4:
                        HomeMenuHelper.updateLoginIcon((ImageView)findViewById(R.id.go));
                        if (ConnectivityReceiver.getNetworkState() == -1) {
                            handleState(3);
                        } else {
                            handleState(4);
                        }
                        break;
                    case 5:// connect
                        handleState(2);
                        // post runs timerTask at once, and the task then reschedules itself every
                        // 1000 ms until removeCallbacks is called.
                        handler.post(timerTask);
                        break;
                    case 6:
                        handleState(6);
                        break;
                    case 7:// 广告移除
                        if(MydroidApp.getSettings().isRemoveAdsOk()){ // 移除广告
                            Logger.info("ownedItems removeads ok ");
                            adContainer.setVisibility(View.GONE);
                            HomeMenuHelper.showMenu(RealMainActivity.this);
                        }
                        break;
                }
            }
        };
        wifiApController = new WifiApController(this);
        // Groups hotspot states by the logged outcome: opening only logs; closed clears
        // exitPending and refreshes the network screen; failure clears the saved SSID and
        // refreshes the SSID and password fields; success notifies the controller, redraws the
        // hotspot screen and dismisses the progress dialog opened by the start button.
        WiFiAPService.register(new HotspotListener() {
            @Override
            public void onStateChanged(int state) {
                Logger.debug("wifiap state--------------------------------------------------------" + state);
                switch (state) {
                    case 2:
                    case 12:
                        Logger.info("Wifi ap opening");
                        break;

                    case 0:
                    case 1:
                    case 10:
                    case 11:
                        Logger.info("Wifi ap close success");
                        exitPending = false;
                        ConnectivityReceiver.refreshNetworkStatus(RealMainActivity.this);
                        break;
                    case -1:
                    case 14:
                        Logger.info("wifi ap 热点建立失败");
                        MydroidApp.getSettings().setSsid(null);
                        wifiSsidEdit.setText(buildWpsapSpan());
                        wifiPasswordEdit.setText("");
                        break;

                    case 3:
                    case 13:
                        Logger.info("Wifi ap success");
                        wifiApController.notifyStarted();
                        showWifiApState();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        break;
                }

            }
        });
        // Asks ConnectivityReceiver to re-evaluate the network once all setup above is done.
        ConnectivityReceiver.refreshNetworkStatus(this);
    }

    /**
     * Stops the timer and hotspot, unregisters the listener, then stops services and billing.
     * instance is cleared only after resetAndFinish, so getInstance still returns this inside that
     * call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("realactivity onDestroy");
        handler.removeCallbacks(timerTask);
        wifiApController.stopHotspot();
        WiFiAPService.unregister(this);
        resetAndFinish(this);
        try {
            RequestHelper.cancelRequests(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServiceController.stopInternetService(this);
        instance = null;
        if (adView != null) {
            adView.destroy();
        }
        RemoveAdsManager.release();
    }


    /**
     * Each run writes the text built from startTime into timerText and reposts itself after 1000
     * ms; only the removeCallbacks calls on message 1, message 3 and onDestroy end the chain.
     */
    private Runnable timerTask = new Runnable() {

        void updateTimer() {
            String connectionTime = CommonUtils.formatSize(startTime);
            timerText.setText(connectionTime);
        }

        @Override
        public void run() {
            updateTimer();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * The back key is always consumed. With the hotspot on it asks to log out; with exitPending it
     * leaves the setup screen by refreshing the network state; otherwise it asks to exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (wifiApController.isWifiApEnabled()) {
                    SettingsDialogs.showLogoutConfirm(this);
                    return true;
                }
                if (exitPending) {
                    exitPending = false;
                    ConnectivityReceiver.refreshNetworkStatus(this);
                } else {
                    exitPending = false;
                    SettingsDialogs.showExitConfirmDialog(this);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For a matched deep link the session is everything after the first "=", e.g.
     * "...wps.apk?s=abc" gives "abc"; with no "=" indexOf returns -1 and substring(0) keeps the
     * whole URI. substring never returns null, so opening the loading activity depends only on
     * UrlBuilder.getQrUrl being non-null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    switch (uriMatcher.match(data)) {

                        case 1:
                        case 2: {
                            String datastr = data.toString();
                            String session = datastr.substring(datastr.indexOf("=") + 1);

                            String qrUrl = UrlBuilder.getQrUrl();
                            if (session != null && qrUrl != null) {
                                AndroidUtils.openLoadingActivity(this, session, false);
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
