/*
 * Runs an in-app purchase through storeClient, parses the store's JSON reply, and has the backend
 * verify the receipt with a GET to the API URL plus "/pay/tstore/". Verification runs on an
 * AsyncTask with up to three attempts. If every attempt fails, the request parameters are written
 * to the "tstore_info_log" preferences under "orderlog". The constructor's checkPendingOrder
 * re-sends that saved order and blanks the log once the backend accepts it. Callers obtain the
 * singleton with getInstance and then call requestPurchase; outcomes reach the callback carried by
 * the product.
 */
package com.welvaren.tstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welvaren.common.param.ParamsBuilder;
import com.welvaren.kr.analytics.AppsFlyerTracker;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.LangHelper;
import com.welvaren.open.callback.SsjjPurchaseCallBack;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class TStorePayment {
    /**
     * Localized messages are looked up once, when the singleton is built.
     */
    private final String nullResponseMessage = LangHelper.getString("ts_fail_response_null");
    private final String nullSendResponseMessage = LangHelper
            .getString("ts_fail_response_null_send");
    private final String nullResultMessage = LangHelper.getString("ts_fail_response_null_result");
    private final String requestIdErrorMessage = "Request ID of the request from send payment is null or the length of request ID is zero.";
    private final String purchaseRequestFailedMessage = "Failed to request to purchase a item";
    private final String receiptJsonErrorMessage = "Failed while composing json data for verification receipt.";
    private final String receiptComposeErrorMessage = "Failed while composing json data for verification receipt.";
    /**
     * Success value of the backend's "code" field in verifyWithServer; the store's own reply uses
     * "0000" instead.
     */
    private final String successCode = "0";
    private final String sdkErrorMessage = LangHelper.getString("ts_fail_sdk_error");
    private final String networkErrorMessage = LangHelper.getString("ts_fail_network_error");
    private final String cancelMessage = LangHelper.getString("ts_fail_cancel");
    private static TStorePayment instance;
    /**
     * Created in the constructor with the mode that getInstance picks from
     * SdkLog.isDebugEnabled().
     */
    private com.skplanet.dodo.a_2 storeClient;
    /**
     * Replaced on every requestPurchase and read by the listener and by PurchaseVerifyTask, so
     * results go to the callback of the most recent request.
     */
    private SsjjPurchaseCallBack purchaseCallBack;//购买回调
    private SharedPreferences orderLogPrefs = null;
    private String payUrl = "";
    /**
     * Filled from the first product entry in the store reply and used only in debug logging.
     */
    private double productPrice = 0;
    private String productName = "";
    /**
     * Used by the verification tasks; checkPendingOrder assigns it again.
     */
    private Context appContext;

    /**
     * The pending-order check runs inside construction, so an earlier failed verification is
     * retried as soon as the singleton first exists.
     */
    private TStorePayment(Context context, String mode) {
        appContext = context;
        storeClient = com.skplanet.dodo.a_2.a(context, mode);
        checkPendingOrder(context);
    }

    private double getProductPrice() {
        return productPrice;
    }

    /**
     * The context is used only on the first call, when the instance is created; later calls return
     * the same instance and ignore their argument.
     */
    public static TStorePayment getInstance(Context context) {
        if (instance == null) {
            if (SdkLog.isDebugEnabled()) {
                instance = new TStorePayment(context, "development");
            } else {
                instance = new TStorePayment(context, "release");
            }
        }

        return instance;
    }

    /**
     * userID is stored under the key "product_name", and an empty userID or txID is sent as "".
     */
    private String buildParams(String appID, String productID, String userID, String txID, String bpInfo) {
        //拼接请求参数
        ParamsBuilder builder = new ParamsBuilder();
        builder.put("appid", appID).put("product_id", productID);

        if (!TextUtils.isEmpty(userID)) {
            builder.put("product_name", userID);
        } else {
            builder.put("product_name", "");
        }

        if (!TextUtils.isEmpty(txID)) {
            builder.put("tid", txID);
        } else {
            builder.put("tid", "");
        }

        if (!TextUtils.isEmpty(bpInfo)) {
            builder.put("bpinfo", bpInfo);
        } else {
            builder.put("bpinfo", bpInfo);
        }

        return builder.build();
    }

    private void setProductPrice(double price) {
        productPrice = price;
    }

    /**
     * Uses commit, so the write finishes before the method returns; saving "" counts as no pending
     * order, because loadOrderLog treats "" as absent.
     */
    private void saveOrderLog(Context context, String params) {
        orderLogPrefs = context.getSharedPreferences("tstore_info_log", Context.MODE_PRIVATE);
        orderLogPrefs.edit().putString("orderlog", params).commit();
    }

    private void setProductName(String name) {
        productName = name;
    }

    /**
     * Blocking network call, reached only from the tasks' doInBackground. It returns true only
     * when the reply parses and its "code" equals "0". For example, {"code":"0"} gives true, while
     * {"code":"1"}, a null reply, non-JSON or a missing "code" (caught JSONException) give false.
     */
    private boolean verifyWithServer(Context context, WelvarenParameters parameters) {
        boolean requestResult = false;
        payUrl = WelvarenNetConfig.getInstance().getApiUrl() + "/pay/tstore/";

        String result = AppUtil.request(context.getApplicationContext(), payUrl, "GET", parameters, null);
        if (result != null) {
            try {
                JSONObject resultObject = new JSONObject(result);
                if (resultObject != null && successCode.equals(resultObject.getString("code"))) {
                    requestResult = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return requestResult;
    }

    private String getProductName() {
        return productName;
    }

    /**
     * True only when both the market app ID and the admin item ID are non-empty.
     */
    private boolean isProductComplete(SsjjProduct product) {
        String marketAppID = product.getMarketAppID();
        String adminItemID = product.getAdminItemID();
        return !TextUtils.isEmpty(marketAppID) && !TextUtils.isEmpty(adminItemID);
    }

    /**
     * Returns null when nothing has been saved or the saved value is ""; otherwise it parses the
     * query string written by PurchaseVerifyTask.
     */
    private WelvarenParameters loadOrderLog(Context context) {
        WelvarenParameters parameters = null;
        orderLogPrefs = context.getSharedPreferences("tstore_info_log", Context.MODE_PRIVATE);
        String paramsEncoded = orderLogPrefs.getString("orderlog", "");
        if (!"".equals(paramsEncoded)) {
            parameters = AppUtil.parseParameters(paramsEncoded);
        }
        return parameters;
    }

    /**
     * 购买商品
     */
    public boolean requestPurchase(final SsjjProduct product) {
        // Auth parameters are built up front and captured by the listener, which appends the
        // receipt fields before verification.
        final WelvarenParameters parameters = SdkSession.getInstance().buildAuthParameters(appContext, product.getExtraMsg());
        // An incomplete product only shows a Toast; the purchase request below still goes ahead.
        if (!isProductComplete(product)) {
            Toast.makeText(appContext, "request data is not complete!", Toast.LENGTH_SHORT).show();
        }

        Log.d("ssjjSdkLog", "Enter tStoreExcharge");
        // Stored before the store call because both the listener and the bundle checks further
        // down report through it.
        purchaseCallBack = product.getPurchaseCallBack();
        buildParams(product.getMarketAppID(), product.getMarketItemID(), "", "", "");
        SdkLog.logDebug("ssjjSdkLog", "OneStore PID = " + product.getMarketItemID() + ", AID = " + product.getMarketAppID());

        // The store call returns a Bundle at once describing whether the request was accepted; the
        // purchase outcome arrives later through one of the two listener methods.
        Bundle responseBundle = storeClient.a(product.getMarketAppID(), product.getMarketItemID(), "", "", "", new com.skplanet.dodo.a_2.a() {
            @Override
            public void a(final com.skplanet.dodo.c response) {
                Log.d("ssjjSdkLog", "Enter onResponse");

                JSONObject jsonResult = null;

                // A null response or a non-positive a() value counts as an empty reply.
                if (response == null || response.a() <= 0) {
                    Log.d("ssjjSdkLog", "data is null or data contentLength < 0");
                    purchaseCallBack.onPurchaseFailure(nullResponseMessage);
                } else {
                    //出现错误的商品回调失败信息
                    try {
                        // A JSONException anywhere in this parsing is only printed, and in that
                        // case no callback is made.
                        JSONObject jsonObject = new JSONObject(response.b());
                        jsonResult = jsonObject.getJSONObject("result");

                        if (jsonResult == null) {
                            Log.d("ssjjSdkLog", "jsonResult is null");
                            purchaseCallBack.onPurchaseFailure(nullResultMessage);
                        } else {

                            String code = jsonResult.getString("code");
                            // Any code other than "0000" is reported as the store message followed
                            // by the localized label and the code, e.g. "Declined" with "1234"
                            // becomes "Declined(<label>1234)".
                            if (!code.equals("0000")) {
                                Log.d("ssjjSdkLog", "code is not equal to 0000");
                                String message = jsonResult.getString("message");
                                purchaseCallBack.onPurchaseFailure(message + "(" + LangHelper.getString("pay_error_code") + code + ")");
                            } else {
                                Log.d("ssjjSdkLog", "No problem at jsonResult and code field in jsonResult.");
                                JSONArray productInfo = jsonResult.getJSONArray("product");

                                SdkLog.logDebug("ssjjSdkLog", "TSTORE product: " + productInfo);
                                // Only the first element of the "product" array is read.
                                JSONObject productObject = productInfo.optJSONObject(0);
                                setProductPrice(productObject.getDouble("price"));
                                setProductName(productObject.getString("name"));
                                SdkLog.logDebug("ssjjSdkLog", "TSTORE product name: " + getProductName() + "product price: " + getProductPrice());

                                Log.d("ssjjSdkLog", "Try to retrieve the receipt from jsonResult.");
                                String receipt = jsonResult.getString("receipt");
                                String txid = jsonResult.getString("txid");
                                // The backend receives the server ID, the admin item ID, the
                                // upper-cased app ID, the store txid, the receipt as "signdata"
                                // and the tracker UID.
                                parameters.add("serverId", product.getServerID());
                                parameters.add("product_id", product.getAdminItemID());
                                parameters.add("appId", product.getMarketAppID().toUpperCase());
                                parameters.add("txid", txid);
                                parameters.add("signdata", receipt);
                                parameters.add("appsflyer_id", AppsFlyerTracker.getAppsFlyerUid(appContext));

                                // Verification leaves the main thread here; the callback runs from
                                // onPostExecute back on the main thread.
                                new PurchaseVerifyTask().execute(parameters);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void a(String requestId, String errorCode, String errorMsg) {
                //出现错误，回调失败信息
                Log.d("ssjjSdkLog", "Error occurred!! Enter onError. ErrorCode: " + errorCode + " ErrorMessage" + errorMsg);
                // "-100" and "-101" both contain "-1", so they are tested before the general "-1"
                // branch; for example, "-101" reports a cancel. A code containing none of these
                // reports nothing.
                if (errorCode.contains("-100")) {
                    purchaseCallBack.onPurchaseFailure(networkErrorMessage);
                } else if (errorCode.contains("-101")) {
                    purchaseCallBack.onPurchaseFailure(cancelMessage);
                } else if (errorCode.contains("-1")) {
                    purchaseCallBack.onPurchaseFailure(sdkErrorMessage);
                }
            }
        });

        String code;
        //支付失败后返回失败信息
        boolean requestResult;
        // A missing bundle means the request never reached the store, so the failure is reported
        // immediately.
        if (responseBundle == null) {
            Log.d("ssjjSdkLog", "Bundle request: " + nullSendResponseMessage);
            purchaseCallBack.onPurchaseFailure(nullSendResponseMessage);
            requestResult = false;
        } else {
            // A non-empty "req.id" means the store accepted the request, and the outcome comes
            // through the listener.
            code = responseBundle.getString("req.id");
            String msg = responseBundle.getString("req.resmsg");
            SdkLog.logDebug("ssjjSdkLog", "Bundle request: " + responseBundle.toString());
            SdkLog.logDebug("ssjjSdkLog", "req.msg " + msg);
            if ((code != null) && (code.length() != 0)) {
                requestResult = true;
            } else {
                // Substrings of the message are checked in order, and the first match sends its
                // localized reason and returns false. A message that matches none still returns
                // true.
                if (msg.contains("Internal")) {
                    purchaseCallBack.onPurchaseFailure(LangHelper.getString("pay_fail_lib_error"));
                    return false;
                }
                if (msg.contains("IapWeb")) {
                    purchaseCallBack.onPurchaseFailure(LangHelper.getString("pay_fail_invalid_setting"));
                    return false;
                }
                if (msg.contains("meta-data")) {
                    purchaseCallBack.onPurchaseFailure(LangHelper.getString("pay_fail_meta_data_miss"));
                    return false;
                }
                if (msg.contains("network")) {
                    purchaseCallBack.onPurchaseFailure(LangHelper.getString("pay_fail_network_inactive"));
                    return false;
                }
                if (msg.contains("Validation")) {
                    purchaseCallBack.onPurchaseFailure(LangHelper.getString("pay_fail_requested_data_not_match"));
                    return false;
                }
                if (msg.contains("permissions")) {
                    purchaseCallBack.onPurchaseFailure(LangHelper.getString("pay_fail_required_permission_miss"));
                    return false;
                }
                requestResult = true;
            }
        }
        return requestResult;

    }

    /**
     * Sets appContext because the task reads it. When an order is saved, verification runs again
     * in the background, and the log is cleared only if that succeeds.
     */
    protected void checkPendingOrder(Context context) {
        appContext = context;
        final WelvarenParameters params = loadOrderLog(context);
        if (params != null) {
            new OrderLogClearTask().execute(params);
        }
    }

    /**
     * Each attempt that fails is followed by a 5-second sleep, the third one included. With three
     * failures the task waits about 15 s plus network time before it saves the order.
     */
    private class PurchaseVerifyTask extends AsyncTask<WelvarenParameters, Boolean, Boolean> {

        protected Boolean doInBackground(WelvarenParameters... params) {
            return verifyWithRetries(params);
        }

        protected Boolean verifyWithRetries(WelvarenParameters... params) {
            Boolean success = false;
            int retries = 3;
            for (int i = 0; i < retries; i++) {
                success = verifyWithServer(appContext, params[0]);
                if (success) {
                    break;
                }

                if (!success) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // keep the order so it can be re-verified on the next start
            if (!success) {
                // Only one order is kept, so a newer failure overwrites any order still pending;
                // loadOrderLog reads it back with AppUtil.parseParameters.
                saveOrderLog(appContext, AppUtil.toQueryString(params[0]));
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            notifyResult(b);
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        protected void notifyResult(Boolean result) {
            if (result) {
                purchaseCallBack.onPurchaseSuccess();
            } else {
                purchaseCallBack.onPurchaseFailure("server's requests is failed !");
            }
        }

    }

    /**
     * Uses the same three-attempt loop but saves nothing on failure, so the stored order stays
     * until a later start verifies it.
     */
    private class OrderLogClearTask extends AsyncTask<WelvarenParameters, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(WelvarenParameters... params) {
            return verifyWithRetries(params);
        }

        protected Boolean verifyWithRetries(WelvarenParameters... params) {
            Boolean success = false;
            int retries = 3;
            for (int i = 0; i < retries; i++) {
                success = verifyWithServer(appContext, params[0]);
                if (success) {
                    break;
                }

                if (!success) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            clearOrderLog(b);
        }

        /**
         * Writing "" makes loadOrderLog return null, so the order is not sent again on the next
         * start.
         */
        protected void clearOrderLog(Boolean result) {
            if (result) {
                saveOrderLog(appContext, "");
            }
        }
    }

}
