package com.valvolio.wps.activity;

import android.content.Intent;
import android.view.View;

import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvolio.activity.EditShareAct;

/**
 * The share button (nothing transferred yet) opens the text share screen for WeChat Moments.
 */
public class ShareClickListener implements View.OnClickListener {

    private final AchievementAct activity;

    public ShareClickListener(AchievementAct activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent(activity, EditShareAct.class);
        it.putExtra("share_type", true);
        it.putExtra("PlatForm", WechatMoments.NAME);
        activity.startActivity(it);
    }
}
