package com.lordanex.lordanex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lordanex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Starts the program as its hosts do: the server stand-in on this machine, Android (Robolectric)
 * with WLApplication and MainActivity, then the Qt side's first calls. Prints what Qt received.
 * Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(Collections.singletonMap("demo", "secret"), null);
        System.setProperty("wlserver.host", server.start(0));

        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity.qtCreated();
        MainActivity.qtLoaded();
        shadowOf(Looper.getMainLooper()).idle();

        for (String call : ShadowNativeFunctions.calls)
            System.out.println("Qt received " + call);
        server.stop();
    }
}
