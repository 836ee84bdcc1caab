/*
 * Checks a version service for a newer build of the running app and, when the server reports one,
 * shows an optional or forced update prompt, downloads the package to external storage and opens
 * the system installer on it. checkUpdate asks requestVersionInfo on a background thread, and its
 * callback compares versions and posts numbered messages to updateHandler. The handler shows the
 * dialogs and forwards outcomes to the UpdateListener. The download runs on its own thread and
 * reports progress and completion back through the same handler. The download resumes from a
 * partially written temp file, and the finished file is either renamed or rebuilt through PackJNI,
 * depending on the server's hasPatch field.
 */
package com.welvaren.tstore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.crypto.DigestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {

	/**
	 * Static, so both paths are shared by every instance; the download task sets them and
	 * installApk reads them when handler message 2 arrives.
	 */
	private static String tempFilePath = "";
	private static String apkFilePath  = "";

	private Thread downloadThread;
	private Context context;
	private UpdateListener listener;
	private ProgressBar progressBar;
	/**
	 * Percentage written by the download thread just before it posts message 1; the handler copies
	 * it into progressBar.
	 */
	private int progress;

	// 更新提示框与下载进度框
	private	AlertDialog promptDialog;
	private AlertDialog progressDialog;

	/**
	 * Both prompts keep these defaults unless the server's updateDesc is non-empty and not the
	 * text "null".
	 */
	private	String optionalMessage = "有最新的软件包哦，亲快下载吧~";
	private	String forceMessage = "亲，由于添加了新的功能，需要下载新的包才能使用哦~";
	private	String downloadUrl = "";
	private String serverUrl;
	private String apkName;
	private String apkSourcePath = "";
	/**
	 * Set by the cancel buttons on the UI thread and read by the download loop after each written
	 * chunk.
	 */
	private boolean cancelled = false;
	/**
	 * 1 only when the server's hasPatch equals "1" (case-insensitive), which makes installApk call
	 * PackJNI.pack instead of renaming the temp file.
	 */
	private int patchFlag = 0;
	private String cancelText = "取消";

	/**
	 * apkSourcePath is the installed package file; it is reported as packageMd5 and passed to the
	 * patch step, and it stays "" if the package lookup fails.
	 */
	public AppUpdater(Context context, UpdateListener listener, String serverUrl) {
		this.context = context;
		this.listener = listener;
		this.serverUrl = serverUrl;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			apkSourcePath = appInfo.sourceDir;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取在线版本信息的回调
	 */
	interface UpdateCallback {
		public void onFailure();
		public void onSuccess(Bundle versionInfo);
	}

	/**
	 * A Handler built with no Looper binds to the thread that creates this object, so background
	 * threads post message codes here to touch dialogs and the listener on that thread. Codes 1 to
	 * 4 drive the progress bar, install and prompts; 10 to 17 map one-to-one to listener
	 * callbacks.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				progressBar.setProgress(progress);
				break;
			case 2:
				// 下载完毕后，取消下载对话框显示，进行安装
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				installApk();
				break;
			case 3:
				// 显示非强制更新
				showOptionalUpdateDialog(listener);
				break;
			case 4:
				// 显示强制更新
				showForceUpdateDialog(listener);
				break;
			case 10:
				// 无需更新
				listener.onNoUpdate();
				break;
			case 11:
				// SD设备不可用
				listener.onSdCardUnavailable();
				break;
			case 12:
				// 强制更新时取消下载后退出应用
				listener.onForceUpdateExit();
				break;
			case 13:
				// 非强制更新时取消下载
				listener.onOptionalUpdateCancel();
				break;
			case 14:
				// 服务端数据错误
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				listener.onServerError();
				break;
			case 15:
				// 强制更新开始下载
				listener.onForceDownloadStart();
				break;
			case 16:
				// 非强制更新开始下载
				listener.onOptionalDownloadStart();
				break;
			case 17:
				// 网络状态不好下载失败
				listener.onNetworkError();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 检查更新
	 * @param clientId 客户端生成的，能够唯一标识 包的标识
	 */
	public void checkUpdate(String clientId) {
		// Kept as the seed for the downloaded file's name, which the download task hashes together
		// with the URL.
		this.apkName = clientId;
		// 判断是否存在可使用的网络
		if (!AppUtil.isNetworkAvailable(context)) {
			updateHandler.sendEmptyMessage(17);
			return;
		}
		PackageInfo pi;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The installed versionName is compared with the server's versionCode string, so the
			// server must send a dotted version name in that field.
			final String packageVersionName = pi.versionName.trim();
			SdkLog.logDebug("ssjjSdkLog", "clientId: "+clientId);
			requestVersionInfo(clientId, new UpdateCallback() {
				@Override
				public void onSuccess(Bundle versionInfo) {
					// Runs on the request thread, so every outcome is posted to updateHandler
					// rather than handled here; an empty bundle is reported as a network error
					// (code 17).
					if (versionInfo == null || versionInfo.size() <= 0) {
						// 服务端数据错误
						SdkLog.logDebug("ssjjSdkLog", "hanlder onFailure");
						updateHandler.sendEmptyMessage(17);
						return;
					}

					// 更新版本
					String serverVersionCode = versionInfo.getString("versionCode").trim();
					// 更新url
					String serverDownloadUrl = versionInfo.getString("downloadUrl").trim();
					// 是否强制更新
					String serverForce = versionInfo.getString("forceUpdate").trim();
					// 更新说明
					String serverDesc = versionInfo.getString("updateDesc").trim();
					// 是否支持补丁方式
					String hasPatch = versionInfo.getString("hasPatch").trim();
					//若updateDesc字段的值不为空，则updateDesc字段的内容替换掉弹框的说明内容
					if (serverDesc.length() > 0 && !"null".equalsIgnoreCase(serverDesc)) {
						optionalMessage = serverDesc;
						forceMessage = serverDesc;
					}
					// Assigned before the version check so installApk sees it whichever prompt the
					// user confirms.
					patchFlag = "1".equalsIgnoreCase(hasPatch)?1:0;
					// A versionCode of "0" or a missing URL ("" or "null") is a server error (code
					// 14) and no prompt is shown.
					if ("0".equals(serverVersionCode)) {
						updateHandler.sendEmptyMessage(14);
					} else if ("".equals(serverDownloadUrl) || "null".equals(serverDownloadUrl) || serverDownloadUrl == null) {
						updateHandler.sendEmptyMessage(14);
					} else {
						// 比较版本，如果服务端的版本比客户端的高就提示更新
						SdkLog.logDebug("ssjjSdkLog", "versionCompare: packageVersionCode:"+packageVersionName+" serverVersionCode:"+serverVersionCode+" compareto:"+compareVersion(packageVersionName, serverVersionCode));
						// Only "0" (optional, code 3) and "1" (forced, code 4) are handled; any
						// other forceUpdate value posts no message. downloadUrl is stored only
						// when an update is actually offered.
						if ("0".equals(serverForce)) {
							if (serverVersionCode != null && compareVersion(packageVersionName, serverVersionCode) < 0) {
								downloadUrl = serverDownloadUrl;
								updateHandler.sendEmptyMessage(3);
							} else {
								// 无需更新
								updateHandler.sendEmptyMessage(10);
							}
						}else if("1".equals(serverForce)) {
							if (serverVersionCode != null && compareVersion(packageVersionName, serverVersionCode) < 0) {
								downloadUrl = serverDownloadUrl;
								updateHandler.sendEmptyMessage(4);
							} else {
								// 无需更新
								updateHandler.sendEmptyMessage(10);
							}
						}

						SdkLog.logDebug("ssjjSdkLog", "hanlder onSuccess");
					}
				}
				@Override
				public void onFailure() {
					SdkLog.logDebug("ssjjSdkLog", "hanlder onFailure");
					updateHandler.sendEmptyMessage(17);
				}
			});
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares dotted versions part by part, numbers as numbers (1.9 is older than 1.10); a missing
	 * part counts as 0.
	 */
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Parts are parsed as ints only when both are one to nine digits, which keeps
			// Integer.valueOf in range; otherwise they are compared as strings, so "b" is greater
			// than "a".
			int c = p.matches("\\d{1,9}") && q.matches("\\d{1,9}") ? Integer.valueOf(p).compareTo(Integer.valueOf(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * 显示非强制更新提示
	 * @param listener
	 */
	private void showOptionalUpdateDialog(final UpdateListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件版本更新");
		builder.setMessage(optionalMessage);
		builder.setPositiveButton("下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						beginOptionalDownload(listener);
					}
				});

		builder.setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onOptionalUpdateCancel();
					}
				});
		// With cancel disabled, the prompt closes only through one of its two buttons, so the
		// listener always hears either a download start or a cancel.
		builder.setCancelable(false);
		promptDialog = builder.create();
		promptDialog.show();
	}

	/**
	 * 显示强制更新提示
	 * @param listener
	 */
	private void showForceUpdateDialog(final UpdateListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件版本更新");
		// forceMessage在解析服务端响应的时候给它赋值
		builder.setMessage(forceMessage);

		builder.setPositiveButton("下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						beginForcedDownload(listener);
					}
				});

		builder.setNegativeButton("退出",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onForceUpdateExit();
					}
				});

		// setCancelable(false) 为了禁止用户的中断
		builder.setCancelable(false);
		promptDialog = builder.create();
		promptDialog.show();
	}

	/**
	 * 开始下载任务
	 */
	private void startDownload() {
		// Cleared before the thread starts so an earlier cancel does not end the new download at
		// once.
		cancelled = false;
		downloadThread = new Thread(downloadTask);
		downloadThread.start();
	}

	/**
	 * 启动对话框进度及下载
	 * @param listener
	 */
	private void beginOptionalDownload(final UpdateListener listener) {
		// 检查SD有效性
		String state = Environment.getExternalStorageState();
		SdkLog.logDebug("ssjjSdkLog", "sdState:" + state);
		// Without mounted external storage there is nowhere to save the package, so the listener
		// is told and no dialog or thread is started.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "没有找到可用的存储卡", Toast.LENGTH_SHORT).show();
			listener.onSdCardUnavailable();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("软件版本更新");
			// 水平进度条显示下载进度
			progressBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			// 确定进度条
			progressBar.setIndeterminate(false);
			builder.setView(progressBar);
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancelled = true;
							listener.onOptionalUpdateCancel();
						}
					});

			builder.setCancelable(false);
			progressDialog = builder.create();
			progressDialog.show();
			// Called directly on this thread; the matching handler code 16 is not posted anywhere
			// here.
			listener.onOptionalDownloadStart();
			startDownload();
		}
	}

	/**
	 * 启动强制更新的对话框进度及下载
	 * @param listener
	 */
	private void beginForcedDownload(final UpdateListener listener) {
		// 检查SD有效性
		String state = Environment.getExternalStorageState();
		SdkLog.logDebug("ssjjSdkLog", "sdState:" + state);
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "没有找到可用的存储卡", Toast.LENGTH_SHORT).show();
			listener.onSdCardUnavailable();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("软件版本更新");
			// 水平进度条显示下载进度
			progressBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			// 确定进度条
			progressBar.setIndeterminate(false);
			builder.setView(progressBar);
			builder.setNegativeButton(cancelText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							cancelled = true;
							// Cancelling a forced download reports an exit rather than a cancel,
							// so the host app can close.
							listener.onForceUpdateExit();
						}
					});
			builder.setCancelable(false);
			progressDialog = builder.create();
			progressDialog.show();
			listener.onForceDownloadStart();
			startDownload();
		}
	}

	/**
	 * 下载任务
	 */
	private Runnable downloadTask = new Runnable() {

		@Override
		public void run() {
			try {
				SdkLog.logDebug("ssjjSdkLog", "url: " + downloadUrl);
				URL rUrl = new URL(downloadUrl);
				// The file name is derived from clientId and URL, so a repeated check that yields
				// the same name finds the earlier temp file and resumes it.
				apkName = DigestUtil.digest(apkName+"_"+downloadUrl);
				// Cleared once read so a later run uses only a URL set by a new check.
				downloadUrl = "";
				String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				// Falls back to a fixed card path when the storage directory string is empty.
				if(sdDir != null && !"".equals(sdDir)){
					tempFilePath = sdDir+"/"+apkName+ ".apk.temp";
					apkFilePath = sdDir+"/"+apkName+ ".apk";
				}else {
					tempFilePath = "/mnt/sdcard//"+apkName+ ".apk.temp";
					apkFilePath = "/mnt/sdcard//"+apkName+ ".apk";
				}
				// 临时文件
				File tmpFile = new File(tempFilePath);
				tmpFile.createNewFile();

				SdkLog.logDebug("ssjjSdkLog", "saveFileName: " + tempFilePath);
				File tempFile = new File(tempFilePath);
				// 下载到存储卡根目录的临时文件中, 完成后重命名为apk
				int packageSize = rUrl.openConnection()
						.getContentLength();
				// The first connection above is used only to read the content length; this second
				// one carries the ranged body request.
				HttpURLConnection conn = (HttpURLConnection) rUrl.openConnection();
				RandomAccessFile outputStream = new RandomAccessFile(tempFile, "rw");

				long fileLength = outputStream.length();
				// A temp file whose length already equals the content length counts as complete
				// and goes straight to install. Example: 5000 bytes on disk and a content length
				// of 5000 means no request is made.
				if(fileLength == packageSize){
					outputStream.close();
					// 安装最新包
					updateHandler.sendEmptyMessage(2);
				}else {
					// 长度不等则继续下载
					// 定位到已下载的长度
					outputStream.seek(fileLength);

					conn.setConnectTimeout(5000);
					conn.setRequestProperty("Referer", rUrl.toString());
					// Asks only for the remainder: with 1000 bytes on disk and a 5000-byte package
					// the header is "bytes=1000-5000", and writing continues at offset 1000.
					conn.setRequestProperty("RANGE", "bytes=" + fileLength + "-" + packageSize);
					InputStream stream = conn.getInputStream();

					byte[] buf = new byte[8192];
					int byteRead;
					long count = fileLength;
					while (true) {
						byteRead = stream.read(buf);
						// Progress is cumulative over resumed bytes: 4096 read after 0 on disk out
						// of 8192 gives 50.
						count += byteRead;
						// 更新下载进度
						progress = (int) (((float) count / packageSize) * 100);
						updateHandler.sendEmptyMessage(1);

						// End of stream is the only path that triggers install; a cancelled
						// download leaves the partial temp file in place for a later resume.
						if (byteRead <= 0) {
							// 安装最新包
							updateHandler.sendEmptyMessage(2);
							break;
						}

						// 写入本地
						outputStream.write(buf, 0, byteRead);

						// Checked after the write, so at most one more chunk is saved once cancel
						// is pressed.
						if (cancelled) {
							break;
						}
					}

					outputStream.close();
					stream.close();
				}
			} catch (MalformedURLException e) {
				// A bad URL is reported as a server error (code 14), which also closes the
				// progress dialog.
				updateHandler.sendEmptyMessage(14);
				e.printStackTrace();
			} catch (IOException e) {
				// Called directly on the download thread, not through the handler, and the
				// progress dialog is left as it is.
				listener.onNetworkError();
				e.printStackTrace();
			}
		}
	};

	private void installApk() {
		File tempFile = new File(tempFilePath);
		File apkFile = new File(apkFilePath);
		// The patch step receives the installed package, the target APK path and the downloaded
		// file; whether the target exists afterwards decides if the installer opens.
		if(patchFlag==1){//补丁方式
			new PackJNI().pack(apkSourcePath,apkFile.getAbsolutePath(),tempFile.getAbsolutePath());
		}else{
			tempFile.renameTo(apkFile);
		}

		if (apkFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Needed because the context may not be an Activity, and starting an activity from a
			// non-Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	/**
	 * 版本更新信息获取
	 * @param clientId 客户端生成能唯一标识包的一个id
	 * @param callback
	 */
	private void requestVersionInfo(final String clientId, final UpdateCallback callback) {
		// The callback is invoked on this worker thread, so callers must not touch views inside
		// it.
		new Thread(){
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				String url = serverUrl+"/service/version/get_info";
				WelvarenParameters params = new WelvarenParameters();

				try {
					PackageManager packageManager = context.getPackageManager();
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					// Optional manifest meta-data; when present, its "packageHd_" prefix is
					// stripped before it is sent as packageHd.
					String key = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString("com.welvaren.packageHd");
					if(key != null)
						params.add("packageHd", key.replace("packageHd_", ""));
				} catch (NameNotFoundException e1) {}
				// 应用标识
				params.add("client_id", clientId);
				// 包md5值
				params.add("packageMd5", AppUtil.fileMd5(apkSourcePath));
				SdkLog.logDebug("ssjjSdkLog", "begin: "+url);
				// A null response means the request failed and is reported through onFailure.
				String resDate = AppUtil.request(context, url, "GET", params, null);
				if (resDate == null) {
					callback.onFailure();
				}else {
					SdkLog.logDebug("ssjjSdkLog", "result: "+resDate);
					// Any of the five fields missing makes getString throw, which also ends in
					// onFailure, so onSuccess always gets all five keys.
					if (resDate != null && resDate.contains("versionCode")) {
						try {
							JSONObject j = new JSONObject(resDate);
							bundle.putString("versionCode", j.getString("versionCode"));
							bundle.putString("downloadUrl", j.getString("downloadUrl"));
							bundle.putString("forceUpdate", j.getString("forceUpdate"));
							bundle.putString("hasPatch", j.getString("hasPatch"));
							bundle.putString("updateDesc", j.getString("updateDesc"));
						}catch (JSONException e) {
							callback.onFailure();
							return;
						}
						callback.onSuccess(bundle);
					}else {
						// 服务端返回内容错误
						callback.onFailure();
					}
				}
			}
		}.start();
	}
}
