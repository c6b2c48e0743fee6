/*
 * Handles Firebase data messages by routing each one on the keys its payload carries. A "badge"
 * value first updates the launcher badge count. Then the first match wins: "call-from" opens the
 * incoming-call screen, "dialend" tells an open call screen that dialing ended, and a complete
 * title/message/msg-from/type set becomes either a native callback or a system notification. A
 * payload carrying both "call-from" and "dialend" is treated only as a call. Routing reads static
 * state on MainActivity and IncomingCallActivity.
 */
package com.lordanex.lordanex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lordanex.lordanex.badge.Badge;

import java.util.Map;

public class WLFirebaseMessagingService extends FirebaseMessagingService {

    static final String TAG = "LordaNex";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();
        WLog.d(TAG, "onMessageReceived " + params);

        // The badge is handled before routing, so any message type can also carry a count. A
        // non-numeric value makes parseInt throw NumberFormatException out of this method, which
        // skips the rest of the routing.
        String b = params.get("badge");
        if (b != null) Badge.setBadge(Integer.parseInt(b));

        String fromLogin = params.get("call-from");
        if (fromLogin != null) {
            // The screen opens only when IncomingCallActivity.ready accepts this caller login;
            // otherwise the message is dropped with no other action.
            if (IncomingCallActivity.ready(fromLogin)) {
                WLog.i(TAG, "Show incoming call");
                Intent intent = new Intent(this, IncomingCallActivity.class);
                // NEW_TASK is needed because a Service has no activity task to start into.
                // CLEAR_TOP with SINGLE_TOP reuses an existing call screen instead of stacking a
                // second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("caller_login", fromLogin);
                intent.putExtra("caller_name", params.get("call-name"));
                intent.putExtra("caller_photo", params.get("call-photo"));

                startActivity(intent);

                // When MainActivity.qt is set, the native side is also told about the call, in
                // addition to the screen being started.
                if (MainActivity.qt) {
                    NativeFunctions.onIncomingCall();
                }
            }
        } else {
            fromLogin = params.get("dialend");
            if (fromLogin != null) {
                // inst is non-null only while a call screen exists; with none, the dial-end
                // message has no effect.
                if (IncomingCallActivity.inst != null) {
                    IncomingCallActivity.inst.dialEnd(fromLogin);
                }
            } else {

                String title = params.get("title");
                String body = params.get("message");
                fromLogin = params.get("msg-from");
                String type = params.get("type");

                // All four keys must be present; a message missing any one of them produces
                // neither a callback nor a notification.
                if ((title != null) && (fromLogin != null) && (body != null) && (type != null)) {
                    // While the main UI is running in the foreground, the native side handles
                    // display itself and no system notification is posted.
                    if (MainActivity.qt && MainActivity.inst.foreground) {
                        NativeFunctions.onNotification(title, body, type, fromLogin);
                    } else {

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Type "2" opens the chat form with the sender login as its parameter;
                        // every other type opens the notifications form.
                        if (type.equals("2")) {
                            intent.putExtra("qmlForm", "ChatForm");
                            intent.putExtra("params", fromLogin);
                        } else {
                            intent.putExtra("qmlForm", "NotificationsForm");
                        }

                        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification
                        // overwrites the extras of the previously issued pending intent.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setContentIntent(pendingIntent);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        // The fixed ID 0 makes each notification replace the previous one rather
                        // than stack.
                        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
                    }
                }
            }
        }
    }
}
