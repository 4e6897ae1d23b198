/*
 * Shows one download's progress as a status-bar notification, picking one of two rendering paths
 * by platform level. The constructor runs init, which takes a per-instance id from a static
 * counter and builds a PendingIntent that opens RealMainActivity with an extra flag. On API 14 and
 * up it prepares a Notification.Builder, adding a low-importance "download" channel on API 26 and
 * up. Below API 14 it uses a bare Notification with a custom RemoteViews layout. setProgress,
 * setText and setTitle then update whichever path init set up, and cancel removes the notification
 * by the same id.
 */
package com.valvolio.downloader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.valvolio.wps.R;
import com.valvolio.wps.activity.RealMainActivity;

public class DownloadNotification
{
    /**
     * Last values given to setProgress; only refreshView reads them, on the RemoteViews path.
     */
    private int progressMax = 0;
    private int progress = 0;
    /**
     * Also the PendingIntent request code, so each instance gets its own intent instead of sharing
     * one.
     */
    private int notificationId;
    private PendingIntent pendingIntent;
    private Intent intent;
    /**
     * Created only below API 14; stays null on the builder path.
     */
    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    /**
     * Created only on API 14 and up, which is why setText and setTitle also test it for null.
     */
    private Notification.Builder builder;
    private Notification notification;
    /**
     * Each init takes the next value, so instances in one process get 17185, 17186 and so on and
     * never overwrite each other's notification.
     */
    private static int notificationIdSeed = 17185;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateBuilderProgress(int total, int progress)
    {
        // Determinate bar; getNotification builds a fresh Notification from the builder, so the
        // earlier snapshot in notification is not reused.
        builder.setProgress(total, progress, false);
        notificationManager.notify(notificationId, builder.getNotification());
    }

    @SuppressWarnings("deprecation")
    public void refreshView()
    {
        // Pre-14 path: the views and intent are attached again before each post so the newest bar
        // values show.
        remoteViews.setProgressBar(R.id.f6, progressMax, progress, false);
        notification.contentView = remoteViews;
        notification.contentIntent = pendingIntent;
        notificationManager.notify(notificationId, notification);
    }

    public void setProgress(int total, int progress)
    {
        progressMax = total;
        this.progress = progress;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            updateBuilderProgress(total, progress);
        }
        else
        {
            refreshView();
        }
    }

    @SuppressWarnings("deprecation")
    public void init(Context context)
    {
        // Must run before the PendingIntent is built, since the id doubles as its request code.
        notificationId = notificationIdSeed++;
        intent = new Intent(context, RealMainActivity.class);
        intent.putExtra("formDownloadNotification", true);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent;
        // FLAG_IMMUTABLE keeps the receiver from changing the intent.
        pendingIntent = PendingIntent.getActivity(context, notificationId,intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Creating a channel with an id that already exists does not add a second channel,
                // so every instance can repeat this call.
                notificationManager.createNotificationChannel(new NotificationChannel("download",
                        context.getString(R.string.bj), NotificationManager.IMPORTANCE_LOW));
                this.builder = new Notification.Builder(context, "download");
            }
            else
            {
                this.builder = new Notification.Builder(context);
            }
            // setTitle and setText overwrite these two texts once the download runs.
            this.builder.setContentTitle("title");
            this.builder.setContentText("describe");
            this.builder.setContentIntent(pendingIntent);
            this.builder.setSmallIcon(R.drawable.e0);
            this.builder.setWhen(System.currentTimeMillis());
            this.builder.setAutoCancel(true);
            // Nothing is posted yet; the first notify happens on the first setProgress, setText or
            // setTitle.
            notification = this.builder.getNotification();
        }
        else
        {
            notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.icon = R.drawable.e0;
            notification.tickerText = context.getString(R.string.bj);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent = pendingIntent;
            // Progress, text and title are later written into this layout by view id.
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.ar);
            remoteViews.setImageViewResource(R.id.at, R.drawable.e0);
        }
    }

    public DownloadNotification(Context context)
    {
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setText(String text)
    {
        // On the RemoteViews path the text is only stored in the views; it appears at the next
        // setProgress, which calls refreshView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && builder != null)
        {
            builder.setContentText(text);
            notificationManager.notify(notificationId,builder.getNotification());
        }
        else
        {
            remoteViews.setTextViewText(R.id.f7, text);
        }
    }

    public void cancel()
    {
        // Also happens on its own when the user taps it, because auto-cancel is set on both paths.
        notificationManager.cancel(notificationId);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setTitle(String title)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && builder != null)
        {
            builder.setContentTitle(title);
            notificationManager.notify(notificationId,builder.getNotification());
        }
        else
        {
            remoteViews.setTextViewText(R.id.f5, title);
        }

    }

}
