/*
 * Adapts the FN SDK adapter calls to the Welvaren SDK for a Korean release. It routes
 * initialization, login, account switching, payment, logging, lifecycle events and exit through
 * the single Welvaren instance. init must run first: it records the activity, sets the language
 * and store, and initializes Welvaren, and later calls such as logEnterGame and
 * showPlatformExitDialog reuse that stored activity. Login and switch results become an SsjjFNUser
 * through toUser and are cached both here and in SsjjKrUser. Payment splits a pipe-separated
 * product id and sends the piece for the configured store (Google, ONE store or Samsung) down the
 * matching purchase path.
 */
package com.lanvelor.fnsdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.lanvelor.fnsdk.core.LogUtil;
import com.lanvelor.fnsdk.core.RefUtil;
import com.lanvelor.fnsdk.core.SsjjFNAdapter;
import com.lanvelor.fnsdk.core.SsjjFNException;
import com.lanvelor.fnsdk.core.SsjjFNListener;
import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.SsjjFNParams;
import com.lanvelor.fnsdk.core.SsjjFNSplashManager;
import com.lanvelor.fnsdk.core.SsjjFNUtility;
import com.lanvelor.fnsdk.core.UpdateUtil;
import com.lanvelor.fnsdk.core.entity.SsjjFNProduct;
import com.lanvelor.fnsdk.core.entity.SsjjFNTag;
import com.lanvelor.fnsdk.core.entity.SsjjFNUser;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNExitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNInitListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNOrderListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNPayListener;
import com.lanvelor.fnsdk.core.listener.SsjjFNUserListener;
import com.lanvelor.fnsdk.core.log2.FNLog2Manager;
import com.lanvelor.fnsdk.lang.SsjjFNLang;
import com.welvaren.tstore.DialogError;
import com.welvaren.open.LangHelper;
import com.welvaren.open.Welvaren;
import com.welvaren.open.Welvaren.payType;
import com.welvaren.open.WelvarenException;
import com.welvaren.open.callback.SsjjHaiWaiListener;
import com.welvaren.open.callback.SsjjPurchaseCallBack;
import com.welvaren.open.callback.WelvarenDialogListener;
import com.welvaren.open.entry.SsjjProduct;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class FNAdapterKorea extends SsjjFNAdapter {
    /**
     * Compared with FNConfigKorea.region in init; only an exact match switches Welvaren to its
     * Korea region.
     */
    private final String REGION_KOREA = "korea";
    // productId = googleSku|oneStoreMarketItemId|oneStoreAdminItemId|samsungItemId (a regex for split)
    private static final String PRODUCT_ID_SEPARATOR = "\\|";
    /**
     * Activity kept from the latest init, login or payment. logEnterGame and
     * showPlatformExitDialog use it, so it is null until one of those has run.
     */
    private Activity mActivity;
    /**
     * Last order id from the FN server, stored as the order id, an underscore, then the user id.
     * All three payment paths share it, and it starts empty.
     */
    private String mFNSDKOrderId = "";
    private SsjjFNUserListener mUserListener;

    /**
     * Set by login, by switch or by a non-blank logLoginFinish. It has no initializer, so it is
     * null before any of those and is passed to the log calls as is.
     */
    private String mUid;
    /**
     * Taken from the username in the login bundle; only login and switch set it, and the role logs
     * pass it on to Welvaren.
     */
    private String mUserName;

    /**
     * These role and server fields start empty. Each log call that receives a matching value
     * overwrites them, so later log calls report the most recent role.
     */
    private String mServerId = "";
    private String mServerName = "";

    private String mRoleId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";

    /**
     * Static store choice passed to Welvaren init. init maps the configured name onto it, and pay
     * reassigns it through getPayType before it picks a purchase path.
     */
    public static payType payType_2 = payType.TYPE_PAY_GOOGLE;

    /**
     * Copies the Korea game id, platform id and tag into the shared FNConfig, so code that reads
     * FNConfig, such as the fnpid and fngid in toUser, sees the Korea values.
     */
    FNAdapterKorea() {
        FNConfig.fn_gameId = FNConfigKorea.fn_gameId;
        FNConfig.fn_platformId = FNConfigKorea.fn_platformId;
        FNConfig.fn_platformTag = FNConfigKorea.fn_platformTag;
    }

    @Override
    public boolean isSurportFunc(String funcId) {
        // Whether the test dialog is offered depends on a file on external storage, which is
        // checked on every query.
        if (SsjjFNTag.FUNC_showBBS.equals(funcId)) {
            return isShowBBS();
        }

        // Both build modes report the same two functions as supported; any other id gets whatever
        // isIn returns for that list.
        if (FNConfigKorea.isTest) {
            return isIn(funcId, new String[]{SsjjFNTag.FUNC_switchUser, SsjjFNTag.FUNC_showPlatformExitDialog});
        } else {
            return isIn(funcId, new String[]{SsjjFNTag.FUNC_switchUser, SsjjFNTag.FUNC_showPlatformExitDialog});
        }
    }

    @Override
    public boolean invoke(Activity activity, String funcId, SsjjFNParams params, SsjjFNListener listener) {
        // Only the permission-result id is claimed as handled, and nothing else is done for it;
        // every other id returns false.
        if (TextUtils.equals("onRequestPermissionsResult", funcId)) {
            return true;
        }
        return false;
    }

    @Override
    public void init(final Activity activity, final SsjjFNInitListener listener) {
        // All setup runs on the UI thread, so init returns before Welvaren is ready and the
        // listener is called later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;

                // Language and splash are set before Welvaren is put in debug or release mode and
                // before it is initialized.
                SsjjFNLang.setLang(SsjjFNLangKR.class);
                SsjjFNSplashManager.showSplash(activity);

                if (FNConfigKorea.isTest) {
                    Welvaren.debug();
                } else {
                    Welvaren.release();
                }

                // The custom config and the region are applied before Welvaren init below, so they
                // are in place when init runs.
                initCustomConfig(activity);
                if (TextUtils.equals(REGION_KOREA, FNConfigKorea.region)) {
                    Welvaren.setRegionAsKorea();
                }

                // The callback must be registered before init so that it receives the SDK's init
                // result. The returned flag tells whether that callback will report the outcome.
                boolean initListenerSet = setKrSdkInitListener(activity, listener);

                // An unknown name leaves payType_2 at its previous value, which is Google if
                // nothing has changed it.
                if (TextUtils.equals(FNConfigKorea.payType, "google")) {
                    payType_2 = payType.TYPE_PAY_GOOGLE;
                } else if (TextUtils.equals(FNConfigKorea.payType, "oneStore")) {
                    payType_2 = payType.TYPE_PAY_TSTORE;
                } else if (TextUtils.equals(FNConfigKorea.payType, "samsung")) {
                    payType_2 = payType.TYPE_PAY_SAMSUNG;
                }

                // Client id, client key, store, platform id and Google public key all come from
                // FNConfigKorea.
                Welvaren.getInstance().init(activity, FNConfigKorea.clientId, FNConfigKorea.clientKey,
                        payType_2, FNConfigKorea.platformId, FNConfigKorea.googlepublicKey);

                // Without setInitListener no callback comes, so app-open is logged and success is
                // reported right away. With the callback set, it does both instead, so each
                // outcome is reported once.
                if (!initListenerSet) {
                    SsjjFNLogManager.getInstance().logAppOpen(activity);

                    if (listener != null) {
                        listener.onSucceed();
                    }
                }
            }
        });
    }

    /**
     * Passes the configured domain name to Welvaren as the only entry in its custom config map.
     */
    private void initCustomConfig(Context context) {
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("domainName", FNConfigKorea.domainName);
        Welvaren.getInstance().initCustomConfig(context, config);
    }

    /**
     * Registers the init callback by reflection so this class also works with SDK builds that lack
     * setInitListener. Returns true only when both the lookup and the invoke succeed. Any
     * exception, such as NoSuchMethodException, is dropped and yields false, and init then reports
     * success itself.
     */
    private boolean setKrSdkInitListener(final Activity activity, final SsjjFNInitListener listener) {
        boolean rlt = false;
        try {
            Welvaren sdkInstance = Welvaren.getInstance();
            Method setInitListener = sdkInstance.getClass().getMethod("setInitListener", SsjjHaiWaiListener.class);
            setInitListener.invoke(sdkInstance, new SsjjHaiWaiListener() {
                //回调
                @Override
                public void onCallback(int errorCode, String jsonData) {
                    // Error code zero means success. On success and on failure alike, app-open is
                    // logged before the listener is told.
                    if (errorCode == 0) {
                        LogUtil.i("初始化韩国sdk成功，result：" + jsonData);

                        // getString throws when a key is missing, so one absent field skips every
                        // putExtData below. The exception is only printed, and success is still
                        // reported.
                        try {
                            JSONObject json = new JSONObject(jsonData);
                            String gaid = json.getString("gaid"); //广告id
                            String afuid = json.getString("afuid");
                            String did = json.getString("did");//设备唯一id
                            String version = json.getString("version");//sdk 版本号
                            //取得id存放到相应的地方去
                            FNLog2Manager.getInstance().putExtData("did", did);
                            FNLog2Manager.getInstance().putExtData("rawlog2", gaid);
                            FNLog2Manager.getInstance().putExtData("rawlog3", afuid);
                            FNLog2Manager.getInstance().putExtData("sdkver", version);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SsjjFNLogManager.getInstance().logAppOpen(activity);

                        if (listener != null) {
                            listener.onSucceed();
                        }

                    } else {
                        // Failure reports a fixed message; neither the error code nor jsonData is
                        // passed on.
                        String msg = "初始化失败...";
                        LogUtil.e(msg);

                        SsjjFNLogManager.getInstance().logAppOpen(activity);

                        if (listener != null) {
                            listener.onFailed(msg);
                        }
                    }
                }
            });
            rlt = true;
        } catch (Exception ex) {
        }
        return rlt;
    }

    @Override
    public void setUserListener(SsjjFNUserListener listener) {
        // Replaces any earlier listener. While none is set, login, switch and logout results are
        // dropped without notice.
        mUserListener = listener;
    }


    @Override
    public void login(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The FN before-login log and the Welvaren before-login log are both sent before
                // the authorize dialog opens.
                SsjjFNLogManager.getInstance().logBeforeLogin();

                mActivity = activity;
                Welvaren.getInstance().activityBeforeLoginLog();
                Welvaren.getInstance().authorize(activity, new WelvarenDialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        // The bundle becomes an SsjjFNUser. Its uid and name are cached here and
                        // in SsjjKrUser so that later log calls use the logged-in account.
                        SsjjFNUser user = toUser(values);

                        mUid = user.uid;
                        mUserName = user.name;

                        SsjjKrUser.uid = user.uid;
                        SsjjKrUser.username = user.name;

                        if (mUserListener != null)
                            mUserListener.onLoginSucceed(user);
                    }

                    @Override
                    public void onError(DialogError e) {
                        // Dialog errors and SDK exceptions both report a login failure, with
                        // different prefixes so the message shows which case occurred.
                        if (mUserListener != null)
                            mUserListener.onLoginFailed("login error： " + e.toString());
                    }

                    @Override
                    public void onWelvarenException(WelvarenException e) {
                        if (mUserListener != null)
                            mUserListener.onLoginFailed("login exception： " + e.toString());
                    }

                    @Override
                    public void onCancel() {
                        if (mUserListener != null)
                            mUserListener.onLoginCancel();
                    }
                });
            }
        });
    }

    @Override
    public void switchUser(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Handles results like login does, but success is reported through onSwitchUser
                // and failures carry a switch prefix. Cancel is still reported as a login cancel.
                WelvarenDialogListener listener = new WelvarenDialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        SsjjFNUser user = toUser(values);
                        mUid = user.uid;
                        mUserName = user.name;

                        SsjjKrUser.uid = user.uid;
                        SsjjKrUser.username = user.name;

                        if (mUserListener != null)
                            mUserListener.onSwitchUser(user);
                    }

                    @Override
                    public void onError(DialogError e) {
                        if (mUserListener != null)
                            mUserListener.onLoginFailed("switch error： " + e.toString());
                    }

                    @Override
                    public void onWelvarenException(WelvarenException e) {
                        // 获取Login报错信息
                        if (mUserListener != null)
                            mUserListener.onLoginFailed("switch exception： " + e.toString());
                    }

                    @Override
                    public void onCancel() {
                        if (mUserListener != null)
                            mUserListener.onLoginCancel();
                    }
                };

                // An SDK that has switchUser gets it called by reflection, so this code also loads
                // against builds without that method. Older SDKs fall back to clearing local data
                // and authorizing again.
                if (isNewKrSdk()) {
                    if (activity != null) {
                        Object ins = RefUtil.invokeStatic("com.welvaren.open.Welvaren", "getInstance",
                                new Class[0], new Object[0]);

                        RefUtil.invoke(ins, "switchUser",
                                new Class[]{Activity.class, WelvarenDialogListener.class},
                                new Object[]{activity, listener});
                    }
                } else {
                    switchUserOld(activity, listener);
                }
            }
        });
    }

    /**
     * Detects the newer SDK by looking up switchUser(Activity, WelvarenDialogListener) on the
     * Welvaren class. A missing class or method is caught and logged, and the result is false.
     */
    private boolean isNewKrSdk() {
        boolean res = false;
        try {
            Class<?> SsjjClass = Class.forName("com.welvaren.open.Welvaren");
            SsjjClass.getMethod("switchUser", Activity.class, WelvarenDialogListener.class);
            res = true;
        } catch (Exception e) {
            LogUtil.i("3.50 以下 Kr sdk");
        }
        return res;
    }

    /**
     * Clearing local data first drops the saved login, so authorize shows the login flow instead
     * of reusing the current account.
     */
    private void switchUserOld(Activity activity, WelvarenDialogListener listener) {
        Welvaren.getInstance().cleanLocalData();
        Welvaren.getInstance().authorize(activity, listener);
    }

    /**
     * Each key falls back to an empty string when absent, so a sparse bundle yields a user with an
     * empty uid and name rather than nulls. For example, suid "42" and username "abc" give uid
     * "42", name "abc", and an ext JSON holding both plus the session fields and FNConfig's
     * platform and game ids.
     */
    private SsjjFNUser toUser(Bundle values) {
        String targetServerId = values.getString("targetServerId", "");
        String access_token = values.getString("access_token", "");
        String suid = values.getString("suid", "");
        String name = values.getString("username", "");
        String autoStr = values.getString("autoStr", "");
        String timestamp = values.getString("timestamp", "");
        String signStr = values.getString("signStr", "");
        String suidSignStr = values.getString("suidSignStr", "");
        String randstatus = values.getString("randstatus", "");
        String bindstatus = values.getString("bindstatus", "");
        String expires_in = values.getString("expires_in", "");
        String didauth = values.getString("didauth", "");
        String fromRegister = values.getString("fromRegister", "");//是否需要注册
        JSONObject json = new JSONObject();
        try {
            json.put("suid", suid);
            json.put("username", name);
            json.put("timestamp", timestamp);
            json.put("signStr", signStr);
            json.put("suidSignStr", suidSignStr);
            json.put("targetServerId", targetServerId);
            json.put("access_token", access_token);
            json.put("fromRegister", fromRegister);
            json.put("fnpid", FNConfig.fn_platformId);
            json.put("fngid", FNConfig.fn_gameId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SsjjFNUser user = new SsjjFNUser();
        user.uid = suid;
        user.name = name;
        user.ext = json.toString();
        return user;
    }

    @Override
    public void pay(final Activity activity, final SsjjFNProduct productInfo, final SsjjFNPayListener listener) {

        // The store is read again from config on every payment, overwriting the value chosen in
        // init.
        payType_2 = getPayType();
        if (payType_2 == payType.TYPE_PAY_GOOGLE) {
            //启用GoogleStore
            startGoogleStorePay(activity, productInfo, listener);
        } else if (payType_2 == payType.TYPE_PAY_TSTORE) {
            startOneStorePay(activity, productInfo, listener);
        } else if (payType_2 == payType.TYPE_PAY_SAMSUNG) {
            startSamsungPay(activity, productInfo, listener);
        }
    }

    /**
     * Maps the configured store name to a payType, falling back to Google for unknown names.
     * FNConfigKorea.payType must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    private payType getPayType() {
        payType rlt = payType.TYPE_PAY_GOOGLE;
        switch (FNConfigKorea.payType) {
            case "google":
                rlt = payType.TYPE_PAY_GOOGLE;
                break;
            case "oneStore":
                rlt = payType.TYPE_PAY_TSTORE;
                break;
            case "samsung":
                rlt = payType.TYPE_PAY_SAMSUNG;
                break;
            default:
                rlt = payType.TYPE_PAY_GOOGLE;
        }
        return rlt;
    }

    private void startSamsungPay(final Activity activity, final SsjjFNProduct productInfo, final SsjjFNPayListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                // Unless the FN server is used, the game's callbackInfo passes through unchanged.
                String callbackInfo = productInfo.callbackInfo;
                // getOrderId reports through the listener, which stores the returned order id
                // joined to the user id.
                if (FNConfigKorea.needAccessFNServer) {
                    SsjjFNLogManager.getInstance().getOrderId(productInfo.uid, productInfo.serverId, productInfo.price, productInfo.callbackInfo, new SsjjFNOrderListener() {
                        @Override
                        public void onCompleted(Bundle values) {
                            // For example, order id "9" for uid "7" is stored as "9_7".
                            mFNSDKOrderId = values.getString("orderId") + "_" + productInfo.uid;
                        }

                        @Override
                        public void onException(SsjjFNException e) {
                            // An order error only goes to the debug log, and the payment continues
                            // with whatever mFNSDKOrderId holds.
                            Log.d("", e.getMessage());
                        }
                    });
                    // Reads mFNSDKOrderId as it stands when this line runs, then appends SSJJ and
                    // the original info. With a stored "9_7" and info "x", the result is
                    // "9_7SSJJx".
                    callbackInfo = mFNSDKOrderId + "SSJJ" + productInfo.callbackInfo;
                }
                // The price must be an integer string. "6.99" or null throws
                // NumberFormatException, which is printed, and the price stays 0.
                int tradeMoney = 0;

                try {
                    tradeMoney = Integer.valueOf(productInfo.price);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // split drops trailing empty strings. So "g|m|a|s" yields four pieces and Samsung
                // uses "s", while "g|m|a|" yields three and fails with a productId error.
                String[] ids = productInfo.productId.split(PRODUCT_ID_SEPARATOR);
                if (ids.length > 3) {
                    String marketItemId = ids[3];
                    LogUtil.i("Market item id: " + marketItemId);
                    //付费商品对象
                    SsjjProduct info = new SsjjProduct();
                    info.setMarketItemID(marketItemId);
                    info.setPrice(tradeMoney);
                    //商户自定义透传字段
                    info.setExtraMsg(callbackInfo);
                    //是否赠送礼物
                    info.setGift(false);
                    info.setTargetUserId("");
                    info.setServerID(productInfo.serverId);
                    info.setRoleId(productInfo.roleId);
                    // Purchase outcomes map one to one onto the pay listener, which may be null.
                    SsjjPurchaseCallBack purchaseCallBack = new SsjjPurchaseCallBack() {
                        @Override
                        public void onPurchaseSuccess() {
                            if (listener != null) {
                                listener.onSucceed();
                            }
                        }

                        @Override
                        public void onPurchaseFailure(String e) {
                            if (listener != null) {
                                listener.onFailed(e);
                            }
                        }

                        @Override
                        public void onPurchaseCancel() {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    };
                    info.setPurchaseCallBack(purchaseCallBack);
                    //购买接口调用
                    Welvaren.getInstance().purchase(activity, info);
                } else {
                    if (listener != null) {
                        listener.onFailed("productId error!");
                    }
                }
            }
        });
    }

    /**
     * Same order-id and price handling as the Samsung path. This path uses the first piece and
     * needs at least three: "sku|m|a" passes, while "sku" alone or "|m|a" fails with a productId
     * error.
     */
    private void startGoogleStorePay(final Activity activity, final SsjjFNProduct productInfo, final SsjjFNPayListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                String callbackInfo = productInfo.callbackInfo;
                if (FNConfigKorea.needAccessFNServer) {
                    SsjjFNLogManager.getInstance().getOrderId(productInfo.uid, productInfo.serverId, productInfo.price, productInfo.callbackInfo, new SsjjFNOrderListener() {
                        @Override
                        public void onCompleted(Bundle values) {
                            mFNSDKOrderId = values.getString("orderId") + "_" + productInfo.uid;
                        }

                        @Override
                        public void onException(SsjjFNException e) {
                            Log.d("", e.getMessage());
                        }
                    });
                    callbackInfo = mFNSDKOrderId + "SSJJ" + productInfo.callbackInfo;
                }
                int tradeMoney = 0;

                try {
                    tradeMoney = Integer.valueOf(productInfo.price);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                String[] ids = productInfo.productId.split(PRODUCT_ID_SEPARATOR);
                if (ids != null && ids.length >= 3 && !TextUtils.isEmpty(ids[0])) {
                    String productId = ids[0];
                    //付费商品对象
                    SsjjProduct info = new SsjjProduct();
                    //googlewallet购买可用
                    info.setMarketItemID(productId);
                    info.setPrice(tradeMoney);
                    info.setServerID(productInfo.serverId);
                    info.setRoleId(productInfo.roleId);
                    // Here the possibly prefixed callbackInfo goes through setCallbackInfo, while
                    // the ONE store and Samsung paths put it in the extra message.
                    info.setCallbackInfo(callbackInfo);
                    //是否赠送礼物
                    info.setGift(false);
                    info.setTargetUserId("");
                    //googlewallet购买需要密钥参数
                    info.setGooglePublicKey(FNConfigKorea.googlepublicKey);
                    Welvaren.getInstance().purchaseByGoogleWallet(activity, info);
                } else {
                    if (listener != null) {
                        listener.onFailed("productId error!");
                    }
                }
            }
        });
    }

    /**
     * Same order-id and price handling as the Samsung path. The second piece is the market item id
     * and the third the admin item id, and both must be non-empty; "g|m1|a1" gives m1 and a1.
     */
    private void startOneStorePay(final Activity activity, final SsjjFNProduct productInfo, final SsjjFNPayListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                String callbackInfo = productInfo.callbackInfo;
                if (FNConfigKorea.needAccessFNServer) {
                    SsjjFNLogManager.getInstance().getOrderId(productInfo.uid, productInfo.serverId, productInfo.price, productInfo.callbackInfo, new SsjjFNOrderListener() {
                        @Override
                        public void onCompleted(Bundle values) {
                            mFNSDKOrderId = values.getString("orderId") + "_" + productInfo.uid;
                        }

                        @Override
                        public void onException(SsjjFNException e) {
                            Log.d("", e.getMessage());
                        }
                    });
                    callbackInfo = mFNSDKOrderId + "SSJJ" + productInfo.callbackInfo;
                }
                int tradeMoney = 0;

                try {
                    tradeMoney = Integer.valueOf(productInfo.price);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                String[] ids = productInfo.productId.split(PRODUCT_ID_SEPARATOR);
                if (ids.length >= 3 && !TextUtils.isEmpty(ids[1]) && !TextUtils.isEmpty(ids[2])) {
                    String marketItemId = ids[1];
                    String adminItemId = ids[2];
                    LogUtil.i("Market item id: " + marketItemId);
                    LogUtil.i("Admin item id: " + adminItemId);
                    //付费商品对象
                    SsjjProduct info = new SsjjProduct();
                    //oneStore购买可用
                    info.setAdminItemID(adminItemId);
                    info.setMarketAppID(FNConfigKorea.oneStoreAppId);
                    info.setMarketItemID(marketItemId);
                    info.setPrice(tradeMoney);
                    //商户自定义透传字段
                    info.setExtraMsg(callbackInfo);
                    //是否赠送礼物
                    info.setGift(false);
                    info.setTargetUserId("");
                    info.setServerID(productInfo.serverId);
                    info.setRoleId(productInfo.roleId);
                    // The flag selects Welvaren's newer ONE store flow, which also receives the
                    // public key below; otherwise no key is set.
                    info.setUseNewWay(FNConfigKorea.isUseNewSdk);
                    if (FNConfigKorea.isUseNewSdk) {
                        //如果是新版本，则设置公钥信息
                        info.setOneStorePublicKey(FNConfigKorea.oneStorePubliKey);
                    }
                    SsjjPurchaseCallBack purchaseCallBack = new SsjjPurchaseCallBack() {
                        @Override
                        public void onPurchaseSuccess() {
                            if (listener != null) {
                                listener.onSucceed();
                            }
                        }

                        @Override
                        public void onPurchaseFailure(String e) {
                            if (listener != null) {
                                listener.onFailed(e);
                            }
                        }

                        @Override
                        public void onPurchaseCancel() {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    };
                    info.setPurchaseCallBack(purchaseCallBack);
                    //购买接口调用
                    Welvaren.getInstance().purchase(activity, info);
                } else {
                    if (listener != null) {
                        listener.onFailed("productId error!");
                    }
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        // The base logout runs first, then the Welvaren session is cleared and the listener is
        // told.
        super.logout(activity);
        // Clears the saved login, so the next login asks again.
        Welvaren.getInstance().cleanLocalData();

        if (mUserListener != null) {
            mUserListener.onLogout();
        }
    }


    @Override
    public void logLoginFinish(String uid) {
        // A blank id, such as null or "  ", keeps the cached uid, but the raw value is still sent
        // to the log manager.
        if (uid != null && uid.trim().length() > 0) {
            mUid = uid;

            SsjjKrUser.uid = uid;
        }

        SsjjFNLogManager.getInstance().logLoginFinish(uid);
    }

    @Override
    public void logSelectServer(String roleLevel, String roleName, String serverId) {
        // Caches the role level, name and server for later Welvaren logs. Only the FN log manager
        // is called here, with the cached uid.
        mRoleLevel = roleLevel;
        mRoleName = roleName;
        mServerId = serverId;

        SsjjFNLogManager.getInstance().logSelectServer(roleLevel, mUid, roleName, serverId);
    }

    @Override
    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        mRoleId = roleId;
        mRoleName = roleName;
        mServerId = serverId;
        mServerName = serverName;

        // Welvaren gets the role id just cached, plus the user name and uid from login, which are
        // null if no login has happened.
        SsjjFNLogManager.getInstance().logCreateRole(roleName, mUid, serverId);
        Welvaren.getInstance().createRoleLog(roleName, mRoleId, mUserName, mUid, serverId);
    }

    @Override
    public void logRoleLevel(String roleLevel, String serverId) {
        // Role id and name come from the latest logCreateRole or logEnterGame, and are empty if
        // neither has run.
        mRoleLevel = roleLevel;
        mServerId = serverId;

        SsjjFNLogManager.getInstance().logRoleLevel(roleLevel, mUid, serverId);
        Welvaren.getInstance().roleLevelLog(mRoleLevel, mRoleId, mRoleName, mUserName, mUid, serverId);
    }

    @Override
    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        mRoleId = roleId;
        mRoleName = roleName;
        mRoleLevel = roleLevel;
        mServerId = serverId;
        mServerName = serverName;

        // Uses the activity saved by init, login or pay, since none is passed in.
        Welvaren.getInstance().enterGame(mActivity, roleId, roleName, serverId);
    }

    @Override
    public void exit(SsjjFNExitListener listener) {
        // Clears the shared user record and releases Welvaren before reporting completion; the
        // listener is called synchronously.
        SsjjKrUser.uid = "";
        SsjjKrUser.username = "";
        Welvaren.getInstance().onDestroy();
        if (listener != null) {
            listener.onCompleted();
        }
    }

    @Override
    public void onStart() {
        // Each lifecycle callback runs the base class first, then forwards to Welvaren with the
        // same arguments, if any.
        super.onStart();

        Welvaren.getInstance().onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Welvaren.getInstance().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Welvaren.getInstance().onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Welvaren.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Welvaren.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showBBS(Activity activity) {
        // Shows the test dialog only when the demo base dialog class can be loaded. Otherwise the
        // ClassNotFoundException is printed and nothing is shown.
        super.showBBS(activity);
        try {
            Class.forName("com.lanvelor.fnsdk.demo.FNBaseTestDialog");

            FNTestDialog dialog = new FNTestDialog(activity);
            dialog.show();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a file exists at the external storage root joined with the path from
     * SsjjFNUtility.dd. Any exception is printed and gives false.
     */
    private boolean isShowBBS() {
        String sdRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        boolean rlt = false;
        try {
            File file1 = new File(sdRootPath + SsjjFNUtility.dd(""));
            rlt = file1.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    @Override
    public void showPlatformExitDialog(final SsjjFNExitDialogListener listener) {
        // Depends on mActivity from an earlier init, login or pay. The dialog text comes from
        // LangHelper strings.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = UpdateUtil.getAlertDialogBuilder(mActivity);
                final AlertDialog alert_dialog = builder.create();
                alert_dialog.setMessage(LangHelper.getString("exit_text_hint"));
                // The exit button dismisses the dialog and calls onExit; the back button dismisses
                // it and calls onCancel. Dismissing does not fire the cancel listener, so each
                // path reports once.
                alert_dialog.setButton(AlertDialog.BUTTON_POSITIVE, LangHelper.getString("exit_btn_exit"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onExit();
                                }
                            }
                        });
                alert_dialog.setButton(AlertDialog.BUTTON_NEGATIVE, LangHelper.getString("exit_btn_back"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onCancel();
                                }
                            }
                        });
                // The back key or a touch outside cancels the dialog, which is also reported as
                // onCancel.
                alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
                alert_dialog.setCancelable(true);
                alert_dialog.setCanceledOnTouchOutside(true);
                alert_dialog.show();
            }
        });
    }
}
