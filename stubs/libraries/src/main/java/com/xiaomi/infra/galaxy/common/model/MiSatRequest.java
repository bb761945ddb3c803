/* Stand-in for the cloud-table SDK's sign-in request (a sign-in service, not rebuilt). */
package com.xiaomi.infra.galaxy.common.model;

public class MiSatRequest {
    private String mAppId;
    private String mOauthAppId;
    private String mOauthProvider;
    private String mAccessToken;
    private String mMacKey;

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setOauthAppId(String oauthAppId) {
        mOauthAppId = oauthAppId;
    }

    public void setOauthProvider(String oauthProvider) {
        mOauthProvider = oauthProvider;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setMacKey(String macKey) {
        mMacKey = macKey;
    }
}
