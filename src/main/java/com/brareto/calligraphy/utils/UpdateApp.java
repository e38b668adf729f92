/*
 * Checks the server for a newer app version and, depending on the reply, shows an update prompt,
 * downloads the installer under a progress dialog and opens the system package installer. The
 * constructor posts an encrypted JSON request. Its callback calls alertUpdate, which calls
 * upDateProgress when the user accepts. That starts downloadApk, whose success callback calls apk.
 * The dialogs and progress views sit in static fields, so each new dialog replaces the stored
 * references, and the download callbacks read whatever views the latest upDateProgress call
 * stored.
 */
package com.brareto.calligraphy.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.MyApplication;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApp {
    /**
     * Held statically so the button listeners built in alertUpdate can dismiss the dialog they
     * belong to; each alertUpdate call overwrites it.
     */
    private static AlertDialog upDateDialog;
    private static AlertDialog upDateProgress;
    /**
     * These views are assigned only when upDateProgress runs with isUpdate "1". The retry button
     * and downloadApk's callbacks read them, so they must be set before any download starts.
     */
    private static ProgressBar progress_update;
    private static TextView txt_isupdate;
    private static LinearLayout ll_rePro;
    private static TextView btn_canclePro;
    private static TextView btn_rePro;

    public UpdateApp(final Activity context) {

        // Creates the Download directory under SdCardTool.getPath() before checking; the result of
        // mkdirs is not checked.
        File file = new File(SdCardTool.getPath() + File.separator + "Download" + "/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // A JSONException here only skips the remaining fields, and the request is still sent with
        // whatever was put.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> okParams = new HashMap<>();
        // The whole JSON body is encrypted with DESUtil and sent as one form field named json.
        okParams.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.checkVersion, okParams, new CallBackUtil.CallBackString() {
            // Network failures are ignored, so no dialog appears and the app carries on.
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                // An empty body is ignored, and the reply is acted on only when rspcode equals
                // "0000"; any other code shows nothing.
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.optString("rspcode").equals("0000")) {
                            String verifyResult = object.optString("verifyResult");
                            String verifyMsg = object.optString("verifyMsg");
                            String newestVersionId = object.optString("newestVersionId");
                            String newestVersion = object.optString("newestVersion");
                            String updateContent = object.optString("updateContent");
                            // unavailable maps to a forced update ("1") and notnewest to an
                            // optional one ("0"). For example, verifyResult "notnewest" with
                            // newestVersionId 2.1 shows a cancellable prompt titled V2.1.
                            if (verifyResult.equals("unavailable") || verifyResult.equals("notnewest")) {
                                if (verifyResult.equals("unavailable")) {
                                    alertUpdate(context, updateContent, "1", newestVersionId);
                                } else {
                                    alertUpdate(context, updateContent, "0", newestVersionId);
                                }
                            } else {
                                // Any other verifyResult, including an empty one, opens the
                                // progress layout with isUpdate "0", which wires no buttons and
                                // starts no download.
                                upDateProgress(context, "0", "");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * isForceUpdate "1" hides the skip button and its divider and makes the dialog
     * non-cancellable, leaving update as the only choice.
     */
    public static void alertUpdate(final Activity context, String updateContent, final String isForceUpdate, String version) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.pop_update, null);
        ((TextView) view.findViewById(R.id.txt_new_version)).setText("V" + version);
        ((TextView) view.findViewById(R.id.txt_updatecon)).setText(updateContent);
        TextView btn_noupdate = (TextView) view.findViewById(R.id.btn_noupdate);
        btn_noupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upDateDialog.dismiss();
            }
        });
        final View line_update = view.findViewById(R.id.line_update);
        TextView btn_update = (TextView) view.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upDateDialog.dismiss();
                // Passes the force flag on so the progress dialog's cancel button exits the app
                // for a forced update.
                upDateProgress(context, "1", isForceUpdate);
            }
        });
        builder.setView(view);
        upDateDialog = builder.create();
        upDateDialog.show();
        // Visibility and cancelability are changed after show(), on the dialog that already
        // exists.
        if (isForceUpdate.equals("1")) {
            btn_noupdate.setVisibility(View.GONE);
            line_update.setVisibility(View.GONE);
            upDateDialog.setCancelable(false);
        }
    }

    /**
     * With isUpdate "1" this binds the progress views into the static fields, wires cancel and
     * retry, and starts downloadApk after show(); with any other value only the bare layout is
     * shown.
     */
    public static void upDateProgress(final Activity context, String isUpdate, final String isForceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.pop_update_pro, null);
        if (isUpdate.equals("1")) {
            txt_isupdate = (TextView) view.findViewById(R.id.txt_isupdate);
            txt_isupdate.setText("正在更新");
            ll_rePro = (LinearLayout) view.findViewById(R.id.ll_rePro);
            btn_canclePro = (TextView) view.findViewById(R.id.btn_canclePro);
            // For a forced update the cancel button dismisses and then calls MyApplication.exit(),
            // so the user cannot stay on the old version; otherwise it only dismisses.
            if (isForceUpdate.equals("1")) {
                btn_canclePro.setText("退出");
                btn_canclePro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upDateProgress.dismiss();
                        MyApplication.exit();
                    }
                });
            } else {
                btn_canclePro.setText("取消");
                btn_canclePro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upDateProgress.dismiss();
                    }
                });
            }
            btn_rePro = (TextView) view.findViewById(R.id.btn_rePro);
            // Retry restores the in-progress state that onFailure undid (text, visible bar, hidden
            // retry row) and downloads again.
            btn_rePro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    txt_isupdate.setText("正在更新");
                    progress_update.setVisibility(View.VISIBLE);
                    ll_rePro.setVisibility(View.GONE);
                    downloadApk(context);
                }
            });
            // The maximum of 100 matches the int cast applied to progress in onProgress.
            progress_update = (ProgressBar) view.findViewById(R.id.progress_update);
            progress_update.setVisibility(View.VISIBLE);
            progress_update.setMax(100);
        }
        builder.setView(view);
        upDateProgress = builder.create();
        upDateProgress.show();
        // Made non-cancellable so back cannot close it mid-download; the download starts only
        // after the static views above are assigned.
        if (isUpdate.equals("1")) {
            upDateProgress.setCancelable(false);
            downloadApk(context);
        }
    }

    //下载完成，进行安装
    private static void apk(Activity context, File file) {
        Uri uri;
        Intent intent = new Intent();
        // NEW_TASK lets the installer activity start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            uri = FileProvider.getUriForFile(context, "com.brareto.calligraphy.fileprovider", file);
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private static void downloadApk(final Activity context) {
        // Before each download an existing Download directory is passed to SdCardTool.delete with
        // false; the file is then written there as Calligraphy.apk.
        String filePath = SdCardTool.getPath() + File.separator + "Download" + File.separator;
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            SdCardTool.delete(filePath, false);
        }
        // Fetches UrlUtils.downloadApk, the property-configurable address, not downloadAPK.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downloadApk, new CallBackUtil.CallBackFile(filePath, "Calligraphy.apk") {
            @Override
            public void onFailure(Call call, Exception e) {
                // On failure the bar is hidden and the cancel/retry row shown; this is the state
                // the retry button reverses.
                txt_isupdate.setText("更新失败");
                progress_update.setVisibility(View.GONE);
                ll_rePro.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(float progress, long total) {
                super.onProgress(progress, total);
                Log.d("progress----", progress + " ** " + total);
                // The float is truncated, so 42.7 becomes 42 on the 0 to 100 bar.
                progress_update.setProgress((int) progress);
            }

            @Override
            public void onResponse(File response) {
                txt_isupdate.setText("下载完成");
                // Closes the progress dialog and hands the downloaded file to apk() to launch the
                // installer.
                upDateProgress.dismiss();
                apk(context, response);
                Log.d("response----", response + "");
            }
        });
    }
}
