/*
 * Delivers push messages to WLFirebaseMessagingService as intents and checks what each kind does.
 * Chat pushes become notifications, or Qt calls once Qt has loaded; call pushes open
 * IncomingCallActivity, whose buttons report to Qt or the server; dialend closes that screen;
 * badge pushes send the launcher broadcast matching the manufacturer. Qt calls are read from
 * ShadowNativeFunctions.calls, and server effects from the server Host starts.
 */
package com.lordanex.lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordanex.lordanex.badge.Badge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Gives every data source default media info, which Robolectric's MediaPlayer shadow needs
        // before a source can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Delivers a push as the host does: an intent with string extras to the service. */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments pair up as key, value; an odd count throws at the last key's missing value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // create then startCommand calls onStartCommand before push returns.
        Robolectric.buildService(WLFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Asserts that the intent the call push started targets IncomingCallActivity, then builds the
     * screen from that very intent; bob.jpg is the photo Host wrote.
     */
    private IncomingCallActivity callScreen(String login) {
        shadowOf(app).clearNextStartedActivities();
        push("call-from", login, "call-name", "Bob", "call-photo", "bob.jpg");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();
    }

    @Test
    public void aChatPushInTheBackgroundPostsANotificationThatOpensTheForm() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no MainActivity started, Qt is not loaded. Type 2 opens ChatForm with the sender as
        // params, and a type 5 push reuses notification id 0 and opens NotificationsForm instead.
        push("title", "Hi", "message", "hello", "msg-from", "bob", "type", "2");
        Notification chat = shadowOf(manager).getNotification(0);
        Intent opens = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals("ChatForm", opens.getStringExtra("qmlForm"));
        assertEquals("bob", opens.getStringExtra("params"));

        push("title", "News", "message", "read me", "msg-from", "bob", "type", "5");
        opens = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("NotificationsForm", opens.getStringExtra("qmlForm"));
    }

    @Test
    public void aChatPushInTheForegroundReachesQt() {
        Host.startMain();
        MainActivity.qtLoaded();
        push("title", "Hi", "message", "hello", "msg-from", "bob", "type", "2");
        // Once Qt is loaded, the push reaches Qt with title, message, type and sender in that
        // order.
        assertTrue(ShadowNativeFunctions.calls.contains("onNotification(Hi, hello, 2, bob)"));
    }

    @Test
    public void aCallPushShowsTheCallerAndAnswerReachesQt() throws Exception {
        Host.startMain();
        MainActivity.qtLoaded();
        IncomingCallActivity screen = callScreen("bob");
        assertTrue(ShadowNativeFunctions.calls.contains("onIncomingCall()"));
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.tvCallerName)).getText().toString());
        ImageView photo = screen.findViewById(R.id.ivPhoto);
        // The photo loads in the background; its width of 8 matches Host's 8 by 8 bob.jpg.
        Host.waitFor(() -> photo.getDrawable() != null);
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        shadowOf(app).clearNextStartedActivities();
        // A second call push from the caller already on screen starts no activity.
        push("call-from", "bob", "call-name", "Bob");
        assertNull(shadowOf(app).getNextStartedActivity());

        screen.findViewById(R.id.btCallAnswer).performClick();
        assertTrue(ShadowNativeFunctions.calls.contains("answerCall(bob, Bob, bob.jpg)"));
        // Answering with Qt loaded hands login, name and photo to Qt and closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerBeforeQtLoadsStartsMainActivityWithTheCaller() {
        IncomingCallActivity screen = callScreen("bob");
        screen.findViewById(R.id.btCallAnswer).performClick();
        // Without Qt loaded, answering starts MainActivity with the caller's login and photo as
        // extras.
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("bob", main.getStringExtra("caller_login"));
        assertEquals("bob.jpg", main.getStringExtra("caller_photo"));
    }

    @Test
    public void declineAndABusyQtTellTheServerBusy() throws Exception {
        Host.startMain();
        MainActivity.saveAuth("alice", "secret");
        callScreen("bob").findViewById(R.id.btCallEnd).performClick();
        // Declining uses the saved login to report bob busy to the server. Later, when the shadow
        // says Qt is not ready for incoming calls, carol's call opens no screen and is reported
        // busy too.
        Host.waitFor(() -> Host.server.busy.contains("bob"));
        assertTrue(Host.server.busy.contains("bob"));

        MainActivity.qtLoaded();
        ShadowNativeFunctions.readyForIncoming = false;
        shadowOf(app).clearNextStartedActivities();
        push("call-from", "carol", "call-name", "Carol");
        assertNull(shadowOf(app).getNextStartedActivity());
        Host.waitFor(() -> Host.server.busy.contains("carol"));
        assertTrue(Host.server.busy.contains("carol"));
    }

    @Test
    public void aDialendPushClosesTheCallScreen() {
        IncomingCallActivity screen = callScreen("bob");
        // Only a dialend naming the caller on screen finishes it.
        push("dialend", "eve");
        assertFalse(screen.isFinishing());
        push("dialend", "bob");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBadgePushSendsTheLaunchersBroadcast() {
        // Each pair is a manufacturer name and the action the last broadcast should carry after a
        // badge push; null means none is sent.
        String[][] makers = {{"samsung", "android.intent.action.BADGE_COUNT_UPDATE"}, {"LGE", "android.intent.action.BADGE_COUNT_UPDATE"},
                {"HTC", "com.htc.launcher.action.SET_NOTIFICATION"}, {"Sony", "com.sonyericsson.home.action.UPDATE_BADGE"},
                {"Xiaomi", "android.intent.action.APPLICATION_MESSAGE_UPDATE"}, {"Google", null}};
        for (String[] maker : makers) {
            ShadowBuild.setManufacturer(maker[0]);
            Badge.init(app);
            shadowOf(app).clearBroadcastIntents();
            push("badge", "5");
            // reduce keeps the last broadcast intent, or null when none was sent.
            Intent sent = shadowOf(app).getBroadcastIntents().stream().reduce((a, b) -> b).orElse(null);
            assertEquals(maker[0], maker[1], sent == null ? null : sent.getAction());
        }
        ShadowBuild.setManufacturer("samsung");
        Badge.init(app);
        push("badge", "7");
        Intent samsung = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The last broadcast carries count 7 and MainActivity as the launcher class.
        assertEquals(7, samsung.getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), samsung.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void aTokenRefreshReachesQtOnceLoaded() {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(WLFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        // A refresh before Qt loads calls nothing into Qt. After loading, the current token is the
        // first call, and it is also logged by the attribution library.
        assertTrue(ShadowNativeFunctions.calls.isEmpty());

        Host.startMain();
        MainActivity.qtLoaded();
        ShadowNativeFunctions.calls.clear();
        Robolectric.buildService(WLFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertEquals("registerFirebaseToken(" + token + ")", ShadowNativeFunctions.calls.get(0));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").toString().contains("updateServerUninstallToken " + token));
    }
}
