/*
 * Checks DeviceUtils once SplashActivity's onCreate has initialized it. Device id, model, OS
 * version and free memory are read directly. Battery and network changes are sent as broadcasts
 * and come out as calls to registered Lua function ids, read back from log lines tagged
 * Cocos2dxLuaJavaBridge.
 */
package com.lorvevio.chuangqi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lorvevio.chuangqi.other.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Lua's calls into DeviceUtils once the game screen has started it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private SplashActivity activity;

    @Before
    public void startGameScreen() {
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** What reached Lua through the bridge stand-in, which logs each call. */
    private List<String> luaCalls() {
        // Broadcast receivers run on the main looper, so idling comes before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith("callLuaFunctionWithString")) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    @Test
    public void deviceIdIsStableHex() {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimSerialNumber("89860012345678901234");
        String id = DeviceUtils.getDeviceId();
        // The id is 32 lowercase hex digits and is the same on a second call with unchanged
        // telephony data.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, DeviceUtils.getDeviceId());
    }

    @Test
    public void deviceIdWithoutImeiKeepsRandomIdInFileOrPreferences() {
        // An empty IMEI takes the random-id path; with storage mounted, the id is kept in
        // randomId.txt under a folder named after the package.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String fromFile = DeviceUtils.getDeviceId();
        assertTrue(new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/randomId.txt").exists());
        assertEquals(fromFile, DeviceUtils.getDeviceId());

        // With storage removed the file is not used, so a new random id is made, kept in the
        // UUID_DATA preferences and reused after that.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String fromPreferences = DeviceUtils.getDeviceId();
        assertTrue(activity.getSharedPreferences("UUID_DATA", Context.MODE_PRIVATE).contains("randomId"));
        assertEquals(fromPreferences, DeviceUtils.getDeviceId());
        assertNotEquals(fromFile, fromPreferences);
    }

    @Test
    public void modelAndOsVersion() {
        assertEquals(Build.MODEL, DeviceUtils.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, DeviceUtils.getOSVersion());
    }

    @Test
    public void freeMemoryInMegabytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // This is 300 MB in bytes; dividing by 1024 × 1024 gives the 300 that getFreeMemory must
        // return.
        info.availMem = 300L * 1024 * 1024;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(300, DeviceUtils.getFreeMemory());
    }

    @Test
    public void batteryLevelAndChargingStatusReachLua() {
        // 11 and 12 are the Lua function ids that level and status changes are sent to.
        DeviceUtils.setBatteryLevelListener(11);
        DeviceUtils.setBatteryStatusListener(12);
        // Level 30 of scale 200 must reach Lua as per 15, a percent. The second broadcast has no
        // scale extra yet yields 100. Charging maps to status 2 and full to status 1.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(List.of("callLuaFunctionWithString 11 {\"per\":15}", "callLuaFunctionWithString 12 {\"status\":2}",
                "callLuaFunctionWithString 11 {\"per\":100}", "callLuaFunctionWithString 12 {\"status\":1}"), luaCalls());
    }

    @Test
    public void networkTypeReachesLua() {
        DeviceUtils.setNetworkTypeListener(21);
        // Wi-Fi must give type 1, mobile type 2, and no active network type 3.
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED));
        connect(null);
        assertEquals(List.of("callLuaFunctionWithString 21 {\"type\":1}", "callLuaFunctionWithString 21 {\"type\":2}",
                "callLuaFunctionWithString 21 {\"type\":3}"), luaCalls());
    }

    /**
     * Sets the active network and sends the connectivity broadcast, idling so the receiver runs
     * before the next change.
     */
    private void connect(NetworkInfo network) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
