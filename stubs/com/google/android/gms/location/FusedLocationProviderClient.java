// Stand-in for Google Play services' fused location client. It hands the work on to
// android.location.LocationManager: updates come from the provider that fits the request's
// priority, at its interval, and each fix reaches the PendingIntent as a LocationResult.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    /** One listener for each PendingIntent, across clients, as the fused provider keeps them. */
    private static final Map<PendingIntent, LocationListener> listeners = new HashMap<>();

    private final Context context;
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        removeLocationUpdates(callbackIntent);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent fix = new Intent().putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                        LocationResult.create(Collections.singletonList(location)));
                try {
                    callbackIntent.send(context, 0, fix);
                } catch (PendingIntent.CanceledException e) {
                    removeLocationUpdates(callbackIntent);
                }
            }
        };
        synchronized (listeners) {
            listeners.put(callbackIntent, listener);
        }
        manager.requestLocationUpdates(provider, request.interval, 0, listener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callbackIntent);
        }
        if (listener != null)
            manager.removeUpdates(listener);
    }

    /** The newest last known fix of the manager's providers, or null. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime()))
                last = l;
        }
        return new Task<>(last);
    }
}
