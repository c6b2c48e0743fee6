/*
 * Robolectric tests of the app's start. Before each test `Host.reset` runs. The tests then drive
 * `WLApplication` and `MainActivity` through Android's lifecycle and through the Qt side's
 * `qtCreated` and `qtLoaded` calls. They check what was logged, stored in preferences and written
 * to the log files, and what `ShadowNativeFunctions.calls` records as reaching Qt.
 */
package com.lordanex.lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // JUnit runs this ahead of every test method, so each test starts from the state
        // `Host.reset` leaves rather than from what an earlier test did.
        Host.reset();
    }

    @Test
    public void appStartSetsUpTheHostAndTheActivity() throws Exception {
        // The login is stored before `onCreate`, because the assertion below expects `onCreate` to
        // hand it to Crashlytics, whose stub logs `setUserIdentifier` plus the id under the tag
        // `Crashlytics`.
        app.getSharedPreferences("com.lordanex.lordanex", Context.MODE_PRIVATE).edit().putString("login", "alice").commit();
        new File(WLog.documentsPath).mkdirs();
        // The log file is made one byte over 1 MiB (1048577 bytes). The checks below then expect
        // start-up to leave that content in `fileName2` and to restart `fileName` below 1 MiB,
        // with the running marker in it.
        try (RandomAccessFile big = new RandomAccessFile(WLog.fileName, "rw")) {
            big.setLength(1024 * 1024 + 1);
        }
        ((WLApplication) app).onCreate();
        // A level of 30 on a scale of 50 is 30 × 100 / 50 = 60 percent, which is the value the
        // battery preference is expected to hold.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        MainActivity activity = Host.startMain();

        assertTrue(ShadowLog.getLogsForTag("Crashlytics").toString().contains("setUserIdentifier alice"));
        assertEquals(60, new PreferenceHelper(app).getBattery());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(new File(WLog.fileName2).length() > 1024 * 1024);
        assertTrue(new File(WLog.fileName).length() < 1024 * 1024);
        assertTrue(Files.readString(new File(WLog.fileName).toPath()).contains("-----  RUNNING  -----"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        // The activity's start is expected to register a receiver for the Play Store
        // install-referrer action.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("com.android.vending.INSTALL_REFERRER")));
    }

    @Test
    public void qtLifecycleReachesQtAndParsesTheLaunchIntent() throws Exception {
        // The `qmlForm` and `params` extras are expected to come back as `showForm(ChatForm, bob)`
        // once `qtLoaded` is called.
        Intent launch = new Intent(app, MainActivity.class).putExtra("qmlForm", "ChatForm").putExtra("params", "bob");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity.qtCreated();
        MainActivity.qtLoaded();
        assertTrue(ShadowNativeFunctions.calls.contains("onCreate()"));
        assertTrue(ShadowNativeFunctions.calls.stream().anyMatch(c -> c.startsWith("registerFirebaseToken(")));
        assertTrue(ShadowNativeFunctions.calls.contains("showForm(ChatForm, bob)"));

        // A VIEW intent carrying a URI reaches Qt as `activateURL`. An intent with caller extras
        // reaches Qt as `onIncomingCall` followed by `answerCall` with a null third argument.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lordanex://chat/bob")));
        assertTrue(ShadowNativeFunctions.calls.contains("activateURL(lordanex://chat/bob)"));
        controller.newIntent(new Intent().putExtra("caller_login", "bob").putExtra("caller_name", "Bob"));
        assertTrue(ShadowNativeFunctions.calls.contains("onIncomingCall()"));
        assertTrue(ShadowNativeFunctions.calls.contains("answerCall(bob, Bob, null)"));

        // The list is cleared so the next check can compare the exact sequence. Because the
        // expected list holds only those three entries, pause and stop must add nothing to it.
        ShadowNativeFunctions.calls.clear();
        controller.pause().resume();
        app.onLowMemory();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("onResume()", "onLowMemory()", "onDestroy()"), ShadowNativeFunctions.calls);
    }

    @Test
    public void launchFromHistoryIsNotParsedAgain() {
        // `FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY` marks a launch replayed from recents. Its extras
        // must not open the form again, so no `showForm` call may appear.
        Intent launch = new Intent(app, MainActivity.class).putExtra("qmlForm", "ChatForm")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity.qtLoaded();
        assertFalse(ShadowNativeFunctions.calls.stream().anyMatch(c -> c.startsWith("showForm")));
    }

    @Test
    public void callScreenLayoutInflates() {
        // Inflating with a null parent only checks that the layout resolves and holds the four
        // views the call screen looks up.
        View layout = LayoutInflater.from(app).inflate(R.layout.incoming_call, null);
        for (int id : new int[]{R.id.ivPhoto, R.id.tvCallerName, R.id.btCallAnswer, R.id.btCallEnd})
            assertNotNull(layout.findViewById(id));
    }
}
