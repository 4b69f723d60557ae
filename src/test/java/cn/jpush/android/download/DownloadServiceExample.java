/*
 * Builds the service under Robolectric, sends it one add command, polls the logs until the run
 * ends or times out, and then prints the apk path and size, any installer intent, and the task and
 * report logs.
 */
package cn.jpush.android.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the download service as the host does, for the apk at -Durl=..., and prints what came back.
 * Not a test (mvn test leaves it out): mvn -B -q test -Dtest=DownloadServiceExample -Durl=http://127.0.0.1:8000/app.apk
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceExample {

    @Test
    public void download() throws Exception {
        String url = System.getProperty("url");
        Application app = RuntimeEnvironment.getApplication();
        // create runs onCreate, which registers the receiver, before the start command is sent.
        ServiceController<InAppDownloadService> service = Robolectric.buildService(InAppDownloadService.class).create();
        Intent start = new Intent().putExtras(DownloadTestBase.command("download_add", "example", url, true, 0));
        service.withIntent(start).startCommand(0, 1);

        // The sleep sits in the update clause, so the first check is immediate; the loop stops
        // after 120 seconds, or once the report helper logs anything or the task logs an end with
        // 5 or 7.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (!ShadowLog.getLogsForTag("ReportHelper").isEmpty() || ShadowLog.getLogsForTag("InAppDownloadTask")
                    .stream().anyMatch(item -> item.msg.contains("what: 5") || item.msg.contains("what: 7"))) {
                break;
            }
        }
        // A fresh entry with the same url and folder gives the same apk path the task wrote, since
        // the file name comes from the url alone.
        DownloadEntry entry = DownloadEntry.builder().url(url).build();
        entry.dir = new File(app.getFilesDir(), "download").getPath();
        File apk = new File(entry.getApkPath());
        System.out.println("apk: " + apk + (apk.exists() ? ", " + apk.length() + " bytes" : " (none)"));
        // The installer intent, if there is one, is the next activity the app started.
        Intent install = shadowOf(app).getNextStartedActivity();
        System.out.println("installer started: " + (install == null ? "no"
                : install.getAction() + " " + install.getData() + " " + install.getType()));
        ShadowLog.getLogsForTag("InAppDownloadTask").forEach(item -> System.out.println("task: " + item.msg));
        ShadowLog.getLogsForTag("ReportHelper").forEach(item -> System.out.println("report: " + item.msg));
        service.destroy();
    }
}
