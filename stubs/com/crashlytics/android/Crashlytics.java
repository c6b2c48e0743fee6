// Stand-in for the Crashlytics crash reporting kit: logs what it is given.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "setUserIdentifier " + identifier);
    }
}
