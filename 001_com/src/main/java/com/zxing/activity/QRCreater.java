package com.zxing.activity;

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
import com.valvolio.wps.util.AndroidUtils;
import com.valvolio.wps.wifi_hot.WifiApController;
import com.zxing.encoder.QrEncoder;

import java.io.File;

/**
 * Shows the share URL and its QR code, starts an open hotspot for others to join, and restores
 * Wi-Fi on exit.
 */
public class QRCreater extends Activity {
    private WifiManager wifiManager;
    /**
     * Lets onDestroy re-enable Wi-Fi only if it was on when this screen opened.
     */
    private boolean wasWifiEnabled = false;
    private TextView tipView;
    private TextView urlView;
    private String url = "";

    /**
     * The folder of the share screen's files; WebRootServer makes it on /share/wps.apk, but caches
     * the app's APK in the backup apps folder.
     */
    public static File getSaveDir(Context context) {
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        return dir;
    }
    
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

        final ImageView wifiView = (ImageView) findViewById(R.id.f8);

        tipView = (TextView) findViewById(R.id.ga);
        urlView = (TextView) findViewById(R.id.ge);

        final ServerConfig config = ServerConfig.getInstance(this);
        // The host is the device's address; once its own hotspot is up it is that network's gateway.
        url = "http://" + AndroidUtils.getConnectionAddress(this) + ":" + config.getHttpPort() + "/share";
        urlView.setText(url);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        // The QR side is 40% of screen width, e.g. 1080 px wide gives 432 px.
        final int qrWidth = (int)(dm.widthPixels * 0.4);
        setQrCode(url, wifiView, qrWidth);
        
        // A running hotspot is stopped first so the new one starts with this configuration.
        if (WifiApController.isWifiApEnabled(wifiManager))
            WifiApController.stopHotspot(wifiManager);
        final WifiApController hMgr = new WifiApController(wifiManager);
        String ssid = hMgr.ssid;
        if (!CommonUtils.isChinese()) {
            tipView.setText(Html.fromHtml("Invite friends to enable Wi-Fi network and connect to <font color=\"#00904e\">\"" + ssid + "\"</font>"));
        } else {
            tipView.setText(Html.fromHtml("请好友打开手机Wi-Fi并连接到无线网络<font color=\"#00904e\">\"" + ssid + "\"</font>"));
        }
        // Starts an open network; failures are not reported here.
        hMgr.startHotspotWithCallbacks(new Runnable() {
            @Override
            public void run() {
                url = "http://192.168.43.1:" + config.getHttpPort() + "/share";
                urlView.setText(url);
                setQrCode(url, wifiView, qrWidth);
            }
        }, null, this, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WifiApController.stopHotspot(this);
        if (wasWifiEnabled && !wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
    }
}
