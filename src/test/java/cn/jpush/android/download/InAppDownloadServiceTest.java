/*
 * Drives InAppDownloadService through Robolectric's ServiceController, feeding command bundles as
 * start intents. Checks that a download installs, that package-added and Wi-Fi broadcasts are
 * handled, and that swiping a waiting download's notification cancels it.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class InAppDownloadServiceTest extends DownloadTestBase {

    private static Intent start(android.os.Bundle command) {
        return new Intent().putExtras(command);
    }

    @Test
    public void serviceRunsCommandsAndHandsOnBroadcasts() throws Exception {
        // The service is only created; each startCommand below uses the next start id.
        ServiceController<InAppDownloadService> service = Robolectric.buildService(InAppDownloadService.class).create();
        String url = url("/app.apk");
        service.withIntent(start(command("download_add", "m1", url, true, 0))).startCommand(0, 1);
        assertInstalled("m1", url);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.m1")));
        // Idling the main looper runs the broadcast receivers before the report is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reported("m1", 1247));

        String waiting = url("/app-b.apk");
        // With status 1 the download waits until the Wi-Fi broadcast below.
        service.withIntent(start(command("download_add", "b", waiting, true, 1))).startCommand(0, 2);
        app.sendBroadcast(wifiConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertInstalled("b", waiting);

        // swiping a waiting download's notification away cancels it
        service.withIntent(start(command("download_add", "c", url("/app-c.apk"), true, 1))).startCommand(0, 3);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's delete intent is replayed as a start command, as the system would
        // deliver it on a swipe.
        service.withIntent(shadowOf(shown.deleteIntent).getSavedIntent()).startCommand(0, 4);
        assertTrue(reported("c", 1243));
        service.destroy();
    }
}
