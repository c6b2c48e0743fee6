/*
 * Declares native methods implemented on the Qt side, through which Java code passes lifecycle
 * events, locations, calls, notifications and tokens. The callers shown here first check
 * MainActivity.qt, because calling a native method with no loaded implementation throws
 * UnsatisfiedLinkError.
 */
package com.lordanex.lordanex;

public class NativeFunctions {
    public static native void onCreate(); //signal that everything is started to QT
    public static native void onDestroy();
    public static native void onResume(); 
    public static native void onBeaconDetected(String b_uuid, String b_login, int distance, int fdistance, double coef);
    public static native void onBeaconStatus(String b_uuid, boolean bOn);
    public static native void onBeaconDistance(String b_uuid, double distance);
    public static native void setKeyboardHeight(int height);
    public static native void showForm(String formId, String formParam);
    public static native void showForm(String formId);
    public static native void onReceiveQ50ID(String id);
    public static native void onIncomingCall();
    public static native void onPhotoSelect(String photoFile);
    public static native void activateURL(String aUrl);
    /**
     * time is in seconds, and precision is the accuracy truncated to a short.
     * LocationUpdatesBroadcastReceiver passes a satellite count of -1.
     */
    public static native void onPointReceived(int time, double latitude, double longitude, float altitude, short precision, byte sats, byte battery);
    public static native void onNotification(String title, String text, String notifType, String recordId);
    public static native void answerCall(String caller, String caller_name, String caller_photo);
    public static native void onJavaException(String excDesc);
    public static native void onLowMemory();
    public static native void onPassReceive(String android_smsreceiver_passw);
    /**
     * IncomingCallActivity.ready sends a busy reply when this returns false.
     */
    public static native boolean readyForIncoming();
    public static native void successfulSmsSending();
    public static native void unsuccessfulSmsSending();
    public static native void smsPermissionsWereGranted();
    public static native void registerFirebaseToken(String firebaseToken);
}
