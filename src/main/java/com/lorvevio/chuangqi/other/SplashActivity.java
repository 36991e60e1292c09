/*
 * Game activity that, after the Cocos2d-x setup in super.onCreate, initializes DeviceUtils and
 * then the chat helper with itself.
 */
package com.lorvevio.chuangqi.other;

import android.os.Bundle;

import com.lorvevio.chuangqi.chat.YTXChatHelper;
import com.lorvevio.chuangqi.utils.DeviceUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 游戏页面
 * 
 */
public class SplashActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.init(this);
		YTXChatHelper.getInstance().init(this);
	}
}
