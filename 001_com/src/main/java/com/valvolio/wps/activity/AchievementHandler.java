package com.valvolio.wps.activity;

import android.os.Handler;
import android.os.Looper;

/**
 * The achievement screen's handler on the main thread, handed out by AchievementAct.getHandler.
 */
public class AchievementHandler extends Handler {

    public AchievementHandler(AchievementAct activity) {
        super(Looper.getMainLooper());
    }
}
