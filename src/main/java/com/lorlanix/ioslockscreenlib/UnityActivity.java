/*
 * Hosts the Unity player as either the settings screen or the lock screen. onCreate reads the
 * "caller" extra set by LockScreenReceiver. "LockScreenReceiver" or "LockScreenRestartView" starts
 * lock mode, where the player view goes straight into the overlay service. Any other value shows
 * the player as content in settings mode and arms the screen-off receiver that later moves it into
 * the overlay. Lifecycle and input events are forwarded to UnityPlayer, which is paused only while
 * the screen is off.
 */
package com.lorlanix.ioslockscreenlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class UnityActivity extends Activity {

    public UnityPlayer mUnityPlayer;
    private boolean mFirstTime = true;
    /**
     * Posted by onResume after a first resume with the screen off. It pauses only if the screen is
     * still off when it runs.
     */
    private Runnable mPauseUnity = new Runnable() {
        public void run() {
            if (!isScreenOn(mUnityPlayer.getContext())) {
                mUnityPlayer.pause();
            }
        }
    };


    /**
     * SetContext must precede StartLockScreenService, which needs the context. The preferences
     * must be initialised before the adapter's screen-off receiver reads EnableLock.
     */
    protected void onCreate(Bundle savedInstanceState) {

        LockScreenAdapter.Instance().SetContext(this);
        LockScreenAdapter.Instance().StartLockScreenService();
        SharedPreferencesUtil.InitSharedPreferences(this);


        String name = "";
        Intent intent = getIntent();
        if (intent != null) {
            name = intent.getStringExtra("caller");
        }
        if (name == null) {
            name = "";
        }
        // Must run before super.onCreate and before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        getWindow().setType(1024);
        // These flags let the activity appear over the system lock screen and dismiss a non-secure
        // keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mUnityPlayer = new UnityPlayer(this);
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // In lock mode the player's view is never set as content; it is handed to the overlay
        // service and told to load the "Lock" scene.
        if (name.equals("LockScreenReceiver") || name.equals("LockScreenRestartView") ) {
            LockScreenAdapter.Instance().StartScreenActionReceiverForLock(this);
            UnityPlayer.UnitySendMessage("LockScreenBackground","LoadScene","Lock");
            LockScreenAdapter.Instance().AttachService(mUnityPlayer.getView());
        }
        else
        {
            LockScreenAdapter.Instance().StartScreenActionReceiverForLock(this);
            // Called after the screen-on receiver so the adapter's receiver field ends up pointing
            // at this screen-off receiver, which it unregisters.
            LockScreenAdapter.Instance().StartScreenActionReceiver(this);
            setContentView(mUnityPlayer);
            mUnityPlayer.requestFocus();
            UnityPlayer.UnitySendMessage("LockScreenBackground","LoadScene","Settings");
        }
    }

    protected void onDestroy() {
        if (mUnityPlayer != null)
            mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        // Pausing only with the screen off keeps Unity running while the activity is merely
        // hidden, for example behind the overlay.
        if (!isScreenOn(getApplicationContext()))
            mUnityPlayer.pause();
    }

    protected void onResume() {
        super.onResume();
        if (isScreenOn(getApplicationContext()))
        {
            mUnityPlayer.resume();
        }
        else if (mFirstTime) {
            // First start with the screen off: run briefly, then pause again
            mUnityPlayer.resume();
            mFirstTime = false;
            new Handler().postDelayed(mPauseUnity, 5000);
        }
    }

    /**
     * Called by the adapter's SCREEN_ON receiver.
     */
    public void ResumeUnity() {
        mUnityPlayer.resume();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to Unity; other key events follow normal dispatch
        // into onKeyDown and onKeyUp, which inject them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private boolean isScreenOn(Context context) {
        boolean screenOn = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { // API 20+: on if any display is not off
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                // Any display not in STATE_OFF counts as on, so a display in STATE_DOZE also makes
                // this return true.
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else { // older API levels
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }
}
