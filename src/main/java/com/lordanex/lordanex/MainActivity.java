/*
 * Hosts the Qt-based app as its Android activity and gives native code a static bridge, reached
 * through the shared instance inst, to platform services: permissions, SMS sending with a SIM
 * choice, reading and creating contacts, photo picking with EXIF rotation, location and GPS
 * settings, analytics events, log and contact cache files and a support chat. Outcomes travel back
 * to native code through NativeFunctions callbacks such as successfulSmsSending,
 * smsPermissionsWereGranted and onPhotoSelect. inst is set in onCreate and cleared in onDestroy,
 * and most static helpers dereference it without a check, so they must only run while the activity
 * exists. photoPath carries the camera target from pickPhoto to onActivityResult. referrer carries
 * the install referrer to the next screen view. receiverPhone and receiverBody keep the last SMS
 * request for the permission callback.
 */
package com.lordanex.lordanex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{

    static final String LOG_TAG = "WLActivity";
    /**
     * Volatile so that a write made through setInvis on one thread is seen by readers on other
     * threads; restored from PreferenceHelper in onCreate.
     */
    public volatile boolean invis = false;
    /**
     * Single shared receiver for SMS "sent" results; created lazily by getSmsReceiver and
     * registered anew before each send.
     */
    public static BroadcastReceiver smsReceiver;
    public static boolean qt = false;
    /**
     * Set in onCreate and set to null in onDestroy; static helpers that use it without a null
     * check throw once the activity is gone.
     */
    public static MainActivity inst;
    /**
     * Display density from onCreate; it stays 0 until then, so getDP returns 0 if it is called
     * earlier.
     */
    static float dp;
    private KeyboardHeightProvider keyboardProv;
    /**
     * Holds the last install referrer until sendScreenView attaches it to one hit and clears it.
     */
    private String referrer;

    private BroadcastReceiver referrerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            referrer = intent.getStringExtra("referrer");
        }
    };

    /**
     * Builds the receiver on first use and reuses it afterwards. Whatever the result code, the
     * receiver reports exactly one outcome to native code and unregisters itself. This matches
     * sendSmsBySmsManager, which registers it once per message.
     */
    public static BroadcastReceiver getSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only RESULT_OK counts as success; every listed error code and any unknown
                    // code report failure.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            NativeFunctions.successfulSmsSending();
                            // Unregisters through the delivering context, which is inst, the same
                            // context that registered it.
                            context.unregisterReceiver(smsReceiver);
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            NativeFunctions.unsuccessfulSmsSending();
                            context.unregisterReceiver(smsReceiver);
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            NativeFunctions.unsuccessfulSmsSending();
                            context.unregisterReceiver(smsReceiver);
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            NativeFunctions.unsuccessfulSmsSending();
                            context.unregisterReceiver(smsReceiver);
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            NativeFunctions.unsuccessfulSmsSending();
                            context.unregisterReceiver(smsReceiver);
                            break;
                        default:
                            NativeFunctions.unsuccessfulSmsSending();
                            context.unregisterReceiver(smsReceiver);
                            break;
                    }
                }
            };
        }
        return smsReceiver;
    }

    /**
     * Recipient and text kept by sendSMSTest so that the SMS_REQUEST branch of
     * onRequestPermissionsResult can send them after a grant.
     */
    public static String receiverPhone = "";
    public static String receiverBody = "";

    /**
     * Request codes shared with onRequestPermissionsResult. Only permission callbacks see them, so
     * the equal value of PICK_IMAGE_REQUEST, which goes through onActivityResult, does not clash.
     */
    public static final int LOCATION_REQUEST = 0;
    public static final int SMS_REQUEST = 1;
    public static final int ALL_PERMISSIONS_REQUEST = 2;
    public static final int SMS_PERMISSIONS_REQUEST = 3;

    /**
     * Asks for all eight runtime permissions at once if any one of them is missing. The answer
     * arrives in the ALL_PERMISSIONS_REQUEST branch, which acts only on the location results.
     * Below API 23 the permissions come from the manifest at install time, so nothing is
     * requested.
     */
    public void requestPermissionsInternal()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                requestPermissions( new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.RECORD_AUDIO },
                        ALL_PERMISSIONS_REQUEST );
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requested before anything else, so the dialog can be answered while the rest of start-up
        // and Qt loading proceed.
        requestPermissionsInternal();

        AppEventsLogger.activateApp(this);
        // Assigned before the helpers below and before Qt calls back into the static bridge, which
        // depends on inst.
        MainActivity.inst = this;

        mPreferenceHelper = new PreferenceHelper(this);

        // Restores the invisibility setting persisted by setInvis.
        invis = mPreferenceHelper.getInvis();

        // Rotates the log file before the first WLog write of this run, so the new session starts
        // in a file below the size limit.
        initLog();
        WLog.i(LOG_TAG,"");
        WLog.i(LOG_TAG,"-----  RUNNING  ----- "+Thread.currentThread().getName());
        WLog.i(LOG_TAG,WLog.fileName);

        // The layout flags let content draw under a transparent status bar. getStatusBarHeight
        // returns a real height only on this same API range, so the UI can pad for the bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window w = getWindow();
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);

            AndroidBug5497Workaround.assistActivity(this);
        }

        keyboardProv = new KeyboardHeightProvider(this);
        // Catches the store's install-referrer broadcast into referrer; the matching
        // unregisterReceiver is in onDestroy.
        registerReceiver(referrerReceiver, new IntentFilter("com.android.vending.INSTALL_REFERRER"));

        dp = getResources().getDisplayMetrics().density;

        mGoogleApiHelper = new GoogleApiHelper();
        mGoogleApiHelper.buildGoogleApiClient(this);

        // Tracker used by sendScreenView and both sendEvent overloads.
        mTracker = GoogleAnalytics.getInstance(getApplication()).newTracker(R.xml.global_tracker);
        mTracker.enableAdvertisingIdCollection(true);

        AppsFlyerLib.getInstance().sendPushNotificationData(this);
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);

        // LOCATION_REQUEST and SMS_REQUEST require every requested permission, through
        // checkGrantResults, before they act.
        if(requestCode == LOCATION_REQUEST)
        {
            if(checkGrantResults(grantResults) == PackageManager.PERMISSION_GRANTED)
                mGoogleApiHelper.requestLocationUpdates();
        }
        else if(requestCode == SMS_REQUEST)
        {
            if(checkGrantResults(grantResults) == PackageManager.PERMISSION_GRANTED)
                sendSmsWithPermission(receiverPhone, receiverBody);
            else
                NativeFunctions.unsuccessfulSmsSending();
        }
        else if(requestCode == ALL_PERMISSIONS_REQUEST)
        {
            // The combined request also contains non-location permissions, so the two location
            // results are found by name rather than by summing all results. Example: fine denied
            // and coarse granted still starts location updates.
            int fineLocationIdx = -1;
            int coarseLocationIdx = -1;

            for(int i=0; i < permissions.length; i++)
            {
                if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    fineLocationIdx = i;
                else if(permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    coarseLocationIdx = i;
            }

            // A location permission that is absent from the result arrays counts as denied.
            int fineLocationPermission = PackageManager.PERMISSION_DENIED;
            int coarseLocationPermission = PackageManager.PERMISSION_DENIED;

            if(fineLocationIdx != -1)
                fineLocationPermission = grantResults[fineLocationIdx];

            if(coarseLocationIdx != -1)
                coarseLocationPermission = grantResults[coarseLocationIdx];


            if(fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED)
                mGoogleApiHelper.requestLocationUpdates();
        }
        else if(requestCode == SMS_PERMISSIONS_REQUEST)
        {
            // Native code is told of the grant and decides what to send next; a denial is reported
            // as a failed send.
            if(checkGrantResults(grantResults) == PackageManager.PERMISSION_GRANTED)
                NativeFunctions.smsPermissionsWereGranted();
            else
                NativeFunctions.unsuccessfulSmsSending();
        }
    }

    /**
     * Relies on PERMISSION_GRANTED being 0 and PERMISSION_DENIED being -1: the sum is 0 only when
     * every entry is granted. Example: {0, -1} sums to -1 and {-1, -1} to -2. Both differ from
     * GRANTED, which is the only value callers compare against. An empty array, as when the
     * request is interrupted, starts at DENIED and so never reads as granted.
     */
    public int checkGrantResults(int[] grantResults)
    {
        int summ = grantResults.length == 0 ? PackageManager.PERMISSION_DENIED : 0;
        for (int permissionResult: grantResults) {
            summ += permissionResult;
        }
        return summ;
    }


    /**
     * Called from the Qt side; posts the native onCreate hook to the UI thread. inst must already
     * be set.
     */
    public static void qtCreated()
    {
        inst.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                NativeFunctions.onCreate();
            }
        });
    }

    /**
     * Called from the Qt side once it has loaded. It marks Qt as ready, hands over the current
     * push token if one exists, and processes the intent the activity was launched with.
     */
    public static void qtLoaded()
    {
        WLog.i(LOG_TAG,"QT Loaded");
        MainActivity.qt = true;

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        WLog.i("FCM","qtLoaded token: "+refreshedToken);
        if(refreshedToken != null)
            NativeFunctions.registerFirebaseToken(refreshedToken);

        Intent intent = inst.getIntent();
        // An activity reopened from the recents list gets its original intent back. Skipping that
        // intent keeps an old form, link or call from being replayed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
        {
            inst.parseIntent(intent);
        }
    }

    /**
     * Does nothing when no activity exists. The referrer, if one has arrived, is attached as
     * campaign parameters to exactly one screen view and then cleared, so later hits carry no
     * campaign data.
     */
    public static void sendScreenView(String screenName)
    {
        if (inst != null)
        {
            inst.mTracker.setScreenName(screenName);

            Map<String, String> params = null;

            if(inst.referrer == null)
                params = new HitBuilders.ScreenViewBuilder().build();
            else
                params = new HitBuilders.ScreenViewBuilder()
                            .setCampaignParamsFromUrl(inst.referrer)
                            .build();

            inst.mTracker.send(params);
            inst.referrer = null;
        }
    }

    /**
     * Unlike sendScreenView, both sendEvent overloads use inst without a null check.
     */
    public static void sendEvent(final String category,final String action,final String label)
    {

        inst.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
    }

    public static void sendEvent(final String category,final String action)
    {
        inst.mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }

    public static void afEvent(final String id)
    {
        // Sends the event with an empty map of event values.
        AppsFlyerLib.getInstance().trackEvent(MainActivity.inst, id,new HashMap());
    }

    /**
     * Intents delivered to the running activity take the same dispatch path as the launch intent
     * in qtLoaded.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        parseIntent(intent);
    }

    /**
     * Picks one action by precedence: a "qmlForm" extra opens that form, with optional "params";
     * otherwise a data URI is passed on as a URL to activate; otherwise a "caller_login" extra
     * starts the incoming-call flow with the caller's name and photo, either of which may be null.
     */
    private void parseIntent(Intent intent)
    {
        String form = intent.getStringExtra("qmlForm");
        if (form != null)
        {
            String params = intent.getStringExtra("params");
            if (params != null)
                NativeFunctions.showForm(form, params);
            else
                NativeFunctions.showForm(form);
        } else
        {
            Uri data = intent.getData();
            if (data != null)
            {
                NativeFunctions.activateURL(data.toString());
            } else
            {
                String caller_login = intent.getStringExtra("caller_login");
                String caller_name = intent.getStringExtra("caller_name");
                String caller_photo = intent.getStringExtra("caller_photo");

                if (caller_login != null)
                {
                    NativeFunctions.onIncomingCall();
                    NativeFunctions.answerCall(caller_login, caller_name, caller_photo);
                }
            }
        }
    }

    public boolean foreground = true;

    @Override
    protected void onPause()
    {
        super.onPause();
        WLog.i(LOG_TAG,"PAUSE");
        // Readable by other code to know whether the UI is visible; set false here and true in
        // onResume.
        foreground = false;

        // Pause and resume are the points where mGoogleApiHelper is told of the activity
        // lifecycle.
        mGoogleApiHelper.activityDestroyed();
    }

    @Override
    protected void onResume()
    {
        WLog.i(LOG_TAG,"RESUME");
        super.onResume();
        NativeFunctions.onResume();
        foreground = true;

        mGoogleApiHelper.activityCreated();
    }

    /**
     * Keeps at most two log files. Once the current file passes 1 MiB (1,048,576 bytes), the
     * previous backup is deleted and the current file becomes the backup, so the next writes start
     * a new file. Any error is logged and start-up continues.
     */
    void initLog()
    {
        try
        {
            String p = WLog.documentsPath;
            File f = new File(p);
            if(!f.exists())
                f.mkdirs();

            f = new File(WLog.fileName);


            if(f.exists() && f.length() > 1024 * 1024)
            {
                File f2 = new File(WLog.fileName2);
                if(f2.exists())
                   f2.delete();
                f.renameTo(f2);
            }

        }
        catch(Exception e)
        {
            WLog.e(LOG_TAG,e);
        }
    }

    public static float getDP()
    {
        return dp;
    }

    public static void writeToDebug(String s)
    {
        Log.d(LOG_TAG,s);
    }


    public static String getSystemRegion()
    {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = inst.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale =  inst.getResources().getConfiguration().locale;
        }

        // Prefers the country code, then the language code, then the fixed fallback "JP". Example:
        // a locale with language "en" and no country returns "en".
        String systemRegion = locale.getCountry().equals("") ? locale.getLanguage().equals("") ? "JP" : locale.getLanguage() : locale.getCountry();

        writeToDebug("ANDROID.getSystemRegion: " + systemRegion);

        return systemRegion;
    }

    /**
     * Prefixes the manufacturer unless the model name already starts with it. The check is
     * case-sensitive. Example: manufacturer "M1" with model "Phone 2" gives "M1 Phone 2", while
     * model "M1 Phone 2" is returned unchanged.
     */
    public static String getModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if(!model.startsWith(manufacturer))
            model = manufacturer + " " + model;

        return model;
    }

    /**
     * Maps API levels 16 to 26 to fixed version strings; any other level falls back to the
     * device's reported release string.
     */
    private static String versionName(int version)
    {
        String strVer = "";
        switch (version)
        {
            case 16:
                strVer = "4.1";
                break;
            case 17:
                strVer = "4.2";
                break;
            case 18:
                strVer = "4.3";
                break;
            case 19:
                strVer = "4.4";
                break;
            case 20:
                strVer = "4.4W";
                break;
            case 21:
                strVer = "5.0";
                break;
            case 22:
                strVer = "5.1";
                break;
            case 23:
                strVer = "6.0";
                break;
            case 24:
                strVer = "7.0";
                break;
            case 25:
                strVer = "7.1.1";
                break;
            case 26:
                strVer = "8.0";
                break;
            default:
                strVer = Build.VERSION.RELEASE;
                break;

        }
        return strVer;
    }

    public static String getOsVersion()
    {
        return versionName(Build.VERSION.SDK_INT);
    }

    /**
     * Logs the state of every location provider but reports only the GPS provider, so network-only
     * location counts as disabled.
     */
    public static boolean isGpsEnabled()
    {
        LocationManager manager = (LocationManager) MainActivity.inst.getSystemService( Context.LOCATION_SERVICE );
        List<String> prov = manager.getAllProviders();
        for (String p : prov)
        {
            WLog.i(LOG_TAG, p + " : " + manager.isProviderEnabled(p));
        }
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    public static boolean is24Clock()
    {
        // Defaults to 24-hour format when no activity is available to query the setting.
        if (MainActivity.inst == null)
            return true;
        else
            return android.text.format.DateFormat.is24HourFormat(MainActivity.inst);
    }

    public static void openGpsSettings()
    {
        inst.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public PreferenceHelper mPreferenceHelper;

    private Tracker mTracker;

    private GoogleApiHelper mGoogleApiHelper;

    @Override
    protected void onDestroy()
    {
        WLog.i(LOG_TAG,"-----  DESTROY  -----");
        WLog.i(LOG_TAG,"");
        // Shutdown order: beacon monitoring stops first, native teardown runs with its exceptions
        // contained so the remaining cleanup still happens, and inst is cleared last before the
        // superclass call.
        BeaconMonitor.stop();
        try {
            NativeFunctions.onDestroy();
        }
        catch( Exception e)
        {
            WLog.e(LOG_TAG,e);
        }
        if (keyboardProv != null)
            keyboardProv.close();
        unregisterReceiver(referrerReceiver);
        inst = null;
        super.onDestroy();
    }

    public static String getExternalCacheLocation()
    {
        // Returns null below API 21 or without an activity. Otherwise it returns the first
        // non-null cache directory on removable storage, falling back to the primary external
        // cache directory.
        if ((inst != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
        {
            File[] dirs = inst.getExternalCacheDirs();
            if (dirs != null)
            {
                // Prefer a removable storage cache dir, fall back to the primary one
                for (int i = 0; i < dirs.length; i++)
                {
                    if ((dirs[i] == null) || !(android.os.Environment.isExternalStorageRemovable(dirs[i]))) continue;
                    return dirs[i].getAbsolutePath();
                }

                return inst.getExternalCacheDir().getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Queries phone rows rather than contacts, so a person with two numbers yields two entries;
     * the result is in provider order. Callers should use readContactsFromPhone, which checks the
     * permission first.
     */
    public static Contact[] _readContactsFromPhone()
    {
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor cursor = inst.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);

        int indexName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        ArrayList<Contact> contacts = new ArrayList<Contact>();

        while (cursor.moveToNext())
        {
            String name = cursor.getString(indexName);
            String number = cursor.getString(indexNumber);
            contacts.add(new Contact(name, number));
        }

        cursor.close();

        return contacts.toArray(new Contact[contacts.size()]);
    }

    /**
     * Without READ_CONTACTS on API 23 and above, returns an empty array instead of querying.
     */
    public static Contact[] readContactsFromPhone()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (inst.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            {
                return new Contact[0];
            } else
            {
                return _readContactsFromPhone();
            }
        } else
        {
            return _readContactsFromPhone();
        }

    }

    /**
     * Builds one batch: a raw contact with no account, followed by a name row and a mobile phone
     * row. Back-reference 0 fills each row's RAW_CONTACT_ID with the id produced by the first
     * insert, so the order of the operations matters. A failure is only logged.
     */
    public static void createPhoneContact(String name, String phone)
    {
        ArrayList<ContentProviderOperation> op = new ArrayList<ContentProviderOperation>();
        op.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());

        op.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        try
        {
            inst.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op);
        }
        catch(Exception e)
        {
            WLog.e(LOG_TAG,e);
        }
    }

    /**
     * Writes the pair only when either value differs from what is stored. On the first save the
     * stored values are null, equals returns false and the write happens. The crash reporter's
     * user identifier is updated together with the stored login.
     */
    public static void saveAuth(String login, String password)
    {
        SharedPreferences prefs = inst.getSharedPreferences("com.lordanex.lordanex", Context.MODE_PRIVATE);

        String oldLogin = prefs.getString("login",null);
        String oldPassword = prefs.getString("password",null);

        if(!login.equals(oldLogin) || !password.equals(oldPassword))
        {
            WLog.i(LOG_TAG,"Save auth "+login);
            prefs.edit().putString("login",login).putString("password",password).apply();

            Crashlytics.setUserIdentifier(login);
        }
    }

    /**
     * Opens the messaging app with the number and text filled in, so the user sends it; no
     * SEND_SMS permission is involved.
     */
    public static void sendSMS(String phone, String body)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+phone));
        intent.putExtra("sms_body",body);
        inst.startActivity(intent);
    }

    public static int getSdkVer()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Used only from API 22 on, where choosing among several SIMs is possible.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public static List<SubscriptionInfo> getSimSubscriptions()
    {
        return SubscriptionManager.from(inst).getActiveSubscriptionInfoList();
    }

    /**
     * Registers the shared receiver before sending so the "sent" broadcast from sentPI reaches it.
     * No delivery intent is passed, so only the sent-or-failed result is reported.
     */
    private static void sendSmsBySmsManager(SmsManager smsManager, String phone, String body)
    {
        String SMS_SENT = "SMS_SENT";
        PendingIntent sentPI = PendingIntent.getBroadcast(inst, 0,
                new Intent(SMS_SENT), 0);
        inst.registerReceiver(getSmsReceiver(), new IntentFilter(SMS_SENT));
        smsManager.sendTextMessage(phone, null, body, sentPI, null);
    }
    private static void sendSmsBySubscriptionId(int subsId, String phone, String body)
    {
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subsId);
        sendSmsBySmsManager(smsManager, phone, body);
    }

    /**
     * Builds and shows the dialog on the UI thread. The list is non-cancelable, so the outcome is
     * reported by the receiver after the user picks a SIM; the position tapped selects the
     * subscription at the same index.
     */
    private static void createAndShowSimDialog(final String phone, final String body,
                                               final List<SubscriptionInfo> subscriptionInfoList)
    {
        inst.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CharSequence[] names = new CharSequence[subscriptionInfoList.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = subscriptionInfoList.get(i).getDisplayName();
                final AlertDialog.Builder builder = new AlertDialog.Builder(inst);
                builder.setTitle("Выберите сим карту")
                        .setCancelable(false)
                        .setItems(names, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                sendSmsBySubscriptionId(subscriptionInfoList.get(id).getSubscriptionId(),
                                        phone, body);
                                dialog.dismiss();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        NativeFunctions.unsuccessfulSmsSending();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Callers must already hold SEND_SMS and READ_PHONE_STATE. Below API 22, or with at most one
     * active SIM, the default SMS manager sends immediately; with several SIMs the user chooses
     * first. Any exception thrown on this path is reported as a failed send.
     */
    public static void sendSmsWithPermission(String phone, String body)
    {
        try {
            int sdkVer = getSdkVer();
            if (sdkVer < Build.VERSION_CODES.LOLLIPOP_MR1) //в андроид 5.1 подарили возможность выбора сим-карты
            {
                SmsManager smsManager = SmsManager.getDefault();
                sendSmsBySmsManager(smsManager, phone, body);
            }
            else if (sdkVer >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                List<SubscriptionInfo> subscriptionInfoList = getSimSubscriptions();
                if (subscriptionInfoList.size() <= 1)
                {
                    SmsManager smsManager = SmsManager.getDefault();
                    sendSmsBySmsManager(smsManager, phone, body);
                }
                else
                {
                    createAndShowSimDialog(phone, body, subscriptionInfoList);
                }

            }
        } catch (Exception e)
        {
            NativeFunctions.unsuccessfulSmsSending();
        }
    }

    /**
     * Requests the two SMS permissions only if one is missing. When both are already granted no
     * callback follows, so callers should check isHaveSmsPermission first.
     */
    public static void requestSmsPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (inst.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                    || inst.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                inst.requestPermissions(new String[]{Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_PHONE_STATE}, SMS_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the answer is true.
     */
    public static boolean isHaveSmsPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (inst.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                    || inst.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                return false;
            else
                return true;
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the recipient and text for the permission callback, then sends only if both SMS
     * permissions are present. Otherwise it reports failure without asking for them.
     */
    public static void sendSMSTest(String phone, String body)
    {
        receiverPhone = phone;
        receiverBody = body;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            if (inst.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                    || inst.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                NativeFunctions.unsuccessfulSmsSending();
            }
            else sendSmsWithPermission(phone, body);
        }
        else sendSmsWithPermission(phone, body);
    }

    public static void shareFromAnyApp(String body)
    {
        WLog.i(LOG_TAG,"Share from any app");
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wokka Lokka");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,body);

        inst.startActivity(Intent.createChooser(sharingIntent, inst.getString(R.string.share_using)));
    }

    private static void createZip()
    {
    }

    public static void setTrackingMode(int mode) { inst.mGoogleApiHelper.setTrackingMode(mode); }
    public static void requestLocationUpdate() { inst.mGoogleApiHelper.requestLastLocation(); }

    public static void setInvis(boolean invis)
    {
        inst.invis = invis;
        inst.mPreferenceHelper.setInvis(invis);
    }

    public static String getLogPath() { return WLog.fileName; }
    public static String sendReport() { return WLog.fileName; }
    /**
     * Stays 0 below API 21, where onCreate does not lay content out under the status bar. It also
     * stays 0 when the system dimension cannot be found.
     */
    public static int getStatusBarHeight()
    {
        int result = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Resources resources = MainActivity.inst.getResources();
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Request code shared by both image pickers; onActivityResult handles them in one branch.
     */
    private final int PICK_IMAGE_REQUEST = 1;

    public static void selectAttachment()
    {
        inst.pickAttachment();
    }

    /**
     * Ensures the documents directory exists, then replaces the cache file with the given text
     * written in the platform's default charset. Write errors are logged without detail and leave
     * the file missing or partial.
     */
    public static void setCachedContacts(String contacts)
    {
        WLog.i(LOG_TAG,"SetCachedContacts");
        String cachedContactsFilename = WLog.cachedContactsFilename;
        WLog.i(LOG_TAG,"CachedContactsFilename: "+cachedContactsFilename);
        String p = WLog.documentsPath;
        File f = new File(p);
        if(!f.exists())
            f.mkdirs();

        File contactsFile = new File(cachedContactsFilename);
        contactsFile.delete();

        try
        {
            contactsFile.createNewFile();

            FileOutputStream fOut = new FileOutputStream(contactsFile);
            try (OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                myOutWriter.append(contacts);
            }

            fOut.flush();
            fOut.close();
        }
        catch(IOException e)
        {
            WLog.i(LOG_TAG,"SetCachedContacts.Exception:");
        }
    }

    /**
     * Rebuilds the file line by line, appending '\n' after each line, so the result always ends
     * with a newline even if the file did not. A missing or unreadable file yields "".
     */
    public static String getCachedContacts()
    {
        WLog.i(LOG_TAG,"GetCachedContacts");
        String cachedContactsFilename = WLog.cachedContactsFilename;
        File f = new File(cachedContactsFilename);

        String ret = "";
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(f)))
        {
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            ret = text.toString();
            WLog.i(LOG_TAG,"GetCachedContactsFromFile: "+ret);
        }
        catch (IOException e)
        {
            WLog.i(LOG_TAG,"GetCachedContacts.Exception");
            ret = "";
        }
        return ret;
    }

    /**
     * Tries the messenger's own link scheme first. When no installed app handles it, the store
     * page for the messenger opens instead.
     */
    public static void openTelegramByScheme()
    {
        try
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=WlChat"));
            inst.startActivity(browserIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger&referrer=Telegram"));
            inst.startActivity(browserIntent);
        }

    }

    public static void selectPhoto()
    {
        inst.pickPhoto();
    }

    /**
     * Gallery-only picker. Its result arrives with a content URI and is resolved through
     * getRealPathFromURI.
     */
    private void pickAttachment()
    {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setType("image/*");
        startActivityForResult(pickImageIntent, PICK_IMAGE_REQUEST);

    }

    /**
     * Target file of the last pickPhoto call; onActivityResult reads it when a camera app returns
     * without a URI.
     */
    String photoPath;

    private void pickPhoto()
    {
        // Every photo goes to the same file, so a new picture overwrites the previous one.
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lordanex");
        if (!f.mkdirs()) {
            WLog.e(LOG_TAG, "Cannot create photo dir " + f);
        }
        f = new File(f, "pick.jpg");
        photoPath = f.toString();
        WLog.i(LOG_TAG, photoPath);

        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // One copy of each intent is made per app that can handle it: gallery apps first, then
        // camera apps. The last copy becomes the chooser's main intent and the rest appear as
        // extra choices.
        intentList = addIntentsToList(intentList, pickIntent);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
            intentList = addIntentsToList(intentList, takePhotoIntent);
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Выберите фотографию");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));

            startActivityForResult(chooserIntent, PICK_IMAGE_REQUEST);
    }

    /**
     * Appends to the given list and returns it, so the calls in pickPhoto can be chained.
     */
    private List<Intent> addIntentsToList(List<Intent> list, Intent intent)
    {
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
           // Three result shapes are handled. No data means a camera wrote to photoPath. A URI
           // means a gallery pick, which is resolved to a file path and sent unrotated. Data
           // without a URI may carry a thumbnail bitmap, which is saved to photoPath. Camera files
           // are rotated upright by prepare before native code gets the path.
           switch (requestCode)
           {
               case PICK_IMAGE_REQUEST:
                   if (resultCode == Activity.RESULT_OK)
                   {
                       if(data == null)
                       {
                           if(photoPath != null)
                           {
                               prepare(photoPath);

                                NativeFunctions.onPhotoSelect(photoPath);
                           }
                       }
                       else
                       {
                           Uri url = data.getData();
                           if(url != null)
                           {
                               WLog.i(LOG_TAG, "getted url: " + url);
                               String uri = getRealPathFromURI(url);
                               // A URI that does not map to a file path is dropped without
                               // notifying native code.
                               if (uri != null)
                                   NativeFunctions.onPhotoSelect(uri);
                           }
                           else if(photoPath != null)
                           {
                               if(data.getExtras() != null)
                               {
                                   Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                                   WLog.i(LOG_TAG, "getted bitmap: " + bitmap);
                                   if(bitmap != null)
                                   {
                                       saveBitmap(bitmap,photoPath);

                                   }
                               }

                               // The file can be missing if the camera neither wrote it nor
                               // returned a bitmap; then nothing is reported.
                               if(!new File(photoPath).exists())
                               {
                                   WLog.e(LOG_TAG,"Photo not exists");
                               }
                               else
                               {
                                   prepare(photoPath);

                                   NativeFunctions.onPhotoSelect(photoPath);
                               }
                           }
                       }
                   }
           }
    }

    /**
     * Overwrites the file with a JPEG at quality 100. Errors are logged, and the stream is closed
     * in finally whether or not compression succeeded.
     */
    private void saveBitmap(Bitmap bitmap, String path)
    {
        FileOutputStream out = null;

        try
        {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e)
        {
            WLog.e(LOG_TAG,e);
            e.printStackTrace();
        } finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            } catch (IOException e)
            {
                WLog.e(LOG_TAG,e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the EXIF orientation and rewrites the file turned upright for the 90, 180 and 270
     * degree tags. Mirrored orientations and undefined ones leave the file unchanged. An
     * unreadable file returns silently.
     */
    private void prepare(String path)
    {
        if(path != null)
        {
            ExifInterface ei;
            try
            {
                ei = new ExifInterface(path);
            }
            catch (IOException e)
            {
                return;
            }
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            WLog.i(LOG_TAG, "Orientation: " + orientation);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage(path, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage(path, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage(path, 270);
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the whole image, rotates it with filtering through a matrix, and saves the result
     * over the same path.
     */
    private void rotateImage(String path, float degree)
    {
        WLog.i(LOG_TAG, "Rotating " + degree);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        saveBitmap(rotatedBitmap, path);
    }

    /**
     * Maps a media URI to a file path through the MediaStore DATA column. Returns null when the
     * query gives no cursor, the column is absent or there are no rows. The cursor is always
     * closed in finally.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null)
                return null;
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return (column_index >= 0 && cursor.moveToFirst()) ? cursor.getString(column_index) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the visitor's details before opening the chat screen so the chat starts with them
     * filled in. Does nothing without an activity.
     */
    public static void startSupportChat(String userName, String userEmail, String userPhoneNumber)
    {
        if (inst != null) {
            VisitorInfo visitorInfo = new VisitorInfo.Builder()
                    .name(userName)
                    .email(userEmail)
                    .phoneNumber(userPhoneNumber)
                    .build();

            ZopimChat.setVisitorInfo(visitorInfo);
            inst.startActivity(new Intent(inst, ZopimChatActivity.class));

        }
    }

    public static void setSpeakerphone(boolean value)
    {
        AudioManager audioManager = (AudioManager) inst.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(value);
    }
}
