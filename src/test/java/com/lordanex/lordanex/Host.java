/*
 * Prepares shared state for the Robolectric tests. reset starts one local server for the JVM run
 * and points the app's host properties at it, then clears the static app state the tests depend
 * on. startMain takes MainActivity through setup, and waitFor lets background work land on the
 * main looper.
 */
package com.lordanex.lordanex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.lordanex.server.StandInServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The host's part for the tests: one server stand-in for the run, and the state reset between tests. */
final class Host {
    static StandInServer server;

    static void reset() throws IOException {
        // server is static, so the server and its photo directory are created once; port 0 lets
        // the system pick a free port, and the returned URL serves both host properties. bob.jpg
        // is 8 by 8 pixels, the width PushTest checks on the call screen.
        if (server == null) {
            File photos = Files.createTempDirectory("photos").toFile();
            writeJpeg(new File(photos, "bob.jpg"), 8, 8);
            server = new StandInServer(Collections.singletonMap("alice", "secret"), photos);
            String url = server.start(0);
            System.setProperty("wlserver.host", url);
            System.setProperty("wlmedia.host", url);
        }
        ShadowNativeFunctions.reset();
        MainActivity.qt = false;
        IncomingCallActivity.lastCall = 0;
        IncomingCallActivity.endCall();
        WLServer.onNetworkChanged(true);
    }

    static void writeJpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s. It returns quietly on timeout, leaving the
        // caller's assertion to fail, and the last idle runs any work posted in the final round.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
