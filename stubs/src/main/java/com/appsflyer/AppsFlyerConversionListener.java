// Stand-in for the AppsFlyer SDK interface com.appsflyer.AppsFlyerConversionListener, written for
// this project: hears the install's conversion data from the stand-in AppsFlyerLib.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
