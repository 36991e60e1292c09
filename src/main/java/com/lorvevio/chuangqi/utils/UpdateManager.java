/*
 * Downloads an APK over HTTP to external storage behind a cancellable progress dialog, then opens
 * the system installer on it. start shows the dialog and runs downAPK on a new thread. downAPK
 * returns 1 on completion, 2 after the user cancels and 0 on any failure, and start picks the
 * follow-up from that code. The cancel button sets a volatile flag that the download loop checks
 * after each chunk. After a failure or a cancel, a dialog posted through mHandler finishes the
 * activity and exits the process.
 */
package com.lorvevio.chuangqi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 游戏更新
 * 
 *
 */
public class UpdateManager {

	/**
	 * Creates the shared instance on the first call.
	 */
	public static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	private UpdateManager() {
	}

	/**
	 * mHandler belongs to the thread that first called getInstance, so the result dialogs run
	 * there while the download runs on the new thread.
	 */
	public void start(Context context, final String apkUrl) {
		mContext = context;
		// Clears the flag so an earlier cancel does not stop this download at once.
		canceled = false;

		showDownDialog();
		new Thread() {
			public void run() {
				int down = downAPK(apkUrl);
				if (1 == down) {
					// On success the progress dialog has already been dismissed inside downAPK.
					installAPK();
				} else if (0 == down) {
					// The dialog is built on the handler's thread, not on this worker thread.
					mHandler.post(new Runnable() {
						public void run() {
							if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
								mUpdateProgressDialog.dismiss();
							}
							new AlertDialog.Builder(mContext)
							.setMessage("下载失败，请稍后再试")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mContext instanceof Activity) {
										((Activity)mContext).finish();
									}
									System.exit(0);
								}
							}).show();
						}
					});
				} else {
					// Reached for result 2, meaning the user cancelled.
					mHandler.post(new Runnable() {
						public void run() {
							if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
								mUpdateProgressDialog.dismiss();
							}
							new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
									.setMessage("更新失败，即将退出应用")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (mContext instanceof Activity) {
												((Activity)mContext).finish();
											}
											System.exit(0);
										}
									}).show();
						}
					});
				}
			}
		}.start();
	}

	private int downAPK(String apkUrl) {
		// Stays 0 if storage is not mounted, the status is not 200, or any step throws.
		int result = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String sdpath = Environment.getExternalStorageDirectory().getPath() + "/txsc/Update/";
			File file = new File(sdpath);
			if (!file.exists()) {
				file.mkdirs();
			}
			
			// A local copy, because the cancel button nulls the field; checking isShowing skips a
			// dismissed dialog.
			ProgressDialog dialog = mUpdateProgressDialog;
			HttpGet get = new HttpGet(apkUrl);
			try {
				HttpResponse response = new DefaultHttpClient().execute(get);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity httpentity = response.getEntity();
					InputStream in = httpentity.getContent();
					if (dialog != null && dialog.isShowing()) {
						// Progress is counted in kilobytes, e.g. a 2,500,000-byte body gives a max
						// of ceil(2441.4) = 2442.
						dialog.setMax((int)Math.ceil(httpentity.getContentLength()/1024.0));
					}
						
					OutputStream out = new FileOutputStream(sdpath + "update.apk");
					byte[] buf = new byte[8 * 1024];
					int len;
					// The canceled flag is checked only after each chunk is written, so a cancel
					// takes effect after at most one more 8 KB read.
					do {
						len = in.read(buf);
						if (len == -1) {
							// 下载完毕
							out.close();
							in.close();
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							return 1;
						}
						out.write(buf, 0, len);
						
						if (dialog != null && dialog.isShowing()) {
							// Each chunk is rounded up, so a 100-byte chunk still adds 1.
							dialog.incrementProgressBy((int)Math.ceil(len/1024.0));
						}

					} while (!canceled);
					
					// 用户取消下载
					out.close();
					in.close();
					// Tells start that the user cancelled.
					result = 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void installAPK() {
		String sdpath = Environment.getExternalStorageDirectory().getPath();
		// Must match the path that downAPK writes to.
		File file = new File(sdpath + "/txsc/Update/update.apk");
		Intent intent = new Intent();
		// NEW_TASK lets the installer start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	private void showDownDialog() {
		mUpdateProgressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
		mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mUpdateProgressDialog.setTitle(null);
		mUpdateProgressDialog.setMessage("正在下载中，请稍候...");
		// Subtracting the current progress resets the bar to zero.
		mUpdateProgressDialog.incrementProgressBy(-mUpdateProgressDialog.getProgress());
		mUpdateProgressDialog.setCancelable(false);
		mUpdateProgressDialog.setIndeterminate(false);
		
		mUpdateProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The field is volatile, so the download thread sees this change on its next loop
				// check.
				canceled = true;
				dialog.dismiss();
				mUpdateProgressDialog = null;
			}
		});
		mUpdateProgressDialog.show();
	}

	/**
	 * Created with the instance, so it posts to the looper of the thread that first called
	 * getInstance.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;
	private volatile boolean canceled = false;

	private ProgressDialog mUpdateProgressDialog;

	private static UpdateManager instance;
}
