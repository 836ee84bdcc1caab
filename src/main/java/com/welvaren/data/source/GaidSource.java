/*
 * Supplies the Google advertising id as a device id. fetch runs on a new thread, checks that
 * Google Play services is installed, loads the id through AdvertisingIdClient, stores it for
 * getDid and reports through reportResult. reportResult adds the id and type key to the param only
 * when the id is non-empty.
 */
package com.welvaren.data.source;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.welvaren.data.DataConfig;
import com.welvaren.data.KrDataCenter;
import com.welvaren.tstore.SdkLog;
import com.welvaren.open.LangHelper;
import com.welvaren.open.entry.SsjjHaiWaiParam;

import java.io.IOException;

public class GaidSource extends DidSource {
    private String advertisingId;

    /**
     * The callback must be non-null here; fetch only reaches this call after checking it.
     */
    private void reportResult(String advertisingId,int errNo,String msg,KrDataCenter.Callback callback){
        SsjjHaiWaiParam param = new SsjjHaiWaiParam();
        if (advertisingId != null && !TextUtils.isEmpty(advertisingId)) {
            param.put("kr_did", advertisingId);
            param.put("kr_did_type", this.getType());
        }
        callback.onCallback(errNo,msg,param);
    }

    @Override
    public String getType() {
        return DataConfig.DidType.GAID.value();
    }

    @Override
    public void prepare(Context context) {

    }

    @Override
    public void fetch(final Context context, final KrDataCenter.Callback callback) {
      // AdvertisingIdClient.getAdvertisingIdInfo must not be called on the main thread, so the
      // lookup runs on its own thread and the callback arrives there.
      new Thread(new Runnable() {
              @Override
              public void run() {
                  String advertisingId = "";
                  try {
                      // With a null callback nothing is fetched and advertisingId keeps its value.
                      if (callback != null) {
                          // A missing Play services package throws NameNotFoundException, which
                          // the catch reports as -1 with no id.
                          PackageInfo pi = context.getPackageManager().getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
                          if (pi != null) {
                              advertisingId = loadAdvertisingId(context);
                              GaidSource.this.advertisingId=advertisingId;
                              GaidSource.this.reportResult(advertisingId,1,"Suc",callback);
                          } else {
                              SdkLog.logDebug("ssjjSdkLog", "Ooooops, not intalled google play services !");
                              GaidSource.this.reportResult("",-1," not intalled google play services !",callback);
                          }
                      }
                  } catch (Exception e) {
                      SdkLog.logDebug("ssjjSdkLog", LangHelper.getString("gp_not_install") + e.getMessage());
                      // The local id is still empty unless loading finished, so the param usually
                      // carries no id.
                      GaidSource.this.reportResult(advertisingId,-1," not intalled google play services !",callback);
                  }
              }
          }
      ).start();
    }

    @Override
    public String getDid() {
        return advertisingId;
    }

    public String loadAdvertisingId(Context context) throws GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException, IOException, ClassNotFoundException {
        // Fails with ClassNotFoundException when the ads identifier library is absent, before any
        // call into it.
        Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // getId can return null, in which case reportResult sends no id keys.
        String id = adInfo.getId();
        SdkLog.logDebug("ssjjSdkLog", "AdvertisingId = " + id);
        return id;
    }
}
