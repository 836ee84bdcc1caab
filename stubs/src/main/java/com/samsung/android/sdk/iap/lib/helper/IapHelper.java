/*
 * Stand-in for the Samsung IAP SDK's IapHelper. No Galaxy Store is reached and nothing is owned:
 * startPayment opens PaymentActivity, the payment screen, which answers the payment listener; without
 * the test-only cashier hook the user cancels (error code 1, no purchase); with it, the purchase is
 * the one the hook makes, owned until consumed. An item still owned can't be bought again: the
 * screen answers error -1002 until it is consumed. Owned-list and consume answers come on the main
 * thread.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IapHelper {

    static final int ERROR_NONE = 0;
    static final int PAYMENT_IS_CANCELED = 1;
    static final int ERROR_COMMON = -1002;
    static final int CONSUME_NOT_OWNED = 1;

    /** Makes the purchase record (JSON, see PurchaseVo) of a paid item; set only by tests. */
    interface Cashier {
        String purchase(String itemId, String passThroughParam);
    }

    /** Null: nobody pays. */
    static Cashier cashier;

    /** Purchases bought and not yet consumed. */
    static final List<PurchaseVo> owned = new CopyOnWriteArrayList<>();

    /** Payments whose screen has not answered yet, by request id. */
    static final Map<String, OnPaymentListener> pending = new ConcurrentHashMap<>();

    private static IapHelper instance;
    private static int requests = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        instance.context = context;
        return instance;
    }

    /** The stand-in answers alike in test and production mode. */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                                OnPaymentListener listener) {
        String reqId;
        synchronized (IapHelper.class) {
            reqId = "payment_" + (++requests);
        }
        pending.put(reqId, listener);
        Intent screen = new Intent(context, PaymentActivity.class)
                .putExtra(PaymentActivity.EXTRA_REQ_ID, reqId)
                .putExtra(PaymentActivity.EXTRA_ITEM_ID, itemId)
                .putExtra(PaymentActivity.EXTRA_PASS_THROUGH, passThroughParam);
        if (!(context instanceof Activity)) {
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(screen);
        return true;
    }

    /** purchaseIds: one id or several separated by commas. */
    public void consumePurchasedItems(final String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        mainHandler.post(() -> {
            ArrayList<ConsumeVo> results = new ArrayList<>();
            for (String id : purchaseIds.split(",")) {
                int status = CONSUME_NOT_OWNED;
                for (PurchaseVo p : owned) {
                    if (p.getPurchaseId().equals(id.trim()) && owned.remove(p)) {
                        status = ERROR_NONE;
                    }
                }
                results.add(new ConsumeVo(id.trim(), status));
            }
            listener.onConsumePurchasedItems(new ErrorVo(ERROR_NONE, ""), results);
        });
    }

    public boolean getOwnedList(String productType, final OnGetOwnedListListener listener) {
        mainHandler.post(() -> {
            ArrayList<OwnedProductVo> list = new ArrayList<>();
            for (PurchaseVo p : owned) {
                try {
                    list.add(new OwnedProductVo(p.dump()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            listener.onGetOwnedProducts(new ErrorVo(ERROR_NONE, ""), list);
        });
        return true;
    }

    /** Payments still on their screen are no longer answered. */
    public void dispose() {
        pending.clear();
    }
}
