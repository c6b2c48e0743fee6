/*
 * Sets the unread-count badge on the app's launcher icon through a manufacturer-specific subclass
 * that init picks once. The base class resolves the package name and the launcher activity name
 * that subclasses put into their broadcasts. Its own set does nothing, which covers devices
 * without a known mechanism. setBadge calls through the static instance, so init must have run
 * first.
 */
package com.lordanex.lordanex.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class Badge {

    final String launcherClassName;
    final String packageName;
    protected final Context context;
    private static Badge _badge;

    Badge(Context app) {
        context = app;
        packageName = app.getPackageName();
        // This call comes last because getLauncherClassName compares against packageName, which
        // must already be set.
        launcherClassName = getLauncherClassName();
    }

    /**
     * Finds the activity in this package that answers MAIN with the LAUNCHER category, returning
     * an empty string when none matches.
     */
    private String getLauncherClassName() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo launchable : launchables) {
            if (launchable.activityInfo.applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                return launchable.activityInfo.name;
            }
        }
        return "";
    }

    /**
     * No-op default for manufacturers without a specific subclass.
     */
    void set(int count) {
    }

    public static void init(Context context) {
        _badge = createBadge(context);
    }

    public static void setBadge(int count){
        _badge.set(count);
    }

    static Badge createBadge(Context context) {
        String manufacturer = Build.MANUFACTURER;
        // LG devices, reported as "LGE", share the Samsung implementation; every manufacturer
        // comparison is case-insensitive.
        if (manufacturer.equalsIgnoreCase("Samsung")
                || manufacturer.equalsIgnoreCase("LGE")) {
            return new SamsungBadge(context);
        } else if (manufacturer.equalsIgnoreCase("Htc")) {
            return new HtcBadge(context);
        } else if (manufacturer.equalsIgnoreCase("Sony")) {
            return new SonyBadge(context);
        } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            return new XiaomiBadge(context);
        }

        return new Badge(context);
    }
}
