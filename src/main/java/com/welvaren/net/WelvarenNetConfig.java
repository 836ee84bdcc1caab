/*
 * Holds the server base URLs used by the SDK's requests. updateUrls computes all three from
 * CustomConfig, the debug flag and the domain. It must run before the getters, which return null
 * until then.
 */
package com.welvaren.net;

import android.text.TextUtils;

import com.welvaren.tstore.SdkLog;
import com.welvaren.kr.custom.CustomConfig;

/**
 * 网络请求中配置的域名等参数
 * 
 */
public class WelvarenNetConfig {

    /**
     * Default domain, replaced inside updateUrls when CustomConfig supplies a non-empty domain
     * name.
     */
    private String domain = "sdk-platform.example";

    private String apiUrl;
    private String dpdcsUrl;
    private String mobileUrl;

    public static WelvarenNetConfig getInstance() {
        return Singleton.INSTANCE.getWelvarenNetConfig();
    }

    private enum Singleton {
        INSTANCE;

        private WelvarenNetConfig welvarenNetConfig;

        Singleton() {
            this.welvarenNetConfig = new WelvarenNetConfig();
        }

        public WelvarenNetConfig getWelvarenNetConfig() {
            return welvarenNetConfig;
        }
    }

    private void loadCustomDomain() {
        if (!TextUtils.isEmpty(CustomConfig.getInstance().getDomainName())) {
            domain = CustomConfig.getInstance().getDomainName();
        }
    }

    public void updateUrls() {
        loadCustomDomain();
        if (!TextUtils.isEmpty(CustomConfig.getInstance().getServerUrl())) {
            apiUrl = CustomConfig.getInstance().getServerUrl();
            dpdcsUrl = apiUrl + "/";
            mobileUrl = apiUrl + "/";
        } else if (SdkLog.isDebugEnabled()) {
            apiUrl = "https://apimobile-demo." + domain;
            dpdcsUrl = "http://dpdcs.demo." + domain + "/";
            mobileUrl = "http://m.demo." + domain + "/";
        } else {
            apiUrl = "https://apimobile." + domain;
            dpdcsUrl = "https://dpdcs." + domain + "/";
            mobileUrl = "https://m." + domain + "/";
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getDpdcsUrl() {
        return dpdcsUrl;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

}
