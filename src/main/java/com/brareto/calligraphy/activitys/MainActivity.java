/*
 * Hosts the app's five main tabs and runs the startup checks. onCreate builds the views and checks
 * rb1 so the home fragment appears. If a location provider is enabled it starts a location lookup;
 * otherwise it may offer to open the location settings. It then asks the server whether this
 * version is current, and the reply decides whether UpdateApp is shown, going through
 * checkIsAndroidO so that on Android 8 and later the app first holds permission to install
 * packages. onActivityResult resumes that flow when the settings screen returns. Tab switches go
 * through onCheckedChanged, which adds each fragment on first use and hides the others.
 */
package com.brareto.calligraphy.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brareto.calligraphy.Fragment.CalligrapherFragment;
import com.brareto.calligraphy.Fragment.CollectionFragment;
import com.brareto.calligraphy.Fragment.DictionaryFragment;
import com.brareto.calligraphy.Fragment.HomeFragment;
import com.brareto.calligraphy.Fragment.SectionFragment;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.GPSUtils;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.NetWorkState;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UpdateApp;
import com.brareto.calligraphy.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener {


    Context context;
    Loading loading;

    private RadioGroup rg;
    private RadioButton rb1,rb2, rb3, rb4, rb5;
    private HomeFragment homeFragment;
    private CalligrapherFragment calligrapherFragment;
    private SectionFragment sectionFragment;
    private DictionaryFragment dictionaryFragment;
    private CollectionFragment collectionFragment;
    private LinearLayout btn_search,btn_more,ll_logo;

    /**
     * Search category passed to SearchActivity; onCheckedChanged sets it to "0" for the first two
     * tabs and "1", "2", "3" for the others.
     */
    private String type ="0";
    /**
     * Set to the current instance in onCreate; it is public and static so code outside this class
     * can reach the running activity, for example to call toFragment.
     */
    public static MainActivity mainActivity;
    /**
     * Loaded from preferences in onCreate; once true, the location prompt is not offered again.
     */
    private boolean isShowLocation = false;
    /**
     * Does nothing once the "isClickNetWork" preference is true. Before that, a mobile connection
     * shows a long warning and sets the preference, so that warning appears at most once. Losing
     * the network shows a toast only while notNet is false, then sets it, so the toast does not
     * repeat.
     */
    private BroadcastReceiver netWorkSeceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {  //监听网络状态广播
            boolean isClickNetWork =  Preference.GetBoolean(context,"isClickNetWork");
            if(!isClickNetWork){
                if (NetWorkState.isNetWorkConnected(context)){
                    if(NetWorkState.isMobileConnected(context)){
                        ToastBox.setMessageLong(context,"当前已连接到移动网络，请谨慎使用！");
                        Preference.SetBoolean(context,"isClickNetWork",true);
                    }
                }else {
                    if(!notNet){
                        ToastBox.setMessage(context,"当前网络不可用，请检查网络设置！");
                        notNet = true;
                    }
                }
            }
        }
    };
    /**
     * Kept so a repeated call to checkIsAndroidO can see a dialog already on screen, and so the
     * install button can dismiss it.
     */
    AlertDialog installDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        mainActivity = this;
        setContentView(R.layout.activity_main);

        loading = new Loading(context,"",false);
        initView();

        // Reset to "0" on every launch of this activity.
        Preference.SetPreference(context,"search_dic","0");

        isShowLocation = Preference.GetBoolean(context,"isShowLocation");

        Preference.GetBoolean(context,"noLocation");

        // With the network or GPS provider enabled, the location lookup starts at once; with
        // neither, the prompt is offered unless it was already handled.
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            GPSUtils.getInstance(context);
            GPSUtils.getLngAndLat();
        }else {
            if(!isShowLocation ){
                alert();
            }
        }

        // Runs last; its callbacks either start the update flow or check rb1 to select the home
        // tab.
        checkVersion();
    }

    private void alert() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the dialog uses the AppCompat light alert theme; older versions
            // use the default builder.
            builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        // Not cancelable, so the user must press a button. Both buttons set "isShowLocation" to
        // true, so whatever the choice, the prompt is not offered on later launches.
        builder.setCancelable(false);
        builder.setTitle("无法定位，请打开定位服务" )
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preference.SetBoolean(context,"isShowLocation",true);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Preference.SetBoolean(context,"isShowLocation",true);
                    }
                }).create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void getDATA() {
        String https = "https://203.0.113.76/calligraphy/getUserInfo.do?json=K8kUJwMBMPhj7KLaYoRR0R0F3Z4D2XSiAdTZ%2BZYL7TUp2AcFAihLXv%2FY09q0gLTTH8g7Ve7m3vG3%0D%0AZsATQAJpO3k32UE7Dgej5L0vOVzCG1Lo8mXCZu7WxoUWnIHrxeYUFUHh09VlAQGsVsbIOJsRjYZU%0D%0AjrZ34Vyu8W7xIha2ktDPeyatpz7oYiDfXjCPgJ6SIrDMcJqxKcS9MPS%2BiAP6BQ%3D%3D";
        OkhttpUtil.okHttpPost(https, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.d("https-----",e+"");
            }

            @Override
            public void onResponse(String s) {
                Log.d("https-----+++++++++",s+"");
            }
        });
    }

    /**
     * Hold the latest version reply so checkIsAndroidO and onActivityResult can reuse it after the
     * install-permission screen returns.
     */
    String verifyResult="";
    String newestVersion="";
    String updateContent="";
    private void checkVersion() {
        JSONObject json = new JSONObject();
        try {
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        // Same request shape as the feedback upload: the JSON is encrypted into one form field
        // named "json".
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.checkVersion, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Every path that does not lead into the update flow ends by checking rb1, the
                // home tab.
                rb1.setChecked(true);
            }

            @Override
            public void onResponse(String s) {
                if (s.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            verifyResult = jsonObject.optString("verifyResult");
                            String verifyMsg = jsonObject.optString("verifyMsg");
                            String newestVersionId = jsonObject.optString("newestVersionId");
                            newestVersion = jsonObject.optString("newestVersion");
                            updateContent = jsonObject.optString("updateContent");

                            // Only "unavailable" and "notnewest" start the update flow; any other
                            // verifyResult, a code other than "0000", bad JSON or an empty body
                            // all just check rb1.
                            if(verifyResult.equals("unavailable") || verifyResult.equals("notnewest")){
                                checkIsAndroidO();
                            }else {
                                rb1.setChecked(true);
                            }
                        }else {
                            rb1.setChecked(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        rb1.setChecked(true);
                    }
                }else {
                    rb1.setChecked(true);
                }
            }
        });
    }

    /**
     * android 8以上更新app权限问题：跳转到开启允许安装界面
     */
    private void checkIsAndroidO() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reports whether this app may currently ask the system to install packages; without
            // it the user is sent to the setting first.
            boolean b = context.getPackageManager().canRequestPackageInstalls();
            if (b) {
                // "unavailable" passes "1" to alertUpdate and leaves the tab unselected; the other
                // result passes "0" and also checks rb1, the home tab.
                if(verifyResult.equals("unavailable")){
                    UpdateApp.alertUpdate(MainActivity.this,updateContent,"1",newestVersion);
                }else {
                    UpdateApp.alertUpdate(MainActivity.this,updateContent,"0",newestVersion);
                    rb1.setChecked(true);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    if (context == null) {
                        return;
                    }
                    // Returns early when the dialog is already showing, so repeated calls do not
                    // stack more dialogs.
                    if (installDialog != null && installDialog.isShowing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    View inflate = View.inflate(context, R.layout.pop_install, null);
                    Button btn_install = (Button) inflate.findViewById(R.id.btn_install);
                    btn_install.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                            } else {
                                intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                            }
                            // Request code 1200 is the value onActivityResult checks to resume the
                            // update flow.
                            startActivityForResult(intent, 1200);
                            installDialog.dismiss();
                        }
                    });

                    builder.setView(inflate);
                    installDialog = builder.create();
                    installDialog.show();
                    // Not cancelable, so the button is the only way out of the dialog.
                    installDialog.setCancelable(false);
                }
            }
        } else {
            // Below Android 8 there is no per-app install permission to check, so the update
            // dialog is shown at once with the same "1" or "0" choice.
            if (verifyResult.equals("unavailable")) {
                UpdateApp.alertUpdate(MainActivity.this, updateContent, "1", newestVersion);
            } else {
                UpdateApp.alertUpdate(MainActivity.this, updateContent, "0", newestVersion);
                rb1.setChecked(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1200, RESULT_OK shows the update dialog; any other result runs
        // checkIsAndroidO again, which checks the permission anew and shows the prompt again if it
        // is still missing.
        if (requestCode == 1200) {
            if (resultCode == Activity.RESULT_OK) {
                if(verifyResult.equals("unavailable")){
                    UpdateApp.alertUpdate(MainActivity.this,updateContent,"1",newestVersion);
                }else {
                    UpdateApp.alertUpdate(MainActivity.this,updateContent,"0",newestVersion);
                    rb1.setChecked(true);
                }
            }else {
                checkIsAndroidO();
            }
        }
    }

    private void initView() {
        //创建app文件夹
        SdCardTool.CreatePath(getPackageName());
        ll_logo = (LinearLayout) findViewById(R.id.ll_logo);
        btn_more = (LinearLayout) findViewById(R.id.btn_more);
        btn_more.setOnClickListener(this);

        btn_search = (LinearLayout) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);

        rg = (RadioGroup) findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);

        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        rb4 = (RadioButton) findViewById(R.id.rb4);
        rb5 = (RadioButton) findViewById(R.id.rb5);

        // Checking rb1 after the listener was set on the group calls onCheckedChanged, which adds
        // the home fragment; the order matters here.
        rb1.setChecked(true);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each switch first hides every fragment created so far. The logo and the more button are
        // hidden by default, and only the home tab shows them again.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        hideAllFragment(transaction);

        ll_logo.setVisibility(View.GONE);
        btn_more.setVisibility(View.GONE);

        switch (checkedId) {
            case R.id.rb1:
                type ="0";
                ll_logo.setVisibility(View.VISIBLE);
                btn_more.setVisibility(View.VISIBLE);
                // Each fragment is created and added on its first visit and only shown on later
                // visits, so it keeps its state between tab switches.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.fragment_container, homeFragment);
                } else {
                    transaction.show(homeFragment);
                }
                break;
            case R.id.rb2:
                type ="0";
                if (calligrapherFragment == null) {
                    calligrapherFragment = new CalligrapherFragment();
                    transaction.add(R.id.fragment_container, calligrapherFragment);
                } else {
                    // On later visits this fragment, like the section and collection fragments,
                    // gets setUserVisibleHint(true) before being shown; a newly added one does
                    // not.
                    calligrapherFragment.setUserVisibleHint(true);
                    transaction.show(calligrapherFragment);
                }
                break;
            case R.id.rb3:
                type ="1";
                if (sectionFragment == null) {
                    sectionFragment = new SectionFragment();
                    transaction.add(R.id.fragment_container, sectionFragment);
                } else {
                    sectionFragment.setUserVisibleHint(true);
                    transaction.show(sectionFragment);
                }
                break;
            case R.id.rb4:
                type ="2";
                if (dictionaryFragment == null) {
                    dictionaryFragment = new DictionaryFragment();
                    transaction.add(R.id.fragment_container, dictionaryFragment);
                } else {
                    transaction.show(dictionaryFragment);
                }
                break;
            case R.id.rb5:
                type ="3";
                if (collectionFragment == null) {
                    collectionFragment = new CollectionFragment();
                    transaction.add(R.id.fragment_container, collectionFragment);
                } else {
                    collectionFragment.setUserVisibleHint(true);
                    transaction.show(collectionFragment);
                }
                break;
        }
        transaction.commit();
    }

    /**
     * Skips null fields, because a fragment that was never created was never added to the
     * container.
     */
    public void hideAllFragment(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (calligrapherFragment != null) {
            transaction.hide(calligrapherFragment);
        }
        if (collectionFragment != null) {
            transaction.hide(collectionFragment);
        }
        if (dictionaryFragment != null) {
            transaction.hide(dictionaryFragment);
        }
        if (sectionFragment != null) {
            transaction.hide(sectionFragment);
        }
    }

    /**
     * Maps 1 to 5 onto rb1 to rb5; any other value changes nothing. Checking a button runs
     * onCheckedChanged, which switches the fragment.
     */
    public void toFragment(int type) {
        if (type == 1) {
            rb1.setChecked(true);
        } else if (type == 2) {
            rb2.setChecked(true);
        } else if (type == 3) {
            rb3.setChecked(true);
        } else if (type == 4) {
            rb4.setChecked(true);
        } else if (type == 5) {
            rb5.setChecked(true);
        }
    }

    private boolean isExit = false;
    /**
     * Clears isExit when the delayed message from exit arrives, closing the two-second window for
     * a second back press.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };


    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_more:
                IntentClass.mainintent(context, MyCenterActivity.class);
                intent = new Intent();
                intent.setClass(context,MyCenterActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_search:
                IntentClass.mainintent(context, SearchActivity.class);
                intent = new Intent(context,SearchActivity.class);
                bundle = new Bundle();
                // Sends the current tab's category so the search screen knows which kind of
                // content to search.
                bundle.putString("type",type);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // The first press sets isExit and schedules its reset after 2000 ms; a second press within
        // that window closes the app through MyApplication.exit.
        if (!isExit) {
            isExit = true;
            ToastBox.setMessage(context, "再按一次退出程序");
            mHandler.sendEmptyMessageDelayed(0, 2000);// 利用handler延迟发送更改状态信息
        } else {
            IntentClass.closeintent(context, MainActivity.class);
            MyApplication.exit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the GPSUtils setup in onCreate; it is called on every destroy, including when
        // no provider was enabled and that setup was skipped.
        GPSUtils.removeListener();
    }
}
