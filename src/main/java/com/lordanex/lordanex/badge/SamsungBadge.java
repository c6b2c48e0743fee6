/*
 * Sets the launcher badge by broadcasting BADGE_COUNT_UPDATE with the count and the package and
 * launcher class names held by Badge; PushTest expects the class name to be MainActivity's.
 */
package com.lordanex.lordanex.badge;

import android.content.Context;
import android.content.Intent;

class SamsungBadge extends Badge {

    SamsungBadge(Context context) {
        super(context);
    }

    @Override
    void set(int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", packageName);
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }
}
