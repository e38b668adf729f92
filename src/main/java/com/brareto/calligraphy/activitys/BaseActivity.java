/*
 * Base for the app's screens. Its onCreate keeps the screen on and makes the status and navigation
 * bars transparent or hidden for an immersive full-screen look. It also sets up screen metrics and
 * adds the activity to the MyApplication stack. A network broadcast receiver records once whether
 * the device is on mobile data, then unregisters itself.
 */
package com.brareto.calligraphy.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.brareto.calligraphy.utils.NetWorkState;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.Statusbarutil;

/**
 * Activity基类,主要是设置全屏功能
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True only while netWorkSeceiver is registered; it is checked before unregistering because
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
     */
    private boolean mReceiverTag = false;
    /**
     * Set when the receiver sees no connection; nothing in this class clears it.
     */
    boolean notNet = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置页面一直亮着，禁止自动锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Statusbarutil.initSystemBar(this);
        Statusbarutil.setTransparent(this);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // Flags are ORed onto the current visibility so earlier settings survive;
            // LIGHT_STATUS_BAR (API 23+) draws dark status-bar icons.
            getWindow().getDecorView().setSystemUiVisibility(
                            getWindow().getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Statusbarutil.hideBottomUIMenu(getWindow());

        ScreenUtils.initScreen(this);
        // 添加Activity到堆栈
        MyApplication.getInstance().addActivity(this);

        // 全屏
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // IMMERSIVE_STICKY lets a swipe show the hidden bars briefly, after which they hide
            // again without the app resetting the flags.
            getWindow().getDecorView().setSystemUiVisibility(
                            getWindow().getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }

    }

    @Override
    public boolean moveTaskToBack(boolean b) {
        return super.moveTaskToBack(b);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Preference.GetBoolean(this,"isOpenNetWork");
    }

    private BroadcastReceiver netWorkSeceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Work is done only until isClickNetWork is set: a mobile-data connection sets it and
            // no connection marks notNet. In every case the receiver then unregisters itself after
            // this first event.
            if (!Preference.GetBoolean(context,"isClickNetWork")) {
                if (NetWorkState.isNetWorkConnected(context)) {
                    if (NetWorkState.isMobileConnected(context)) {
                        Preference.SetBoolean(context,"isClickNetWork",true);
                    }
                } else {
                    if (!notNet) {
                        notNet = true;

                    }
                }
                if (mReceiverTag) {   //判断广播是否注册
                    mReceiverTag = false;   //Tag值赋值为false
                    unregisterReceiver(netWorkSeceiver);  //注销广播
                }
            }
        }
    };




}
