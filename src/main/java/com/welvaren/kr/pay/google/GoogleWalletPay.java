/*
 * Drives a Google Play in-app purchase through IabHelper. pay stores the product, then initWallet
 * disposes any old helper and creates a new one with the configured public key; it does this at
 * most once per four seconds. It then checks that the Play Store package is installed and starts
 * setup. When setup succeeds, the SetupListener launches the purchase flow with an encoded
 * payload, and the inventory is queried so that unconsumed purchases are sent again. A finished
 * purchase with an order id goes to the server through sendPurchaseOrder and is consumed when the
 * recharge succeeds. One without an order id goes through submitPurchase and is consumed when the
 * OrderCallback succeeds. setup is a separate entry point that only recovers pending purchases.
 */
package com.welvaren.kr.pay.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.welvaren.data.KrDataCenter;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.analytics.AppsFlyerTracker;
import com.welvaren.kr.pay.google.wallet.IabHelper;
import com.welvaren.kr.pay.google.wallet.IabResult;
import com.welvaren.kr.pay.google.wallet.Inventory;
import com.welvaren.kr.pay.google.wallet.Purchase;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;

import java.util.List;

public class GoogleWalletPay extends BaseGooglePay{

	/**
	 * Static timestamp behind isWalletCallThrottled, shared by setup and initWallet and pushed
	 * back by onActivityResult when the user cancels.
	 */
	private static long lastSetupTime = 0;
	
	/**
	 * Replaced by setup and initWallet and set to null by dispose. The callbacks check it for null
	 * because they can fire after disposal.
	 */
	private IabHelper walletHelper = null;
	
	/**
	 * Must be an Activity for launchPurchaseFlow to be called in onSetupSuccess.
	 */
	private Context context;
	
	@Override
	public void setup(Context ctx, String googlePublicKey) {
		// setup and initWallet share the same throttle, so a pay within four seconds of setup
		// returns without doing anything.
		if(isWalletCallThrottled()) return;
		this.context = ctx;
		appContext = ctx;
		walletHelper = new IabHelper(ctx,
				googlePublicKey);
		walletHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("ssjjSdkLog", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					result.getMessage();
				} else {
					Log.d("ssjjSdkLog", "Setup successful. Querying inventory.");
					walletHelper.queryInventoryAsync(recoverPendingListener);
				}
			}
		});
	}
	
	/**
	 * 交易恢复监听器：取出所有没有被消耗的购单
	 */
	IabHelper.QueryInventoryFinishedListener recoverPendingListener = new IabHelper.QueryInventoryFinishedListener() {
		// Recovery path used by setup. Each non-null purchase that has an order id is sent to the
		// server again. A purchase without one is submitted as a promotional item through
		// submitPurchase.
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
			Log.d("ssjjSdkLog", "Query inventory finished.");
			
			// Is it a failure?
			if (result.isFailure()) {
				result.getMessage();
			} else {
				Log.d("ssjjSdkLog", "Query inventory was successful.");
				
				List<Purchase> purchases = inventory.getAllPurchases();
				Log
						.d("ssjjSdkLog", "发现有上次提交失败的订单1："
								+ purchases.size());
				if(purchases.size() > 0) {
					Log.d("ssjjSdkLog", "发现有上次提交失败的订单："
									+ purchases.size());
					for (Purchase purchase : purchases) {
						if (null == purchase)
							continue;
						
						if(isNotEmpty(purchase.getOrderId())) {
							Log.d("ssjjSdkLog", "发现有上次提交失败的订单：devPayload:"
											+ purchase.getDeveloperPayload());
							WelvarenParameters params = buildPayParameters(context, purchase);
							walletHelper.sendPurchaseOrder(context, params, purchase, rechargeListener);
							Log.d("ssjjSdkLog", getCurrentTimeString() + "-->发现有上次提交失败的订单：" + (purchase == null ? "null" : purchase.getOrderId()));
							
						} else {
							Log.i("SsjjGoogle", "补单。执行获取道具接口");
							submitPurchase(purchase, purchase.getSku(), purchase.getOriginalJson(), purchase.getToken(), purchase.getSignature(), orderCallback);
						}
					}
				}
			}
		}
	};
	
	/**
	 * Recovers callback info, token and server id from the developer payload built in
	 * onSetupSuccess. "x_SSJJ_cb_SSJJ_tok_SSJJ_s1" splits into four parts, giving cb, tok and s1.
	 * A payload with only two parts yields just callbackInfo, leaving the token null and the
	 * server id to the fallback below. Without the separator, the token and server id come from
	 * the current session and callbackInfo stays null.
	 */
	private WelvarenParameters buildPayParameters(Context ctx,Purchase purchase) {
		String access_token = null;
		String callbackInfo = null;
		String serverId = null;
		
		String devPayload = purchase.getDeveloperPayload();
		if(devPayload != null && devPayload.contains("_SSJJ_")) {
			String[] payloadParts = devPayload.split("_SSJJ_");
			int length = payloadParts.length;
			// Checking (length - 1) >= n keeps each index inside the split array.
			callbackInfo = (length - 1) >= 1 ? payloadParts[1] : null;
			access_token = (length - 1) >= 2 ? payloadParts[2] : null;
			serverId = (length - 1) >= 3 ? payloadParts[3] : null;
		} else {
			access_token = Welvaren.getAccessToken().getToken();
			serverId = SdkSession.getInstance().getServerId();
		}
		
		WelvarenParameters params = new WelvarenParameters();
		
		String orderId = purchase.getOrderId();
		// Timestamp in whole seconds.
		String orderTime = String.valueOf(System.currentTimeMillis() / 1000);
		
		// 公共参数
		params.add("oauth_token",	access_token);
		params.add("role_id", SdkSession.getInstance().getRoleId());
		params.add("ip", "0");
		params.add("p", SdkSession.getInstance().getPlatformCode());
		params.add("did", SdkSession.getInstance().getDid());
		params.add("appVersion",  SdkSession.getInstance().getAppVersion());
		params.add("sdkVersion",  SdkSession.getInstance().getSdkVersion());
		params.add("channelId", SdkSession.getInstance().getChannelId());
		// The server expects the media code without its "media_" prefix.
		params.add("mediaId",  AppUtil.getMediaCode(ctx).replace("media_", ""));	// 这里不要media
		params.add("gameId", SdkSession.getInstance().getClientId());
		params.add("areaId", "0");
		params.add("platformId", SdkSession.getInstance().getPlatformId());
		
		params.add("advertising_id", KrDataCenter.getInstance().getGaid());
		params.add("android_id", SdkSession.getInstance().getAndroidId());
		params.add("orientation", SdkSession.getInstance().getOrientation(ctx));
		
		// A server id taken from the payload takes precedence over the one cached in the session.
		if(serverId != null) {//设置了取的值
			params.add("serverId", serverId);
		} else {//取缓存的值
			params.add("serverId", SdkSession.getInstance().getServerId());	
		}
		params.add("os", "android");	
		params.add("osVersion",  SdkSession.getInstance().getOsVersion());
		params.add("device",  SdkSession.getInstance().getDeviceModel());	
		params.add("deviceType", "android");
		params.add("screen",  SdkSession.getInstance().getScreenSize());	
		params.add("mno", SdkSession.getInstance().getMobileNetworkOperator());	
		params.add("nm", AppUtil.getNetworkType(ctx));
		// 方便算统计数据
		params.add("roleLevel", "0");
		params.add("time",orderTime);
		
		// 购买参数
		params.add("orderId", orderId);
		params.add("productId",	purchase.getSku());
		params.add("client_id", SdkSession.getInstance().getClientId());
		params.add("appsflyer_id", AppsFlyerTracker.getAppsFlyerUid(ctx));
		params.add("callback_info", callbackInfo);
		
		// Paying for a target sends pay_way "2" with its target info. Otherwise pay_way is "1" and
		// target_info is empty.
		if(SdkSession.getInstance().isPayByTarget()) {
			params.add("pay_way", "2");
			params.add("target_info", SdkSession.getInstance().getPayTargetInfo());
		} else {
			params.add("pay_way", "1");
			params.add("target_info", "");
		}
		
		params.add("originalData",	purchase.getOriginalJson());
		params.add("signature",			purchase.getSignature());
		return params;
	}
	
	/**
	 * Consumes the purchase once the promotional item is granted. A failure is only logged, so the
	 * purchase stays unconsumed and is found again by the next inventory query.
	 */
	private OrderCallback orderCallback = new OrderCallback() {

		@Override
		public void onSuccess(Object purchase) {
			if(walletHelper != null) {
				if(purchase != null && purchase instanceof Purchase){
					Log.i("SsjjGoogle", "获取道具成功...");
					walletHelper.consumeAsync((Purchase) purchase, consumeListener);
				}
			}
		}

		@Override
		public void onFailure(String msg) {
			Log.i("SsjjGoogle", "获取道具失败：" + msg);
		}
		
	};
	
	/**
	 * 购买监听器：购买成功后做消耗
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On failure nothing is sent or consumed. Otherwise the purchase is routed by whether
		// Google returned an order id.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("ssjjSdkLog", "Purchase finished1: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				Log.i("google wallet", "result" + result);
				return;
			}
			// 这里需要增加购单的DevPayload检测，避免串单
			Log.i("google wallet","verifyDeveloperPayload(purchase)");
			// verifyDeveloperPayload2 returns true, so every successful purchase continues.
			if (!verifyDeveloperPayload2(purchase)) {
				Log.i("google wallet","verifyDeveloperPayload faild");
				return;
			}
			Log.i("google wallet","verifyDeveloperPayload pass");
			Log.d("ssjjSdkLog", "Purchase successful.");
			
			// 判断返回orderid
			if(isNotEmpty(purchase.getOrderId())) {
				WelvarenParameters params = buildPayParameters(context, purchase);
				Log.i("google wallet", "start sendPurchaseOrderLog");
				if(walletHelper != null)
					walletHelper.sendPurchaseOrder(context, params, purchase, rechargeListener);
			} else {
				Log.i("SsjjGoogle", "执行获取道具接口");
				submitPurchase(purchase, purchase.getSku(), purchase.getOriginalJson(), purchase.getToken(), purchase.getSignature(), orderCallback);
			}
			
		}
	};
	
	/**
	 * resume returned orders
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Used after initWallet's setup. Unlike recoverPendingListener, it sends every non-null
		// purchase through sendPurchaseOrder, whether or not it has an order id.
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
			Log.d("ssjjSdkLog", "Query inventory finished.");
			
			// Is it a failure?
			if (!result.isFailure()) {
				Log.d("ssjjSdkLog", "Query inventory was successful.");
				List<Purchase> purchases = inventory.getAllPurchases();
				if(purchases != null && purchases.size() > 0) {
					for (Purchase purchase : purchases) {
						if (null == purchase)
							continue;

						WelvarenParameters params = buildPayParameters(context, purchase);
						walletHelper.sendPurchaseOrder(context, params, purchase, rechargeListener);
						Log.d("ssjjSdkLog", "发现有上次提交失败的订单：" + (purchase == null ? "null" : purchase.getOrderId()));
					}
				}
			}
		}
	};
	
	/**
	 * The consume result is only logged.
	 */
	IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        Log.d("ssjjSdkLog", "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if (result.isSuccess()) {
	        	Log.i("google wallet", "消耗成功");
			} else {
				Log.i("google wallet", "消耗失败");
			}
	    }
	};	
	
	/**
	 * 充值监听器：充值成功后做消耗
	 */
	IabHelper.RechargeListener rechargeListener = new IabHelper.RechargeListener() {
		
		@Override
		public void onRechargeFailure() {
			Log.i("google wallet", "google wallet充值失败");
		}
		
		@Override
		public void onRechargeSuccess(Purchase purchase) {
			// The purchase is consumed only after the server confirms the recharge.
			if(purchase != null && walletHelper != null) {
				walletHelper.consumeAsync(purchase, consumeListener);
				Log.i("google wallet", "google wallet充值成功");
			}
		}
	};
	
	// the developer payload is not checked on the client
	private static boolean verifyDeveloperPayload2(Purchase p) {
		return true;
	}

	/**
	 * Throttle the calls in four seconds if possible.
	 */
	public static boolean isWalletCallThrottled() {
		// Same four-second rule as isCalledRecently, but kept on lastSetupTime.
		boolean caled = false;
		long now = System.currentTimeMillis();
		long elapsed = now - lastSetupTime;
		if (0 < elapsed && elapsed < 4000) {
			caled = true;
		} else {
			lastSetupTime = now;
		}
		return caled;
	}
	
	@Override
	void initListener() {
		// Must run before startSetup reports back, because that callback calls setupListener
		// directly.
		setupListener = new SetupListener() {
			
			@Override
			public void onSetupSuccess() {
				String access_token = Welvaren.getAccessToken().getToken();
				
				if(product == null) {
					return;
				}
				// Builds the payload that buildPayParameters splits on "_SSJJ_". Item "gem100",
				// callback "cb", token "tok" and server "s1" give
				// "ssjj_order_payload_gem100_<millis>_SSJJ_cb_SSJJ_tok_SSJJ_s1".
				String payload = "ssjj_order_payload_" + 
								product.getMarketItemID() + "_" +
								System.currentTimeMillis() + 
								"_SSJJ_" + product.getCallbackInfo() + 
								"_SSJJ_" + access_token + 
								"_SSJJ_" + product.getServerID();
				
				if(context instanceof Activity && walletHelper != null) {
					// Request code 10001 identifies this flow when the result comes back through
					// onActivityResult.
					walletHelper.launchPurchaseFlow((Activity)context, product.getMarketItemID(), 10001, purchaseListener, payload);
				}
				
			}
			
			@Override
			public void onSetupFailure() {
			}
		};
	}
	
	/**
	 * Does nothing; setup and pay perform their own initialization.
	 */
	@Override
	public void init(Context ctx) {
		
	}
	
	private void initWallet(Context context) {
		if(isWalletCallThrottled()) return;
		// Releases the previous helper before a new one is created.
		dispose();
		this.context = context;
		
		if(product != null) {
			walletHelper = new IabHelper(this.context,
					Welvaren.getInstance().mGooglePublicKey);
		}
		
		// enable debug logging (for a production application, you should set this
		// to false).
		walletHelper.enableDebugLogging(true);

		Log.d("ssjjSdkLog", "Starting setup.");
		initListener();

		Log.d("ssjjSdkLog", "Setup successful. Querying initGoogleWallet.");

		try {
			// throws if the Play Store package is not installed
			context.getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_UNINSTALLED_PACKAGES);
			walletHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d("ssjjSdkLog", "Setup finished.");
					
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						AppUtil.showAlert(GoogleWalletPay.this.context, "Message", "Problem setting up in-app billing: " + result);
						setupListener.onSetupFailure();
					} else {
						// The purchase flow is launched before the inventory query is started.
						setupListener.onSetupSuccess();
						
						walletHelper.queryInventoryAsync(inventoryListener);
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(this.context, "No google play service!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 购买直接调用该接口
	 * @param context
	 * @param product
	 */
	@Override
	public void pay(Context context, SsjjProduct product) {
		this.context = context;
		appContext = context;
		this.product = product;
		
		// pay itself returns at once; the purchase result arrives through purchaseListener.
		initWallet(context);
	}
	
	
	/**
	 * 释放 walletHelper
	 */
	public void dispose() {
        if (walletHelper != null) walletHelper.dispose();
        walletHelper = null;
    }
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if(walletHelper != null) {
			if(Activity.RESULT_CANCELED == resultCode) {
				// Setting the timestamp five seconds back makes elapsed exceed 4000, so the next
				// pay after a cancel is not throttled.
				lastSetupTime = System.currentTimeMillis() - 5000;
			}
			// Returns whether the helper consumed this request code.
			return walletHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
	
}
