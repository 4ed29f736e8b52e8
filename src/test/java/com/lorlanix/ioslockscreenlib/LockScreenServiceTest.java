/*
 * Drives the lock screen's Android components directly: LockScreenService and
 * LockScreenViewService through Robolectric service controllers, and LockScreenReceiver through
 * onReceive or a sent broadcast. The tests expect the lock service to hold the screen-off and boot
 * receiver and a disabled keyguard only while it lives. They expect the view service to keep at
 * most one overlay view. They expect the receiver to start UnityActivity with a caller extra
 * chosen by the intent and by the EnableLock setting.
 */
package com.lorlanix.ioslockscreenlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lockServiceHoldsReceiverAndKeyguard() {
        ShadowApplication shadowApp = shadowOf(app);
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class).create();
        LockScreenService service = controller.get();
        assertTrue(shadowApp.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).contains(service.lsReceiver));
        assertTrue(shadowApp.getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).contains(service.lsReceiver));
        // After create() alone, the keyguard lock is already expected to be disabled; destroy()
        // must unregister the receiver and enable the keyguard again.
        assertFalse(shadowOf(service.mKeyLock).isEnabled());
        controller.destroy();
        assertFalse(shadowApp.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).contains(service.lsReceiver));
        assertTrue(shadowOf(service.mKeyLock).isEnabled());
    }

    @Test
    public void viewServiceKeepsOneOverlayView() {
        // The view service is reached the way a bound client would reach it, through the SVBinder
        // returned by onBind.
        LockScreenViewService service = ((LockScreenViewService.SVBinder) Robolectric.buildService(LockScreenViewService.class)
                .create().get().onBind(null)).GetServiceInstance();
        View first = new View(app);
        View second = new View(app);
        service.AttachLockScreenView(first);
        // A second attach replaces the first, so the window manager ends up holding only the
        // second view.
        service.AttachLockScreenView(second);
        assertEquals(Collections.singletonList(second), UnityActivityTest.overlayViews());
        service.hideNavigationBar();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, second.getSystemUiVisibility());
        service.DetachLockScreenView();
        assertTrue(UnityActivityTest.overlayViews().isEmpty());
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so successive calls check
     * successive starts in order.
     */
    private String startedCaller() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("caller");
    }

    @Test
    public void receiverWithLockOnStartsLockScreen() {
        // lock never set: on, as GetLockScreenSettings() reports
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("LockScreenReceiver", startedCaller());
        // Unlike the other cases, this intent goes out through sendBroadcast, and a UnityActivity
        // start is still expected.
        UnityActivityTest.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("LockScreenReceiver", startedCaller());
        // An intent with no action but the alarm extra is expected to start the restart path
        // instead of the plain lock.
        new LockScreenReceiver().onReceive(app, new Intent().putExtra("LockScreenAlarmManager", "UnityActivity"));
        assertEquals("LockScreenRestartView", startedCaller());
    }

    @Test
    public void receiverWithLockOffStartsNothing() {
        SharedPreferencesUtil.InitSharedPreferences(app);
        SharedPreferencesUtil.setBoolean("EnableLock", false);
        new LockScreenReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
