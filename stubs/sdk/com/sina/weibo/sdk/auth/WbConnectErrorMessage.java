// Local stand-in for the Weibo SDK 4.x class of this name (the 4.x SDK is not served by any
// registry). Sign-in and sharing are services of the Weibo app and servers, which are not rebuilt:
// this stand-in never signs in or shares. Only the members the app calls.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {

    private final String errorCode;
    private final String errorMessage;

    public WbConnectErrorMessage(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
