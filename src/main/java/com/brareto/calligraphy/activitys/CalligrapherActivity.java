/*
 * Shows the detail screen for one calligrapher, whose id arrives as the "cgerId" intent extra.
 * onCreate binds the views and then fires three requests: the profile, the cached or downloaded
 * portrait, and the favourite state. Each request builds a JSON body with device fields, usually
 * adding a millisecond timestamp "t" and a concatenated "sign". The body is encrypted with
 * DESUtil.encrypt and posted as the single form field "json". A successful profile response fills
 * the string fields, then show() renders the header and the biography and achievement panels, and
 * getProduction() loads the works grid. Three tab buttons switch between those panels, and the
 * collect button toggles the favourite using the collect flag that getCollect() keeps in step with
 * the server.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.ProducitonAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.FormatDate;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.FullLineTextView;

import java.io.File;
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
 * 书家详情
 */

public class CalligrapherActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * These widgets are bound in initView() and stay null until then, so every request callback
     * below depends on initView() having run first in onCreate.
     */
    private LinearLayout btn_back;
    private LinearLayout btn_collect;
    private Button btn_zuopin;
    private Button btn_shengping;
    private Button btn_chengjiu;
    /**
     * The biography and achievement containers start without text views of their own; show()
     * appends one generated paragraph view per line of text, plus dividers.
     */
    private LinearLayout ll_shengping;
    private LinearLayout ll_chengjiu;
    private GridView gv_zuopin;
    /**
     * ll_null and txt_null form one empty-state view shared by all three tabs; whichever tab is
     * selected rewrites its text and toggles it.
     */
    private LinearLayout ll_null;
    private TextView txt_null;

    /**
     * Set to the activity itself as the first step of onCreate; it is captured by every network
     * callback and view constructor in this class.
     */
    Context context;

    private ImageView iv_calligrapher_head;//书家头像
    private ImageView iv_collect;//收藏
    private TextView txt_calligrapher_name;//书家姓名
    private TextView txt_calligrapher_date;//书家生卒年代
    private TextView txt_calligrapher_dynasty;//书家朝代
    private TextView txt_calligrapher_title;//书家称号
    private TextView txt_calligrapher_where;//书家籍贯
    /**
     * Created only once getProduction has finished adding rows, and only when at least one row
     * arrived.
     */
    private ProducitonAdapter producitonAdapter;
    /**
     * Rows of the works grid, each a map keyed by the server's column names; getProduction appends
     * to it and onItemClick reads it by grid position, so list index and grid position must stay
     * aligned.
     */
    private List<Map<String, String>> list = new ArrayList<>();
    /**
     * One dialog shared by setCollect and getInfo; getProduction only hides it if still showing.
     */
    Loading loading;
    /**
     * Read from preferences in onCreate and refreshed in onResume only while logged in; it is sent
     * as "userId" and concatenated into each sign.
     */
    String userid = "";
    /**
     * Id from the launching intent; it keys the profile, works and favourite-status lookups and
     * names the cached portrait file. It stays empty if the intent has no extras.
     */
    String cgerId = "";// 书家id

    /**
     * These profile fields stay empty strings until getInfo parses a successful response; the tab
     * empty checks and setCollect's storeId read them, so they see blanks before that.
     */
    String CGER_ID = ""; //编码
    String CGER_NAME = ""; //姓名
    String GENDER = ""; //性别
    String NATION_NAME = "";//国籍名称
    String DYNASTY_NAME = "";//朝代纪年名称
    String START_STOP_TIME = "";//开始停止纪年
    String BORN_TIME = "";//出生纪年
    String DEATH_TIME = "";//去世时间
    String SEC_NAME = ""; //副姓氏
    String NICK_NAME = "";  //用字
    String DESCENT = "";//族裔
    String BIRTH_PLACE = "";//籍贯
    String ALIAS = "";//号
    String IMPT_DEEDS = "";//重大事件
    String ACHIEVEMENT = "";//成就
    String LIFE = "";//生平
    /**
     * Favourite flag kept as the string "1" or "0"; getCollect overwrites it from the server and
     * setCollect flips it after a successful toggle.
     */
    String collect = "0";//是否被收藏 0-不是 1-是

    /**
     * Decides in onClick whether the collect button toggles the favourite or opens the login
     * screen.
     */
    private boolean isLogin = false;//登录状态

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_calligrapher);

        // The loading dialog is built before any request so getInfo can show it immediately.
        loading = new Loading(context, "", false);
        userid = Preference.GetPreference(context, "userId");
        isLogin = Preference.GetBoolean(context, "isLogin");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cgerId = bundle.getString("cgerId");
            // 书家id
        }
        // initView must precede the requests because their callbacks write straight into the
        // views. Since onResume also runs after onCreate, the favourite status is requested twice
        // on first start.
        initView();
        getInfo();
        getHead();
        getCollect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading login state here means that after returning from LoginActivity the new userId
        // is picked up and the favourite icon is re-queried; when logged out, userid keeps
        // whatever value it held before.
        isLogin = Preference.GetBoolean(context, "isLogin");
        if (isLogin) {
            userid = Preference.GetPreference(context, "userId");
        }
        getCollect();
    }

    /**
     * 执行初始化,控件加载
     */
    private void initView() {

        iv_calligrapher_head = (ImageView) findViewById(R.id.iv_calligrapher_head);
        iv_collect = (ImageView) findViewById(R.id.iv_collect);

        txt_calligrapher_name = (TextView) findViewById(R.id.txt_calligrapher_name);
        txt_calligrapher_date = (TextView) findViewById(R.id.txt_calligrapher_date);
        txt_calligrapher_dynasty = (TextView) findViewById(R.id.txt_calligrapher_dynasty);
        txt_calligrapher_title = (TextView) findViewById(R.id.txt_calligrapher_title);
        // The title view is hidden here and nothing in this class makes it visible again, so the
        // ALIAS text written by show() is not displayed.
        txt_calligrapher_title.setVisibility(View.GONE);
        txt_calligrapher_where = (TextView) findViewById(R.id.txt_calligrapher_where);

        //返回按钮，收藏按钮
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_collect = (LinearLayout) findViewById(R.id.btn_collect);
        btn_collect.setOnClickListener(this);

        //作品，生平，成就
        btn_zuopin = (Button) findViewById(R.id.btn_zuopin);
        btn_zuopin.setOnClickListener(this);
        btn_shengping = (Button) findViewById(R.id.btn_shengping);
        btn_shengping.setOnClickListener(this);
        btn_chengjiu = (Button) findViewById(R.id.btn_chengjiu);
        btn_chengjiu.setOnClickListener(this);

        ll_shengping = (LinearLayout) findViewById(R.id.ll_shengping);//生平
        ll_chengjiu = (LinearLayout) findViewById(R.id.ll_chengjiu);//成就
        gv_zuopin = (GridView) findViewById(R.id.gv_zuopin);//作品
        // Grid taps go to onItemClick, which relies on the adapter being built from the same list.
        gv_zuopin.setOnItemClickListener(this);//作品

        ll_null = (LinearLayout) findViewById(R.id.ll_null);
        txt_null = (TextView) findViewById(R.id.txt_null);


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back://返回
                // Runs the IntentClass close helper for this class before finishing the activity.
                IntentClass.closeintent(context, CalligrapherActivity.class);
                finish();
                break;
            case R.id.btn_collect://执行收藏
                // Toggling needs a logged-in user; otherwise LoginActivity opens with type
                // "login", and onResume refreshes userid and the icon on return.
                if (isLogin) {
                    setCollect();
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("type", "login");
                    startActivity(intent);
                }
                break;
            case R.id.btn_zuopin://作品
                // Every tab case follows one pattern: the chosen button gets the selected
                // background and white text, the others get background 0 and gray text, its panel
                // is shown and the other two are hidden.
                btn_zuopin.setBackgroundResource(R.mipmap.selected);
                btn_zuopin.setTextColor(getResources().getColor(R.color.white));
                btn_shengping.setBackgroundResource(0);
                btn_shengping.setTextColor(getResources().getColor(R.color.gray_txt));
                btn_chengjiu.setBackgroundResource(0);
                btn_chengjiu.setTextColor(getResources().getColor(R.color.gray_txt));
                gv_zuopin.setVisibility(View.VISIBLE);
                ll_shengping.setVisibility(View.GONE);
                ll_chengjiu.setVisibility(View.GONE);

                // The empty view is hidden first so an empty message left by another tab does not
                // linger over this one.
                ll_null.setVisibility(View.GONE);
                // The list is filled asynchronously by getProduction, so tapping this tab before
                // that response arrives shows the "no works" message.
                if (list.size() == 0) {
                    gv_zuopin.setVisibility(View.GONE);
                    ll_null.setVisibility(View.VISIBLE);
                    txt_null.setText("暂无作品");
                }

                break;
            case R.id.btn_shengping://生平
                btn_shengping.setBackgroundResource(R.mipmap.selected);
                btn_shengping.setTextColor(getResources().getColor(R.color.white));
                btn_zuopin.setBackgroundResource(0);
                btn_zuopin.setTextColor(getResources().getColor(R.color.gray_txt));
                btn_chengjiu.setBackgroundResource(0);
                btn_chengjiu.setTextColor(getResources().getColor(R.color.gray_txt));
                ll_shengping.setVisibility(View.VISIBLE);
                gv_zuopin.setVisibility(View.GONE);
                ll_chengjiu.setVisibility(View.GONE);

                ll_null.setVisibility(View.GONE);
                // LIFE is empty until the profile loads, and also when the server sent no
                // biography; both cases show the empty message instead of the panel.
                if (LIFE.length() == 0) {
                    ll_shengping.setVisibility(View.GONE);
                    ll_null.setVisibility(View.VISIBLE);
                    txt_null.setText("暂无生平信息");
                }

                break;
            case R.id.btn_chengjiu://成就
                btn_chengjiu.setBackgroundResource(R.mipmap.selected);
                btn_chengjiu.setTextColor(getResources().getColor(R.color.white));
                btn_shengping.setBackgroundResource(0);
                btn_shengping.setTextColor(getResources().getColor(R.color.gray_txt));
                btn_zuopin.setBackgroundResource(0);
                btn_zuopin.setTextColor(getResources().getColor(R.color.gray_txt));
                ll_chengjiu.setVisibility(View.VISIBLE);
                ll_shengping.setVisibility(View.GONE);
                gv_zuopin.setVisibility(View.GONE);

                ll_null.setVisibility(View.GONE);
                // Same rule as the biography tab, driven by the ACHIEVEMENT field.
                if (ACHIEVEMENT.length() == 0) {
                    ll_chengjiu.setVisibility(View.GONE);
                    ll_null.setVisibility(View.VISIBLE);
                    txt_null.setText("暂无成就");
                }

                break;
        }

    }

    //  执行收藏
    private void setCollect() {
        // Shows a blocking dialog because the icon and collect flag are only updated once the
        // server answers.
        loading.ChangeDlgMsg("请稍等。。。");
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            // Unlike the other requests, this sign omits the calligrapher id: with t "123" and
            // userid "u1" it is "123u1".
            json.put("sign", t + userid);
            json.put("userId", userid);
            // storeId comes from CGER_ID in the profile response, not from the intent's cgerId, so
            // it is empty until getInfo has succeeded.
            json.put("storeId", CGER_ID);
            json.put("collectType", "4");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap();
        String JsonStr = json.toString();
        // The whole JSON string is encrypted and sent as the only form parameter, the same
        // packaging used by every request here.
        String jsonDES = DESUtil.encrypt(context, JsonStr);
        params.put("json", jsonDES);

        OkhttpUtil.okHttpPost(UrlUtils.userCollect, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                // An empty body hides the dialog but shows no toast and leaves the flag unchanged.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.optString("rspcode");
                        // rspcode "0000" marks success in every response handled here; on this
                        // endpoint rspdesc is a message for the toast.
                        if (code.equals("0000")) {
                            String message = jsonObject.optString("rspdesc");
                            ToastBox.setMessage(context, message);
                            // The flag is flipped locally rather than re-read from the server: "0"
                            // becomes "1" with the filled icon, "1" becomes "0" with the outline
                            // icon.
                            if (collect.equals("1")) {
                                collect = "0";
                                iv_collect.setImageResource(R.mipmap.collect);// 未收藏的图标

                            } else {
                                collect = "1";
                                iv_collect.setImageResource(R.mipmap.menu_collect_ed);//收藏的图标

                            }
                        } else {
                            ToastBox.setMessage(context, "收藏失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while parsing or updating the views ends in the same
                        // failure toast as a non-success code.
                        ToastBox.setMessage(context, "收藏失败");
                    }
                }
            }
        });
    }

    //获取收藏状态
    private void getCollect() {
        // Runs without the loading dialog, and failures are ignored, so the icon simply keeps its
        // previous state.
        String t = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            // Sign here is t + userid + cgerId: with t "123", userid "u1" and cgerId "c9" it
            // becomes "123u1c9".
            json.put("sign", t + userid + cgerId);
            json.put("userId", userid);
            json.put("collectId", cgerId);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap();
        String JsonStr = json.toString();
        String jsonDES = DESUtil.encrypt(context, JsonStr);
        params.put("json", jsonDES);

        OkhttpUtil.okHttpPost(UrlUtils.isCollected, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.optString("rspcode");
                        if (code.equals("0000")) {
                            // On success rspdesc carries the flag itself; any value other than "1"
                            // is shown as not collected, but the raw value is still stored in
                            // collect.
                            collect = jsonObject.optString("rspdesc");
                            if (collect.equals("1")) {
                                iv_collect.setImageResource(R.mipmap.menu_collect_ed);//收藏的图标
                            } else {
                                iv_collect.setImageResource(R.mipmap.collect);// 未收藏的图标
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //获取头像
    private void getHead() {
        // Portraits are cached under a fixed Cover/Calligrapher_IMG folder below the path from
        // SdCardTool.
        String FullPath = SdCardTool.getPath() + "Cover" + File.separator + "Calligrapher_IMG" + File.separator;
        File file = new File(FullPath);
        if (!file.exists()) {// 如果目录不存在，创建
            // The folder is created up front so the download callback has somewhere to write the
            // file.
            file.mkdirs();
        }
        // One file per id, so a portrait is downloaded only on the first visit; later visits
        // decode the cached copy, and only the existence check decides which path is taken.
        String fileName = cgerId + ".jpg";
        Boolean isExists = SdCardTool.fileIsExists(FullPath + fileName); // 判断文件是否存在
        if (!isExists) { // 不存在，去下载
            JSONObject json = new JSONObject();
            try {
                // This body carries no t or sign, only the ids and device fields.
                json.put("userId", "");
                json.put("goodsId", cgerId);
                json.put("goodsType", "4");
                json.put("tmnlType", "Android");
                json.put("tmnlId", SystemUtils.getIMEI(context));
                json.put("version", SystemUtils.getVerName(context));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map params = new HashMap();
            String JsonStr = json.toString();
            String jsonDES = DESUtil.encrypt(context, JsonStr);
            params.put("json", jsonDES);

            // CallBackFile is given the cache folder and file name, and onResponse receives the
            // written File, which therefore becomes the cached copy for later visits.
            OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, params, new CallBackUtil.CallBackFile(FullPath, fileName) {
                @Override
                public void onResponse(File response) {

                    // String.valueOf on a File yields its path, which BitmapFactory decodes.
                    Bitmap bm = BitmapFactory.decodeFile(String.valueOf(response));
                    iv_calligrapher_head.setImageBitmap(bm);
                    iv_calligrapher_head.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // A failed download leaves whatever image the layout provides.
                @Override
                public void onFailure(Call call, Exception e) {

                }
            });

        } else {//存在直接设置
            // Cached path: decodes the file from disk with no network request.
            Bitmap bm = BitmapFactory.decodeFile(FullPath + fileName);
            iv_calligrapher_head.setImageBitmap(bm);
            iv_calligrapher_head.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    }

    //获取书家详情信息
    private void getInfo() {
        // The dialog stays up until this response arrives; getProduction later hides it only if
        // something re-showed it.
        loading.ChangeDlgMsg("正在获取书家信息，请稍等。。。");
        loading.show();

        String t = new Date().getTime() + "";
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            // Same sign shape as getCollect: timestamp, then user id, then calligrapher id.
            json.put("sign", t + userid + cgerId);
            json.put("userId", userid);
            json.put("cgerId", cgerId);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap();
        String JsonStr = json.toString();
        String jsonDES = DESUtil.encrypt(context, JsonStr);
        params.put("json", jsonDES);
        OkhttpUtil.okHttpPost(UrlUtils.calligrapherDetail, params, new CallBackUtil.CallBackString() {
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
                        String code = json.optString("rspcode");
                        // rspdesc is read twice on purpose: on failure it is the message text for
                        // the toast, on success it is an object holding the profile.
                        String message = json.optString("rspdesc");
                        if (code.equals("0000")) {

                            JSONObject jsonObject1 = json.optJSONObject("rspdesc");

                            // optString yields an empty string for a missing key, which matches
                            // the field defaults that show() tests with length().
                            CGER_ID = jsonObject1.optString("CGER_ID");
                            CGER_NAME = jsonObject1.optString("CGER_NAME");
                            GENDER = jsonObject1.optString("GENDER");
                            NATION_NAME = jsonObject1.optString("NATION_NAME");
                            DYNASTY_NAME = jsonObject1.optString("DYNASTY_NAME");
                            START_STOP_TIME = jsonObject1.optString("START_STOP_TIME");
                            BORN_TIME = jsonObject1.optString("BORN_TIME");
                            DEATH_TIME = jsonObject1.optString("DEATH_TIME");
                            SEC_NAME = jsonObject1.optString("SEC_NAME");
                            NICK_NAME = jsonObject1.optString("NICK_NAME");
                            DESCENT = jsonObject1.optString("DESCENT");
                            BIRTH_PLACE = jsonObject1.optString("BIRTH_PLACE");
                            ALIAS = jsonObject1.optString("ALIAS");
                            IMPT_DEEDS = jsonObject1.optString("IMPT_DEEDS");
                            ACHIEVEMENT = jsonObject1.optString("ACHIEVEMENT");
                            LIFE = jsonObject1.optString("LIFE");

                            // show() must run before getProduction(), and the works list is
                            // requested only after a successful profile, so a failed profile
                            // leaves the grid empty.
                            show();
                            getProduction();

                        } else {
                            ToastBox.setMessage(context, message);
                        }

                    } catch (JSONException e) {
                        // A malformed body and an empty body end in the same data-failure toast.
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
     * Writes the profile fields into the header and builds the biography and achievement
     * paragraphs; it appends views and rewrites BORN_TIME and DEATH_TIME, so it expects to run
     * once per loaded profile.
     */
    private void show() {
        txt_calligrapher_name.setText(CGER_NAME);
        //生卒年处理

        if (!CGER_NAME.equals("佚名")) {
            // A year counts as unknown when it is null, empty or the literal 无; the same test is
            // applied to the death year below.
            if (BORN_TIME == null || BORN_TIME.length() == 0 || BORN_TIME.equals("无")) {// 生年不详
                if (DEATH_TIME != null && DEATH_TIME.length() > 0 && !DEATH_TIME.equals("无")) {
                    String endTimeNew = "";
                    // A raw value ending in "0000" is formatted by FormatDate.getYear, any other
                    // by formatDateT; for example "19210000" takes the getYear path.
                    if (DEATH_TIME.substring(DEATH_TIME.length() - 4).equals("0000")) {
                        endTimeNew = FormatDate.getYear(DEATH_TIME);
                    } else {
                        endTimeNew = FormatDate.formatDateT(DEATH_TIME);
                    }
                    // A minus sign anywhere in the raw value marks a BCE year, so 公元前 is prepended
                    // to the formatted text.
                    if (DEATH_TIME.indexOf("-") != -1) {
                        DEATH_TIME = "公元前" + endTimeNew;
                    } else {
                        DEATH_TIME = endTimeNew;
                    }
                    // Result has the shape (生年不详-X), with X being the formatted death year.
                    txt_calligrapher_date.setText("(生年不详-" + DEATH_TIME + ")");
                } else {
                    txt_calligrapher_date.setText("(生卒不详)");
                }
            } else {
                if (DEATH_TIME == null || DEATH_TIME.length() == 0 || DEATH_TIME.equals("无")) {// 卒年不详
                    String startTimeNew = "";
                    // Same four-character suffix rule as for the death year, applied to the birth
                    // year.
                    if (BORN_TIME.substring(BORN_TIME.length() - 4).equals("0000")) {
                        startTimeNew = FormatDate.getYear(BORN_TIME);
                    } else {
                        startTimeNew = FormatDate.formatDateT(BORN_TIME);
                    }
                    if (BORN_TIME.indexOf("-") != -1) {
                        BORN_TIME = "公元前" + startTimeNew;
                    } else {
                        BORN_TIME = startTimeNew;
                    }
                    // Result has the shape (X-卒年不详), with X being the formatted birth year.
                    txt_calligrapher_date.setText("(" + BORN_TIME + "-" + "卒年不详)");
                } else {
                    // Both years known: each is formatted before either field is overwritten.
                    String startTimeNew = "";
                    if (BORN_TIME.substring(BORN_TIME.length() - 4).equals("0000")) {
                        startTimeNew = FormatDate.getYear(BORN_TIME);
                    } else {
                        startTimeNew = FormatDate.formatDateT(BORN_TIME);
                    }

                    String endTimeNew = "";
                    if (DEATH_TIME.substring(DEATH_TIME.length() - 4).equals("0000")) {
                        endTimeNew = FormatDate.getYear(DEATH_TIME);
                    } else {
                        endTimeNew = FormatDate.formatDateT(DEATH_TIME);
                    }

                    // These minus checks run before the fields are reassigned, so they test the
                    // raw server values; afterwards the fields hold display text instead of raw
                    // years.
                    if (BORN_TIME.contains("-")) {
                        BORN_TIME = "公元前" + startTimeNew;
                    } else {
                        BORN_TIME = startTimeNew;
                    }
                    if (DEATH_TIME.contains("-")) {
                        DEATH_TIME = "公元前" + endTimeNew;
                    } else {
                        DEATH_TIME = endTimeNew;
                    }
                    // For example, a raw birth year with a minus and a plain death year gives
                    // (公元前A-B).
                    txt_calligrapher_date.setText("(" + BORN_TIME + "-" + DEATH_TIME + ")");
                }
            }

        }
        // Dynasty and alias are set without any empty check, unlike the birthplace below.
        txt_calligrapher_dynasty.setText(DYNASTY_NAME);
        txt_calligrapher_title.setText(ALIAS);

        // Birthplace is hidden when empty or the literal 无; otherwise it is suffixed with 人.
        if (BIRTH_PLACE.length() > 0 && !BIRTH_PLACE.equals("无")) {
            txt_calligrapher_where.setText(BIRTH_PLACE + "人");
        } else {
            txt_calligrapher_where.setVisibility(View.GONE);
        }

        // Each non-empty line becomes an indented paragraph, followed by a divider unless it is
        // the last array element. For "A\n\nB" the split gives ["A", "", "B"]: A gets text and a
        // divider, the blank line is skipped, and B gets text only.
        if (LIFE.length() > 0) {
            String[] str = LIFE.split("\n");
            for (int i = 0; i < str.length; i++) {
                if (str[i].length() != 0) {
                    FullLineTextView txt = new FullLineTextView(context);
                    txt.setText("　　" + str[i]);
                    txt.setTextColor(getResources().getColor(R.color.gray_txt));
                    // Text size 22 is in scaled pixels; setLineSpacing adds 30 pixels of extra
                    // spacing with a multiplier of 1.
                    txt.setTextSize(22);
                    txt.setLineSpacing(30, 1);
                    ll_shengping.addView(txt);
                    if (i < str.length - 1) {
                        ImageView iv = new ImageView(context);
                        // The divider is a full-width image 5 pixels tall, with 20 dp of margin
                        // above and below converted by ScreenUtils.dp2px.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
                        params.setMargins(0, ScreenUtils.dp2px(20), 0, ScreenUtils.dp2px(20));
                        iv.setLayoutParams(params);
                        iv.setBackgroundResource(R.mipmap.xuxian_chang);
                        ll_shengping.addView(iv);
                    }
                }
            }

        }

        // Achievements are rendered exactly like the biography, into ll_chengjiu.
        if (ACHIEVEMENT.length() > 0) {
            String[] str = ACHIEVEMENT.split("\n");
            for (int i = 0; i < str.length; i++) {
                if (str[i].length() != 0) {
                    FullLineTextView txt = new FullLineTextView(context);
                    txt.setText("　　" + str[i]);
                    txt.setTextColor(getResources().getColor(R.color.gray_txt));
                    txt.setTextSize(22);
                    txt.setLineSpacing(30, 1);
                    ll_chengjiu.addView(txt);

                    if (i < str.length - 1) {
                        ImageView iv = new ImageView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
                        params.setMargins(0, ScreenUtils.dp2px(20), 0, ScreenUtils.dp2px(20));
                        iv.setLayoutParams(params);
                        iv.setBackgroundResource(R.mipmap.xuxian_chang);
                        ll_chengjiu.addView(iv);
                    }
                }
            }
        }

    }

    //获取作品列表
    private void getProduction() {
        // Called only from getInfo's success path, so the works load exactly once per successful
        // profile.
        String t = new Date().getTime() + "";
        JSONObject json = new JSONObject();
        try {
            json.put("t", t);
            json.put("sign", t + userid + cgerId);
            json.put("userId", userid);
            json.put("cgerId", cgerId);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap();
        String JsonStr = json.toString();
        String jsonDES = DESUtil.encrypt(context, JsonStr);
        params.put("json", jsonDES);
        OkhttpUtil.okHttpPost(UrlUtils.getWorksList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // getInfo has normally hidden the dialog already; the isShowing check avoids
                // hiding it twice.
                if (loading.isShowing()) {
                    loading.hide();
                }
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                if (loading.isShowing()) {
                    loading.hide();
                }
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.optString("rspcode");
                        if (code.equals("0000")) {
                            JSONArray array = jsonObject.optJSONArray("rspdesc");
                            // Each element of the rspdesc array is copied into a map whose keys
                            // match the server fields, and the adapter and onItemClick read those
                            // keys.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);

                                String WORKS_ID = object.optString("WORKS_ID");//作品编码
                                String WORKS_NAME = object.optString("WORKS_NAME");//作品名称
                                String WHOLENAME = object.optString("WHOLENAME");
                                // These locals shadow the profile fields of the same names; the
                                // class fields are left untouched.
                                String CGER_ID = object.optString("CGER_ID");
                                String CGER_NAME = object.optString("CGER_NAME");
                                String CGY_TYPE_NAME = object.optString("CGY_TYPE_NAME");//作品类别
                                String PAY_TYPE = object.optString("PAY_TYPE");


                                Map<String, String> map = new HashMap<>();
                                map.put("WORKS_ID", WORKS_ID);
                                map.put("WORKS_NAME", WORKS_NAME);
                                map.put("WHOLENAME", WHOLENAME);
                                map.put("CGER_ID", CGER_ID);
                                map.put("CGER_NAME", CGER_NAME);
                                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                map.put("PAY_TYPE", PAY_TYPE);
                                list.add(map);

                            }
                            // The adapter is built once, after all rows are added, and only when
                            // at least one row exists.
                            if (list.size() > 0) {
                                producitonAdapter = new ProducitonAdapter(context, list);
                                gv_zuopin.setAdapter(producitonAdapter);
                            } else {
                                gv_zuopin.setVisibility(View.GONE);
                                ll_null.setVisibility(View.VISIBLE);
                                txt_null.setText("暂无作品");
                            }
                        } else {
                            // A non-success code shows the "no works" state without a toast,
                            // whereas parse failures and empty bodies also show the data-failure
                            // toast.
                            gv_zuopin.setVisibility(View.GONE);
                            ll_null.setVisibility(View.VISIBLE);
                            txt_null.setText("暂无作品");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                        gv_zuopin.setVisibility(View.GONE);
                        ll_null.setVisibility(View.VISIBLE);
                        txt_null.setText("暂无作品");
                    }
                } else {
                    ToastBox.setDataFail(context);
                    gv_zuopin.setVisibility(View.GONE);
                    ll_null.setVisibility(View.VISIBLE);
                    txt_null.setText("暂无作品");
                }
            }
        });

    }

    //跳转至作品内容
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Runs the IntentClass helper for SectionActivity before building and starting the intent.
        IntentClass.mainintent(context, SectionActivity.class);
        Intent intent = new Intent(context, SectionActivity.class);
        Bundle bundle = new Bundle();
        // position indexes the same list the adapter was built from.
        bundle.putString("WORKS_ID", list.get(position).get("WORKS_ID"));
        bundle.putString("WORKS_NAME", list.get(position).get("WORKS_NAME"));
        // The calligrapher name comes from the loaded profile, not from the row's own CGER_NAME.
        bundle.putString("CGER_NAME", CGER_NAME);
        // whichPage "section" is passed to SectionActivity along with the work id and name.
        bundle.putString("whichPage", "section");
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
