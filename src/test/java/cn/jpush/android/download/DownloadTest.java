/*
 * Drives the download flow end to end through the helper's start commands: ranged and plain
 * fetches, pause and resume, how a single part reports each kind of stop, cancel, failure, and the
 * queue that runs one download at a time and holds some until wifi connects.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DownloadTest extends DownloadTestBase {

    @Test
    public void rangedDownloadIsFetchedInPartsInstalledAndKept() throws Exception {
        String url = url("/app.apk");
        helper.onStartCommand(command("download_add", "m1", url, true, 0));
        assertInstalled("m1", url);
        // The ranged server gets one request per part, three in all.
        assertEquals(3, partRequests("/app.apk"));
        assertTrue(text(installRecords()).contains("\"message_id\":\"m1\""));
    }

    @Test
    public void serverIgnoringRangeIsFetchedInOnePart() throws Exception {
        String url = url("/plain.apk");
        helper.onStartCommand(command("download_add", "m1", url, true, 0));
        assertInstalled("m1", url);
        // A server that answers the one-byte probe with 200 leads to a single part.
        assertEquals(1, partRequests("/plain.apk"));
    }

    @Test
    public void pausedDownloadResumesFromTheWrittenBytes() throws Exception {
        String url = gate("/gated.apk");
        File part = new File(entryOf(url).getFilePath());
        helper.onStartCommand(command("download_add", "m1", url, true, 0));
        // Pauses only once the partial file starts with the first GATE bytes of the data, so the
        // first part has written its head.
        await("first part's head written", () -> part.length() >= GATE && Arrays.equals(
                Arrays.copyOf(data, GATE), Arrays.copyOf(Files.readAllBytes(part.toPath()), GATE)));
        helper.onStartCommand(command("download_pause", "m1", url, true, 0));
        release("/gated.apk");
        // One "user interrupt" log per part shows that all three parts stopped.
        await("parts stopped", () -> ShadowLog.getLogsForTag("InAppDownloadThread").stream()
                .filter(item -> item.msg.contains("user interrupt")).count() == 3);
        helper.onStartCommand(command("download_resume", "m1", url, true, 0));
        assertInstalled("m1", url);
        // The first part restarts from what it wrote up to its own end; with 300 bytes of data and
        // a GATE of 50 that would be bytes=50-99.
        assertTrue(requests.contains("/gated.apk bytes=" + GATE + "-" + (data.length / 3 - 1)));
    }

    @Test
    public void stoppedPartReportsHowItStoppedAndEnds() throws Exception {
        // Each way of stopping yields exactly one report, of its own kind.
        assertEquals("[paused]", stopPart("/gated-a.apk", true, ApkDownloadThread::pause));
        assertEquals("[error]", stopPart("/gated-b.apk", false, ApkDownloadThread::cancelByError));
        // the connection breaks after the cancel: no retry
        assertEquals("[cancelled]", stopPart("/drop.apk", true, ApkDownloadThread::cancel));
    }

    /**
     * runs one part of the gated path, stops it with {@code how} while it waits at the gate, and gives its reports
     */
    private String stopPart(String path, boolean ranged, Consumer<ApkDownloadThread> how) throws Exception {
        DownloadEntry entry = entryOf(gate(path));
        entry.rangeSupported = ranged;
        entry.resumeEnabled = ranged;
        new File(entry.dir).mkdirs();
        List<String> reports = Collections.synchronizedList(new ArrayList<>());
        // One part spans the whole file, with the flags above set so that it runs as ranged or
        // not.
        ApkDownloadThread part = new ApkDownloadThread(entry, 0, 0, data.length - 1, new ApkDownloadThread.DownloadListener() {
            public void onProgress(int index, int curLength, boolean allowAddStatusNum) {
            }

            public void onError(int index, String error) {
                reports.add("error");
            }

            public void onPaused(int index) {
                reports.add("paused");
            }

            public void onCancelled(int index) {
                reports.add("cancelled");
            }

            public void onCompleted(int index) {
                reports.add("completed");
            }

            public void onRetry(int index) {
                reports.add("retry");
            }
        });
        Thread thread = new Thread(part);
        thread.start();
        await(path + " head written", () -> new File(entry.getFilePath()).length() >= GATE);
        how.accept(part);
        release(path);
        // join waits at most 10 seconds, so a part that never stops leaves only the reports
        // collected so far.
        thread.join(10000);
        return reports.toString();
    }

    @Test
    public void cancelRemovesTheFileInstallsNothingAndStartsOneNext() throws Exception {
        String a = gate("/gated-a.apk");
        String b = gate("/gated-b.apk");
        String c = url("/app-c.apk");
        helper.onStartCommand(command("download_add", "a", a, true, 0));
        await("parts of a", () -> partRequests("/gated-a.apk") == 3);
        helper.onStartCommand(command("download_add", "b", b, true, 0));
        helper.onStartCommand(command("download_add", "c", c, true, 0));
        helper.onStartCommand(command("download_cancel", "a", a, true, 0));
        release("/gated-a.apk");
        // a ends with 7 once its gate is released.
        await("a cancelled", () -> logged("InAppDownloadTask", "what: 7, url: " + a));
        Thread.sleep(300);
        // c must not start while b runs, even though a has ended.
        assertFalse("c must wait while b runs", requested("/app-c.apk"));
        // The cancel removed a's partial file.
        assertFalse(new File(entryOf(a).getFilePath()).exists());
        release("/gated-b.apk");
        assertInstalled("b", b);
        assertInstalled("c", c);
        // After b and c, no further activity start is queued, so a never reached the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(entryOf(a).getApkPath()).exists());
    }

    @Test
    public void cancelOfAWaitingDownloadIsReported() throws Exception {
        String a = gate("/gated-a.apk");
        helper.onStartCommand(command("download_add", "a", a, true, 0));
        helper.onStartCommand(command("download_add", "b", url("/app-b.apk"), true, 0));
        helper.onStartCommand(command("download_cancel", "b", url("/app-b.apk"), true, 0));
        // Cancelling a download that never started is still reported.
        assertTrue(reported("b", 1243));
        release("/gated-a.apk");
        assertInstalled("a", a);
        assertFalse(requested("/app-b.apk"));

        // none runs: the others keep waiting
        helper.onStartCommand(command("download_add", "c", url("/app-c.apk"), true, 1));
        helper.onStartCommand(command("download_add", "d", url("/app-d.apk"), true, 1));
        helper.onStartCommand(command("download_cancel", "c", url("/app-c.apk"), true, 1));
        // After wifi connects, d runs even though c, cancelled while waiting, was ahead of it.
        helper.onConnectivityChanged(wifiConnected());
        assertInstalled("d", url("/app-d.apk"));
    }

    @Test
    public void laterDownloadWaitsForTheRunningOneOrForWifi() throws Exception {
        String a = gate("/gated-a.apk");
        String b = url("/app-b.apk");
        String c = url("/app-c.apk");
        helper.onStartCommand(command("download_add", "a", a, true, 0));
        helper.onStartCommand(command("download_add", "b", b, true, 0));
        await("parts of a", () -> partRequests("/gated-a.apk") == 3);
        // b waits while a runs.
        assertFalse(requested("/app-b.apk"));
        release("/gated-a.apk");
        assertInstalled("a", a);
        assertInstalled("b", b);

        helper.onStartCommand(command("download_add", "c", c, true, 1));
        Thread.sleep(200);
        // The last argument 1 holds c back until a wifi change.
        assertFalse(requested("/app-c.apk"));
        helper.onConnectivityChanged(wifiConnected());
        assertInstalled("c", c);
    }

    @Test
    public void failedDownloadEndsOnceWithoutInstallAndStartsTheNext() throws Exception {
        String b = url("/app-b.apk");
        String broken = url("/broken.apk");
        helper.onStartCommand(command("download_add", "b", b, true, 1));
        helper.onStartCommand(command("download_add", "missing", url("/missing.apk"), true, 0));
        helper.onStartCommand(command("download_add", "broken", broken, true, 0));
        assertInstalled("b", b);
        // Both failing urls end with 5.
        await("broken failed", () -> logged("InAppDownloadTask", "what: 5, url: " + broken));
        assertTrue(logged("InAppDownloadTask", "what: 5, url: " + url("/missing.apk")));
        Thread.sleep(100);
        // The end guard leaves exactly one "download ended" log for broken.
        assertEquals(1, ShadowLog.getLogsForTag("InAppDownloadTask").stream()
                .filter(item -> item.msg.contains("download ended") && item.msg.endsWith(broken)).count());
        // A failed end removes the partial file.
        assertFalse(new File(entryOf(broken).getFilePath()).exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Neither failure starts an installer or is reported with code 1255.
        assertFalse(reported("missing", 1255) || reported("broken", 1255));
    }
}
