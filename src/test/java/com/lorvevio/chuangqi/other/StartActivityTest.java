/*
 * Starts StartActivity as the launcher would and checks its timed handoff to SplashActivity. Then
 * it starts SplashActivity from that intent to see the chat SDK and DeviceUtils come up.
 */
package com.lorvevio.chuangqi.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorvevio.chuangqi.utils.DeviceUtils;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app as the launcher starts it: StartActivity, then SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Intent launch(StartActivity start) {
        // At 1400 ms nothing has started and the start page is still open. 100 ms more reaches
        // 1500 ms, when the game screen must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(start).getNextStartedActivity());
        assertFalse(start.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void startPageOpensTheGameAfterDelay() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = launch(start);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void gameScreenStartsDeviceUtilsAndChat() {
        Intent next = launch(Robolectric.buildActivity(StartActivity.class).setup().get());
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ECDevice.isInitialized());
        // A non-negative value shows DeviceUtils answers after the game screen's onCreate.
        assertTrue(DeviceUtils.getFreeMemory() >= 0);
    }
}
