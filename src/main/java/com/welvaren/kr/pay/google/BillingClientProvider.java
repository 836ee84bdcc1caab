/*
 * Runs one-time in-app purchases through the Google Play Billing Library, checks each completed
 * purchase on the game server, and consumes it once the server accepts it. init builds the shared
 * BillingClient; pay or setup then connect it, and a successful connection launches the purchase
 * flow for the current product (pay only) and re-submits any unconsumed purchases. New purchases
 * reach onPurchasesUpdated, which checks the signature and either sends a GET to the server's
 * /pay/gwallet/ endpoint or calls submitPurchase. Request parameters come from the current
 * session, from the purchase's developer payload, or from the account and profile identifiers that
 * were set when the flow launched.
 */
package com.welvaren.kr.pay.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welvaren.data.KrDataCenter;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.R;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.kr.pay.google.wallet.PurchaseVerifier;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.kr.analytics.AppsFlyerTracker;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.StringUtils;
import com.welvaren.util.ToastUtils;
import com.welvaren.util.codec.AccountIdCodec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives purchase results as the BillingClient listener. It shares appContext, product,
 * setupListener and lastCallTime with BaseGooglePay, and each pay or setup call overwrites them.
 */
public class BillingClientProvider extends BaseGooglePay implements PurchasesUpdatedListener {

    /**
     * Created once in init and reused afterwards; every path except startBillingConnection and
     * restorePurchases calls isReady on it without a null check, so init must run first.
     */
    private BillingClient billingClient = null;

    // 定义一个回调接口
    interface PurchaseCallback {
        /**
         * Receives the purchase the server accepted; verifyPurchaseOnServer calls both methods on
         * its worker thread, not the main thread.
         */
        void onSuccess(Purchase purchase);
        void onFailure(String errMsg);
    }

    /**
     * 根据purchase构建一个对应的SsjjsyParameters 对象
     */
    private WelvarenParameters buildPurchaseParams(Context context,Purchase purchase){
        // Gathers device, app, session and attribution fields plus the order id and SKU; user
        // fields (uid, oauth_token, serverId, callback_info) are left for the caller to add.
        WelvarenParameters params = new WelvarenParameters();
        // Seconds since the epoch as a string, so 12345678 ms becomes "12345".
        long now = System.currentTimeMillis() / 1000;
        String nowTime = Long.toString(now);
        params.add("role_id", SdkSession.getInstance().getRoleId());
        params.add("ip", "0");
        params.add("p", SdkSession.getInstance().getPlatformCode());
        params.add("did", SdkSession.getInstance().getDid());
        params.add("appVersion", SdkSession.getInstance().getAppVersion());
        params.add("sdkVersion", SdkSession.getInstance().getSdkVersion());
        params.add("channelId", SdkSession.getInstance().getChannelId());
        // Strips the prefix from the media code, so "media_7" is sent as "7".
        params.add("mediaId", AppUtil.getMediaCode(context).replace("media_", ""));
        params.add("gameId", SdkSession.getInstance().getClientId());
        params.add("areaId","0");
        params.add("platformId", SdkSession.getInstance().getPlatformId());
        params.add("advertising_id", KrDataCenter.getInstance().getGaid());
        params.add("android_id", SdkSession.getInstance().getAndroidId());
        params.add("orientation",SdkSession.getInstance().getOrientation(context));
        params.add("os", "android");
        params.add("osVersion",SdkSession.getInstance().getOsVersion());
        params.add("device", SdkSession.getInstance().getDeviceModel());
        params.add("deviceType", "android");
        params.add("screen", SdkSession.getInstance().getScreenSize());
        params.add("mno", SdkSession.getInstance().getMobileNetworkOperator());
        params.add("nm", AppUtil.getNetworkType(context));
        params.add("roleLevel","0");
        params.add("time", nowTime);
        params.add("orderId", purchase.getOrderId());
        params.add("productId", purchase.getSku());

        params.add("client_id", SdkSession.getInstance().getClientId());
        params.add("appsflyer_id", AppsFlyerTracker.getAppsFlyerUid(context));
        // pay_way is "2" with the session's target info when paying by target, otherwise "1" with
        // an empty target_info.
        if( SdkSession.getInstance().isPayByTarget() ){
            params.add("pay_way","2");
            params.add("target_info",SdkSession.getInstance().getPayTargetInfo());
        }else{
            params.add("pay_way","1");
            params.add("target_info","");
        }

        //支付内容
        params.add("originalData", purchase.getOriginalJson());
        // The raw purchase JSON and its signature go along so the server can run its own check on
        // the same data.
        params.add("signature", purchase.getSignature());

        return params;
    }


    /**
     * 支付
     * @param sku  商品ID
     */
    private void launchPurchase(final Activity activity, String sku,String obfuscatedAccountId,final String obfuscatedProfileId){
        // Returns silently when the client is not connected or there is no activity, so no flow
        // starts and no error is reported.
        if(!billingClient.isReady() || activity == null ) return;

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SdkLog.logInfoWithTag("SsjjGoogle","sku = " + sku);
        querySkuDetails(BillingClient.SkuType.INAPP, skuList,new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                // If the SKU is unknown or the list is empty, the loop below does not run and no
                // flow is launched.
                SdkLog.logInfoWithTag("SsjjGoogle","skuDetailsList is " + (skuDetailsList.isEmpty() ? "empty" : "not empty"));
                for (SkuDetails skuDetails : skuDetailsList) {

                    SdkLog.logInfoWithTag("SsjjGoogle", "onSkuDetailsResponse: " + skuDetails.getSku());
                    SdkLog.logInfoWithTag("SsjjGoogle", "obfuscatedAccountId: " + AccountIdCodec.encode(obfuscatedAccountId) + ",obfuscatedAccountId length: " + AccountIdCodec.encode(obfuscatedAccountId).length());
                    SdkLog.logInfoWithTag("SsjjGoogle", "obfuscatedProfileId length: " + obfuscatedProfileId.length());
                    // The toast only warns about a long profile id; the flow is still launched
                    // with the full value.
                    if(obfuscatedProfileId.length() > 64){
                        ToastUtils.showToast(activity, "obfuscatedProfileId 长度大于64：" + obfuscatedProfileId.length());
                    }
                    // The account id is passed through AccountIdCodec.encode here and is read back
                    // with AccountIdCodec.decode in fillParamsFromAccount; the profile id is sent
                    // as given.
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(AccountIdCodec.encode(obfuscatedAccountId))
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();
                    // Only the launch result is logged; the purchase outcome arrives later through
                    // onPurchasesUpdated.
                    BillingResult billingResponse = billingClient.launchBillingFlow(activity,purchaseParams);
                    SdkLog.logInfoWithTag("SsjjGoogle","launchBillingFlow: " + "BillingResponse " + billingResponse.getResponseCode() + ",debugMessage:" + billingResponse.getDebugMessage());
                }
            }
        });
    }


    /**
     * 向服务器验证订单
     */
    private void verifyPurchaseOnServer(final Context context,
                                        final WelvarenParameters params,
                                         final Purchase purchase,
                                         final PurchaseCallback callback) {

        // The HTTP request blocks, so it runs on a new thread, and the callback fires on that same
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apiUrl = WelvarenNetConfig.getInstance().getApiUrl();
                String url = apiUrl + "/pay/gwallet/";

                // 发送请求递交凭据
                String respose = AppUtil.request(context, url, "GET", params, null);
                SdkLog.logInfo("************respose:" + respose);

                // 检查服务器响应
                if (respose == null) {
                    // A null response (no reply from the request) is reported as failure with an
                    // empty message, so the purchase stays unconsumed.
                    callback.onFailure("");
                    return;
                }

                // 返回结果
                try{
                    JSONObject json = new JSONObject(respose);
                    SdkLog.logInfo("************:" + json.getString("code"));
                    // Only a "code" of "0" counts as success; JSONObject.getString also turns a
                    // numeric 0 into "0", so both forms pass.
                    if(json != null && "0".equals(json.getString("code"))){
                        callback.onSuccess(purchase);
                    }
                    else{
                        callback.onFailure("");
                    }
                }catch (JSONException e){
                    // Malformed JSON or a missing "code" key throws here, even in the log line
                    // above, and ends as failure.
                    callback.onFailure("");
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 消费商品
     */
    private void consumePurchase(final Purchase purchase) {

        // Does nothing for a null purchase or a disconnected client, so such a purchase stays
        // owned and shows up again in restorePurchases.
        if( purchase == null || !billingClient.isReady()) return;

        SdkLog.logInfoWithTag("SsjjGoogle","consume goods state: " + purchase.getPurchaseState());
        // Pending purchases are left alone; only PURCHASED ones are consumed, which frees the item
        // to be bought again.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // The consume result is only logged; a failed consume leaves the purchase to be found
            // by the next restorePurchases.
            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SdkLog.logInfoWithTag("SsjjGoogle","一次性商品消费成功");
                    } else {
                        SdkLog.logInfoWithTag("SsjjGoogle","一次性商品消费失败,code = " + billingResult.getResponseCode());
                    }
                }
            });
        }
    }


    /**
     * Chooses where the user fields come from: a payload containing the "_SSJJ_" separator wins,
     * otherwise the purchase's account identifiers are used; the caller's params object is filled
     * in place.
     */
    private void fillPayloadParams(Purchase purchase,WelvarenParameters params){

        if(params == null) {
            params = new WelvarenParameters();
        }

        // A null payload or one without the separator goes to the account-identifier path.
        if(purchase.getDeveloperPayload() != null && purchase.getDeveloperPayload().contains("_SSJJ_")){
            fillParamsFromPayload(purchase,params);
        }
        else{
            fillParamsFromAccount(purchase,params);
        }
    }


    /**
     * Fills the user fields from the current session, which may differ from the user who made the
     * purchase when an old purchase is restored.
     */
    private void addDefaultUserParams(WelvarenParameters params){
        if(params != null){
            params.add("serverId", SdkSession.getInstance().getServerId());
            params.add("oauth_token", Welvaren.getAccessToken().getToken());
            params.add("uid", Welvaren.getInstance().getSuid());
        }
    }


    /**
     * 获取商品详情
     */
    private void querySkuDetails(final String itemType,
                                 final List<String> skuList,
                                final SkuDetailsResponseListener listener){
        // Returns without calling the listener if the client is not ready, so callers get no
        // callback at all in that case.
        if(!billingClient.isReady()) return;

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(itemType)
                .build();
        // Forwards the library's result unchanged; callers do their own response-code check.
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                listener.onSkuDetailsResponse(billingResult,skuDetailsList);
            }
        });

    }


    /**
     * Handles purchases from onPurchasesUpdated; unlike restorePurchases, the path below takes
     * user fields from the current session rather than from the purchase.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (purchases == null || purchases.size() == 0) return;

        for (Purchase purchase : purchases) {

            // Check whether the purchase state is PURCHASED
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                //如果是已经支付成功的订单，就进行服务器验证
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase ObfuscatedAccountId: " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase ObfuscatedProfileId length: " + (purchase.getAccountIdentifiers().getObfuscatedProfileId() == null ? 0 : purchase.getAccountIdentifiers().getObfuscatedProfileId().length()));
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase OriginalJson: " + purchase.getOriginalJson());
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase Signature: " + purchase.getSignature());
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase sku: " + purchase.getSku());
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase DeveloperPayload: " + purchase.getDeveloperPayload());
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase OrderId: " + purchase.getOrderId());
                SdkLog.logInfoWithTag("SsjjGoogle", "Purchase PurshaseToken: " + purchase.getPurchaseToken());

                // The public key used to verify the signature
                String publicKey = Welvaren.getInstance().mGooglePublicKey;

                // Verify the signature to ensure it's a valid purchase
                if (PurchaseVerifier.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {

                    //从google play中获取price后提交
                    if(isNotEmpty(purchase.getOrderId())){
                        // With a valid signature, an order id sends the purchase to the server
                        // check with price details; with no order id it goes to submitPurchase,
                        // whose result is handled by queryCallback.
                        processPurchaseWithDetails(purchase);
                    }
                    else{

                        SdkLog.logInfoWithTag("SsjjGoogle","执行获取道具接口");
                        // Passes the SKU, original JSON, token and signature separately, and
                        // queryCallback consumes the purchase if submitPurchase reports success.
                        submitPurchase(purchase, purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseToken(), purchase.getSignature(), queryCallback);
                    }

                } else {

                    // Signature verification failed!
                    SdkLog.logInfoWithTag("SsjjGoogle", "Signature verification failed for sku: " + purchase.getSku());
                    // A failed signature ends the whole method, so purchases later in the list are
                    // not processed on this call.
                    return;
                }
            } else {
                // Non-PURCHASED purchases (such as pending ones) are only logged; they come back
                // through onPurchasesUpdated or restorePurchases once their state changes.
                SdkLog.logErrorWithTag("SsjjGoogle", "it's pending order : " + purchase.getPurchaseState());
            }
        }
    }



    /**
     * Looks up the purchase's SKU, then sends one server check per returned SkuDetails; with a
     * single SKU requested that is normally one check, and an empty list means none.
     */
    private void processPurchaseWithDetails(Purchase purchase){
        if(purchase == null) return;
        List<String> skuList = new ArrayList<>();
        skuList.add(purchase.getSku());
        querySkuDetails(BillingClient.SkuType.INAPP,skuList,new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                //"original_get_money" - 原始价格
                //"original_currency_code" - 原始价格对应的原始货币类型
                for (SkuDetails skuDetails : skuDetailsList) {
                    // The price in micros and the currency are put into a local JSON object; a
                    // price of 1.99 appears as 1990000.
                    JSONObject realPriceInfo = new JSONObject();
                    try {
                        realPriceInfo.put("original_get_money", skuDetails.getPriceAmountMicros());
                        realPriceInfo.put("original_currency_code", skuDetails.getPriceCurrencyCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Builds the common fields, then adds uid, oauth_token and serverId from the
                    // current session.
                    WelvarenParameters params = buildPurchaseParams(appContext,purchase);
                    //网游的参数（包括目前拼接到payload的）在原来虚拟币OpenAPI的参数基础上加
                    //网游有payload和accountId等参数之分，所以改用一般意义上的参数来组装
                    params.add("oauth_token", Welvaren.getAccessToken().getToken());
                    params.add("uid", Welvaren.getInstance().getSuid());
                    params.add("serverId", SdkSession.getInstance().getServerId());

                    // callback_info comes from the product that pay stored last, and is omitted
                    // when there is none.
                    if (product != null) {
                        params.add("callback_info", product.getCallbackInfo());
                    }

                    // The purchase is consumed only after the server accepts it; on failure it
                    // stays owned, so restorePurchases finds it again later.
                    verifyPurchaseOnServer(appContext, params, purchase, new PurchaseCallback() {

                        @Override
                        public void onSuccess(Purchase purchase) {
                            if (purchase != null) {

                                try {
                                    // Runs on the worker thread of verifyPurchaseOnServer.
                                    consumePurchase(purchase);
                                    SdkLog.logInfoWithTag("SsjjGoogle","google wallet充值成功");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            SdkLog.logInfoWithTag("SsjjGoogle", "google wallet充值失败：msg = " + msg);
                        }

                    });
                }
            }
        });
    }


    /**
     * Reads user fields from a payload split on "_SSJJ_": index 1 is callback_info, 2 is
     * oauth_token, 3 is serverId, and index 0 is ignored.
     */
    private void fillParamsFromPayload(Purchase purchase,WelvarenParameters params) {

        if(params == null) {
            params = new WelvarenParameters();
        }

        if(purchase.getDeveloperPayload() != null && purchase.getDeveloperPayload().contains("_SSJJ_")){

            // For "x_SSJJ_cb_SSJJ_tok_SSJJ_7" the split gives ["x","cb","tok","7"]; String.split
            // drops trailing empty strings, so "x_SSJJ_cb_SSJJ_" gives only ["x","cb"].
            String[] payloadStr = purchase.getDeveloperPayload().split("_SSJJ_");
            // len is the number of fields after index 0, so each check below adds a field only
            // when it is present: 3 in the example above, 1 in the shorter one.
            int len = payloadStr.length - 1;

            if(len >= 1){
                //payloadStr[1] = callback_info
                params.add("callback_info", payloadStr[1]);
            }
            if(len >= 2){
                //payloadStr[2] = oauth_token
                params.add("oauth_token", payloadStr[2]);
            }
            if(len >= 3){
                //payloadStr[3] = serverId
                params.add("serverId", payloadStr[3]);
            }

        }else{   /* 默认参数处理 */
            // Reached only when called directly with a payload lacking the separator;
            // fillPayloadParams never takes this branch.
            addDefaultUserParams(params);
        }
    }

    /**
     * Recovers user fields from the identifiers set in launchPurchase: the account id as
     * "u__<uid>s__<serverId>" and the profile id as either "c__<callback>t__<token>" or the token
     * followed by the callback.
     */
    private void fillParamsFromAccount(Purchase purchase,WelvarenParameters params) {

        if(params == null) {
            params = new WelvarenParameters();
        }

        String uid;
        String serverId;
        String callbackInfo;
        String oauthToken;
        String obfuscatedAccountId;
        String obfuscatedProfileId;

        if(purchase.getAccountIdentifiers() != null){

            if( purchase.getAccountIdentifiers().getObfuscatedAccountId() != null){
                // The account id is decoded with AccountIdCodec.decode before the uid and serverId
                // markers are parsed out of it.
                obfuscatedAccountId = AccountIdCodec.decode(purchase.getAccountIdentifiers().getObfuscatedAccountId());
            }else{
                obfuscatedAccountId = null;
            }

            obfuscatedProfileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();

            // If either id is missing or blank, all user fields fall back to the current session
            // values.
            if(StringUtils.isBlank(obfuscatedAccountId) || StringUtils.isBlank(obfuscatedProfileId)){
                addDefaultUserParams(params);
            }
            else {
                SdkLog.logInfoWithTag("SsjjGoogle","Purchase obfuscatedAccountId() = " + obfuscatedAccountId);
                SdkLog.logInfoWithTag("SsjjGoogle","Purchase ObfuscatedProfileId() length = " + obfuscatedProfileId.length());
                // accountId格式: u__<uid>s__<serverId>
                if (obfuscatedAccountId.contains("__")) {
                    // "u__123s__45" splits into ["u","123s","45"], so len is 2.
                    String[] parts = obfuscatedAccountId.split("__");
                    int len = parts.length - 1;
                    // parts[0] must end in "u"; the last character of parts[1] (the "s" marker) is
                    // cut off, giving uid "123".
                    if (len >= 1 && parts[0].substring(parts[0].length() - 1).equals("u")) {
                        uid = parts[1].substring(0, parts[1].length() - 1);
                        params.add("uid", uid);
                        SdkLog.logInfoWithTag("SsjjGoogle", "uid = " + parts[1].substring(0, parts[1].length() - 1));
                    }
                    // parts[1] must end in "s", so serverId is parts[2], "45"; if the uid check
                    // failed, serverId can still be set.
                    if (len >= 2 && parts[1].substring(parts[1].length() - 1).equals("s")) {
                        serverId = parts[2];
                        params.add("serverId", serverId);
                        SdkLog.logInfoWithTag("SsjjGoogle", "serverId = " + serverId);
                    }
                } else {
                    // An account id without "__" is not parsed; uid and serverId come from the
                    // current session instead.
                    params.add("uid", Welvaren.getInstance().getSuid());
                    params.add("serverId", SdkSession.getInstance().getServerId());
                }

                if (obfuscatedProfileId.contains("__")) {
                    // "c__abct__tok" splits into ["c","abct","tok"], giving callback_info "abc"
                    // and oauth_token "tok"; any "__" inside a concatenated token and callback
                    // also sends it down this path.
                    String[] parts = obfuscatedProfileId.split("__");
                    int len = parts.length - 1;
                    // parts[0] must end in "c"; the trailing "t" marker is removed from parts[1]
                    // to get the callback.
                    if (len >= 1 && parts[0].substring(parts[0].length() - 1).equals("c")) {
                        callbackInfo = parts[1].substring(0, parts[1].length() - 1);
                        params.add("callback_info", callbackInfo);
                        SdkLog.logInfoWithTag("SsjjGoogle", "callback_info = " + parts[1].substring(0, parts[1].length() - 1));
                    }
                    if (len >= 2 && parts[1].substring(parts[1].length() - 1).equals("t")) {
                        oauthToken = parts[2];
                        params.add("oauth_token", oauthToken);
                        SdkLog.logInfoWithTag("SsjjGoogle", "oauth_token parsed");
                    }
                } else {
                    //obfuscatedProfileId长度可能不够，这样需要处理下
                    if (obfuscatedProfileId.length() >= 32) {
                        //拆取前32位为token
                        String token = obfuscatedProfileId.substring(0, 32);
                        // The first 32 characters are taken as the token and the rest as the
                        // callback, matching initListener's token+callback concatenation; a
                        // 40-character id gives a 32-character token and an 8-character callback.
                        String callback = obfuscatedProfileId.substring(32);
                        params.add("oauth_token", token);
                        params.add("callback_info", callback);
                        SdkLog.logInfoWithTag("SsjjGoogle", "callback_info = " + callback);
                        SdkLog.logInfoWithTag("SsjjGoogle", "oauth_token parsed");
                    } else {
                        // A profile id shorter than 32 characters is sent whole as oauth_token
                        // with an empty callback_info.
                        SdkLog.logErrorWithTag("SsjjGoogle", "obfuscatedProfileId解析异常，长度为：" + obfuscatedProfileId.length());
                        params.add("oauth_token", obfuscatedProfileId);
                        params.add("callback_info", "");
                    }
                }
            }

        }
        else{
            // With no account identifiers on the purchase, the current session values are used.
            addDefaultUserParams(params);
        }
    }


    /**
     * Connects the shared client; the result arrives asynchronously in onBillingSetupFinished.
     * Disconnection is only logged and there is no retry, so the next pay or setup call is what
     * reconnects.
     */
    private void startBillingConnection(){

        SdkLog.logInfoWithTag("SsjjGoogle","start connect service");
        if(billingClient == null) return;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                SdkLog.logInfoWithTag("SsjjGoogle","Billing Setup failed.");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result does anything; any other code skips both the setup
                // listener and the restore.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    SdkLog.logInfoWithTag("SsjjGoogle","Billing Setup successful. Response code: " + billingResult.getResponseCode());
                    int resultCode = billingResult.getResponseCode();
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        // Set by initListener during pay, this launches the purchase flow; setup
                        // clears it first, so a connection from setup only restores purchases.
                        if (setupListener != null) {
                            setupListener.onSetupSuccess();
                        }

                        // After every successful connection, owned but unconsumed purchases are
                        // re-submitted.
                        restorePurchases();
                    } else {
                        AppUtil.showAlert(appContext, LangHelper.getString("提示"), LangHelper.getString("Google Play未登入或者登入帳號不支持儲值，請檢查帳號后重試"));
                        if (setupListener != null) {
                            setupListener.onSetupFailure();
                        }
                    }
                }
            }
        });
    }


    /**
     * Same as processPurchaseWithDetails, except the caller supplies the request params, already
     * filled from the payload or identifiers; a SKU query that fails or returns nothing leaves the
     * purchase untouched.
     */
    private void recoverPendingPurchase(Purchase purchase,WelvarenParameters params){
        if(purchase == null) return;
        List<String> skuList = new ArrayList<>();
        skuList.add(purchase.getSku());
        querySkuDetails(BillingClient.SkuType.INAPP,skuList,new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                //"original_get_money" - 原始价格
                //"original_currency_code" - 原始价格对应的原始货币类型
                for (SkuDetails skuDetails : skuDetailsList) {
                    JSONObject realPriceInfo = new JSONObject();
                    try {
                        realPriceInfo.put("original_get_money", skuDetails.getPriceAmountMicros());
                        realPriceInfo.put("original_currency_code", skuDetails.getPriceCurrencyCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The same params object is reused for each SkuDetails entry.
                    verifyPurchaseOnServer(appContext, params, purchase, new PurchaseCallback() {

                        @Override
                        public void onSuccess(Purchase purchase) {
                            if (purchase != null) {

                                try {
                                    consumePurchase(purchase);
                                    SdkLog.logInfoWithTag("SsjjGoogle","google wallet充值成功");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            SdkLog.logInfoWithTag("SsjjGoogle", "google wallet充值失败：msg = " + msg);
                        }

                    });
                }
            }
        });
    }


    /**
     * Reads the library's cached list of owned in-app purchases synchronously.
     */
    private Purchase.PurchasesResult queryInappPurchases(){
        return billingClient.queryPurchases(BillingClient.SkuType.INAPP);
    }
    /**
     * This function is responsible for fetching the purchases of the user
     * from the billing library's cache.
     **/
    private void restorePurchases(){
        // Owned items that were never consumed show up here, which is how purchases interrupted
        // before the server check get another attempt.
        SdkLog.logInfoWithTag("SsjjGoogle","query Inventory ");
        if(billingClient == null || !billingClient.isReady()) return;

        Purchase.PurchasesResult inAppresult = queryInappPurchases();
        // A failed query or a null list ends the restore quietly.
        if (inAppresult.getResponseCode() != BillingClient.BillingResponseCode.OK || inAppresult.getPurchasesList() == null) {
            return;
        }
        SdkLog.logInfoWithTag("SsjjGoogle","发现有上次提交失败的订单：" + inAppresult.getPurchasesList().size());
        for(Purchase purchase : inAppresult.getPurchasesList()){
            if(purchase != null) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    // User fields come from the purchase itself via fillPayloadParams, so the
                    // server is credited to the buyer rather than to the current session user.
                    WelvarenParameters params = buildPurchaseParams(appContext,purchase);
                    fillPayloadParams(purchase,params);

                    // The public key used to verify the signature
                    String publicKey = Welvaren.getInstance().mGooglePublicKey;

                    // Verify the signature to ensure it's a valid purchase
                    if (PurchaseVerifier.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {

                        //如果是已经支付成功的订单，就进行服务器验证
                        if(isNotEmpty(purchase.getOrderId())){
                            // Purchases with an order id go through the SKU lookup and server
                            // check before being consumed.
                            recoverPendingPurchase(purchase,params);
                        }
                        else{
                            // Purchases without an order id go to submitPurchase, and
                            // queryCallback consumes them on success.
                            submitPurchase(purchase, purchase.getSku(), purchase.getOriginalJson(), purchase.getPurchaseToken(), purchase.getSignature(), queryCallback);
                        }
                        SdkLog.logInfoWithTag("SsjjGoogle",getCurrentTimeString() + "-->发现有上次提交失败的订单：" + purchase.getOrderId());
                    } else {

                        // Signature verification failed!
                        SdkLog.logInfoWithTag("SsjjGoogle", "Signature verification failed for sku: " + purchase.getSku());
                        // A single bad signature ends the restore, so later purchases in the list
                        // wait for the next connection.
                        return;
                    }
                } else {
                    // Pending or other non-PURCHASED entries are logged with their state and order
                    // id and skipped.
                    SdkLog.logInfoWithTag("SsjjGoogle", "queryInventory 商品状态异常：" + purchase.getPurchaseState() + "，order：" + purchase.getOrderId());
                }
            }
        }
    }

    /**
     * Shared result handler for submitPurchase, used by both handlePurchases and restorePurchases.
     */
    private OrderCallback queryCallback = new OrderCallback() {

        @Override
        public void onSuccess(Object result) {
            // Consumes only when the result is a Purchase; any other success value is ignored and
            // the item stays owned.
            if (result != null && result instanceof Purchase) {
                SdkLog.logInfoWithTag("SsjjGoogle", "获取道具成功...");
                //验证成功，消耗商品
                consumePurchase((Purchase) result);
            }
        }

        @Override
        public void onFailure(String msg) {
            SdkLog.logInfoWithTag("SsjjGoogle", "获取道具失败：" + msg);
        }
    };

    @Override
    void initListener(){
        // Replaces setupListener with one that launches the flow for the product stored by pay,
        // run once the client is connected.
        setupListener = new SetupListener() {
            @Override
            public void onSetupSuccess() {
                if (product != null) {
                    String oauthToken = Welvaren.getAccessToken().getToken();
                    String uid = Welvaren.getInstance().getSuid();
                    SdkLog.logInfoWithTag("SsjjGoogle", "Google purchase init suc,udi:" + uid);
                    // For uid "123" and server "45" this yields "u__123s__45", the format
                    // fillParamsFromAccount parses.
                    String obfuscatedAccountId = "u__" + uid + "s__" + SdkSession.getInstance().getServerId();
                    // Token and callback info are concatenated without a separator;
                    // fillParamsFromAccount splits them at character 32.
                    String obfuscatedProfileId = oauthToken + product.getCallbackInfo();
                    // The flow needs an Activity; if the stored context is not one, nothing is
                    // launched and nothing is reported.
                    if (appContext instanceof Activity) {
                        launchPurchase((Activity) appContext, product.getMarketItemID(), obfuscatedAccountId, obfuscatedProfileId);
                    }
                }
            }

            @Override
            public void onSetupFailure() {
                SdkLog.logErrorWithTag("SsjjGoogle", "Google purchase init Failed");
            }
        };
    }


    @Override
    public void init(Context context) {
        // Only the first call builds the client; later calls just replace appContext.
        appContext = context;
        if (billingClient == null) {
            // Registers this object as the purchase listener; enablePendingPurchases allows
            // pending purchases, which are logged and skipped until they complete.
            billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        }
    }

    @Override
    public void pay(Context context, SsjjProduct product) {
        // Stores the context and product before the early return, so they are updated even when
        // the call is throttled.
        appContext = context;
        this.product = product;
        // Does nothing before init or when isCalledRecently reports a recent call.
        if(billingClient == null || isCalledRecently()) {
            return;
        }

        // Must come before connecting, so the setup callback finds the listener that launches the
        // flow.
        initListener();
        // When the client is not yet connected, the launch and restore happen in
        // onBillingSetupFinished; otherwise they run right away.
        if(!billingClient.isReady()){
            startBillingConnection();
        } else {
            if (setupListener != null) {
                setupListener.onSetupSuccess();
            }

            // Runs right after the launch request, so earlier unconsumed purchases are
            // re-submitted while the new flow is open.
            restorePurchases();
        }
    }

    @Override
    public void setup(Context context, String publicKey) {
        try {
            // Cleared before the throttle check, so even a skipped call stops a later connection
            // from launching a flow left from pay.
            setupListener = null;
            // When throttled, nothing connects and appContext keeps its old value.
            if(isCalledRecently()) {
                return;
            }
            appContext = context;
            SdkLog.logInfoWithTag("SsjjGoogle", "start check order");
            // Needs a client from init; without one startBillingConnection returns at once, and
            // any exception here is swallowed.
            startBillingConnection();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results come through onPurchasesUpdated, not through activity results, so this
        // never claims the result.
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                    List<Purchase> purchases) {
        // A null list with OK falls through to the last branch and shows the waiting message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            SdkLog.logInfoWithTag("SsjjGoogle","onPurchasesUpdated() - purchase successful");
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            SdkLog.logInfoWithTag("SsjjGoogle","onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            // Moves lastCallTime back 5000 ms after a cancel; pay and setup return early whenever
            // isCalledRecently is true.
            lastCallTime = System.currentTimeMillis() - 5*1000;
        } else {
            SdkLog.logInfoWithTag("SsjjGoogle","onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
            // Any other response code, including errors and pending results, shows the waiting
            // message using appContext, which must be set by then.
            ToastUtils.showToast(appContext, appContext.getResources().getString(R.string.msg_pay_waiting));
        }

    }


}
