/*
 * Runs in-app purchases through the ONE store IAP client. A single shared instance creates and
 * connects a PurchaseClient on first use, then starts one PurchaseTask at a time on a three-thread
 * pool. The task works through three steps in order: a billing support check, settling an earlier
 * unconsumed purchase of the same item, and the purchase flow. Each step posts an asynchronous
 * client call to the UI thread and blocks on a SyncWaiter latch until a listener stores the
 * result. Purchases the store reports are sent to the server by VerifyOrderTask, which retries,
 * and are consumed only after the server accepts them. Failures and the final success reach the
 * product's SsjjPurchaseCallBack on the UI thread, and activity results come back in through
 * onActivityResult.
 */
package com.welvaren.open.wrapper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.welvaren.tstore.SdkLog;
import com.welvaren.tstore.SdkSession;
import com.welvaren.tstore.AppUtil;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.callback.SsjjPurchaseCallBack;
import com.welvaren.open.entry.SsjjProduct;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.util.ThreadUtils;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Holds one client and its connection state for the whole process. purchase, onActivityResult and
 * release all act on that shared state, and each purchase call replaces mActivity.
 */
public class OneStoreWrapper {

    //Activity请求码
    private static final int PURCHASE_REQUEST_CODE = 1 << 12;
    /**
     * The request codes are 4096 for purchase and 4097 for login, so onActivityResult can tell the
     * two flows apart and route each result to the matching client handler.
     */
    private static final int LOGIN_REQUEST_CODE = PURCHASE_REQUEST_CODE + 1;
    //支付传入的版本号
    private static final int IAP_API_VERSION = 5;
    //实例对象
    private static OneStoreWrapper sInstance = null;

    private OneStoreWrapper() {}

    /**
     * Double-checked lazy creation. The unlocked test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing first calls from each creating one.
     */
    public static OneStoreWrapper getInstance() {
        if (sInstance == null) {
            synchronized (OneStoreWrapper.class) {
                if (sInstance == null) {
                    sInstance = new OneStoreWrapper();
                }
            }
        }
        return sInstance;
    }

    //支付客户端
    private PurchaseClient mPurchaseClient = null;
    //客户端是否已连接
    private boolean isConnected = false;
    //初始化线程池
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
    /**
     * Set by every purchase call and read by the tasks for UI-thread posting, dialogs, toasts and
     * launching the store flows. A later purchase from another Activity therefore redirects a
     * running task's UI work to that Activity.
     */
    private Activity mActivity;
    /**
     * The most recent task. purchaseInternal refuses a new purchase while this one has not
     * finished.
     */
    private PurchaseTask mPurchaseTask;

    /**
     * Routes results for the two request codes to the client and ignores every other code. The
     * client must already exist, which holds because only tasks started after purchase created it
     * launch these flows.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 支付/登录流程返回
        log("onActivityResult resultCode=" + resultCode + ", requestCode=" + requestCode);
        switch (requestCode) {
            case PURCHASE_REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    logE("onActivityResult user canceled");
                }
                // Every purchase result, a cancel too, reaches the PurchaseFlowListener set up in
                // doPurchase, whose background thread is blocked until that listener counts down.
                if (mPurchaseClient.handlePurchaseData(data)) {
                    // 支付处理成功
                } else {
                    logE("onActivityResult handlePurchaseData false ");
                }
                break;

            case LOGIN_REQUEST_CODE:
                // Unlike a purchase, a cancelled login is only logged and is not handed to
                // handleLoginData.
                if (resultCode == Activity.RESULT_OK) {
                    if (mPurchaseClient.handleLoginData(data)) {
                        // 登录处理成功
                    } else {
                        logE("onActivityResult handleLoginData false ");
                    }
                } else {
                    logE("onActivityResult user canceled");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Validates the product, then either starts a task at once on a connected client or creates
     * and connects a new client and starts the task from onConnected. Each early exit reports
     * through the product's callback when one is set, except the update-needed case, which opens
     * the store's update or install flow instead.
     */
    public void purchase(final Activity activity, final SsjjProduct product) {
        this.mActivity = activity;
        // The auth parameters are built before validation and carried into the task. The task
        // later adds order fields to them for server verification.
        final WelvarenParameters params = SdkSession.getInstance().buildAuthParameters(activity, product.getExtraMsg());
        if (!checkParams(product)) {
            logE("Params is invalid!");
            SsjjPurchaseCallBack callBack = product.getPurchaseCallBack();
            if (callBack != null) {
                callBack.onPurchaseFailure("Params is invalid!");
            }
            return;
        }

        // A client that exists but has lost its connection counts as not initialised. It is
        // replaced by a fresh client below rather than reconnected.
        if (hasInited()) {
            purchaseInternal(product, params);
        } else {
            // The key is needed only to construct the client, so it is checked only on this path.
            // A connected client is reused even when a later product carries no key.
            if (TextUtils.isEmpty(product.getOneStorePublicKey())) {
                logE("PublicKey can not be empty!");
                SsjjPurchaseCallBack callBack = product.getPurchaseCallBack();
                if (callBack != null) {
                    callBack.onPurchaseFailure("PublicKey can not be empty!");
                }
                return;
            }

            // 使用公钥创建实例
            mPurchaseClient = new PurchaseClient(activity,
                    product.getOneStorePublicKey());

            // 通过ONE store APP连接ONE store Service
            mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
                // The task starts only after the connection succeeds, using the product and params
                // captured when purchase was called.
                @Override
                public void onConnected() {
                    log("connected");
                    isConnected = true;
                    purchaseInternal(product, params);
                }

                @Override
                public void onDisconnected() {
                    // This listener keeps the product of the call that connected, so a disconnect
                    // at any later time is reported to that product's callback. Clearing
                    // isConnected makes the next purchase build a new client.
                    logE("disconnected");
                    isConnected = false;
                    SsjjPurchaseCallBack callBack = product.getPurchaseCallBack();
                    if (callBack != null) {
                        callBack.onPurchaseFailure("Connect to OneStore server fail!");
                    }
                }

                @Override
                public void onErrorNeedUpdateException() {
                    logE("onErrorNeedUpdateException");
                    // No purchase callback is made here and isConnected stays false, so a later
                    // purchase connects again.
                    PurchaseClient.launchUpdateOrInstallFlow(activity);
                }
            });
        }
    }

    /**
     * Terminates the client; the next purchase creates and connects a new one.
     */
    public void release() {
        if (mPurchaseClient != null) {
            mPurchaseClient.terminate(); // PurchaseClient instance destroy
        }
        // Cleared even when no client exists, so hasInited stays false until a new connection
        // succeeds.
        isConnected = false;
    }

    //支付任务：检查支付、处理未消耗的商品、发起支付
    private class PurchaseTask extends AsyncTask<Void, Void, Void> {

        /**
         * False from construction until onPostExecute sets it, so a task that is queued or still
         * running counts as busy. purchaseInternal reads this flag to refuse overlapping
         * purchases.
         */
        private boolean isFinished = false;
        final SsjjProduct product;
        final WelvarenParameters params;
        /**
         * Read once from the product, so every report from this task goes to the same callback.
         * When it is null, the reports are dropped.
         */
        final SsjjPurchaseCallBack callBack;
        /**
         * Null whenever no dialog is held. setLoadingTip checks this field before posting any
         * message change.
         */
        private ProgressDialog mLoadingDialog;

        PurchaseTask(SsjjProduct product, WelvarenParameters params) {
            this.product = product;
            this.params = params;
            this.callBack = product.getPurchaseCallBack();
        }

        /**
         * Consumes a server-verified purchase and blocks the calling thread until one of the five
         * listener methods counts down; the consume call itself is posted to the UI thread. The
         * callers here run this on pool threads. When needCallback is true, a failure is also
         * reported with the listener's message; either way the outcome is returned.
         */
        private boolean consumeProduct(final PurchaseData purchaseData, boolean needCallback) {
            final SyncWaiter syncWaiter = new SyncWaiter(1);
            ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    // ONE store consumeAsync API 호출
                    mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {
                        @Override
                        public void onSuccess(PurchaseData purchaseData) {
                            log("consumeAsync onSuccess, " + purchaseData.toString());
                            syncWaiter.setResult(true);
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onError(IapResult result) {
                            logE("consumeAsync onError, " + result.toString());
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(result.toString());
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorRemoteException() {
                            logE("consumeAsync onError, 无法连接ONE store服务");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_conn"));
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorSecurityException() {
                            logE("consumeAsync onError, 应用状态异常下请求支付");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_exception"));
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            logE("consumeAsync onError, 需要更新ONE store客户端");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_need_update"));
                            syncWaiter.countDown();
                        }
                    });
                }
            });
            // An interrupt ends the wait early. The result then stays at its false default unless
            // a listener has already set it, so the step counts as failed.
            try {
                syncWaiter.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The check reads what the listener stored before counting down. The latch makes those
            // writes visible to this thread.
            if (needCallback &&
                    !syncWaiter.getResult()
                    ) {
                callbackFailOnMainThread(syncWaiter.getErrMsg());
            }
            return syncWaiter.getResult();
        }

        /**
         * Returns true only when the payload matches, the server accepts the order and the item is
         * consumed. Any failure is reported once: a failed consume by consumeProduct, the others
         * after the wait.
         */
        private boolean doPurchase(final SsjjProduct product, final WelvarenParameters params) {
            // Uses a single count: exactly one listener path releases the wait. The
            // verify-and-consume path counts down only after consumeProduct has returned.
            final SyncWaiter syncWaiter = new SyncWaiter(1);
            ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    //商品ID
                    String productId = product.getMarketItemID();
                    //商品类型
                    String type = IapEnum.ProductType.IN_APP.getType();
                    // 应用开发者使用的seed
                    final String devPayload = genPayLoad();
                    SdkLog.logInfo("suid:" + Welvaren.getInstance().getSuid());
                    String strID = Welvaren.getInstance().getSuid();
                    // ONE store launchPurchaseFlowAsync API 호출
                    mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, mActivity, PURCHASE_REQUEST_CODE,
                            productId, "", type, devPayload, strID,
                            false, new PurchaseClient.PurchaseFlowListener() {
                                @Override
                                public void onSuccess(PurchaseData purchaseData) {
                                    log("launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
                                    // 验证payload
                                    if (!devPayload.equals(purchaseData.getDeveloperPayload())) {
                                        // A payload other than the one generated for this call
                                        // means the result does not belong to this request. Such a
                                        // result is neither verified nor consumed, and it is
                                        // reported as a failure after the wait.
                                        logE("Payload is not valid");
                                        syncWaiter.setResult(false);
                                        syncWaiter.setErrMsg("Payload is not valid");
                                        syncWaiter.countDown();
                                        return;
                                    }
                                    //开始验证订单
                                    setLoadingTip(LangHelper.getString("one_verifying_order"));
                                    // The store's order data and signature, together with the
                                    // server-side item id, are added to the shared parameters and
                                    // sent by VerifyOrderTask. The listener below runs on that
                                    // task's pool thread, not the UI thread.
                                    params.add("txid", purchaseData.b());
                                    params.add("product_id", product.getAdminItemID());
                                    params.add("signature", purchaseData.getSignature());
                                    params.add("purchase_data", purchaseData.getPurchaseData());
                                    verifyOrderInfo(mActivity, params,
                                            new VerifyOrderListener() {
                                                @Override
                                                public void onSuccess() {
                                                    //消耗商品; a failed consume reports itself, so
                                                    // no message is left for a second report
                                                    syncWaiter.setResult(consumeProduct(purchaseData, true));
                                                    syncWaiter.setErrMsg(null);
                                                    syncWaiter.countDown();
                                                }

                                                @Override
                                                public void onFail(String errMsg) {
                                                    // Reached only after all three server attempts have
                                                    // failed. It carries the last server message, or the
                                                    // default one when no reply could be parsed.
                                                    logE(errMsg);
                                                    syncWaiter.setResult(false);
                                                    syncWaiter.setErrMsg(errMsg);
                                                    syncWaiter.countDown();
                                                }
                                            });
                                }

                                // Each of the four error paths stores a message and counts down,
                                // and the task thread then reports that message once after the
                                // wait.
                                @Override
                                public void onError(IapResult result) {
                                    logE("launchPurchaseFlowAsync onError, " + result.toString());
                                    syncWaiter.setResult(false);
                                    syncWaiter.setErrMsg(result.toString());
                                    syncWaiter.countDown();
                                }

                                @Override
                                public void onErrorRemoteException() {
                                    logE("launchPurchaseFlowAsync onError, 无法连接ONE store服务");
                                    syncWaiter.setResult(false);
                                    syncWaiter.setErrMsg(LangHelper.getString("one_err_conn"));
                                    syncWaiter.countDown();
                                }

                                @Override
                                public void onErrorSecurityException() {
                                    logE("launchPurchaseFlowAsync onError, 应用状态异常下请求支付");
                                    syncWaiter.setResult(false);
                                    syncWaiter.setErrMsg(LangHelper.getString("one_err_exception"));
                                    syncWaiter.countDown();
                                }

                                @Override
                                public void onErrorNeedUpdateException() {
                                    logE("launchPurchaseFlowAsync onError, 需要更新ONE store客户端");
                                    syncWaiter.setResult(false);
                                    syncWaiter.setErrMsg(LangHelper.getString("one_err_need_update"));
                                    syncWaiter.countDown();
                                }
                            });
                }
            });
            try {
                syncWaiter.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!syncWaiter.getResult() && syncWaiter.getErrMsg() != null) {
                callbackFailOnMainThread(syncWaiter.getErrMsg());
            }
            log(syncWaiter.toString());
            return syncWaiter.getResult();
        }

        /**
         * Masking with Long.MAX_VALUE clears the sign bit, so the numeric suffix is never
         * negative; for example, a draw of -5 becomes 9223372036854775803. A fresh value for each
         * purchase lets onSuccess match the returned result to this request.
         */
        private String genPayLoad() {
            SecureRandom random = new SecureRandom();
            long long_random = random.nextLong() & Long.MAX_VALUE;
            return "ssjjkr_" + long_random;
        }

        /**
         * Can be called when no dialog is up. Nulling the field afterwards makes later
         * setLoadingTip calls do nothing.
         */
        private void hideLoadingDialog() {
            if (mLoadingDialog != null) {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                mLoadingDialog = null;
            }
        }

        boolean isFinished() {
            return isFinished;
        }

        /**
         * First step of the task. It blocks until the client answers and reports any failure
         * itself, so doInBackground simply stops when this returns false.
         */
        private boolean isBillingSupported() {
            final SyncWaiter syncWaiter = new SyncWaiter(1);
            ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    // ONE store isBillingSupportedAsync API 호출
                    mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
                        @Override
                        public void onSuccess() {
                            log("isBillingSupportedAsync onSuccess");
                            syncWaiter.setResult(true);
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onError(IapResult result) {
                            logE("isBillingSupportedAsync onError, " + result.toString());
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(result.toString());
                            syncWaiter.countDown();
                            // The wait is released before the login flow is launched, so this
                            // attempt fails without waiting for the login. A later purchase call
                            // runs the check again, and the login result returns through
                            // onActivityResult under the login request code.
                            if (IapResult.RESULT_NEED_LOGIN == result) {
                                Toast.makeText(mActivity, result.toString(), Toast.LENGTH_SHORT).show();
                                //需要登录时，跳转到登录界面
                                logE("need load");
                                loginOneStore();
                            }
                        }

                        @Override
                        public void onErrorRemoteException() {
                            logE("isBillingSupportedAsync onError, 无法连接ONE store服务");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_conn"));
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorSecurityException() {
                            logE("isBillingSupportedAsync onError, 应用状态异常下请求支付");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_exception"));
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            logE("isBillingSupportedAsync onError, 需要更新ONE store客户端");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_need_update"));
                            syncWaiter.countDown();
                        }
                    });
                }
            });
            try {
                syncWaiter.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!syncWaiter.getResult()) {
                callbackFailOnMainThread(syncWaiter.getErrMsg());
            }
            return syncWaiter.getResult();
        }

        /**
         * Launches the store login screen, and is called only from the billing-support error
         * listener. Its listener only logs and shows toasts, so login success or failure never
         * reaches the purchase callback.
         */
        private void loginOneStore() {
            // ONE store launchLoginFlowAsync API 호출
            PurchaseClient.LoginFlowListener mLaunchLoginFlowAsyncListener =
                    new PurchaseClient.LoginFlowListener() {
                        @Override
                        public void onSuccess() {
                            log("launchLoginFlowAsync onSuccess");
                        }

                        @Override
                        public void onError(IapResult result) {
                            logE("launchLoginFlowAsync onError, " + result.toString());
                            Toast.makeText(mActivity, result.toString(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onErrorRemoteException() {
                            logE("launchLoginFlowAsync onError, 无法连接ONE store服务");
                            Toast.makeText(mActivity, LangHelper.getString("one_err_conn"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onErrorSecurityException() {
                            logE("launchLoginFlowAsync onError, 应用状态异常下请求支付");
                            Toast.makeText(mActivity, LangHelper.getString("one_err_exception"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            logE("launchLoginFlowAsync onError, 需要更新ONE store客户端");
                            Toast.makeText(mActivity, LangHelper.getString("one_err_need_update"), Toast.LENGTH_SHORT).show();
                        }
                    };
            mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, mActivity, LOGIN_REQUEST_CODE, mLaunchLoginFlowAsyncListener);
        }

        /**
         * Finds an earlier purchase of the same market item that was never consumed, has the
         * server verify it and consumes it before the new purchase starts. It returns true when
         * nothing is pending for this item or the pending purchase was settled. Otherwise it
         * reports a failure and returns false.
         */
        private boolean queryPurchaseWithNoConsume(final SsjjProduct product, final WelvarenParameters params) {
            final SyncWaiter syncWaiter = new SyncWaiter(1);
            ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    //消耗品
                    String productType = IapEnum.ProductType.IN_APP.getType();
                    // ONE store queryPurchasesAsync API 호출
                    mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, new PurchaseClient.QueryPurchaseListener() {
                        @Override
                        public void onSuccess(List<PurchaseData> purchases, String continuationToken) {
                            log("queryPurchasesAsync onSuccess, size=" + purchases.size());
                            //商品查询成功,判断是否有未消耗的商品,如果有未消耗,遍历所有未消耗的商品,验证并且消耗它
                            if (purchases.size() == 0) {
                                syncWaiter.setResult(true);
                                syncWaiter.countDown();
                            } else {
                                boolean hasCurrentProduct = false;
                                for (final PurchaseData purchaseData : purchases) {
                                    // Only purchases of the item being bought are settled. Pending
                                    // purchases of other items are left untouched and do not block
                                    // this one.
                                    if (purchaseData.getProductId() != null &&
                                            purchaseData.getProductId().equals(product.getMarketItemID())) {
                                        hasCurrentProduct = true;
                                        log("find not consume produce :" + purchaseData.getProductId());
                                        log("purcahse data:" + purchaseData.toString());

                                        //开始验证订单
                                        params.add("txid", purchaseData.b());
                                        params.add("product_id", product.getAdminItemID());
                                        params.add("signature", purchaseData.getSignature());
                                        params.add("purchase_data", purchaseData.getPurchaseData());
                                        verifyOrderInfo(mActivity, params,
                                                new VerifyOrderListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        //验证成功,消耗商品
                                                        syncWaiter.setResult(consumeProduct(purchaseData, false));
                                                        // Passing false to consumeProduct leaves failure
                                                        // reporting to the check after the wait in this
                                                        // method.
                                                        syncWaiter.countDown();
                                                    }

                                                    @Override
                                                    public void onFail(String errMsg) {
                                                        // Whatever the server said, the user gets one fixed
                                                        // localized message about unconsumed orders, and the
                                                        // new purchase does not start.
                                                        syncWaiter.setResult(false);
                                                        syncWaiter.setErrMsg(LangHelper.getString("one_err_has_unconsumed_orders"));
                                                        syncWaiter.countDown();
                                                    }
                                                });
                                    }
                                }
                                // With no match, the wait is released here. With a match, it is
                                // released later by the verification listener.
                                if (!hasCurrentProduct) {
                                    log("不是当前product需要消耗");
                                    syncWaiter.setResult(true);
                                    syncWaiter.countDown();
                                }
                            }
                        }

                        @Override
                        public void onError(IapResult result) {
                            logE("queryPurchasesAsync onError, " + result.toString());
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(result.toString());
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorRemoteException() {
                            logE("queryPurchasesAsync onError, 无法连接ONE store服务");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_conn"));
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorSecurityException() {
                            logE("queryPurchasesAsync onError, 应用状态异常下请求支付");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_exception"));
                            syncWaiter.countDown();
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            logE("queryPurchasesAsync onError, 需要更新ONE store客户端");
                            syncWaiter.setResult(false);
                            syncWaiter.setErrMsg(LangHelper.getString("one_err_need_update"));
                            syncWaiter.countDown();
                        }
                    });
                }
            });
            try {
                syncWaiter.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Any false result stops the task before the purchase screen opens.
            if (!syncWaiter.getResult()) {
                callbackFailOnMainThread(syncWaiter.getErrMsg());
            }
            log(syncWaiter.toString());
            return syncWaiter.getResult();
        }

        /**
         * Runs the three blocking steps in order on a pool thread. Each step reports its own
         * failure and stops the chain, so only success is left to report here. Verification runs
         * on a second pool thread, so while verifying, one purchase occupies two of the pool's
         * three threads.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //1.检查是否支持支付
            log("Start check billing...");
            if (isBillingSupported()) {
                log("Start check No-Consume product...");
                //如果存在未消耗的商品则进行消耗
                if (queryPurchaseWithNoConsume(product, this.params)) {
                    //消耗成功后，开始支付该商品,开启支付页面
                    log("Start purchase...");
                    // The message change is posted to the UI thread by setLoadingTip, because this
                    // method runs on a pool thread.
                    setLoadingTip(LangHelper.getString("one_ready_to_pay"));
                    if (doPurchase(product, this.params)) {
                        //支付成功
                        callbackSuccOnMainThread();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Set once doInBackground has returned. From then on, purchaseInternal accepts a new
            // purchase and releases this task.
            isFinished = true;
            hideLoadingDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isFinished = false;
            // Shown before the background work starts. The user cannot dismiss it, and
            // onPostExecute hides it.
            showLoadingDialog(LangHelper.getString("one_ready_to_pay"));
        }

        /**
         * Cancels with interruption unless the task is already cancelled. purchaseInternal calls
         * this only on finished tasks, just before dropping its reference.
         */
        void release() {
            if (!isCancelled()) {
                cancel(true);
            }
        }

        /**
         * Does nothing when no dialog is held. Otherwise the message change is posted to the UI
         * thread, because the callers run on pool threads.
         */
        private void setLoadingTip(final String msg) {
            if (mLoadingDialog != null) {
                ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.setMessage(msg);
                    }
                });
            }
        }

        /**
         * Any earlier dialog is dismissed first, so at most one dialog is held.
         */
        private void showLoadingDialog(String msg) {
            hideLoadingDialog();
            mLoadingDialog = new ProgressDialog(mActivity);
            mLoadingDialog.setMessage(msg);
            mLoadingDialog.setCancelable(false);
            mLoadingDialog.show();
        }

        /**
         * Posts the report so the callback runs on the UI thread, whichever thread found the
         * failure. A null callback drops the report.
         */
        private void callbackFailOnMainThread(final String errMsg) {
            if (callBack != null) {
                ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        callBack.onPurchaseFailure(errMsg);
                    }
                });
            }
        }

        /**
         * Called only after the purchase has been verified by the server and consumed.
         */
        private void callbackSuccOnMainThread() {
            if (callBack != null) {
                ThreadUtils.runOnUiThread(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        callBack.onPurchaseSuccess();
                    }
                });
            }
        }
    }

    /**
     * Value of the code field in the server's JSON reply that marks an order as accepted.
     */
    private static final int RESP_RESPONSE_SUCC_CODE = 0;

    /**
     * Sends one order to the server at the configured API address for verification, on a pool
     * thread. It calls the listener directly from that thread rather than from onPostExecute, and
     * calls it exactly once per task.
     */
    private class VerifyOrderTask extends AsyncTask<Void, Void, Boolean> {
        private Context mContext;
        private WelvarenParameters mParams;
        private VerifyOrderListener mListener;

        /**
         * Default failure message. It is replaced by the server's result field whenever a reply
         * parses with a non-zero code, and the last such value is what onFail receives.
         */
        private String errMsg = "Server's requests is failed !";

        VerifyOrderTask(Context context, WelvarenParameters mParams, VerifyOrderListener mListener) {
            this.mContext = context;
            this.mParams = mParams;
            this.mListener = mListener;
        }

        /**
         * Sends a GET to the API base URL plus /pay/tstore/ with the parameters and succeeds only
         * when the reply is JSON whose code is 0. An empty reply, or one that fails to parse,
         * returns false and leaves errMsg unchanged. A non-zero code stores the server's result
         * text, which is empty when that field is absent.
         */
        private boolean verifyOrder(Context context, WelvarenParameters parameters) {
            boolean bSucc = false;
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(WelvarenNetConfig.getInstance().getApiUrl());
            urlBuilder.append("/pay/tstore/");
            String url = urlBuilder.toString();

            String recv = AppUtil.request(context.getApplicationContext(), url, "GET", parameters, null);
            if (!TextUtils.isEmpty(recv)) {// 后台有返回 - 后台的处理是正常的
                try {
                    JSONObject object = new JSONObject(recv);
                    int code = object.getInt("code"); // 0 - 成功
                    bSucc = (code == RESP_RESPONSE_SUCC_CODE);
                    if (!bSucc) {
                        errMsg = object.optString("result");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bSucc;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            // Makes up to three attempts, and the thread sleeps 5 seconds after every failed one,
            // the third included. A full failure therefore takes at least 15 seconds plus the
            // request times before onFail is called.
            for (int i = 0; i < 3; ++i) {
                if (verifyOrder(mContext, mParams)) {
                    ret = true;
                    // Runs on this task's thread. In doPurchase the listener consumes the item
                    // here, so this thread stays blocked until the consume finishes.
                    mListener.onSuccess();
                    break;
                } else {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Checked after the third attempt's sleep. ret is always false at this point,
                // because a success breaks out of the loop first.
                if (i == 2 && !ret) { // 已经经过多次（3次）尝试调用都失败了
                    mListener.onFail(errMsg);
                }
            }
            return ret;
        }
    }

    //初始化是否成功
    private boolean hasInited() {
        // Needs both a client and a live connection. After onDisconnected or release, the client
        // is still set but this returns false.
        return mPurchaseClient != null && isConnected;
    }

    private void log(String logInfo) {
        SdkLog.logInfo("OneStore --> " + logInfo);
    }

    private void logE(String errInfo) {
        SdkLog.logError("OneStore --> " + errInfo);
    }

    /**
     * Requires a non-empty market app id and a non-empty server item id. The market item id and
     * public key are not checked here.
     */
    private boolean checkParams(SsjjProduct product) {
        String appID = product.getMarketAppID();
        String adminItemID = product.getAdminItemID();
        return !TextUtils.isEmpty(appID)
                && !TextUtils.isEmpty(adminItemID);
    }

    /**
     * Allows one purchase at a time. While the previous task is unfinished, the request only shows
     * a toast and the product's callback is not called; a finished task is released and replaced.
     */
    private void purchaseInternal(SsjjProduct product, WelvarenParameters params) {
        if (mPurchaseTask != null) {
            if (!mPurchaseTask.isFinished()) {
                Toast.makeText(mActivity, "Please do not click on the recharge frequently.",
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                mPurchaseTask.release();
                mPurchaseTask = null;
            }
        }

        mPurchaseTask = new PurchaseTask(product, params);
        // Runs on the shared three-thread pool, which VerifyOrderTask also uses.
        mPurchaseTask.executeOnExecutor(mThreadPool);
    }

    //校验服务器端订单
    private void verifyOrderInfo(Context context, WelvarenParameters params, VerifyOrderListener listener) {
        // Shares the pool with PurchaseTask. The calling PurchaseTask holds one thread blocked
        // while this task needs another.
        new VerifyOrderTask(context, params, listener).executeOnExecutor(mThreadPool);
    }

    //回调接口
    interface VerifyOrderListener {
        /**
         * Called on VerifyOrderTask's background thread after a successful attempt.
         */
        void onSuccess();

        /**
         * Called once, after the third failed attempt, with the last known message.
         */
        void onFail(String errMsg);
    }

    //同步等待类
    private class SyncWaiter {
        /**
         * Starts false, so a wait ended by interruption before any listener ran reads as a
         * failure.
         */
        private boolean result = false;
        private String errMsg;
        /**
         * Carries the hand-off between threads: values written before countDown are visible to the
         * thread returning from await. The result and message fields are plain fields, which is
         * why every listener sets them before counting down.
         */
        private CountDownLatch countDownLatch;

        SyncWaiter(int count) {
            this.countDownLatch = new CountDownLatch(count);
        }

        void await() throws InterruptedException {
            countDownLatch.await();
        }

        void countDown() {
            countDownLatch.countDown();
        }

        String getErrMsg() {
            return errMsg;
        }

        boolean getResult() {
            return result;
        }

        void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        void setResult(boolean result) {
            this.result = result;
        }

        @Override
        public String toString() {
            // Used only in logs; a message that was never set prints as null.
            return "result: " + result + " " + errMsg;
        }
    }
}
