// Stand-in for the Crashlytics NDK kit: a plain kit object handed to Fabric.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
