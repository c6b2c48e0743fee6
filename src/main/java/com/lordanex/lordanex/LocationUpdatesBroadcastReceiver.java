/*
 * Receives fused-location broadcasts and sends each fix to the server and, when Qt is running, to
 * the native UI. Each fix is pushed on its own thread. A failed push stores the point in DBHelper.
 * A successful push then drains the stored backlog in batches through flush, which holds a
 * class-wide lock so concurrent threads never push the same stored points.
 */
package com.lordanex.lordanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    static final String ACTION_PROCESS_UPDATES =
            "com.lordanex.action.PROCESS_UPDATES";
    private DBHelper dbHelper; //DB for points
    /**
     * This is -1 and is not changed in this class, so every point carries -1 as its satellite
     * count.
     */
    private byte gpsSatsAvailable = -1;
    private PreferenceHelper mPreferenceHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Helpers are created on the first broadcast and reused on later ones handled by the same
        // receiver instance.
        if(dbHelper == null) {
            dbHelper = new DBHelper(context);
            mPreferenceHelper = new PreferenceHelper(context);
        }
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult returns null when the intent has no location result, and the
                // broadcast is then ignored.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    for (Location loc: locations) {
                        WLog.write("Location: " + loc + " battery: "+mPreferenceHelper.getBattery());
                        sendLocation(loc);
                        sendLocationToUI(loc);
                    }
                }
            }
        }
    }

    public void sendLocationToUI(Location loc) {
        try {
            if (MainActivity.qt) {
                // Time goes from milliseconds to whole seconds, altitude to float, and accuracy to
                // a truncated short. For example, an accuracy of 12.7 m becomes 12.
                NativeFunctions.onPointReceived((int) (loc.getTime() / 1000), loc.getLatitude(), loc.getLongitude(), (float) loc.getAltitude(), (short) loc.getAccuracy(), gpsSatsAvailable, mPreferenceHelper.getBattery());
            }
        } catch(Exception ex) {
            // A failure here, for example from the native call, is logged, so one point cannot
            // stop the loop in onReceive.
            WLog.write(ex.toString());
        }
    }

    private void sendLocation(Location location) {
        // Battery level and invisibility are read now, so the point carries the values current
        // when it was received.
        new Thread(new SendCoordRunnable(new WLLocation(location, gpsSatsAvailable, mPreferenceHelper.getBattery(), mPreferenceHelper.getInvis()))).start();
    }

    private void flushAll() {
        new Thread(new FlushRunnable()).start();
    }

    /**
     * Returns true only if stored points were pushed and deleted, so the callers' loops run until
     * the store is empty or a push fails. The outcome when the store is empty depends on
     * getLocations. One flush runs at a time, across receivers, so no point is pushed twice.
     */
    private boolean flush() throws Exception {
        synchronized (LocationUpdatesBroadcastReceiver.class) {
            ArrayList<WLLocation> locations = dbHelper.getLocations();
            if (locations != null) {
                JSONObject msg = new JSONObject();
                JSONArray coords = new JSONArray();
                msg.put("coords", coords);
                for (WLLocation loc: locations) {
                    coords.put(loc.serialize());
                }
                JSONObject jo = WLServer.request("/navdata/push", msg);
                if (WLServer.isOK(jo)) {
                    dbHelper.removeLocations(locations);
                    return true;
                }
            }
            return false;
        }
    }

    class SendCoordRunnable implements Runnable {
        WLLocation loc;
        public SendCoordRunnable(WLLocation loc){
        	this.loc=loc;
        }
        public void run() {
            try {
                JSONObject msg = loc.serialize();
                JSONObject jo = WLServer.request("/navdata/push", msg);
                if (WLServer.isOK(jo)) {
                    // Once the server accepts a live point, the stored backlog is pushed batch by
                    // batch until flush returns false.
                    while (flush())
                        ;
                } else {
                    // Only a push that the server rejects stores the point. A thrown exception
                    // skips to the catch and only logs.
                    dbHelper.storeLocation(loc);
                }
            } catch (Exception ex) {
                WLog.write(ex.toString());
            }
        }
    }

    class FlushRunnable implements Runnable {
        public void run() {
            try {
                while (flush())
                    ;
            } catch (Exception ex) {
                WLog.write(ex.toString());
            }
        }
    }
}
