// Local stand-in for the Weibo SDK 4.x class of this name (the 4.x SDK is not served by any
// registry). Sign-in and sharing are services of the Weibo app and servers, which are not rebuilt:
// this stand-in never signs in or shares. Only the members the app calls.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Sharing never happens: shareMessage reports onWbShareFail (on the main thread) to the activity
 * when it is a WbShareCallback, as the Weibo app would report a share it could not make.
 * doResultIntent only answers an intent that carries a Weibo result code (extra
 * "_weibo_resp_errcode": 0 success, 1 cancel, 2 fail), which nothing here produces.
 */
public class WbShareHandler {

    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (activity instanceof WbShareCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((WbShareCallback) activity).onWbShareFail();
                }
            });
        }
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra("_weibo_resp_errcode")) {
            return;
        }
        switch (intent.getIntExtra("_weibo_resp_errcode", 2)) {
            case 0:
                callback.onWbShareSuccess();
                break;
            case 1:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
