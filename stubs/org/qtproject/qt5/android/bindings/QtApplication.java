// Stand-in for Qt's QtApplication, the host application of the Qt program: a plain Application.
package org.qtproject.qt5.android.bindings;

import android.app.Application;

public class QtApplication extends Application {
}
