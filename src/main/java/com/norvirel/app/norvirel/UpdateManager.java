/*
 * Checks for and installs an app update: a single shared instance is configured through chained
 * setters, then `showDialog` asks the user with the update message and, on confirmation, opens a
 * progress dialog and downloads the APK on a worker thread. The worker reports through a
 * `CallBack.DownLoad` whose `onLoading` drives the progress bar. `onComplete` and `onError` hop
 * back through a `Handler`, either to launch the package installer or to close the dialog and show
 * the error. `createProgress` must run before `downloadFile`, because every callback writes to
 * `progressDialog`.
 */
package com.norvirel.app.norvirel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.XSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

	/**
	 * Created lazily by `getInstance` and then reused, so settings from one update check stay in
	 * place for the next one.
	 */
	public static UpdateManager updateManager;
	/**
	 * Worked out once, when the single instance is built, so `XSystem.currentActivity` must
	 * already be set before the first `getInstance` call; downloads go to a "downloads" folder
	 * inside that activity's external cache.
	 */
	private String downLoadPath = XSystem.currentActivity.getExternalCacheDir()+"/downloads/"; // 下载存放目录
	private ProgressDialog progressDialog;
	private int type = 0;
	private String url = "", updateMessage = "";
	/**
	 * Must be set before `downloadFile`; left null, string concatenation makes the target file
	 * literally "null".
	 */
	private String fileName = null;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotifyManager;

	private UpdateManager(){}

	public static UpdateManager getInstance() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * The `Handler` binds to the calling thread's `Looper`, so this must be called from the main
	 * thread (as `showDialog`'s confirm callback does) for the posted UI work to land there.
	 */
	public void downloadFile(final Context context) {
		XSystem.print(downLoadPath+fileName);
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {

			}
		};
		final CallBack.DownLoad callback = new CallBack.DownLoad() {
			@Override
			public void onComplete(final File file) {
				// Called on the download thread: the dialog's text is set on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage("下载完成");
						installApk(context, file);
					}
				});
			}

			@Override
			public void onLoading(long total, long curr) {
				// Without a length (-1) the server gives no progress to show.
				if (total > 0) {
					// The percent is worked out in long arithmetic so large files don't overflow
					// int: total 2,000,000 and curr 500,000 give 50,000,000 / 2,000,000 = 25.
					progressDialog.setProgress((int) (curr * 100 / total));
				}
			}

			@Override
			public void onError(Exception error) {
				// Called on the download thread: the dialog closes on the main thread and says why.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Common.dialog(context, "下载失败", String.valueOf(error.getMessage()), null);
					}
				});
			}
		};
		// The network transfer runs off the main thread, because Android rejects network I/O on
		// the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL requestUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(5 * 1000);
					// `getContentLength` returns -1 when the server sends no length; that value
					// flows into both the progress guard and the size check below.
					long total = connection.getContentLength();
					long curr = 0;
					File file = new File(downLoadPath);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(downLoadPath + fileName);
					if (!apkFile.exists()) {
						apkFile.createNewFile();
					} else {
						apkFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(apkFile);
					// Only 200 counts as success; any other status, such as 404, reaches `onError`
					// as "HTTP 404" and nothing is installed.
					int statusCode = connection.getResponseCode();
					if(statusCode == 200){
						//获取返回数据
						InputStream is = connection.getInputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							curr += len;
							callback.onLoading(total, curr);
						}
						is.close();
						fos.close();
						// When a length was announced, a short or long body becomes an exception,
						// so the catch below reports it through `onError` instead of installing a
						// partial file.
						if(total != -1 && curr != total){
							throw new Exception("curr != total");
						}
						callback.onComplete(apkFile);
					}else{
						XSystem.print(statusCode);
						callback.onError(new Exception("HTTP " + statusCode));
					}
					handler.post(runnable);
				} catch (Exception e) {
					callback.onError(e);
					handler.post(runnable);
				}
			}
		}).start();
	}

	/**
	 * Shows the update message; only the confirm action builds the progress dialog and then starts
	 * the download, in that order.
	 */
	public void showDialog(final Context context){
		Common.dialog(context, "发现新版本", updateMessage, new CallBack.Default() {
			@Override
			public void run() {
				createProgress(context);//显示进度条
				downloadFile(context);//下载apk
			}
		});
	}

	/**
	 * The range is 0–100 to match the percent that `onLoading` computes, and the dialog is not
	 * cancelable, so it stays up until the download completes or `onError` dismisses it.
	 */
	private void createProgress(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在下载...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.show();
	}

	private void createNotification(Context context){
		mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setContentTitle("版本更新");
		mBuilder.setContentText("正在下载...");
		mBuilder.setProgress(0, 0, false);
		Notification notification = mBuilder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotifyManager.notify(10086, notification);
	}

	private void notifyNotification(long curr, long total){
		mBuilder.setProgress((int)total, (int)curr, false);
		mNotifyManager.notify(10086, mBuilder.build());
	}

	private void installApk(Context context, File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		//判断是否是AndroidN以及更高的版本
		if (Build.VERSION.SDK_INT >= 24) {
			// `setFlags` replaces all flags, so it comes before `addFlags`; in the reverse order
			// the read-permission grant would be lost.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri contentUri = FileProvider.getUriForFile(context, "com.norvirel.app.norvirel", apkFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}

	/**
	 * 获取versionCode
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup throws, so callers comparing versions should treat 0 as
		// unknown.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			XSystem.print(e);
		}
		return versionCode;
	}

	/**
	 * 是否处于wifi状态
	 */
	public boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
				.CONNECTIVITY_SERVICE);
		// This is null when there is no active network, and the method then returns false, just as
		// it does for mobile data.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 设置版本更新下载链接
	 */
	public UpdateManager setUrl(String url){
		// Each setter returns this for chaining, for example
		// `getInstance().setUrl(u).setFileName(n).setUpdateMessage(m).showDialog(ctx)`.
		this.url = url;
		return this;
	}

	/**
	 * 设置版本更新类型
	 */
	public UpdateManager setType(int type){
		this.type = type;
		return this;
	}

	/**
	 * 设置版本更新描述
	 */
	public UpdateManager setUpdateMessage(String updateMessage){
		this.updateMessage = updateMessage;
		return this;
	}

	/**
	 * 设置下载到本地的apk文件名
	 */
	public UpdateManager setFileName(String fileName){
		this.fileName = fileName;
		return this;
	}
}
