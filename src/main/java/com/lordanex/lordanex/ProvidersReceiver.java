/*
 * Forwards network connectivity changes to WLServer. The first broadcast and any change of state
 * are passed on, while a repeat of the same state is dropped. This state is held in the fields of
 * this receiver instance.
 */
package com.lordanex.lordanex;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ProvidersReceiver extends BroadcastReceiver {

	final String LOG_TAG = "WLProvidersReceiver";
	
	boolean connectInit = false;
	boolean connectStatus = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
        	String action = intent.getAction();
        	// A null intent or action throws here, and the catch below logs it.
        	if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        		boolean connect = WLServer.hasNetwork(context);
        		// For example, false then false reports only once, while false then true reports
        		// twice.
        		if(!connectInit || connectStatus!=connect) {
        			connectInit = true;
        			connectStatus = connect;
                    WLog.i(LOG_TAG, "Connection " + connect);
        			WLServer.onNetworkChanged(connect);
        		}
        	}
        } catch(Exception ex) {
            WLog.e(LOG_TAG, ex);
        }
    }
    
    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against every running service the ActivityManager reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
