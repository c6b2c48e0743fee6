/*
 * Stores the battery level, tracking mode, location-running flag and invisibility flag in one
 * private preferences file. WLApplication reads its login entry from this same file. Every setter
 * uses apply, which updates memory at once and writes to disk in the background.
 */
package com.lordanex.lordanex;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    private static final String PREF_NAME = "com.lordanex.lordanex";
    private static final String BATTERY_PREF_NAME = "battery_pref_name";
    private static final String LOCATION_IS_RUN_PREF_NAME = "location_is_run_pref_name";
    private static final String INVIS_PREF_NAME = "invis_pref_name";
    private static final String MODE_PREF_NAME = "tracking_mode";
    private SharedPreferences mSharedPreferences;

    PreferenceHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public byte getBattery() {
        // The stored int is narrowed to a byte, so 0 to 100 keep their value. With nothing stored,
        // the result is 0.
        return (byte) mSharedPreferences.getInt(BATTERY_PREF_NAME, 0);
    }

    public void setBattery(int batteryLevel) {
        mSharedPreferences.edit().putInt(BATTERY_PREF_NAME, batteryLevel).apply();
    }

    public int getMode() {
         // Nothing stored yields OFF, so tracking stays disabled until a mode is set.
         return mSharedPreferences.getInt(MODE_PREF_NAME, GoogleApiHelper.LocationMode.OFF);
    }

    public void setMode(int mode) {
        mSharedPreferences.edit().putInt(MODE_PREF_NAME, mode).apply();
    }

    public boolean getLocationIsRun() {
        return mSharedPreferences.getBoolean(LOCATION_IS_RUN_PREF_NAME, false);
    }

    public void setLocationIsRun(boolean status) {
        mSharedPreferences.edit().putBoolean(LOCATION_IS_RUN_PREF_NAME, status).apply();
    }

    public void setInvis(boolean value) {
        mSharedPreferences.edit().putBoolean(INVIS_PREF_NAME, value).apply();
    }

    public boolean getInvis() {
        return mSharedPreferences.getBoolean(INVIS_PREF_NAME, false);
    }
}
