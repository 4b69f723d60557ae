/*
 * Gives each Robolectric download test a freshly reset helper and a local HTTP server that replays
 * one fixed random payload. It also gives subclasses helpers to build commands, wait for logged
 * reports and check an install. The server's handler records every request as "path range" in
 * requests, which partRequests and requested read back. The gates map is shared by gate(),
 * release() and serve, so a test can hold a part mid-transfer. tearDown opens every gate before
 * stopping the server. Downloads run on other threads, so checks are polled through await.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A fresh helper and app for each test, and an HTTP server on 127.0.0.1 that serves {@link #data}:
 * paths under /plain ignore Range, /missing answers 404, /broken answers 404 to all parts but the
 * first, a gated path stops after {@link #GATE}
 * bytes of each part until it is released (and then, under /drop, breaks the connection).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {

    /**
     * Bytes a gated response sends before it blocks; with 90000 bytes of data, 89000 follow on
     * release.
     */
    static final int GATE = 1000;

    /**
     * Filled from a fixed seed in setUp, so every run serves the same bytes, which assertInstalled
     * compares with the apk byte for byte.
     */
    final byte[] data = new byte[90000];
    /**
     * Server threads add to this while the test thread reads it. Stream reads take the list's lock
     * explicitly, because iteration is not covered by the synchronized wrapper.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>()); // "path range"
    /**
     * Keyed by the exact request path; each latch is opened once, by release or by tearDown.
     */
    final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();
    Application app;
    InAppDownloadServiceHelper helper;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartHelper();
        new Random(7).nextBytes(data);
        // Port 0 lets the system pick a free port, and url() reads the bound one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each exchange its own thread, so a handler held at a gate does not
        // stop other parts from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * a new helper, as after the app's restart
     */
    void restartHelper() throws Exception {
        // Clearing both singletons makes the next getInstance build a new helper, which
        // InstallTest relies on to read the records file back.
        for (Class<?> cls : new Class<?>[] {InAppDownloadServiceHelper.class, DownloadScheduler.class}) {
            Field instance = cls.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps the files folder of the first app it served; each test's app has its own
        Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        helper = InAppDownloadServiceHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        // Opening every gate lets handlers still waiting in serve finish now, instead of each
        // waiting out its 10 seconds.
        for (CountDownLatch gate : gates.values()) {
            gate.countDown();
        }
        server.stop(0);
    }

    /**
     * Parses "bytes=a-b" or "bytes=a-". For example, "bytes=30000-" gives from 30000 and to 89999,
     * Content-Range "bytes 30000-89999/90000", and a 206 with 60000 bytes. Under /plain the header
     * is ignored and a 200 with all 90000 bytes is sent.
     */
    private void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Logged before any check, so 404 answers are counted too; a request with no Range is
        // logged as "path null".
        requests.add(path + " " + range);
        boolean drop = path.startsWith("/drop");
        try {
            int from = 0;
            int to = data.length - 1;
            boolean partial = range != null && !path.startsWith("/plain");
            if (partial) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : to;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            // Under /broken only a part starting at byte 0 is served; any later part gets 404.
            if (path.startsWith("/missing") || (path.startsWith("/broken") && from > 0)) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Length 0 selects chunked encoding, so a /drop response cut off early looks broken to
            // the client rather than complete.
            exchange.sendResponseHeaders(partial ? 206 : 200, drop ? 0 : to - from + 1); // /drop: chunked
            OutputStream out = exchange.getResponseBody();
            CountDownLatch gate = gates.get(path);
            // The length probe "bytes=0-0" has to equal from, so it is never held; head 0 then
            // writes nothing on the next line.
            int head = gate != null && to > from ? GATE : 0;
            out.write(data, from, head);
            // Flushing puts the head bytes on the wire while the handler waits.
            out.flush();
            if (head > 0) {
                // If the gate is never released, the wait still ends after 10 seconds and the rest
                // is sent.
                gate.await(10, TimeUnit.SECONDS);
            }
            if (drop) {
                // This exception is outside the catch, which covers only IOException and
                // InterruptedException, so it leaves the handler.
                throw new IllegalStateException("dropped"); // the server closes it before the last chunk
            }
            out.write(data, from + head, to - from + 1 - head);
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            // A /drop exchange is not closed here, since closing would write the final chunk and
            // make the body look whole.
            if (!drop) {
                exchange.close();
            }
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Must be called before the request arrives, because serve looks up the latch when it starts
     * the response.
     */
    String gate(String path) {
        gates.put(path, new CountDownLatch(1));
        return url(path);
    }

    void release(String path) {
        gates.get(path).countDown();
    }

    /**
     * requests for the path's parts, the length probe left out
     */
    int partRequests(String path) {
        synchronized (requests) {
            // Only the "=0-0" probe is left out; requests without a Range header count as parts.
            return (int) requests.stream().filter(r -> r.startsWith(path + " ") && !r.endsWith("=0-0")).count();
        }
    }

    /**
     * Tests pass status 1 for a download that waits until a Wi-Fi broadcast arrives, and 0 for one
     * that starts at once.
     */
    static Bundle command(String action, String messageId, String url, boolean useRange, int status) {
        Bundle bundle = new Bundle();
        bundle.putString("download_action", action);
        bundle.putString("message_id", messageId);
        bundle.putString("download_url", url);
        bundle.putString("app_name", "App " + messageId);
        bundle.putString("app_pkg_name", "com.example." + messageId);
        bundle.putBoolean("use_range", useRange);
        bundle.putBoolean("swipe_cancel", true);
        bundle.putInt("download_status", status);
        return bundle;
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Matches by substring against lines logged under the ReportHelper tag.
     */
    static boolean reported(String messageId, int code) {
        return logged("ReportHelper", "messageId: " + messageId + ", code: " + code);
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        // Checks the condition every 20 ms and fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.met(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    /**
     * Tests use it to find the apk path the download is expected to write under files/download.
     */
    DownloadEntry entryOf(String url) {
        DownloadEntry entry = DownloadEntry.builder().url(url).build();
        entry.dir = new File(app.getFilesDir(), "download").getPath();
        return entry;
    }

    /**
     * The install records file, which InstallTest reads and rewrites as JSON.
     */
    File installRecords() {
        return new File(app.getFilesDir(), "pkg.cfg.cache");
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    boolean requested(String path) {
        synchronized (requests) {
            return requests.stream().anyMatch(r -> r.startsWith(path + " "));
        }
    }

    static Intent wifiConnected() {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Arguments: detailed state, Wi-Fi type, subtype 0, available, state.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return intent;
    }

    /**
     * the download's apk holds the served bytes, the installer was started for it, 1255 was reported
     */
    void assertInstalled(String messageId, String url) throws Exception {
        // Waits for report 1255 first because the download finishes on another thread. The
        // "content" scheme checked below means the installer is given a FileProvider URI.
        await("report 1255 of " + messageId, () -> reported(messageId, 1255));
        assertArrayEquals(data, Files.readAllBytes(new File(entryOf(url).getApkPath()).toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
