/*
 * Shows the start layout, then after 1.5 seconds opens SplashActivity and closes itself, unless
 * the activity is already finishing by then.
 */
package com.lorvevio.chuangqi.other;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.lorvevio.chuangqi.R;

/**
 * 启动页
 * 
 */
public class StartActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the redirect if the activity was closed during the delay, so the next page
				// is not opened after the user has left.
				if (!isFinishing()) {
					redirectTo();
				}
			}
		}, 1500);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 启动下一个页面
	 */
	public void redirectTo() {
		startActivity(new Intent(this, SplashActivity.class));
		finish();
	}
}
