/*
 * Sets up the process when the app starts. It keeps the application context in a static field,
 * initializes badges, the Crashlytics crash reporter with native crash support, and beacon
 * monitoring, and registers for battery broadcasts. It also tags crash reports with the stored
 * login, and forwards low-memory events to the native side when Qt is running.
 */
package com.lordanex.lordanex;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.lordanex.lordanex.badge.Badge;

import io.fabric.sdk.android.Fabric;

import org.qtproject.qt5.android.bindings.QtApplication;

public class WLApplication extends QtApplication {
    static final String TAG = "WLApplication";
	
    public static Context context;
	
    @Override
    public void onCreate() {
        super.onCreate();

        WLog.d(TAG, "App started up");

        // getBuildVersion and other static users depend on this being set in onCreate.
        context = getApplicationContext();
        Badge.init(this);
        //***** Init Crashlytics  *****
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        //***** Add user data  *****
        SharedPreferences prefs = getSharedPreferences("com.lordanex.lordanex", Context.MODE_PRIVATE);
        String phone = prefs.getString("login", null);
    	// Crash reports get an identifier only when a non-empty login is stored.
    	if (phone != null && phone.length()>0)
    		Crashlytics.setUserIdentifier(phone);

        BeaconMonitor.init(this); //check if BLE enabled and supported
        // ACTION_BATTERY_CHANGED can only be received by a receiver registered in code, not one
        // declared in the manifest.
        registerReceiver(new BatteryReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onTerminate() {
        WLog.d(TAG, "onTerminate");
        super.onTerminate();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        WLog.d(TAG, "onLowMemory");
        try {
            if (MainActivity.qt)
                NativeFunctions.onLowMemory();
        } catch(Exception ex) {
            WLog.e(TAG, ex);
        }
    }

    public static String getBuildVersion() {
        String retval = "";
        try {
            // Returns versionCode as text. If the package lookup fails, it returns an empty
            // string.
            retval = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return retval;
    }

}
