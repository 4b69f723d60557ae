/*
 * Describes one apk download: its url, display data, target folder, status and flags, and derives
 * the partial and finished file paths from the folder and an MD5 of the url. Entries are built
 * with the Builder, stored and restored as JSON, and compared by url alone, so one url means one
 * download and one file.
 */
package cn.jpush.android.download;

import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.Md5Utils;

import java.io.File;

import org.json.JSONObject;

public class DownloadEntry {

    public String messageId;
    public String url;
    public String name;
    public String icon;
    public String pkgName;
    public String dir; // folder that the apk is written to
    public int status; // 1 waiting, 3 downloading, 4 paused, 6 cancelled, 7 completed, 8 error
    public int progress; // percent
    /**
     * Creation time by default; fromJson overwrites it with the stored value, or with 0 when the
     * key is absent.
     */
    public long installTime = System.currentTimeMillis();
    public boolean rangeSupported;
    public boolean resumeEnabled;
    public boolean swipeCancel;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Depends only on the url, so entries for the same url share one file name.
     */
    public String getApkName() {
        return Md5Utils.md5(url) + ".apk";
    }

    /**
     * the file being written
     */
    public String getFilePath() {
        // Stays empty when getApkPath is empty instead of becoming a bare ".tmp".
        String apkPath = getApkPath();
        return TextUtils.isEmpty(apkPath) ? "" : apkPath + ".tmp";
    }

    /**
     * the finished apk
     */
    public String getApkPath() {
        // Without a folder or a url there is no path, and callers get "".
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(url)) {
            return "";
        }
        return new File(dir, getApkName()).getAbsolutePath();
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            // progress is not written, so an entry read back starts at 0 percent.
            json.put("message_id", messageId);
            json.put("url", url);
            json.put("name", name);
            json.put("icon", icon);
            json.put("pkg_name", pkgName);
            json.put("dir", dir);
            json.put("status", status);
            json.put("install_time", installTime);
            json.put("range_supported", rangeSupported);
            json.put("resume_enabled", resumeEnabled);
            json.put("swipe_cancel", swipeCancel);
            return json.toString();
        } catch (Throwable e) {
            Logger.w("DownloadEntry", "entry to json failed, " + e.getMessage());
            return "{}";
        }
    }

    public static DownloadEntry fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            DownloadEntry entry = new DownloadEntry();
            // Absent keys give null strings, zeros and false; null or malformed text makes parsing
            // throw inside the try, so the method returns null.
            entry.messageId = json.optString("message_id", null);
            entry.url = json.optString("url", null);
            entry.name = json.optString("name", null);
            entry.icon = json.optString("icon", null);
            entry.pkgName = json.optString("pkg_name", null);
            entry.dir = json.optString("dir", null);
            entry.status = json.optInt("status");
            entry.installTime = json.optLong("install_time");
            entry.rangeSupported = json.optBoolean("range_supported");
            entry.resumeEnabled = json.optBoolean("resume_enabled");
            entry.swipeCancel = json.optBoolean("swipe_cancel");
            return entry;
        } catch (Throwable e) {
            Logger.w("DownloadEntry", "entry from json failed, " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only url counts, so entries that differ in every other field are equal, and two entries
        // with null urls are equal too.
        return o instanceof DownloadEntry && TextUtils.equals(url, ((DownloadEntry) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    public static class Builder {
        /**
         * build hands out this same instance each time, so setters called afterwards change an
         * entry already built.
         */
        private final DownloadEntry entry = new DownloadEntry();

        public Builder messageId(String messageId) {
            entry.messageId = messageId;
            return this;
        }

        public Builder url(String url) {
            entry.url = url;
            return this;
        }

        public Builder name(String name) {
            entry.name = name;
            return this;
        }

        public Builder icon(String icon) {
            entry.icon = icon;
            return this;
        }

        public Builder pkgName(String pkgName) {
            entry.pkgName = pkgName;
            return this;
        }

        public Builder useRange(boolean useRange) {
            // Sets resumeEnabled only; rangeSupported comes from the server's answer in
            // DownloadTask.
            entry.resumeEnabled = useRange;
            return this;
        }

        public Builder status(int status) {
            entry.status = status;
            return this;
        }

        public Builder swipeCancel(boolean swipeCancel) {
            entry.swipeCancel = swipeCancel;
            return this;
        }

        public DownloadEntry build() {
            return entry;
        }
    }
}
