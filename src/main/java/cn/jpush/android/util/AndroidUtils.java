/*
 * Package-manager queries about the host app: permission checks, whether a package is installed,
 * and which declared content provider is a FileProvider.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

public class AndroidUtils {

    /**
     * Both the AndroidX and the support-library FileProvider class names count.
     */
    private static final String[] FILE_PROVIDERS = {
            "androidx.core.content.FileProvider", "android.support.v4.content.FileProvider"};

    public static boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        try {
            // Any failure, such as an unknown package, reads as not installed.
            return context.getPackageManager().getPackageInfo(pkgName, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * the provider that the app declares and that is a FileProvider, or null
     */
    public static ProviderInfo getFileProviderInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            // The first matching provider, in the order the package manager returns them, wins.
            if (info.providers == null) {
                return null;
            }
            for (ProviderInfo provider : info.providers) {
                if (isFileProvider(provider.name)) {
                    return provider;
                }
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    private static boolean isFileProvider(String className) {
        try {
            // Walks up the superclass chain, so a provider that subclasses FileProvider matches
            // too; a class that cannot be loaded does not.
            for (Class<?> cls = Class.forName(className); cls != null; cls = cls.getSuperclass()) {
                for (String name : FILE_PROVIDERS) {
                    if (name.equals(cls.getName())) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
