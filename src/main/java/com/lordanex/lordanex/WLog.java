/*
 * Mirrors log messages to logcat and appends them, timestamped, to a text file under the external
 * Documents directory. Paths for the log, a second log, a zip archive and a contacts cache are
 * computed once at class load, but only fileName is written here. File writes are serialized by a
 * class-level lock, and any write error is ignored, so logging through d, i and e does not throw.
 */
package com.lordanex.lordanex;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WLog {

    public static final String TAG = "WLTracker";
    public static final boolean LOGCAT_OUT = true;

    /**
     * The pattern holds month, day and time with no year. The shared formatter is used only inside
     * the synchronized writeLog.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

    public static String fileName;
    public static String fileName2;
    public static String zipFileName;
    public static String documentsPath;
    public static String cachedContactsFilename;

    static {
        fileName = Environment.getExternalStorageDirectory() + "/Documents/wllog.txt";
        fileName2 = Environment.getExternalStorageDirectory() + "/Documents/wllog2.txt";
        zipFileName = Environment.getExternalStorageDirectory() + "/Documents/log.zip";
        documentsPath = Environment.getExternalStorageDirectory() + "/Documents/";
        cachedContactsFilename = Environment.getExternalStorageDirectory() + "/Documents/cachedContacts.txt";
    }

    public static void d(String tag, String msg) {
        if (LOGCAT_OUT) Log.d(tag, msg);
        writeLog(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (LOGCAT_OUT) Log.i(tag, msg);
        writeLog(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOGCAT_OUT) Log.e(tag, msg);
        writeLog(tag, msg);
    }

    /**
     * Logs the exception's full stack trace text as an error message.
     */
    public static void e(String tag, Exception e) {
        e(tag, Log.getStackTraceString(e));
    }

    private static synchronized void writeLog(String tag, String msg) {
        // Opens the file in append mode and closes it again for each message.
        try (FileWriter fw = new FileWriter(fileName, true)) {
            fw.write(dateFormat.format(new Date()) + " " + tag + ": " + msg + "\r\n");
            fw.flush();
        } catch (Throwable ex) {
        }
    }

    /**
     * Goes only to logcat under the WLTracker tag, never to the file.
     */
    public static void write(String msg) {
        Log.d(TAG, msg);
    }

}
