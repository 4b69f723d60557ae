/*
 * Owns no download logic: onStartCommand passes the intent's extras to the helper singleton, and a
 * single receiver, registered in onCreate and removed in onDestroy, sends package-added broadcasts
 * to onApkInstalled and every other broadcast it gets to onConnectivityChanged.
 */
package cn.jpush.android.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * The service that the host starts with a download command in its extras.
 * While it lives, it hands connectivity changes and package installs to the helper.
 */
public class InAppDownloadService extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InAppDownloadServiceHelper helper = InAppDownloadServiceHelper.getInstance(getApplicationContext());
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // Package broadcasts carry a "package:" uri, and its scheme-specific part is the
                // installed package's name.
                helper.onApkInstalled(intent.getData() == null ? null : intent.getData().getSchemeSpecificPart());
            } else {
                helper.onConnectivityChanged(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter installed = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Without the "package" data scheme this filter would not match the package-added
        // broadcast, which carries a data uri.
        installed.addDataScheme("package");
        registerReceiver(receiver, installed);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            InAppDownloadServiceHelper.getInstance(getApplicationContext()).onStartCommand(intent.getExtras());
        }
        // Not sticky: a killed service is not restarted with a null intent; the null check covers
        // any null intent that arrives anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A single call removes both registrations of the receiver.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
