/*
 * Builds one shared JSON payload of device, app and player details and sends signed analytics
 * reports (app open, pre-login, server login, role creation, role level, ads, online time) to
 * pages under the configured data-collection URL. getInstance creates the single instance and
 * requests the server clock and online-log settings; the answer seeds elapsedSeconds, which a
 * one-second timer advances and reports send as eventTime. Each report digests the JSON text plus
 * a timestamp and queues the request on a scheduler after reportDelaySeconds. A server login also
 * starts two timers: one appends a five-minute online record to preferences, the other uploads and
 * trims those records.
 */
package com.welvaren.datalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.welvaren.data.KrDataCenter;
import com.welvaren.tstore.AppUtil;
import com.welvaren.util.crypto.DigestUtil;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.entry.WelvarenParameters;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AUC 统计日志上报
 */
public class DataLogManager {

	/**
	 * Default delay in seconds before each queued upload runs. It is copied into
	 * reportDelaySeconds.
	 */
	private static final int defaultReportDelaySeconds = 5;

	/**
	 * Static, so one set of timers exists per process; release cancels and nulls all three, and
	 * getInstance requests server info again whenever serverTimeTimer is null.
	 */
	private static Timer serverTimeTimer = null;
	private static Timer onlineUploadTimer = null;
	private static Timer onlineDataTimer = null;
	/**
	 * Singleton created by the first getInstance call; the gameId and channelid of later calls are
	 * not applied to it.
	 */
	private static DataLogManager instance = null;
	/**
	 * Overwritten by each getInstance call, and read by queued requests when they run, so they use
	 * the most recently passed context.
	 */
	private static Context appContext = null;
	private final String logTag = getClass().getSimpleName();
	private static String defaultChannelId = "channel_113"; // 默认channelid
	/**
	 * Server time in seconds once init_info answers (device time otherwise), advanced by one each
	 * second by serverTimeTimer and sent as eventTime; it also drives the five-minute online
	 * buckets.
	 */
	private long elapsedSeconds;
	/**
	 * Read once from manifest meta-data by loadAucSwitch; while false, every report method except
	 * reportAdv and reportAdvEvent does nothing.
	 */
	private boolean aucEnabled = false;
	/**
	 * Preferences file holding the channel id, the last role level and the pending online records.
	 */
	private SharedPreferences prefs = null;
	private String protocolParam = "";
	private String deviceId = "";
	private String affiliateSiteId = "";
	private String appVersion = "";
	private String screen = "";
	private String networkType = "";
	private String mobileOperator = "";
	/**
	 * requestServerInfo treats no answer (null) and the response strings "-2" and "-1" as
	 * failures. Only an exact "1" counts as success in reportUserOnline.
	 */
	private final String errorCodeNoNetwork = "-2";
	private final String errorCodeFailed = "-1";
	private final String successCode = "1";
	private final String networkErrorMessage = "网络链接失败，请重新链接网络";
	private final String dataErrorMessage = "获取数据失败";
	private final int networkErrorCode = 1000001;
	private final int dataErrorCode = 1000002;
	/**
	 * Preferences key under which the resolved channel id is saved.
	 */
	private final String channelKey = "channel";

	/**
	 * 本地SharedPreferences文件名
	 */
	private final String prefsName = "ssjj_info";
	private int reportDelaySeconds = defaultReportDelaySeconds;// 上报延迟秒数
	private long serverTime = 0;// 服务器当前时间
	/**
	 * Read only when onlineUploadTimer is scheduled, so a server value arriving after the first
	 * server login does not change the upload period.
	 */
	private int sendIntervalMinutes = 5;// 在线日志上传间隔默认5分
	/**
	 * Zero lets uploads use any network; any other value restricts them to a network type of wifi
	 * as captured at construction.
	 */
	private int sendOnlyWifi = 0;// 在线日志上传只限定Wifi环境，默认0
	/**
	 * Shared payload mutated in place by every report, so keys set by one report (uid, roleName,
	 * roleLevel and so on) stay in later reports until overwritten; report methods write it under
	 * this object's lock.
	 */
	private JSONObject eventJson = null;
	private String channelId = "";// 记录渠道号
	private String gameId = "";// 游戏ID
	private static String localChannelKey = "ssjjsylocalchannelId";
	/**
	 * Holds the channelid argument of the first getInstance call and is sent as platformId.
	 */
	private String platformId = "";// 平台ID
	private String advertisingId = "";


	/**
	 * Runs inside the synchronized getInstance and gathers values once, so screen, network type
	 * and carrier reflect the state at creation; it then seeds eventJson with the fields every
	 * report shares. The scheduler field is already set here, because instance initializers run
	 * before the constructor body.
	 */
	private DataLogManager(Context context, String gameId, String channelid) {
		appContext = context;

		// Runs before prefs is assigned below; resolveChannelId opens the preferences file itself.
		channelId = resolveChannelId(appContext);// 获取渠道号
		this.gameId = gameId;
		prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// 获取屏幕宽高
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int hight = metrics.heightPixels;
		// For example a 1080 by 2340 display gives "1080*2340".
		setScreen(width + "*" + hight);// 分辨率

		// 获取app版本信息
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			setAppVersion(packageInfo.versionName);
		} catch (NameNotFoundException e) {
			// On failure appVersion stays the empty string and is sent as such.
			e.printStackTrace();
		}

		// 获取网络类型
		setNetworkType(AppUtil.getNetworkType(context));

		// 获取运营商
		setMobileOperator(AppUtil.getCarrier(context));
		setDeviceId(SdkSession.getInstance().getDid());
		// The device's advertising id, as the api requests send it.
		advertisingId = KrDataCenter.getInstance().getGaid();

		loadAucSwitch(context);

		this.platformId = channelid;

		// 初始化实体类，存放固定参数
		eventJson = new JSONObject();
		try {

			// No report here overwrites eventId, ip or areaId, so they keep these values; serverId
			// and the other per-event keys are replaced by later reports.
			eventJson.put("eventId", "0");
			eventJson.put("ip", "0");
			eventJson.put("p", protocolParam);
			eventJson.put("did", deviceId);
			eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
			eventJson.put("appVersion", getAppVersion());// APP版本号
			eventJson.put("sdkVersion", SdkSession.getInstance().getSdkVersion());// sdk版本号

			eventJson.put("channelId", channelId);// 渠道标识
			eventJson.put("gameId", gameId);
			eventJson.put("areaId", "0");
			eventJson.put("serverId", "0");
			eventJson.put("os", "android");
			eventJson.put("osVersion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);// 系统版本号
			eventJson.put("device", Build.MODEL == null ? "" : Build.MODEL);
			eventJson.put("deviceType", "android");
			eventJson.put("screen", getScreen());// 分辨率
			eventJson.put("mno", getMobileOperator());
			eventJson.put("nm", getNetworkType());
			eventJson.put("platformId", this.platformId);
			eventJson.put("advertising_id", advertisingId);
			eventJson.put("android_id", AppUtil.getAndroidId(appContext));

			// Adds UTM keys to the same object, so every report, including ad copies, carries
			// them.
			SdkSession.getInstance().addUtmToJson(eventJson);

		} catch (JSONException e) {
			// A JSON failure leaves the payload partly filled; the instance is still created.
			e.printStackTrace();
		}

	}

	/**
	 * Synchronized so only one instance is built. Later calls only refresh appContext and, while
	 * serverTimeTimer is null (before the first server answer starts it, or after release), queue
	 * another server-info request; several may be in flight, and each answer restarts the timer.
	 */
	public static synchronized DataLogManager getInstance(Context context, String gameId, String channelid) {
		appContext = context;
		if (instance == null) {
			instance = new DataLogManager(context, gameId, channelid);
		}
		if (serverTimeTimer == null) {
			instance.requestServerInfo();// 获取服务器时间
		}
		return instance;
	}

	/**
	 * 获取本地sp中的渠道号，没有返回空字符串
	 * 
	 * @param context
	 */
	private String getLocalChannelId(Context context) {
		// Also reassigns prefs; the file name is the same, so the field ends up pointing at the
		// same preferences file.
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return prefs.getString(channelKey, "");
	}

	/**
	 * Shallow copy used by reportAdvEvent so ad keys go into a copy and not into the shared
	 * eventJson; a key whose put throws is silently dropped.
	 */
	private JSONObject copyJson(JSONObject object) {
		JSONObject temp = new JSONObject();
		Iterator<String> iterator = object.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = object.opt(key);
			try {
				temp.put(key, value);
			} catch (JSONException e) {
			}
		}
		return temp;
	}

	/**
	 * 将渠道号保存到本地
	 */
	private void saveLocalChannelId(Context context,String channelId) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// commit writes synchronously, so the channel is stored before the constructor continues.
		prefs.edit().putString(channelKey, channelId).commit();
		SdkLog.logDebug(logTag, "setLocalSavedchannelId: " + channelId);
	}

	/**
	 * 获取AUC日志开关值,默认关闭
	 * 
	 * @param context
	 */
	private void loadAucSwitch(Context context) {
		// Key com.welvaren.auc.enable in the manifest meta-data; absent means false.
		aucEnabled = AppUtil.getMetaBoolean(context, "com.welvaren.auc.enable", false);// 默认关闭
		SdkLog.logInfo("是否开启AUC日志：" + aucEnabled);
	}

	/**
	 * 设置APP版本号
	 * 
	 * @param appVersion
	 */
	private void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * 解析渠道号
	 * 
	 * @param context
	 */
	private String resolveChannelId(Context context) {

		// Returned when the manifest lookup throws, for example when the application has no
		// meta-data bundle.
		String channelIdTemp = defaultChannelId;
		try {
			String localChannelId = getLocalChannelId(context);// 获取本地设备保存的渠道号
			// The literal text "null" counts as missing too. Once a manifest value is saved, later
			// launches use the saved value even if the manifest changes.
			if (localChannelId.length() == 0 || localChannelId.equals("null")) {// 本地为空，获取配置信息
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				// If the key is absent, getString returns null and that null becomes the channel
				// id.
				channelIdTemp = appInfo.metaData.getString("com.welvaren.channelId");
				saveLocalChannelId(context,channelIdTemp);
				SdkLog.logDebug(logTag, "get channelId in manifest: " + channelIdTemp);
			}else {
				channelIdTemp = localChannelId;
				SdkLog.logDebug(logTag, "get channelId in local: " + localChannelId);
			}
		} catch (Exception e) {
		}
		// Exceptions are swallowed above, so this holds whatever was set before the throw.
		return channelIdTemp;
	}

	/**
	 * 设置屏幕宽高
	 */
	private void setScreen(String screen) {
		this.screen = screen;
	}

	/**
	 * 上传在线日志
	 * 
	 * @param onlineDatas
	 * @param userId
	 * @param username
	 * @param serverId
	 */
	private synchronized void reportUserOnline(String onlineDatas, String userId, String username, String serverId) {
		// The payload is built on the calling timer thread and sent after reportDelaySeconds. Only
		// a response of exactly successCode clears the uploaded online records.
		if (aucEnabled) {
			// Called from onlineUploadTimer with the whole stored record string; synchronized with
			// the other reports because it writes the shared eventJson.
			final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "user_online.php";
			final WelvarenParameters params = new WelvarenParameters();// 封装数据
			// Device-clock Unix seconds; the same value is signed and sent as time beside the
			// digest.
			String time = String.valueOf(System.currentTimeMillis() / 1000);
			try {

				eventJson.put("uid", userId);
				eventJson.put("nickname", "0");
				eventJson.put("username", username);
				eventJson.put("serverId", serverId);
				eventJson.put("did", deviceId);
				eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
				eventJson.put("eventTime", String.valueOf(elapsedSeconds));
				eventJson.put("onlineData", onlineDatas);
				eventJson.put("role_id", SdkSession.getInstance().getRoleId());
				eventJson.put("afsiteid ", affiliateSiteId);
				String data = eventJson.toString();
				SdkLog.logDebug(logTag, "UserOnlineLog data: " + data);
				// 添加签名
				StringBuffer sb = new StringBuffer(data);
				// Signature input is the JSON text, then the timestamp, then the constant string;
				// DigestUtil's lower-cased output is sent as flag.
				sb.append(time).append("YOUR_SIGN_KEY");
				String sign = DigestUtil.digest(sb.toString()).toLowerCase();
				params.add("time", time);
				params.add("flag", sign);
				params.add("data", data);
				SdkLog.logDebug(logTag, "data:userOnlineLog:" + data);
			} catch (Exception e) {
			}

			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					try {
						// Runs on a scheduler thread after the delay; prefs is read again there
						// because records may have been appended meanwhile.
						String result = AppUtil.request(appContext, url, "GET", params, null);
						SdkLog.logDebug(logTag, "rlt##########: " + result);
						if (successCode.equals(result)) {
							// Only the uploaded records go; those appended since stay for the next upload.
							String rest = prefs.getString("onlineData", "");
							// Example: uploaded "12_600", stored now "12_600*12_900"; the prefix
							// is cut and the leading separator removed, leaving "12_900". If the
							// stored text no longer starts with the uploaded text, it is kept
							// whole.
							rest = rest.startsWith(onlineDatas) ? rest.substring(onlineDatas.length()).replaceFirst("^\\*", "") : rest;
							prefs.edit().putString("onlineData", rest).apply();// 清空本地数据
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, reportDelaySeconds, TimeUnit.SECONDS);
		}

	}

	/**
	 * 设置网络类型
	 * 
	 * @param networkType
	 */
	private void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	/**
	 * 获取App版本号
	 */
	private String getAppVersion() {
		return appVersion;
	}

	/**
	 * 设置运营商
	 * 
	 * @param mobileOperator
	 */
	private void setMobileOperator(String mobileOperator) {
		this.mobileOperator = mobileOperator;
	}

	/**
	 * 获取屏幕宽高
	 */
	private String getScreen() {
		return screen;
	}

	/**
	 * 获取网络类型
	 */
	private String getNetworkType() {
		return networkType;
	}

	/**
	 * 获取运营商
	 */
	private String getMobileOperator() {
		return mobileOperator;
	}

	/**
	 * 通过服务器时间启动定时器,1秒执行加1
	 */
	private synchronized void startElapsedTimer() {
		// A daemon timer, so it does not keep the process alive. Each call creates a new timer and
		// overwrites the field, cancelling the one a request before it started; answers handled on
		// two scheduler threads take turns here.
		if (serverTimeTimer != null) {
			serverTimeTimer.cancel();
		}
		serverTimeTimer = new Timer(true);
		// First tick after one second, then one per second.
		serverTimeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				elapsedSeconds++;
			}
		}, 1000, 1000);// 1秒执行加1
	}

	/**
	 * 请求服务器时间，应用启动，启动定时器
	 */
	private void requestServerInfo() {
		// This signature covers only the timestamp plus the constant string, since no data
		// parameter is sent.
		final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "init_info.php";
		SdkLog.logDebug(logTag, "getServerinfo rlt:" + url);
		final WelvarenParameters params = new WelvarenParameters();// 封装数据
		String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
		try {
			params.add("time", time);
			// 添加签名
			StringBuffer sb = new StringBuffer(time);
			sb.append("YOUR_SIGN_KEY");
			String sign = DigestUtil.digest(sb.toString()).toLowerCase();
			params.add("flag", sign);

			// Queued with no delay, so the blocking request runs on a scheduler thread, not the
			// caller's.
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					try {
						String result = AppUtil.request(appContext, url, "GET", params, null);
						SdkLog.logDebug(logTag, "getServerinfo rlt:" + result);
						// Null, "-1" and "-2" skip the parse and leave the settings at their
						// defaults. Any other text must be JSON with serverTime,
						// sendIntervalForOnlineLog and sendOnlyWifiForOnlineLog, or getLong/getInt
						// throws, the catch runs, no timer starts, and the next getInstance
						// retries.
						if (result != null && !errorCodeFailed.equals(result) && !errorCodeNoNetwork.equals(result)) {
							JSONObject jsonObject = new JSONObject(result);
							serverTime = jsonObject.getLong("serverTime");
							sendIntervalMinutes = jsonObject.getInt("sendIntervalForOnlineLog");
							sendOnlyWifi = jsonObject.getInt("sendOnlyWifiForOnlineLog");
							elapsedSeconds = serverTime;
						}
						// A server time of 0, or no answer on a first run, falls back to device
						// seconds; if elapsedSeconds is already positive from an earlier answer, a
						// failed answer keeps counting from it.
						if (elapsedSeconds > 0) {
							startElapsedTimer();// 通过服务器时间启动定时器
						} else {
							elapsedSeconds = System.currentTimeMillis() / 1000;
							startElapsedTimer();// 通过系统时间启动定时器
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0, TimeUnit.SECONDS);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}



	/**
	 * 释放资源
	 */
	public void release() {
		// Cancels and nulls all three timers, so a later server login recreates the online timers
		// and a later getInstance requests server info again; the scheduler, its queued requests
		// and the instance itself are kept.
		if (onlineDataTimer != null) {
			onlineDataTimer.cancel();
			onlineDataTimer = null;
		}
		if (onlineUploadTimer != null) {
			onlineUploadTimer.cancel();
			onlineUploadTimer = null;
		}
		if (serverTimeTimer != null) {
			serverTimeTimer.cancel();
			serverTimeTimer = null;
		}
		SdkLog.logDebug(logTag, "release now");
	}

	/**
	 * 设置机器Did
	 * 
	 * @param did
	 */
	public void setDeviceId(String did) {
		// Reports copy this into eventJson's did when they build their payload, so a new value
		// reaches the next report.
		deviceId = did;
	}


	/**
	 * 广告统计汇报
	 */
	public void reportAdv(String adcid, String adid, String adlogtype) {

		// Null requestTime and position make reportAdvEvent omit those keys.
		reportAdvEvent(adcid, adid, adlogtype, null, null);
	}

	/**
	 * 服务登陆
	 * 
	 * @param roleLevel
	 * @param userId
	 * @param username
	 * @param serverId
	 */
	public void reportUserServerLogin(final String roleLevel, final String userId, final String username, final String serverId) {
		// The method is not synchronized: the payload is built on a scheduler thread after
		// reportDelaySeconds under this object's lock, and the request is sent outside the lock so
		// it does not hold up other reports.
		if (aucEnabled) {
			final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "user_server_login.php";
			final WelvarenParameters params = new WelvarenParameters();

			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
					synchronized (DataLogManager.this) {
						try {

							eventJson.put("uid", userId);
							eventJson.put("did", deviceId);
							eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
							eventJson.put("username", username);
							eventJson.put("roleLevel", roleLevel);
							eventJson.put("eventTime", String.valueOf(elapsedSeconds));
							eventJson.put("serverId", serverId);
							eventJson.put("advertising_id", advertisingId);
							eventJson.put("afsiteid ", affiliateSiteId);
							eventJson.put("role_id", SdkSession.getInstance().getRoleId());
							// Stores the level that onlineDataTimer puts in front of each online
							// record.
							prefs.edit().putString("roleLevel", roleLevel).apply();// 设置角色等级
							String data = eventJson.toString();
							SdkLog.logDebug(logTag, "loginServerLog data: " + data);
							// 添加签名
							StringBuffer sb = new StringBuffer(data);
							sb.append(time).append("YOUR_SIGN_KEY");
							String sign = DigestUtil.digest(sb.toString()).toLowerCase();

							params.add("time", time);
							params.add("flag", sign);
							params.add("data", data);
						} catch (Exception e) {

						}
					}
					try {
						AppUtil.request(appContext, url, "GET", params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, reportDelaySeconds, TimeUnit.SECONDS);

			// 用户在线
			if (onlineDataTimer == null) {
				onlineDataTimer = new Timer(true);
				// First record after reportDelaySeconds (5000 ms by default), then every 300000
				// ms, matching the five-minute bucket.
				onlineDataTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						// 按照五分钟为整记录角色在线情况
						String onlineRecord = prefs.getString("roleLevel", "") + "_" + (elapsedSeconds - (elapsedSeconds % 300));
						String tempOnlineData = prefs.getString("onlineData", "");
						StringBuilder sb = new StringBuilder(tempOnlineData);
						SdkLog.logDebug(logTag, "tempOnlineData:" + sb.equals("") + "  sb：" + sb.length() + " sb:" + sb.toString() + " date:"
								+ new Date(elapsedSeconds - (elapsedSeconds % 300000)));
						// Records are joined by "*", e.g. "12_600*12_900"; the first record gets
						// no separator.
						if (sb.length() != 0) {
							sb.append("*");
						}
						sb.append(onlineRecord);
						prefs.edit().putString("onlineData", sb.toString()).apply();
					}
				}, reportDelaySeconds * 1000, 5 * 60 * 1000);
			}

			// 定时上传在线数据
			if (onlineUploadTimer == null) {
				// Captures userId, username and serverId of the login that created it; later
				// logins do not replace them. The first run comes 2000 ms after the first online
				// record, and the period uses sendIntervalMinutes as read now, e.g. 5 gives 300000
				// ms.
				onlineUploadTimer = new Timer(true);
				onlineUploadTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						String tempOnlineData = prefs.getString("onlineData", "");
						SdkLog.logDebug(logTag, "tempOnlineData 2:" + tempOnlineData);
						// With no network the records stay stored and keep growing until a later
						// upload succeeds.
						if (AppUtil.isNetworkAvailable(appContext)) {
							if (sendOnlyWifi == 0) {
								reportUserOnline(tempOnlineData, userId, username, serverId);
							} else if ("wifi".equals(getNetworkType().toLowerCase())) {
								reportUserOnline(tempOnlineData, userId, username, serverId);
							}
						}
					}
				}, reportDelaySeconds * 1000 + 2000, sendIntervalMinutes * 1000 * 60);// 比在线记录多等2s
			}
		}
	}

	/**
	 * 角色等级
	 * 
	 * @param roleLevel
	 * @param roleName
	 * @param username
	 * @param userId
	 * @param serverId
	 */
	public synchronized void reportRoleLevel(final String roleLevel, final String roleName, final String username, final String userId, final String serverId) {
		// The payload is built at call time; only the request waits reportDelaySeconds.
		if (aucEnabled) {
			final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "role_level.php";
			final WelvarenParameters params = new WelvarenParameters();// 封装数据
			String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
			try {

				eventJson.put("uid", userId);
				eventJson.put("did", deviceId);
				eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
				eventJson.put("nickname", "0");
				eventJson.put("roleName", roleName);
				eventJson.put("username", username);
				eventJson.put("serverId", serverId);
				eventJson.put("eventTime", String.valueOf(elapsedSeconds));
				eventJson.put("roleLevel", roleLevel);
				eventJson.put("role_id", SdkSession.getInstance().getRoleId());
				eventJson.put("afsiteid ", affiliateSiteId);
				eventJson.put("advertising_id", advertisingId);
				// Saved at call time, so the next online record already carries the new level.
				prefs.edit().putString("roleLevel", roleLevel).apply();// 设置角色等级
				String data = eventJson.toString();
				SdkLog.logDebug(logTag, "RoleLevelLog data: " + data);
				// 添加签名
				StringBuffer sb = new StringBuffer(data);
				sb.append(time).append("YOUR_SIGN_KEY");
				String sign = DigestUtil.digest(sb.toString()).toLowerCase();

				params.add("time", time);
				params.add("flag", sign);
				params.add("data", data);
			} catch (Exception e) {

			}
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					try {
						AppUtil.request(appContext, url, "GET", params, null);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, reportDelaySeconds, TimeUnit.SECONDS);
		}

	}

	/**
	 * Builds the payload on a scheduler thread after reportDelaySeconds, so eventTime and the
	 * other values are read when it runs; only the eventJson access is locked, not the request.
	 */
	public void reportActivityOpen() {
		if (aucEnabled) {
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {

					SdkLog.logDebug("ssjjSdkLog", "Now Ener GetGaidTask-onPostExecute");

					final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "activity_open.php";
					final WelvarenParameters params = new WelvarenParameters();// 封装数据
					String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
					synchronized (DataLogManager.this) {
						try {

							eventJson.put("eventTime", String.valueOf(elapsedSeconds));
							eventJson.put("did", deviceId);
							eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
							eventJson.put("advertising_id", advertisingId);
							eventJson.put("role_id", SdkSession.getInstance().getRoleId());
							String data = eventJson.toString();
							SdkLog.logDebug(logTag, "activityOpenLog data: " + data);
							// 添加签名
							StringBuffer sb = new StringBuffer(data);
							sb.append(time).append("YOUR_SIGN_KEY");
							String sign = DigestUtil.digest(sb.toString()).toLowerCase();

							params.add("time", time);
							params.add("flag", sign);
							params.add("data", data);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					try {
						AppUtil.request(appContext, url, "GET", params, null);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, reportDelaySeconds, TimeUnit.SECONDS);
		}
	}

	/**
	 * 创建角色
	 * 
	 * @param roleName
	 * @param username
	 * @param userId
	 * @param serverId
	 */
	public synchronized void reportCreateRole(final String roleName, final String username, final String userId, final String serverId) {
		// Synchronized and built at call time, like reportRoleLevel; only the request waits.
		if (aucEnabled) {
			final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "user_create_role.php";
			final WelvarenParameters params = new WelvarenParameters();// 封装数据
			String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
			try {

				eventJson.put("uid", userId);
				eventJson.put("nickname", "0");
				eventJson.put("username", username);
				eventJson.put("did", deviceId);
				eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
				eventJson.put("roleName", roleName);
				eventJson.put("serverId", serverId);
				eventJson.put("role_id", SdkSession.getInstance().getRoleId());
				eventJson.put("eventTime", String.valueOf(elapsedSeconds));
				eventJson.put("afsiteid ", affiliateSiteId);
				eventJson.put("advertising_id", advertisingId);
				String data = eventJson.toString();
				SdkLog.logDebug(logTag, "CreatRoleLog data: " + data);
				// 添加签名
				StringBuffer sb = new StringBuffer(data);
				sb.append(time).append("YOUR_SIGN_KEY");
				String sign = DigestUtil.digest(sb.toString()).toLowerCase();

				params.add("time", time);
				params.add("flag", sign);
				params.add("data", data);
			} catch (Exception e) {

			}

			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					try {
						AppUtil.request(appContext, url, "GET", params, null);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, reportDelaySeconds, TimeUnit.SECONDS);
		}

	}

	/**
	 * 广告行为上传
	 */
	public synchronized void reportAdvEvent(final String adcid, final String adid, final String adlogtype, String requestTime, String position) {

			// Runs whether or not aucEnabled is set. Synchronized so eventJson does not change
			// while copyJson reads it.
			final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "ads.php";
			final WelvarenParameters params = new WelvarenParameters();// 封装数据
			String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
			try {
				// Works on a copy, so adid, adcid, adlogtype, the optional keys and this eventTime
				// never enter the shared payload.
				JSONObject advJSon = copyJson(eventJson);
				advJSon.put("eventTime", String.valueOf(elapsedSeconds));
				advJSon.put("advertising_id", advertisingId);
				advJSon.put("adid", adid);
				advJSon.put("adcid", adcid);
				advJSon.put("adlogtype", adlogtype);
				// TextUtils.isEmpty treats null and "" alike, so either omits the key.
				if (!TextUtils.isEmpty(requestTime)) {
					advJSon.put("request_time", requestTime);
				}
				if (!TextUtils.isEmpty(position)) {
					advJSon.put("position", position);
				}

				String data = advJSon.toString();
				SdkLog.logDebug(logTag, "reportAdvEvent data: " + data);
				// 添加签名
				StringBuffer sb = new StringBuffer(data);
				sb.append(time).append("YOUR_SIGN_KEY");
				String sign = DigestUtil.digest(sb.toString()).toLowerCase();

				params.add("time", time);
				params.add("flag", sign);
				params.add("data", data);
			} catch (Exception e) {

			}
			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					try {
						AppUtil.request(appContext, url, "GET", params, null);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, reportDelaySeconds, TimeUnit.SECONDS);
		}

	/**
	 * Same flow as reportActivityOpen: the payload is built on the scheduler thread after
	 * reportDelaySeconds.
	 */
	public void reportActivityBeforeLogin() {
		if (aucEnabled) {
			final String url = WelvarenNetConfig.getInstance().getDpdcsUrl() + "activity_before_login.php";
			final WelvarenParameters params = new WelvarenParameters();// 封装数据

			scheduler.schedule(new Runnable() {

				@Override
				public void run() {
					String time = String.valueOf(System.currentTimeMillis() / 1000);// 设置当前时间戳
					synchronized (DataLogManager.this) {
						try {

							eventJson.put("eventTime", String.valueOf(elapsedSeconds));
							eventJson.put("advertising_id",advertisingId);
							eventJson.put("afsiteid ", affiliateSiteId);
							eventJson.put("did", deviceId);
							eventJson.put("new_device_id", SdkSession.getInstance().getLocalSavedNewDeviceId());
							eventJson.put("role_id", SdkSession.getInstance().getRoleId());
							String data = eventJson.toString();
							SdkLog.logDebug(logTag, "activityBeforeLoginLog data: " + data);
							// 添加签名
							StringBuffer sb = new StringBuffer(data);
							sb.append(time).append("YOUR_SIGN_KEY");
							String sign = DigestUtil.digest(sb.toString()).toLowerCase();

							params.add("time", time);
							params.add("flag", sign);
							params.add("data", data);
						} catch (Exception e) {

						}
					}

					try {
						AppUtil.request(appContext, url, "GET", params, null);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, reportDelaySeconds, TimeUnit.SECONDS);
		}
	}

	private final int cpuCount = Runtime.getRuntime().availableProcessors() ;
	/**
	 * Pool of ten threads per instance, built in the initializer below; every report and the
	 * server-info request run their blocking calls here, at most ten at once.
	 */
	private final ScheduledExecutorService scheduler;
	{
		scheduler = Executors.newScheduledThreadPool(10);
	}



}
