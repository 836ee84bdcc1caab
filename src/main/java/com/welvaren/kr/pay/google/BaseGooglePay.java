/*
 * Defines the shared base for a Google in-app billing payment flow: subclasses implement setup,
 * payment and activity-result handling, while the base posts a purchase's token and signature to
 * the server's promoSuccess endpoint and reports the outcome through an OrderCallback. A subclass
 * must set appContext before submitPurchase runs, because both the common request parameters and
 * the HTTP call use it. The product and setupListener fields are filled in by subclasses.
 */
package com.welvaren.kr.pay.google;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.volley.VolleyError;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.tstore.VolleyHttp;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;

import org.json.JSONObject;

public abstract class BaseGooglePay {

	interface SetupListener {
		
		public void onSetupSuccess();
		
		public void onSetupFailure();
	}
	
	abstract void initListener();
	
	public abstract void init(Context ctx);
	
	public abstract void setup(Context ctx, String key);
	
	public abstract void pay(Context ctx, SsjjProduct product);
	
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Sends a purchase that has no order id to the server as a promotional item. activity_type is
	 * chosen from the product code: "pre_reg_gem" gives "pre-registration", while any other code,
	 * including an empty or null one, gives "promo-gif".
	 */
	void submitPurchase(final Object purchase, String productCode, String originalData, String purchaseToken, String signature, final OrderCallback callback) {
		Log.d("SsjjGoogle", "兑换码接口");
		// 设置参数
		WelvarenParameters params = new WelvarenParameters();
		SdkSession.getInstance().addCommonParameters(appContext, params);
		params.add("oauth_token", Welvaren.getAccessToken().getToken()); 
		params.add("productId", productCode);
		params.add("originalData", originalData);
		params.add("purchase_token", purchaseToken);
		params.add("signature", signature);
		if(!TextUtils.isEmpty(productCode) && productCode.startsWith("pre_reg")){
			params.add("activity_type", "pre-registration"); // 预注册促销
		} else {
			params.add("activity_type", "promo-gif"); 
		}
		//send order
		reportPromoSuccess(purchase, params, callback);
	}
	
	/**
	 * The request is a GET to the API base URL plus "/api/promoSuccess", carrying every parameter
	 * built by submitPurchase.
	 */
	private void reportPromoSuccess(final Object purchase, final WelvarenParameters data, final OrderCallback callback){
		String url = WelvarenNetConfig.getInstance().getApiUrl() + "/api/promoSuccess"; 
		
		VolleyHttp.getInstance().sendGet(appContext, url, data, new VolleyHttp.Callback() {
			
			@Override
			public void onSuccess(String result) {
				Log.i("SsjjGoogle", "send obtaion sku reuslt:" + result);
				try {
					JSONObject json = new JSONObject(result);
					// Success needs a non-null "code" field equal to "0", as in {"code":"0"}. A
					// missing code, any other code or a body that is not JSON all reach onFailure
					// with the raw response body.
					if(!json.isNull("code")){
						String retCode = json.getString("code");
						if("0".equals(retCode)){
							//send success
							SdkLog.logInfoWithTag("SsjjGoogle", "获取道具成功...");
							if (callback != null) {
								callback.onSuccess(purchase);
							}
							return;
						}
					}
					if (callback != null) {
						callback.onFailure(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onFailure(result);
					}
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(VolleyError error) {
				// The Volley error's message is forwarded as the failure text.
				if (callback != null) {
					callback.onFailure(error.getMessage());
				}
			}
		});
    }
	
	/**
	 * Context used for the common parameters and the HTTP call; subclasses set it in setup and
	 * pay.
	 */
	protected Context appContext;
	
	SsjjProduct product;
	SetupListener setupListener;
	public interface OrderCallback {
		/**
		 * Called to notify that the user can use the item who has just bought.
		 * @param purchase the purchased item
		 */
	    public void onSuccess(Object purchase);
	    /**
	     * Called to notify a failure of the item request.
	     * @param msg failure message
	     */
	    public void onFailure(String msg);
	}
	
	/**
	 * Throttle the calls in four seconds if possible.
	 */
	static long lastCallTime = 0;
	/**
	 * Returns true when less than 4000 ms have passed since the last accepted call, and only
	 * accepted calls move the timestamp. With lastCallTime 10000, a call at 12500 gives elapsed
	 * 2500, so it returns true and leaves the timestamp unchanged. A call at 14500 gives 4500, so
	 * it returns false and stores 14500. Zero or negative elapsed time is never throttled. The
	 * timestamp is static, so every instance shares it.
	 */
	static boolean isCalledRecently() {
		boolean caled = false;
		long now = System.currentTimeMillis();
		long elapsed = now - lastCallTime;
		if (0 < elapsed && elapsed < 4000) {
			caled = true;
		} else {
			lastCallTime = now;
		}
		return caled;
	}
	
	boolean isNotEmpty(String string) {
		return !TextUtils.isEmpty(string);
	}
	
	public static String getCurrentTimeString(){
		String time = "";
		try {
			Time t = new Time(); 
			t.setToNow();
			// Time.month is zero-based, hence the +1. Fields are not zero-padded, so a minute of 7
			// prints as "7". If an exception occurs, the empty string is returned.
			time = t.year + "-" + (t.month + 1) + "-" + t.monthDay + " " + t.hour + ":" + t.minute + ":" + t.second;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
}
