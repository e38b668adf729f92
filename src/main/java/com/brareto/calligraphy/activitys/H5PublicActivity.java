/*
 * Shows a web page in a WebView under a title bar, taking the URL and title from the starting
 * intent's extras. HelpActivity opens it this way for its intro entry.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;

public class H5PublicActivity extends BaseActivity {

    WebView webView;

    LinearLayout backButton;

    TextView titleView;

    Context context;

    String title;

    /**
     * Stays "" when the intent carries no extras; title then stays null.
     */
    String url = "";

    private void initViews(){

        titleView = (TextView)findViewById(R.id.txt_title);
        titleView.setText(title);

        backButton = (LinearLayout)findViewById(R.id.btn_back);
        backButton.setOnClickListener(H5PublicActivity::finishOnBack);

        webView = (WebView)findViewById(R.id.webView);

        WebSettings webSetting = webView.getSettings();

        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);

        // Zoom and built-in zoom controls are turned on only for the exact title that HelpActivity
        // passes for its intro page. Every other title gets a fixed scale.
        if(title.equals("功能简介")){
            webSetting.setSupportZoom(true);
            webSetting.setBuiltInZoomControls(true);
        }else{
            webSetting.setSupportZoom(false);
            webSetting.setBuiltInZoomControls(false);//默认不显示控件
        }

        webSetting.setDisplayZoomControls(false);

        // Pages are loaded from the cache when a copy exists and from the network otherwise.
        // JavaScript and DOM storage are enabled for the loaded page.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setDomStorageEnabled(true);

        webView.loadUrl(url);

    }

    private static void finishOnBack(View v){
        MyApplication.finishActivity(H5PublicActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_h5public);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            url = bundle.getString("url");
            title = bundle.getString("title");
        }

        initViews();
    }
}
