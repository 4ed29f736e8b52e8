/*
 * Tests LockScreenAdapter and LockScreenHelper under Robolectric and checks the results through
 * its shadows: toasts, scheduled alarms, stopped and unbound services, shared preferences and the
 * Unity log. Most adapter tests first launch UnityActivity with UnityActivityTest.start. The tests
 * then feed phone status in from outside, through battery broadcasts and values set on the shadow
 * TelephonyManager, and expect it back as percentages. The adapter is also expected to forward
 * each new reading to Unity, which the UnityPlayer stub records under the Unity log tag.
 */
package com.lorlanix.ioslockscreenlib;

import static com.lorlanix.ioslockscreenlib.UnityActivityTest.idle;
import static com.lorlanix.ioslockscreenlib.UnityActivityTest.overlayViews;
import static com.lorlanix.ioslockscreenlib.UnityActivityTest.start;
import static com.lorlanix.ioslockscreenlib.UnityActivityTest.unityLog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockScreenAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void battery(int level, int scale) {
        // The tests expect level over scale as a percentage: 30 of 60 gives 50 and 3 of 4 gives
        // 75.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        // The paused main looper holds the broadcast until idle() runs it, so a read before this
        // would still see the old level.
        idle();
    }

    // rssi -83 dBm is 15 of 31 (48%); a default SignalStrength reads as the unknown value 99
    private static SignalStrength gsm(int rssi) {
        // Only the GSM part is filled in; 0 is the bit error rate and Integer.MAX_VALUE is
        // Android's unavailable value for timing advance.
        return new SignalStrength(null, new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE), null, null, null, null);
    }

    @Test
    public void lockSettingIsStoredAndAnnounced() {
        start(null);
        assertTrue(LockScreenAdapter.Instance().GetLockScreenSettings());
        LockScreenAdapter.Instance().ChangeLockScreenSettings(false);
        assertEquals("LockScreen disabled!", ShadowToast.getTextOfLatestToast());
        assertFalse(LockScreenAdapter.Instance().GetLockScreenSettings());
        LockScreenAdapter.Instance().ChangeLockScreenSettings(true);
        assertEquals("LockScreen enabled", ShadowToast.getTextOfLatestToast());
        // The choice is kept under EnableLock, the same key LockScreenServiceTest writes to switch
        // the receiver off.
        assertTrue(SharedPreferencesUtil.getBoolean("EnableLock", false));
    }

    @Test
    public void restartAlarmDeliversCallerToReceiver() {
        start(null);
        LockScreenAdapter.Instance().CallLockScreenReceiver(3000, "UnityActivity");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Robolectric's clock stands still unless a test moves it, so the trigger is exactly now
        // plus 3000 ms of elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime);
        // The alarm's PendingIntent must target LockScreenReceiver and carry the caller in the
        // LockScreenAlarmManager extra, which the receiver turns into a LockScreenRestartView
        // start.
        Intent delivered = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LockScreenReceiver.class.getName(), delivered.getComponent().getClassName());
        assertEquals("UnityActivity", delivered.getStringExtra("LockScreenAlarmManager"));
    }

    @Test
    public void closeApplicationRemovesOverlayAndStopsViewService() {
        new LockScreenAdapter();
        start(null);
        LockScreenAdapter.Instance().CloseApplication(); // never bound: nothing to unbind
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // A lock start puts the Unity view in a window overlay and binds LockScreenViewService;
        // closing must remove the view, stop the service and unbind exactly one connection.
        UnityActivity activity = start("LockScreenReceiver");
        LockScreenAdapter.Instance().CloseApplication();
        assertFalse(overlayViews().contains(activity.mUnityPlayer));
        assertEquals(LockScreenViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void adapterTracksPhoneStatusAndTellsUnity() {
        UnityActivity activity = start(null);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Lorlanix Mobile");
        LockScreenAdapter adapter = LockScreenAdapter.Instance();
        adapter.RegisterPhoneInfo();
        assertEquals("Lorlanix Mobile", adapter.GetCarrierName());
        battery(30, 60);
        assertEquals(50, adapter.GetBatteryLevel());
        telephony.setSignalStrength(gsm(-83));
        assertEquals(48, adapter.GetSignalStrength());
        telephony.setSignalStrength(new SignalStrength());
        // The unknown reading is expected to leave the last known value of 48 in place.
        assertEquals(48, adapter.GetSignalStrength());
        // The stub logs each message to Unity as Object.Method(argument).
        assertTrue(unityLog().contains("RightUI.UpdateBattery(50)"));
        assertTrue(unityLog().contains("RightUI.UpdateSignalStrength(48)"));
    }

    @Test
    public void helperTracksPhoneStatus() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Lorlanix Mobile");
        LockScreenHelper helper = LockScreenHelper.Instance();
        // The helper needs no activity, only a context, and that context must be set before
        // InitData.
        helper.SetContext(app);
        helper.InitData();
        assertEquals("Lorlanix Mobile", helper.GetCarrierName());
        battery(3, 4);
        assertEquals(75, helper.GetBatteryLevel());
        telephony.setSignalStrength(gsm(-83));
        assertEquals(48, helper.GetSignalStrength());
        telephony.setSignalStrength(new SignalStrength());
        assertEquals(48, helper.GetSignalStrength());
    }

    @Test
    public void showMessageShowsToast() {
        start(null);
        LockScreenAdapter.Instance().ShowMessage("from the adapter");
        assertEquals("from the adapter", ShadowToast.getTextOfLatestToast());
        LockScreenHelper.Instance().SetContext(app);
        LockScreenHelper.Instance().ShowMessage("from the helper");
        assertEquals("from the helper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStoreKeepsValuesForTheService() throws Exception {
        SharedPreferencesUtil.InitSharedPreferences(app);
        SharedPreferencesUtil.setBoolean("sound", true);
        SharedPreferencesUtil.setString("wallpaper", "beach");
        SharedPreferencesUtil.setInteger("passcode", 1234);
        SharedPreferencesUtil.setFloat("volume", 0.5f);
        assertFalse(SharedPreferencesUtil.getBoolean("vibrate", false));
        // Reading a missing key is expected to write the default back into the EXAMPLE-LOCKSCREEN
        // file.
        assertTrue(app.getSharedPreferences("EXAMPLE-LOCKSCREEN", Context.MODE_PRIVATE).contains("vibrate"));

        // Values written after the app-side init must still be readable after the service-side
        // init.
        SharedPreferencesUtil.InitSharedPreferencesForService(app);
        assertTrue(SharedPreferencesUtil.getBoolean("sound", false));
        assertEquals("beach", SharedPreferencesUtil.getString("wallpaper", ""));
        assertEquals(1234, SharedPreferencesUtil.getInteger("passcode", 0));
        assertEquals(0.5f, SharedPreferencesUtil.getFloat("volume", 0f), 0f);
    }
}
