/*
 * Keeps a single process-wide download manager that runs at most one APK download at a time,
 * queues the rest, and tracks launched installs so a later package-installed event can be
 * reported. Commands arrive as Bundles through onStartCommand and are sent to add, pause, resume
 * or cancel. DownloadTask objects get the shared handler, and its handleMessage either starts an
 * install or frees the active slot, then calls DownloadScheduler. Install records live in pkgInfo,
 * keyed by the MD5 of the package name, and are rewritten to the "pkg.cfg.cache" file after each
 * change. The public entry points and the handler's install/finish steps are synchronized on this
 * instance.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.report.ErrorReporter;
import cn.jpush.android.util.FileUtils;
import cn.jpush.android.util.IOUtils;
import cn.jpush.android.util.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class InAppDownloadServiceHelper {
    /**
     * Volatile so that double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private volatile static InAppDownloadServiceHelper sInstance;

    /**
     * Active tasks keyed by download URL; with the limit in addDownload it holds at most one task
     * when entries arrive through addDownload.
     */
    private HashMap<String, DownloadTask> downloadTasks;
    private Context context;
    private Handler handler;
    /**
     * FIFO of entries waiting for the active slot; contains/remove here rely on
     * DownloadEntry.equals, since each command parses a fresh entry object.
     */
    private LinkedBlockingQueue<DownloadEntry> waitingQueue;
    /**
     * Install records keyed by MD5(pkgName); insertion order is kept, and the map is read back
     * from disk in the constructor.
     */
    private LinkedHashMap<String, DownloadEntry> pkgInfo;

    private InAppDownloadServiceHelper(Context context) {
        this.context = context;
        downloadTasks = new HashMap<>();
        waitingQueue = new LinkedBlockingQueue<>();
        // Loaded before the handler exists, so an install event seen right after construction can
        // already match earlier records.
        pkgInfo = loadInstallPkgs(context);

        try {
            HandlerThread thread = new HandlerThread("jg_thread_data_watcher");
            thread.start();
            // Falls back to the main looper if the worker thread gives no looper, so a handler
            // always exists.
            handler = new DownloadHandler(thread.getLooper() == null ? Looper.getMainLooper() : thread.getLooper());
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "create handler failed,error: " + e.getMessage());
            // Any failure creating the worker thread also ends on the main looper, so task
            // messages are then handled on the UI thread.
            handler = new DownloadHandler(Looper.getMainLooper());
        }
    }

    /**
     * Returns null unless both message_id and download_url are non-empty; absent booleans read as
     * false and absent status as 0, as Bundle defaults do, so a missing status never means
     * "queued".
     */
    public static DownloadEntry parseDownloadEntry(Context context, Bundle bundle) {
        DownloadEntry result = null;

        if (bundle != null) {
            try {
                String messageId = bundle.getString("message_id");
                String name = bundle.getString("app_name");
                String icon = bundle.getString("app_icon");
                String pkgName = bundle.getString("app_pkg_name");
                String url = bundle.getString("download_url");
                boolean swipeCancel = bundle.getBoolean("swipe_cancel");
                boolean useRange = bundle.getBoolean("use_range");
                int status = bundle.getInt("download_status");
                if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(url)) {
                    result = DownloadEntry.builder().messageId(messageId)
                            .icon(icon).name(name).url(url).pkgName(pkgName)
                            .useRange(useRange).status(status).swipeCancel(swipeCancel).build();
                    Logger.d("InAppDownloadServiceHelper", "get Intent: parse download entry success: " + result.toJson());
                }
            } catch (Throwable e) {
                Logger.w("InAppDownloadServiceHelper", "parse download entry from bundle failed, " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Double-checked lazy singleton; the context from the first call is the one kept for the life
     * of the process.
     */
    public static InAppDownloadServiceHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (InAppDownloadServiceHelper.class) {
                if (sInstance == null) {
                    sInstance = new InAppDownloadServiceHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Starts the head of the queue only when no task is active; otherwise the waiting entry stays
     * queued.
     */
    private void startNextWaiting() {
        if (downloadTasks.size() == 0) {
            DownloadEntry entry = waitingQueue.poll();
            if (entry != null) {
                Logger.d("InAppDownloadServiceHelper", "start wait task, url: " + entry.url);
                startDownloadTask(entry);
            }
        }
    }

    /**
     * Synchronized because it runs on the handler thread while commands run on the caller's
     * thread, and both touch pkgInfo.
     */
    private synchronized void installApk(Context context, DownloadEntry entry) {
        boolean installStarted = false;
        String messageId = "";
        if (context != null && entry != null) {
            try {
                messageId = entry.messageId;

                // Expires stale install records before adding a new one, so the map and cache file
                // do not keep growing.
                checkTimeoutInstallTasks();

                File file = new File(entry.getApkPath());
                Logger.d("InAppDownloadServiceHelper", "start install apk, path: " + file.getAbsolutePath());
                installStarted = InstallApkUtils.install(context, file.getAbsolutePath());
                // Only a launched installer gets an install time and a record; a failed launch
                // leaves pkgInfo untouched.
                if (installStarted) {
                    entry.installTime = System.currentTimeMillis();
                    // Keyed by MD5 of the package name so onApkInstalled can find the record from
                    // the installed package's name alone.
                    String md5 = Md5Utils.md5(entry.pkgName);
                    if (!TextUtils.isEmpty(md5)) {
                        pkgInfo.put(md5, entry);
                        persistInstallPkgs(context, pkgInfo);
                    }
                }
            } catch (Throwable e) {
                Logger.w("InAppDownloadServiceHelper", "install apk error, " + e.getMessage());
            }
        }

        // An empty messageId means the entry or context was null, so nothing is reported;
        // otherwise 1255 is sent when the installer was launched and 1246 when it was not or
        // threw.
        if (!TextUtils.isEmpty(messageId)) {
            ReportHelper.report(messageId, installStarted ? 1255 : 1246, this.context);
        }
    }

    /**
     * Rewrites the whole map as one JSON object, MD5 key to the entry's JSON, so the file always
     * mirrors pkgInfo; failures are only logged.
     */
    private static void persistInstallPkgs(Context context, LinkedHashMap<String, DownloadEntry> info) {
        try {
            File cfg = FileUtils.getFile(context, "pkg.cfg.cache");
            if (cfg != null) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, DownloadEntry> item : info.entrySet()) {
                    DownloadEntry entry = item.getValue();
                    jsonObject.put(item.getKey(), new JSONObject(entry.toJson()));
                }
                Logger.d("InAppDownloadServiceHelper", "[saveInstallPkgInfo] install-pkg config info: " + jsonObject.toString());
                FileUtils.writeString(cfg.getAbsolutePath(), jsonObject.toString());
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "save install-pkg config to file failed. error: " + e.getMessage());
        }
    }

    /**
     * Frees the slot of a finished task and starts the next queued one; true tells the handler to
     * schedule the finished entry, false to let DownloadScheduler pick the next.
     */
    private synchronized boolean onTaskFinished(DownloadEntry entry) {
        if (downloadTasks.remove(entry.url) == null) {
            return false; // cancelled: cancelDownload started the next one
        }
        // Polls even when the queue is empty; with nothing waiting, startNext is false and the
        // slot stays empty.
        DownloadEntry next = waitingQueue.poll();
        boolean startNext = next != null;
        if (startNext) {
            startDownloadTask(next);
        }
        return startNext;
    }

    /**
     * Rebuilds the install records from the cache file; a missing file, or a parse error, yields
     * the entries read so far or an empty map, never an exception.
     */
    private static LinkedHashMap<String, DownloadEntry> loadInstallPkgs(Context context) {
        LinkedHashMap<String, DownloadEntry> result = new LinkedHashMap<>();

        if (context == null) {
            Logger.w("InAppDownloadServiceHelper", "unexcepted , context is null");
            return result;
        }

        FileInputStream inputStream = null;
        String cfg = "";
        try {
            File cnf = FileUtils.getFile(context, "pkg.cfg.cache");
            if (cnf != null && cnf.exists()) {
                inputStream = new FileInputStream(cnf);
                byte[] content = IOUtils.readBytes(inputStream);
                JSONObject json = new JSONObject(new String(content));

                // The stored key is ignored and recomputed from pkgName, so entries with no usable
                // package name are dropped on reload.
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject item = json.getJSONObject(key);
                    DownloadEntry entry = DownloadEntry.fromJson(item.toString());
                    if (entry != null) {
                        String md5 = Md5Utils.md5(entry.pkgName);
                        if (!TextUtils.isEmpty(md5)) {
                            result.put(md5, entry);
                            // cfg only collects the entries' JSON for the log line below.
                            cfg += entry.toJson();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "load install package info error:" + e.getMessage());
        } finally {
            IOUtils.close(inputStream);
        }

        Logger.d("InAppDownloadServiceHelper", "read pkg-info config: " + cfg);
        return result;
    }

    /**
     * Drops every record whose install time is more than 600000 ms (10 minutes) old, reports 1246
     * for each, and saves once only if something was removed.
     */
    private void checkTimeoutInstallTasks() {
        try {
            Iterator<Map.Entry<String, DownloadEntry>> iterator = pkgInfo.entrySet().iterator();
            boolean hasRemove = false;
            while (iterator.hasNext()) {
                Map.Entry<String, DownloadEntry> mapping = iterator.next();
                DownloadEntry entry = mapping.getValue();
                if (entry != null) {
                    long now = System.currentTimeMillis();
                    // Example: installTime 1,000,000 and now 1,700,000 gives 700,000 > 600,000, so
                    // the record is removed; at now 1,500,000 it stays.
                    if (now - entry.installTime > 600000) {
                        iterator.remove();
                        // Reported for each expired record, before the single save below.
                        ReportHelper.report(entry.messageId, 1246, context);

                        hasRemove = true;
                    }
                }
            }
            if (hasRemove) {
                persistInstallPkgs(context, pkgInfo);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "check timeout install task failed, " + e.getMessage());
        }
    }

    /*----------------------------------------------------------------
     *           download options start here.
     *----------------------------------------------------------------*/

    private void cancelDownload(DownloadEntry entry) {
        // Cancels the active task with this URL and frees the slot, or, if the entry is only
        // queued, removes it and reports 1243.
        try {
            if (null != entry) {
                DownloadTask task = downloadTasks.remove(entry.url);
                if (null != task) {
                    task.cancel();
                    // Fills the freed slot at once, which is why onTaskFinished later finds no
                    // task for this URL.
                    startNextWaiting();

                    Logger.d("InAppDownloadServiceHelper", "[cancelDownload]***Task Size:" + downloadTasks.size() + "***Waiting Queue:" + waitingQueue.size());
                } else {
                    // Removes only the first equal entry; the loop below removes any further
                    // copies, but only when no task is active.
                    waitingQueue.remove(entry);
                    entry.status = 6;

                    if (downloadTasks.size() == 0) {
                        Iterator<DownloadEntry> iterator = waitingQueue.iterator();
                        while (iterator.hasNext()) {
                            if (entry.equals(iterator.next())) {
                                iterator.remove();
                            }
                        }
                    }
                    Logger.d("InAppDownloadServiceHelper", "[cancelDownload]***Task Size:" + downloadTasks.size() + "***Waiting Queue:" + waitingQueue.size());
                    // Reported only on the queued path; the active path leaves reporting to the
                    // task being cancelled.
                    ReportHelper.report(entry.messageId, 1243, context);
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "cancel download failed, " + e.getMessage());
        }
    }

    /**
     * Resumes a live task in place; otherwise the entry goes through addDownload, so the duplicate
     * check and the single-slot limit still apply.
     */
    private void resumeDownload(DownloadEntry entry) {
        DownloadTask task = downloadTasks.get(entry.url);
        if (task != null) {
            task.resume();
        } else {
            addDownload(entry);
        }
    }

    /**
     * A live task is paused in place; a queued entry is just taken out of the queue, so resuming
     * it later re-adds it.
     */
    private void pauseDownload(DownloadEntry entry) {
        DownloadTask task = downloadTasks.get(entry.url);
        if (task != null) {
            task.pause();
        } else {
            waitingQueue.remove(entry);
            entry.status = 4;
        }
    }

    /**
     * Ignores URLs already active or queued; otherwise starts the entry at once or queues it.
     */
    private void addDownload(DownloadEntry entry) {
        try {
            if (!isDuplicateTask(entry)) {
                int maxDownloadingTask = 1;
                // Starts at once only when the slot is free and the entry is not already marked 1;
                // an entry arriving with status 1 is always queued, even with no active task.
                if (downloadTasks.size() < maxDownloadingTask && entry.status != 1) {
                    startDownloadTask(entry);
                } else {
                    waitingQueue.offer(entry);
                    // Status 1 marks a queued entry and sends it back to the queue if it is
                    // re-added.
                    entry.status = 1;
                    Logger.d("InAppDownloadServiceHelper", "task numb more max numb, new task wait to download, waitQueueSize: " + waitingQueue.size());
                }
                // Notifies DownloadScheduler for both started and queued entries while no more
                // than one task is active.
                if (downloadTasks.size() <= maxDownloadingTask) {
                    DownloadScheduler.getInstance(context).schedule(entry);
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "add download to task queue error, " + e.getMessage());
        }
    }

    /**
     * The task is registered in the map before start(), so a message it posts at once still finds
     * it in onTaskFinished.
     */
    private void startDownloadTask(DownloadEntry entry) {
        DownloadTask task = new DownloadTask(context, entry, handler);
        downloadTasks.put(entry.url, task);
        task.start();
    }

    /**
     * An entry is a duplicate if its URL is active or an equal entry is queued; the two checks use
     * different matching.
     */
    private boolean isDuplicateTask(DownloadEntry entry) {
        DownloadTask downloadTask = downloadTasks.get(entry.url);
        if (downloadTask != null) {
            Logger.d("InAppDownloadServiceHelper", "download task find the downloadUrl: " + entry.url);
            return true;
        }
        if (waitingQueue.contains(entry)) {
            Logger.w("InAppDownloadServiceHelper", "download queue find the same download task, url: " + entry.url);
            return true;
        }

        return false;
    }

    /*----------------------------------------------------------------
     *           public invoke start here.
     *----------------------------------------------------------------*/

    public synchronized void onConnectivityChanged(Intent intent) {
        try {
            // Only connectivity broadcasts with an available network go on; errors are logged, not
            // thrown.
            if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            // Reads the NetworkInfo extra directly from the broadcast rather than querying
            // ConnectivityManager.
            NetworkInfo info = intent.getParcelableExtra("networkInfo");
            if (null == info || !info.isAvailable()) {
                Logger.d("InAppDownloadServiceHelper", "no network connect");
                return;
            }

            int type = info.getType();
            Logger.d("InAppDownloadServiceHelper", "connect change, " + type + "--" + info.getTypeName());
            // Only Wi-Fi restarts the queue, and then only when no task is active (see
            // startNextWaiting).
            if (type == ConnectivityManager.TYPE_WIFI) {
                startNextWaiting();
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "network state listen error, " + e.getMessage());
        }
    }

    /**
     * Dispatches a command bundle by its download_action value; unknown actions are ignored.
     */
    public synchronized void onStartCommand(Bundle param) {
        if (null != param) {
            String action = "";
            try {
                action = param.getString("download_action");
                DownloadEntry entry = parseDownloadEntry(context, param);
                // A missing action or unparsable entry stops the command; the error is reported
                // only when a message id was parsed.
                if (entry == null || action == null) {
                    Logger.w("InAppDownloadServiceHelper", "start command occur null, action: " + action + ", entry: " + entry);
                    if (entry != null) {
                        ErrorReporter.report(context, "startCommand", entry.messageId);
                    }
                } else {
                    switch (action) {
                        case "download_add":
                            addDownload(entry);
                            break;
                        case "download_pause":
                            pauseDownload(entry);
                            break;
                        case "download_resume":
                            resumeDownload(entry);
                            break;
                        case "download_cancel":
                            cancelDownload(entry);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                Logger.w("InAppDownloadServiceHelper", "[startCommand] service handle action failed, " + e.getMessage());
            }
        } else {
            Logger.w("InAppDownloadServiceHelper", "[startCommand] bundle is null");
        }
    }

    /**
     * Matches an installed package against the records by MD5 of its name and, within 10 minutes
     * of the install launch, reports 1247, drops the record, deletes the cached APK and saves.
     */
    public synchronized void onApkInstalled(String installPkgName) {
        try {
            if (!TextUtils.isEmpty(installPkgName)) {
                String md5 = Md5Utils.md5(installPkgName);
                if (TextUtils.isEmpty(md5)) {
                    Logger.w("InAppDownloadServiceHelper", "packageName md5 is null, pkgName: " + installPkgName);
                    return;
                }

                DownloadEntry entry = pkgInfo.get(md5);
                if (entry != null) {
                    String messageId = entry.messageId;
                    long installTime = entry.installTime;
                    Logger.d("InAppDownloadServiceHelper", "new apk installed, installPkgName: " + installPkgName
                            + ", messageId: " + messageId);

                    // A late match leaves the record in place; checkTimeoutInstallTasks removes it
                    // on the next install.
                    if ((System.currentTimeMillis() - installTime) <= 10 * 60 * 1000) {
                        ReportHelper.report(messageId, 1247, context);
                        pkgInfo.remove(md5);
                        String cachedPath = entry.getApkPath();
                        if (!TextUtils.isEmpty(cachedPath) && new File(cachedPath).exists()) {
                            new File(cachedPath).delete();
                            Logger.d("InAppDownloadServiceHelper", "p: " + installPkgName
                                    + " installed, d cache, path: " + cachedPath);
                        }
                        // Saved after the file delete so the cache reflects the removed record.
                        persistInstallPkgs(context, pkgInfo);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "[onApkInstalledCallback] install apk packageName: " + installPkgName + " success, report failed, " + e.getMessage());
        }
    }

    /**
     * Stores a record with only messageId and pkgName, so a later install of that package can be
     * matched by onApkInstalled.
     */
    public synchronized void saveInstallPkgInfo(String messageId, String pkgName) {
        try {
            Logger.d("InAppDownloadServiceHelper", "save install package info, messageId: " + messageId + ", pkgName: " + pkgName);
            DownloadEntry entry = new DownloadEntry();
            entry.messageId = messageId;
            entry.pkgName = pkgName; // read back on reload
            String md5PkgName = Md5Utils.md5(pkgName);
            if (!TextUtils.isEmpty(md5PkgName)) {
                pkgInfo.put(md5PkgName, entry);
                persistInstallPkgs(context, pkgInfo);
            }
        } catch (Throwable e) {
            Logger.w("InAppDownloadServiceHelper", "[saveInstallPkgInfo] failed, err: " + e.getMessage());
        }
    }

    /**
     * Receives messages from DownloadTask objects on the handler's looper; msg.obj must be the
     * DownloadEntry of the sending task.
     */
    class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                DownloadEntry entry = (DownloadEntry) msg.obj;
                // Starts true so any other message type schedules its entry unchanged.
                boolean startNext = true;
                switch (msg.what) {
                    // Ends the task without installing: the slot is freed and the next queued
                    // entry may start.
                    case 5:
                    case 7:
                        startNext = onTaskFinished(entry);
                        break;
                    // Launches the installer for the downloaded APK, then frees the slot as in the
                    // case above.
                    case 4:
                    case 9:
                        installApk(context, entry);
                        startNext = onTaskFinished(entry);
                        break;
                    default:
                        break;
                }
                // When a queued entry was started, or for other message types, the entry goes to
                // the scheduler; when nothing was started, the scheduler is asked to pick its own
                // next entry.
                if (startNext) {
                    DownloadScheduler.getInstance(context).schedule(entry);
                } else {
                    DownloadScheduler.getInstance(context).startNext();
                }
            } catch (Throwable e) {
                Logger.w("InAppDownloadServiceHelper", "handle notify action failed, " + e.getMessage());
            }
        }
    }
}
