/*
 * Shares either user-typed text or an image file to one social platform through ShareSDK, the
 * platform being named by the "PlatForm" intent extra. onCreate reads the "share_type" flag and
 * builds one of two screens: a dialog-themed text editor with a send button, or a preview of the
 * image at "path_or_text" with a share button. Both buttons lead to share, which fills
 * ShareParams, registers this activity as the listener and shows the loading dialog pd. Whichever
 * of onComplete, onCancel or onError fires next calls finishWithMessage, which dismisses pd and
 * ends the activity.
 */
package com.valvolio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.Platform.ShareParams;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.analytics.agent.StatsAgent;
import com.valvolio.Logger;
import com.valvolio.util.PackageUtils;
import com.valvolio.wps.R;
import com.valvolio.wps.util.UrlBuilder;

import java.util.HashMap;

public class EditShareAct extends Activity implements View.OnClickListener, PlatformActionListener {

    /**
     * Image file path in image mode; stays null in text mode, where the text is read from
     * contentEdit at send time instead.
     */
    private String pathOrText;
    private Dialog pd;
    /**
     * From the "share_type" extra, false by default, which selects image mode; share reads it too,
     * so onCreate must set it before any share call.
     */
    private boolean isTextShare;
    private EditText contentEdit;
    private String platformName;

    /**
     * Common end of every share outcome: sends a broadcast of action "remind_action_toast" limited
     * to this app's package, carrying the message string resource id under "string", then
     * dismisses the loading dialog and closes the activity.
     */
    private void finishWithMessage(int resId) {
        Intent it = new Intent("remind_action_toast");
        it.setPackage(getPackageName());
        it.putExtra("string", resId);
        sendBroadcast(it);
        if (pd != null)
            pd.dismiss();
        finish();
    }

    /**
     * The pathOrText parameter shadows the field: text mode passes the typed content, image mode
     * passes the field. For either WeChat platform the call stops with a toast when the
     * com.tencent.mm package is not installed, before any ShareSDK work; otherwise the outcome
     * arrives later through the listener callbacks.
     */
    public void share(String name, String pathOrText, Activity activity) {
        if ((name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME))
                && !PackageUtils.isInstalled("com.tencent.mm", activity.getPackageManager())) {
            Toast.makeText(activity, R.string.app_not_installed, Toast.LENGTH_LONG).show();
            return;
        }
        Platform plat = ShareSDK.getPlatform(activity, name);
        ShareParams sp = new ShareParams();

        if (isTextShare) {
            sp.setShareType(Platform.SHARE_TEXT);
            sp.setText(pathOrText);
        } else {
            sp.setShareType(Platform.SHARE_IMAGE);
            sp.setImagePath(pathOrText);
            sp.setText(activity.getString(R.string.launch_share_text));
        }
        sp.setTitle(activity.getString(R.string.share_title));
        sp.setTitleUrl(UrlBuilder.getBaseUrl());
        sp.setUrl(UrlBuilder.getBaseUrl());
        plat.setPlatformActionListener(this);
        plat.share(sp);
        // Dismissed by finishWithMessage when a share callback arrives, or by onDestroy; onCreate
        // stops outside touches from closing it.
        if (pd != null)
            pd.show();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        finishWithMessage(R.string.share_canceled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_btn:
                finish();
                break;
            case R.id.imgBack:
                finish();
                break;
            case R.id.shareBtn:
                if (pathOrText != null) {
                    share(platformName, pathOrText, this);
                }
                break;
            case R.id.btnSend:
                // Blank input falls back to the share_word string, so a send press still shares
                // some text.
                String content = contentEdit.getText().toString();
                if (content == null || content.isEmpty())
                    content = getString(R.string.share_word);
                share(platformName, content, this);
                break;
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> retHashMap) {
        finishWithMessage(R.string.share_complete);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ShareSDK.initSDK(this);
        isTextShare = getIntent().getBooleanExtra("share_type", false);
        if (isTextShare) {
            // The theme is set before super.onCreate and setContentView so the dialog style
            // applies to the inflated text-entry layout.
            setTheme(android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_share);
        }
        else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.report_open_splash);
        }

        pd = new Dialog(this, R.style.dim_dialog);
        pd.setContentView(R.layout.loading_bottom);
        pd.setCanceledOnTouchOutside(false);
        platformName = getIntent().getStringExtra("PlatForm");
        if (isTextShare) {
            contentEdit = (EditText) findViewById(R.id.contentEdit);
            ImageButton cancelBtn = (ImageButton) findViewById(R.id.report_btn);
            ImageButton sendBtn = (ImageButton) findViewById(R.id.btnSend);
            cancelBtn.setOnClickListener(this);
            sendBtn.setOnClickListener(this);
        }
        else {
            pathOrText = getIntent().getStringExtra("path_or_text");
            ImageView shareImage = (ImageView) findViewById(R.id.report_share_img);
            // decodeFile yields null for a path it cannot read; the preview is then empty while
            // sharing still passes the path on.
            Bitmap bitmap = BitmapFactory.decodeFile(pathOrText);
            shareImage.setImageBitmap(bitmap);
            ImageView backButton = (ImageView) findViewById(R.id.imgBack);
            backButton.setOnClickListener(this);
            Button shareBtn = (Button) findViewById(R.id.shareBtn);
            shareBtn.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the loading dialog from outliving the activity when it is destroyed before any
        // share callback arrives.
        if (pd != null)
            pd.dismiss();
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        Logger.error("share erro " + t.toString());
        finishWithMessage(R.string.share_failed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(this);
    }

}
