/*
 * Shows an incoming call screen over the lock screen, plays the default ringtone and loads the
 * caller's photo in the background. The caller comes from intent extras. Static state, meaning the
 * answering flag, the last caller login and the last call time, lets ready() reject a call while
 * another is being answered, or a repeat from the same login within 10 seconds. Answering hands
 * the call to the native side or to MainActivity. Declining reports busy to the server.
 */
package com.lordanex.lordanex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class IncomingCallActivity extends Activity {
    private final static String TAG = "LordaNex";
    private String caller_photo;
    private String caller_login;
    private String caller_name;
    private MediaPlayer player;
    /**
     * Holds the live instance between onCreate and onDestroy, so static code can reach the screen
     * that is showing.
     */
    public static IncomingCallActivity inst = null;
    private static boolean answering = false;
    public static long lastCall = 0;
    public static String lastLogin;

    public static boolean ready(final String login) {
        if(answering){
            WLog.i(TAG,"ignore notify answering");
            return false;
        }

        // This rejects a repeat from the same login less than 10000 ms after lastCall. For
        // example, a call at 5000 ms following one at 0 ms is ignored.
        if(lastCall !=0 && lastLogin.equals(login) && System.currentTimeMillis() - lastCall < 10000) {
            WLog.i(TAG,"ignore notify timeout");
            return false;
        }

        // When the Qt side is running but not ready, the caller is told busy and no screen opens.
        if(MainActivity.qt && !NativeFunctions.readyForIncoming()) {
            callBusy(login);
            return false;
        }
        return true;
    }

    public static void endCall() {
        WLog.i(TAG, "endCall");
        answering = false;
    }

    public void dialEnd(String fromLogin){
        // Only an end signal for the caller being shown closes the screen. Signals for other
        // logins are ignored.
        if(caller_login.equals(fromLogin)){
            answering = false;
            player.stop();
            finish();
        }
    }

    AsyncTask<Void, Void, Void> loadPhoto = new AsyncTask<Void, Void, Void>() {
        private Bitmap bitmap;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The photo host comes from a system property with a built-in fallback. The photo
                // name is appended under /photo/.
                URL url = new URL(System.getProperty("wlmedia.host", "https://media.example") + "/photo/" + caller_photo);
                try (InputStream in = (InputStream) url.getContent()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any download or decode failure is only logged. bitmap stays null, and the view
                // is then given no image.
                WLog.e(TAG,e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ImageView i = findViewById(R.id.ivPhoto);
            i.setImageBitmap(bitmap);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);

        inst = this;
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        caller_photo = intent.getStringExtra("caller_photo");
        caller_login = intent.getStringExtra("caller_login");
        caller_name = intent.getStringExtra("caller_name");

        if (caller_photo != null) {
            loadPhoto.execute();
        }

        // These are recorded when the screen opens, so ready() can reject duplicates of this call.
        lastLogin = caller_login;
        lastCall = System.currentTimeMillis();

        TextView tvCallerName = findViewById(R.id.tvCallerName);
        tvCallerName.setText(caller_name);

        Button btCallAnswer = findViewById(R.id.btCallAnswer);
        btCallAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        });

        Button btCallEnd = findViewById(R.id.btCallEnd);
        btCallEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerEnd();
            }
        });

        player = MediaPlayer.create(IncomingCallActivity.this, Settings.System.DEFAULT_RINGTONE_URI);
        player.start();
    }

    private void answerCall() {
        player.stop();
        answering = true;
        // With Qt running, the native side takes the call. Otherwise MainActivity is started with
        // the caller extras, and the clear-top and single-top flags deliver them to an existing
        // instance if there is one.
        if (MainActivity.qt) {
            NativeFunctions.answerCall(caller_login, caller_name, caller_photo);
        } else {
            Intent i = new Intent(IncomingCallActivity.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("caller_login", caller_login);
            i.putExtra("caller_name", caller_name);
            i.putExtra("caller_photo", caller_photo);
            startActivity(i);
        }
        finish();
    }

    private void answerEnd() {
        player.stop();
        answering = false;
        // Updating lastCall here means the same caller is rejected by ready() for 10 seconds after
        // declining.
        lastCall = System.currentTimeMillis();
        callBusy(caller_login);
        finish();
    }

    private static void callBusy(final String login) {
        // The busy request runs on its own thread, so the UI thread never waits on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WLServer.request("/chat/callbusy?to=" + login);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.stop();
        player.release();
        inst = null;
        finish();
    }
}
