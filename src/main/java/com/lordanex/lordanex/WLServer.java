/*
 * Sends JSON requests to a single API host over HttpURLConnection, keeping the session in a
 * process-wide CookieManager and logging in again from stored credentials when needed. All state
 * is static: cookies, the auth flag, the init flag and the network flag that onNetworkChanged
 * updates. request calls init lazily. It skips the call when offline, or when not authenticated
 * and reauth fails. When the server answers "AUTHREQ", it logs in again and repeats the call.
 * Failures are logged rather than thrown.
 */
package com.lordanex.lordanex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class WLServer {

    static final String LOG_TAG = "WLServer";
    /**
     * The host can be overridden through the wlserver.host system property.
     */
    public static final String host = System.getProperty("wlserver.host", "https://api.example");
    static final boolean DEBUG_LOG = false;

    private static CookieManager cookieManager;
    private static boolean isAuth;
    private static boolean _isInit;
    private static boolean _hasNetwork;

    static {
        isAuth = false;
        cookieManager = new CookieManager();
        _isInit = false;
    }

    /**
     * Installs the cookie manager as the default so every HttpURLConnection shares the session
     * cookie set by login. It runs its body only once, guarded by _isInit.
     */
    public static void init() {
        if (!_isInit) {
            CookieHandler.setDefault(cookieManager);

            System.setProperty("http.keepAlive", "true");
            System.setProperty("http.maxConnections", "10");

            // Seeds the network flag from current connectivity; after this it changes only through
            // onNetworkChanged.
            onNetworkChanged(hasNetwork(getContext()));

            _isInit = true;
        }
    }

    /**
     * Logs in with credentials from the app's private preferences. Missing or empty values clear
     * isAuth without any network call. Returns true only on an OK login response; with no context
     * it returns false and leaves isAuth unchanged.
     */
    private static boolean reauth() {
        boolean authorized = false;
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("com.lordanex.lordanex", Context.MODE_PRIVATE);

            String login = preferences.getString("login", null);
            String password = preferences.getString("password", null);
            if ((login == null) || (login.length() == 0) ||
                    (password == null) || (password.length() == 0)) {
                isAuth = false;
            } else {
                WLog.d(LOG_TAG, "reauth " + login);

                // Passing allowReauth as true lets this login request through the auth gate in
                // request. That gate would otherwise call reauth again.
                JSONObject obj = WLServer.request("/auth/login?login=" + Uri.encode(login) + "&password=" + Uri.encode(password) + "&service=1", null, true);

                isAuth = isOK(obj);

                WLog.d(LOG_TAG, "reauth: " + isAuth);

                authorized = isAuth;
            }
        }
        return authorized;
    }

    /**
     * A null object or a missing status both count as failure.
     */
    public static boolean isOK(JSONObject obj) {
        return (obj != null) && "OK".equals(obj.optString("status"));
    }


    public static JSONObject request(String func) {
        return request(func, null, false);
    }

    public static JSONObject request(String func, JSONObject data) {
        return request(func, data, false);
    }

    /**
     * Synchronized on the class, so requests run one at a time. Nested login and retry calls on
     * the same thread still proceed because the monitor is reentrant.
     */
    synchronized public static JSONObject request(String func, JSONObject data, boolean allowReauth) {
        JSONObject result = null;
        init();
        // Offline returns null without attempting login. allowReauth bypasses the auth check.
        // Otherwise an unauthenticated call first tries reauth and is skipped if that fails.
        if (_hasNetwork && (allowReauth || isAuth || reauth())) {

            try {
                URL url = new URL(host + func);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                try {
                    // A data object turns the call into a POST with a JSON body; without one the
                    // request is a GET.
                    if (data != null) {
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("content-type", "application/json; charset=utf-8");
                        urlConnection.setRequestProperty("Connection", "Keep-Alive");

                        OutputStream os = urlConnection.getOutputStream();
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
                            writer.write(data.toString());
                            writer.flush();
                        }
                    }

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String jsonResponse = convertInputStreamToString(in);

                    result = new JSONObject(jsonResponse);

                    String status = result.optString("status");
                    // The server signals an expired session. After a successful reauth the call is
                    // repeated through this same method, so the retry can log in and retry again
                    // if it also gets AUTHREQ. If reauth fails, the AUTHREQ response itself is
                    // returned.
                    if ("AUTHREQ".equals(status)) {
                        WLog.d(LOG_TAG, "Returned " + status);
                        if (reauth()) {
                            result = request(func, data, false);
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }


            } catch (ConnectException | UnknownHostException e) {
                WLog.d(LOG_TAG, "No connection");
            } catch (Exception e) {
                WLog.e(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * Lines are joined without separators, so newlines in the response body are dropped. The
     * reader uses the default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null)
            result.append(line);

        inputStream.close();
        return result.toString();
    }

    public static void onNetworkChanged(boolean hasNetwork) {
        _hasNetwork = hasNetwork;
    }

    /**
     * Reads the application-wide context, logging an error and returning null when it is not yet
     * set.
     */
    private static Context getContext() {
        Context context = null;
        if (WLApplication.context != null) {
            context = WLApplication.context;
        } else {
            WLog.e(LOG_TAG, "No context");
        }
        return context;
    }

    /**
     * A network that is still connecting counts as available.
     */
    public static boolean hasNetwork(Context context) {
        boolean res = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null) {
                res = active.isConnectedOrConnecting();
            }
        }
        return res;
    }
}
