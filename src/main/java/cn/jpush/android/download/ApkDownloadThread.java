/*
 * Downloads one byte range of a URL into a local file, or the whole body when the server does not
 * honour ranges, and reports each outcome through a listener. The worker runs execute(), which
 * loops over connection attempts until the part completes, fails or is stopped. Between attempts
 * it sleeps five seconds and allows five retries. The pause, resume, cancel and cancelByError
 * methods are called from other threads and only set volatile flags, which the read loops check
 * after every chunk. The status field records the last state the worker reached, and isDownloading
 * and isPaused read it.
 */
package cn.jpush.android.download;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.BaseTask;
import cn.jpush.android.util.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloadThread extends BaseTask {

    private static final String TAG = "InAppDownloadThread";

    private String url;
    /**
     * Passed back in every listener callback so the listener can tell which part of the download
     * is reporting.
     */
    private int index; // thread index
    /**
     * Together with endPos, forms an inclusive byte range sent as the HTTP Range header, so 0 and
     * 1023 request the first 1024 bytes.
     */
    private int startPos;
    private int endPos;
    private String filePath;
    private String apkName;
    private DownloadListener listener;
    /**
     * Range requests and seeking to curPos are used only when the entry reports both server range
     * support and resume being enabled.
     */
    private boolean resumable;

    /**
     * Written only by the worker thread and read by other threads through isDownloading and
     * isPaused.
     */
    private int status; // 3 downloading, 4 paused, 6 cancelled, 7 completed, 8 error
    /**
     * Checked by the worker between chunks; set by pause and cleared by resume from other threads.
     */
    private volatile boolean paused;
    private volatile boolean cancelled;
    private volatile boolean errored;
    /**
     * Captured when execute starts so that cancel and cancelByError can interrupt the worker's
     * sleeps.
     */
    private volatile Thread worker;

    interface DownloadListener {
        void onProgress(int index, int curLength, boolean allowAddStatusNum);

        void onError(int index, String error);

        void onPaused(int index);

        void onCancelled(int index);

        void onCompleted(int index);

        void onRetry(int index);
    }

    public ApkDownloadThread(DownloadEntry entry, int index, int startPos, int endPos,
                             DownloadListener listener) {
        taskName = "InAppDownloadThread";
        this.url = entry.url;
        this.index = index;
        this.startPos = startPos;
        this.endPos = endPos;
        this.apkName = entry.getApkName();
        this.filePath = entry.getFilePath();
        this.listener = listener;
        this.resumable = entry.rangeSupported && entry.resumeEnabled;
    }

    @Override
    public void execute() {
        worker = Thread.currentThread();
        int retryTime = 0;
        File file = null;
        // Absolute file offset of the next byte to write, kept across retries so a resumable
        // attempt continues where the last one stopped.
        int curPos = resumable ? startPos : 0;
        // Offset a failed non-resumable attempt had reached before the file was reset, used to
        // hold back progress counting on the next attempt.
        int lastRelativePos = 0;
        while (true) {
            RandomAccessFile randomAccessFile = null;
            InputStream inputStream = null;

            try {
                file = new File(filePath);
                status = 3;
                HttpURLConnection httpURLConnection = null;

                try {
                    Logger.d(TAG, "start downloadUrl: " + url);
                    URL url = new URL(this.url);
                    long seekPos;
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(15000);
                    httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    // For example, with startPos 1000 and endPos 1999, an attempt that failed
                    // after 300 bytes retries with "bytes=1300-1999" and seeks to 1300.
                    if (resumable) {
                        seekPos = curPos;
                        httpURLConnection.setRequestProperty("Range", "bytes=" + curPos + "-" + endPos);
                        Logger.v(TAG, "use range download, startPos: " + curPos + ", endPos: " + endPos);
                    } else {
                        seekPos = 0;
                    }

                    httpURLConnection.connect();
                    // Mode "rwd" makes every write of file content reach the storage device
                    // synchronously.
                    randomAccessFile = new RandomAccessFile(file, "rwd");
                    randomAccessFile.seek(seekPos);
                    int responseCode = httpURLConnection.getResponseCode();

                    // A 206 reply carries only the requested range, so writing continues at the
                    // offset set by the seek above.
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        byte[] bytes = new byte[1024 * 10];
                        inputStream = httpURLConnection.getInputStream();

                        int length;
                        // read runs before the flags are tested, so a chunk read just as a flag is
                        // set is dropped and length stays positive.
                        while ((length = inputStream.read(bytes)) != -1 && !paused
                                && !cancelled && !errored) {
                            randomAccessFile.write(bytes, 0, length);
                            curPos += length;
                            if (listener != null) {
                                listener.onProgress(index, length, true);
                            }
                        }

                        // loop left before the end of the stream: interrupted by a flag
                        if (length != -1) {
                            Logger.w(TAG, "user interrupt apk download task");
                            // A paused part keeps its bytes on disk; a cancelled or errored part
                            // deletes the whole file.
                            if (!paused) {
                                if (file.exists()) {
                                    file.delete();
                                }
                            }

                            if (listener != null) {
                                if (paused) {
                                    listener.onPaused(index);
                                } else if (errored) {
                                    listener.onError(index, "cancel manually by error");
                                } else {
                                    listener.onCancelled(index);
                                }
                            }
                            return;
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_OK)  {
                        byte[] bytes = new byte[1024 * 10];
                        inputStream = httpURLConnection.getInputStream();
                        if (resumable) { // the server ignored Range: the body is the whole file
                            randomAccessFile.seek(0);
                            curPos = 0;
                        }

                        int length;
                        while ((length = inputStream.read(bytes)) != -1 && !cancelled && !errored) {
                            randomAccessFile.write(bytes, 0, length);
                            curPos += length;

                            // After a non-resumable failure, progress is passed as not countable
                            // until the new run catches up: if the first run reached 4096 bytes,
                            // reads stop passing false once curPos is 4096 or more.
                            boolean allowAddStatusNum = false;
                            if (retryTime > 0) {
                                if (curPos >= lastRelativePos) {
                                    allowAddStatusNum = true;
                                }
                            } else {
                                allowAddStatusNum = true;
                            }

                            if (listener != null) {
                                listener.onProgress(index, length, allowAddStatusNum);
                            }

                            // In this branch a pause holds the connection open and polls every 30
                            // ms; cancel or error only ends the wait, and the read loop condition
                            // then exits.
                            while (paused) {
                                status = 4;
                                try {
                                    Thread.sleep(30);
                                    if (cancelled) {
                                        break;
                                    }
                                    if (errored) {
                                        break;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // loop left before the end of the stream: interrupted by a flag
                        if (length != -1) {
                            Logger.w(TAG, "user interrupt apk download task");
                            if (file.exists()) {
                                file.delete();
                            }

                            if (listener != null) {
                                if (errored) {
                                    listener.onError(index, "cancel manually by error");
                                } else {
                                    listener.onCancelled(index);
                                }
                            }
                            return;
                        }
                    } else {
                        Logger.w(TAG, "download with server error, code: " + responseCode);
                        status = 8;

                        if (listener != null) {
                            listener.onError(index, "server error:" + responseCode);
                        }
                        return;
                    }

                    // Reached when the stream ended normally, so this decides the final state from
                    // the flags, and completion is reported only when none is set.
                    if (paused) {
                        Logger.d(TAG, "download thread -> pause");
                        status = 4;
                        if (listener != null) {
                            listener.onPaused(index);
                        }
                    } else if (cancelled) {
                        Logger.d(TAG, "download thread -> cancel");
                        status = 6;
                        if (listener != null) {
                            listener.onCancelled(index);
                        }
                    } else if (errored) {
                        Logger.d(TAG, "download thread -> error");
                        status = 8;
                        if (listener != null) {
                            listener.onError(index, "cancel manually by error");
                        }
                    } else {
                        Logger.d(TAG, "download thread -> completed");
                        status = 7;
                        if (listener != null) {
                            listener.onCompleted(index);
                        }
                    }

                    return;
                } catch (Throwable throwable) {
                    Logger.w(TAG, "download apk, " + "url: " + url + " failed, " + throwable.getMessage());
                    // A non-resumable attempt cannot continue a partial file, so the file is
                    // removed and writing restarts at offset 0 on the next attempt.
                    if (!resumable && file.exists()) {
                        file.delete();
                        lastRelativePos = curPos;
                        curPos = 0;
                    }

                    // A failure while paused or cancelled is reported as that state and ends the
                    // task instead of retrying.
                    if (paused) {
                        Logger.w(TAG, "user pause download task");
                        status = 4;
                        if (listener != null) {
                            listener.onPaused(index);
                        }
                        return;
                    } else if (cancelled) {
                        Logger.w(TAG, "user cancel download task");
                        status = 6;
                        if (listener != null) {
                            listener.onCancelled(index);
                        }
                        return;
                    }
                } finally {
                    // Runs on every path, including the returns above, so the connection, stream
                    // and file handle are released before a retry opens new ones.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (inputStream != null) {
                        IOUtils.close(inputStream);
                    }
                    if (randomAccessFile != null) {
                        IOUtils.close(randomAccessFile);
                    }
                }
            } catch (Exception e) {
                // These handlers catch what escapes the inner handler, such as a failing File
                // construction or an error thrown while closing in the finally block.
                Logger.d(TAG, "http client execute error:" + e.getMessage());
            } catch (AssertionError e) {
                Logger.e(TAG, "Catch AssertionError to avoid http close crash - " + e.toString());
            }

            // retryTime counts retries already made, so at most six attempts run before onError
            // reports the failure with the count of 5.
            if (retryTime < 5) {
                retryTime += 1;

                try {
                    // An interrupt from cancel ends this sleep early; the next attempt then starts
                    // and its outcome is decided by the flags.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onRetry(index);
                }
            } else {
                Logger.w(TAG, "try times: " + retryTime + " download apk failed.");
                status = 8;
                if (listener != null) {
                    listener.onError(index, "try " + retryTime + " times steal failed");
                }
                break;
            }
        }
    }

    /**
     * Only sets the flag; the worker notices it after its current read and reports onPaused or
     * waits, depending on the response code.
     */
    public void pause() {
        Logger.d(TAG, "[pause], index: " + index);
        paused = true;
    }

    public void resume() {
        Logger.d(TAG, "[resume], index: " + index);
        paused = false;
    }

    /**
     * The interrupt only affects the worker while it sleeps; a blocking read ends only when it
     * returns and the loop checks the flag.
     */
    public void cancel() {
        Logger.d(TAG, "[cancel], index: " + index);
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    public boolean isDownloading() {
        return status == 3;
    }

    public boolean isPaused() {
        return status == 4;
    }

    /**
     * Works like cancel, but the listener receives onError with a fixed message instead of
     * onCancelled.
     */
    public void cancelByError() {
        Logger.d(TAG, "[cancelByError], index: " + index);
        errored = true;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
