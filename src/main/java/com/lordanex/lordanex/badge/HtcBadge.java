/*
 * Updates the badge on HTC launchers by sending two broadcasts carrying the count. One is keyed by
 * package name and the other by the flattened launcher component.
 */
package com.lordanex.lordanex.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

class HtcBadge extends Badge {

    HtcBadge(Context context) {
        super(context);
    }

    @Override
    void set(int count) {
        Intent intent1 = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        intent1.putExtra("packagename", context.getPackageName());
        intent1.putExtra("count", count);
        context.sendBroadcast(intent1);

        Intent intent2 = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        // Uses the launcher class resolved by Badge; if none was found, the class part of the
        // component is empty.
        ComponentName localComponentName = new ComponentName(packageName, launcherClassName);
        intent2.putExtra("com.htc.launcher.extra.COMPONENT", localComponentName.flattenToShortString());
        intent2.putExtra("com.htc.launcher.extra.COUNT", count);
        context.sendBroadcast(intent2);
    }
}
