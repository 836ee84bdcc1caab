/*
 * Wraps the Play billing service. startSetup binds it and stores it in mService. Each later call
 * copies mService into a local once, so a disconnect or dispose during the call cannot swap it out
 * halfway. A purchase takes two steps: launchPurchaseFlow records the request code and listener,
 * and handleActivityResult matches them, clears them and then checks the returned data. Inventory
 * queries and consumes each run on a fresh thread and post their answer through runOnMain.
 * sendPurchaseOrder reports a server's verdict on the order and hands the purchase back on
 * success, so the caller can consume it.
 */
package com.welvaren.kr.pay.google.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.welvaren.net.WelvarenNetConfig;
import com.welvaren.open.entry.WelvarenParameters;
import com.welvaren.tstore.AppUtil;
import com.welvaren.tstore.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Helper for Google Play In-app Billing (API version 3). It binds to Play's billing service, buys
 * through the buy intent (the result comes back through {@link #handleActivityResult}), lists the
 * owned purchases and consumes them. Purchase signatures are checked with {@link PurchaseVerifier}
 * against the public key given to the constructor. Asynchronous calls run on a worker thread and
 * answer their listener on the main thread; after {@link #dispose()} nothing is answered any more.
 */
public class IabHelper {
    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of errors found by this helper
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    // Keys of the billing service's answers
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * When getPurchases has more items than fit in one answer, it returns this token.
     * queryPurchases sends the token back to fetch the next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Every call to the service passes this version. startSetup's isBillingSupported check
     * confirms the service accepts it for in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * setPackage makes the bind intent explicit, which bindService requires on Android 5.0 and
     * later. It also limits binding to the Play Store package.
     */
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final String TAG = "IabHelper";

    /**
     * This field is not final because dispose sets it to null.
     */
    private Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * The async methods answer their listeners through this handler, so listeners always run on
     * the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The service connection callbacks write this field, and the worker threads in queryInventory
     * and consume read it. volatile makes each write visible to the other threads.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * dispose sets this flag, and the runnables already posted to the main handler check it before
     * they run.
     */
    private volatile boolean mDisposed = false;
    private boolean mDebugLog = false;

    // The purchase flow that waits for its activity result
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Answers sendPurchaseOrder: the server accepted the order (the purchase may now be consumed)
     * or did not.
     */
    public interface RechargeListener {
        void onRechargeFailure();

        void onRechargeSuccess(Purchase purchase);
    }

    /**
     * @param ctx any context; the application context is kept
     * @param base64PublicKey the application's Base64-encoded public key from the Play Console
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context avoids holding on to the Activity that created the
        // helper.
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds Play's billing service and checks that it supports in-app items. The listener hears
     * the outcome once: a failure when the service can't be bound or answers that billing is
     * unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // When bindService fails, the listener is answered synchronously, inside this call.
        // Otherwise it is answered later, when the connection callback runs on the main thread.
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // A disconnect only clears mService, and no listener is told. Calls made
                // afterwards fail with "not set up" while mService stays null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, the service is neither kept nor
                // reported.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The service returns a billing response code here. Any nonzero code, such as
                    // 3, is handed to the listener as the setup failure.
                    int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("In-app billing version 3 supported for " + mPackageName);
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // bindService can throw SecurityException instead of returning false. Both cases leave
        // bound false and end in the same failure answer.
        boolean bound = false;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            logError("Not allowed to bind the billing service: " + e);
        }
        if (!bound) {
            // The connection is cleared so that dispose does not try to unbind a connection that
            // was never registered.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the billing service. The helper can't be used afterwards, and pending asynchronous
     * operations no longer answer their listeners.
     */
    public void dispose() {
        logDebug("Disposing.");
        // The flag is set first, so runnables already queued on the main handler see it and drop
        // their answers.
        mDisposed = true;
        if (mServiceConn != null && mContext != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection it does not know.
                // That is caught and only logged.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                logError("Billing service was not bound: " + e);
            }
        }
        mServiceConn = null;
        mService = null;
        mContext = null;
        mPurchaseListener = null;
    }

    /**
     * Starts buying an in-app item: the buy intent is started for result with requestCode, and the
     * activity must hand its result to {@link #handleActivityResult}, which answers the listener.
     * A failure to start answers the listener at once.
     *
     * @param extraData the developer payload, returned in the purchase record
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // mService is read once into a local, so a disconnect on another thread cannot make it
        // null between the check and its use below.
        IInAppBillingService service = mService;
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "IAB helper is not set up."), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Both fields are recorded before the intent starts, so the result that comes back can
            // be matched to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            // The listener is cleared so that a later result with the same request code is not
            // taken as this flow's. The failure is reported directly instead.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the result of the purchase flow started by launchPurchaseFlow and answers its listener.
     *
     * @return false when the result is not for that flow (another request code, or no purchase
     *         waiting), so the caller may hand it on
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, while a flow with code 1001 waits, a result for 1002 returns false. After
        // the 1001 result is handled, or after dispose, mPurchaseListener is null, so even a 1001
        // result returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before any answer is given, so each flow is answered at most
        // once, even if the same result is delivered twice.
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Purchase canceled.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            logError("Purchase failed. Result code: " + resultCode);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
            return true;
        }
        if (data == null) {
            logError("Null data in IAB activity result.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // getResponseCode counts a missing code as OK. Only an explicit nonzero code in the extras
        // fails the purchase here.
        int responseCode = getResponseCode(data.getExtras());
        if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || dataSignature == null) {
            logError("BUG: either purchaseData or dataSignature is null.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                    "IAB returned null purchaseData or dataSignature"), null);
            return true;
        }
        Purchase purchase;
        try {
            // The data is parsed before verification, so the failure message can name the sku.
            // Malformed JSON is reported as a bad response, before any signature check.
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (JSONException e) {
            logError("Failed to parse purchase data.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // On a failed check the parsed purchase is still passed to the listener, together with
        // code -1003. The caller therefore sees which item was involved.
        if (!PurchaseVerifier.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            logError("Purchase signature verification FAILED for sku " + purchase.getSku());
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        logDebug("Purchase signature successfully verified.");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Lists the owned in-app purchases whose signature checks out, with their products' details,
     * on a worker thread, and answers the listener on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, and separate calls are not ordered against each other
        // or against consumeAsync.
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory();
                } catch (IabException ex) {
                    // On failure the listener receives the exception's result and a null
                    // inventory.
                    result = ex.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                // runOnMain drops the answer if dispose ran while the query was in progress.
                runOnMain(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes a purchase on a worker thread and answers the listener on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Consuming only succeeds when the service returns OK. A missing token, an
                    // unbound service or a remote failure each arrive here as an IabException
                    // result.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult finalResult = result;
                runOnMain(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the order (params as prepared by the caller) to the server's /pay/gwallet/ on a worker
     * thread. Code "0" answers onRechargeSuccess; no answer, another code or unreadable JSON answer
     * onRechargeFailure. Both run on that worker thread.
     */
    public void sendPurchaseOrder(final Context ctx, final WelvarenParameters params,
                                  final Purchase purchase, final RechargeListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // The URL is the configured API base with "/pay/gwallet/" appended, and the
                // request uses GET with the caller's params.
                String url = WelvarenNetConfig.getInstance().getApiUrl() + "/pay/gwallet/";
                String response = AppUtil.request(ctx, url, "GET", params, null);
                SdkLog.logInfo("gwallet order response:" + response);
                if (response == null) {
                    listener.onRechargeFailure();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when "code" is missing, so a response without
                    // a code also ends in onRechargeFailure.
                    if ("0".equals(json.getString("code"))) {
                        listener.onRechargeSuccess(purchase);
                    } else {
                        listener.onRechargeFailure();
                    }
                } catch (JSONException e) {
                    listener.onRechargeFailure();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** Text for a billing response code or a code of this helper. */
    static String getResponseDesc(int code) {
        // The answer combines the number with a label, for example 7 gives "7:Item Already Owned"
        // and -1003 gives "-1003:Purchase signature verification failed". A code not listed gives
        // "<code>:Unknown".
        String desc;
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: desc = "OK"; break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED: desc = "User Canceled"; break;
            case 2: desc = "Service Unavailable"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: desc = "Billing Unavailable"; break;
            case 4: desc = "Item Unavailable"; break;
            case 5: desc = "Developer Error"; break;
            case 6: desc = "Error"; break;
            case 7: desc = "Item Already Owned"; break;
            case 8: desc = "Item Not Owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: desc = "Remote exception"; break;
            case IABHELPER_BAD_RESPONSE: desc = "Bad response received"; break;
            case IABHELPER_VERIFICATION_FAILED: desc = "Purchase signature verification failed"; break;
            case IABHELPER_SEND_INTENT_FAILED: desc = "Send intent failed"; break;
            case IABHELPER_USER_CANCELLED: desc = "User cancelled"; break;
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: desc = "Unknown purchase response"; break;
            case IABHELPER_MISSING_TOKEN: desc = "Missing token"; break;
            default: desc = "Unknown"; break;
        }
        return code + ":" + desc;
    }

    /**
     * Owned purchases are read first because the list of skus whose details are requested is built
     * from them. A failure in either step throws with that step's response code.
     */
    private Inventory queryInventory() throws IabException {
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
        }
        try {
            Inventory inv = new Inventory();
            int r = queryPurchases(service, inv);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            r = querySkuDetails(service, inv);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying prices of items).");
            }
            return inv;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    // A purchase whose signature does not check out is left out of the inventory.
    private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        // The loop starts with a null token and fetches one page per pass. It stops when the
        // service returns no token or an empty one. For example, a first page with token T
        // triggers a second call with T, and that page's missing token ends the loop.
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("getPurchases() failed: " + getResponseDesc(response));
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The service's own response code can be OK while these lists are missing. That case
            // is reported as a bad response, not as success.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || purchaseDataList == null || signatureList == null) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // Each data string is paired with the signature at the same index of the other
                // list.
                if (PurchaseVerifier.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                } else {
                    logError("Purchase signature verification FAILED. Not adding item: " + purchaseData);
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    // Details are asked for the products of the owned purchases.
    private int querySkuDetails(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
        // With no owned purchases, no details are asked for, and an empty inventory counts as a
        // success.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // A missing list counts as a failure even when the code is OK or absent. For example, code
        // 0 with no list returns -1002, while code 6 is returned as 6.
        if (responseList == null) {
            int response = getResponseCode(skuDetails);
            logDebug("getSkuDetails() failed: " + getResponseDesc(response));
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String thisResponse : responseList) {
            inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, thisResponse));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private void consume(Purchase purchase) throws IabException {
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up.");
        }
        // A purchase without a token cannot be consumed, so it fails with -1007 before the service
        // is called.
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku());
            int response = service.consumePurchase(API_VERSION, mPackageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    // A missing response code means OK; the code may come as an int or a long.
    private int getResponseCode(Bundle b) {
        // A null bundle is treated the same as a bundle without a code, which means OK.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if (o instanceof Long) {
            // A Long is cast to int, which keeps only its low 32 bits.
            return (int) ((Long) o).longValue();
        }
        logError("Unexpected type for response code: " + o.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Every async answer passes through here. The disposed check runs on the main thread just
     * before the listener is called.
     */
    private void runOnMain(final Runnable r) {
        mMainHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }

    /**
     * Debug messages appear only after enableDebugLogging(true), while logError always writes.
     */
    private void logDebug(String msg) {
        if (mDebugLog) SdkLog.logInfoWithTag(TAG, msg);
    }

    private void logError(String msg) {
        SdkLog.logErrorWithTag(TAG, "In-app billing error: " + msg);
    }
}
