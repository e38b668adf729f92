package com.brareto.calligraphy.okhttp;

import java.io.File;

import okhttp3.Call;

/**
 * Callbacks of {@link OkhttpUtil}; every method is called on the main thread.
 */
public abstract class CallBackUtil<T> {

    public abstract void onFailure(Call call, Exception e);

    public abstract void onResponse(T response);

    /** The response body as text. */
    public static abstract class CallBackString extends CallBackUtil<String> {
    }

    /** Saves the response body to destFileDir + destFileName and hands back that file. */
    public static abstract class CallBackFile extends CallBackUtil<File> {
        final String destFileDir;
        final String destFileName;

        public CallBackFile(String destFileDir, String destFileName) {
            this.destFileDir = destFileDir;
            this.destFileName = destFileName;
        }

        /** progress 0-100; total = body length in bytes. */
        public void onProgress(float progress, long total) {
        }
    }
}
