/*
 * Runs in-app purchases through the Samsung IAP helper and confirms each paid consumable item with
 * the game's server before consuming it. The singleton must be given init before startPurchase,
 * and init stores the context and helper that every later step shares. startPurchase starts the
 * payment with a pass-through string. handlePaymentResult checks that the same string comes back
 * before processOrder posts the order on a background thread. A server code of "0" leads to
 * consumption and, for the current purchase only, a success report on the UI thread. Error -1002
 * also sweeps the owned items and re-posts the consumable ones without reporting them.
 */
package com.welvaren.kr.pay.samsung;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.pay.PayCallback;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.Welvaren;
import com.welvaren.open.callback.SsjjPurchaseCallBack;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.ThreadUtils;
import com.welvaren.util.ToastUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungPay {
	/**
	 * Set only when init finishes without an exception; dispose clears it, and startPurchase
	 * refuses to run while it is false.
	 */
	private boolean initialized = false;

	/**
	 * Each of role, server and token comes from the order when it is non-empty, else from the
	 * session or the stored access token. A null order yields an empty parameter set.
	 */
	private WelvarenParameters buildParameters(Context context, OrderInfo order) {
		WelvarenParameters parameters = new WelvarenParameters();

		if (order != null) {
			if (!TextUtils.isEmpty(order.roleId)) {
				parameters.add("role_id", order.roleId);
			} else {
				parameters.add("role_id", SdkSession.getInstance().getRoleId());
			}
			if (!TextUtils.isEmpty(order.serverId)) {
				parameters.add("serverId", order.serverId);
			} else {
				parameters.add("serverId", SdkSession.getInstance()
						.getServerId());
			}
			if (!TextUtils.isEmpty(order.accessToken)) {
				parameters.add("oauth_token", order.accessToken);
			} else {
				parameters.add(
						"oauth_token",
						Welvaren.getAccessToken() == null ? "YOUR_DEFAULT_OAUTH_TOKEN"
								: Welvaren.getAccessToken().getToken());
			}
			
			// extraMsg is null here when parsePassThroughParam found no separator in the returned
			// string.
			parameters.add("callback_info", order.extraMsg);

			SdkSession.getInstance().addMediaParameters(context, parameters);
			
			// Gift mode sends pay_way 2 with the target user id; any other purchase sends pay_way
			// 1 and an empty target.
			if(Welvaren.getInstance().getIsGift()){
            	parameters.add("pay_way", "2");
            	parameters.add("target_info", Welvaren.getInstance().getTargetUserId());
            } else {
            	parameters.add("pay_way", "1");
            	parameters.add("target_info", "");
            }
		}

		return parameters;

	}

	/**
	 * The GET request runs on a new thread, so the callback also runs there and not on the UI
	 * thread. A null context or order returns without calling the callback at all.
	 */
	private void postOrder(final Context context, final OrderInfo orderInfo,
			final PayCallback callback) {
		if (context == null || orderInfo == null) {
			return;
		}

		new Thread(new Runnable() {

			public void run() {
				WelvarenParameters params = buildParameters(context, orderInfo);
				params.add("receipt_data", orderInfo.receiptData);
				params.add("transaction_id", orderInfo.transactionId);
				params.add("product_id", orderInfo.itemId);
				String url = WelvarenNetConfig.getInstance().getApiUrl()
						+ "/pay/samsung";
				String response = AppUtil.request(context, url, "GET", params,
						null);
				SdkLog.logInfo("samsung response : " + response);
				// A null response fails. Code "0" succeeds and any other code fails, and JSON
				// without a code string throws, which is reported as "error".
				if (response == null) {
					if (callback != null) {
						callback.onFailure("response is empty");
					}
				} else {
					try {
						JSONObject root = new JSONObject(response);
						String code = root.getString("code");
						if ("0".equals(code)) {
							if (callback != null) {
								callback.onSuccess(orderInfo);
							}
						} else {
							if (callback != null) {
								callback.onFailure("code:" + code);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onFailure("error");
						}
					}
				}

			}
		}).start();

	}

	/**
	 * Enum holder: the JVM builds the one SamsungPay when the enum is first used, so no explicit
	 * locking is needed.
	 */
	private enum Singleton {
		INSTANCE;

		private SamsungPay singleton;

		Singleton() {
			singleton = new SamsungPay();
		}

		public SamsungPay getInstance() {
			return singleton;
		}
	}

	private SamsungPay() {

	}

	private Context context;

	private IapHelper iapHelper;

	public static SamsungPay getInstance() {
		return Singleton.INSTANCE.getInstance();
	}

	private boolean isInitialized() {
		return initialized;
	}

	/**
	 * Class.forName throws when the Samsung library is absent, and the catch then leaves
	 * initialized false, so purchases are refused. Debug logging selects the test operation mode,
	 * otherwise production.
	 */
	public void init(Context context) {
		if (isInitialized()) {
			SdkLog.logInfo("smsung sdk has init ");
			return;
		}
		try {
			Class.forName("com.samsung.android.sdk.iap.lib.helper.IapHelper");
			HelperDefine.OperationMode mode;
			if (SdkLog.isDebugEnabled()) {
				mode = HelperDefine.OperationMode.OPERATION_MODE_TEST;
			} else {
				mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
			}

			iapHelper = IapHelper.getInstance(context);
			this.context = context;
			iapHelper.setOperationMode(mode);

			this.initialized = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SsjjPurchaseCallBack purchaseCallBack;

	public void startPurchase(final SsjjProduct product) {
		if (!isInitialized()) {
			SdkLog.logInfo("has not init samsung sdk ");
			return;
		}
		// Each purchase replaces the stored callback, so a refusal or a late result goes to the
		// latest caller.
		purchaseCallBack = product.getPurchaseCallBack();
		// An invalid product is reported as a failure to the callback just stored, and no payment
		// starts.
		if (!isProductValid(product)) {

			ToastUtils.showToast(context, "传入支付参数错误...");
			notifyPurchaseResult(context, false, "传入支付参数错误...");
			return;
		}

		/* passThroughParam: itemId_timestamp_SSJJ_extraMsg_SSJJ_token_SSJJ_serverId_SSJJ_roleId */
		final String passThroughParam = product.getMarketItemID() + "_"
				+ System.currentTimeMillis() + "_SSJJ_" + product.getExtraMsg()
				+ "_SSJJ_" + Welvaren.getAccessToken().getToken() + "_SSJJ_"
				+ product.getServerID() + "_SSJJ_" + product.getRoleId();
		// The timestamp makes each pass-through string distinct, so handlePaymentResult can tell
		// whether the returned purchase belongs to this payment.
		iapHelper.startPayment(product.getMarketItemID(), passThroughParam,
				true, new OnPaymentListener() {

					@Override
					public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVO) {
						SdkLog.logInfo("onPayment errorVo code ："
								+ errorVo.getErrorCode() + ",msg:"
								+ errorVo.getErrorString() + ",purchaseVO:"
								+ purchaseVO);

						handlePaymentResult(errorVo, purchaseVO,
								passThroughParam);

					}
				});

	}

	/**
	 * Callbacks run on the UI thread; with no stored callback nothing happens.
	 */
	private void notifyPurchaseResult(final Context context,
			final boolean success, final String message) {
		if (purchaseCallBack != null) {
			ThreadUtils.runOnUiThread(context, new Runnable() {

				@Override
				public void run() {
					if (success) {
						purchaseCallBack.onPurchaseSuccess();
					} else {
						purchaseCallBack.onPurchaseFailure(message);
					}

				}
			});

		}

	}

	private void notifyPurchaseCancel(Context context) {
		if (purchaseCallBack != null) {
			ThreadUtils.runOnUiThread(context, new Runnable() {

				@Override
				public void run() {
					purchaseCallBack.onPurchaseCancel();
				}
			});
		}
	}

	private void handlePaymentResult(ErrorVo errorVo, PurchaseVo purchaseVo,
			String passThroughParam) {
		// Only a zero error code with a purchase whose pass-through string equals the one sent
		// leads to a server post. A matching purchase that is not consumable is not posted.
		if (errorVo != null && errorVo.getErrorCode() == 0) {
			if (purchaseVo != null) {
				SdkLog.logInfo("handlePaymentResult: " + purchaseVo.dump());

				if (passThroughParam != null
						&& passThroughParam.equals(purchaseVo
								.getPassThroughParam())) {
					SdkLog.logInfo("handlePaymentResult: passThroughParam is matched");
					if (purchaseVo.getIsConsumable()) {
						processOrder(new OrderInfo().fromPurchase(purchaseVo), true);
					}
				} else {
					notifyPurchaseResult(context, false,
							"passThroughParam is mismatched...");
					SdkLog.logError("passThroughParam is mismatched");
				}

			} else {
				notifyPurchaseResult(context, false, "purchaseVo is null...");
				SdkLog.logError("purchaseVo is null");
			}
		}

		// This check runs whatever the outcome above. Error 1 is the user's cancel, any other
		// error a failure; -1002 also starts a sweep of owned items that re-posts the consumable
		// ones.
		if (errorVo != null) {
			// Example: code 1 gives only a cancel, code -1002 gives a failure report and then the
			// sweep, and code 0 gives neither.
			if (errorVo.getErrorCode() == 1) {
				notifyPurchaseCancel(context);
			} else if (errorVo.getErrorCode() != 0) {
				notifyPurchaseResult(context, false, errorVo.getErrorString());
			}
			if (errorVo.getErrorCode() == -1002) {
				loadAndConsumeOwned();
			}
		} else {
			notifyPurchaseResult(context, false, "purchaseVo is null...");
		}

	}

	/**
	 * report: the order is the current purchase, whose outcome the purchase callback hears; the
	 * orders of an owned-list sweep are not reported.
	 */
	private void processOrder(final OrderInfo orderInfo, final boolean report) {

		// The callback runs on postOrder's worker thread. Consumption follows only a server
		// success, so an item the server rejects stays owned, where a later sweep after error
		// -1002 can re-post it.
		if (orderInfo != null) {
			postOrder(context, orderInfo, new PayCallback() {

				public void onSuccess(Object data) {
					if (data != null && data instanceof OrderInfo) {
						// receiptData holds the purchase id, which is what the consume call takes.
						consumeItem(((OrderInfo) data).receiptData);
					}
					if (report) {
						notifyPurchaseResult(context, true, null);
					}
				}

				public void onFailure(String msg) {
					SdkLog.logError("send order failed ："
							+ msg
							+ ",purchaseVo:"
							+ orderInfo.itemId);
					if (report) {
						notifyPurchaseResult(context, false, msg);
					}
				}

			});
		}

	}

	/**
	 * Consumes the purchase with the given id and only logs each status; nothing reaches the
	 * purchase callback from here.
	 */
	private void consumeItem(final String purchaseId) {

		iapHelper.consumePurchasedItems(purchaseId,
				new OnConsumePurchasedItemsListener() {

					@Override
					public void onConsumePurchasedItems(ErrorVo errorVo,
							ArrayList<ConsumeVo> consumeVoList) {
						// Each entry of the list carries its own status, so a zero error code can
						// still hold failed items, which are logged one by one.
						if (errorVo.getErrorCode() == 0) {
							if (consumeVoList != null) {
								try {
									SdkLog.logInfo("start consume... count = "
											+ consumeVoList.size());
									for (ConsumeVo cVo : consumeVoList) {
										if (cVo.getStatusCode() == 0) {
											SdkLog.logInfo("onConsumePurchasedItems: consume success");
										} else {
											SdkLog.logError("onConsumePurchasedItems: consume fail "
													+ cVo.dump());
										}
									}
								} catch (Exception e) {
									e.printStackTrace();

									SdkLog.logError("consume failed："
											+ purchaseId);
								}
							}

						} else {
							SdkLog.logError("consume failed："
									+ purchaseId
									+ ",onConsumePurchasedItem: "
									+ "IAP_ERROR code["
									+ errorVo.getErrorCode() + "], "
									+ "message["
									+ errorVo.getErrorString()
									+ "]");
						}

					}
				});

	}

	/**
	 * Requires non-empty server and market item ids; role and extra message may be empty.
	 */
	private boolean isProductValid(SsjjProduct p) {
		return (p != null && !TextUtils.isEmpty(p.getServerID()) && !TextUtils.isEmpty(p.getMarketItemID()));
	}

	public void dispose() {
		// The helper reference is kept, but init fetches it again before the next use.
		if (iapHelper != null) {
			iapHelper.dispose();
		}
		// The next purchase initialises again, with the activity it is given.
		initialized = false;
	}

	/**
	 * Fetches owned items of type "item" and passes each consumable one to processOrder with
	 * reporting off. A null or non-zero error ends the sweep without a log.
	 */
	private void loadAndConsumeOwned() {
		if (iapHelper != null) {
			iapHelper.getOwnedList("item", new OnGetOwnedListListener() {

				@Override
				public void onGetOwnedProducts(ErrorVo errorVo,
						ArrayList<OwnedProductVo> ownedProductVoList) {
					if (errorVo == null
							|| errorVo.getErrorCode() != 0) {
						return;
					}
					if (ownedProductVoList != null) {
						for (OwnedProductVo ownedProductVo : ownedProductVoList) {
							SdkLog.logInfo("loadAndConsumeNonConsumablePayment: "
									+ ownedProductVo.dump());

							if (ownedProductVo.getIsConsumable()) {
								OrderInfo orderInfo = new OrderInfo()
										.fromOwnedProduct(ownedProductVo);
								processOrder(orderInfo, false);
							}
						}
						
					} else {
						// Reached with a zero error code but no list, so the logged code is 0.
						SdkLog.logError("pay failed :"
								+ errorVo.getErrorCode() + ",msg:"
								+ errorVo.getErrorString());
					}

				}
			});
		}
	}

	/**
	 * Order fields for the server post: the transaction, receipt and item ids come from the
	 * Samsung record and the rest from its pass-through string.
	 */
	private class OrderInfo {
		String transactionId;
		String receiptData;
		String itemId;
		String passThroughParam;

		String serverId;

		String roleId;

		String accessToken;

		String extraMsg;

		/**
		 * Returns this object filled in, or null for a null record.
		 */
		private OrderInfo fromOwnedProduct(
				OwnedProductVo ownedProductVo) {
			if (ownedProductVo != null) {
				this.transactionId = ownedProductVo.getPaymentId();
				this.receiptData = ownedProductVo.getPurchaseId();
				this.itemId = ownedProductVo.getItemId();
				this.passThroughParam = ownedProductVo.getPassThroughParam();
				parsePassThroughParam(passThroughParam);
				return this;
			}
			return null;
		}

		private OrderInfo fromPurchase(PurchaseVo purchaseVo) {
			if (purchaseVo != null) {
				this.transactionId = purchaseVo.getPaymentId();
				this.receiptData = purchaseVo.getPurchaseId();
				this.itemId = purchaseVo.getItemId();
				this.passThroughParam = purchaseVo.getPassThroughParam();
				parsePassThroughParam(passThroughParam);
				return this;
			}
			return null;
		}

		private void parsePassThroughParam(String passThroughParam) {
			/* parts after the first "_SSJJ_": extraMsg, token, serverId, roleId */
			if (passThroughParam == null || !passThroughParam.contains("_SSJJ_")) {
				return;
			}

			// The leading itemId_timestamp part is skipped. split drops trailing empty strings:
			// "a_1_SSJJ_x_SSJJ_t_SSJJ_s1_SSJJ_" gives four parts, so roleId stays null and
			// buildParameters falls back to the session's role. With "..._SSJJ_r9" at the end
			// there are five parts, and roleId becomes r9.
			String[] passThroughParams = passThroughParam
					.split("_SSJJ_");
			int maxIndex = passThroughParams.length - 1;
			if (maxIndex >= 1) {
				this.extraMsg = passThroughParams[1];
			}
			if (maxIndex >= 2) {
				this.accessToken = passThroughParams[2];
			}
			if (maxIndex >= 3) {
				this.serverId = passThroughParams[3];
			}
			if (maxIndex >= 4) {
				this.roleId = passThroughParams[4];
			}

		}

	}
}
