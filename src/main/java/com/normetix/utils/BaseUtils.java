/*
 * Reads the app's own package data through the application instance: the installed version name
 * and a channel string from manifest metadata, each with a fallback.
 */
package com.normetix.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.normetix.MainApplication;

public class BaseUtils {    /**
 * 版本名
 */
public static String getVersionName() {
    try {
        MainApplication application = MainApplication.Companion.instance();
        PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
        // Reached only when the app's own package cannot be found; the literal is returned as is.
        return "1.0.35";
    }
}

    /**
     * 获取渠道名称
     */
    public static String getChannelValue() {
        try {
            MainApplication application = MainApplication.Companion.instance();
            ApplicationInfo appInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String channel = appInfo.metaData.getString("XHM_CHANNEL");
            // A missing or empty XHM_CHANNEL entry also yields "normal", the same value as the
            // lookup-failure path.
            return TextUtils.isEmpty(channel) ? "normal" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "normal";
        }
    }

}
