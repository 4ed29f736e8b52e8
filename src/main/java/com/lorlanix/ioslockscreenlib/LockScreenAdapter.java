/*
 * Connects a Unity-driven activity to Android system services for a lock screen. One shared
 * instance holds the UnityActivity context set by SetContext, and every other method uses it, so
 * SetContext must run first. Signal and battery listeners cache percentages in fields and push
 * them to Unity through UnitySendMessage. A screen-off broadcast moves the Unity view into an
 * overlay window owned by LockScreenViewService through a bound connection, and CloseApplication
 * detaches the view, stops that service and unbinds. The "EnableLock" flag in
 * SharedPreferencesUtil gates the screen-off path.
 */
package com.lorlanix.ioslockscreenlib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class LockScreenAdapter {
    /**
     * Set by the constructor, so creating any new LockScreenAdapter replaces the shared instance.
     */
    private static LockScreenAdapter instance;
    private TelephonyManager telManager;
    private LockPhoneStateListener phoneStateListener;
    private BatteryStatusReceiver batteryReceiver;

    /**
     * Holds whichever screen receiver was registered last, since both Start...Receiver methods
     * overwrite it.
     */
    private BroadcastReceiver receiver = null;
    /**
     * GSM readings equal to this value are skipped by the signal listener instead of being
     * converted to a percentage.
     */
    public static final int UNKNOW_CODE = 99;

    private LockScreenViewService mViewServiceInstance = null;

    private String carrierName = "";
    /**
     * Top of the ASU range used as 100 percent in CalculateSignalStrengthInPercent.
     */
    private int MAX_SIGNAL_ASU_VALUE = 31;
    /**
     * Both cached values read as 100 until the first listener or battery update arrives.
     */
    private int signalStrength = 100;
    private int batteryLevel = 100;

    public LockScreenAdapter() {
        instance = this;
    }

    /**
     * Needs SetContext first. A null or empty operator name is stored as "". The battery receiver
     * gets ACTION_BATTERY_CHANGED updates, and each one refreshes batteryLevel and Unity.
     */
    public void RegisterPhoneInfo()
    {
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = telManager.getNetworkOperatorName();
        if (carrierName == null || carrierName.isEmpty())
            carrierName = "";
        phoneStateListener = new LockPhoneStateListener();
        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        batteryReceiver = new BatteryStatusReceiver();
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Must be called before any other instance method, because context is dereferenced without a
     * null check everywhere except ShowMessage.
     */
    public void SetContext(UnityActivity _context) {
        context = _context;
    }

    /**
     * Lazily creates the shared instance on first use; later calls return the same object unless
     * the constructor runs again.
     */
    public static LockScreenAdapter Instance() {
        if (instance == null)
        {
            instance = new LockScreenAdapter();
        }
        return instance;
    }

    /**
     * The view is stored before binding because bindService connects asynchronously;
     * onServiceConnected attaches mUnityView once the service instance arrives. mServiceBound is
     * set as soon as the bind is requested, so CloseApplication will unbind.
     */
    public void AttachService(View unityView){
        mUnityView = unityView;
        Intent serviceIntent = new Intent(context, LockScreenViewService.class);
        context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mServiceBound = true;
    }
    /**
     * The view is detached first, while the service instance is still reachable. The service is
     * then stopped and unbound only if a bind was requested. mViewServiceInstance is left set
     * afterwards.
     */
    public void CloseApplication()
    {
        if (mViewServiceInstance != null)
        {
            mViewServiceInstance.DetachLockScreenView();
        }
        Intent serviceIntent = new Intent(context, LockScreenViewService.class);
        context.stopService(serviceIntent);
        if (mServiceBound)
        {
            context.unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }
    /**
     * Persists the flag with a synchronous commit. LockScreenReceiver and the screen-off receiver
     * read this flag before acting.
     */
    public void ChangeLockScreenSettings(boolean locked) {
        SharedPreferencesUtil.setBoolean("EnableLock",locked);

        if (locked)
        {
            Toast.makeText(context,"LockScreen enabled", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context,"LockScreen disabled!", Toast.LENGTH_SHORT).show();
        }
    }
    public boolean GetLockScreenSettings() {
        // Defaults to enabled. SharedPreferencesUtil.getBoolean also writes that default when the
        // key is absent.
        return SharedPreferencesUtil.getBoolean("EnableLock",true);
    }

    /**
     * Starts the sticky LockScreenService, which keeps LockScreenReceiver registered for screen
     * and boot broadcasts.
     */
    public void StartLockScreenService() {
        Intent serviceIntent = new Intent(context, LockScreenService.class);
        context.startService(serviceIntent);
    }

    /**
     * Only SCREEN_ON has an effect: it resumes the Unity player. SCREEN_OFF and BOOT_COMPLETED are
     * in the filter but ignored here. This receiver does not check the EnableLock flag.
     */
    public void StartScreenActionReceiverForLock(final UnityActivity activityContext) {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(Intent.ACTION_SCREEN_ON)) {
                            activityContext.ResumeUnity();
                        }
                    }
                }
            }
        };
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        context.registerReceiver(receiver, localIntentFilter);
    }

    /**
     * On SCREEN_OFF, when locking is enabled, this receiver moves the activity's Unity player into
     * the overlay service, tells the Unity object "Settings" to load the "Lock" scene, and
     * unregisters itself so the move happens once.
     */
    public void StartScreenActionReceiver(final UnityActivity activityContext) {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean enabled = SharedPreferencesUtil.getBoolean("EnableLock",true);
                if (enabled == false) {
                    return;
                }

                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            // Move the Unity view from the activity into the lock screen overlay
                            ((ViewGroup) activityContext.mUnityPlayer.getParent()).removeView(activityContext.mUnityPlayer);
                            // The player must already be detached from its parent above, because a
                            // view can have only one parent when the service adds it to the window
                            // manager.
                            AttachService(activityContext.mUnityPlayer);
                            UnityPlayer.UnitySendMessage("Settings","LoadScene","Lock");
                            // receiver here is the adapter's field, not the receiver parameter. It
                            // must still point at this receiver, which holds after UnityActivity's
                            // settings-mode call order.
                            context.unregisterReceiver(receiver);
                        }
                    }
                }
            }
        };
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        localIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        localIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        context.registerReceiver(receiver, localIntentFilter);
    }

    /**
     * Silently does nothing when SetContext has not run yet.
     */
    public void ShowMessage(String message){
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public String GetCarrierName(){
        return carrierName;
    }


    /**
     * Float division truncated to int, for example 15 gives 15 / 31 * 100 = 48.39, returned as 48,
     * and 31 gives 100.
     */
    protected int CalculateSignalStrengthInPercent(int gsmSignalStrength) {
        return (int) ((float) gsmSignalStrength / MAX_SIGNAL_ASU_VALUE * 100);
    }
    public int GetSignalStrength() {
        return signalStrength;
    }

    public int GetBatteryLevel()
    {
        return batteryLevel;
    }

    /**
     * Schedules a one-shot LockScreenReceiver broadcast _time milliseconds from now on the
     * elapsed-realtime clock. The ELAPSED_REALTIME type does not wake the device. When _from is
     * "UnityActivity", the receiver launches the app with caller "LockScreenRestartView". Request
     * code 1 means a new call reuses the same PendingIntent slot.
     */
    public void CallLockScreenReceiver(long _time,String _from){
        Intent intent = new Intent(context, LockScreenReceiver.class);
        intent.putExtra("LockScreenAlarmManager",_from);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+_time, pendingIntent);
    }

    /**
     * Null until SetContext; declared here but used by every method above.
     */
    private UnityActivity context;

    /**
     * Converts each known GSM reading to a percent, caches it and sends it to the Unity object
     * "RightUI" via "UpdateSignalStrength". Any exception is swallowed so the callback still
     * reaches super.
     */
    @SuppressLint("NewApi")
    private class LockPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signal) {
            try {

                if (signal != null && signal.getGsmSignalStrength() != UNKNOW_CODE) {
                    signalStrength = CalculateSignalStrengthInPercent(signal.getGsmSignalStrength());

                    UnityPlayer.UnitySendMessage("RightUI", "UpdateSignalStrength", Integer.toString(signalStrength));
                }
            } catch (Exception ex) {
            }
            super.onSignalStrengthsChanged(signal);
        }
    }

    /**
     * Computes percent as level * 100 / scale, for example level 45 and scale 50 give 90. The
     * guard skips missing extras (-1) and a zero scale that would divide by zero. Exceptions,
     * including a null action, are swallowed.
     */
    private class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    if(level != -1 && scale != -1 && scale != 0)
                    {
                        batteryLevel = level * 100 / scale;
                        UnityPlayer.UnitySendMessage("RightUI", "UpdateBattery", Integer.toString(batteryLevel));
                    }
                }
            }
            catch(Exception ex)
            {

            }
        }
    }


    /**
     * Kept so the asynchronous connection callback can attach the view after AttachService
     * returns.
     */
    private View mUnityView;
    private boolean mServiceBound = false;
    /**
     * The cast to SVBinder works only because LockScreenViewService runs in this process and
     * returns its local Binder. onServiceDisconnected leaves mViewServiceInstance untouched.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mViewServiceInstance = ((LockScreenViewService.SVBinder) service).GetServiceInstance();
            if (mViewServiceInstance != null && mUnityView != null) {
                mViewServiceInstance.AttachLockScreenView(mUnityView);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };


}
