/*
 * Drives location tracking end to end. Fixes are fed through Robolectric's location manager
 * shadow, MainActivity's static calls set the login and mode, and the points are checked on the
 * server Host starts, in its per-login list. Each test begins from Host.reset with no server
 * sessions and no points, with location permission granted and the network provider on. Pushes
 * that fail are checked in DBHelper's store, and waiting for asynchronous pushes goes through
 * Host.waitFor.
 */
package com.lordanex.lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.server.dropSessions();
        Host.server.points.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Latitude tells the fixes apart. Time and elapsed realtime are read from the current clocks,
     * so a fix made after ShadowSystemClock.advanceBy carries the advanced time.
     */
    private static Location fix(String provider, double latitude) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(30.5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Returns alice's list once it holds at least count points; after the 5 s wait it may be
     * shorter or null, and the caller's get then fails.
     */
    private List<JSONObject> pushed(int count) throws InterruptedException {
        Host.waitFor(() -> Host.server.points.containsKey("alice") && Host.server.points.get("alice").size() >= count);
        return Host.server.points.get("alice");
    }

    @Test
    public void trackingSendsEachFixToQtAndTheServer() throws Exception {
        // No EXTRA_SCALE is set, so BatteryReceiver divides by its default 100: 42 * 100 / 100 =
        // 42, the battery value expected in the pushed point.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        Host.startMain();
        MainActivity.saveAuth("alice", "secret");
        MainActivity.setInvis(true);
        MainActivity.qtLoaded();
        assertEquals(0, notifications.getActiveNotifications().length);

        // NORMAL posts one notification and asks the network provider for updates every 300000 ms,
        // which is five minutes.
        MainActivity.setTrackingMode(GoogleApiHelper.LocationMode.NORMAL);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(300000, interval(LocationManager.NETWORK_PROVIDER));

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 50.25));
        JSONObject point = pushed(1).get(0);
        assertEquals(50.25, point.getDouble("latitude"), 1e-9);
        assertEquals(42, point.getInt("battery"));
        assertTrue(point.getBoolean("invis"));
        assertTrue(ShadowNativeFunctions.calls.stream().anyMatch(c -> c.startsWith("onPointReceived(") && c.contains("50.25")));

        // Pushes the last fix again, so the second point also has latitude 50.25.
        MainActivity.requestLocationUpdate();
        assertEquals(50.25, pushed(2).get(1).getDouble("latitude"), 1e-9);

        MainActivity.setTrackingMode(GoogleApiHelper.LocationMode.OFF);
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(new PreferenceHelper(app).getLocationIsRun());
    }

    @Test
    public void aRefusedPointIsKeptAndPushedAfterTheNextSuccess() throws Exception {
        Host.startMain();
        // A wrong password makes the push fail, so the first point must land in DBHelper's table
        // instead.
        MainActivity.saveAuth("alice", "wrong");
        MainActivity.setTrackingMode(GoogleApiHelper.LocationMode.NORMAL);
        DBHelper db = new DBHelper(app);

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10));
        Host.waitFor(() -> db.getLocations() != null);
        assertEquals(10, db.getLocations().get(0).loc.getLatitude(), 1e-9);

        MainActivity.saveAuth("alice", "secret");
        // The clock moves one NORMAL interval, 300000 ms, before the correct login sends the
        // second fix.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20));
        List<JSONObject> points = pushed(2);
        // The new point arrives first and the stored one after it. The store is then emptied,
        // which getLocations reports as null.
        assertEquals(20, points.get(0).getDouble("latitude"), 1e-9);
        assertEquals(10, points.get(1).getDouble("latitude"), 1e-9);
        Host.waitFor(() -> db.getLocations() == null);
        assertNull(db.getLocations());
    }

    @Test
    public void theSavedModeSurvivesARestart() {
        // ACCURATE is saved while the first activity lives; a fresh activity reads it back and
        // asks GPS for updates every 60000 ms.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.setTrackingMode(GoogleApiHelper.LocationMode.ACCURATE);
        first.pause().stop().destroy();

        Host.startMain();
        assertEquals(GoogleApiHelper.LocationMode.ACCURATE, new PreferenceHelper(app).getMode());
        assertEquals(60000, interval(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void aSavedLoginSignsInAgainAfterAuthreq() throws Exception {
        Host.startMain();
        MainActivity.saveAuth("alice", "secret");
        JSONObject point = new JSONObject().put("latitude", 1);
        assertTrue(WLServer.isOK(WLServer.request("/navdata/push", point)));
        // With the session dropped, the next push needs exactly one new /auth/login and still
        // succeeds, leaving both points on the server.
        Host.server.dropSessions();
        int logins = count("/auth/login");

        assertTrue(WLServer.isOK(WLServer.request("/navdata/push", point)));
        assertEquals(logins + 1, count("/auth/login"));
        assertEquals(2, Host.server.points.get("alice").size());
    }

    @Test
    public void withoutANetworkNoRequestIsMade() {
        Host.startMain();
        // Clearing the active network, broadcasting CONNECTIVITY_ACTION and idling the looper
        // delivers the change; request then returns null without reaching the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int before = Host.server.requests.size();

        assertNull(WLServer.request("/chat/callbusy?to=bob"));
        assertEquals(before, Host.server.requests.size());
    }

    /**
     * Also asserts that the provider has exactly one request, so a repeated registration fails the
     * test.
     */
    private long interval(String provider) {
        List<android.location.LocationRequest> requests = locations.getLocationRequests(provider);
        assertEquals(1, requests.size());
        return requests.get(0).getIntervalMillis();
    }

    /**
     * Counts the recorded requests whose text contains path anywhere.
     */
    private static int count(String path) {
        return (int) Host.server.requests.stream().filter(r -> r.contains(path)).count();
    }
}
