package com.brareto.calligraphy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages to the user. Safe to call from any thread; a null context is ignored.
 */
public class ToastBox {

    public static void setMessage(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void setMessageLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    /** Network failure. */
    public static void fail(Context context) {
        show(context, "网络连接失败，请检查网络", Toast.LENGTH_SHORT);
    }

    /** Empty or unreadable reply. */
    public static void setDataFail(Context context) {
        show(context, "数据获取失败，请稍后重试", Toast.LENGTH_SHORT);
    }

    /** Empty or unreadable reply for the named data, e.g. "推荐". */
    public static void setDataFail(Context context, String what) {
        show(context, "获取" + (what == null ? "" : what) + "数据失败，请稍后重试", Toast.LENGTH_SHORT);
    }

    /** No data, e.g. what = "收藏" -> "暂无收藏数据". */
    public static void nullData(Context context, String what) {
        show(context, "暂无" + (what == null ? "" : what) + "数据", Toast.LENGTH_SHORT);
    }

    private static void show(Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, msg, duration).show();
                }
            });
        }
    }
}
