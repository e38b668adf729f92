/*
 * Splash screen that runs a fixed startup chain: storage, then phone-state, then location
 * permissions, each step moving on only once its permission is held or granted. After the last
 * step it calls getCode to fetch a security key when none is stored under calligraphy_newkey.
 * Otherwise it goes straight to start(), which opens MainActivity after a two-second delay. A
 * denied permission shows a dialog whose positive button restarts the chain from storage. A failed
 * key fetch shows a retry dialog that repeats getCode until it succeeds.
 */
package com.brareto.calligraphy.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class BootPageActivity extends BaseActivity {

    private Context context;
    private Loading loading;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_bootpage);
        // A launcher MAIN intent arriving at a task that already has another root means the app is
        // running; finishing here returns the user to it instead of restarting the startup chain.
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }
        // Created once and reused by every getCode call, which sets its message before showing it.
        loading = new Loading(context,"",false);
        setPermissions();
    }

    /**
     * Sends terminal type, IMEI and version name, encrypted by DESUtil, as the "json" form field.
     * A non-empty reply stores its "key" under calligraphy_newkey and goes on to start(). An empty
     * reply, a reply that is not JSON or lacks "key", or a network failure shows the retry dialog.
     */
    private void getCode() {
        loading.ChangeDlgMsg("安全码获取中...");
        loading.show();
        JSONObject json = new JSONObject();
        try {
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole JSON string is DES-encrypted and sent as one form field; a JSONException above
        // would leave fields out, but the request is still sent.
        params.put("json", DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getSecretCode, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, final Exception e) {
                loading.hide();
                alertCode();
            }

            @Override
            public void onResponse(final String response) {
                loading.hide();
                // An empty body skips parsing; both this branch and a parse failure end in
                // alertCode.
                if (response.length()>0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Preference.SetPreference(context,"calligraphy_newkey",jsonObject.getString("key"));
                        start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        alertCode();
                    }
                } else {
                    alertCode();
                }

            }
        });



    }

    /**
     * Retry dialog with no cancel button and setCancelable(false), so the only way forward is
     * another getCode call.
     */
    private void alertCode() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(false);
        builder.setTitle("安全码获取失败，请检查网络后重试")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getCode();
                    }
                })
                .create().show();
    }


    /**
     * First link of the permission chain. Below API 23 permissions are granted at install, so each
     * link skips the request and calls the next one directly. On 23+ a missing
     * WRITE_EXTERNAL_STORAGE asks for the storage pair and INTERNET under code 1001.
     */
    private void setPermissions() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                // Only grantResults[0], the write permission, is checked in the 1001 result; the
                // other results don't decide anything.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET}, 1001);
            } else {
                setPermissionsPhone();
            }
        } else {
           setPermissionsPhone();
        }
    }


    /**
     * Second link: READ_PHONE_STATE under code 1002, requested before getCode, which sends the
     * IMEI from SystemUtils.getIMEI.
     */
    private void setPermissionsPhone() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE}, 1002);
            } else {
                setPermissionsLocation();
            }
        } else {
            setPermissionsLocation();
        }
    }

    /**
     * Last link: location under code 1003, then the key check. An empty calligraphy_newkey means
     * no key has been fetched yet, so getCode runs; otherwise start() runs at once.
     */
    private void setPermissionsLocation() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 1003);
            } else {
                if (Preference.GetPreference(this,"calligraphy_newkey").length()==0) {
                    getCode();
                } else {
                    start();
                }
            }
        } else {
            if (Preference.GetPreference(this,"calligraphy_newkey").length()==0) {
                getCode();
            } else {
                start();
            }
        }
    }

    /**
     * Routes each request code to the next link, so the chain resumes after the user answers the
     * system dialog. An empty grantResults, as when the request is interrupted, counts as a denial
     * and shows alert().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1001:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPermissionsPhone();
                } else {
                   alert();
                }
                break;

            case 1002:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPermissionsLocation();
                } else {
                    alert();
                }
                break;

            case 1003:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same key check as the granted path in setPermissionsLocation.
                    if (Preference.GetPreference(this,"calligraphy_newkey").length()==0) {
                        getCode();
                    } else {
                        start();
                    }
                } else {
                   alert();
                }
                break;

        }
    }

    /**
     * Permission dialog: 设置 starts the chain over from setPermissions, so every permission is
     * checked again, while 取消 calls MyApplication.exit.
     */
    private void alert() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setCancelable(false);
        builder.setTitle("本应用需要打开相应权限才能正常运行")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setPermissions();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        IntentClass.closeintent(context,BootPageActivity.class);
                        MyApplication.exit();
                    }
                }).create().show();
    }

    /*
    * 延迟进入主界面2秒
    * */
    private void start() {
        // Total 2000 ms with a 1000 ms tick; onTick does nothing, so only onFinish matters and
        // MainActivity opens about two seconds after start().
        final CountDownTimer timer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // IntentClass.mainintent runs first, then an explicit Intent starts MainActivity
                // with a fade transition before this screen is finished.
                IntentClass.mainintent(context,MainActivity.class);
                Intent intent = new Intent();
                intent.setClass(context,MainActivity.class);
                startActivity(intent);
                // Build.VERSION.SDK holds the API level as a string, so it is parsed to compare
                // with ECLAIR (level 5).
                if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
                    overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                }
                IntentClass.closeintent(context,BootPageActivity.class);
                BootPageActivity.this.finish();
            }
        };
        timer.start();
    }


}
