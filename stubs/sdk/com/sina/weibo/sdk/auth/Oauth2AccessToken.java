// Local stand-in for the Weibo SDK 4.x class of this name (the 4.x SDK is not served by any
// registry). Sign-in and sharing are services of the Weibo app and servers, which are not rebuilt:
// this stand-in never signs in or shares. Only the members the app calls.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {

    private String token = "";
    private String uid = "";
    private long expiresTime;

    public Oauth2AccessToken() {
    }

    public Oauth2AccessToken(String token, String uid, long expiresTime) {
        this.token = token;
        this.uid = uid;
        this.expiresTime = expiresTime;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    /** A token is valid when it is non-empty and not expired. */
    public boolean isSessionValid() {
        return token != null && !token.isEmpty() && (expiresTime == 0 || expiresTime > System.currentTimeMillis());
    }
}
