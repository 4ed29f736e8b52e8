/*
 * Holds helpers that the other test classes share, plus tests of how UnityActivity places and
 * drives the Unity view. launch() and start() open the activity from the app's launch intent with
 * a caller extra, after registering a LockScreenViewService binder so the activity's bind
 * succeeds. idle() drains the main looper, unityLog() reads what the UnityPlayer stub logged, and
 * overlayViews() lists views added to the window manager. The tests compare a launcher start with
 * a lock start, check screen-off handling with the lock on and off, and check which lifecycle
 * calls reach Unity.
 */
package com.lorlanix.ioslockscreenlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {

    // Android's launch intent for the app, with the host's binder for LockScreenViewService
    static ActivityController<UnityActivity> launch(String caller) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the binder of a freshly created LockScreenViewService, so that binding to that
        // component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockScreenViewService.class),
                Robolectric.buildService(LockScreenViewService.class).create().get().onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null caller is the plain launcher start, and "LockScreenReceiver" is the lock start.
        return Robolectric.buildActivity(UnityActivity.class, intent.putExtra("caller", caller));
    }

    static UnityActivity start(String caller) {
        // setup() runs the activity through create, start and resume, and the idle() that follows
        // lets work posted during those steps run.
        UnityActivity activity = launch(caller).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> unityLog() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static List<View> overlayViews() {
        // Overlay views are those added to the window manager directly rather than through the
        // activity's content view.
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    static void screen(int state) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
    }

    @Test
    public void launcherStartShowsSettingsScene() {
        UnityActivity activity = start(null);
        assertEquals(LockScreenService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // On a launcher start, the Unity view is expected to sit directly inside the activity's
        // content view, in a fullscreen window.
        assertSame(activity.findViewById(android.R.id.content), activity.mUnityPlayer.getParent());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(unityLog().contains("LockScreenBackground.LoadScene(Settings)"));
    }

    @Test
    public void lockStartPutsUnityViewInOverlay() {
        UnityActivity activity = start("LockScreenReceiver");
        assertTrue(overlayViews().contains(activity.mUnityPlayer));
        assertTrue(unityLog().contains("LockScreenBackground.LoadScene(Lock)"));
    }

    @Test
    public void screenOffWithLockOnMovesUnityViewOnce() {
        UnityActivity activity = start(null); // lock never set: on, as GetLockScreenSettings() reports
        broadcast(Intent.ACTION_SCREEN_OFF);
        // A second screen-off must not move the view again or load the Lock scene twice.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(overlayViews().contains(activity.mUnityPlayer));
        assertEquals(1, unityLog().stream().filter("Settings.LoadScene(Lock)"::equals).count());
        // Clearing the log means the resume check below sees only what the screen-on broadcast
        // caused.
        ShadowLog.clear();
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(unityLog().contains("resume"));
    }

    @Test
    public void screenOffWithLockOffLeavesUnityView() {
        UnityActivity activity = start(null);
        LockScreenAdapter.Instance().ChangeLockScreenSettings(false);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // With the lock off, the view is expected to stay in the content view.
        assertSame(activity.findViewById(android.R.id.content), activity.mUnityPlayer.getParent());
    }

    @Test
    public void unityFollowsLifecycleAndScreen() {
        ActivityController<UnityActivity> controller = launch(null).create().start();
        // Display off during resume and the 5-second idle, then pause(), then display on for
        // resume and destroy; after the first log entry, Unity must get exactly resume, pause,
        // pause, resume, quit.
        screen(Display.STATE_OFF);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();
        screen(Display.STATE_ON);
        controller.resume().destroy();
        assertEquals(Arrays.asList("resume", "pause", "pause", "resume", "quit"),
                unityLog().subList(1, unityLog().size()));
    }
}
