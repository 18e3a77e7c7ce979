/*
 * Looks up the app's own version code once in init and keeps it in a static field that
 * getVersionCode hands out, for example to build the update check's query.
 */
package com.talmevio.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PhoneUtils {
    private static int versionCode = 0;

    public static void init(Context context, Activity activity) {
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.i("versionCode not found");
        }
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
