/*
 * Stand-in for the ONE store IAP SDK's PurchaseClient (API v5). No ONE store app is reached: the
 * client connects at once, billing is supported while the user is signed in to the store app
 * (always, unless a test signs the user out; then RESULT_NEED_LOGIN until the login flow signs the
 * user in), and nothing is owned. Purchase and login flows open PurchaseActivity for result, as
 * the SDK opens its own screen; the caller passes the result Intent back to
 * handlePurchaseData/handleLoginData, which answer the flow's listener. Without the
 * test-only cashier hook the purchase screen answers that the user cancelled; with it, the hook's
 * purchase is bought and owned until consumed. Other answers come on the main thread.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class PurchaseClient {

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchases, String continuationToken);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface LoginFlowListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    /** Makes the purchase record and signs it; set only by tests. */
    interface Cashier {
        String purchase(String productId, String productName, String productType, String developerPayload,
                        String gameUserId);

        String sign(String purchaseData);
    }

    /** Null: nobody pays. */
    static Cashier cashier;

    /** Purchases bought and not yet consumed. */
    static final List<PurchaseData> owned = new CopyOnWriteArrayList<>();

    /** Whether the user is signed in to the store app; only tests sign the user out. */
    static volatile boolean signedIn = true;

    /** Clients connected and not yet terminated, as the store app sees them. */
    static final Set<PurchaseClient> open = new CopyOnWriteArraySet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private PurchaseFlowListener purchaseListener;
    private LoginFlowListener loginListener;

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    public void connect(final ServiceConnectionListener listener) {
        mainHandler.post(() -> {
            connected = true;
            open.add(this);
            listener.onConnected();
        });
    }

    public void terminate() {
        connected = false;
        open.remove(this);
        purchaseListener = null;
        loginListener = null;
    }

    /** The stand-in store app is always installed and current: there is nothing to open. */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        mainHandler.post(() -> {
            if (!connected) {
                listener.onErrorRemoteException();
            } else if (!signedIn) {
                listener.onError(IapResult.RESULT_NEED_LOGIN);
            } else {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        mainHandler.post(() -> {
            List<PurchaseData> list = IapEnum.ProductType.IN_APP.getType().equals(productType)
                    ? new ArrayList<>(owned) : new ArrayList<PurchaseData>();
            listener.onSuccess(list, null);
        });
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        mainHandler.post(() -> {
            for (PurchaseData p : owned) {
                if (p.b().equals(purchaseData.b()) && owned.remove(p)) {
                    listener.onSuccess(purchaseData);
                    return;
                }
            }
            listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String devPayload,
                                        String gameUserId, boolean promotionApplicable,
                                        PurchaseFlowListener listener) {
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class)
                .putExtra(PurchaseActivity.EXTRA_REQUEST, PurchaseActivity.REQUEST_PURCHASE)
                .putExtra(PurchaseActivity.EXTRA_PRODUCT_ID, productId)
                .putExtra(PurchaseActivity.EXTRA_PRODUCT_NAME, productName)
                .putExtra(PurchaseActivity.EXTRA_PRODUCT_TYPE, productType)
                .putExtra(PurchaseActivity.EXTRA_PAYLOAD, devPayload)
                .putExtra(PurchaseActivity.EXTRA_GAME_USER_ID, gameUserId), requestCode);
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginListener = listener;
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class)
                .putExtra(PurchaseActivity.EXTRA_REQUEST, PurchaseActivity.REQUEST_LOGIN), requestCode);
    }

    /** Answers the pending purchase flow from the screen's result; false when none is pending. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) {
            return false;
        }
        IapResult result = resultOf(data);
        String json = data == null ? null : data.getStringExtra(PurchaseActivity.EXTRA_PURCHASE_DATA);
        if (result == IapResult.RESULT_OK && json != null) {
            try {
                listener.onSuccess(new PurchaseData(json, data.getStringExtra(PurchaseActivity.EXTRA_SIGNATURE)));
                return true;
            } catch (JSONException e) {
                result = IapResult.RESULT_USER_CANCELED;
            }
        }
        listener.onError(result == IapResult.RESULT_OK ? IapResult.RESULT_USER_CANCELED : result);
        return true;
    }

    /** Answers the pending login flow from the screen's result; false when none is pending. */
    public boolean handleLoginData(Intent data) {
        LoginFlowListener listener = loginListener;
        loginListener = null;
        if (listener == null) {
            return false;
        }
        if (resultOf(data) == IapResult.RESULT_OK) {
            listener.onSuccess();
        } else {
            listener.onError(resultOf(data));
        }
        return true;
    }

    /** A missing result (no Intent, or no code in it) is a cancelled flow. */
    private static IapResult resultOf(Intent data) {
        return data == null ? IapResult.RESULT_USER_CANCELED
                : IapResult.of(data.getIntExtra(PurchaseActivity.EXTRA_RESULT, IapResult.RESULT_USER_CANCELED.getCode()));
    }
}
