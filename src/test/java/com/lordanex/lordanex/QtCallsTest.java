/*
 * Exercises the MainActivity static methods that the Qt side calls. Results are read from the
 * intents and dialogs the activity starts, from shadows of system services, from the log and from
 * ShadowNativeFunctions.calls, where each call back into Qt is recorded as text. setUp leaves
 * every test with MainActivity up, Qt marked loaded and no recorded calls or started activities,
 * so each assertion sees only what its own calls produced. handledBy and sims set what the package
 * manager and subscription manager report before a call is made.
 */
package com.lordanex.lordanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The Qt side's calls into MainActivity, made after the activity is up and Qt has loaded. */
@RunWith(RobolectricTestRunner.class)
public class QtCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Calls from startup are cleared after qtLoaded. The empty loop pops started-for-result
        // intents until none remain, since each getNextStartedActivityForResult call removes one.
        Host.reset();
        activity = Host.startMain();
        MainActivity.qtLoaded();
        ShadowNativeFunctions.calls.clear();
        shadowOf(app).clearNextStartedActivities();
        while (shadowOf(activity).getNextStartedActivityForResult() != null)
            ;
    }

    /**
     * Makes the package manager resolve intent to an activity named packageName + ".Main", so code
     * that looks up handlers finds one.
     */
    private void handledBy(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Subscription ids run from 1 in argument order, e.g. Work, Home, Travel get 1, 2, 3; no names
     * gives an empty list.
     */
    private void sims(String... names) {
        SubscriptionInfo[] infos = new SubscriptionInfo[names.length];
        for (int i = 0; i < names.length; i++)
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setDisplayName(names[i]).buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(infos));
    }

    @Test
    public void sendSmsOpensTheSmsAppWithTheBody() {
        // The SMS app is opened with an sms: URI and the text in sms_body.
        MainActivity.sendSMS("+100", "code 42");
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("sms:+100"), sms.getData());
        assertEquals("code 42", sms.getStringExtra("sms_body"));
    }

    @Test
    public void sendSmsTestSendsThroughSmsManagerAndReportsTheResult() {
        // Without SEND_SMS and READ_PHONE_STATE, nothing is sent and Qt hears
        // unsuccessfulSmsSending at once.
        MainActivity.sendSMSTest("+100", "hi");
        assertEquals(Arrays.asList("unsuccessfulSmsSending()"), ShadowNativeFunctions.calls);
        assertFalse(MainActivity.isHaveSmsPermission());

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        assertTrue(MainActivity.isHaveSmsPermission());
        // With both permissions and one SIM, the text goes through the default SmsManager. The
        // outcome arrives later as an SMS_SENT broadcast, whose result code picks the Qt call.
        sims("SIM 1");
        ShadowNativeFunctions.calls.clear();
        MainActivity.sendSMSTest("+100", "hi");
        assertEquals("+100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // Idling the main looper delivers the ordered broadcast. RESULT_OK gives
        // successfulSmsSending and RESULT_ERROR_NO_SERVICE gives unsuccessfulSmsSending, in that
        // order.
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        MainActivity.sendSMSTest("+100", "hi");
        app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("successfulSmsSending()", "unsuccessfulSmsSending()"), ShadowNativeFunctions.calls);
    }

    @Test
    public void everySimIsOfferedAndNoneSendsThroughTheDefault() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // With no active SIM, the default SmsManager sends.
        sims();
        MainActivity.sendSMSTest("+100", "hi");
        assertEquals("+100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // With several SIMs, a dialog lists their display names. Choosing item 2, Travel, sends
        // through subscription id 3, one more than the index, as sims assigns ids.
        sims("Work", "Home", "Travel");
        MainActivity.sendSMSTest("+200", "hi");
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals("Travel", dialog.getItems()[2].toString());
        dialog.clickOnItem(2);
        assertEquals("+200", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void smsPermissionResultReachesQt() {
        MainActivity.requestSmsPermission();
        assertEquals(MainActivity.SMS_PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        // onCreate's request is still open, so Android has answered this one at once with no results.
        ShadowNativeFunctions.calls.clear();
        String[] asked = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        // Grant results 0 and -1 are PackageManager's GRANTED and DENIED: both granted reports
        // smsPermissionsWereGranted, and one denial reports unsuccessfulSmsSending.
        activity.onRequestPermissionsResult(MainActivity.SMS_PERMISSIONS_REQUEST, asked, new int[]{0, 0});
        activity.onRequestPermissionsResult(MainActivity.SMS_PERMISSIONS_REQUEST, asked, new int[]{0, -1});
        assertEquals(Arrays.asList("smsPermissionsWereGranted()", "unsuccessfulSmsSending()"), ShadowNativeFunctions.calls);
    }

    @Test
    public void contactsAreReadWithPermissionOnlyAndCreated() {
        // Two phone rows are served for Phone.CONTENT_URI; before READ_CONTACTS is granted, the
        // read returns an empty array rather than these rows.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER));
        cursor.setResults(new Object[][]{{1L, "Ann", "+111"}, {2L, "Ben", "+222"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor);
        assertEquals(0, MainActivity.readContactsFromPhone().length);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With permission the rows come back in cursor order, so Ben is second.
        Contact[] contacts = MainActivity.readContactsFromPhone();
        assertEquals(2, contacts.length);
        assertEquals("Ben", contacts[1].name);
        assertEquals("+222", contacts[1].number);

        // Creating a contact applies one batch of three operations under the contacts authority:
        // the first on RawContacts and the third holding the number.
        MainActivity.createPhoneContact("Cid", "+333");
        List<ContentProviderOperation> ops = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(3, ops.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        assertTrue(ops.get(2).toString().contains("+333"));
    }

    @Test
    public void cachedContactsAreWrittenAndReadBack() {
        // Entries are name;number lines; reading back ends every line, the last included, with a
        // newline.
        MainActivity.setCachedContacts("Ann;+111\nBen;+222");
        assertEquals("Ann;+111\nBen;+222\n", MainActivity.getCachedContacts());
    }

    /** The host's media store, which Android asks to scan a camera's output file when it starts the camera. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aCameraPhotoIsRotatedPerExifAndReachesQt() throws Exception {
        // The provider is registered under the media store authority before selectPhoto, and
        // gallery and camera handlers are registered so both intents resolve.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        handledBy(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "app.gallery");
        handledBy(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "app.camera");
        MainActivity.selectPhoto();
        // selectPhoto starts a chooser for a result whose main intent is the camera capture, with
        // the gallery pick among its initial intents.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) others[0]).getAction());

        // The file is written beforehand as a 40 by 20 JPEG tagged ROTATE_90; a RESULT_OK with
        // null data then yields onPhotoSelect with this file's path.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lordanex/pick.jpg");
        Host.writeJpeg(photo, 40, 20);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("onPhotoSelect(" + photo.getPath() + ")"), ShadowNativeFunctions.calls);
        // A width of 20 shows the file was rewritten turned by 90 degrees: 40 by 20 becomes 20 by
        // 40.
        assertEquals(20, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    @Test
    public void selectAttachmentOpensTheGalleryAndAPickWithoutAPathIsDropped() {
        MainActivity.selectAttachment();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A content URI from another app's provider yields no file path here, so nothing is passed
        // to Qt.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://app.photos/1")));
        assertTrue(ShadowNativeFunctions.calls.isEmpty());
    }

    @Test
    public void analyticsHitsAndAttributionEventsCarryTheirValues() {
        MainActivity.sendScreenView("ChatForm");
        MainActivity.sendEvent("chat", "send", "text");
        MainActivity.sendEvent("chat", "open");
        MainActivity.afEvent("purchase");
        // Hits are read from the tracker's log. Each hit lists its parameters: &cd the screen, &t
        // the hit type, and &ec, &ea and &el the category, action and label. An event without a
        // label has no &el.
        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        assertTrue(hits.contains("&cd=ChatForm") && hits.contains("&t=screenview") && hits.contains("&tid=UA-00000000-1"));
        assertTrue(hits.contains("&ea=send, &ec=chat, &el=text"));
        assertTrue(hits.contains("&ea=open, &ec=chat, &t=event"));
        // An event logged with no values shows an empty map.
        assertTrue(ShadowLog.getLogsForTag("AppsFlyerLib").toString().contains("trackEvent purchase {}"));
    }

    @Test
    public void deviceInfoComesFromTheHost() {
        // Region, model, OS and SDK version, clock format, density, status bar height and cache
        // path are compared with what Robolectric's environment reports; the status bar height is
        // the android dimen resource's pixel size.
        assertEquals("US", MainActivity.getSystemRegion());
        assertTrue(MainActivity.getModel().startsWith(Build.MANUFACTURER));
        assertEquals(Build.VERSION.RELEASE, MainActivity.getOsVersion());
        assertEquals(Build.VERSION.SDK_INT, MainActivity.getSdkVer());
        assertEquals(android.text.format.DateFormat.is24HourFormat(app), MainActivity.is24Clock());
        assertEquals(app.getResources().getDisplayMetrics().density, MainActivity.getDP(), 0);
        int id = app.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(app.getResources().getDimensionPixelSize(id), MainActivity.getStatusBarHeight());
        assertEquals(app.getExternalCacheDir().getAbsolutePath(), MainActivity.getExternalCacheLocation());
        assertEquals("1", WLApplication.getBuildVersion());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // isGpsEnabled follows the GPS provider's enabled flag both ways, and openGpsSettings
        // starts the location source settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(MainActivity.isGpsEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(MainActivity.isGpsEnabled());
        MainActivity.openGpsSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void supportChatSetsTheVisitorAndOpensTheChat() {
        // The visitor's name, email and number reach the chat SDK, as seen in its log, and its
        // pre-chat activity is started.
        MainActivity.startSupportChat("Ann", "ann@mail.example", "+111");
        assertTrue(ShadowLog.getLogsForTag("ZopimChat").toString().contains("setVisitorInfo Ann ann@mail.example +111"));
        assertEquals("com.zopim.android.sdk.prechat.ZopimChatActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void telegramFallsBackToTheStorePage() {
        // With checkActivities on, starting an intent that nothing resolves throws. While only the
        // store page resolves, the messenger's own scheme fails and the store link opens; once a
        // handler for the tg scheme exists, that link is opened directly.
        shadowOf(app).checkActivities(true);
        handledBy(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger&referrer=Telegram")), "app.browser");
        MainActivity.openTelegramByScheme();
        assertEquals("play.google.com", shadowOf(app).getNextStartedActivity().getData().getHost());

        handledBy(new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=WlChat")), "org.telegram.messenger");
        MainActivity.openTelegramByScheme();
        assertEquals("tg", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void shareOpensAChooserWithTheText() {
        // The text is wrapped in a chooser rather than sent to a single app.
        MainActivity.shareFromAnyApp("join me");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("join me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void speakerphoneIsSet() {
        MainActivity.setSpeakerphone(true);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void logLinesReachTheLogFile() throws Exception {
        // WLog writes to the file at WLog.fileName, which both getLogPath and sendReport return;
        // the line is stored as tag, colon, message.
        WLog.i("Test", "a line for the log");
        assertEquals(WLog.fileName, MainActivity.getLogPath());
        assertEquals(WLog.fileName, MainActivity.sendReport());
        assertTrue(WLog.fileName.endsWith("/Documents/wllog.txt"));
        assertTrue(Files.readString(new File(MainActivity.getLogPath()).toPath()).contains("Test: a line for the log"));
    }
}
