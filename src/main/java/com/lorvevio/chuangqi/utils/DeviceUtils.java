/*
 * Static helpers that give a Cocos2d-x game some device facts: an identifier, the model, the OS
 * release and free memory. They also push battery and network changes to Lua callbacks. init must
 * run first with the game activity, because getDeviceId, getFreeMemory and the broadcast receivers
 * all use the stored activity. Each setter keeps one retained Lua function handle per event. The
 * matching broadcast receiver is registered the first time a handle is set, and each receiver
 * posts a small JSON string to the GL thread before calling into Lua.
 */
package com.lorvevio.chuangqi.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 手机相关工具，如获取手机信息，获取电池，获取网络信息
 * 
 */
public class DeviceUtils {

	/**
	 * Set only by init and null until then, so methods that use it throw NullPointerException if
	 * called earlier.
	 */
	private static Cocos2dxActivity mContext;

	/**
	 * Lua function handles from Cocos2dxLuaJavaBridge, where 0 means none is set. The setters and
	 * receivers use that test to decide whether to register, release or call.
	 */
	private static int mBatteryLevelHandler;
	private static int mBatteryStatusHandler;
	private static int mNetworkTypeHandler;
	/**
	 * Shared by both battery setters, so the one battery receiver is registered once, whichever
	 * setter runs first.
	 */
	private static boolean mInitBatteryListener;

	/**
	 * 获取手机ID
	 * 
	 * @return
	 */
	public static String getDeviceId() {
		// Builds a 32-hex-digit id. The high 64 bits come from the ANDROID_ID hash. The low 64
		// bits come from the IMEI and SIM serial hashes when both exist; otherwise they come from
		// a stored random UUID, which keeps the result the same across calls.
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String tmDevice = tm.getDeviceId() != null ? tm.getDeviceId() : "";// IMEI Android
												// device number
		String tmSerial = tm.getSimSerialNumber() != null ? tm.getSimSerialNumber() : "";// 获取SIM序列号，GSM手机的
														// SIM
														// 卡上一个ROM 标志
		String androidId = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);// Android系统下的默认ID
		
		UUID deviceUuid;
		String uuid;
		// If either telephony value is missing the pair is not used, and the code falls back to a
		// persisted random id.
		if (tmDevice.equals("") || tmSerial.equals("")) {
			String randomId = "";
			//如果存储设备存在的话，尝试读取randomId.txt
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getPackageName() + "/";
				File file = new File(storePath);
				if (!file.exists()) {
					// Creates the per-package folder so the file write below can succeed.
					file.mkdirs();
				}

				File midFile = new File(storePath + "randomId.txt");

				// A missing or empty file means no id exists yet, so a new one is written for
				// later calls to read back.
				if (!midFile.exists() || midFile.length() == 0) {
					randomId = UUID.randomUUID().toString();

					FileOutputStream fos;
					try {
						fos = new FileOutputStream(midFile);
						fos.write(randomId.getBytes());
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					try {
						FileInputStream fis = new FileInputStream(midFile);

						BufferedReader br = new BufferedReader(new InputStreamReader(fis));

						// Only the first line is read, which holds the whole id as written above.
						randomId = br.readLine();
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else{
				Log.e("chuanqi", "不存在外部存储，使用内部存储");
				// Used when external storage is not mounted; the random id is kept in a private
				// preferences file instead.
				SharedPreferences sp = mContext.getSharedPreferences("UUID_DATA", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				
				randomId = sp.getString("randomId", "");
				if (randomId.equals("")) {
					randomId = UUID.randomUUID().toString();
					editor.putString("randomId", randomId);
					editor.commit();
				}
				Log.e("chuanqi", "SharedPreferences读取randomId====>"+randomId);
			}
			Log.e("chuanqi", "randomId.hashCode()" + randomId.replace("-", "").hashCode());
			// The int hash is sign-extended to long, e.g. hash 5 gives low bits 0000000000000005
			// and hash -1 gives ffffffffffffffff.
			deviceUuid = new UUID(androidId.hashCode(), randomId.replace("-", "").hashCode());
			uuid = deviceUuid.toString();
		} else {
			// The IMEI hash is shifted into the top 32 bits, and the SIM hash is widened to long
			// and ORed in.
			deviceUuid = new UUID(androidId.hashCode(), (long) tmDevice.hashCode() << 32 | tmSerial.hashCode());
			uuid = deviceUuid.toString();
		}

		Log.e("chuanqi", "tmDevice=" + tmDevice + "  tmSerial=" + tmSerial + " androidId=" + androidId);
		Log.e("chuanqi", "组合uuid=" + uuid);
		// Removing the dashes leaves 32 lowercase hex digits.
		return uuid.replace("-", "");
	}

	/**
	 * 获取手机型号
	 * 
	 * @return
	 */
	public static String getDeviceModel() {
		String deviceModel = Build.MODEL;
		Log.e("chuanqi", "getDeviceModel====>" + deviceModel);
		return deviceModel;
	}
	
	
	/**
	 * 获取手机系统版本
	 * 
	 * @return
	 */
	public static String getOSVersion() {
		String osVersion = Build.VERSION.RELEASE;
		Log.e("chuanqi", "getOSVersion====>" + osVersion);
		return osVersion;
	}

	/**
	 * 获取手机剩余内存，单位Mb
	 * 
	 * @return
	 */
	public static int getFreeMemory() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is in bytes; dividing by 1024 twice and truncating gives whole megabytes, e.g.
		// 1,610,612,736 bytes becomes 1536.
		return (int) (mi.availMem / 1024.0 / 1024.0);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public static void init(Cocos2dxActivity context) {
		// Must run before getDeviceId, getFreeMemory or any listener setter.
		mContext = context;
	}

	/**
	 * 初始化电量（电池）广播监听
	 */
	private static void initBatteryListener() {
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
			@SuppressWarnings("deprecation")
			@Override
			public void onReceive(Context context, Intent intent) {
				// One receiver serves both battery callbacks, and each part runs only when its
				// handle is set.
				if (mBatteryLevelHandler != 0) {
					// The defaults of 100 keep the division defined if an extra is missing. The
					// percentage uses int division, e.g. level 37 and scale 50 give 37*100/50 =
					// 74.
					final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
					final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					// The Lua call is queued to the game's GL thread rather than made on the
					// receiver's thread.
					mContext.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mBatteryLevelHandler, "{\"per\":" + level * 100 / scale + "}");
						}
					});
				}

				if (mBatteryStatusHandler != 0) {
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					// Charging maps to 2; every other status, including full or discharging, maps
					// to 1.
					final int luaStatus = status == BatteryManager.BATTERY_STATUS_CHARGING ? 2 : 1;
					mContext.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mBatteryStatusHandler, "{\"status\":" + luaStatus + "}");
						}
					});
				}
			}
		};
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
		// at once, and any set callback fires soon after the first setter runs.
		mContext.registerReceiver(batteryReceiver, batteryFilter);
		mInitBatteryListener = true;
	}

	/**
	 * 初始化网络变化监听
	 */
	private static void initNetworkListener() {
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		BroadcastReceiver networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = connManager.getActiveNetworkInfo();
					// Codes sent to Lua are 0 for ethernet, 1 for Wi-Fi, 2 for mobile and 3 for no
					// network. Other available network types also send 3, because type keeps its
					// default.
					int type = 3;// no net
					if (netInfo != null && netInfo.isAvailable()) {
						if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							type = 1;
						} else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
							type = 0;
						} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							type = 2;
						}
					}
					final int tempType = type;
					mContext.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mNetworkTypeHandler, "{\"type\":" + tempType + "}");
						}
					});
				}
			}
		};
		mContext.registerReceiver(networkReceiver, networkFilter);
	}

	/**
	 * 设置电量监听器
	 */
	public static void setBatteryLevelListener(int handler) {
		// The first handle for this event registers the battery receiver unless the other setter
		// already did. A later call releases the previous Lua function, so only one is retained at
		// a time.
		if (mBatteryLevelHandler == 0) {
			if (!mInitBatteryListener) {
				initBatteryListener();
			}
		} else {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mBatteryLevelHandler);
		}
		mBatteryLevelHandler = handler;
		// Retained so the Lua function stays valid for later callbacks from the receiver.
		Cocos2dxLuaJavaBridge.retainLuaFunction(mBatteryLevelHandler);
	}

	/**
	 * 设置电池充电状态变化监听器
	 */
	public static void setBatteryStatusListener(int handler) {
		if (mBatteryStatusHandler == 0) {
			if (!mInitBatteryListener) {
				initBatteryListener();
			}
		} else {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mBatteryStatusHandler);
		}
		mBatteryStatusHandler = handler;
		Cocos2dxLuaJavaBridge.retainLuaFunction(mBatteryStatusHandler);
	}

	/**
	 * 设置网络状态变化监听器
	 */
	public static void setNetworkTypeListener(int handler) {
		// The network receiver is registered only while no handle has been set; this setter alone
		// uses it, so no separate flag is needed.
		if (mNetworkTypeHandler == 0) {
			initNetworkListener();
		} else {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mNetworkTypeHandler);
		}
		mNetworkTypeHandler = handler;
		Cocos2dxLuaJavaBridge.retainLuaFunction(mNetworkTypeHandler);
	}
}
