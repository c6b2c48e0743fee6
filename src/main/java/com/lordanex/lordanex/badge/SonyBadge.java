/*
 * Sets the launcher badge through that launcher's UPDATE_BADGE broadcast, naming the launcher
 * activity and the package taken from Badge.
 */
package com.lordanex.lordanex.badge;

import android.content.Context;
import android.content.Intent;

class SonyBadge extends Badge {

    SonyBadge(Context context) {
        super(context);
    }

    @Override
    void set(int count) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClassName);
        // The count travels twice: SHOW_MESSAGE is false for a count of 0 or less, and MESSAGE
        // carries the number as text, e.g. 5 as "5".
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName);
        context.sendBroadcast(intent);
    }
}
