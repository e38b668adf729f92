/*
 * Displays one work as a large image assembled from server-listed tiles in a TileView. It also
 * lets the user look up the character under a long press, collect the work or a single character,
 * read and post comments, buy, and share through WXShareUtil or the Weibo SDK. onCreate reads the
 * intent extras and resets state, setPermissions gates initView, and initView builds views and
 * popups and ends with getData. getData sizes the TileView from the tile list and from the content
 * size recorded by a post in onCreate. Requests put userId and terminal info into a JSON body sent
 * through DESUtil.encrypt as the single "json" field, and JSON responses count as success only
 * when rspcode is "0000". Popups share the window alpha, and shareType, bitmapS and bitmapW decide
 * what the share buttons send.
 */
package com.brareto.calligraphy.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.CommentAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.provider.BitmapProviderPicasso;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.EmojiUtil;
import com.brareto.calligraphy.utils.FileDesUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.IsInstallingSoftware;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.utils.WXShareUtil;
import com.brareto.calligraphy.views.AutoScaleTextView;
import com.brareto.calligraphy.views.MarqueTextView;
import com.brareto.calligraphy.views.PullToRefreshListView1;
import com.qozix.tileview.TileView;
import com.qozix.tileview.widgets.ZoomPanLayout;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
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
 * 作品页面
 */
public class SectionActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener,
                                                             PullToRefreshListView1.LoadListener,
                                                             WbShareCallback{

    /** Activity上下文 */
    Context context;
    /** 菊花 */
    Loading loading;
    /** 标题栏 */
    private RelativeLayout rl_top;
    /** 标题栏背景 */
    private RelativeLayout rl_top_touming;
    /** 标题名 */
    private MarqueTextView txt_title;
    /** 子标题名 */
    private TextView txt_section_name;
    /** 返回按钮 */
    private LinearLayout btn_back;
    /** 主布局 */
    private RelativeLayout rl_main;
    /** 购买布局 */
    private RelativeLayout rl_buy;
    /** 底部菜单 */
    private RelativeLayout ll_menu;
    /** 底部菜单背景 */
    private RelativeLayout btn_close_menu;
    /** 菜单--识字按钮 */
    private LinearLayout btn_learnToRead;
    /** 菜单-- 识字按钮图标 */
    private ImageView iv_learnToRead;
    /** 菜单-- 识字按钮文字 */
    private TextView txt_learnToRead;
    /** 菜单--分享按钮 */
    private LinearLayout btn_share;
    /** 菜单--收藏按钮 */
    private LinearLayout btn_collect;
    /** 菜单--点评按钮 */
    private LinearLayout btn_comment;
    /** 菜单--作品列表按钮 */
    private LinearLayout btn_to_worklist;
    /**
     * Menu entry whose click handler only closes the bottom menu through hiddenMenu; it starts no
     * other action.
     */
    private LinearLayout btn_menu_ch;
    /** 菜单--目录按钮 */
    private LinearLayout btn_menu_dir;
    /** 菜单按钮 */
    private LinearLayout btn_menu;
    /** 缩放平移图层 */
    private TileView tileView;
    /** 模糊背景 */
    private ImageView iv_blur;
    /** 收藏状态图示 */
    private ImageView iv_collect;

    /** 瓦片大图的宽 */
    private int imgWidth;
    /** 瓦片大图的高 */
    private int imgHeight;

    /** 瓦片图Provider：用来获取单个图片 */
    private BitmapProviderPicasso bitmapProviderPicasso;
    /** 瓦片名数组 */
    private JSONArray picArr;
    /** 每行瓦片个数 */
    private String linePics;
    /** 瓦片横切或者竖切 */
    private String cutType;
    /** 瓦片的下载状态列表 */
    Map<String, String> downList;

    /** 分享窗口 */
    PopupWindow popupWindow;
    /**
     * Share targets inside the pop_share popup; their clicks are handled in onClick, and what they
     * send depends on shareType.
     */
    LinearLayout btn_share_wx,btn_share_pyq,btn_share_wb;

    /** 微博分享 */
    WbShareHandler wbShareHandler;

    /** 关闭分享窗口按钮 */
    View btn_closeshare;
    /**
     * Image inside the character popup; initPopWork sets it to GONE when the popup is built.
     */
    ImageView iv_to_production;
    /**
     * Button in the character popup that opens the showZhujie dialog with TEXT, PHONETIC and
     * EXPLAIN from the last lookup.
     */
    LinearLayout btn_zhushi;

    /** 购买窗口 */
    PopupWindow popupWindowBuy;
    /**
     * btn_close dismisses the buy popup; ll_commentnull is the empty-state view of the comment
     * popup, shown when the comment response is not a success or has no rows.
     */
    LinearLayout btn_close, ll_commentnull;
    /**
     * Comment list; getComment gives it a new CommentAdapter on each successful non-empty
     * response.
     */
    ListView lv_comment;
    /**
     * Confirm button in the buy popup; its click hides rl_buy, sets look to "1" and reloads the
     * tiles through getData.
     */
    Button btn_buy_now;
    /**
     * Title and cover image of the buy popup, filled once when initPopupWindowBuy builds it; the
     * image goes through getImg and its local file cache.
     */
    TextView txt_buy_name;
    ImageView iv_buy_name;

    /** 是否点击了图片--显示隐藏标题 */
    private boolean isHiddenTitle;
    /** 是否登陆 */
    private boolean isLogin;
    /** 作品名 */
    private String name;
    /** 作者名 */
    private String CGER_NAME;
    /** whichpage */
    private String whichPage;
    /** 列表编码 */
    private String GOODS_CODE;
    /** 列表名 */
    private String GOODS_NAME;
    /** 购买按钮 */
    private ImageButton btn_buy;
    /** 作品编号 */
    private String workId;

    /** 是否处于识字状态 */
    private boolean isWork;
    /** 购买状态 */
    private String look;
    /** 收藏状态 */
    private String collect;
    /** 弹窗中单字的收藏状态 */
    private String dicCollect = "0";
    /** 用户id */
    private String userid;
    /** 单个瓦片高 */
    private int tileViewHeight;
    /** 单个瓦片宽 */
    private int tileViewWidth;
    /** 图层高度 */
    private int rootViewHeight;
    /** 图层宽度 */
    private int rootViewWidth;
    /** 菜单是否可见 */
    boolean isShowMenu;
    /** 菜单是否可点击 */
    boolean isClickMenu;
    /** 分享内容为作品还是释文 */
    String shareType;

    /** 点评弹框 */
    PopupWindow popupWindowCom;
    /** 我的点评弹框 */
    PopupWindow popupWindowMineCom;
    /** 评论字数 */
    TextView txt_num_comment;
    /** 点评弹框--关闭按钮 */
    View btn_closecom;
    /**
     * Sends the typed text through sendComment; whitespace-only input is rejected in onClick
     * first.
     */
    Button btn_sendcomment;
    /**
     * btn_mine_com sits in the comment list popup and opens the write-comment popup; btn_etcomment
     * is only looked up in initPopMineCom and gets no listener.
     */
    LinearLayout btn_etcomment,btn_mine_com;

    /** 写评输入框 */
    EditText et_comment;
    /** 我的点评弹框--关闭按钮*/
    View btn_close_mine;
    /** 评论列表 */
    List<Map<String,String>> listCom;

    /** 评论适配器 */
    CommentAdapter commentAdapter;
    /** 评论分页 */
    int PageNum;
    /**
     * Set from the "activityType" extra and may be null when the extra is absent, which every
     * check allows for; the value "dictionary" makes onCreate read the four coordinate extras and
     * makes getData scroll to and box that region.
     */
    String activityType;

    /** 查字弹框 */
    PopupWindow popupWindowWork;
    /**
     * Character popup labels: the looked-up text, the work title wrapped in 《》, and the author
     * followed by "·" (blank for 佚名).
     */
    TextView txt_work_name,txt_shutie,txt_shujia;
    /**
     * Shows the default image first, then the decrypted character image once it is read from the
     * cache or downloaded.
     */
    ImageView iv_big_word;
    /**
     * Collect, share and close controls of the character popup; the collect listener is replaced
     * on every showPopWindowWork so it captures the current COVER.
     */
    LinearLayout btn_dic_collect,btn_dic_share,btn_close_work;
    /**
     * Extra tap areas of the character popup; both just call closePopWindowWork.
     */
    View btn_close_work1,btn_close_work2;
    /**
     * Collect icon in the character popup, switched between dic_collect and menu_collect_ed
     * according to dicCollect.
     */
    ImageView iv_dic_collect;
    /**
     * Text, pronunciation and explanation from the most recent getWork response; the explanation
     * dialog and the character share read them later, so a newer lookup overwrites what those
     * show.
     */
    String TEXT,PHONETIC,EXPLAIN;

    /** 作品SDcard 路径 */
    private String newPath;
    /** sdcard根路径 */
    private String path;

    /**
     * Bounds of the looked-up character from the intent extras, as decimal strings in
     * ten-thousandths of the full image width and height; getData parses them with Double.valueOf
     * and Float.valueOf.
     */
    String MINX_COORDINATE,MINY_COORDINATE, MAXX_COORDINATE, MAXY_COORDINATE;

    /**
     * Work thumbnail decoded by getImg; shown as the blurred background and used as the share
     * picture when shareType is "shutie", with the share_img resource as fallback while it is
     * null.
     */
    private Bitmap bitmapS;

    /**
     * Decoded character image from the current lookup, scaled to a square; used as the share
     * picture when shareType is "work".
     */
    private Bitmap bitmapW;

    boolean isDanji;

    /** xy缩放比 */
    float scaleNum;
    /** 位移x */
    int moveX;
    /** 位移y */
    int moveY;


    /**
     * Resets every state field, reads the extras, stores the title, then runs the permission check
     * that leads to initView; the content size is recorded later by a posted runnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_section);
        loading = new Loading(context,"",false);
        tileView = (TileView)findViewById(R.id.tileView);
        // Empty when not logged in; this value goes into each request's userId and into some
        // signs, and onResume refreshes it after a login.
        userid = Preference.GetBoolean(context, "isLogin") ? Preference.GetPreference(context, "userId") : "";
        whichPage = "section";
        workId = "";
        name = "";
        CGER_NAME = "";
        GOODS_CODE = "";
        GOODS_NAME = "";
        look = "0";
        collect = "0";
        picArr = new JSONArray();
        linePics = "";
        cutType = "";
        isHiddenTitle = true;
        isLogin = false;
        isWork = false;
        tileViewHeight = 0;
        tileViewWidth = 0;
        rootViewHeight = 0;
        rootViewWidth = 0;
        isShowMenu = false;
        isClickMenu = false;

        TEXT = "";
        PHONETIC = "";
        EXPLAIN = "";

        // Default share content is the whole work; the character popup's share button switches
        // this to "work".
        shareType = "shutie";

        activityType = "";

        MINX_COORDINATE = "";
        MINY_COORDINATE = "";
        MAXX_COORDINATE = "";
        MAXY_COORDINATE = "";

        isDanji = false;

        scaleNum = 0;
        moveX = 0;
        moveY = 0;

        // Filled in getData with one entry per tile and handed to the tile provider, so both sides
        // see the same map.
        downList = new HashMap<>();

        listCom = new ArrayList<>();

        // Comment page counter, advanced by onLoad and reset to 1 by pullLoad.
        PageNum = 1;

        // Created and registered here so that btn_share_wb can call shareMessage at any time;
        // onActivityResult later forwards the share result to it.
        wbShareHandler = new WbShareHandler(this);
        // 注册微博分享
        wbShareHandler.registerApp();

        // Extras come from the launching screen; without a bundle the defaults above stay, so
        // workId remains empty.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle!=null){
            workId = bundle.getString("WORKS_ID");
            name = bundle.getString("WORKS_NAME");
            CGER_NAME = bundle.getString("CGER_NAME");
            whichPage = bundle.getString("whichPage");
            // GOODS_CODE and GOODS_NAME are read only for the "collection" entry point; otherwise
            // they stay empty and the title uses name instead.
            if ("collection".equals(whichPage)){
                GOODS_CODE = bundle.getString("GOODS_CODE");
                GOODS_NAME = bundle.getString("GOODS_NAME");
            }
            activityType = bundle.getString("activityType");
            if (activityType!=null&&activityType.equals("dictionary")){
                MINX_COORDINATE = bundle.getString("MINX_COORDINATE");
                MINY_COORDINATE = bundle.getString("MINY_COORDINATE");
                MAXX_COORDINATE = bundle.getString("MAXX_COORDINATE");
                MAXY_COORDINATE = bundle.getString("MAXY_COORDINATE");
            }

        }

        // getString returns null for a missing extra; falling back to "section" keeps the many
        // later whichPage.equals calls from throwing.
        if (whichPage == null || whichPage.length() ==0){
            whichPage = "section";
        }

        // Stores title and author under the work id as the key, e.g. "Title@Author"; a null
        // CGER_NAME is written as the text "null" by string concatenation.
        Preference.SetPreference(context, workId, name+ "@" + CGER_NAME);

        // sdcard根路径
        path = SdCardTool.getPath();

        // initView, and with it every network load, runs only once storage write access is
        // granted, either right away or from onRequestPermissionsResult.
        setPermissions();

        // Diagnostic logs of screen, status bar and navigation bar heights; they do not affect
        // layout.
        Log.e("OMG","heightPixels:" + getResources().getDisplayMetrics().heightPixels);
        Log.e("OMG", "statusBarHeight:" + getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android")));
        Log.e("OMG", "navigationBarHeight:" + getResources().getDimensionPixelSize(getResources().getIdentifier("navigation_bar_height", "dimen", "android")));

        final View decorView = getWindow().getDecorView();

        // android.R.id.content is the area inside the window decor; its size is the viewport that
        // getData fits the tiled image into.
        final View rootView = getWindow().findViewById(android.R.id.content);

        // 布局完成后记录内容区域的宽高
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Log.e("OMG", "decorViewHeight:" + decorView.getHeight());
                Log.e("OMG", "rootViewHeight:" + rootView.getHeight());

                // Posting delays the read until after the first layout pass, when getHeight and
                // getWidth are non-zero; getData's scale and scroll math divides by these values,
                // so it depends on this runnable having run first.
                rootViewHeight = rootView.getHeight();
                rootViewWidth = rootView.getWidth();
            }
        });


    }

    /**
     * Below API 23 permissions are granted at install, so initView runs directly; on newer
     * versions only WRITE_EXTERNAL_STORAGE is checked before deciding.
     */
    private void setPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 写入权限
            int check_WRITE = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (check_WRITE == PackageManager.PERMISSION_GRANTED) {
                initView();
            } else {
                // Request code 1 must match the case in onRequestPermissionsResult; read storage
                // and internet are asked for together with write.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.INTERNET}, 1);
            }
        } else {
            initView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    initView();
                } else {
                    Toast.makeText(context, "权限申请失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Binds views and listeners, sets the title, starts the one-second timer that hides the title
     * bar, builds the share and comment popups, and starts the thumbnail and tile requests; it
     * must run before any click handler or network callback touches these views.
     */
    private void initView(){
        txt_title = (MarqueTextView) findViewById(R.id.txt_title);
        // Section pages title the work with its author unless the author is null, empty or 佚名;
        // other entry points show the collection name here and the work name in txt_section_name.
        if (whichPage.equals("section")){
            if (CGER_NAME == null || CGER_NAME.length() <= 0 || CGER_NAME.equals("佚名")){
                txt_title.setText(name);
            }else {
                txt_title.setText(name + "·" + CGER_NAME);
            }
        }else {
            txt_title.setText(GOODS_NAME);
        }
        txt_section_name = (TextView) findViewById(R.id.txt_section_name);

        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_menu = (LinearLayout) findViewById(R.id.btn_menu);
        btn_menu.setOnClickListener(this);
        btn_menu_ch = (LinearLayout) findViewById(R.id.btn_menu_ch);
        btn_menu_ch.setOnClickListener(this);
        btn_menu_dir = (LinearLayout) findViewById(R.id.btn_menu_dir);
        btn_menu_dir.setOnClickListener(this);

        btn_share = (LinearLayout) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(this);
        btn_comment = (LinearLayout) findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(this);

        btn_collect = (LinearLayout) findViewById(R.id.btn_collect);
        btn_collect.setOnClickListener(this);

        btn_to_worklist = (LinearLayout) findViewById(R.id.btn_to_worklist);
        btn_to_worklist.setOnClickListener(this);
        btn_learnToRead = (LinearLayout) findViewById(R.id.btn_learnToRead);
        btn_learnToRead.setOnClickListener(this);

        rl_main = (RelativeLayout)findViewById(R.id.rl_main);
        ll_menu = (RelativeLayout)findViewById(R.id.ll_menu);
        rl_buy = (RelativeLayout) findViewById(R.id.rl_buy);
        btn_buy = (ImageButton) findViewById(R.id.btn_buy);
        btn_buy.setOnClickListener(this);
        btn_close_menu = (RelativeLayout)findViewById(R.id.btn_close_menu);
        btn_close_menu.setOnClickListener(this);
        // Full-screen layer behind the menu; it is visible only while the menu is open, so a tap
        // outside the menu closes it.
        btn_close_menu.setVisibility(View.GONE);

        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        // Pan, tap, long-press and zoom events from the TileView go to the zoomPanLayout inner
        // class.
        tileView.addZoomPanListener(new zoomPanLayout());
        iv_learnToRead = (ImageView) findViewById(R.id.iv_learnToRead);
        txt_learnToRead = (TextView) findViewById(R.id.txt_learnToRead);
        iv_blur = (ImageView) findViewById(R.id.iv_blur);
        iv_collect = (ImageView) findViewById(R.id.iv_collect);

        if (whichPage.equals("section")){
            txt_section_name.setVisibility(View.GONE);
        }
        // onFinish runs once after one second; until then isClickMenu is false and btn_menu clicks
        // are ignored.
        new CountDownTimer(1000,1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                rl_top.setVisibility(View.GONE);
                // Fullscreen hides the status bar together with the title bar; a single tap on the
                // image reverses both.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (!whichPage.equals("section")){
                    txt_section_name.setVisibility(View.GONE);
                }
                isClickMenu = true;
            }
        }.start();

        // Order matters: getImg loads the background thumbnail, the popups must exist before any
        // share or comment click, and getData goes last because it configures the TileView.
        getImg(iv_blur);
        initPop();
        initPopCom();

        getData();

    }

    /**
     * 查词
     * @param coorX 横坐标（万分比）
     * @param coorY 纵坐标（万分比）
     */
    public void getWork(String coorX,String coorY) {
        // Milliseconds since the epoch as a string, used as "t" and as the start of "sign" (t +
        // userid + workId).
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + userid + workId);
            json.put("userId", userid);
            json.put("goods_code", workId);
            // coorx and coory are ten-thousandths of the full image width and height, as computed
            // in onLongPress.
            json.put("coorx", coorX);
            json.put("coory", coorY);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole JSON goes through DESUtil.encrypt and is sent as the single form field "json";
        // the other requests in this class use the same envelope.
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getWordByCoor, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                // An empty body is treated like a failure; rspcode "0000" is the success code, and
                // any other code shows rspdesc as the message.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            JSONArray jsonArray = jsonObject.optJSONArray("rspdesc");
                            // Only the first match is used; if rspdesc is missing or empty, the
                            // null access that follows is caught below and shows the data-fail
                            // toast.
                            JSONObject json = jsonArray.optJSONObject(0);
                            String TEXT_CUT_ID = json.optString("TEXT_CUT_ID");
                            String COVER = json.optString("COVER");
                            // TEXT, PHONETIC and EXPLAIN are kept in fields because showZhujie and
                            // the character share read them later.
                            TEXT = json.optString("TEXT");
                            String TYPE = json.optString("TYPE");
                            PHONETIC = json.optString("PHONETIC");
                            EXPLAIN = json.optString("EXPLAIN");

                            showPopWindowWork(TEXT,TEXT_CUT_ID,COVER,TYPE);

                        } else {
                            ToastBox.setMessage(context, jsonObject.optString("rspdesc"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                } else {
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Fetches the purchase state (rspscan) and collection state (rspcoll) of the work; called from
     * onResume, so it refreshes after returning from login.
     */
    private void getIsLook() {
        final String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t",t);
            // This sign is t + workId only, without userid, unlike getWork.
            json.put("sign",t+workId);
            json.put("userId",userid);
            json.put("collectId",workId);
            json.put("type", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }
            @Override
            public void onResponse(String response) {
                if (response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")){
                            // look and collect keep the server's strings; collect "1" means
                            // collected and picks the filled icon.
                            look = jsonObject.optString("rspscan");
                            collect = jsonObject.optString("rspcoll");
                            if (collect.equals("1")){
                                iv_collect.setImageResource(R.mipmap.menu_shoucang_ed);
                            }else {
                                iv_collect.setImageResource(R.mipmap.menu_shoucang);
                            }
                            // For non-section pages the subtitle with work and author appears only
                            // after this response succeeds.
                            if (!whichPage.equals("section")){
                                txt_section_name.setVisibility(View.VISIBLE);
                                if (CGER_NAME == null || CGER_NAME.length() <= 0 || CGER_NAME.equals("佚名")){
                                    txt_section_name.setText(name);
                                }else {
                                    txt_section_name.setText(name + "(" + CGER_NAME + ")");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 作品收藏/取收藏
     */
    private void setCollect(){
        // The loading dialog is hidden in both callbacks; an empty body only hides it and shows no
        // message.
        loading.ChangeDlgMsg("请稍等。。。");
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("storeId", workId);
            // collectType "1" marks a whole work; setCollectWork sends "3" for a character image
            // to the same endpoint.
            json.put("collectType", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.userCollect, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }
            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")){
                            String rspdesc = jsonObject.optString("rspdesc");
                            ToastBox.setMessage(context,rspdesc);
                            // The new state is the local value flipped, not a value read from the
                            // response: "1" becomes "0" with the empty icon, and anything else
                            // becomes "1" with the filled icon.
                            if (collect.equals("1")){
                                collect = "0";
                                iv_collect.setImageResource(R.mipmap.menu_shoucang);
                            }else {
                                collect = "1";
                                iv_collect.setImageResource(R.mipmap.menu_shoucang_ed);
                            }
                        }else {
                            ToastBox.setMessage(context,"收藏失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastBox.setMessage(context,"收藏失败");
                    }
                }
            }
        });
    }

    /**
     * Shows the work thumbnail in imageView, reading path/File_IMG/<workId>/cache/<workId>.jpg
     * when present and otherwise downloading it there first; the decoded bitmap is kept in bitmapS
     * for sharing.
     */
    private void getImg(final ImageView imageView){

        final String newPath  = path + "File_IMG"  + File.separator + workId + File.separator + "cache" + File.separator;
        File uploadfile = new File(newPath);
        // mkdirs creates the whole directory chain so the download callback can write the file
        // into it.
        if (!uploadfile.exists()) {
            uploadfile.mkdirs();
        }

        JSONObject json = new JSONObject();
        try {

            // Unlike the other requests, this body carries no t or sign.
            json.put("userId",userid);
            json.put("worksId", workId);
            json.put("type", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));

        String imgStr = newPath + workId  + ".jpg";
        // When the file already exists the network is skipped and the cached copy is decoded
        // directly.
        if (!SdCardTool.fileIsExists(imgStr)){
            OkhttpUtil.okHttpDownloadFile(UrlUtils.downWorkSPic, params, new CallBackUtil.CallBackFile(newPath, workId  + ".jpg") {
                @Override
                public void onFailure(Call call, Exception e) {

                }

                @Override
                public void onResponse(File response) {
                    try{
                        //用内置解码器方法就能解析图片
                        bitmapS = BitmapFactory.decodeFile(String.valueOf(response),new BitmapFactory.Options());
                        imageView.setImageBitmap(bitmapS);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }else {

            try{
                bitmapS = BitmapFactory.decodeFile(imgStr,new BitmapFactory.Options());

                imageView.setImageBitmap(bitmapS);
            }catch (Exception e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Loads the tile list and tile size, computes the full image size and a fit scale, installs
     * the tile provider, then either jumps to a dictionary character or centers the view; called
     * from initView and again after btn_buy_now.
     */
    private void getData(){
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + workId);
            json.put("userId",userid);
            json.put("workId", workId);

            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getWorksPicList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                Log.d("------------",""+e) ;
            }
            @Override
            public void onResponse(String response) {
                if (response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspCode = jsonObject.optString("rspcode");
                        String rspDesc = jsonObject.optString("rspdesc");
                        if (!rspCode.equals("0000")){
                            ToastBox.setDataFail(context);
                            return;
                        }
                        // rspdesc is itself a JSON string holding picList, linePics and cutType,
                        // while SIZE, the "width,height" of one tile, is read from the outer
                        // object.
                        JSONObject temp = new JSONObject(rspDesc);
                        picArr = temp.optJSONArray("picList");
                        linePics = temp.optString("linePics");
                        cutType = temp.optString("cutType");
                        String SIZE = jsonObject.optString("SIZE");

                        // Tiles are stored in path/File_IMG/<workId>/, the parent of the thumbnail
                        // cache folder; this path is handed to the provider.
                        newPath  = path + "File_IMG" + File.separator + workId + File.separator;
                        File uploadfile = new File(newPath);
                        if (!uploadfile.exists()) {
                            uploadfile.mkdirs();
                        }

                        // Each tile entry is split on "/" and its third segment becomes the key,
                        // e.g. "a/b/c.jpg" gives "c.jpg"; an entry with fewer than three segments
                        // throws and ends in the data-fail toast.
                        for (int i = 0; i < picArr.length(); i++) {
                            String str = picArr.optString(i);
                            String strArr = "";
                            String[] strs = str.split("/");
                            strArr = strs[2];
                            downList.put(strArr, "0");
                        }
                        // SIZE "256,512" gives tiles 256 wide and 512 high; a missing or
                        // non-numeric part throws and is caught below.
                        tileViewWidth = Integer.valueOf(SIZE.split(",")[0]);
                        tileViewHeight = Integer.valueOf(SIZE.split(",")[1]);
                        // linePics must be a non-zero integer because it is the divisor below; "0"
                        // throws ArithmeticException, which is caught below.
                        int linePics = Integer.valueOf(SectionActivity.this.linePics);
                        // 定义向左拼图还是向下拼图
                        if (cutType.equals("X")) {
                            imgWidth = tileViewWidth * (picArr.length() / linePics);
                            imgHeight = tileViewHeight * linePics;
                            tileView.setSize(imgWidth, imgHeight);
                        } else {
                            // Any other cutType treats linePics as tiles per row: the same 12
                            // tiles of 256x512 give 3 columns and 4 rows, so 768x2048.
                            imgWidth = tileViewWidth * linePics;
                            imgHeight = tileViewHeight * (picArr.length() / linePics);
                            tileView.setSize(imgWidth, imgHeight);
                        }
                        // 设置瓦片大小
                        tileView.setSingleSize(tileViewWidth,tileViewHeight);
                        // 定义要加载的瓦片图
                        tileView.addDetailLevel(1, "");
                        // 定义拼图方式
                        double defaultScale = 1;
                        if (cutType.equals("X")) {
                            // The provider receives picArr.length()/linePics and linePics in
                            // opposite order for the two cut types, matching the width and height
                            // formulas above, and shares downList.
                            bitmapProviderPicasso = new BitmapProviderPicasso(picArr, picArr.length() / linePics, linePics, newPath);
                            bitmapProviderPicasso.setDownList(downList);
                            tileView.setBitmapProvider(bitmapProviderPicasso);
                            // Cut "X" always fits the height: e.g. rootViewHeight 1920 over
                            // imgHeight 1536 gives 1.25, rounded half-up to four decimals.
                            defaultScale = new BigDecimal((float) rootViewHeight / imgHeight).setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue();
                        } else {
                            bitmapProviderPicasso = new BitmapProviderPicasso(picArr, linePics, picArr.length() / linePics, newPath);
                            bitmapProviderPicasso.setDownList(downList);
                            tileView.setBitmapProvider(bitmapProviderPicasso);
                            // Other cuts compare aspect ratios: an image relatively wider than the
                            // viewport fits by height, otherwise by width, e.g. 768x2048 (0.375)
                            // in a 1080x1920 view (0.5625) fits by width, giving 1080/768 =
                            // 1.4063.
                            if ((float) imgWidth / imgHeight >= (float) rootViewWidth / rootViewHeight) {
                                defaultScale = new BigDecimal((float) rootViewHeight / imgHeight).setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue();
                            } else {
                                defaultScale = new BigDecimal((float) rootViewWidth / imgWidth).setScale(4,BigDecimal.ROUND_HALF_UP).doubleValue();
                            }
                        }
                        // The fit scale is passed to setmMin and then applied as the starting
                        // scale, so both use the same value.
                        tileView.setmMin((float) defaultScale);
                        // 定义初始缩放值
                        tileView.setScale((float) defaultScale);


                        // The dictionary path needs both MAX coordinates to be non-empty;
                        // otherwise it falls back to the same centering as a normal open.
                        if (activityType!=null&&activityType.equals("dictionary")){

                            if (MAXX_COORDINATE != null && MAXX_COORDINATE.length()>0 && MAXY_COORDINATE != null && MAXY_COORDINATE.length()> 0){
                                // 滚动到所查字的位置
                                if (cutType.equals("X")) {
                                    // Scrolls so the character's center lands mid-viewport: e.g.
                                    // MINX 4000, MAXX 5000 and imgWidth 1024 give 460.8 image px,
                                    // and with rootViewWidth 1080 and scale 1.25 the x is 460.8 -
                                    // 540/1.25 = 28.8; rootViewWidth / 2 is integer division
                                    // before dividing by the scale.
                                    tileView.scrollTo((Double.valueOf(MAXX_COORDINATE) + Double.valueOf(MINX_COORDINATE)) / 2 * imgWidth /10000 - rootViewWidth / 2 / defaultScale, 0);
                                } else {
                                    // Images fitted by height scroll horizontally, and images
                                    // fitted by width scroll vertically, using the same center
                                    // formula on the y bounds and imgHeight.
                                    if ((float) imgWidth / imgHeight >= (float) rootViewWidth / rootViewHeight){
                                        tileView.scrollTo((Double.valueOf(MAXX_COORDINATE) + Double.valueOf(MINX_COORDINATE)) / 2 * imgWidth /10000 - rootViewWidth / 2 / defaultScale, 0);
                                    }else {
                                        tileView.scrollTo(0,(Double.valueOf(MAXY_COORDINATE) + Double.valueOf(MINY_COORDINATE)) / 2 * imgHeight /10000 - rootViewHeight / 2 / defaultScale);
                                    }
                                }

                                // The box corners are converted from ten-thousandths to image
                                // pixels and multiplied by the starting scale, e.g. MINX 4000 on a
                                // 1024-wide image at 1.25 gives 512; any later pan, tap or long
                                // press turns the box off.
                                tileView.isDrawBox(true);
                                tileView.setPoint((float) (Float.valueOf(MINX_COORDINATE) * imgWidth /10000 * defaultScale),
                                        (float) (Float.valueOf(MAXX_COORDINATE) * imgWidth /10000 * defaultScale),
                                        (float) (Float.valueOf(MINY_COORDINATE) * imgHeight /10000 * defaultScale),
                                        (float) (Float.valueOf(MAXY_COORDINATE) * imgHeight /10000 * defaultScale));
                                tileView.setShouldRenderWhilePanning(true);

                                tileView.setShouldLoopScale(true);
                            }else {
                                tileView.defineBounds(0, 0, 0, 0);
                                frameTo(1,0);
                            }
                        }else {
                            tileView.defineBounds(0, 0, 0, 0);
                            frameTo(1,0);
                        }
                    } catch (Exception e) {
                        // Any parse or arithmetic failure above stops setup where it happened,
                        // leaving the TileView partly configured, and shows the data-fail toast.
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                }else {
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Routes TileView gestures to the activity: a single tap toggles the title bar, a long press
     * looks up the character under the finger, and pan and zoom ends record scroll and scale.
     */
    class zoomPanLayout implements ZoomPanLayout.ZoomPanListener {

        @Override
        public void onPanBegin(int x, int y, Origination origination) {
            // Any pan hides the dictionary highlight box.
            tileView.isDrawBox(false);
        }
        @Override
        public void onSingleTapConfirmed(MotionEvent ev, Origination origination) {
            tileView.isDrawBox(false);
            hiddenMenu();
            // isHiddenTitle true means the bars are hidden now, so this tap shows them; the flag
            // is flipped at the end either way.
            if (isHiddenTitle) {
                rl_top.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (!whichPage.equals("section")){
                    txt_section_name.setVisibility(View.VISIBLE);
                }
            } else {
                rl_top.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (!whichPage.equals("section")){
                    txt_section_name.setVisibility(View.GONE);
                }
            }
            isHiddenTitle = !isHiddenTitle;
        }

        @Override
        public void onDoubleTap(MotionEvent ev, Origination origination) {
        }

        @Override
        public void onLongPress(MotionEvent e, Origination origination) {
            tileView.isDrawBox(false);
            // Reads the live scale and scroll instead of relying on onZoomEnd and onPanEnd, so the
            // lookup matches the view as it is now.
            scaleNum = tileView.getScale();
            if (scaleNum==0){
                scaleNum = tileView.getScale();
            }
            moveX =  tileView.getScrollX();
            moveY = tileView.getScrollY();

            // 换算为大图上的万分比坐标
            float x1 = (e.getX()+moveX)/scaleNum *10000 /imgWidth ;
            // Screen point plus scroll, divided by scale, gives image pixels, then
            // ten-thousandths: e.g. a tap at x 300 with scroll 200 at scale 0.5 is image x 1000,
            // which on a 2000-wide image is 5000; y follows the same steps with imgHeight.
            float y1 = (e.getY()+moveY)/scaleNum *10000/imgHeight  ;

            Log.d("SingleTapUp!!!!!!!!!!!", " " +e.getX());
            Log.d("X Y!!!!!!!!!!!", " " +x1+" "+y1);
            // The coordinates are sent as float strings such as "5000.0".
            getWork(""+x1,""+y1);
        }

        @Override
        public void onPanUpdate(int x, int y, Origination origination) {

        }

        @Override
        public void onPanEnd(int x, int y, Origination origination) {
            Log.d("onPanEnd!!!!!!!!!!!", " " +x+" "+y);
            moveX = x;
            moveY = y;

        }

        @Override
        public void onZoomBegin(float scale, Origination origination) {

        }

        @Override
        public void onZoomUpdate(float scale, Origination origination) {

        }

        @Override
        public void onZoomEnd(float scale, Origination origination) {
            Log.d("onZoomEnd!!!!!!!!!!!", " " +scale);
            scaleNum = scale;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // TileView work is paused and resumed together with the activity lifecycle.
        tileView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        tileView.resume();

        // Login state is re-read on each resume, so returning from LoginActivity enables
        // collecting and commenting and updates userid; when logged out, userid keeps its earlier
        // value.
        isLogin = Preference.GetBoolean(context, "isLogin");
        if (isLogin){
            userid = Preference.GetPreference(context,"userId");
        }

        // Refreshes purchase and collection state on every resume, including the first one right
        // after onCreate.
        getIsLook();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // tileView is set to null after destroy; onPause, onResume and frameTo use it without a
        // null check, which holds while the activity is alive.
        tileView.destroy();
        tileView = null;
    }

    /**
     * Posts to the TileView's message queue so scrollToAndCenter runs after pending layout, once
     * the size set in getData has been applied.
     */
    public void frameTo(final double x, final double y) {
        getTileView().post( new Runnable() {
            @Override
            public void run() {
                getTileView().scrollToAndCenter(x, y);
            }
        });
    }

    public TileView getTileView() {
        return tileView;
    }

    /**
     * Single click handler for the activity's own views and for buttons inside the share, buy and
     * comment popups, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, SectionActivity.class);
                finish();
                break;
            case R.id.btn_buy:
                showPopupWindowBuy();
                break;
            // Hides the buy bar and marks the work as viewable locally; no purchase request is
            // sent here, and getData reloads the tiles.
            case R.id.btn_buy_now:
                rl_buy.setVisibility(View.GONE);
                look = "1";
                if (!whichPage.equals("section")){
                    txt_section_name.setVisibility(View.VISIBLE);
                    if (CGER_NAME == null || CGER_NAME.length() <= 0 || CGER_NAME.equals("佚名")){
                        txt_section_name.setText(name);
                    }else {
                        txt_section_name.setText(name + "(" + CGER_NAME + ")");
                    }
                }
                closePopupWindowBuy();
                getData();

                break;
            case R.id.btn_close:
                closePopupWindowBuy();
                break;
            case R.id.btn_close_menu:
                hiddenMenu();
                break;
            case R.id.btn_menu:
                // Ignored until the one-second timer in initView sets isClickMenu; isShowMenu
                // tracks whether the overlay menu is open.
                if (isClickMenu) {
                    if (!isShowMenu) {
                        showMenu();
                        btn_close_menu.setVisibility(View.VISIBLE);
                    } else {
                        ll_menu.setVisibility(View.GONE);
                        btn_close_menu.setVisibility(View.GONE);
                    }
                    isShowMenu = !isShowMenu;
                }
                break;
            // Toggles the reading-mode button's icon and color; the title bar is shown in both
            // cases, and leaving the mode sets isHiddenTitle false so the next tap hides the bar.
            case R.id.btn_learnToRead:
                hiddenMenu();
                rl_top.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (!isWork) {
                    if (!whichPage.equals("section")){
                        txt_section_name.setVisibility(View.GONE);
                    }
                    iv_learnToRead.setImageResource(R.mipmap.menu_word_ed);
                    txt_learnToRead.setTextColor(getResources().getColor(R.color.red_9F191D));
                } else {
                    if (!whichPage.equals("section")){
                        txt_section_name.setVisibility(View.VISIBLE);
                    }
                    isHiddenTitle = false;
                    iv_learnToRead.setImageResource(R.mipmap.menu_word);
                    txt_learnToRead.setTextColor(getResources().getColor(R.color.gray_84));
                }
                isWork = !isWork;
                break;
            // Work-level share: shareType "shutie" makes the share buttons send the work title,
            // the author and bitmapS.
            case R.id.btn_share:
                shareType = "shutie";
                hiddenMenu();
                showPopWindow();
                break;
            case R.id.btn_closeshare:
                closePopWindow();
                // Dismissing the share popup triggers onDismiss, which restores full alpha; when a
                // character was being shared its popup is still open underneath, so the dim is put
                // back.
                if (!shareType.equals("shutie")){
                    backgroundAlpha(0.5f);
                }
                break;
            case R.id.btn_mine_com:
                // The write-comment popup is built lazily on its first use.
                if (popupWindowMineCom == null){
                    initPopMineCom();
                }
                showPopWindowMineCom();
                break;
            case R.id.btn_sendcomment:
                if (et_comment.getText().toString().trim().length()>0){
                    sendComment();
                }else {
                    ToastBox.setMessage(context,"请输入想要评论的内容");
                }
                break;
            case R.id.btn_collect:
                hiddenMenu();
                // Collect and comment need a login; otherwise LoginActivity opens with type
                // "login", and onResume picks up the new state afterwards.
                if (isLogin){
                    setCollect();
                }else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent intent1 = new Intent(context, LoginActivity.class);
                    intent1.putExtra("type", "login");
                    startActivity(intent1);
                }

                break;
            case R.id.btn_comment:
                if (isLogin){
                    hiddenMenu();
                    showPopWindowCom();
                }else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent intent1 = new Intent(context, LoginActivity.class);
                    intent1.putExtra("type", "login");
                    startActivity(intent1);
                }

                break;
            case R.id.btn_menu_ch:
                hiddenMenu();
                break;
            case R.id.btn_menu_dir:
                hiddenMenu();
                // Opens the collection list for GOODS_CODE and GOODS_NAME, which are empty unless
                // this screen was opened from "collection".
                IntentClass.mainintent(context, CollectionActivity.class);
                Intent intent = new Intent(context,CollectionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("GOODS_CODE",GOODS_CODE);
                bundle.putString("GOODS_NAME",GOODS_NAME);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.btn_to_worklist:
                hiddenMenu();
                IntentClass.mainintent(context, SectionWorkActivity.class);
                Intent intent2 = new Intent(context,SectionWorkActivity.class);
                Bundle bundle2 = new Bundle();
                // The work list is opened with this work's id and name under the GOODS_ keys.
                bundle2.putString("GOODS_CODE",workId);
                bundle2.putString("GOODS_NAME",name);
                intent2.putExtras(bundle2);
                startActivity(intent2);
                break;
            case R.id.btn_share_wx:

                closePopWindow();
                // A work share uses the title in 《》 with the author as description, a character
                // share uses TEXT as title with work·author as description, and a missing bitmap
                // falls back to the share_img resource.
                if (shareType.equals("shutie")){
                    if (bitmapS == null){
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
                        new WXShareUtil(context,UrlUtils.downloadAPK,"《"+name+"》",CGER_NAME,"friend",thumb);
                    }else {
                        new WXShareUtil(context,UrlUtils.downloadAPK,"《"+name+"》",CGER_NAME,"friend",bitmapS);
                    }

                }else {
                    if (bitmapW == null){
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
                        new WXShareUtil(context,UrlUtils.downloadAPK,TEXT,"《"+name+"》·"+CGER_NAME,"friend",thumb);
                    }else {
                        new WXShareUtil(context,UrlUtils.downloadAPK,TEXT,"《"+name+"》·"+CGER_NAME,"friend",bitmapW);
                    }

                    // Re-dims because the character popup stays open after the share popup is
                    // dismissed.
                    backgroundAlpha(0.5f);
                }

                break;
            // Same as the btn_share_wx case, with target "pengyouquan" instead of "friend".
            case R.id.btn_share_pyq:
                closePopWindow();
                if (shareType.equals("shutie")){
                    if (bitmapS == null){
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
                        new WXShareUtil(context,UrlUtils.downloadAPK,"《"+name+"》",CGER_NAME,"pengyouquan",thumb);
                    }else {
                        new WXShareUtil(context,UrlUtils.downloadAPK,"《"+name+"》",CGER_NAME,"pengyouquan",bitmapS);
                    }
                }else {
                    if (bitmapW == null){
                        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.mipmap.share_img);
                        new WXShareUtil(context,UrlUtils.downloadAPK,TEXT,"《"+name+"》·"+CGER_NAME,"pengyouquan",thumb);
                    }else {
                        new WXShareUtil(context,UrlUtils.downloadAPK,TEXT,"《"+name+"》·"+CGER_NAME,"pengyouquan",bitmapW);
                    }
                    backgroundAlpha(0.5f);
                }

                break;
            case R.id.btn_share_wb:
                // The package check comes first; when it fails the share popup stays open and only
                // a toast is shown.
                if (!IsInstallingSoftware.installingSoftware(context,"com.sina.weibo")){
                    ToastBox.setMessage(context,"请先安装最新版微博应用");
                    return;
                }
                closePopWindow();
                if (shareType.equals("shutie")){
                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                    weiboMessage.imageObject = getImageObj();

                    weiboMessage.mediaObject = getWebpageObj();

                    // Results come back through onActivityResult and then the WbShareCallback
                    // methods at the end of the class.
                    wbShareHandler.shareMessage(weiboMessage, true);

                }else {
                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                    weiboMessage.imageObject = getImageObjWork();

                    weiboMessage.mediaObject = getWebpageObjWork();

                    wbShareHandler.shareMessage(weiboMessage, true);
                    backgroundAlpha(0.5f);
                }

                break;
            case R.id.btn_closecom:
                closePopWindowCom();
                break;
            // Closing the write-comment popup goes back to the comment list rather than to the
            // image.
            case R.id.btn_close_mine:
                closePopWindowMineCom();
                showPopWindowCom();
                break;
        }
    }

    /**
     * Builds the share image for a work share: share_img decoded at reduced size when bitmapS is
     * null, otherwise a half-size copy of bitmapS.
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // 设置分享图片
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inSampleSize 2 halves each dimension while decoding, e.g. a 400x400 resource decodes to
        // 200x200.
        opt.inSampleSize = 2;
        if (bitmapS == null){
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_img,opt);
            imageObject.setImageObject(bitmap);
        }else {

            Matrix matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f);
            // The scaled copy replaces bitmapS, so later uses start from the smaller bitmap; e.g.
            // 400x400 becomes 200x200 here.
            bitmapS = Bitmap.createBitmap(bitmapS,0,0,bitmapS.getWidth(),bitmapS.getHeight(),matrix,true);
            imageObject.setImageObject(bitmapS);
        }
        return imageObject;
    }

    /**
     * Web page card for a work share: random identify from Utility.generateGUID, title in 《》,
     * author as description, link UrlUtils.downloadAPK.
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = "《"+name+"》";
        mediaObject.description = CGER_NAME;
        // 设置缩略图
        if (bitmapS == null){
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_img);
            mediaObject.setThumbImage(bitmap);
        }else {

            Matrix matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f);
            // Replaces bitmapS with a half-size copy again; since getImageObj runs first in the
            // same share, a 400-wide thumbnail ends up 100 wide here.
            bitmapS = Bitmap.createBitmap(bitmapS,0,0,bitmapS.getWidth(),bitmapS.getHeight(),matrix,true);
            mediaObject.setThumbImage(bitmapS);
        }
        mediaObject.actionUrl = UrlUtils.downloadAPK;
        mediaObject.defaultText = "Webpage";
        return mediaObject;
    }

    /**
     * Character share image: share_img when no character bitmap is loaded, otherwise bitmapW at
     * half size.
     */
    private ImageObject getImageObjWork() {
        ImageObject imageObject = new ImageObject();
        if (bitmapW == null){
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_img);
            imageObject.setImageObject(bitmap);
        }else {
            // 缩小一半后作为分享图片
            Matrix matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f);

            bitmapW = Bitmap.createBitmap(bitmapW,0,0,bitmapW.getWidth(),bitmapW.getHeight(),matrix,true);
            imageObject.setImageObject(bitmapW);
        }

        return imageObject;
    }

    /**
     * Character web page card with TEXT as title and work·author as description; like
     * getImageObjWork, it halves bitmapW and stores the result back.
     */
    private WebpageObject getWebpageObjWork() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = TEXT;
        mediaObject.description = "《"+name+"》·"+CGER_NAME;
        if (bitmapW == null){
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.share_img);
            mediaObject.setThumbImage(bitmap);
        }else {
            // 缩小一半后作为缩略图
            Matrix matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f);

            bitmapW = Bitmap.createBitmap(bitmapW,0,0,bitmapW.getWidth(),bitmapW.getHeight(),matrix,true);
            mediaObject.setThumbImage(bitmapW);
        }

        mediaObject.actionUrl = UrlUtils.downloadAPK;
        mediaObject.defaultText = "Webpage";
        return mediaObject;
    }

    private void showMenu(){
        ll_menu.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the menu and resets isShowMenu so the next btn_menu click opens it; called before
     * most menu actions and on every single tap.
     */
    private void hiddenMenu(){
        isShowMenu = false;
        btn_close_menu.setVisibility(View.GONE);
        ll_menu.setVisibility(View.GONE);
    }

    /**
     * Builds the full-screen buy popup once; it is focusable so it takes key and touch events, and
     * its dismiss restores alpha through onDismiss.
     */
    private void initPopupWindowBuy() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pop_buy, null, false);
        // 创建全屏PopupWindow实例
        popupWindowBuy = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowBuy.setFocusable(true);

        popupWindowBuy.setOutsideTouchable(true); //设置点击外部可取消PopupWindow
        popupWindowBuy.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 消失时恢复背景透明度
        popupWindowBuy.setOnDismissListener(this);

        btn_buy_now = (Button) view.findViewById(R.id.btn_buy_now);
        btn_buy_now.setOnClickListener(this);

        btn_close = (LinearLayout) view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);


        txt_buy_name = (TextView) view.findViewById(R.id.txt_buy_name);
        txt_buy_name.setText(name+"·"+CGER_NAME);
        iv_buy_name = (ImageView) view.findViewById(R.id.iv_buy_name);
        getImg(iv_buy_name);

    }

    /**
     * Dims the activity to 0.5 alpha before showing the popup centered; onDismiss sets it back to
     * 1.
     */
    private void showPopupWindowBuy() {
        if (popupWindowBuy == null) {
            initPopupWindowBuy();
        }
        fitPopupWindowOverStatusBar(true);
        this.backgroundAlpha(0.5f);
        final View decorView = LayoutInflater.from(this).inflate(R.layout.activity_section, null);
        popupWindowBuy.showAtLocation(decorView, Gravity.CENTER, 0, 0);

    }

    private void closePopupWindowBuy() {
        popupWindowBuy.dismiss();
    }

    /**
     * The share popup is built once in initView and reused for both work and character shares;
     * unlike the buy popup it is not made focusable.
     */
    private void initPop() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pop_share, null, false);
        // 创建全屏PopupWindow实例
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true); //设置点击外部可取消PopupWindow
        popupWindow.setOnDismissListener(this);

        btn_closeshare = view.findViewById(R.id.btn_closeshare);
        btn_closeshare.setOnClickListener(this);
        btn_share_wx = (LinearLayout) view.findViewById(R.id.btn_share_wx);
        btn_share_wx.setOnClickListener(this);
        btn_share_pyq = (LinearLayout) view.findViewById(R.id.btn_share_pyq);
        btn_share_pyq.setOnClickListener(this);
        btn_share_wb = (LinearLayout) view.findViewById(R.id.btn_share_wb);
        btn_share_wb.setOnClickListener(this);


    }

    private void showPopWindow() {
        fitPopupWindowOverStatusBar(true);
        this.backgroundAlpha(0.5f);
        final View decorView = LayoutInflater.from(context).inflate(R.layout.activity_section, null);
        popupWindow.showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
    }

    private void closePopWindow() {
        popupWindow.dismiss();
    }

    /**
     * Window alpha from 0 to 1 dims the whole activity window behind the popups: 0.5 while a
     * dimming popup shows, 1 after dismiss.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    /**
     * 修复popupWindow 5.0以后的版本盖住状态栏的问题
     *
     * @param enable
     */
    public void fitPopupWindowOverStatusBar(boolean enable) {
        /* 通过反射，获得PopupWindow 隐藏的属性mLayoutInScreen并设值 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // Sets PopupWindow's private mLayoutInScreen flag on popupWindow through reflection; if
        // the field is missing or inaccessible, only a stack trace is printed.
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(true);
            mLayoutInScreen.set(popupWindow, enable);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Comment list popup, built once; it has no dismiss listener, and showPopWindowCom does not
     * dim, so the window alpha is left unchanged.
     */
    private void initPopCom() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pop_comment, null, false);
        // 创建全屏PopupWindow实例
        popupWindowCom = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowCom.setOutsideTouchable(true); //设置点击外部可取消PopupWindow


        ll_commentnull = (LinearLayout) view.findViewById(R.id.ll_commentnull);
        lv_comment = (ListView) view.findViewById(R.id.lv_comment);
        lv_comment.setVisibility(View.VISIBLE);

        btn_closecom = view.findViewById(R.id.btn_closecom);
        btn_closecom.setOnClickListener(this);

        btn_mine_com = (LinearLayout) view.findViewById(R.id.btn_mine_com);
        btn_mine_com.setOnClickListener(this);

    }

    /**
     * Reloads the comments each time the popup is shown; the list is filled asynchronously after
     * the popup appears.
     */
    private void showPopWindowCom() {
        getComment();
        fitPopupWindowOverStatusBar(true);
        final View decorView = LayoutInflater.from(context).inflate(R.layout.activity_section, null);
        popupWindowCom.showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
    }

    private void closePopWindowCom() {
        popupWindowCom.dismiss();
    }

    /**
     * Requests one page of comments for this work with a page size of 10000.
     */
    private void getComment() {
        JSONObject json = new JSONObject();
        try {
            json.put("PageNum", ""+PageNum);
            json.put("PageSize", "10000");
            json.put("GOODS_CODE", workId);
            json.put("USER_ID", userid);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getDisscussContent, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
            }
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            ll_commentnull.setVisibility(View.GONE);
                            // listCom is cleared on each successful response, so a page step from
                            // onLoad replaces the list rather than appending to it.
                            listCom.clear();
                            JSONArray jsonArray = jsonObject.optJSONArray("rspdesc");
                            if (jsonArray !=null) {
                                for (int i = 0; i <jsonArray.length() ; i++) {
                                    JSONObject josnComment = jsonArray.optJSONObject(i);
                                    String TIME = josnComment.optString("TIME");
                                    String REPLY_COMNT =josnComment.optString("REPLY_COMNT");
                                    String COMMT_CONTENT_ID = josnComment.optString("COMMT_CONTENT_ID");
                                    String NICKNAME =josnComment.optString("NICKNAME");
                                    String DELE = josnComment.optString("DELE");
                                    String USER_ID = josnComment.optString("USER_ID");

                                    Map<String,String> mapComment = new HashMap<>();
                                    mapComment.put("NICK",NICKNAME);
                                    mapComment.put("TIME",TIME);
                                    mapComment.put("COMMENT",REPLY_COMNT);
                                    mapComment.put("COMMT_CONTENT_ID",COMMT_CONTENT_ID);
                                    mapComment.put("DELE",DELE);
                                    mapComment.put("USER_ID",USER_ID);

                                    listCom.add(mapComment);

                                }
                                // A new adapter is created each time instead of notifying the old
                                // one; an empty result swaps the list for the empty view.
                                if (listCom.size()>0) {
                                    ll_commentnull.setVisibility(View.GONE);
                                    lv_comment.setVisibility(View.VISIBLE);

                                    commentAdapter = new CommentAdapter(context, listCom);
                                    lv_comment.setAdapter(commentAdapter);

                                }else {
                                    ll_commentnull.setVisibility(View.VISIBLE);
                                    lv_comment.setVisibility(View.GONE);
                                }


                            }else {
                                // A missing rspdesc array shows the empty view but leaves the
                                // list's visibility as it was.
                                ll_commentnull.setVisibility(View.VISIBLE);
                            }

                        }else {
                            ll_commentnull.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                }else {
                    ToastBox.setDataFail(context);
                }

            }
        });
    }

    /**
     * Write-comment popup, focusable with ADJUST_RESIZE so the soft keyboard resizes the popup
     * instead of covering the input.
     */
    private void initPopMineCom() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pop_mine_comment, null, false);
        // 创建全屏PopupWindow实例
        popupWindowMineCom = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowMineCom.setFocusable(true);
        popupWindowMineCom.setOutsideTouchable(true); //设置点击外部可取消PopupWindow
        popupWindowMineCom.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        txt_num_comment = (TextView) view.findViewById(R.id.txt_num_comment);
        et_comment = (EditText) view.findViewById(R.id.et_comment);

        // 评论最多200字
        et_comment.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        // The counter shows the current length over 200, e.g. "37/200"; the length filter set
        // above stops input beyond 200 characters.
        et_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                txt_num_comment.setText(charSequence.length()+"/200");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btn_close_mine = view.findViewById(R.id.btn_close_mine);
        btn_close_mine.setOnClickListener(this);
        btn_sendcomment = (Button) view.findViewById(R.id.btn_sendcomment);
        btn_sendcomment.setOnClickListener(this);

        btn_etcomment = (LinearLayout)view.findViewById(R.id.btn_etcomment);
    }

    /**
     * Closes the list popup first so that only one comment popup is visible, then shows this one
     * at the bottom.
     */
    private void showPopWindowMineCom() {
        closePopWindowCom();
        et_comment.setFocusable(true);
        fitPopupWindowOverStatusBar(true);
        final View decorView = LayoutInflater.from(context).inflate(R.layout.activity_section, null);
        popupWindowMineCom.showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
        //打开输入法
        Handler handler = new Handler();
        // The 300 ms delay lets the popup window attach before focus is requested and
        // showSoftInput is called, since the keyboard needs a focused view in a visible window.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                et_comment.setFocusable(true);
                et_comment.setFocusableInTouchMode(true);
                et_comment.requestFocus();
                et_comment.setSelection(0);
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_comment, 0);
            }
        }, 300);
    }

    private void closePopWindowMineCom() {
        // Clears the draft so the next open starts empty; the TextWatcher updates the counter as
        // well.
        et_comment.setText("");
        popupWindowMineCom.dismiss();
    }

    /**
     * Posts the text as a new comment (OPERATION "1", empty REPLY_COMMT_ID1) after emoji
     * conversion, and on success returns to the refreshed comment list.
     */
    private void sendComment(){
        loading.ChangeDlgMsg("正在发送。。。");
        loading.show();
        JSONObject json = new JSONObject();
        String msgstr = et_comment.getText().toString();

        try {

           // If emojiConvert or a put throws, the exception is only printed, and the request still
           // goes out with whatever fields were set before it.
           msgstr = EmojiUtil.emojiConvert(msgstr);

            json.put("OPERATION", "1");
            json.put("USER_ID",userid);
            json.put("GOODS_CODE", workId);
            json.put("REPLY_COMNT", msgstr);
            json.put("REPLY_COMMT_ID1", "");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.newDiscuss, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loading.hide();
            }
            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0){
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        String rspCode = jsonObject.optString("rspcode");
                        if (rspCode.equals("0000")){
                            closePopWindowMineCom();
                            showPopWindowCom();
                            getComment();
                        }else {
                            ToastBox.setMessage(context,"评论失败");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        ToastBox.setMessage(context,"评论失败");
                    }
                }else {
                    ToastBox.setMessage(context,"评论失败");
                }
            }
        });
    }

    /**
     * Appends a backslash, the letter u and the unpadded hex of each UTF-16 char: 中 gives
     * backslash u4e2d, while A gives backslash u41 with no leading zeros.
     */
    public static String stringToUnicode(String string) {

        StringBuffer unicode = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            // 取出每一个字符
            char c = string.charAt(i);
            // 转换为unicode
            unicode.append("\\u" + Integer.toHexString(c));
        }
        return unicode.toString();
    }

    /**
     * Character popup, built on the first lookup; its dismiss restores alpha, and its share button
     * switches shareType to "work" before opening the share popup on top of it.
     */
    private void initPopWork() {
        final View view = LayoutInflater.from(this).inflate(R.layout.pop_work_img, null, false);
        // 创建全屏PopupWindow实例
        popupWindowWork = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowWork.setFocusable(true);

        popupWindowWork.setOutsideTouchable(true); //设置点击外部可取消PopupWindow
        popupWindowWork.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 消失时恢复背景透明度
        popupWindowWork.setOnDismissListener(this);

        txt_work_name = (TextView) view.findViewById(R.id.txt_work_name);
        txt_shutie =  (TextView) view.findViewById(R.id.txt_shutie);
        txt_shujia =  (TextView) view.findViewById(R.id.txt_shujia);
        iv_big_word = (ImageView) view.findViewById(R.id.iv_big_word);
        btn_close_work = (LinearLayout)view.findViewById(R.id.btn_close_work);
        btn_close_work.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopWindowWork();
            }
        });
        btn_close_work1 = view.findViewById(R.id.btn_close_work1);
        btn_close_work1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopWindowWork();
            }
        });
        btn_close_work2 = view.findViewById(R.id.btn_close_work2);
        btn_close_work2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopWindowWork();
            }
        });

        iv_to_production = (ImageView) view.findViewById(R.id.iv_to_production);
        iv_to_production.setVisibility(View.GONE);
        btn_zhushi = (LinearLayout) view.findViewById(R.id.btn_zhushi);
        btn_zhushi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showZhujie();
            }
        });

        iv_dic_collect = (ImageView)view.findViewById(R.id.iv_dic_collect);
        btn_dic_collect = (LinearLayout)view.findViewById(R.id.btn_dic_collect);
        btn_dic_share = (LinearLayout)view.findViewById(R.id.btn_dic_share);
        btn_dic_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareType = "work";
                showPopWindow();
            }
        });

    }

    /**
     * Shows the looked-up character: refreshes its collect state, fills the titles, loads the
     * image from the local cache or the server, and finally dims the window and shows the popup
     * centered.
     */
    private void showPopWindowWork(String TEXT, String TEXT_CUT_ID, final String COVER, String TYPE) {
        if (popupWindowWork == null) {
            initPopWork();
        }
        getIsLookWork(COVER);
        btn_dic_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCollectWork(COVER);
            }
        });

        // Collection pages name the collection in the title line, other pages name the work.
        if (whichPage.equals("collection")){
            txt_shutie.setText("《" +GOODS_NAME+"》");
        }else {
            txt_shutie.setText("《" +name+"》");
        }

        if (!CGER_NAME.equals("佚名")){
            txt_shujia.setText(CGER_NAME+"·");
        }else {
            txt_shujia.setText("");
        }


        txt_work_name.setText(TEXT);
        iv_big_word.setImageResource(R.mipmap.default_img);
        String newFile  = path + "File_IMG" + File.separator + workId + File.separator + "Dictionary_IMG" + File.separator;
        File uploadfile = new File(newFile);
        if (!uploadfile.exists()) {
            uploadfile.mkdirs();
        }
        // This local newPath shadows the field and points at
        // path/File_IMG/<workId>/Dictionary_IMG/<COVER>.
        String newPath = newFile + COVER ;
        if (!SdCardTool.fileIsExists(newPath)){
            getImgWork(COVER,newFile,iv_big_word);
        }else {
            try {
                // The cached file holds the bytes exactly as downloaded; FileDesUtil.decryptFile
                // turns them back into image bytes with a fixed key string before decoding.
                InputStream inputStream = new FileInputStream(newPath);
                // 解密本地缓存的图片文件
                byte[] encryptBytes = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", inputStream);
                ByteArrayInputStream bais = new ByteArrayInputStream(encryptBytes);

                //用内置解码器方法就能解析图片
                bitmapW = BitmapFactory.decodeStream(bais,null,new BitmapFactory.Options());
                // Scaled to a square of screen width minus 40dp, ignoring aspect ratio, e.g. 1080
                // px at 3x density gives 960x960; a failed decode leaves a null bitmap, and the
                // exception that follows is caught below.
                bitmapW = Bitmap.createScaledBitmap(bitmapW, ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(40), ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(40), false);
                iv_big_word.setImageBitmap(bitmapW);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        fitPopupWindowOverStatusBar(true);
        this.backgroundAlpha(0.5f);
        final View decorView = LayoutInflater.from(context).inflate(R.layout.activity_section, null);
        popupWindowWork.showAtLocation(decorView, Gravity.CENTER, 0, 0);
    }

    /**
     * Downloads one character image to FilePath/cover and shows it with the same decrypt-and-scale
     * steps as the cached case; the loading dialog's message is changed, and the dialog is hidden
     * in both callbacks.
     */
    private void getImgWork(String cover, String FilePath, final ImageView imageView) {

        loading.ChangeDlgMsg("正在加载高清大图，请稍等。。。");
        JSONObject json = new JSONObject();
        final String t = String.valueOf(new Date().getTime());
        try {
            json.put("t",t);
            // The sign here is t + cover, the character image name.
            json.put("sign",t+cover);
            json.put("userId",userid);
            json.put("worksId",workId);
            json.put("picName",cover);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params, new CallBackUtil.CallBackFile(FilePath,cover) {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(File response) {
                loading.hide();
                try {
                    InputStream inputStream = new FileInputStream(response);
                    // 解密下载的图片文件
                    byte[] encryptBytes = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", inputStream);
                    ByteArrayInputStream bais = new ByteArrayInputStream(encryptBytes);

                    //用内置解码器方法就能解析图片
                    bitmapW = BitmapFactory.decodeStream(bais,null,new BitmapFactory.Options());
                    bitmapW = Bitmap.createScaledBitmap(bitmapW, ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(40), ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(40), false);
                    imageView.setImageBitmap(bitmapW);
                }catch (Exception e){
                    e.printStackTrace();
                    ToastBox.setDataFail(context);
                }

            }
        });

    }

    private void closePopWindowWork() {
        popupWindowWork.dismiss();
    }

    /**
     * Explanation dialog for the last lookup; the content view is set after show because the
     * dialog window exists only then, and is then replaced with the filled view.
     */
    private void showZhujie(){
        final AlertDialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        } else {
            dialog = new AlertDialog.Builder(context).create();
        }
        dialog.show();
        dialog.getWindow().setContentView(R.layout.pop_zhushi);
        // Set content view
        final View view = LayoutInflater.from(context).inflate(R.layout.pop_zhushi, null);
        AutoScaleTextView txt_work = (AutoScaleTextView) view.findViewById(R.id.txt_work);
        txt_work.setText(TEXT);
        TextView txt_pinyin = (TextView) view.findViewById(R.id.txt_pinyin);
        txt_pinyin.setText("[ "+PHONETIC+" ]");
        TextView txt_zhushi = (TextView) view.findViewById(R.id.txt_zhujie);
        txt_zhushi.setText(EXPLAIN);
        dialog.getWindow().setContentView(view);
        // Runs once before the first draw, when the view has a measured height, and removes itself
        // so the resize is not repeated on later frames.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 获取完宽高后移除监听
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20);
                // With rootViewWidth 1080, a view taller than 360 gets dp2px(360) as height, and a
                // shorter one gets dp2px of its own height.
                if (view.getHeight()>rootViewWidth/3){
                    params.height = ScreenUtils.dp2px(rootViewWidth/3);
                }else {
                    params.height = ScreenUtils.dp2px(view.getHeight());
                }

                dialog.getWindow().setAttributes(params);

                // Returning true lets the current draw go ahead with the new size.
                return true;
            }
        });
    }

    /**
     * Same endpoint and envelope as getIsLook, but keyed by the character's COVER name; only
     * rspcoll is used and stored in dicCollect.
     */
    private void getIsLookWork(String storeId) {
        final String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t",t);
            json.put("sign",t+storeId);
            json.put("userId",userid);
            json.put("collectId",storeId);
            json.put("type", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }
            @Override
            public void onResponse(String response) {
                if (response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")){
                            jsonObject.optString("rspscan");
                            dicCollect = jsonObject.optString("rspcoll");
                            if (dicCollect.equals("1")){
                                iv_dic_collect.setImageResource(R.mipmap.menu_collect_ed);
                            }else {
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

    /**
     * 图片收藏/取收藏
     */
    private void setCollectWork(String storeId){
        // Toggles collection of a character image (collectType "3"), flipping dicCollect locally
        // on success, as setCollect does for the work.
        loading.ChangeDlgMsg("请稍等。。。");
        loading.show();
        final String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + userid);
            json.put("userId", userid);
            json.put("storeId", storeId);
            json.put("collectType", "3");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json",DESUtil.encrypt(context,json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.userCollect, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }
            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0){
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")){
                            String rspdesc = jsonObject.optString("rspdesc");
                            ToastBox.setMessage(context,rspdesc);
                            if (dicCollect.equals("1")){
                                dicCollect = "0";
                                iv_dic_collect.setImageResource(R.mipmap.dic_collect);
                            }else {
                                dicCollect = "1";
                                iv_dic_collect.setImageResource(R.mipmap.menu_collect_ed);
                            }
                        }else {
                            ToastBox.setMessage(context,"收藏失败");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        ToastBox.setMessage(context,"收藏失败");
                    }
                }else {
                    ToastBox.setMessage(context,"收藏失败");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the topmost known popup in a fixed order (share, buy, comment list,
        // write-comment with return to the list, character) and leaves the screen only when none
        // is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                closePopWindow();
            } else if (popupWindowBuy != null && popupWindowBuy.isShowing()) {
                closePopupWindowBuy();
            } else if (popupWindowCom != null && popupWindowCom.isShowing()) {
                closePopWindowCom();
            }else if (popupWindowMineCom != null && popupWindowMineCom.isShowing()) {
                closePopWindowMineCom();
                showPopWindowCom();
            }else if (popupWindowWork != null && popupWindowWork.isShowing()) {
                closePopWindowWork();
            }else {
                IntentClass.closeintent(context, SectionActivity.class);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * popWindow消失事件
     */
    @Override
    public void onDismiss() {
        // Shared by the share, buy and character popups; restoring alpha 1 undoes the 0.5 dim
        // their show methods apply.
        backgroundAlpha(1f);
    }

    @Override
    public void onLoad() {
        // PullToRefreshListView1 paging callbacks; because getComment clears listCom on success,
        // each ends up showing only the page it requested.
        PageNum = PageNum+1;

        getComment();
    }

    @Override
    public void pullLoad() {
        PageNum = 1;
        listCom.clear();
        getComment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share result intent goes to WbShareHandler.doResultIntent with this activity as the
        // callback.
        super.onActivityResult(requestCode, resultCode, data);

        // 接收微博客户端返回的数据
        wbShareHandler.doResultIntent(data, this);
    }

    /**
     * Share outcomes are accepted without any feedback to the user.
     */
    @Override
    public void onWbShareSuccess() {

    }

    @Override
    public void onWbShareCancel() {
    }

    @Override
    public void onWbShareFail() {
    }



}
