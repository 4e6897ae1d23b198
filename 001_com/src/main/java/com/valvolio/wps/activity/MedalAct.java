/*
 * Shows one medal as a dialog whose image, title and description come from the "medalRes" int
 * array extra, and closes the activity on the back key. onCreate inflates the view, attaches
 * close, back and share listeners to its buttons, and shows the dialog with a dismiss listener;
 * the activity sets no content view of its own.
 */
package com.valvolio.wps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.agent.StatsAgent;
import com.valvolio.dialog.DialogHelper;
import com.valvolio.wps.R;

public class MedalAct extends Activity {

    /**
     * Kept so onKeyDown can cancel it; null until onCreate creates it.
     */
    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent it = getIntent();
        // The extra must hold at least three resource ids in the order drawable, title string,
        // description string; a missing extra or a shorter array throws when indexed below.
        int[] medalRes = it.getIntArrayExtra("medalRes");

        View v = LayoutInflater.from(this).inflate(R.layout.medal_dialog_custom_title, null);
        ImageView medalImage = (ImageView) v.findViewById(R.id.medal_image);
        TextView descText = (TextView) v.findViewById(R.id.desc_content);
        TextView contentTitle = (TextView) v.findViewById(R.id.desc_title);
        medalImage.setImageResource(medalRes[0]);
        contentTitle.setText(medalRes[1]);
        descText.setText(medalRes[2]);

        ImageView closeBtn = (ImageView) v.findViewById(R.id.medal_close_img);
        closeBtn.setOnClickListener(new MedalCloseListener(this));
        ImageButton backBtn = (ImageButton) v.findViewById(R.id.report_btn);
        backBtn.setOnClickListener(new MedalBackListener(this));
        ImageButton shareBtn = (ImageButton) v.findViewById(R.id.btnSend);
        shareBtn.setOnClickListener(new MedalShareListener(this, v));

        dialog = DialogHelper.createBuilder(this).create();
        dialog.setView(v);
        dialog.setOnDismissListener(new MedalDismissListener(this));
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (dialog != null) {
                    dialog.cancel();
                }
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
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
