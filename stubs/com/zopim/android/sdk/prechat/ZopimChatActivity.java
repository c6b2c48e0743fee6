// Stand-in for the Zopim support chat SDK's chat screen: a plain Activity.
package com.zopim.android.sdk.prechat;

import android.app.Activity;

public class ZopimChatActivity extends Activity {
}
