package com.lorlanix.ioslockscreenlib;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start: Android (here Robolectric) launches the app's launcher activity; the Unity messages are printed.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        // Sending logs to System.out makes the Unity stub's messages appear in the test output,
        // since ShadowLog keeps them otherwise.
        ShadowLog.stream = System.out;
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.IPhoneLockScreen");
        Robolectric.buildActivity(UnityActivity.class, intent).setup();
    }
}
