/*
 * Decides, per broadcast, whether to launch the lock-screen app's activity. It first opens the app
 * package's shared preferences, because it can run from the service or an alarm, and returns if
 * locking is disabled. Alarm intents from UnityActivity relaunch with caller
 * "LockScreenRestartView". Screen-off, boot and quick-boot actions launch with caller
 * "LockScreenReceiver", and screen-on does nothing. Any exception shows a toast.
 */
package com.lorlanix.ioslockscreenlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Must match SharedPreferencesUtil's package so both read the same preference file, and it is
     * the package whose launch intent is started.
     */
    String appPackage = "com.example.IPhoneLockScreen";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            // Throws NameNotFoundException if that package is missing, which lands in the catch
            // and shows the toast.
            SharedPreferencesUtil.InitSharedPreferencesForService(context);

            boolean enabled = SharedPreferencesUtil.getBoolean("EnableLock",true);
            if (enabled == false){
                return;
            }

            if (intent != null )
            {
                // Alarm intents built by CallLockScreenReceiver have no action, so the extra is
                // checked before the action is read.
                String from = intent.getStringExtra("LockScreenAlarmManager");
                if (from != null && from.equals("UnityActivity")){
                    StartActivity(context,"LockScreenRestartView");
                    return;
                }
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    StartActivity(context, "LockScreenReceiver");
                    return;
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    StartActivity(context, "LockScreenReceiver");
                } else if (action.equals("android.intent.action.QUICKBOOT_POWERON")) {
                    StartActivity(context, "LockScreenReceiver");
                } else if (action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
                    StartActivity(context, "LockScreenReceiver");
                }
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(context,"Exception",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The "caller" extra is what UnityActivity.onCreate uses to choose lock mode over settings
     * mode. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context.
     * Nothing happens when the package has no launch intent, and start failures are ignored.
     */
    public void StartActivity(Context context,String _caller)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
        if (intent != null) {
            try {
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addCategory(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(6815872);
                intent.putExtra("caller", _caller);
                context.startActivity(intent);
                return;
            }
            catch (Exception ex){
            }
        }
    }
}
