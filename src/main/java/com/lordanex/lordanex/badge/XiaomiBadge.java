/*
 * Sets the MIUI badge count by writing a private messageCount field on a MiuiNotification object
 * created through reflection. When that object is unavailable, it falls back to a broadcast
 * carrying the component name and count. A null miuiNotification disables the field route for
 * good, so later calls always use the broadcast.
 */
package com.lordanex.lordanex.badge;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

class XiaomiBadge extends Badge {

    private Object miuiNotification;
    private Field field;

    XiaomiBadge(Context context) {
        super(context);
        // Any failure here, such as the class not existing, disables the field path.
        try {
            miuiNotification = Class.forName("android.app.MiuiNotification").newInstance();
            field = miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
        } catch (Exception e) {
            miuiNotification = null;
        }
    }

    @Override
    void set(int count) {
        if (!setByField(count)) setByIntent(count);
    }

    private boolean setByField(int count) {
        boolean res = false;
        if (miuiNotification != null) {
            try {
                try {
                    // A count of zero is written as an empty string to clear the badge; otherwise,
                    // for example, 5 becomes "5". If the field rejects a String, the integer
                    // itself is written instead.
                    field.set(miuiNotification, String.valueOf(count == 0 ? "" : count));
                    res = true;
                } catch (IllegalArgumentException e) {
                    field.set(miuiNotification, count);
                    res = true;
                }
            } catch (IllegalAccessException e) {
                // Denied access disables the field path, so this call and later ones fall back to
                // the broadcast.
                miuiNotification = null;
            }
        }
        return res;
    }

    private void setByIntent(int count) {
        Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
        // The component is sent as "package/launcherClass", and a count of 0 is sent as empty
        // text, matching setByField.
        localIntent.putExtra("android.intent.extra.update_application_component_name", packageName + "/" + launcherClassName);
        localIntent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(count == 0 ? "" : count));
        context.sendBroadcast(localIntent);
    }


}
