/*
 * Builds the home screen: a carousel of recommended works, three shortcut buttons, and four
 * single-row grids of recommended items. Creating the view runs loadHomeData, and a successful
 * reply fills bannerItems and calls setupBanner. setupBanner builds the pages and dots, starts the
 * 3000 ms auto-advance, and then calls loadRecommendSections, so the lower sections are requested
 * only after the banner has loaded. Each lower-section entry goes through populateSection, which
 * appends rows to one of four lists and sizes the matching grid into one row. Every request puts
 * timestamp, sign, user and device fields in a JSON body, passes it through DESUtil.encrypt into
 * the form field "json", and posts it. Taps read the same lists by position to fill the extras of
 * the activity they open, and the ViewPager callbacks keep the dots, caption and currentPage in
 * step.
 */
package com.brareto.calligraphy.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.HomeAdapter;
import com.brareto.calligraphy.adapter.HomeShuTieAdapter;
import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.IntegralActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.TopActivity;
import com.brareto.calligraphy.activitys.VIPArrivalActivity;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.util.DialogUtil;
import com.brareto.calligraphy.util.FileHasher;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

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
 * The fragment is its own ViewPager listener, registered in setupBanner. onPageSelected and
 * onPageScrollStateChanged drive the dots, the caption and the wrap between the two ends, and
 * onPageScrolled does nothing.
 */
public class HomePageFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * Holds the raw sClassArr of the dictionary section, exactly as received; populateSection sets
     * it. It is public and static, so it is shared by every instance, can be read from outside
     * this class, and is replaced by each dictionary reply.
     */
    public static JSONArray dictionaryArray;
    private GridView shelfGrid;
    private GridView dictionaryGrid;
    private GridView collectionGrid;
    private GridView paperGrid;
    private ViewPager viewPager;
    private LinearLayout signinButton;
    private LinearLayout topButton;
    private LinearLayout vipButton;
    private LinearLayout reloadLayout;
    private LinearLayout shelfRecommendLayout;
    private LinearLayout dictionaryRecommendLayout;
    private LinearLayout collectionRecommendLayout;
    private LinearLayout paperRecommendLayout;
    private RelativeLayout viewPagerContainer;
    //轮播图当前的位置
    protected int currentPage = 0;
    private LinearLayout threeButtonLayout;
    private LinearLayout pointGroup;
    private int pageIndex = 0;

    private TextView signinText;
    private TextView vpNameText;
    private Button reloadButton;
    private ScrollView homeScrollView;
    /**
     * Set only by onPageScrollStateChanged and false by default, so an idle state with no earlier
     * drag or settle counts as false.
     */
    private boolean isUserScrolling;

    /**
     * Holds one map per banner row, with GOODS_CODE and GOODS_NAME stored under WORKS_ID and
     * WORKS_NAME. Rows are appended and never removed here. A row's list index is the page index
     * used by the adapter, the dots and the caption.
     */
    List<Map<String,String>> bannerItems = new ArrayList<Map<String, String>>();//横屏ViewPager轮播图
    List<Map<String,String>> calligrapherItems = new ArrayList<Map<String, String>>();//首页精选书家
    /**
     * postItems, collectionItems and dictionaryItems, like calligrapherItems, are appended to by
     * populateSection and read by grid position in the click handlers, so a grid's cell order must
     * match its list order.
     */
    List<Map<String,String>> postItems = new ArrayList<Map<String, String>>();
    List<Map<String,String>> collectionItems = new ArrayList<Map<String, String>>();
    List<Map<String,String>> dictionaryItems = new ArrayList<Map<String, String>>();

    /**
     * Rebuilt in setupBanner alongside pageViews, one entry per banner row. Its size is the
     * modulus applied in onPageSelected.
     */
    private ArrayList<ImageView> coverImages;
    /**
     * The inflated banner pages, in bannerItems order. BannerPagerAdapter hands these same View
     * objects to the ViewPager instead of inflating one per position.
     */
    private ArrayList<View> pageViews;
    Loading loadingDialog;
    /**
     * Cleared only in onDestroyView. While it is true, each handled scroll message schedules the
     * next one.
     */
    private boolean autoScrollEnabled = true;
    /**
     * Moves the carousel one page per message and wraps from the last row to 0; with 3 rows the
     * pages go 0, 1, 2, 0. Each message posts the next one 3000 ms later, so the single post in
     * setupBanner keeps the loop going until onDestroyView stops it.
     */
    private Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (viewPager.getCurrentItem() == bannerItems.size() - 1) {
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
            if (autoScrollEnabled) {
                autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    };
    int recentPosition = 0;

    //获取SD卡路径
    String storagePath = "";
    //字典收藏状态
    String collectState = "";
    //默认状态0
    String defaultStatus = "0";
    //当前点击的字典index
    int selectedDictionaryIndex = 0;
    //跳转来源
    int clickSource = 0;

    /**
     * The Loading dialog and storagePath are set before initViews. initViews ends in loadHomeData,
     * which shows the dialog at once, and the cover-image step that follows the reply builds its
     * cache path from storagePath.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle state) {
        loadingDialog = new Loading(getActivity(),"",false);

        //获取SD卡路径
        storagePath = SdCardTool.getPath();

        View layout = inflater.inflate(R.layout.fragment_home,container,false);
        initViews(layout);
        return layout;
    }

    /**
     * Every view field is looked up first, and only then are listeners bound and loading started,
     * because the listeners and the reply handlers in loadHomeData use these fields.
     */
    private void initViews(View view){
        //ScrollView
        homeScrollView = view.findViewById(R.id.sv_home);
        //ReloadLayout
        reloadLayout = view.findViewById(R.id.ll_reload);
        //重新加载按钮
        reloadButton = view.findViewById(R.id.btn_reload);
        // 书法名家
        shelfGrid =  view.findViewById(R.id.gv_home_shujia);
        // 字典
        dictionaryGrid = view.findViewById(R.id.gv_home_zidian);
        // 合集
        collectionGrid = view.findViewById(R.id.gv_home_heji);
        // 书帖精选
        paperGrid = (GridView) view.findViewById(R.id.gv_home_shutie);
        viewPagerContainer = view.findViewById(R.id.rl_viewpager);
        threeButtonLayout = view.findViewById(R.id.ll_threebtn);
        //ViewPager 轮播图
        viewPager = view.findViewById(R.id.viewpager);
        // 圆点组布局
        pointGroup = view.findViewById(R.id.point_group);
        // ViewPager 轮播图下方的书法名称
        vpNameText = view.findViewById(R.id.txt_vpname);
        // 签到文字
        signinText = view.findViewById(R.id.txt_signin);
        //签到 按钮
        signinButton = view.findViewById(R.id.btn_signin);
        //排行 按钮
        topButton = view.findViewById(R.id.btn_top);
        //vip 按钮
        vipButton = view.findViewById(R.id.btn_vip);

        // 书法名家布局
        shelfRecommendLayout = view.findViewById(R.id.ll_tj_shujia);
        // 字典布局
        dictionaryRecommendLayout = view.findViewById(R.id.ll_tj_zidian);
        // 合集布局
        collectionRecommendLayout = view.findViewById(R.id.ll_tj_heji);
        // 书帖精选布局
        paperRecommendLayout = view.findViewById(R.id.ll_tj_shutie);

        // 绑定Grid点击事件
        bindGridListeners();
        // 绑定按钮点击事件
        bindButtonListeners();
        // 加载首页数据
        loadHomeData();
    }

    /**
     * Each grid sends taps to its own handler, which reads the row at the tapped position from the
     * matching list: shelfGrid from calligrapherItems, dictionaryGrid from dictionaryItems,
     * collectionGrid from collectionItems, and paperGrid from postItems.
     */
    private void bindGridListeners() {
        shelfGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                onCalligrapherItemClick(parent, view, position, id));

        dictionaryGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                onDictionaryItemClick(parent, view, position, id));

        collectionGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                onCollectionItemClick(parent, view, position, id));

        paperGrid.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                onPostItemClick(parent, view, position, id));
    }

    private void bindButtonListeners() {
        //重新加载按钮
        reloadButton.setOnClickListener(v -> onReloadClick(v));
        //签到 按钮
        signinButton.setOnClickListener(v -> onSigninClick(v));
        //排行 按钮
        topButton.setOnClickListener(v -> openTopPage(v));
        //vip 按钮
        vipButton.setOnClickListener(v -> openVipPage(v));
    }

    // 重新加载首页
    private void onReloadClick(View v) {
        // Hides the retry panel before sending the request again; loadHomeData shows it again if
        // this attempt also fails.
        reloadLayout.setVisibility(View.GONE);
        loadHomeData();
    }

    //加载首页数据
    private void loadHomeData() {
        loadingDialog.ChangeDlgMsg("数据加载中…");
        loadingDialog.show();//显示自定义dialog的样式

        // t is the current time in milliseconds. The sign field is t followed directly by the
        // stored userId; for example, t "123" and userId "u9" give "123u9".
        String t = String.valueOf(new Date().getTime());
        JSONObject jsonObject = new JSONObject();
        String homePageTop = "",sclass = "";
        try {
            // The UTF-8 encode and decode gives back the same text, and the try also covers the
            // checked encoding exception declared by String(byte[], String). The position and
            // sclass values are what set this request apart from loadRecommendSections, which
            // posts to the same recommendList URL.
            homePageTop = new String("首页顶部".getBytes("UTF-8"),"UTF-8");
            sclass = new String("作品".getBytes("UTF-8"), "UTF-8");
            jsonObject.put("t", t);
            jsonObject.put("sign", t + Preference.GetPreference(getActivity(), "userId"));
            jsonObject.put("userId", Preference.GetPreference(getActivity(), "userId"));
            jsonObject.put("position", homePageTop);
            jsonObject.put("sclass",sclass);
            jsonObject.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(getActivity()));
        } catch (Exception e) {
            // A failure while building the body is only logged. The request still goes out with
            // whatever fields were put before the failure.
            e.printStackTrace();
        }

        Map<String,String> params = new HashMap<>();
        // The params map holds only the field json, which carries the whole body after
        // DESUtil.encrypt.
        params.put("json", DESUtil.encrypt(getActivity(),jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.recommendList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden first on every reply, including a reply that arrives after
                // the page has been left.
                loadingDialog.hide();
                // A page left before the reply came has no activity to build the banner in.
                if (!isAdded()) {
                    return;
                }
                // An empty body is handled like a failure: the retry panel replaces the scroll
                // view.
                if(response.length() > 0){
                    try {
                        JSONObject json = new JSONObject(response);
                        String code = json.optString("rspcode");
                        String desc = json.optString("rspdesc");
                         if(code.equals("0000")){//成功
                            // On success, rspdesc holds the array of banner rows. On any other
                            // code, the same key holds the message text that was read into desc
                            // above.
                            JSONArray array = json.optJSONArray("rspdesc");
                            for(int i=0;i<array.length();i++){
                                JSONObject object = array.optJSONObject(i);
                                String GOODS_CODE = object.optString("GOODS_CODE");
                                String GOODS_NAME = object.optString("GOODS_NAME");
                                String CGER_NAME = object.optString("CGER_NAME");
                                String CAMP_ID = object.optString("CAMP_ID");
                                String COVER = object.optString("COVER");
                                String RECOM_CONTENT_BCLASS = object.optString("RECOM_CONTENT_BCLASS");
                                String RECOM_CONTENT_SCLASS = object.optString("RECOM_CONTENT_SCLASS");
                                String RECOM_CONTENT_SCLASS_N = object.optString("RECOM_CONTENT_SCLASS_N");
                                String PAY_TYPE = object.optString("PAY_TYPE");
                                String COVER_MD5 = object.optString("COVER_MD5");
                                String THUMBNAIL_MD5 = object.optString("THUMBNAIL_MD5");


                                // Each row is re-keyed so that GOODS_CODE and GOODS_NAME become
                                // WORKS_ID and WORKS_NAME, the keys that setupBanner,
                                // loadCoverImage and onPageSelected read. optString gives ""
                                // rather than null for a missing key, so every stored value is a
                                // string.
                                Map<String,String> map = new HashMap<String, String>();
                                map.put("WORKS_ID",GOODS_CODE);
                                map.put("WORKS_NAME",GOODS_NAME);
                                map.put("CGER_NAME",CGER_NAME);
                                map.put("CAMP_ID",CAMP_ID);
                                map.put("COVER",COVER);
                                map.put("RECOM_CONTENT_BCLASS",RECOM_CONTENT_BCLASS);
                                map.put("RECOM_CONTENT_SCLASS",RECOM_CONTENT_SCLASS);
                                map.put("RECOM_CONTENT_SCLASS_N",RECOM_CONTENT_SCLASS_N);
                                map.put("PAY_TYPE",PAY_TYPE);
                                map.put("COVER_MD5",COVER_MD5);
                                map.put("THUMBNAIL_MD5",THUMBNAIL_MD5);
                                // Rows are appended in the server's order, which becomes the page
                                // order and the dot order.
                                bannerItems.add(map);
                            }

                            // The content is shown and the retry panel hidden before setupBanner
                            // builds the pages and starts the lower-section request.
                            homeScrollView.setVisibility(View.VISIBLE);
                            reloadLayout.setVisibility(View.GONE);
                            setupBanner();

                        } else {
                            // Any code other than 0000 hides the content and shows the retry
                            // panel. The code then decides how desc is shown: 20102 in a message
                            // dialog on MainActivity.mainActivity, 20104 by opening LoginActivity
                            // with type login, and any other code as a toast.
                            reloadLayout.setVisibility(View.VISIBLE);
                            homeScrollView.setVisibility(View.GONE);
                            if (code.equals("20102")) {
                                DialogUtil.showMessageDialog(desc, MainActivity.mainActivity);
                            } else if (code.equals("20104")) {
                                IntentClass.mainintent(getActivity(), LoginActivity.class);
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                intent.putExtra("type", "login");
                                startActivity(intent);
                            } else {
                                ToastBox.setMessage(getActivity(), desc);
                            }
                        }
                    } catch (JSONException e) {
                        // Only the JSONObject constructor throws here, since the opt getters never
                        // do. So this branch means the body was not a JSON object, and no rows
                        // were added before the throw.
                        e.printStackTrace();
                        reloadLayout.setVisibility(View.VISIBLE);
                        homeScrollView.setVisibility(View.GONE);
                    }
                }else{
                    reloadLayout.setVisibility(View.VISIBLE);
                    homeScrollView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                // A network failure gets the same retry panel as a bad reply, but shows no toast
                // or dialog.
                loadingDialog.hide();
                reloadLayout.setVisibility(View.VISIBLE);
                homeScrollView.setVisibility(View.GONE);
            }
        });
    }

    // 绑定主界面轮播图
    private void setupBanner() {
        // Both lists are created fresh on each call, so the adapter set below sees only the pages
        // built in this loop.
        coverImages = new ArrayList<ImageView>();
        pageViews = new ArrayList<View>();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The banner area and the three shortcut buttons become visible only after banner data has
        // arrived.
        viewPagerContainer.setVisibility(View.VISIBLE);
        threeButtonLayout.setVisibility(View.VISIBLE);

        //添加到viewPagerContainer中
        for(int i = 0;i<bannerItems.size();i++){
            // The row's values are copied into final locals, so each page's click lambda keeps its
            // own row's data.
            final String workId = bannerItems.get(i).get("WORKS_ID");
            final String workName = bannerItems.get(i).get("WORKS_NAME");
            final String cgerName = bannerItems.get(i).get("CGER_NAME");
            final String recomContentSclass = bannerItems.get(i).get("RECOM_CONTENT_SCLASS_N");//推荐区分
            final String vipMark = bannerItems.get(i).get("PAY_TYPE");
            View tuijianView = inflater.inflate(R.layout.item_tuijian,null);

            // The badge is reset to fully opaque and then takes its image from PAY_TYPE. Any value
            // other than 1, 2, 3 or 5, including 4 or "", leaves it in place but transparent
            // through alpha 0.
            ImageView isFreeImg = (ImageView) tuijianView.findViewById(R.id.iv_isfree);
            isFreeImg.setAlpha(1.0f);
            //免费标识
            if (vipMark.equals("1")){
                isFreeImg.setImageResource(R.mipmap.isfree_ff);
            }else if (vipMark.equals("2")){//VIP作品
                isFreeImg.setImageResource(R.mipmap.isfree_vip);
            } else if(vipMark.equals("3")){
                isFreeImg.setImageResource(R.mipmap.isfree_zcmf);
            } else if(vipMark.equals("5")){//限时免费
                isFreeImg.setImageResource(R.mipmap.isfree_xs);
            }else {
                isFreeImg.setAlpha(0.0f);
            }

            ImageView tuijianImg = (ImageView) tuijianView.findViewById(R.id.img_tuijian);
            // A tap on the cover goes to openSection with this row's values; openSection may
            // ignore it, depending on RECOM_CONTENT_SCLASS_N.
            tuijianImg.setOnClickListener(v -> openSection(recomContentSclass, workId, workName, cgerName, vipMark, v));

            // Fills the cover either now from the cache or later from a download callback, by
            // which time the page is already in the pager.
            loadCoverImage(i, tuijianImg);

            coverImages.add(tuijianImg);

            pageViews.add(tuijianView);

            // 添加点
            ImageView view = new ImageView(getActivity());
            // Adds one dot per row, so a dot's child index in pointGroup equals the row index,
            // which onPageSelected relies on.
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 20 is used as raw pixels; it is not passed through ScreenUtils.
            params1.rightMargin = 20;
            params1.gravity = Gravity.CENTER_VERTICAL;

            view.setLayoutParams(params1);
            view.setBackgroundResource(R.mipmap.dot);
            // The first dot starts pressed and enabled to match page 0, and the others start
            // disabled. onPageSelected moves this state as the page changes.
            if (i == 0) {
                view.setBackgroundResource(R.mipmap.dot_press);
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }

            // 把点添加到pointGroup里
            pointGroup.addView(view);
        }

        // viewPager设置适配器
        viewPager.setAdapter(new BannerPagerAdapter());
        // The listener is added after page 0 is set, so that call does not reach onPageSelected.
        // The caption for page 0 is therefore set by hand below.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        // Starts the carousel: the first page change comes after 3000 ms.
        autoScrollHandler.sendEmptyMessageDelayed(0, 3000);

        // The caption is "WORKS_NAME·CGER_NAME", or just WORKS_NAME when the calligrapher name is
        // empty, and empty with no banner rows. onPageSelected repeats this rule.
        if(bannerItems.isEmpty()){
            vpNameText.setText("");
        }else if(bannerItems.get(0).get("CGER_NAME") != null && bannerItems.get(0).get("CGER_NAME").length() != 0){
            vpNameText.setText(bannerItems.get(0).get("WORKS_NAME") + "·" + bannerItems.get(0).get("CGER_NAME"));
        }else{
            vpNameText.setText(bannerItems.get(0).get("WORKS_NAME"));
        }

        // 加载推荐区数据
        loadRecommendSections();
    }

    // 加载首页推荐区
    private void loadRecommendSections() {
        // Builds the same signed body as loadHomeData, but with the bottom position and an empty
        // sclass. It is called only from setupBanner, so the lower sections are never requested
        // when the banner request fails.
        String t = String.valueOf(new Date().getTime());
        JSONObject jsonObject = new JSONObject();
        String homePageBottom  = "",sclass = "";
        try {
            homePageBottom  = new String("首页底部".getBytes("UTF-8"),"UTF-8");
            sclass = new String("".getBytes("UTF-8"),"UTF-8");
            jsonObject.put("t", t);
            jsonObject.put("sign", t + Preference.GetPreference(getActivity(), "userId"));
            jsonObject.put("userId", Preference.GetPreference(getActivity(), "userId"));
            jsonObject.put("position", homePageBottom);
            jsonObject.put("sclass",sclass);
            jsonObject.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String,String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(getActivity(),jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.recommendList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                // An empty array and a non-0000 code both show the empty toast for "推荐". A parse
                // error or an empty body shows the load-error toast. A network failure shows
                // nothing. A page left before the reply came shows nothing either.
                if (!isAdded()) {
                    return;
                }
                if(response.length() > 0){
                    try {
                        JSONObject json = new JSONObject(response);
                        String code = json.optString("rspcode");
                        if(code.equals("0000")){//成功
                            JSONArray array = json.optJSONArray("rspdesc");
                            //判断返回的array数据是否有内容
                            if(array.length() > 0){
                                // Each entry carries a title and its sClassArr. Entries are
                                // handled in reply order, and populateSection picks the section by
                                // title.
                                for(int i=0;i<array.length();i++){
                                    JSONObject object = array.optJSONObject(i);
                                    String title = object.optString("title");
                                    JSONArray sectionArray = object.optJSONArray("sClassArr");
                                    populateSection(title,sectionArray);
                                }
                            }else{
                                ToastBox.nullData(getActivity(), "推荐");
                            }
                        }else{//返回码不为0000
                            ToastBox.nullData(getActivity(), "推荐");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(getActivity());
                    }
                }else{
                    ToastBox.setDataFail(getActivity());
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {

            }
        });
    }

    // ViewPager Item 加载下载好的图片
    private void loadCoverImage(int i, ImageView tuijianImg) {
        // Holds the download request body; it is filled only when the cached file cannot be used.
        JSONObject object = new JSONObject();

        // The file name comes from WORKS_ID, and the expected hash comes from THUMBNAIL_MD5, not
        // COVER_MD5.
        final String workId = bannerItems.get(i).get("WORKS_ID");
        final String recomContentSclass = bannerItems.get(i).get("RECOM_CONTENT_SCLASS_N");//推荐区分
        final String coverImgMd5 = bannerItems.get(i).get("THUMBNAIL_MD5");

        // 图片本地地址
        String sectionPath =  storagePath + "Cover" + File.separator + "Section_IMG" + File.separator;

        // Cached covers live at storagePath + Cover/Section_IMG/ + WORKS_ID + _Z.jpg; with
        // WORKS_ID "A1" the file is …/Cover/Section_IMG/A1_Z.jpg. The folder is created first so
        // the download has a place to write.
        File file = new File(sectionPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The cached file is used only when the string from FileHasher.hashFile equals
        // THUMBNAIL_MD5 exactly. Any mismatch, even one only in letter case, leads to a download.
        String fileMd5 = FileHasher.hashFile(sectionPath + workId + "_Z.jpg");
        if(coverImgMd5.equals(fileMd5)){
            tuijianImg.setImageBitmap(BitmapFactory.decodeFile(sectionPath + workId + "_Z.jpg"));
            tuijianImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            String t = String.valueOf(new Date().getTime());
            try {
                object.put("t", t);
                object.put("sign", t + Preference.GetPreference(getActivity(), "userId"));
                object.put("userId", Preference.GetPreference(getActivity(), "userId"));
                object.put("worksId", workId);
                object.put("type", recomContentSclass);
                object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
                object.put("tmnlType", "Android");
                object.put("version", SystemUtils.getVerName(getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map<String, String> params = new HashMap<>();
            params.put("json", DESUtil.encrypt(getActivity(), object.toString()));
            // The download sends worksId and the row's RECOM_CONTENT_SCLASS_N as type, and writes
            // to the same path the hash check reads, so a later load can reuse the file once its
            // hash matches.
            OkhttpUtil.okHttpDownloadFile(UrlUtils.downWorkSPic, params, new CallBackUtil.CallBackFile(sectionPath, workId + "_Z.jpg") {
                @Override
                public void onResponse(File file) {
                    // The view is updated in the callback. A failed download leaves the page
                    // without a cover image, because onFailure does nothing.
                    Bitmap bm = BitmapFactory.decodeFile(String.valueOf(file));
                    tuijianImg.setImageBitmap(bm);
                    tuijianImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onFailure(Call call, Exception e) {
                }
            });
        }
    }

    /**
     * Passes every field of the dictionary row at selectedDictionaryIndex, which
     * onDictionaryItemClick sets just before calling this method.
     */
    private void openDictionaryPage() {
        IntentClass.mainintent(getActivity(), DictionaryActivity.class);
        Intent intent = new Intent(getActivity(),DictionaryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("GOODS_CODE",dictionaryItems.get(selectedDictionaryIndex).get("GOODS_CODE"));
        bundle.putString("CAMP_ID",dictionaryItems.get(selectedDictionaryIndex).get("CAMP_ID"));
        bundle.putString("GOODS_NAME",dictionaryItems.get(selectedDictionaryIndex).get("GOODS_NAME"));
        bundle.putString("CGER_NAME",dictionaryItems.get(selectedDictionaryIndex).get("CGER_NAME"));
        bundle.putString("COVER",dictionaryItems.get(selectedDictionaryIndex).get("COVER"));
        bundle.putString("TEXT",dictionaryItems.get(selectedDictionaryIndex).get("TEXT"));
        bundle.putString("RECOM_CONTENT_BCLASS",dictionaryItems.get(selectedDictionaryIndex).get("RECOM_CONTENT_BCLASS"));
        bundle.putString("RECOM_CONTENT_SCLASS_N",dictionaryItems.get(selectedDictionaryIndex).get("RECOM_CONTENT_SCLASS_N"));
        bundle.putString("RECOM_CONTENT_SCLASS",dictionaryItems.get(selectedDictionaryIndex).get("RECOM_CONTENT_SCLASS"));
        bundle.putString("PAY_TYPE",dictionaryItems.get(selectedDictionaryIndex).get("PAY_TYPE"));
        bundle.putString("WORKS_ID",dictionaryItems.get(selectedDictionaryIndex).get("WORKS_ID"));
        bundle.putString("MINX_COORDINATE",dictionaryItems.get(selectedDictionaryIndex).get("MINX_COORDINATE"));
        bundle.putString("MINY_COORDINATE",dictionaryItems.get(selectedDictionaryIndex).get("MINY_COORDINATE"));
        bundle.putString("MAXX_COORDINATE",dictionaryItems.get(selectedDictionaryIndex).get("MAXX_COORDINATE"));
        bundle.putString("MAXY_COORDINATE",dictionaryItems.get(selectedDictionaryIndex).get("MAXY_COORDINATE"));
        bundle.putString("COVER_MD5",dictionaryItems.get(selectedDictionaryIndex).get("COVER_MD5"));
        bundle.putString("THUMBNAIL_MD5",dictionaryItems.get(selectedDictionaryIndex).get("THUMBNAIL_MD5"));
        // collect carries collectState. listDic is the whole list in List.toString form, such as
        // [{GOODS_CODE=…, …}, …], which is not JSON, and selectedNum is the index into that list.
        bundle.putString("collect",collectState);
        bundle.putString("witchPager", "");
        bundle.putInt("selectedNum",selectedDictionaryIndex);
        bundle.putString("listDic",dictionaryItems.toString());
        bundle.putString("dicArray","home");

        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * 书法名家
     */
    private void onCalligrapherItemClick(AdapterView<?> parent, View view, int position, long id) {
        // clickSource records which grid was tapped: 0 for calligraphers, 1 for dictionaries, 2
        // for collections and 4 for copybooks.
        clickSource = 0;
        IntentClass.mainintent(getActivity(), CalligrapherActivity.class);
        Intent intent = new Intent(getActivity(),CalligrapherActivity.class);
        Bundle bundle = new Bundle();
        // Only the tapped row's GOODS_CODE is passed, as cgerId.
        bundle.putString("cgerId",calligrapherItems.get(position).get("GOODS_CODE"));
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }
    /**
     * 字典
     */
    private void onDictionaryItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickSource = 1;
        selectedDictionaryIndex = position;
        openDictionaryPage();
    }

    /**
     * 合集
     */
    private void onCollectionItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickSource = 2;
        IntentClass.mainintent(getActivity(), CollectionActivity.class);
        Intent intent = new Intent(getActivity(),CollectionActivity.class);
        Bundle bundle = new Bundle();
        // Passes only the GOODS_CODE and GOODS_NAME of the tapped collection row.
        bundle.putString("GOODS_CODE",collectionItems.get(position).get("GOODS_CODE"));
        bundle.putString("GOODS_NAME",collectionItems.get(position).get("GOODS_NAME"));
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * 书帖
     */
    private void onPostItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickSource = 4;
        // Copybook rows use the same SectionActivity extras as the banner's openSection, with
        // GOODS_CODE and GOODS_NAME sent under WORKS_ID and WORKS_NAME.
        String GOODS_CODE = postItems.get(position).get("GOODS_CODE");
        String GOODS_NAME = postItems.get(position).get("GOODS_NAME");
        String CGER_NAME = postItems.get(position).get("CGER_NAME");
        String PAY_TYPE = postItems.get(position).get("PAY_TYPE");

        IntentClass.mainintent(getActivity(), SectionActivity.class);
        Intent intent = new Intent(getActivity(),SectionActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("WORKS_ID",GOODS_CODE);
        bundle.putString("WORKS_NAME",GOODS_NAME);
        bundle.putString("CGER_NAME",CGER_NAME);
        bundle.putString("PAY_TYPE",PAY_TYPE);
        bundle.putString("whichPage","section");

        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * The VIP page and the ranking page both open with no extras.
     */
    private void openVipPage(View view) {
        IntentClass.mainintent(getActivity(), VIPArrivalActivity.class);
        Intent intent = new Intent(getActivity(),VIPArrivalActivity.class);
        getActivity().startActivity(intent);
    }

    private void openTopPage(View view) {
        IntentClass.mainintent(getActivity(), TopActivity.class);
        Intent intent = new Intent(getActivity(),TopActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * The stored isLogin flag decides the target: a logged-in user goes to IntegralActivity, and
     * anyone else goes to LoginActivity with type login. This method starts the activity through
     * the fragment itself, while the grid handlers go through getActivity().
     */
    private void onSigninClick(View v) {
        Intent intent;
        if (Preference.GetBoolean(getActivity(), "isLogin")) {//已登录
            IntentClass.mainintent(getActivity(), IntegralActivity.class);
            intent = new Intent(getActivity(),IntegralActivity.class);
        } else {
            IntentClass.mainintent(getActivity(), LoginActivity.class);
            intent = new Intent(getActivity(),LoginActivity.class);
            intent.putExtra("type", "login");
        }
        startActivity(intent);
    }

    /**
     * 推荐
     */
    private void populateSection(String sectionTitle, JSONArray sectionArray) {
        // Chooses a branch by the section title, which must match one of four literal texts
        // exactly; any other title does nothing. Each branch appends to its list and shows the
        // section only when the list is then non-empty.
        if(sectionTitle.equals("精选书家")){//书法名家
            // Calligrapher rows keep DYNASTY_NAME and carry no COVER or CGER_NAME, unlike the
            // other three sections.
            for(int i=0;i<sectionArray.length();i++){
                JSONObject json = sectionArray.optJSONObject(i);
                String GOODS_CODE = json.optString("GOODS_CODE");
                String GOODS_NAME = json.optString("GOODS_NAME");
                String DYNASTY_NAME = json.optString("DYNASTY_NAME");
                String RECOM_CONTENT_BCLASS = json.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS_N = json.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = json.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = json.optString("PAY_TYPE");
                String COVER_MD5 = json.optString("COVER_MD5");
                Map<String,String> map = new HashMap<String, String>();
                map.put("GOODS_CODE",GOODS_CODE);
                map.put("GOODS_NAME",GOODS_NAME );
                map.put("DYNASTY_NAME", DYNASTY_NAME);
                map.put("RECOM_CONTENT_BCLASS",RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N",RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS",RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE",PAY_TYPE);
                map.put("COVER_MD5",COVER_MD5);
                calligrapherItems.add(map);
            }

            // The calligrapher, collection and dictionary grids use the three-per-screen layout;
            // only the copybook grid uses the one-per-screen layout.
            if(calligrapherItems.size() > 0){
                setupSmallGrid(shelfGrid,calligrapherItems);
                shelfRecommendLayout.setVisibility(View.VISIBLE);
            }else{
                shelfRecommendLayout.setVisibility(View.GONE);
            }
        }else if(sectionTitle.equals("精品书帖")){//精品书帖
            for(int i=0;i<sectionArray.length();i++){
                JSONObject json = sectionArray.optJSONObject(i);
                String GOODS_CODE = json.optString("GOODS_CODE");
                String GOODS_NAME = json.optString("GOODS_NAME");
                String CGER_NAME = json.optString("CGER_NAME");
                String NUM = json.optString("NUM");
                String COVER = json.optString("COVER");
                String RECOM_CONTENT_BCLASS = json.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS_N = json.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = json.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = json.optString("PAY_TYPE");
                String COVER_MD5 = json.optString("COVER_MD5");

                Map<String,String> map = new HashMap<String, String>();
                map.put("GOODS_CODE", GOODS_CODE);
                map.put("GOODS_NAME",GOODS_NAME );
                map.put("CGER_NAME",CGER_NAME);
                map.put("NUM",NUM);
                map.put("COVER",COVER);
                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N",RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS",RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE",PAY_TYPE);
                map.put("COVER_MD5",COVER_MD5);
                postItems.add(map);
            }
            if(postItems.size() > 0){
                setupWideGrid(paperGrid,postItems);
                paperRecommendLayout.setVisibility(View.VISIBLE);
            }else{
                paperRecommendLayout.setVisibility(View.GONE);
            }
        }else if(sectionTitle.equals("精品合集")){//精品合集
            for(int i=0;i<sectionArray.length();i++){
                JSONObject json = sectionArray.optJSONObject(i);
                String GOODS_CODE = json.optString("GOODS_CODE");
                String GOODS_NAME = json.optString("GOODS_NAME");
                String CGER_NAME = json.optString("CGER_NAME");
                String NUM = json.optString("NUM");
                String COVER = json.optString("COVER");
                String RECOM_CONTENT_BCLASS = json.optString("RECOM_CONTENT_BCLASS");

                String RECOM_CONTENT_SCLASS_N = json.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = json.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = json.optString("PAY_TYPE");
                String COVER_MD5 = json.optString("COVER_MD5");

                Map<String,String> map = new HashMap<String, String>();
                map.put("GOODS_CODE", GOODS_CODE);
                map.put("GOODS_NAME",GOODS_NAME );
                map.put("CGER_NAME",CGER_NAME);
                map.put("NUM",NUM);
                map.put("COVER",COVER);
                map.put("RECOM_CONTENT_BCLASS",RECOM_CONTENT_BCLASS);

                map.put("RECOM_CONTENT_SCLASS_N",RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS",RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE",PAY_TYPE);
                map.put("COVER_MD5",COVER_MD5);
                collectionItems.add(map);
            }
            if(collectionItems.size() > 0){
                setupSmallGrid(collectionGrid, collectionItems);
                collectionRecommendLayout.setVisibility(View.VISIBLE);
            }else{
                collectionRecommendLayout.setVisibility(View.GONE);
            }
        }else if(sectionTitle.equals("精品字典")){//精品字典
            // The raw array is published through the public static field before the rows are
            // copied, so code outside this instance can read the entries as received.
            dictionaryArray = sectionArray;

            for(int i=0;i<sectionArray.length();i++){
                JSONObject json = sectionArray.optJSONObject(i);
                String CAMP_ID = json.optString("CAMP_ID");
                String GOODS_CODE = json.optString("GOODS_CODE");
                String GOODS_NAME = json.optString("GOODS_NAME");
                String CGER_NAME = json.optString("CGER_NAME");
                String NUM = json.optString("NUM");
                String COVER = json.optString("COVER");
                String TEXT = json.optString("TEXT");
                String RECOM_CONTENT_BCLASS = json.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS_N = json.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = json.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = json.optString("PAY_TYPE");
                String WORKS_ID = json.optString("WORKS_ID");
                String MINX_COORDINATE = json.optString("MINX_COORDINATE");
                String MINY_COORDINATE = json.optString("MINY_COORDINATE");
                String MAXX_COORDINATE = json.optString("MAXX_COORDINATE");
                String MAXY_COORDINATE = json.optString("MAXY_COORDINATE");
                String COVER_MD5 = json.optString("COVER_MD5");
                String THUMBNAIL_MD5 = json.optString("THUMBNAIL_MD5");

                // An empty RECOM_CONTENT_SCLASS is replaced by the four-letter text "null", so
                // that key is never "" in a dictionary row.
                if(RECOM_CONTENT_SCLASS.length() <= 0){RECOM_CONTENT_SCLASS = "null";}

                Map<String,String> map = new HashMap<String, String>();
                map.put("CAMP_ID",CAMP_ID);
                map.put("GOODS_CODE", GOODS_CODE);
                map.put("GOODS_NAME",GOODS_NAME );
                map.put("CGER_NAME",CGER_NAME);
                map.put("NUM",NUM);
                map.put("COVER",COVER);
                map.put("TEXT",TEXT);
                map.put("RECOM_CONTENT_BCLASS",RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N",RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS",RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE",PAY_TYPE);
                map.put("WORKS_ID",WORKS_ID);
                map.put("MINX_COORDINATE",MINX_COORDINATE);
                map.put("MINY_COORDINATE",MINY_COORDINATE);
                map.put("MAXX_COORDINATE",MAXX_COORDINATE);
                map.put("MAXY_COORDINATE",MAXY_COORDINATE);
                map.put("COVER_MD5",COVER_MD5);
                map.put("THUMBNAIL_MD5",THUMBNAIL_MD5);
                dictionaryItems.add(map);
            }
            if(dictionaryItems.size() > 0){
                setupSmallGrid(dictionaryGrid, dictionaryItems);
                dictionaryRecommendLayout.setVisibility(View.VISIBLE);
            }else{
                dictionaryRecommendLayout.setVisibility(View.GONE);
            }
        }
    }

    //设定填满整个界面的GridView,匹配一行3个item
    public void setupSmallGrid(GridView grid, List<Map<String,String>> items){

        // Lays all items out in one row: itemCount columns, each one third of the screen width
        // minus dp2px(15), with dp2px(10) gaps. For a 1080 px screen where dp2px(15) is 45 and
        // dp2px(10) is 30, itemWidth is 360 - 45 = 315 and 4 items give 4*315 + 3*30 = 1350 px,
        // which is wider than the screen.
        int itemCount = items.size();  // 获得Item数
        int itemWidth = (ScreenUtils.getScreenWidth() / 3) - ScreenUtils.dp2px(15);// Item宽
        int itemSpace = ScreenUtils.dp2px(10);  // Item间隔
        // 计算GridView实际需要的最终宽度
        int gridWidth = (itemWidth * itemCount) + itemSpace * (itemCount - 1);

        // Every caller here checks that size > 0 first. With zero items the formula would give a
        // width of -itemSpace.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params);
        grid.setColumnWidth(itemWidth);
        grid.setHorizontalSpacing(itemSpace);
        // NO_STRETCH and a column count equal to itemCount keep the computed widths, so the items
        // stay in one row.
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setNumColumns(itemCount);
        grid.setAdapter(new HomeAdapter(getActivity(), items));
    }
    //设定填满整个界面的GridView,匹配一行1个item
    public void setupWideGrid(GridView grid, List<Map<String,String>> items){

        // Uses the same single-row layout with one item per screen width: the screen width minus
        // dp2px(25), with dp2px(15) gaps. At 1080 px, where those give 75 and 45, itemWidth is
        // 1005 and 3 items give 3*1005 + 2*45 = 3105 px.
        int itemCount = items.size();  // 获得Item数
        int itemWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(25);// Item宽
        int itemSpace = ScreenUtils.dp2px(15);  // Item间隔
        // 计算GridView实际需要的最终宽度
        int gridWidth = (itemWidth * itemCount) + itemSpace * (itemCount - 1);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params);
        grid.setColumnWidth(itemWidth);
        grid.setHorizontalSpacing(itemSpace);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setNumColumns(itemCount);
        // Copybook cells are drawn by HomeShuTieAdapter, while setupSmallGrid uses HomeAdapter.
        grid.setAdapter(new HomeShuTieAdapter(getActivity(), items));
    }

    // 打开书案详情
    private void openSection(String recomContentSclass, String workId, String workName, String cgerName, String vipMark, View v) {
        // A banner row whose RECOM_CONTENT_SCLASS_N is "5" does nothing on tap. Every other row
        // opens SectionActivity with its id, names and PAY_TYPE, and whichPage set to section.
        if (!recomContentSclass.equals("5")) {

            IntentClass.mainintent(getActivity(), SectionActivity.class);
            Intent intent = new Intent(getActivity(), SectionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("WORKS_ID", workId);
            bundle.putString("WORKS_NAME", workName);
            bundle.putString("CGER_NAME", cgerName);
            bundle.putString("PAY_TYPE", vipMark);
            bundle.putString("whichPage", "section");
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    //访问viewPager下方书法名和书法家
    @Override
    public void onPageSelected(int position) {//页面滚动完成后执行的方法,此时position的位置代表当前的选中页，此时可设置锚点的切换
        // 得到当前的位置
        position %= coverImages.size();
        // 把当前位置的点给切换成可用状态

        pointGroup.getChildAt(position).setEnabled(true);
        // For the pager's own positions 0 to size-1, the modulo leaves the position unchanged. The
        // new page's dot is pressed first, then the dot at currentPage, the previous page, goes
        // back to normal. Going from page 0 to page 1, dot 1 is pressed, dot 0 returns to normal,
        // and currentPage becomes 1.
        pointGroup.getChildAt(position).setBackgroundResource(R.mipmap.dot_press);
        // 把上一次的位置给切换成不可用状态
        pointGroup.getChildAt(currentPage).setEnabled(false);
        pointGroup.getChildAt(currentPage).setBackgroundResource(R.mipmap.dot);

        // 重新给currentPage赋值
        currentPage = position;

        if(bannerItems.get(position).get("CGER_NAME") != null && bannerItems.get(position).get("CGER_NAME").length() != 0){
            vpNameText.setText(bannerItems.get(position).get("WORKS_NAME") + "·" + bannerItems.get(position).get("CGER_NAME"));
        }else{
            vpNameText.setText(bannerItems.get(position).get("WORKS_NAME"));
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the carousel with the view it turns.
        autoScrollEnabled = false;
        // removeMessages drops the message already waiting, so no page change runs on the
        // destroyed view. The cleared flag also stops handleMessage from posting again.
        autoScrollHandler.removeMessages(0);
    }

    /**
     * 当前页面滚动
     * @param position             当前页面从0开始的索引
     * @param positionOffset       当前页面偏移的百分比
     * @param positionOffsetPixels 当前页面偏移的像素位置
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {//此方法在页面滚动时发生的改变，同样也是在拖拽时发生，该方法有3个状态0,1,2
        // isUserScrolling is false from the start of a drag until settling begins, and true after
        // that.
        switch (state) {
            // 空闲状态：什么都没干：静止状态或前一个动画刚完成
            case ViewPager.SCROLL_STATE_IDLE:
                // On reaching idle with the flag false while on the first or last page, the pager
                // jumps to the other end. With 3 rows, page 2 goes to 0 and page 0 goes to 2. With
                // one row both ends are page 0, so it sets 0 again. The log records currentPage
                // before the jump.
                if (!isUserScrolling && (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == bannerItems.size() - 1)) {
                    Log.d("onPageScrollState", "" + currentPage);
                    viewPager.setCurrentItem(viewPager.getCurrentItem() == bannerItems.size() - 1 ? 0 : bannerItems.size() - 1);
                }
                break;
            // 滑动状态：开始滑动之前 人为滑动一部分页面
            case ViewPager.SCROLL_STATE_DRAGGING:
                isUserScrolling = false;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                isUserScrolling = true;
                break;
            default:
                break;
        }
    }

    /**
     * Serves the prebuilt pageViews, and getCount equals their number, so the modulo in
     * instantiateItem leaves positions unchanged. The page View itself is returned as the page
     * key, which is why isViewFromObject compares by identity and destroyItem removes that same
     * object.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position % pageViews.size()));
            return pageViews.get(position % pageViews.size());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
