/*
 * Passes a refreshed Firebase instance token to the native side and to the AppsFlyer uninstall
 * tracker. This happens only while Qt is running; otherwise this method drops the token.
 */
package com.lordanex.lordanex;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class WLFirebaseInstanceIDService extends FirebaseInstanceIdService {


    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        WLog.i("FCM", "Got token");
        if (MainActivity.qt) {
            NativeFunctions.registerFirebaseToken(refreshedToken);
            AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), refreshedToken);
        }
    }

}
