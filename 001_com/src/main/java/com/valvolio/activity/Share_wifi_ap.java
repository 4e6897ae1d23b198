package com.valvolio.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvolio.connect.webserver.session.ServerConfig;
import com.valvolio.util.CommonUtils;
import com.valvolio.wps.R;
import com.zxing.encoder.QrEncoder;

/**
 * Shows the share URL and its QR code, starts an open hotspot for others to join, and restores
 * Wi-Fi on exit.
 */
public class Share_wifi_ap extends Activity {
    private WifiManager wifiManager;
    /**
     * Lets onDestroy re-enable Wi-Fi only if it was on when this screen opened.
     */
    private boolean wasWifiEnabled = false;
    private TextView tipView;
    private TextView urlView;
    private String url = "";
    
    private void setQrCode(String url, ImageView iv, int size) {
        try{
            Bitmap qrCode = QrEncoder.createQrCode(url, size);
            iv.setImageBitmap(qrCode);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ay);

        ImageView iv = (ImageView) findViewById(R.id.bn);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wasWifiEnabled = true;
        }

        ImageView wifiView = (ImageView) findViewById(R.id.f8);

        tipView = (TextView) findViewById(R.id.ga);
        urlView = (TextView) findViewById(R.id.ge);

        ServerConfig config = ServerConfig.getInstance(this);
        // Only the port comes from ServerConfig; the host part is fixed.
        url = "http://192.168.43.1:" + config.getHttpPort() + "/share";
        urlView.setText(url);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        // The QR side is 40% of screen width, e.g. 1080 px wide gives 432 px.
        int qrWidth = (int)(dm.widthPixels * 0.4);
        setQrCode(url, wifiView, qrWidth);
        
        // A running hotspot is stopped first so the new one starts with this configuration.
        if (HotspotManager.isWifiApEnabled(wifiManager))
            HotspotManager.stopHotspot(wifiManager);
        final HotspotManager hMgr = new HotspotManager(wifiManager);
        String ssid = hMgr.ssid;
        if (!CommonUtils.isChinese()) {
            tipView.setText(Html.fromHtml("Invite friends to enable Wi-Fi network and connect to <font color=\"#00904e\">\"" + ssid + "\"</font>"));
        } else {
            tipView.setText(Html.fromHtml("请好友打开手机Wi-Fi并连接到无线网络<font color=\"#00904e\">\"" + ssid + "\"</font>"));
        }
        // Starts an open network with no callbacks, so failures are not reported here.
        hMgr.startHotspotWithCallbacks(null, null, this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HotspotManager.stopHotspot(this);
        if (wasWifiEnabled && !wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
    }
}
