/*
 * Tracks carrier name, signal percent and battery percent for polling through getters, without
 * pushing anything to Unity. SetContext must come before InitData, which reads the carrier name
 * and registers a signal-strength listener and a battery receiver; both write the cached fields
 * that the getters return. Battery reads 50 and signal 100 until the first update.
 */
package com.lorlanix.ioslockscreenlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class LockScreenHelper {

    private static LockScreenHelper instance;
    private MyPhoneStateListener phoneStateListener;
    private BatteryStatusReceiver batteryReceiver;

    private Context context;
    public static final int UNKNOW_CODE = 99;
    int MAX_SIGNAL_ASU_VALUE = 31;
    TelephonyManager telManager;

    private int signalStrength = 100;
    private int batteryLevel = 50;
    private String carrierName  = "";

    public LockScreenHelper() {
        instance = this;
    }

    /**
     * Throws if SetContext has not supplied a context. The carrier name is stored exactly as the
     * TelephonyManager returns it, with no empty-string normalization.
     */
    public void InitData()
    {
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        carrierName = telManager.getNetworkOperatorName();
         phoneStateListener = new MyPhoneStateListener();
        telManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryStatusReceiver();
        context.registerReceiver(batteryReceiver, batteryIntentFilter);
    }

    public void SetContext(Context _context) {
        context = _context;
    }

    public static LockScreenHelper Instance() {
        if (instance == null) {
            instance = new LockScreenHelper();
        }
        return instance;
    }

    /**
     * Unlike the adapter's version, this has no null check on context.
     */
    public void ShowMessage(String mess) {
        Toast.makeText(context, mess, Toast.LENGTH_SHORT).show();
    }

    public int GetBatteryLevel(){
        return batteryLevel;
    }

    public int GetSignalStrength() {
        return signalStrength;
    }

    public String GetCarrierName(){
        return carrierName;
    }

    /**
     * The parameter shadows the field. For example 20 gives 20 / 31 * 100 = 64.5, truncated to 64.
     */
    private int calculateSignalStrengthInPercent(int signalStrength) {
        return (int) ((float) signalStrength / MAX_SIGNAL_ASU_VALUE * 100);
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            super.onSignalStrengthsChanged(strength);

            // A reading equal to UNKNOW_CODE leaves the previous percentage in place.
            if (strength != null && strength.getGsmSignalStrength() != UNKNOW_CODE) {
                signalStrength = calculateSignalStrengthInPercent(strength.getGsmSignalStrength());
            }
        }
    }

    /**
     * Checks no action because it is registered only for ACTION_BATTERY_CHANGED. For example level
     * 3 and scale 4 store 75.
     */
    private class BatteryStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if(level != -1 && scale != -1 && scale != 0)
            {
                batteryLevel = level * 100 / scale;
            }
        }
    }
}
