// Stand-in for the Qt program's native side of NativeFunctions (a Robolectric shadow named in
// robolectric.properties): records each call with its arguments, so that a run can print them and
// a test can check them. readyForIncoming answers the flag below, true unless a test sets it.
package com.lordanex.lordanex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(NativeFunctions.class)
public class ShadowNativeFunctions {
    /** Each call as name(arg, arg). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static volatile boolean readyForIncoming = true;

    public static void reset() {
        calls.clear();
        readyForIncoming = true;
    }

    /**
     * Arrays.toString gives the arguments as "[a, b]" and the brackets are cut off, so
     * record("showForm", "f1", "p") adds "showForm(f1, p)", a call with no arguments adds
     * "onCreate()", and a null argument shows as null.
     */
    private static void record(String name, Object... args) {
        String list = Arrays.toString(args);
        calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    @Implementation
    protected static void onCreate() {
        record("onCreate");
    }

    @Implementation
    protected static void onDestroy() {
        record("onDestroy");
    }

    @Implementation
    protected static void onResume() {
        record("onResume");
    }

    @Implementation
    protected static void onBeaconDistance(String b_uuid, double distance) {
        record("onBeaconDistance", b_uuid, distance);
    }

    @Implementation
    protected static void setKeyboardHeight(int height) {
        record("setKeyboardHeight", height);
    }

    @Implementation
    protected static void showForm(String formId, String formParam) {
        record("showForm", formId, formParam);
    }

    @Implementation
    protected static void showForm(String formId) {
        record("showForm", formId);
    }

    @Implementation
    protected static void onIncomingCall() {
        record("onIncomingCall");
    }

    @Implementation
    protected static void onPhotoSelect(String photoFile) {
        record("onPhotoSelect", photoFile);
    }

    @Implementation
    protected static void activateURL(String aUrl) {
        record("activateURL", aUrl);
    }

    @Implementation
    protected static void onPointReceived(int time, double latitude, double longitude, float altitude, short precision, byte sats, byte battery) {
        record("onPointReceived", time, latitude, longitude, altitude, precision, sats, battery);
    }

    @Implementation
    protected static void onNotification(String title, String text, String notifType, String recordId) {
        record("onNotification", title, text, notifType, recordId);
    }

    @Implementation
    protected static void answerCall(String caller, String caller_name, String caller_photo) {
        record("answerCall", caller, caller_name, caller_photo);
    }

    @Implementation
    protected static void onLowMemory() {
        record("onLowMemory");
    }

    @Implementation
    protected static boolean readyForIncoming() {
        record("readyForIncoming");
        return readyForIncoming;
    }

    @Implementation
    protected static void successfulSmsSending() {
        record("successfulSmsSending");
    }

    @Implementation
    protected static void unsuccessfulSmsSending() {
        record("unsuccessfulSmsSending");
    }

    @Implementation
    protected static void smsPermissionsWereGranted() {
        record("smsPermissionsWereGranted");
    }

    @Implementation
    protected static void registerFirebaseToken(String firebaseToken) {
        record("registerFirebaseToken", firebaseToken);
    }
}
