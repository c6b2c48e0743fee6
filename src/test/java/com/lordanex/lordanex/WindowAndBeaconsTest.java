/*
 * Robolectric tests of how the main activity reacts to the window, Bluetooth LE scanning and the
 * install referrer. The first test shrinks and restores the default display to act as a keyboard,
 * then checks the height Qt is told and the content view's height. The second turns the adapter
 * off and on around `BeaconMonitor.init`, then feeds a scan result straight into the registered
 * callback. The third checks that a referrer's campaign is attached to exactly one screen view.
 */
package com.lordanex.lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WindowAndBeaconsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void theKeyboardHeightReachesQtAndTheContentIsResized() {
        MainActivity activity = Host.startMain();
        MainActivity.qtLoaded();
        View decor = activity.getWindow().getDecorView();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Under Robolectric the window's visible area is the display's.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The decor height is the full screen in these tests; both expected values below are
        // derived from it.
        int screen = decor.getHeight();

        // With a screen of 801 pixels, the keyboard height is 801 / 2 = 400 and the content gets
        // 801 − 400 = 401. Subtracting from the screen height, rather than halving it twice, keeps
        // odd heights exact.
        display.setHeight(screen / 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(ShadowNativeFunctions.calls.contains("setKeyboardHeight(" + screen / 2 + ")"));
        assertEquals(screen - screen / 2, content.getLayoutParams().height);

        // Restoring the full height must report a keyboard height of 0 and give the content back
        // `MATCH_PARENT`.
        display.setHeight(screen);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(ShadowNativeFunctions.calls.contains("setKeyboardHeight(0)"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
    }

    /**
     * These are the callbacks currently registered with the shadow LE scanner; an empty set means
     * no scan is running.
     */
    private Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void anIBeaconSeenReachesQtOnlyWithBluetoothOn() throws Exception {
        // The LE feature is switched on first, so the only difference between the two `init` calls
        // is whether the adapter is enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // This clears any scan left registered earlier, so the empty check below sees only the
        // effect of this `init`.
        BeaconMonitor.stop();
        BluetoothAdapter.getDefaultAdapter().disable();
        BeaconMonitor.init(app);
        assertTrue(scans().isEmpty());

        BluetoothAdapter.getDefaultAdapter().enable();
        BeaconMonitor.init(app);
        // The flag is set before the result is delivered; the beacon distance is then expected to
        // reach the list of calls to Qt.
        MainActivity.qt = true;
        byte[] frame = {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
                (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
                0x00, 0x01, 0x00, 0x02, (byte) 0xC5};
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(frame), -79, 0);
        // The callback is called directly, as the scanner would on a match. The check reads
        // `calls.get(0)`, so nothing else may have reached the list earlier in this test.
        scans().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        assertEquals("onBeaconDistance(E2C56DB5-DFFB-48D2-B060-D0F5A71096E0, 10.0)", ShadowNativeFunctions.calls.get(0));

        BeaconMonitor.stop();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void anInstallReferrerGivesTheNextScreenViewItsCampaign() {
        Host.startMain();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store&utm_campaign=spring"));
        // The broadcast is delivered on the main looper, so that looper is idled before the screen
        // views are sent.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.sendScreenView("Main");
        MainActivity.sendScreenView("Chat");
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        // The `Tracker` stub logs a `TreeMap`, so keys appear sorted and `&cd`, `&cn` and `&cs`
        // sit side by side. The second view must carry no `&cn`, meaning the campaign is used for
        // one hit only.
        assertTrue(hits.contains("&cd=Main, &cn=spring, &cs=store"));
        assertFalse(hits.contains("&cd=Chat, &cn"));
    }
}
