/*
 * Displays one dictionary entry, with its text, category, author name, source title and a large
 * decrypted image, and lets the user move between the entries of a list handed over by the screen
 * that opened it. onCreate reads the starting entry from the intent extras, takes a static
 * JSONArray from the calling screen according to dicArray, and flattens it into list, one string
 * map per entry. initView then binds the views to that list and to select_z, the index of the
 * entry being shown. Tapping a card, letting the carousel settle, or swiping over the big image
 * sets select_z and calls getIsLook; its successful reply sets collect and runs showWork. showWork
 * copies the chosen map into the entry fields and calls getImg, which loads the image from the
 * disk cache or downloads it. The collect toggle, the share popup, the annotation dialog and the
 * jump to SectionActivity all read those shared entry fields, collect and bitmapZ, so they act on
 * whichever entry was applied last.
 */
package com.brareto.calligraphy.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareto.calligraphy.Fragment.DictionaryFragment;
import com.brareto.calligraphy.Fragment.HomeFragment;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.DictionaryListAdapter;
import com.brareto.calligraphy.adapter.DictionaryRecyclerAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.recycler.CenterSnapHelper;
import com.brareto.calligraphy.recycler.ScaleLayoutManager;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.FileDesUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.utils.WXShareUtil;
import com.brareto.calligraphy.views.AutoScaleTextView;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click, item-click, touch and Weibo share-callback listener. The popups built
 * later register this same object, so their buttons are also routed through onClick.
 */
public class DictionaryActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, WbShareCallback, View.OnTouchListener {

    /**
     * Set to this in onCreate and used wherever a Context is needed, including inside the network
     * callbacks.
     */
    Context context;
    DictionaryListAdapter adapter;

    private LinearLayout btn_back;
    /**
     * Created in onCreate with a spacing of dp2px(10), before initView attaches it to rv_work. The
     * scroll listener reads the centred card index from it through getCurrentPosition.
     */
    ScaleLayoutManager scaleLayoutManager;
    CenterSnapHelper centerSnapHelper;

    private RecyclerView rv_work;
    DictionaryRecyclerAdapter recyclerAdapter;
    private HorizontalScrollView hsv_work;

    private RelativeLayout btn_big_work;

    private LinearLayout btn_zhujie;//注解
    private LinearLayout btn_to_production;//前往制作
    private LinearLayout btn_dic_collect;//收藏
    private LinearLayout btn_dic_share;//分享
    private ImageView btn_dic_more;

    private ImageView iv_to_production;
    LinearLayout btn_share_wb;//微博

    private TextView txt_dic_title;
    private TextView txt_shujia;//书家
    private TextView txt_shutie;//书帖

    private ImageView iv_big_word;//大图
    private ImageView iv_dic_collect;//收藏按钮图片


    /**
     * Holds the most recently decoded image of the shown entry, written by getImg on success. The
     * share handlers fall back to the share_img resource while it is null. getImageObj and
     * getWebpageObj replace it with half-sized copies.
     */
    private Bitmap bitmapZ;//分享的图
    /**
     * A single loading dialog shared by the collect request and the large-image download; its
     * message is changed before each show.
     */
    private Loading loading;
    //微博
    WbShareHandler wbShareHandler;
    private ImageView iv_mi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_dictionary);
        loading = new Loading(context, "", false);
        // The Weibo handler is registered here, at creation, so it is ready before any share;
        // onActivityResult later hands results back to it.
        wbShareHandler = new WbShareHandler(this);
        wbShareHandler.registerApp();
        scaleLayoutManager = new ScaleLayoutManager(context, ScreenUtils.dp2px(10));
        centerSnapHelper = new CenterSnapHelper();

        // Every extra is optional. A missing string stays null here, replacing the empty default
        // of its field.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            GOODS_CODE = bundle.getString("GOODS_CODE");
            CAMP_ID = bundle.getString("CAMP_ID");
            GOODS_NAME = bundle.getString("GOODS_NAME");
            // Keeps only the part of the name before the first "字典". A name without that text is
            // kept whole, and a name that starts with it becomes empty.
            GOODS_NAME=GOODS_NAME.split("字典")[0];
            CGER_NAME = bundle.getString("CGER_NAME");
            COVER = bundle.getString("COVER");
            TEXT = bundle.getString("TEXT");
            RECOM_CONTENT_SCLASS_N = bundle.getString("RECOM_CONTENT_SCLASS_N");
            CGY_TYPE_NAME = bundle.getString("CGY_TYPE_NAME");
            PAY_TYPE = bundle.getString("PAY_TYPE");
            TYPE = bundle.getString("TYPE");
            WORKS_ID = bundle.getString("WORKS_ID");
            collect=bundle.getString("collect");
            witchPager=bundle.getString("witchPager");

            listDic=bundle.getString("listDic");
            // Defaults to 0 when the caller passes no index. It is both the initial scroll
            // position and the entry marked "selected" in the maps.
            selectedNum=bundle.getInt("selectedNum");
            PHONETIC=bundle.getString("PHONETIC");
            WEXPLAIN=bundle.getString("WEXPLAIN");
            MINX_COORDINATE=bundle.getString("MINX_COORDINATE");
            MINY_COORDINATE=bundle.getString("MINY_COORDINATE");
            MAXX_COORDINATE=bundle.getString("MAXX_COORDINATE");
            MAXY_COORDINATE=bundle.getString("MAXY_COORDINATE");
            dicArray=bundle.getString("dicArray");
        }
        // The shown index starts at the caller's choice, so swipes and snaps count from there.
        select_z=selectedNum;
        // The key names the screen that opened this one, and each branch reuses that screen's
        // static array by reference. "diclist" goes through setData, which takes the image name
        // from TEXT_CUT_ID and WORKS_ID from the item. The other branches use horizontal_layout,
        // which derives WORKS_ID from GOODS_CODE and marks the selected entry. For an unknown key,
        // array stays the empty default and list stays empty. If a static array is null, both
        // builders parse listDic instead.
        if (dicArray.equals("home")) {
            array=HomeFragment.dicArray;
            horizontal_layout();
        }else if (dicArray.equals("dic")){
            array=DictionaryFragment.array;
            horizontal_layout();
        }else if (dicArray.equals("dichot")){
            array=SearchActivity.hotArr;
            horizontal_layout();
        }else if (dicArray.equals("dicsearch")){
            array=SearchActivity.searchArr;
            horizontal_layout();
        }else if (dicArray.equals("highsearch")){
            array=HighSearchResultActivity.resultArray;
            horizontal_layout();
        }else if (dicArray.equals("diclist")){
            array=SectionWorkActivity.array;
            setData();
        }else if (dicArray.equals("diccollect")){
            array=CollectDicActivity.array;
            horizontal_layout();
        }
        // Runs only after list is filled, because initView chooses between infinite and bounded
        // scrolling from list.size().
        initView();

        // Diagnostic logs of the screen, status bar and navigation bar heights; the identifiers
        // come from the platform's "android" dimension resources.
        Log.e("OMG", "heightPixels:" + getResources().getDisplayMetrics().heightPixels);

        Log.e("OMG", "statusBarHeight:" + getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android")));

        Log.e("OMG", "navigationBarHeight:" + getResources().getDimensionPixelSize(getResources().getIdentifier("navigation_bar_height", "dimen", "android")));

        final View decorView = getWindow().getDecorView();
        final View rootView = getWindow().findViewById(android.R.id.content);

        // Posted so that it runs after the first layout pass. Before that, the content view
        // reports a size of 0. rootViewWidth caps the annotation dialog's height in showZhujie and
        // stays 0 until this runnable has run.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Log.e("OMG", "decorViewHeight:" + decorView.getHeight());
                Log.e("OMG", "rootViewHeight:" + rootView.getHeight());
                rootViewHeight=rootView.getHeight();
                rootViewWidth=rootView.getWidth();
            }
        });
    }


    /**
     * These fields describe the entry currently shown. onCreate fills them from the extras and
     * showWork overwrites them from list.get(select_z). COVER serves as the image file name, as
     * the id sent to the collect and status requests, and as the key onItemClick compares.
     */
    String GOODS_CODE = "";//字典编号
    String CAMP_ID = "";
    String GOODS_NAME = "";//字典名称
    String CGER_NAME = "";//字典作者名称
    String COVER = "";
    String TEXT = "";//字对应内容
    String RECOM_CONTENT_SCLASS_N = "";
    String CGY_TYPE_NAME = "";//字对应分类内容
    String PAY_TYPE = "";
    String TYPE = "";
    String WORKS_ID = "";//字对应的字圈ID
    String listDic = "";
    /**
     * "1" is treated as collected; any other value shows the not-collected icon. It is set from
     * the extras, from the server's rspcoll, and flipped locally by setCollect.
     */
    String collect = "";
    /**
     * The value "work" disables the button that goes to SectionActivity and hides its icon; see
     * initView.
     */
    String witchPager="";

    //注解
    String PHONETIC = "";
    String WEXPLAIN = "";

    //字帖的高清大图坐标
    String MINX_COORDINATE="";
    String MINY_COORDINATE="";
    String MAXX_COORDINATE="";
    String MAXY_COORDINATE="";

    //判断从哪一个活动进入的搜索结果
    String dicArray = "";

    /**
     * Starts empty rather than null, so an unmatched dicArray key leaves zero entries instead of
     * parsing listDic.
     */
    JSONArray array = new JSONArray();

    /**
     * One map per entry, with string values keyed like the entry fields. Every lookup through
     * select_z indexes into this list.
     */
    private List<Map<String, String>> list = new ArrayList<>();


    /**
     * Empty until a logged-in user id is read from preferences, and is sent as-is in every request
     * body.
     */
    private String userid = "";

    private int selectedNum = 0;
    /**
     * The index into list of the entry on screen. onTouch wraps it around both ends, and the
     * scroll listener and card taps overwrite it.
     */
    private int select_z = 0;
    /**
     * Picks which popup fitPopupWindowOverStatusBar patches: 0 means the share popup, any other
     * value the buy popup.
     */
    private int type_pop = 0;

    /**
     * Refreshed on every onResume, so returning from the login screen enables the collect toggle
     * without recreating the activity.
     */
    private boolean isLogin = false;

    /**
     * Binds every view on the main layout, sets up the carousel over list, fills the header from
     * the entry fields, and ends with a collect-status request for the starting entry.
     */
    private void initView() {


        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_big_work = (RelativeLayout) findViewById(R.id.btn_big_work);
        btn_big_work.setOnTouchListener(this);

        hsv_work = (HorizontalScrollView) findViewById(R.id.hsv_work);
        rv_work = (RecyclerView) findViewById(R.id.rv_work);
        // The adapter is built over the list filled in onCreate; onPullUpToRefresh appends to that
        // same list and notifies the adapter.
        recyclerAdapter = new DictionaryRecyclerAdapter(context, list);
        recyclerAdapter.setOnItemClickListener(new DictionaryRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // A tap scrolls the card to the centre and switches the entry right away, without
                // waiting for the scroll listener.
                rv_work.smoothScrollToPosition(position);
                select_z = position;
               getIsLook();
            }
        });
        rv_work.setAdapter(recyclerAdapter);
        rv_work.setLayoutManager(scaleLayoutManager);
        // The snap helper is attached after the layout manager so that a fling always settles with
        // one card centred. The initial scrollToPosition then puts the caller's entry there.
        centerSnapHelper.attachToRecyclerView(rv_work);
        rv_work.scrollToPosition(selectedNum);
        rv_work.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reacts only once the carousel has stopped, so a fling sends one status request
                // for the card it lands on rather than one per frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int currentItemPos = scaleLayoutManager.getCurrentPosition();
                    select_z = currentItemPos;
                   getIsLook();
                }
            }
        });
        scaleLayoutManager.setMinScale(0.9f);
        // Looping is turned on only with three or more entries. With two entries, for example, the
        // carousel stops at both ends.
        if (list.size() > 2) {
            scaleLayoutManager.setInfinite(true);
        } else {
            scaleLayoutManager.setInfinite(false);
        }

        btn_zhujie = (LinearLayout) findViewById(R.id.btn_zhujie);
        btn_zhujie.setOnClickListener(this);

        btn_to_production = (LinearLayout) findViewById(R.id.btn_to_production);
        btn_to_production.setOnClickListener(this);

        btn_dic_collect = (LinearLayout) findViewById(R.id.btn_dic_collect);
        btn_dic_collect.setOnClickListener(this);
        iv_dic_collect=(ImageView) findViewById(R.id.iv_dic_collect);

        // Sets the starting icon from the extras so it shows before the status request below
        // returns.
        if (collect.equals("1")) {
            iv_dic_collect.setImageResource(R.mipmap.menu_collect_ed);
        }

        btn_dic_share = (LinearLayout) findViewById(R.id.btn_dic_share);
        btn_dic_share.setOnClickListener(this);

        txt_dic_title = (TextView) findViewById(R.id.txt_dic_title);
        txt_shujia = (TextView) findViewById(R.id.txt_shujia);
        txt_shutie = (TextView) findViewById(R.id.txt_shutie);
        iv_big_word = (ImageView) findViewById(R.id.iv_big_word);
        iv_to_production = (ImageView) findViewById(R.id.iv_to_production);

        iv_mi = (ImageView) findViewById(R.id.iv_mi);
        iv_mi.setOnTouchListener(this);

        btn_dic_more = (ImageView) findViewById(R.id.btn_dic_more);
        btn_dic_more.setOnClickListener(this);

        if (witchPager.equals("work")) {
            btn_to_production.setClickable(false);
            iv_to_production.setVisibility(View.GONE);
        }

        // The title reads "category：text", or just the text when the category is null or empty.
        if (CGY_TYPE_NAME == null || CGY_TYPE_NAME.length() == 0) {
            txt_dic_title.setText(TEXT);
        } else {
            txt_dic_title.setText(CGY_TYPE_NAME + "：" + TEXT);
        }

        // The author is shown followed by "·" unless the name equals "佚名", in which case the label
        // is cleared.
        if(!CGER_NAME.equals("佚名")){
                txt_shujia.setText(CGER_NAME + "·");
            }else{
            txt_shujia.setText("");
        }
        txt_shutie.setText("《" + GOODS_NAME + "》");

        // Saves a "name@author" string under the WORKS_ID key. showWork repeats this for every
        // entry it applies, so the latest value per work id wins.
        Preference.SetPreference(context, WORKS_ID, GOODS_NAME + "@" + CGER_NAME);

        // Reads the user id here as well, because initView runs before the first onResume and the
        // request below needs it.
        if (Preference.GetBoolean(context, "isLogin")) {
            userid = Preference.GetPreference(context, "userId");
        }
        getIsLook1();
    }


    @Override
    protected void onResume() {
        // Every resume, including the first one, reloads the big image 300 ms later through
        // myRunnable. Coming back from the production or login screen therefore redraws the
        // current entry.
        super.onResume();

        isLogin = Preference.GetBoolean(context, "isLogin");
        if (isLogin) {
            userid = Preference.GetPreference(context, "userId");
        }

        handler.postDelayed(new myRunnable(),300);
    }

    /**
     * Defers getImg so that it runs on the handler after the delay posted in onResume.
     */
    class myRunnable implements Runnable{

        @Override
        public void run() {
            getImg();
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables touch views on that
     * thread.
     */
    Handler handler = new Handler();
    /**
     * The press and release positions in the touched view's own coordinates; onTouch compares them
     * to detect a swipe.
     */
    float downX = 0;
    float downY = 0;
    float upX = 0;
    float upY = 0;

    int leftRight = 0;


    /**
     * Handles swipes on btn_big_work and iv_mi. A release more than 50 px left of the press moves
     * to the next entry, and more than 50 px right moves to the previous one; anything shorter
     * changes nothing. With 5 entries and select_z 4, a left swipe gives 5, which wraps to 0. A
     * right swipe from 0 wraps to 4.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:      // 用户按下动作

                downX = event.getX();
                downY = event.getY();

                break;
            case MotionEvent.ACTION_UP:     // 用户提起动作
                // With no entries, index arithmetic below would have nothing to point at, so the
                // release is ignored.
                if (list.size() == 0) {
                    break;
                }
                upX = event.getX();
                upY = event.getY();

                if (downX - upX > 50) {
                    select_z = select_z + 1;
                    if (select_z > list.size() - 1) {
                        select_z = 0;
                    }
                    rv_work.smoothScrollToPosition(select_z);
                   getIsLook();
                } else if (upX - downX > 50) {
                    select_z = select_z - 1;
                    if (select_z < 0) {
                        select_z = list.size() - 1;
                    }
                    rv_work.smoothScrollToPosition(select_z);
                    getIsLook();
                }

                break;
        }

        // Returning true consumes ACTION_DOWN too; that is required for this listener to receive
        // the later ACTION_UP.
        return true;
    }

    /**
     * Requests the collect status of the entry given by the extras, using COVER as collectId. The
     * body is a JSON object encrypted by DESUtil and sent as the "json" form field. Only a reply
     * whose rspcode is "0000" updates collect and the icon. Failures and other codes leave the
     * icon as initView set it.
     */
    private void getIsLook1() {

        // Millisecond timestamp; it is sent as t and also forms the start of sign, followed here
        // by the collect id.
        String t = String.valueOf(new Date().getTime());

        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + COVER);
            json.put("userId", userid);
            json.put("collectId", COVER);
            json.put("type", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));

        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String rspcode = json.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            String rspscan = json.optString("rspscan");
                            collect = json.optString("rspcoll");
                            if (collect.equals("1")) {//已收藏
                                iv_dic_collect.setImageResource(R.mipmap.menu_collect_ed);
                            } else {//未收藏
                                iv_dic_collect.setImageResource(R.mipmap.dic_collect);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    //设置字典收藏
    private void setCollect() {
        loading.ChangeDlgMsg("请稍等。。。");
        loading.show();

        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            // Unlike the status requests, which sign with timestamp plus COVER, this request signs
            // with timestamp plus the user id.
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("storeId", COVER);
            json.put("collectType", "3");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.userCollect, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String rspcode = json.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            String rspdesc = json.optString("rspdesc");

                            ToastBox.setMessage(context, rspdesc);
                            // Flips the state: "1" becomes "0", and anything else, including an
                            // empty or null-free unknown value, becomes "1".
                            if (collect.equals("1")) {
                                collect = "0";
                                iv_dic_collect.setImageResource(R.mipmap.dic_collect);
                            } else {
                                collect = "1";
                                iv_dic_collect.setImageResource(R.mipmap.menu_collect_ed);
                            }
                        } else {
                            ToastBox.setMessage(context, "收藏失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastBox.setMessage(context, "收藏失败");
                    }

                } else {
                    ToastBox.setMessage(context, "收藏失败");
                }
            }
        });
    }
    /**
     * The measured size of iv_mi, recorded once by the layout listener in getImg; it stays 0 until
     * iv_mi has been laid out.
     */
    int width=0;
    int height=0;
    /**
     * Shows the large image for the current WORKS_ID and COVER. The file is cached encrypted under
     * File_IMG/<WORKS_ID>/Dictionary_IMG/<COVER> below the SdCardTool root and decrypted on each
     * load. A cache miss downloads it first with a loading dialog. Either way the decoded bitmap
     * goes into bitmapZ and iv_big_word. Callers must set WORKS_ID, COVER and GOODS_CODE before
     * calling.
     */
    private void getImg() {

        ViewTreeObserver vto = iv_mi.getViewTreeObserver();
        // A one-shot listener: it removes itself on the first layout callback, so repeated getImg
        // calls do not keep accumulating listeners.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                iv_mi.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                width = iv_mi.getWidth();
                height = iv_mi.getHeight();
            }
        });
        // Shows the placeholder right away so the previous entry's image is not on screen while
        // the new one decodes or downloads.
        iv_big_word.setImageResource(R.mipmap.default_img);
        String dir= SdCardTool.getPath()+"File_IMG"+ File.separator+WORKS_ID+File.separator+"Dictionary_IMG"+ File.separator;
        File pathFile=new File(dir);
        // Creates the per-work folder so the download has somewhere to write.
        if (!pathFile.exists()){
            pathFile.mkdirs();
        }

        String filePath= dir+COVER;
        if(!SdCardTool.fileIsExists(filePath)){
            loading.ChangeDlgMsg("正在加载高清大图，请稍等。。。");
            loading.show();
            String t= String.valueOf(new Date().getTime());
            JSONObject json=new JSONObject();
            try {
                json.put("t",t);
                json.put("sign",t+userid);
                json.put("userId",userid);
                json.put("worksId",GOODS_CODE);
                json.put("picName",COVER);
                json.put("tmnlType","Android");
                json.put("tmnlId",SystemUtils.getIMEI(context));
                json.put("version",SystemUtils.getVerName(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String,String> params=new HashMap<>();
            params.put("json",DESUtil.encrypt(context,json.toString()));
            // The download request identifies the file by worksId GOODS_CODE and picName COVER,
            // and the callback saves it as dir/COVER. The cache check above will then find that
            // file on the next load.
            OkhttpUtil.okHttpDownloadFile(UrlUtils.downTextPic, params, new CallBackUtil.CallBackFile(dir,COVER) {
                @Override
                public void onFailure(Call call, Exception e) {
                    ToastBox.fail(context);
                    loading.hide();
                }

                @Override
                public void onResponse(File response) {
                    loading.hide();
                    try {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = 2;          // 宽高各缩小一半，1 为不压缩

                        String inFile = response.toString();
                        FileInputStream in = new FileInputStream(inFile);
                        // The saved file is still encrypted. FileDesUtil.decryptFile returns plain
                        // bytes, which BitmapFactory decodes from memory.
                        ByteArrayInputStream baos = new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", in));
                        bitmapZ = BitmapFactory.decodeStream(baos, null, opt);
                        // Forces a square of screen width minus dp2px(40) on each side, whatever
                        // the source aspect ratio. With a 1080 px screen and dp2px(40) returning
                        // 120, the bitmap becomes 960 by 960.
                        bitmapZ = Bitmap.createScaledBitmap(bitmapZ, ScreenUtils.getScreenWidth()-ScreenUtils.dp2px(40), ScreenUtils.getScreenWidth()-ScreenUtils.dp2px(40), false);
                        iv_big_word.setImageBitmap(bitmapZ);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }


                }
            });
        }else{
            // Cache hit: same decode and scaling as after a download. A decode failure here is
            // only logged, with no toast.
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = 2;          // 宽高各缩小一半，1 为不压缩

                FileInputStream fs = new FileInputStream(filePath);
                ByteArrayInputStream baos = new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", fs));
                bitmapZ = BitmapFactory.decodeStream(baos,null,opt);

                bitmapZ = Bitmap.createScaledBitmap(bitmapZ, ScreenUtils.getScreenWidth()-ScreenUtils.dp2px(40), ScreenUtils.getScreenWidth()-ScreenUtils.dp2px(40), false);
                iv_big_word.setImageBitmap(bitmapZ);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    //把数据说组装成Map存入进集合里
    private void setData() {

        try {
            // Only a null static array makes it fall back to parsing the listDic string from the
            // extras.
            if (array == null) {
                array = new JSONArray(listDic);
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                String GOODS_CODE = jsonObject.optString("GOODS_CODE");
                String WORKS_ID = jsonObject.optString("WORKS_ID");
                String GOODS_NAME = jsonObject.optString("GOODS_NAME");
                String CGER_NAME = jsonObject.optString("CGER_NAME");
                String COVER = jsonObject.optString("TEXT_CUT_ID");
                String TEXT = jsonObject.optString("TEXT");
                String CGY_TYPE_NAME = jsonObject.optString("CGY_TYPE_NAME");
                String PAY_TYPE = jsonObject.optString("PAY_TYPE");
                String TYPE = jsonObject.optString("TYPE");
                //注解
                String PHONETIC = jsonObject.optString("PHONETIC");
                String WEXPLAIN = jsonObject.optString("WEXPLAIN");

                //字帖的高清大图坐标
                String MINX_COORDINATE=jsonObject.optString("MINX_COORDINATE");
                String MINY_COORDINATE=jsonObject.optString("MINY_COORDINATE");
                String MAXX_COORDINATE=jsonObject.optString("MAXX_COORDINATE");
                String MAXY_COORDINATE=jsonObject.optString("MAXY_COORDINATE");

                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", GOODS_CODE);
                map.put("GOODS_NAME", GOODS_NAME);
                map.put("CGER_NAME", CGER_NAME);
                map.put("COVER", COVER);
                map.put("TEXT", TEXT);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                map.put("PAY_TYPE", PAY_TYPE);
                map.put("WORKS_ID", WORKS_ID);
                map.put("TYPE", TYPE);
                //注解
                map.put("PHONETIC", PHONETIC);
                map.put("WEXPLAIN", WEXPLAIN);
                //字帖的高清大图坐标
                map.put("MINX_COORDINATE", MINX_COORDINATE);
                map.put("MINY_COORDINATE", MINY_COORDINATE);
                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                map.put("MAXY_COORDINATE", MAXY_COORDINATE);
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds list for every source except "diclist". With one entry or none it returns before
     * adding anything, leaving list empty; onTouch then ignores swipes and the carousel is not set
     * to loop.
     */
    public void horizontal_layout() {
        int selected = 0;
        try {
            if (array == null) {
                array = new JSONArray(listDic);
            }
            //如果只有一个字就不显示列表
            if (array.length() <= 1) {
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                String goodsCode = jsonObject.optString("GOODS_CODE");
                String GOODS_NAME = jsonObject.optString("GOODS_NAME");
                String CGER_NAME = jsonObject.optString("CGER_NAME");
                String COVER = jsonObject.optString("COVER");
                String TEXT = jsonObject.optString("TEXT");
                String RECOM_CONTENT_SCLASS_N = jsonObject.optString("RECOM_CONTENT_SCLASS_N");
                String CGY_TYPE_NAME = jsonObject.optString("CGY_TYPE_NAME");
                String PAY_TYPE = jsonObject.optString("PAY_TYPE");
                // Takes the part of GOODS_CODE before the first "_DD". "A12_DD7" gives "A12", and
                // a code without that text is used whole.
                String WORKS_ID = goodsCode.split("_DD")[0];
                String type = jsonObject.optString("TYPE");
                //注解
                String PHONETIC = jsonObject.optString("PHONETIC");
                String WEXPLAIN = jsonObject.optString("WEXPLAIN");
                //字帖的高清大图坐标
                String MINX_COORDINATE=jsonObject.optString("MINX_COORDINATE");
                String MINY_COORDINATE=jsonObject.optString("MINY_COORDINATE");
                String MAXX_COORDINATE=jsonObject.optString("MAXX_COORDINATE");
                String MAXY_COORDINATE=jsonObject.optString("MAXY_COORDINATE");

                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", goodsCode);
                map.put("GOODS_NAME", GOODS_NAME);
                map.put("CGER_NAME", CGER_NAME);
                map.put("COVER", COVER);
                map.put("TEXT", TEXT);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                map.put("PAY_TYPE", PAY_TYPE);
                map.put("WORKS_ID", WORKS_ID);
                map.put("TYPE", type);
                //注解
                map.put("PHONETIC", PHONETIC);
                map.put("WEXPLAIN", WEXPLAIN);
                //字帖的高清大图坐标
                map.put("MINX_COORDINATE", MINX_COORDINATE);
                map.put("MINY_COORDINATE", MINY_COORDINATE);
                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                map.put("MAXY_COORDINATE", MAXY_COORDINATE);
                //设置选中
                if (i == selectedNum) {
                    selected = i;
                    map.put("selected", selected + "");
                } else {
                    map.put("selected", "-1");
                }
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The content view's size, filled by the runnable posted in onCreate; showZhujie uses the
     * width to cap the dialog height.
     */
    int rootViewHeight=0;
    int rootViewWidth=0;
    /**
     * Dispatches clicks from the main layout and from both popups. The popup buttons only exist
     * after their popup has been built.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, DictionaryActivity.class);
                finish();
                break;
            // Buy confirm re-applies the selected entry through showWork and then dismisses the
            // buy popup.
            case R.id.btn_buy_now:
                showWork();
                closePopupWindowBuy();
                break;
            case R.id.btn_close:
                closePopupWindowBuy();
                break;
            case R.id.btn_zhujie:
                showZhujie();
                break;
            // Opens SectionActivity with the current entry's work id, name, author and
            // coordinates. It is marked with whichPage "section" and activityType "dictionary".
            case R.id.btn_to_production:
                //前往制作
                IntentClass.mainintent(context, SectionActivity.class);
                Intent productionIntent=new Intent(context, SectionActivity.class);
                Bundle bundle2=new Bundle();
                bundle2.putString("WORKS_ID",WORKS_ID);
                bundle2.putString("WORKS_NAME",GOODS_NAME);
                bundle2.putString("CGER_NAME",CGER_NAME);
                bundle2.putString("whichPage","section");
                bundle2.putString("activityType","dictionary");
                bundle2.putString("MINX_COORDINATE",MINX_COORDINATE);
                bundle2.putString("MINY_COORDINATE",MINY_COORDINATE);
                bundle2.putString("MAXX_COORDINATE",MAXX_COORDINATE);
                bundle2.putString("MAXY_COORDINATE",MAXY_COORDINATE);
                productionIntent.putExtras(bundle2);
                startActivity(productionIntent);
                break;
            case R.id.btn_dic_collect:
                // isLogin was last refreshed in onResume. A user who is not logged in is sent to
                // LoginActivity with type "login" instead of toggling.
                if (isLogin) {
                    setCollect();
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent intent=new Intent(context, LoginActivity.class);
                    intent.putExtra("type","login");
                    startActivity(intent);
                }
                break;
            case R.id.btn_dic_share:
                // Resets the target to the share popup before showPopWindow patches a popup
                // through fitPopupWindowOverStatusBar.
                type_pop = 0;
                showPopWindow();
                break;
            case R.id.btn_closeshare:
                closePopWindow();
                break;
            case R.id.btn_share_wx:
                // Shares the decoded entry image when one exists, otherwise the bundled share_img
                // resource. The target string "friend" is the only difference from the
                // "pengyouquan" case below.
                if(bitmapZ==null){
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
                    new WXShareUtil(context, UrlUtils.downloadAPK, TEXT,"《" + GOODS_NAME + "》", "friend", bitmap);
                }else {
                    new WXShareUtil(context, UrlUtils.downloadAPK, TEXT,"《" + GOODS_NAME + "》", "friend", bitmapZ);
                }
                closePopWindow();
                break;
            case R.id.btn_share_pyq:
                if(bitmapZ==null){
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
                    new WXShareUtil(context, UrlUtils.downloadAPK,TEXT,"《" + GOODS_NAME + "》", "pengyouquan", bitmap);
                }else {
                    new WXShareUtil(context, UrlUtils.downloadAPK, TEXT,"《" + GOODS_NAME + "》", "pengyouquan", bitmapZ);
                }
                closePopWindow();
                break;

            case R.id.btn_share_wb:
                // Builds a multi-part message from an image object and a webpage object. The
                // second argument of shareMessage is passed as true.
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
                weiboMessage.imageObject = getImageObj();
                weiboMessage.mediaObject = getWebpageObj();
                wbShareHandler.shareMessage(weiboMessage, true);

                closePopWindow();
                break;
            default:
                break;
        }
    }

    /**
     * Supplies the image for the Weibo share. Without a decoded image it uses share_img. Otherwise
     * it halves bitmapZ with a 0.5 matrix and stores the result back into bitmapZ.
     */
    private ImageObject getImageObj(){
        ImageObject imageObject = new ImageObject();
        if(bitmapZ==null) {
            Bitmap bit = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
            imageObject.setImageObject(bit);
            return imageObject;
        }else{
            Matrix matrix2 =new Matrix();
            matrix2.setScale(0.500f,0.500f);
            bitmapZ=Bitmap.createBitmap(bitmapZ,0,0,bitmapZ.getWidth(),bitmapZ.getHeight(),matrix2,true);
            imageObject.setImageObject(bitmapZ);
            return imageObject;
        }
    }


    /**
     * Builds the webpage part of the Weibo share with a fresh GUID, the source title in 《》, the
     * entry text and the download link. Because getImageObj runs first and already replaced
     * bitmapZ, the thumbnail is halved again: a 960 px image becomes 480 for the image object and
     * 240 for the thumbnail, and bitmapZ stays at 240 until getImg decodes again.
     */
    private WebpageObject getWebpageObj(){
        WebpageObject webpageObject=new WebpageObject();
        webpageObject.identify=Utility.generateGUID();
        webpageObject.title="《"+ GOODS_NAME+"》";
        webpageObject.description=TEXT;
        if(bitmapZ==null) {
            Bitmap bit = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
            webpageObject.setThumbImage(bit);
        }else{
            Matrix matrix2 =new Matrix();
            matrix2.setScale(0.500f,0.500f);
            bitmapZ=Bitmap.createBitmap(bitmapZ,0,0,bitmapZ.getWidth(),bitmapZ.getHeight(),matrix2,true);
            webpageObject.setThumbImage(bitmapZ);
        }
        webpageObject.actionUrl=UrlUtils.downloadAPK;
        webpageObject.defaultText="Webpage";
        return webpageObject;
    }

    /**
     * Switches to the tapped position only when that entry's COVER differs from the one shown, so
     * tapping the current entry sends no request.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        select_z=position;

         if(!COVER.equals(list.get(select_z).get("COVER"))){
             getIsLook();
             adapter.setSelection(position);
             adapter.notifyDataSetChanged();
         }
    }

    /**
     * Same status request as getIsLook1, but for list.get(select_z). Its "0000" branch is the only
     * place that calls showWork, so the header and big image change only after the server answers
     * successfully. Failures leave the previous entry's fields and image in place even though the
     * carousel has moved.
     */
    private void getIsLook(){

        String t = String.valueOf(new Date().getTime());

        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + list.get(select_z).get("COVER"));
            json.put("userId", userid);
            json.put("collectId", list.get(select_z).get("COVER"));
            json.put("type", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));

        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        String rspcode = json.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            String rspscan = json.optString("rspscan");
                            collect = json.optString("rspcoll");
                            showWork();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Downloads the image of the selected entry through downSTextPic into
     * Cover/Dictionary_IMG/<COVER> without checking for a cached copy. It decrypts and decodes the
     * image at full size and puts it into iv_buy_name. iv_buy_name is created by
     * initPopupWindowBuy, so the buy popup must be built before this runs, as showPopupWindowBuy
     * does.
     */
    private void getImgWork() {

        File pathFile = new File(SdCardTool.getPath()+ "Cover"+ File.separator+"Dictionary_IMG"+ File.separator);
        if (!pathFile.exists()){
            pathFile.mkdirs();
        }
        JSONObject json = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        try {
            json.put("t", t);
            json.put("sign", t + list.get(select_z).get("COVER"));
            json.put("userId", userid);
            json.put("worksId", list.get(select_z).get("GOODS_CODE"));
            json.put("picName", list.get(select_z).get("COVER"));
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params, new CallBackUtil.CallBackFile(SdCardTool.getPath()+"Cover"+ File.separator+"Dictionary_IMG"+ File.separator,list.get(select_z).get("COVER")) {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(File response) {
                try {
                    FileInputStream fs=new FileInputStream(response);
                    ByteArrayInputStream baos = new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", fs));

                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 1;          // 1 为不压缩
                    Bitmap bitmap = BitmapFactory.decodeStream(baos, null, opt);
                    Log.d("e----=========",bitmap.getWidth()+" "+bitmap.getHeight());
                    iv_buy_name.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastBox.setDataFail(context);
                }
            }
        });
    }
    //显示作品图
    private void showWork() {
        if (collect.equals("1")) {//已收藏
            iv_dic_collect.setImageResource(R.mipmap.menu_collect_ed);
        } else {//未收藏
            iv_dic_collect.setImageResource(R.mipmap.dic_collect);
        }
        GOODS_CODE = list.get(select_z).get("GOODS_CODE");
        CAMP_ID = list.get(select_z).get("COVER");
        CGER_NAME = list.get(select_z).get("CGER_NAME");
        GOODS_NAME = list.get(select_z).get("GOODS_NAME");
        // Same trim as in onCreate: only the part before the first "字典" is kept.
        GOODS_NAME=GOODS_NAME.split("字典")[0];
        COVER = list.get(select_z).get("COVER");
        TEXT = list.get(select_z).get("TEXT");
        RECOM_CONTENT_SCLASS_N = list.get(select_z).get("RECOM_CONTENT_SCLASS_N");
        CGY_TYPE_NAME = list.get(select_z).get("CGY_TYPE_NAME");
        PAY_TYPE = list.get(select_z).get("PAY_TYPE");
        TYPE = list.get(select_z).get("TYPE");
        WORKS_ID = list.get(select_z).get("WORKS_ID");

        //注解
        PHONETIC = list.get(select_z).get("PHONETIC");
        WEXPLAIN = list.get(select_z).get("WEXPLAIN");

        //字帖的高清大图坐标
        MINX_COORDINATE=list.get(select_z).get("MINX_COORDINATE");
        MINY_COORDINATE=list.get(select_z).get("MINY_COORDINATE");
        MAXX_COORDINATE=list.get(select_z).get("MAXX_COORDINATE");
        MAXY_COORDINATE=list.get(select_z).get("MAXY_COORDINATE");
        if (CGY_TYPE_NAME.length() > 0) {
            txt_dic_title.setText(CGY_TYPE_NAME + "：" + TEXT);
        } else {
            txt_dic_title.setText(TEXT);
        }
        if(!CGER_NAME.equals("佚名")){
            txt_shujia.setText(CGER_NAME + "·");
        }else{
            txt_shujia.setText("");
        }
        txt_shutie.setText("《" + GOODS_NAME + "》");

        //活动共享数据存储字符标识的信息
        Preference.SetPreference(context, WORKS_ID, GOODS_NAME + "@" + CGER_NAME);

        getImg();
    }

    //购买pop
    PopupWindow popupWindowBuy;
    Button btn_buy_now;
    LinearLayout btn_close;

    TextView txt_buy_name;
    ImageView iv_buy_name;

    /**
     * Builds a full-screen, focusable buy popup from pop_buy that closes on outside touches.
     * Dismissing it in any way restores the window alpha dimmed by showPopupWindowBuy. Its two
     * buttons report to onClick.
     */
    private void initPopupWindowBuy() {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        View pop = LayoutInflater.from(context).inflate(R.layout.pop_buy, null, false);
        popupWindowBuy = new PopupWindow(pop, width, height);
        popupWindowBuy.setFocusable(true);
        popupWindowBuy.setOutsideTouchable(true);
        popupWindowBuy.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        popupWindowBuy.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        btn_buy_now = (Button) pop.findViewById(R.id.btn_buy_now);
        btn_buy_now.setOnClickListener(this);
        btn_close = (LinearLayout) pop.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);

        txt_buy_name =(TextView) pop.findViewById(R.id.txt_buy_name);
        iv_buy_name = (ImageView) pop.findViewById(R.id.iv_buy_name);
    }

    //购买
    private void showPopupWindowBuy(String name) {

        if (popupWindowBuy == null) {
            initPopupWindowBuy();
        }
        txt_buy_name.setText(name);
        txt_buy_name.setVisibility(View.GONE);
        getImgWork();
        fitPopupWindowOverStatusBar(true);
        backgroundAlpha(0.5f);
        View basePop = LayoutInflater.from(context).inflate(R.layout.activity_dictionary, null);
        popupWindowBuy.showAtLocation(basePop, Gravity.CENTER, 0, 0);
    }

    /**
     * Assumes the buy popup has already been built.
     */
    private void closePopupWindowBuy() {
        popupWindowBuy.dismiss();
    }

    //分享pop
    PopupWindow popupWindow;
    //微信
    LinearLayout btn_share_wx;
    //朋友圈
    LinearLayout btn_share_pyq;
    //关闭
    View btn_closeshare;

    /**
     * Builds the full-screen share popup from pop_share, closing on outside touches and restoring
     * the window alpha on dismiss. Its close and three share buttons report to onClick.
     */
    private void initPop() {
        //获取popwindow菜单的布局
        View view = LayoutInflater.from(this).inflate(R.layout.pop_share, null,false);

        //初始化菜单，定义菜单的宽高
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //点菜单PopupWindow外面，菜单消失
        popupWindow.setOutsideTouchable(true);
        //销毁时的listener
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        //按钮事件
        btn_closeshare = view.findViewById(R.id.btn_closeshare);
        btn_closeshare.setOnClickListener(this);
        //微信
        btn_share_wx = (LinearLayout) view.findViewById(R.id.btn_share_wx);
        btn_share_wx.setOnClickListener(this);
        //朋友圈
        btn_share_pyq = (LinearLayout) view.findViewById(R.id.btn_share_pyq);
        btn_share_pyq.setOnClickListener(this);
        //微博
        btn_share_wb = (LinearLayout) view.findViewById(R.id.btn_share_wb);
        btn_share_wb.setOnClickListener(this);
    }

    /**
     * Builds the share popup on first use, lets it extend over the status bar, dims the activity
     * and shows the popup anchored to the bottom.
     */
    private void showPopWindow() {
        if (popupWindow == null) {
            initPop();
        }
        fitPopupWindowOverStatusBar(true);
        backgroundAlpha(0.5f);
        View basePop = LayoutInflater.from(context).inflate(R.layout.activity_dictionary, null);
        popupWindow.showAtLocation(basePop, Gravity.BOTTOM, 0, 0);
    }

    private void closePopWindow() {
        popupWindow.dismiss();
    }

    /**
     * Sets the alpha of the whole activity window: 0.5 while a popup is up, and 1 again from the
     * popups' dismiss listeners.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * On API 21 and above, uses reflection to write the private PopupWindow field mLayoutInScreen,
     * letting the popup lay out over the status bar. type_pop decides which popup is written, so
     * that popup must already exist. A missing or inaccessible field is only logged.
     */
    public void fitPopupWindowOverStatusBar(boolean needFullScreen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            if (type_pop == 0) {
                mLayoutInScreen.set(popupWindow, needFullScreen);
            } else {
                mLayoutInScreen.set(popupWindowBuy, needFullScreen);
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /*****
     * 以下为分享功能回调
     *****/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the returned intent to the Weibo handler, which reports the outcome through the
        // three callbacks below; all three do nothing.
        super.onActivityResult(requestCode,resultCode,data);
        wbShareHandler.doResultIntent(data,this);
    }

    @Override
    public void onWbShareSuccess() {
    }

    @Override
    public void onWbShareCancel() {
    }

    @Override
    public void onWbShareFail() {
    }

    /**
     * Shows the entry's text, pinyin in "[ ]" and explanation in a dialog. The dialog is shown
     * before its window content is set, because an AlertDialog installs its own content when it is
     * first shown. The first setContentView with the layout id is then replaced by the filled-in
     * inflated view.
     */
    private void showZhujie(){
        AlertDialog dialog;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            dialog = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        } else{
            dialog = new AlertDialog.Builder(context).create();
        }
        dialog.show();

        dialog.getWindow().setContentView(R.layout.pop_zhushi);
        View pop = LayoutInflater.from(context).inflate(R.layout.pop_zhushi, null, false);

        AutoScaleTextView txt_work = (AutoScaleTextView) pop.findViewById(R.id.txt_work);
        txt_work.setText(TEXT);
        TextView txt_pinyin = (TextView) pop.findViewById(R.id.txt_pinyin);
        txt_pinyin.setText("[ "+PHONETIC+" ]");
        TextView txt_zhujie = (TextView) pop.findViewById(R.id.txt_zhujie);
        txt_zhujie.setText(WEXPLAIN);

        dialog.getWindow().setContentView(pop);
        // Sizes the dialog once, before its first draw, when pop has a measured height. The width
        // is screen width minus dp2px(20). The height is dp2px(rootViewWidth/3) when pop is taller
        // than rootViewWidth/3, and otherwise dp2px of pop's height. With rootViewWidth 1080, a
        // 500 px pop gives dp2px(360) and a 200 px pop gives dp2px(200).
        pop.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                pop.getViewTreeObserver().removeOnPreDrawListener(this);

                ViewGroup.LayoutParams params1 = dialog.getWindow().getAttributes();
                params1.width = ScreenUtils.getScreenWidth()-ScreenUtils.dp2px(20);
                if (pop.getHeight() > rootViewWidth/3) {
                    params1.height = ScreenUtils.dp2px((rootViewWidth/3));
                } else {
                    params1.height = ScreenUtils.dp2px(pop.getHeight());
                }
                dialog.getWindow().setAttributes((WindowManager.LayoutParams) params1);
                // Returning true lets the pending draw go ahead; the listener has already removed
                // itself so it does not fire again.
                return true;
            }
        });
    }

    /**
     * How many array entries have been appended to list by onPullUpToRefresh so far.
     */
    int length=0;
    /**
     * Appends the next page of up to 10 entries from array to list, then notifies the adapter.
     * With 25 entries, successive calls move length from 0 to 10, 20 and 25, the last page holding
     * 5. A further call finds length equal to the array size and shows the end-of-list toast.
     * Unlike horizontal_layout, WORKS_ID is read straight from the item here.
     */
    public void onPullUpToRefresh() {
        if (length != array.length()) {
            int sl = 10;
            if (length + 10 > array.length()) {
                sl = array.length() - length;
            }

            for (int i = length; i < length + sl; i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                String goodsCode = jsonObject.optString("GOODS_CODE");
                String GOODS_NAME = jsonObject.optString("GOODS_NAME");
                String CGER_NAME = jsonObject.optString("CGER_NAME");
                String COVER = jsonObject.optString("COVER");
                String TEXT = jsonObject.optString("TEXT");
                String RECOM_CONTENT_SCLASS_N = jsonObject.optString("RECOM_CONTENT_SCLASS_N");
                String CGY_TYPE_NAME = jsonObject.optString("CGY_TYPE_NAME");
                String PAY_TYPE = jsonObject.optString("PAY_TYPE");
                String WORKS_ID = jsonObject.optString("WORKS_ID");
                String type = jsonObject.optString("TYPE");
                //注解
                String PHONETIC = jsonObject.optString("PHONETIC");
                String WEXPLAIN = jsonObject.optString("WEXPLAIN");

                //字帖的高清大图坐标
                String MINX_COORDINATE=jsonObject.optString("MINX_COORDINATE");
                String MINY_COORDINATE=jsonObject.optString("MINY_COORDINATE");
                String MAXX_COORDINATE=jsonObject.optString("MAXX_COORDINATE");
                String MAXY_COORDINATE=jsonObject.optString("MAXY_COORDINATE");

                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", goodsCode);
                map.put("GOODS_NAME", GOODS_NAME);
                map.put("CGER_NAME", CGER_NAME);
                map.put("COVER", COVER);
                map.put("TEXT", TEXT);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                map.put("PAY_TYPE", PAY_TYPE);
                map.put("WORKS_ID", WORKS_ID);
                map.put("TYPE", type);
                //注解
                map.put("PHONETIC", PHONETIC);
                map.put("WEXPLAIN", WEXPLAIN);
                //字帖的高清大图坐标
                map.put("MINX_COORDINATE", MINX_COORDINATE);
                map.put("MINY_COORDINATE", MINY_COORDINATE);
                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                map.put("MAXY_COORDINATE", MAXY_COORDINATE);
                //设置选中
                if (i == selectedNum) {
                    map.put("selected", selectedNum + "");
                } else {
                    map.put("selected", "-1");
                }
                list.add(map);
            }
            length += sl;
            recyclerAdapter.notifyDataSetChanged();
        } else {
            ToastBox.setMessage(context, "已经到底");
        }
    }
}
