/*
 * Starts installation of a downloaded APK and checks whether the app may install packages. install
 * picks a launch path by SDK level: below N a file URI made world-readable with chmod, from N on a
 * content URI obtained by calling the FileProvider class named in the app's provider info through
 * reflection. installByWeb opens a URL in the stock browser, falls back to any browsable activity,
 * reports the outcome and notifies the install manager on success. Every launch method catches all
 * throwables and returns or reports failure instead of throwing.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.helper.ReportHelper;
import cn.jpush.android.inapp.InAppInstallManager;
import cn.jpush.android.util.AndroidUtils;

import java.io.File;
import java.lang.reflect.Method;

public class InstallApkUtils {

    private static final String TAG = "InAppInstallApkUtils";

    /**
     * Returns 0 below N, and also on N and N_MR1 when strict checking is on. Otherwise it returns
     * one of two codes per mode: with strict checking off it uses the manifest permission check,
     * and with it on it uses canRequestPackageInstalls. A null context or a throwing call counts
     * as not permitted.
     */
    public static int checkInstallPermission(Context context) {
        int status = 0;
        //7.0及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!InAppInstallManager.strictInstallCheck) {
                //不强制校验，上层自行校验
                boolean haveInstallPermission = AndroidUtils.hasPermission(context,
                        "android.permission.REQUEST_INSTALL_PACKAGES");
                if (!haveInstallPermission) {
                    status = 1281;
                } else {
                    status = 1280;
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean haveInstallPermission = false;
                    try {
                        //先获取是否有安装未知来源应用的权限
                        if (context != null) {
                            haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                            if (!haveInstallPermission) {
                                Logger.w(TAG, "user not grant the permission"
                                        + " of installing app from unknown source");
                            } else {
                                Logger.d(TAG, "user grant the permission"
                                        + " of installing app from unknown source");
                            }
                        }
                    } catch (Throwable e) {
                        Logger.w(TAG, "get can request package install failed, "
                                + "sdk version: " + Build.VERSION.SDK_INT + ", error: " + e.getMessage());
                    }
                    //8.0以上需要额外开启安装未知来源应用权限
                    status = haveInstallPermission ? 1286 : 1285;
                }
            }

        }
        return status;
    }

    /**
     * Runs chmod 644 as a child process and waits for it, so the installer process can read the
     * file. It returns null for a null file or if the process cannot be started or waited on.
     */
    private static Uri makeFileUri(File file) {
        if (file != null) {
            try {
                //添加可读权限
                String[] command = {"chmod", "644", file.toString()};
                ProcessBuilder builder = new ProcessBuilder(command);
                Process process = builder.start();
                process.waitFor();
                process.destroy();
                return Uri.fromFile(file);
            } catch (Throwable e) {
                Logger.w(TAG, "get apk uri error: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * A null context or empty URL launches nothing and reports the failure code. A missing stock
     * browser throws on purpose to reach the generic browsable fallback in the catch block.
     */
    public static void installByWeb(Context context, String url, String messageId, String pkgName) {

        boolean startAppSuccess = false;
        try {
            if (context == null || TextUtils.isEmpty(url)) {
                // donothing
            } else if (AndroidUtils
                    .isAppInstalled(context, "com.android.browser") == false) {
                Logger.dd(TAG,
                        "install apk not found com.android.browser,user will choose other browser");
                throw new Throwable(
                        "not found com.android.browser,user will choose other browser");
            } else {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                intent.putExtra("infoProvider", "JPush");
                context.startActivity(intent);
                startAppSuccess = true;
            }
        } catch (Throwable throwable) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("infoProvider", "JPush");
                context.startActivity(intent);
                startAppSuccess = true;
            } catch (Throwable t) {
                startAppSuccess = false;
                Logger.w(TAG,
                        "[installByWeb] start install apk fail by web error:"
                                + t.getMessage());
            }
        } finally {

            // Runs on every path, so exactly one report is sent per call, and the install manager
            // is notified only when some activity was started.
            ReportHelper.report(messageId, startAppSuccess ? 1275 : 1274, context);
            if (startAppSuccess) {
                InAppInstallManager.onInstallStarted(context, messageId, pkgName);
            }
        }
    }

    /**
     * 安装apk
     *
     * @param path    本地apk安装包名
     */
    public static boolean install(Context context, String path) {

        // Dispatch example: SDK 25 is at least N but below O, so the FileProvider path is used;
        // SDK 23 takes the legacy file URI path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return startInstallChecked(context, path);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return startInstallFileProvider(context, path);
        }
        return startInstallLegacy(context, path);
    }


    /**
     * 7.0 以下
     *
     * @param context 上下文
     * @param apkPath 待安装的apk包名
     */
    private static boolean startInstallLegacy(Context context, String apkPath) {
        //调用系统安装
        try {
            // The chmod result is used only as a null check before launching; the intent data is
            // built from the path string.
            Uri apkFileUrl = makeFileUri(new File(apkPath));
            if (apkFileUrl != null && context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        } catch (Throwable thr) {
            Logger.w(TAG, "[startInstall] error, " + thr.getMessage());
        }
        return false;
    }

    /**
     * 7.0及以上版本
     *
     * @param context 上下文
     * @param path    待安装的apk 包名
     */
    private static boolean startInstallFileProvider(Context context, String path) {

        boolean ret = false;
        // ret stays false for a null context, an empty path, no provider info, or any failure in
        // reflection or the activity launch.
        try {
            if (context != null && !TextUtils.isEmpty(path)) {
                ProviderInfo providerInfo = AndroidUtils.getFileProviderInfo(context);
                if (providerInfo != null) {
                    // getUriForFile is static, so it is invoked with a null receiver on the
                    // provider class named in the manifest.
                    Class<?> cls = Class.forName(providerInfo.name);
                    Method method = cls.getMethod("getUriForFile", Context.class, String.class, File.class);
                    String authority = providerInfo.authority;
                    Uri apkUri = (Uri) method.invoke(null, context, authority, new File(path));
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The content URI is readable by the installer only because of this grant
                    // flag.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    context.startActivity(installIntent);
                    ret = true;
                    Logger.d(TAG, "[startInstallN] method: " + method.getName() + ", authority: " +
                            authority + ", className: " + providerInfo.name);
                }
            }
        } catch (Throwable throwable) {
            Logger.w(TAG, "[startInstallN] FileProvider start install failed, error: " + throwable.getMessage());
        }

        return ret;
    }

    /**
     * The permission result is only logged; the install is always handed to the FileProvider path
     * whatever it returns.
     */
    private static boolean startInstallChecked(Context context, String path) {

        if (context == null) {
            return false;
        }
        try {
            boolean haveInstallPermission = false;
            //先获取是否有安装未知来源应用的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            }
            //8.0以上需要额外开启安装未知来源应用权限
            boolean isNeedPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? !haveInstallPermission : false;
            if (isNeedPermission) {
                Logger.w(TAG, "need grand permission");
            }
            return startInstallFileProvider(context, path);
        } catch (Throwable e) {
            return false;
        }
    }
}
