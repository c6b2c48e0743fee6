// Stand-in for the Zopim support chat SDK: logs the visitor it is given.
package com.zopim.android.sdk.api;

import android.util.Log;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    public static void setVisitorInfo(VisitorInfo visitorInfo) {
        Log.i("ZopimChat", "setVisitorInfo " + visitorInfo);
    }
}
