// Local stand-in for the Weibo SDK 4.x class of this name (the 4.x SDK is not served by any
// registry). Sign-in and sharing are services of the Weibo app and servers, which are not rebuilt:
// this stand-in never signs in or shares. Only the members the app calls.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/** Sign-in always ends in onFailure (on the main thread): there is no Weibo service here. */
public class SsoHandler {

    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        fail(listener);
    }

    public void authorizeClientSso(WbAuthListener listener) {
        fail(listener);
    }

    /** Nothing was started, so no activity result belongs to this handler. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private void fail(final WbAuthListener listener) {
        if (listener == null) {
            return;
        }
        final String message = WbSdk.isWbInstall(activity)
                ? "Weibo sign-in is not available (no Weibo service)"
                : "请先安装最新版微博应用 (Weibo app not installed)";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(new WbConnectErrorMessage("-1", message));
            }
        });
    }
}
