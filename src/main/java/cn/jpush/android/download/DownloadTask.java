/*
 * Runs one apk download from probe to end: start posts state 3 and hands prepare to a shared pool,
 * and prepare learns the length with a one-byte request, splits the file into byte spans and
 * launches one ApkDownloadThread per span. Each part reports through the listener methods, which
 * clear its slot and call launch or checkEnd; checkEnd ends the task once no part runs and every
 * part has finished, or the task failed or was cancelled. The arrays and flags are only changed
 * under the task's monitor.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One apk download, split into ranged parts when the server and the entry allow it.
 * Posts 3 on a change of state or progress, then exactly one end message:
 * 4 completed, 5 failed, 7 cancelled, 9 the apk was already there.
 */
public class DownloadTask implements ApkDownloadThread.DownloadListener {

    private static final String TAG = "InAppDownloadTask";
    private static final int MAX_PARTS = 3;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final DownloadEntry entry;
    private final Handler handler;

    /**
     * Empty until prepare sizes it, so pause, resume or cancel before then touch no part.
     */
    private ApkDownloadThread[] parts = new ApkDownloadThread[0]; // null: part not running
    /**
     * starts and ends hold each part's inclusive byte span and done the bytes it has written, so a
     * relaunch resumes at starts[i] + done[i].
     */
    private int[] starts;
    private int[] ends;
    private int[] done;
    private boolean[] finished;
    private int total;
    private int downloaded;
    private boolean prepared;
    private boolean paused;
    private boolean cancelled;
    private boolean failed;
    /**
     * Set by the first end call, after which end does nothing, so only one end message goes out.
     */
    private boolean ended;

    public DownloadTask(Context context, DownloadEntry entry, Handler handler) {
        this.entry = entry;
        this.handler = handler;
        if (TextUtils.isEmpty(entry.dir)) {
            entry.dir = new File(context.getFilesDir(), "download").getAbsolutePath();
        }
    }

    public void start() {
        entry.status = 3;
        post(3);
        EXECUTOR.execute(this::prepare);
    }

    public synchronized void pause() {
        paused = true;
        entry.status = 4;
        for (ApkDownloadThread part : parts) {
            if (part != null) {
                part.pause();
            }
        }
        post(3);
    }

    public synchronized void resume() {
        paused = false;
        entry.status = 3;
        for (ApkDownloadThread part : parts) {
            if (part != null) {
                part.resume();
            }
        }
        launch();
        post(3);
    }

    public synchronized void cancel() {
        cancelled = true;
        // Once prepared, a task whose parts all stopped for a pause gets no further report, so
        // checkEnd ends it here; before that, the launch at the end of prepare ends it.
        if (prepared) {
            checkEnd();
        }
        for (ApkDownloadThread part : parts) {
            if (part != null) {
                part.cancel();
            }
        }
    }

    private void prepare() {
        if (new File(entry.getApkPath()).exists()) {
            Logger.d(TAG, "apk already downloaded, path: " + entry.getApkPath());
            synchronized (this) {
                end(9);
            }
            return;
        }
        int length;
        HttpURLConnection connection = null;
        try {
            new File(entry.dir).mkdirs();
            new File(entry.getFilePath()).delete();
            connection = (HttpURLConnection) new URL(entry.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only byte 0 is asked for: a 206 shows the server honours ranges, and Content-Range
            // carries the total after the slash, e.g. "bytes 0-0/3000" gives 3000; a 200 sends the
            // whole body, whose Content-Length is used instead.
            connection.setRequestProperty("Range", "bytes=0-0");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String range = connection.getHeaderField("Content-Range"); // bytes 0-0/length
                length = Integer.parseInt(range.substring(range.lastIndexOf('/') + 1).trim());
            } else if (code == HttpURLConnection.HTTP_OK) {
                length = connection.getContentLength();
            } else {
                throw new IOException("server error:" + code);
            }
            entry.rangeSupported = code == HttpURLConnection.HTTP_PARTIAL;
        } catch (Throwable e) {
            Logger.w(TAG, "get apk length failed, url: " + entry.url + ", " + e.getMessage());
            synchronized (this) {
                end(5);
            }
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        synchronized (this) {
            total = length;
            // Several parts only with range support and resumeEnabled; taking the min with length
            // keeps each part at least one byte long.
            int count = entry.rangeSupported && entry.resumeEnabled ? Math.min(MAX_PARTS, length) : 1;
            Logger.d(TAG, "apk length: " + length + ", range supported: " + entry.rangeSupported + ", parts: " + count);
            parts = new ApkDownloadThread[count];
            starts = new int[count];
            ends = new int[count];
            done = new int[count];
            finished = new boolean[count];
            for (int i = 0; i < count; i++) {
                starts[i] = i * (length / count);
                // Each span is length / count bytes and the last one takes the remainder: length
                // 10 in 3 parts gives 0-2, 3-5 and 6-9.
                ends[i] = i == count - 1 ? length - 1 : (i + 1) * (length / count) - 1;
            }
            prepared = true;
            launch();
        }
    }

    /**
     * starts each part that is neither running nor finished, from its last byte
     */
    private void launch() {
        if (prepared && !paused && !cancelled && !failed) {
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] == null && !finished[i]) {
                    parts[i] = new ApkDownloadThread(entry, i, starts[i] + done[i], ends[i], this);
                    EXECUTOR.execute(parts[i]);
                }
            }
        }
        // Runs even when nothing was started, so a cancel or failure that came first still ends
        // the task.
        checkEnd();
    }

    private void checkEnd() {
        for (int i = 0; i < parts.length; i++) {
            // A stopped, unfinished part keeps the task waiting only while it has neither failed
            // nor been cancelled.
            if (parts[i] != null || (!finished[i] && !failed && !cancelled)) {
                return; // running, or paused
            }
        }
        if (failed) {
            end(5);
        } else if (cancelled) {
            end(7);
        } else if (new File(entry.getFilePath()).renameTo(new File(entry.getApkPath()))) {
            end(4);
        } else {
            Logger.w(TAG, "move downloaded apk failed, path: " + entry.getFilePath());
            end(5);
        }
    }

    private void end(int what) {
        if (ended) {
            return;
        }
        ended = true;
        Logger.d(TAG, "download ended, what: " + what + ", url: " + entry.url);
        // 5 gives status 8, 7 gives 6, and 4 or 9 give 7.
        entry.status = what == 5 ? 8 : what == 7 ? 6 : 7;
        if (what == 5 || what == 7) {
            new File(entry.getFilePath()).delete();
        }
        post(what);
    }

    private void post(int what) {
        handler.obtainMessage(what, entry).sendToTarget();
    }

    @Override
    public synchronized void onProgress(int index, int curLength, boolean allowAddStatusNum) {
        if (!allowAddStatusNum) {
            return;
        }
        done[index] += curLength;
        downloaded += curLength;
        // The product is computed in long so it cannot overflow an int: 1500 of 3000 bytes gives
        // 50, and only a change of the whole percent is posted.
        int progress = total > 0 ? (int) (downloaded * 100L / total) : 0;
        if (progress != entry.progress) {
            entry.progress = progress;
            post(3);
        }
    }

    @Override
    public synchronized void onError(int index, String error) {
        Logger.w(TAG, "part " + index + " failed, " + error);
        parts[index] = null;
        // Only the first error sets failed and stops the other parts; as each of them reports and
        // clears its slot, the last report lets checkEnd end the task with 5.
        if (!failed && !cancelled) {
            failed = true;
            for (ApkDownloadThread part : parts) {
                if (part != null) {
                    part.cancelByError();
                }
            }
        }
        checkEnd();
    }

    @Override
    public synchronized void onPaused(int index) {
        // the part has ended: unless it had its last byte, resume starts it again
        parts[index] = null;
        // Writing past the end byte means the part was complete: start 3, done 3 and end 5 give 6
        // > 5.
        if (total > 0 && starts[index] + done[index] > ends[index]) {
            finished[index] = true;
        } else if (!entry.rangeSupported || !entry.resumeEnabled) {
            downloaded -= done[index]; // its file was dropped: it starts again from 0
            done[index] = 0;
        }
        launch();
    }

    @Override
    public synchronized void onCancelled(int index) {
        // a part that was resumed as it stopped for the pause ends here too: it starts again
        parts[index] = null;
        launch();
    }

    @Override
    public synchronized void onCompleted(int index) {
        parts[index] = null;
        finished[index] = true;
        checkEnd();
    }

    @Override
    public void onRetry(int index) {
        Logger.d(TAG, "part " + index + " retry, url: " + entry.url);
    }
}
