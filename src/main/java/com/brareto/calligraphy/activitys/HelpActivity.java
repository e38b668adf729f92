/*
 * Shows a menu of help topics. Four buttons open HelpGuideActivity with a type key and a title,
 * and the intro button opens H5PublicActivity on ApiUrls.FUNCTION_INTRO. Each launch is passed to
 * IntentClass.mainintent before startActivity.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.utils.IntentClass;

public class HelpActivity extends BaseActivity {

    private Context context;

    private void onVipClick(View v){
        openHelpGuide("vip","开通VIP");
    }

    private void onPointsClick(View v){
        openHelpGuide("jifen","积分兑换");
    }

    private void onSearchClick(View v){
        openHelpGuide("sousuo","内容搜索");

    }

    private void onPostClick(View v){
        openHelpGuide("shutie","书帖浏览");

    }

    private void onIntroClick(View v){
        IntentClass.mainintent(context, H5PublicActivity.class);

        Intent intent = new Intent(context, H5PublicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", ApiUrls.FUNCTION_INTRO);
        // This exact title is what makes H5PublicActivity turn on zooming.
        bundle.putString("title","功能简介");
        intent.putExtras(bundle);
        startActivity(intent);

    }

    private static void goBack(View v){
        MyApplication.finishActivity(HelpActivity.class);
    }

    private void initViews(){
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(HelpActivity::goBack);

        View btnIntro = findViewById(R.id.btn_jianjie);
        btnIntro.setOnClickListener(this::onIntroClick);

        View btnPost = findViewById(R.id.btn_shutie);
        btnPost.setOnClickListener(this::onPostClick);

        View btnSearch = findViewById(R.id.btn_sousuo);
        btnSearch.setOnClickListener(this::onSearchClick);

        View btnPoints = findViewById(R.id.btn_jifen);
        btnPoints.setOnClickListener(this::onPointsClick);

        View btnVip = findViewById(R.id.btn_vip);
        btnVip.setOnClickListener(this::onVipClick);
    }

    /**
     * type must be one of the keys HelpGuideActivity checks ("vip", "jifen", "sousuo" or
     * "shutie"); any other value opens a screen that shows only its title. title is shown in that
     * screen's title bar.
     */
    private void openHelpGuide(String type,String title){
        IntentClass.mainintent(context, HelpGuideActivity.class);
        Intent intent = new Intent(context, HelpGuideActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("type",type);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_help);

        initViews();
    }

}
