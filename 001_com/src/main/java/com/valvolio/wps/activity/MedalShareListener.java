/*
 * Draws the medal view into a PNG in the app's cache directory, then opens EditShareAct with the
 * image path, a share_type of false and the WeChat Moments platform. Every click overwrites the
 * same medal_share.png.
 */
package com.valvolio.wps.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.sharesdk.wechat.moments.WechatMoments;

import com.valvolio.activity.EditShareAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares the medal: the dialog's view is saved as a picture, which the image share screen sends
 * to WeChat Moments.
 */
public class MedalShareListener implements View.OnClickListener {

    private final MedalAct activity;
    private final View medalView;

    public MedalShareListener(MedalAct activity, View medalView) {
        this.activity = activity;
        this.medalView = medalView;
    }

    @Override
    public void onClick(View v) {
        // createBitmap throws on a zero width or height, so a view that is not laid out yet (0×0)
        // gives a blank 1×1 picture instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, medalView.getWidth()), Math.max(1, medalView.getHeight()),
                Bitmap.Config.ARGB_8888);
        medalView.draw(new Canvas(bitmap));
        File image = new File(activity.getCacheDir(), "medal_share.png");
        try {
            FileOutputStream out = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent it = new Intent(activity, EditShareAct.class);
        it.putExtra("share_type", false);
        it.putExtra("path_or_text", image.getPath());
        it.putExtra("PlatForm", WechatMoments.NAME);
        activity.startActivity(it);
    }
}
