/*
 * Builds a rounded, translucent black box holding a spinner and a line of text. It wraps the box
 * in a title-less Dialog with a transparent window, so only the box shows. show and hide are
 * guarded, so they can be called repeatedly, and ChangeDlgMsg changes the message while the dialog
 * is up.
 */
package com.brareto.calligraphy.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal progress dialog (spinner + message), built in code.
 */
public class Loading {

    private final Context context;
    private final Dialog dialog;
    private final TextView message;

    public Loading(Context context, String msg, boolean cancelable) {
        this.context = context;
        int pad = dp(context, 16);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        // An alpha of 0xCC is 204/255, about 80% opaque black.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dp(context, 8));
        box.setBackgroundDrawable(bg);

        ProgressBar bar = new ProgressBar(context);
        box.addView(bar, new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)));

        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setPadding(pad, 0, 0, 0);
        box.addView(message);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(cancelable);
        // Touches outside never dismiss the dialog; the back key dismisses it only when cancelable
        // is true.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // Without a transparent window background, the default dialog frame would show around
            // the rounded box.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        ChangeDlgMsg(msg);
    }

    public void show() {
        // Showing a dialog over a finishing activity can raise a window error, so the call is
        // skipped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // Repeated show calls leave a single dialog on screen.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hide() {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            // the window is already gone with its activity
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void ChangeDlgMsg(String msg) {
        message.setText(msg);
        // A null or empty message hides the text view, so the box shrinks to just the spinner.
        message.setVisibility(msg == null || msg.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel: 15 dp at density 1.5 is 22.5, and adding 0.5 then
        // truncating gives 23.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
