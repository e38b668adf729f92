/*
 * Builds GET, form POST, multipart upload and download requests and runs them asynchronously on
 * one shared client. Errors while building a request are caught and reported through the callback
 * instead of thrown. Every success or failure reaches the caller through post, which runs it on
 * the main looper. Text responses go through enqueueString. Downloads stream the body to a file in
 * saveFile and post progress as the whole percentage changes. Each response is closed in a finally
 * block once it has been handled.
 */
package com.brareto.calligraphy.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP helper on one shared OkHttpClient. Every callback is delivered on the main thread.
 */
public class OkhttpUtil {

    /**
     * One client for all calls, so connections and threads are shared; connects wait up to 30 s,
     * and reads and writes up to 60 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * Created lazily by post under the class lock, then reused.
     */
    private static Handler handler;

    public static void okHttpPost(String url, CallBackUtil.CallBackString callBack) {
        // A null map gives an empty form body, still sent as a POST.
        okHttpPost(url, null, callBack);
    }

    /** POST as a form (application/x-www-form-urlencoded). */
    public static void okHttpPost(String url, Map<String, String> paramsMap, CallBackUtil.CallBackString callBack) {
        Request request;
        try {
            // Request.Builder throws on a malformed URL; the catch turns that into onFailure on
            // the main thread with a null Call.
            request = new Request.Builder().url(url).post(formBody(paramsMap)).build();
        } catch (RuntimeException e) {
            deliverFailure(callBack, null, e);
            return;
        }
        enqueueString(request, callBack);
    }

    /** GET with the params as query parameters. */
    public static void okHttpGet(String url, Map<String, String> paramsMap, CallBackUtil.CallBackString callBack) {
        Request request;
        try {
            // HttpUrl.parse returns null rather than throwing on a bad URL, so the null is turned
            // into an exception to reach the same failure path.
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) {
                throw new IllegalArgumentException("bad url: " + url);
            }
            HttpUrl.Builder builder = parsed.newBuilder();
            if (paramsMap != null) {
                for (Map.Entry<String, String> e : paramsMap.entrySet()) {
                    // addQueryParameter percent-encodes each name and value.
                    builder.addQueryParameter(e.getKey(), e.getValue());
                }
            }
            request = new Request.Builder().url(builder.build()).get().build();
        } catch (RuntimeException e) {
            deliverFailure(callBack, null, e);
            return;
        }
        enqueueString(request, callBack);
    }

    /** Multipart POST: the params as form parts plus the file under fileKey; fileType is e.g. "image". */
    public static void okHttpUploadFile(String url, File file, String fileKey, String fileType,
                                        Map<String, String> paramsMap, CallBackUtil.CallBackString callBack) {
        Request request;
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (paramsMap != null) {
                for (Map.Entry<String, String> e : paramsMap.entrySet()) {
                    // Null values are sent as empty strings, as in formBody.
                    builder.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
            // The type is guessed from the file name; for example, "a.png" gives "image/png",
            // which is kept when fileType is "image".
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null || (fileType != null && !type.startsWith(fileType + "/"))) {
                type = (fileType == null || fileType.isEmpty()) ? "application/octet-stream"
                        : fileType.contains("/") ? fileType : fileType + "/*";
            }
            builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(type), file));
            request = new Request.Builder().url(url).post(builder.build()).build();
        } catch (RuntimeException e) {
            deliverFailure(callBack, null, e);
            return;
        }
        enqueueString(request, callBack);
    }

    /** GET download into the callback's destFileDir + destFileName. */
    public static void okHttpDownloadFile(String url, CallBackUtil.CallBackFile callBack) {
        okHttpDownloadFile(url, null, callBack);
    }

    /** Download: a form POST when params are given, a GET otherwise. */
    public static void okHttpDownloadFile(String url, Map<String, String> paramsMap, final CallBackUtil.CallBackFile callBack) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (paramsMap != null) {
                // Without params the builder stays a GET.
                builder.post(formBody(paramsMap));
            }
            request = builder.build();
        } catch (RuntimeException e) {
            deliverFailure(callBack, null, e);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callBack, call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                // saveFile runs on OkHttp's worker thread, so the file is written off the main
                // thread; only the callbacks are posted.
                try {
                    final File file = saveFile(response, callBack);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(file);
                        }
                    });
                } catch (Exception e) {
                    deliverFailure(callBack, call, e);
                } finally {
                    // Closed whether saving succeeded or failed, which releases the connection.
                    response.close();
                }
            }
        });
    }

    private static File saveFile(Response response, final CallBackUtil.CallBackFile callBack) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
        File dir = new File(callBack.destFileDir);
        // exists is checked again after a failed mkdirs, since the folder may have been created in
        // between.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, callBack.destFileName);
        ResponseBody body = response.body();
        if (body == null) {
            throw new IOException("empty body");
        }
        // contentLength is -1 when unknown; then total is not positive and no progress is
        // reported.
        final long total = body.contentLength();
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // Example: 40,000 of 80,000 bytes gives 50.0. A post is made only when the
                    // integer percent changes, so a download posts at most 101 progress calls.
                    final float progress = done * 100f / total;
                    if ((int) progress != lastPercent) {
                        lastPercent = (int) progress;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onProgress(progress, total);
                            }
                        });
                    }
                }
            }
            out.flush();
        } finally {
            // The file stream is closed before the body stream, even when reading throws.
            out.close();
            in.close();
        }
        return file;
    }

    private static void enqueueString(Request request, final CallBackUtil.CallBackString callBack) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callBack, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Non-2xx statuses become an IOException such as "HTTP 404", so they reach
                    // onFailure just like network errors.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    // string() reads the whole body into memory; a null body becomes an empty
                    // string.
                    final String text = body == null ? "" : body.string();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onResponse(text);
                        }
                    });
                } catch (Exception e) {
                    deliverFailure(callBack, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static RequestBody formBody(Map<String, String> paramsMap) {
        FormBody.Builder builder = new FormBody.Builder();
        if (paramsMap != null) {
            for (Map.Entry<String, String> e : paramsMap.entrySet()) {
                builder.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return builder.build();
    }

    /**
     * call is null when the request could not be built.
     */
    private static void deliverFailure(final CallBackUtil<?> callBack, final Call call, final Exception e) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(call, e);
            }
        });
    }

    /**
     * synchronized because OkHttp worker threads may call post at the same time while the handler
     * is created on first use.
     */
    private static synchronized void post(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }
}
