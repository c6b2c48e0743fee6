/*
 * Tracks the device location through the fused location provider, in one of several tracking modes
 * that the user's preferences store. buildGoogleApiClient must run first, because every other
 * method uses the context, preferences and client it sets. The mode picks the update interval and
 * priority. Updates go as broadcasts to LocationUpdatesBroadcastReceiver through one
 * PendingIntent, and an ongoing notification is shown while they run. requestLastLocation sends
 * the last known fix through that same PendingIntent, so the receiver handles it like a normal
 * update.
 */
package com.lordanex.lordanex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

final class GoogleApiHelper {
    /**
     * The notification id lets destroyNotification cancel exactly the notification that
     * createNotification posted.
     */
    private static final int NOTIFY_ID = 1;
    private static final String CHANNEL_ID = "1";

    /**
     * Modes are plain ints so they can be stored directly in preferences through
     * PreferenceHelper.setMode.
     */
    public static class LocationMode {
        static final int OFF = 0; //=disable operation
        static final int FOREGROUND = 1;
        static final int ECO = 2;
        static final int NORMAL = 3;
        static final int ACCURATE = 4;
    }

    private int mode = LocationMode.OFF;
    /**
     * The default interval is 5 * 60 * 1000 = 300000 ms. The fastest interval is computed once,
     * here, as 300000 / 5 = 60000 ms, and applyTrackMode leaves it unchanged.
     */
    private long mTrackingInterval = 5 * 60 * 1000;
    private long mFastestTrackingInterval = mTrackingInterval / 5;
    private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mFusedLocationProviderClient;

    private Context mContext;
    private PreferenceHelper mPref;

    public void buildGoogleApiClient(Context ctx) {
        // A second call returns here, so it keeps the first context and does not reload the mode.
        if (mFusedLocationProviderClient != null) //already
            return;
        mContext = ctx;
        mPref = new PreferenceHelper(mContext);
        // The mode comes from preferences, so a restarted process resumes the last chosen mode. A
        // fresh install reads OFF.
        mode = mPref.getMode();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
        applyTrackMode();
    }

    private void createLocationRequest() {
        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest();
        // A new request is built on every start from the current interval and priority fields, so
        // the values from the latest applyTrackMode take effect.
        mLocationRequest.setInterval(mTrackingInterval).setFastestInterval(mFastestTrackingInterval)
                .setPriority(mPriority);
    }


    private PendingIntent getPendingIntent() {
        // Each call builds the same component, action and request code 0. getBroadcast therefore
        // returns a matching PendingIntent, which lets removeLocationUpdates cancel what
        // requestLocationUpdates registered.
        Intent intent = new Intent(mContext, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        return PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestLocationUpdates() {
        if (mode == LocationMode.OFF)
            return;
        WLog.write("requestLocationUpdates()");
        // Without permission nothing is registered, and neither the run flag nor the notification
        // is set.
        if(checkLocationPermission(mContext)) {
            createLocationRequest();
            mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, getPendingIntent());
            mPref.setLocationIsRun(true);
            createNotification();
        }
    }

    private void createNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon))
                        .setContentText(mContext.getString(R.string.notification_text))
                        .setContentTitle(mContext.getString(R.string.notification_title));

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Android O and later need a channel before they will post. Creating a channel with an
            // existing id does not create a second one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = "WL";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(NOTIFY_ID, mBuilder.build());
        }
    }

    private void destroyNotification() {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
        }
    }

    static public boolean checkLocationPermission(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both fine and coarse location must be granted. Before Android M, permissions are
            // granted at install, so the method returns true.
            return !(ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ctx.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    public void requestLastLocation() {
        if(!checkLocationPermission(mContext))
            return;
        mFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location, or a Qt side that is not running, drops the fix
                        // silently.
                        if(location != null && MainActivity.qt) {
                            Intent intent = new Intent(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
                            List<Location> locList = new ArrayList<Location>();
                            locList.add(location);
                            LocationResult locResult = LocationResult.create(locList);
                            // The result goes under the extra key that
                            // LocationResult.extractResult reads, so the receiver's normal path
                            // parses this fix.
                            intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", locResult);
                            try {
                                // The intent passed to send fills in the PendingIntent's own
                                // intent, adding the result extra to the broadcast.
                                getPendingIntent().send(mContext, 0, intent);
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public void activityCreated() {
        requestLocationUpdates();
    }


    public void activityDestroyed() {
        // Only FOREGROUND stops with the activity. Every other mode keeps tracking after the
        // activity is destroyed.
        if(mode == LocationMode.FOREGROUND)
            removeLocationUpdates();
    }

    /**
     * This ignores the mode. It unregisters the shared PendingIntent, clears the stored run flag
     * and removes the notification.
     */
    public void removeLocationUpdates() {
        WLog.write("removeLocationUpdates()");
        mFusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
        mPref.setLocationIsRun(false);
        destroyNotification();
    }

    public void setTrackingMode(int m) {
        // Setting the current mode again does nothing, so no restart happens.
        if(mode!=m) {
            WLog.write("Set mode " + m);
            mode = m;
            mPref.setMode(mode);
            applyTrackMode();
            restartLocationService();
        }
    }

    private void restartLocationService() {
        // Removing first means the new request, with the new interval and priority, replaces the
        // old one rather than running alongside it.
        removeLocationUpdates();
        requestLocationUpdates();
    }

    /**
     * OFF changes no parameters, but the restart in setTrackingMode still removes updates, and
     * requestLocationUpdates then returns early.
     */
    private void applyTrackMode() {
        switch (mode) {
            case LocationMode.OFF:

                break;
            case LocationMode.FOREGROUND:
            case LocationMode.NORMAL:
                mTrackingInterval = 5 * 60 * 1000;
                mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case LocationMode.ACCURATE:
                // ACCURATE asks for a fix every 60000 ms at high accuracy. ECO asks every 900000
                // ms at low power.
                mTrackingInterval = 1 * 60 * 1000;
                mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case LocationMode.ECO:
                mTrackingInterval = 15 * 60 * 1000;
                mPriority = LocationRequest.PRIORITY_LOW_POWER;
                break;
        }
    }


}
