/*
 * Supplies the AppsFlyer uid as a device id and answers synchronously on the caller's thread.
 */
package com.welvaren.data.source;

import android.content.Context;
import android.text.TextUtils;

import com.welvaren.data.DataConfig;
import com.welvaren.data.KrDataCenter;
import com.welvaren.kr.analytics.AppsFlyerTracker;
import com.welvaren.open.entry.SsjjHaiWaiParam;

public class AfuidSource extends DidSource {
    /**
     * Stays null if fetch fails before the lookup; otherwise it holds whatever the lookup
     * returned.
     */
    private String afuid;


    @Override
    public String getType() {
        return DataConfig.DidType.AFUID.value();
    }

    @Override
    public void prepare(Context context) {

    }

    @Override
    public void fetch(Context context, KrDataCenter.Callback callback) {
        try{
            // Throws ClassNotFoundException when the AppsFlyer library is absent, which the catch
            // turns into a failure report.
            Class.forName("com.appsflyer.AppsFlyerLib");
            afuid=AppsFlyerTracker.getAppsFlyerUid(context);
            if (TextUtils.isEmpty(afuid)) {
                this.fail("get Afuid failed",callback);
            } else {
                SsjjHaiWaiParam param = new SsjjHaiWaiParam();
                param.put("kr_did_type", this.getType());
                param.put("kr_did", afuid);
                // On success the param carries the uid and its type key, and getDid returns the
                // same value afterwards.
                callback.onCallback(1,"get afuid suc",param);
            }
        }catch (Exception e){
            e.printStackTrace();
            this.fail("get Afuid failed,don't have af lib",callback);
        }
    }

    @Override
    public String getDid() {
        return afuid;
    }
}
