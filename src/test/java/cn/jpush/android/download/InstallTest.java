/*
 * Checks install bookkeeping: report codes after a package is installed, apk and record cleanup,
 * and records kept across a helper restart until they expire. Also covers file permissions and the
 * file URI on the pre-N install path, the codes returned by the permission check, and installing
 * through a browser.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import cn.jpush.android.inapp.InAppInstallManager;
import cn.jpush.android.util.Md5Utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class InstallTest extends DownloadTestBase {

    @Test
    public void installedApkIsReportedAndItsCacheDeleted() throws Exception {
        String url = url("/app.apk");
        helper.onStartCommand(command("download_add", "m1", url, true, 0));
        assertInstalled("m1", url);
        // Called directly, as the package-added broadcast would call it.
        helper.onApkInstalled("com.example.m1");
        assertTrue(reported("m1", 1247));
        assertFalse(new File(entryOf(url).getApkPath()).exists());
        // The package's record is removed from the records file once reported.
        assertFalse(text(installRecords()).contains("m1"));
    }

    @Test
    public void installRecordsSurviveARestartAndTimeOutAfterTenMinutes() throws Exception {
        helper.saveInstallPkgInfo("web", "com.example.web");
        DownloadEntry old = DownloadEntry.builder().messageId("old").pkgName("com.example.old").build();
        // Eleven minutes ago, past the ten-minute limit the test name gives.
        old.installTime = System.currentTimeMillis() - 11 * 60 * 1000;
        JSONObject records = new JSONObject(text(installRecords()));
        // Records are JSON objects keyed by the MD5 of the package name, written here in that
        // form.
        records.put(Md5Utils.md5("com.example.old"), new JSONObject(old.toJson()));
        Files.write(installRecords().toPath(), records.toString().getBytes("UTF-8"));

        restartHelper(); // it reads the records back
        helper.onApkInstalled("com.example.web");
        helper.onApkInstalled("com.example.old");
        assertTrue(reported("web", 1247));
        // The expired record gets no 1247 even though its package was installed.
        assertFalse(reported("old", 1247));

        String url = url("/app.apk");
        helper.onStartCommand(command("download_add", "m1", url, true, 0));
        assertInstalled("m1", url);
        // Code 1246 for the expired record is expected only after the next download has completed.
        assertTrue(reported("old", 1246));
        assertFalse(text(installRecords()).contains("old"));
    }

    @Test
    public void legacyInstallGivesTheApkReadableNotWritable() throws Exception {
        File apk = new File(entryOf(url("/app.apk")).getApkPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), data);
        // Starts owner-only, so the test can see the install widen the permissions.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        int sdk = Build.VERSION.SDK_INT;
        // Forcing API 23 takes the file-URI install path; the real value is restored in finally so
        // later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertTrue(InstallApkUtils.install(app, apk.getPath()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("file", shadowOf(app).getNextStartedActivity().getData().getScheme());
        // The installer can read the apk but cannot write to it.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
    }

    @Test
    public void installPermissionCheck() {
        // Expects 1281 without the permission and 1280 with it. The strict flag is static, so it
        // is reset in finally.
        assertEquals(1281, InstallApkUtils.checkInstallPermission(app));
        shadowOf(app).grantPermissions("android.permission.REQUEST_INSTALL_PACKAGES");
        assertEquals(1280, InstallApkUtils.checkInstallPermission(app));
        InAppInstallManager.strictInstallCheck = true;
        try {
            assertEquals(1285, InstallApkUtils.checkInstallPermission(app));
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            assertEquals(1286, InstallApkUtils.checkInstallPermission(app));
        } finally {
            InAppInstallManager.strictInstallCheck = false;
        }
    }

    @Test
    public void installByWebOpensTheUrlAndRecordsTheInstall() {
        String url = url("/app.apk");
        InstallApkUtils.installByWeb(app, url, "web", "com.example.web");
        // Code 1275 is expected once the browser has been opened.
        assertTrue(reported("web", 1275));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        helper.onApkInstalled("com.example.web");
        assertTrue(reported("web", 1247));

        // With this set, starting an activity that nothing can handle throws, and installByWeb
        // then reports 1274.
        shadowOf(app).checkActivities(true); // nothing can open it
        InstallApkUtils.installByWeb(app, url, "none", "com.example.none");
        assertTrue(reported("none", 1274));
    }
}
