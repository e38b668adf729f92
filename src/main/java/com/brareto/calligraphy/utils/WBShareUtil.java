/*
 * Starts Weibo single sign-on as soon as it is constructed. On a valid token it stores the token
 * with AccessTokenKeeper and shows a toast; cancellation and failure only show toasts.
 */
package com.brareto.calligraphy.utils;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WBShareUtil {

    private Activity activity;
    private Oauth2AccessToken mAccessToken;
    private SsoHandler mSsoHandler;

    public WBShareUtil(Activity activity) {
        this.activity = activity;

        // Authorization begins immediately in the constructor, using the given activity as host.
        mSsoHandler = new SsoHandler(activity);
        mSsoHandler.authorizeClientSso(new SelfWbAuthListener());
    }

    /*
     * 微博认证授权回调类。
     * 授权成功后保存 Token 并提示。
     */
    private class SelfWbAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // The token is assigned and saved on the UI thread; a token whose session is not valid
            // is neither saved nor reported.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAccessToken = token;
                    if (mAccessToken.isSessionValid()) {
                        // 保存 Token
                        AccessTokenKeeper.writeAccessToken(activity, mAccessToken);
                        ToastBox.setMessage(activity, "授权成功");
                    }
                }
            });
        }

        @Override
        public void cancel() {
            ToastBox.setMessage(activity, "取消授权");
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            ToastBox.setMessage(activity, "授权失败");
        }
    }
}
