// Stand-in for Qt's QtActivity, the host activity of the Qt program. The real one loads Qt and
// shows its surface; this one shows a plain view in its place.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
