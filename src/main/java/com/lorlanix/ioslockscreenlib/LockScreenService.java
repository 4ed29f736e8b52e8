/*
 * Started, non-bindable service that keeps a LockScreenReceiver registered for screen and boot
 * broadcasts for as long as it runs. When the device keyguard has no secure lock, it also disables
 * the system keyguard. onDestroy unregisters the receiver and re-enables the keyguard.
 * START_STICKY asks the system to recreate it after it is killed, which runs onCreate again.
 */
package com.lorlanix.ioslockscreenlib;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class LockScreenService extends Service {
    KeyguardManager mKeyguardManager = null;
    KeyguardManager.KeyguardLock mKeyLock = null;
    LockScreenReceiver lsReceiver;
    IntentFilter localIntentFilter;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Stays false below API 16, where isKeyguardSecure is unavailable, so the keyguard is left
        // alone there.
        boolean keyguardNotSecure = false;
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (mKeyguardManager != null) {
            // Created whether or not the keyguard is secure, so onDestroy can always call
            // reenableKeyguard on it.
            mKeyLock = mKeyguardManager.newKeyguardLock("IN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                keyguardNotSecure = !mKeyguardManager.isKeyguardSecure();
        }

        lsReceiver = new LockScreenReceiver();

        localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        localIntentFilter.addAction("android.intent.action.QUICKBOOT_POWERON");
        localIntentFilter.addAction("com.htc.intent.action.QUICKBOOT_POWERON");

        // Registered at runtime because screen on and off broadcasts are not delivered to
        // manifest-declared receivers.
        registerReceiver(lsReceiver, localIntentFilter);

        if (keyguardNotSecure) {
            if (mKeyLock != null) {
                mKeyLock.disableKeyguard();
            }
        }
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.e("FLAGX : ","1");
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onDestroy() {
        if(lsReceiver != null)
        {
            unregisterReceiver(lsReceiver);
        }
        if (mKeyLock != null)
            mKeyLock.reenableKeyguard();
        super.onDestroy();
    }

}
