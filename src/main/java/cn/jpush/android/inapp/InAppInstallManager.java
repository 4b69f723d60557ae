package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.download.InAppDownloadServiceHelper;

public class InAppInstallManager {

    /**
     * true: installs need the user's grant to install unknown apps (canRequestPackageInstalls)
     */
    public static boolean strictInstallCheck = false;

    /**
     * Stores the message id together with the package name through the helper.
     */
    public static void onInstallStarted(Context context, String messageId, String pkgName) {
        InAppDownloadServiceHelper.getInstance(context).saveInstallPkgInfo(messageId, pkgName);
    }
}
