/*
 * Bound service that shows a caller-supplied View as a full-screen, portrait, system-alert overlay
 * window. A client binds, gets the instance through SVBinder, and calls AttachLockScreenView,
 * which first removes any overlay already shown. DetachLockScreenView removes it and also runs in
 * onDestroy. A non-null mWindowManager marks that an overlay is currently added.
 */
package com.lorlanix.ioslockscreenlib;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

public class LockScreenViewService extends Service {

    /**
     * Set in onCreate and used by initState, so attaching a view before onCreate would fail.
     */
    private static Context mContext = null;

    private View mLockscreenView = null;

    private WindowManager.LayoutParams mParams;
    private WindowManager mWindowManager;

    private KeyguardManager mKeyManager = null;
    private KeyguardManager.KeyguardLock mKeyLock = null;

    private SVBinder mbinder;

    @Override
    public IBinder onBind(Intent intent) {
        return mbinder;
    }

    @Override
    public void onDestroy() {
        DetachLockScreenView();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Created in onCreate so onBind always has a binder to return.
        mbinder = new SVBinder();
        super.onCreate();
        mContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated after being killed; it lives through its binding from LockScreenAdapter.
        return START_NOT_STICKY;
    }


    /**
     * Disables the system keyguard with no check of whether it is secure, and assumes
     * KeyguardManager is available.
     */
    private void initKeyguard() {
        mKeyManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mKeyLock = mKeyManager.newKeyguardLock("IN");
        mKeyLock.disableKeyguard();
    }

    /**
     * Rebuilt on every attach because DetachLockScreenView nulls both fields. TYPE_SYSTEM_ALERT
     * needs overlay permission. FLAG_NOT_FOCUSABLE keeps key events from going to this window.
     */
    private void initState() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                 WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void AttachLockScreenView(View aView) {
        // Detaching first ensures a view is never added to the window manager twice.
        DetachLockScreenView();
        initState();
        mLockscreenView = aView;
        mWindowManager.addView(mLockscreenView, mParams);
    }

    /**
     * The null check on mWindowManager makes repeated calls harmless. mLockscreenView keeps its
     * reference after removal.
     */
    public void DetachLockScreenView() {
        if (mWindowManager != null) {
            if (mLockscreenView != null) {
                mWindowManager.removeView(mLockscreenView);
            }
            mWindowManager = null;
            mParams = null;
        }
    }

    /**
     * Returns the service object directly, which only works for clients in the same process.
     */
    public class SVBinder extends Binder {
        public LockScreenViewService GetServiceInstance() {
            return LockScreenViewService.this;
        }
    }


    /**
     * On API 19+ the second call replaces the plain fullscreen flag with the immersive set. It
     * requires an attached view, and a null view ends in the printed exception.
     */
    public void hideNavigationBar() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mLockscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //for new api versions.
                mLockscreenView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
