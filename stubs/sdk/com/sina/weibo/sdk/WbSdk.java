// Local stand-in for the Weibo SDK 4.x class of this name (the 4.x SDK is not served by any
// registry). Sign-in and sharing are services of the Weibo app and servers, which are not rebuilt:
// this stand-in never signs in or shares. Only the members the app calls.
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    /** The package of the Weibo app, which sign-in and sharing go through. */
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    /** Nothing to set up: no sign-in or share service is reached. */
    public static void install(Context context, AuthInfo info) {
    }

    /**
     * Whether the Weibo app (package com.sina.weibo) is installed: the same test the app makes
     * before it offers Weibo sign-in or sharing ("请先安装最新版微博应用" otherwise).
     */
    public static boolean isWbInstall(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
