package com.brareto.calligraphy.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/** The message dialog the other version's screens show for a server's "20102" answer. */
public class DialogUtil {

    public static void showMessageDialog(String message, Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
}
