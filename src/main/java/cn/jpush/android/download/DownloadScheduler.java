/*
 * The url's hashCode serves as the notification id and as the request code of the cancel intent,
 * so each notify for a url replaces the one before and there is one notification per url. The
 * shown map holds the same entry objects that the downloads keep changing, which lets startNext
 * find entries that ended after they were last shown.
 */
package cn.jpush.android.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows each download's state and progress in a notification, until the download has ended.
 */
public class DownloadScheduler {

    private static final String CHANNEL_ID = "in_app_download";
    /**
     * Created by the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static volatile DownloadScheduler sInstance;

    private final Context context;
    private final NotificationManager manager;
    private final Map<String, DownloadEntry> shown = new HashMap<>();

    private DownloadScheduler(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; low importance keeps the repeated progress updates
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static DownloadScheduler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadScheduler.class) {
                if (sInstance == null) {
                    sInstance = new DownloadScheduler(context);
                }
            }
        }
        return sInstance;
    }

    private static boolean hasEnded(DownloadEntry entry) {
        return entry.status == 6 || entry.status == 7 || entry.status == 8;
    }

    public synchronized void schedule(DownloadEntry entry) {
        if (hasEnded(entry)) {
            shown.remove(entry.url);
            // entry.url must not be null here or further down, since its hashCode is the
            // notification id.
            manager.cancel(entry.url.hashCode());
            return;
        }
        shown.put(entry.url, entry);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // Status 1 shows "Waiting", 4 "Paused", and any other live status "Downloading".
        String state = entry.status == 1 ? "Waiting" : entry.status == 4 ? "Paused" : "Downloading";
        // setOnlyAlertOnce lets the repeated notify calls for one id update in place without
        // alerting again; the notification can be swiped away only when swipeCancel is set, and
        // then the swipe fires the cancel intent.
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(TextUtils.isEmpty(entry.name) ? entry.getApkName() : entry.name)
                .setContentText(state + " " + entry.progress + "%")
                .setProgress(100, entry.progress, false)
                .setOnlyAlertOnce(true)
                .setOngoing(!entry.swipeCancel);
        if (entry.swipeCancel) {
            builder.setDeleteIntent(cancelIntent(entry));
        }
        manager.notify(entry.url.hashCode(), builder.build());
    }

    /**
     * nothing follows the download that ended: its notification goes
     */
    public synchronized void startNext() {
        Iterator<DownloadEntry> iterator = shown.values().iterator();
        while (iterator.hasNext()) {
            DownloadEntry entry = iterator.next();
            if (hasEnded(entry)) {
                iterator.remove();
                manager.cancel(entry.url.hashCode());
            }
        }
    }

    private PendingIntent cancelIntent(DownloadEntry entry) {
        Intent intent = new Intent(context, InAppDownloadService.class);
        intent.putExtra("download_action", "download_cancel");
        intent.putExtra("message_id", entry.messageId);
        intent.putExtra("download_url", entry.url);
        intent.putExtra("app_name", entry.name);
        intent.putExtra("app_icon", entry.icon);
        intent.putExtra("app_pkg_name", entry.pkgName);
        intent.putExtra("use_range", entry.resumeEnabled);
        intent.putExtra("swipe_cancel", entry.swipeCancel);
        intent.putExtra("download_status", entry.status);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already held for this url,
        // so a swipe sends the latest status.
        return PendingIntent.getService(context, entry.url.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
