/*
 * Builds the home screen from two encrypted recommendation requests and routes taps on it to the
 * detail, dictionary, ranking, points and VIP screens. getTuiJian fills tuijianList with the top
 * entries. getTJImg then makes sure each entry's cover file is on storage, and coverDone counts
 * the results. The last count triggers initViewPager, which builds the pages and dots, starts the
 * self-reposting carousel handler and only then calls getCalligraphy for the bottom sections.
 * setTuijian routes each section by its title into one of four lists and sizes a one-row grid for
 * it. The list fields, select_zd, selectPager and secectWitch are shared state that the click
 * handlers, the buy popup and its image loaders read later.
 */
package com.brareto.calligraphy.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.IntegralActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.TopActivity;
import com.brareto.calligraphy.activitys.VIPArrivalActivity;
import com.brareto.calligraphy.adapter.HomeAdapter;
import com.brareto.calligraphy.adapter.HomeShuTieAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
 * Home screen: a recommendation pager at the top, then up to four horizontally laid out
 * recommendation grids, plus shortcuts to the points, ranking and VIP screens.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * True while the pager is settling after a release, false from the start of a drag; read when
     * scrolling goes idle to tell a drag that moved a page from one that went nowhere at the first
     * or last page.
     */
    private boolean mIsScrolled;
    /**
     * Index of the dot currently drawn as pressed. It starts at 0 to match the dot that
     * initViewPager presses first, and onPageSelected turns it off before recording the new index.
     */
    protected int lastPosition = 0;
    private LinearLayout btn_signin, btn_top, btn_vip;
    /**
     * One grid per bottom section; horizontal_layout or horizontal_layout_shutie gives each one
     * column per item, so all items sit on a single row.
     */
    private GridView gv_home_shujia, gv_home_zidian, gv_home_heji, gv_home_shutie;
    /**
     * Section containers that setTuijian shows when its list has entries and hides otherwise.
     */
    private LinearLayout ll_tj_shujia, ll_tj_zidian, ll_tj_heji, ll_tj_shutie;
    private LinearLayout point_group;
    private ScrollView sv_home;
    private LinearLayout ll_reload;
    private Button btn_reload;
    private RelativeLayout rl_viewpager;
    private ViewPager viewPager;
    private TextView txt_vpname;
    /**
     * One inflated page per tuijianList entry, in the same order, served by MyPageAdapter;
     * imageList holds the matching ImageViews, and its size is the modulus in onPageSelected.
     */
    private ArrayList<View> viewList;
    private ArrayList<ImageView> imageList;
    /**
     * Index into tuijianList used by the buy popup and the buy button; it starts at the first
     * entry.
     */
    private int selectPager = 0;

    /**
     * Top carousel entries in server order; index i is page i and dot i. getTuiJian appends one
     * map per array element, with GOODS_CODE and GOODS_NAME renamed to WORKS_ID and WORKS_NAME.
     */
    List<Map<String, String>> tuijianList = new ArrayList<>();
    /**
     * The bottom section lists, each filled by its own branch of setTuijian and read back by
     * position in the grid click handlers, so list order must match adapter order.
     */
    List<Map<String, String>> shujiaList = new ArrayList<>();
    List<Map<String, String>> zuopinList = new ArrayList<>();
    List<Map<String, String>> hejiList = new ArrayList<>();
    List<Map<String, String>> zidianList = new ArrayList<>();
    /**
     * Raw dictionary section array as received, stored statically so it is shared across
     * instances; replaced each time that section arrives.
     */
    public static JSONArray dicArray;

    /**
     * Gate for the carousel: handleMessage re-posts itself only while this is true, and
     * onDestroyView clears it.
     */
    private boolean isRunning = true;
    /**
     * Created without a Looper argument, so it is bound to the thread that builds the fragment,
     * and every tick touches the pager on that thread. Example with 4 entries: current item 3
     * becomes 0, item 1 becomes 2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 3.让图片跳到下一页，如果有下一页，则跳到下一页，如果已经是最后一页，跳到第一页
            if (viewPager.getCurrentItem() == tuijianList.size() - 1) {
                viewPager.setCurrentItem(0);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
            // 4.停留3秒再跳动，只要不报错，就会一直轮播
            if (isRunning) {
                handler.sendEmptyMessageDelayed(0, 3000);
            }
        }
    };
    /**
     * Covers handled in the current getTJImg pass; reset at the start of that pass and compared
     * with tuijianList.size() in coverDone.
     */
    int numFinish = 0;
    /**
     * Read once per view creation and sent in every request; a login made later is not seen until
     * the view is created again.
     */
    String userid = "";
    /**
     * Storage root; the Cover and File_IMG caches live below it.
     */
    String path = "";
    /**
     * Collect flag from the last getIsLook response, forwarded to the dictionary screen as
     * "collect".
     */
    String collect_zd = "";
    /**
     * Position in zidianList of the tapped dictionary item; toWork, getIsLook and getImgWork all
     * read it, so it must be set before any of them runs.
     */
    int select_zd = 0;
    /**
     * Section of the last tap: 0 calligraphers, 1 dictionary, 2 collections, 4 works; the buy
     * button acts only on 1 and 3.
     */
    int secectWitch = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Created before initView because initView ends by calling getTuiJian, which shows this
        // spinner at once.
        loading = new Loading(getActivity(), "", false);
        userid = Preference.GetPreference(getActivity(), "userId");
        path = SdCardTool.getPath();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // ------------------------------------------------------------------------控件初始化
        initView(view);
        // ------------------------------------------------------------------------控件初始化
        return view;
    }

    /**
     * Binds every view and wires its listeners, then sends the first request as the last step,
     * because the response callbacks write into the views bound here.
     */
    private void initView(View view) {
        // -----------------------------------------------------------------tj_top
        sv_home = (ScrollView) view.findViewById(R.id.sv_home);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        gv_home_shujia = (GridView) view.findViewById(R.id.gv_home_shujia);
        // Opens the calligrapher screen with the tapped item's GOODS_CODE as "cgerId"; position
        // indexes shujiaList directly because the adapter was built from that list.
        gv_home_shujia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                secectWitch = 0;
                IntentClass.mainintent(getActivity(), CalligrapherActivity.class);
                Intent it = new Intent(getActivity(), CalligrapherActivity.class);
                Bundle b = new Bundle();
                b.putString("cgerId", shujiaList.get(position).get("GOODS_CODE"));
                it.putExtras(b);
                getActivity().startActivity(it);
            }
        });
        gv_home_zidian = (GridView) view.findViewById(R.id.gv_home_zidian);
        // Dictionary taps go straight to toWork. The position is kept in select_zd rather than
        // passed, because the buy path reads the same field.
        gv_home_zidian.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                secectWitch = 1;
                select_zd = position;
                toWork();
            }
        });
        gv_home_heji = (GridView) view.findViewById(R.id.gv_home_heji);
        // Opens the collection screen with the tapped item's code and name.
        gv_home_heji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                secectWitch = 2;
                IntentClass.mainintent(getActivity(), CollectionActivity.class);
                Intent it = new Intent(getActivity(), CollectionActivity.class);
                Bundle b = new Bundle();
                b.putString("GOODS_CODE", hejiList.get(position).get("GOODS_CODE"));
                b.putString("GOODS_NAME", hejiList.get(position).get("GOODS_NAME"));
                it.putExtras(b);
                getActivity().startActivity(it);
            }
        });
        gv_home_shutie = (GridView) view.findViewById(R.id.gv_home_shutie);
        // Opens the section screen with the same extras the carousel pages send, taking the works
        // id from GOODS_CODE.
        gv_home_shutie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                secectWitch = 4;
                String WORKS_ID = zuopinList.get(position).get("GOODS_CODE");
                String WORKS_NAME = zuopinList.get(position).get("GOODS_NAME");
                String CGER_NAME = zuopinList.get(position).get("CGER_NAME");
                IntentClass.mainintent(getActivity(), SectionActivity.class);
                Intent it = new Intent(getActivity(), SectionActivity.class);
                Bundle b = new Bundle();
                b.putString("WORKS_ID", WORKS_ID);
                b.putString("WORKS_NAME", WORKS_NAME);
                b.putString("CGER_NAME", CGER_NAME);
                b.putString("whichPage", "section");
                it.putExtras(b);
                getActivity().startActivity(it);
            }
        });
        rl_viewpager = (RelativeLayout) view.findViewById(R.id.rl_viewpager);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        point_group = (LinearLayout) view.findViewById(R.id.point_group);
        txt_vpname = (TextView) view.findViewById(R.id.txt_vpname);
        btn_signin = (LinearLayout) view.findViewById(R.id.btn_signin);
        btn_signin.setOnClickListener(this);
        btn_top = (LinearLayout) view.findViewById(R.id.btn_top);
        btn_top.setOnClickListener(this);
        btn_vip = (LinearLayout) view.findViewById(R.id.btn_vip);
        btn_vip.setOnClickListener(this);
        ll_tj_shujia = (LinearLayout) view.findViewById(R.id.ll_tj_shujia);
        ll_tj_zidian = (LinearLayout) view.findViewById(R.id.ll_tj_zidian);
        ll_tj_heji = (LinearLayout) view.findViewById(R.id.ll_tj_heji);
        ll_tj_shutie = (LinearLayout) view.findViewById(R.id.ll_tj_shutie);
        // -----------------------------------------------------------------tj_bottom
        getTuiJian();
    }

    /**
     * Copies every field of zidianList entry select_zd into the bundle under the same key, plus
     * collect_zd, the index and the whole list. Precondition: select_zd is a valid index in
     * zidianList.
     */
    private void toWork() {
        IntentClass.mainintent(getActivity(), DictionaryActivity.class);
        Intent it = new Intent(getActivity(), DictionaryActivity.class);
        Bundle b = new Bundle();
        b.putString("GOODS_CODE", zidianList.get(select_zd).get("GOODS_CODE"));
        b.putString("CAMP_ID", zidianList.get(select_zd).get("CAMP_ID"));
        b.putString("GOODS_NAME", zidianList.get(select_zd).get("GOODS_NAME"));
        b.putString("CGER_NAME", zidianList.get(select_zd).get("CGER_NAME"));
        b.putString("COVER", zidianList.get(select_zd).get("COVER"));
        b.putString("TEXT", zidianList.get(select_zd).get("TEXT"));
        b.putString("RECOM_CONTENT_BCLASS", zidianList.get(select_zd).get("RECOM_CONTENT_BCLASS"));
        b.putString("RECOM_CONTENT_SCLASS_N", zidianList.get(select_zd).get("RECOM_CONTENT_SCLASS_N"));
        b.putString("RECOM_CONTENT_SCLASS", zidianList.get(select_zd).get("RECOM_CONTENT_SCLASS"));
        b.putString("PAY_TYPE", zidianList.get(select_zd).get("PAY_TYPE"));
        b.putString("WORKS_ID", zidianList.get(select_zd).get("WORKS_ID"));
        b.putString("PHONETIC", zidianList.get(select_zd).get("PHONETIC"));
        b.putString("WEXPLAIN", zidianList.get(select_zd).get("WEXPLAIN"));
        b.putString("MINX_COORDINATE", zidianList.get(select_zd).get("MINX_COORDINATE"));
        b.putString("MINY_COORDINATE", zidianList.get(select_zd).get("MINY_COORDINATE"));
        b.putString("MAXX_COORDINATE", zidianList.get(select_zd).get("MAXX_COORDINATE"));
        b.putString("MAXY_COORDINATE", zidianList.get(select_zd).get("MAXY_COORDINATE"));
        b.putString("collect", collect_zd);
        //whichpager各页面跳到字典页面的标志
        b.putString("witchPager", "");
        //传递当前选中项
        b.putInt("selectedNum", select_zd);
        // List.toString gives the collection's text form, e.g. [{GOODS_CODE=1, ...}, ...], not
        // JSON.
        b.putString("listDic", zidianList.toString());
        b.putString("dicArray", "home");
        it.putExtras(b);
        getActivity().startActivity(it);
    }

    /**
     * Sends the top recommendation request: a JSON object with timestamp, sign, user, position
     * "首页顶部", sclass "作品" and terminal data, encrypted by DESUtil and posted as the single form
     * field "json". The spinner stays up until a response or a failure arrives.
     */
    private void getTuiJian() {
        loading.show();
        // Milliseconds since the epoch as a decimal string, reused as the first part of sign.
        String str = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            String position = "首页顶部";
            // Encoding to UTF-8 bytes and decoding them back yields the same text.
            position = new String(position.getBytes("UTF-8"), "UTF-8");
            String sclass = "作品";
            sclass = new String(sclass.getBytes("UTF-8"), "UTF-8");
            object.put("t", str);
            // sign is the plain concatenation t + userid + position + sclass, in that order;
            // changing any part or the order changes the sign.
            object.put("sign", str + userid + position + sclass);
            object.put("userId", userid);
            object.put("position", position);
            object.put("sclass", sclass);
            // Terminal id, type and app version travel with each request built in this class.
            object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The whole request object is encrypted as one string, so the server sees only the "json"
        // field.
        map.put("json", DESUtil.encrypt(getActivity(), object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.recommendList, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // On failure the reload panel replaces the scroll view; btn_reload then restarts
                // this request.
                loading.hide();
                ll_reload.setVisibility(View.VISIBLE);
                sv_home.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                // The response can arrive after the fragment has left its activity, when
                // getActivity() would be null; the spinner is hidden first so it never stays up.
                if (!isAdded()) {
                    return;
                }
                // An empty body is treated like a failed request: the reload panel is shown.
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // "0000" is the only success code; any other code shows the reload panel.
                        if (object.optString("rspcode").equals("0000")) {
                            JSONArray array = object.optJSONArray("rspdesc");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                String worksID = obj.optString("GOODS_CODE");
                                String worksNAME = obj.optString("GOODS_NAME");
                                String cgerNAME = obj.optString("CGER_NAME");
                                String CAMP_ID = obj.optString("CAMP_ID");
                                String COVER = obj.optString("COVER");

                                String RECOM_CONTENT_BCLASS = obj.optString("RECOM_CONTENT_BCLASS");
                                String RECOM_CONTENT_SCLASS = obj.optString("RECOM_CONTENT_SCLASS");
                                String RECOM_CONTENT_SCLASS_N = obj.optString("RECOM_CONTENT_SCLASS_N");

                                String PAY_TYPE = obj.optString("PAY_TYPE");

                                // Keys are renamed here; the pager, its captions and getTJImg read
                                // WORKS_ID and WORKS_NAME, not the server names.
                                Map<String, String> map = new HashMap<>();
                                map.put("WORKS_ID", worksID);
                                map.put("WORKS_NAME", worksNAME);
                                map.put("CGER_NAME", cgerNAME);
                                map.put("CAMP_ID", CAMP_ID);
                                map.put("COVER", COVER);
                                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                                map.put("RECOM_CONTENT_SCLASS", RECOM_CONTENT_SCLASS);
                                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                                map.put("PAY_TYPE", PAY_TYPE);
                                tuijianList.add(map);
                            }
                            // The content shows before the covers arrive; the pager container
                            // stays hidden until coverDone sees the last cover.
                            sv_home.setVisibility(View.VISIBLE);
                            ll_reload.setVisibility(View.GONE);
                            getTJImg();
                        } else {
                            ll_reload.setVisibility(View.VISIBLE);
                            sv_home.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ll_reload.setVisibility(View.VISIBLE);
                        sv_home.setVisibility(View.GONE);
                    }
                } else {
                    ll_reload.setVisibility(View.VISIBLE);
                    sv_home.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs one pass over tuijianList that makes sure each cover exists at
     * Cover/Section_IMG/WORKS_ID.jpg and downloads the missing ones.
     */
    private void getTJImg() {
        numFinish = 0;
        // An empty tuijianList never enters the loop, so initViewPager, which reads entry 0, is
        // never reached with no pages; the sections it would ask for next are asked for here.
        if (tuijianList.isEmpty()) {
            getCalligraphy();
        }
        // Example with 3 entries, entry 0 already on disk: the loop counts entry 0, the two
        // download callbacks count the rest in any order, and whichever reaches 3 builds the
        // pager.
        for (int i = 0; i < tuijianList.size(); i++) {
            JSONObject object = new JSONObject();
            String workID = tuijianList.get(i).get("WORKS_ID");
            String type = tuijianList.get(i).get("RECOM_CONTENT_SCLASS_N");
            try {
                object.put("userId", userid);
                object.put("worksId", workID);
                object.put("type", type);
                object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
                object.put("tmnlType", "Android");
                object.put("version", SystemUtils.getVerName(getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Request body for one cover: user, works id and type RECOM_CONTENT_SCLASS_N,
            // encrypted like the other requests.
            Map map = new HashMap<>();
            map.put("json", DESUtil.encrypt(getActivity(), object.toString()));

            // savePath ends with a separator so savePath + name is the full file path; the folder
            // is created before the download callback writes into it.
            String savePath = path + "Cover" + File.separator + "Section_IMG" + File.separator;
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Cover names come from the server, so the target file must resolve inside savePath.
            // An entry that fails this check is skipped without a request, but still counted.
            if (!isInFolder(savePath, workID + ".jpg")) {
                coverDone();
                continue;
            }
            // A file found by name is reused as it is and never downloaded again.
            if (!SdCardTool.fileIsExists(savePath + workID + ".jpg")) {
                OkhttpUtil.okHttpDownloadFile(UrlUtils.downWorkSPic, map, new CallBackUtil.CallBackFile(savePath, workID + ".jpg") {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        // A failed cover leaves its page empty but does not hold up the others.
                        coverDone();
                    }

                    @Override
                    public void onResponse(File response) {
                        // Downloads finish asynchronously and in any order. The pager is built
                        // only when the count reaches the list size, so every entry must be
                        // counted exactly once: here, on failure, or in the cached branch below.
                        coverDone();
                    }
                });
            } else {
                coverDone();
            }
        }
    }

    /**
     * Counts one finished cover and builds the pager on the call that makes the count equal the
     * list size; numFinish is reset only at the start of getTJImg.
     */
    private void coverDone() {
        numFinish++;
        // A home left before its covers came has no activity to build the pager in.
        if (tuijianList.size() == numFinish && isAdded()) {
            rl_viewpager.setVisibility(View.VISIBLE);
            initViewPager();
        }
    }

    /**
     * Inflates one page and one dot per entry and sets a cached cover where there is one. It then
     * attaches the adapter and page listener, starts the carousel and sets the caption.
     * Precondition: tuijianList is non-empty, because entry 0 is read for the caption.
     */
    private void initViewPager() {
        imageList = new ArrayList<>();
        viewList = new ArrayList<>();
        //图片
        LayoutInflater lif = LayoutInflater.from(getActivity());//把布局生成view对象
        for (int i = 0; i < tuijianList.size(); i++) {
            // Copied into finals so each page's click listener keeps its own entry's values after
            // the loop moves on.
            final String worksId = tuijianList.get(i).get("WORKS_ID");
            final String worksName = tuijianList.get(i).get("WORKS_NAME");
            final String cgerName = tuijianList.get(i).get("CGER_NAME");
            final String type = tuijianList.get(i).get("RECOM_CONTENT_SCLASS_N");
            View view = lif.inflate(R.layout.item_tuijian, null);
            ImageView iv = (ImageView) view.findViewById(R.id.img_tuijian);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entries of type "5" ignore taps; every other type opens the section screen.
                    if (!type.equals("5")) {
                        IntentClass.mainintent(getActivity(), SectionActivity.class);
                        Intent it = new Intent(getActivity(), SectionActivity.class);
                        Bundle b = new Bundle();
                        b.putString("WORKS_ID", worksId);
                        b.putString("WORKS_NAME", worksName);
                        b.putString("CGER_NAME", cgerName);
                        b.putString("whichPage", "section");
                        it.putExtras(b);
                        getActivity().startActivity(it);
                    }
                }
            });

            String savePath = path + "Cover" + File.separator + "Section_IMG" + File.separator;
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // A page whose cover is absent, after a failed download or a rejected name, keeps the
            // layout's default look.
            if (SdCardTool.fileIsExists(savePath + worksId + ".jpg")) {
                // decodeFile returns null for an unreadable file, which leaves the image empty.
                iv.setImageBitmap(BitmapFactory.decodeFile(savePath + worksId + ".jpg"));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imageList.add(iv);
            viewList.add(view);
            // 向LinearLayout中添加一个ImageView
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams paramsDot = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 20 raw pixels, not dp, so the dot spacing differs with screen density.
            paramsDot.rightMargin = 20;
            paramsDot.gravity = Gravity.CENTER_VERTICAL;
            imageView.setLayoutParams(paramsDot);
            imageView.setBackgroundResource(R.mipmap.dot);
            // Dot 0 starts pressed and enabled to match page 0 and lastPosition 0; all others
            // start disabled.
            if (i == 0) {
                imageView.setBackgroundResource(R.mipmap.dot_press);
                imageView.setEnabled(true);
            } else {
                imageView.setEnabled(false);
            }
            // Dot i becomes child i of point_group, which is how onPageSelected finds it by page
            // index.
            point_group.addView(imageView);
        }
        viewPager.setAdapter(new MyPageAdapter());
        //设置当前默认选中第一页
        viewPager.setCurrentItem(0);
        // 添加对页卡滑动的监听
        viewPager.addOnPageChangeListener(this);
        // Starts the carousel: the first page change comes after 3000 ms.
        handler.sendEmptyMessageDelayed(0, 3000);
        // Caption is "WORKS_NAME·CGER_NAME" when the calligrapher name is non-empty, e.g. "A·B",
        // otherwise WORKS_NAME alone; onPageSelected applies the same rule.
        if (tuijianList.get(0).get("CGER_NAME") != null && tuijianList.get(0).get("CGER_NAME").length() != 0) {
            txt_vpname.setText(tuijianList.get(0).get("WORKS_NAME") + "·" + tuijianList.get(0).get("CGER_NAME"));
        } else {
            txt_vpname.setText(tuijianList.get(0).get("WORKS_NAME"));
        }
        // The bottom sections are requested only after the pager is built, or from getTJImg when
        // there are no top entries, so they always load second.
        getCalligraphy();
    }

    /**
     * Same request shape as getTuiJian, with position "首页底部" and an empty sclass. rspdesc is a
     * list of sections, each with a title and an sClassArr array, and each one is handed to
     * setTuijian. No spinner is shown for this request.
     */
    private void getCalligraphy() {
        String str = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            String position = "首页底部";
            position = new String(position.getBytes("UTF-8"), "UTF-8");
            String sclass = "";
            sclass = new String(sclass.getBytes("UTF-8"), "UTF-8");
            object.put("t", str);
            // With sclass empty, the sign ends with the position text.
            object.put("sign", str + userid + position + sclass);
            object.put("userId", userid);
            object.put("position", position);
            object.put("sclass", sclass);
            object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(getActivity(), object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.recommendList, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                // Same detachment check as in getTuiJian: toasts and views need an attached
                // activity.
                if (!isAdded()) {
                    return;
                }
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.optString("rspcode").equals("0000")) {
                            JSONArray array = object.optJSONArray("rspdesc");
                            // An empty section list and a non-0000 code show the "no data" toast;
                            // an empty body or a parse error show the "load failed" toast.
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.optJSONObject(i);
                                    String title = obj.optString("title");
                                    JSONArray array1 = obj.optJSONArray("sClassArr");
                                    // optJSONArray gives null when sClassArr is missing, and
                                    // setTuijian then reads that null array.
                                    setTuijian(title, array1);
                                }
                            } else {
                                ToastBox.nullData(getActivity(), "推荐");
                            }
                        } else {
                            ToastBox.nullData(getActivity(), "推荐");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(getActivity(), "推荐");
                    }
                } else {
                    ToastBox.setDataFail(getActivity(), "推荐");
                }
            }
        });
    }

    /**
     * Matches the title exactly against four section names; any other title is ignored. Each
     * branch appends one map per element to its list, then lays out the grid or hides the section
     * when the list is empty.
     */
    private void setTuijian(String title, JSONArray array) {
        if (title.equals("精选书家")) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                String worksID = obj.optString("GOODS_CODE");
                String worksNAME = obj.optString("GOODS_NAME");
                String dynastyNAME = obj.optString("DYNASTY_NAME");
                String RECOM_CONTENT_BCLASS = obj.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS_N = obj.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = obj.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = obj.optString("PAY_TYPE");
                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", worksID);
                map.put("GOODS_NAME", worksNAME);
                map.put("DYNASTY_NAME", dynastyNAME);
                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS", RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE", PAY_TYPE);
                shujiaList.add(map);
            }
            // An empty array leaves the list empty, so the section is hidden instead of being
            // given a grid of negative width.
            if (shujiaList.size() > 0) {
                horizontal_layout(gv_home_shujia, shujiaList);
                ll_tj_shujia.setVisibility(View.VISIBLE);
            } else {
                ll_tj_shujia.setVisibility(View.GONE);
            }
        } else if (title.equals("精品书帖")) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                String worksID = obj.optString("GOODS_CODE");
                String worksNAME = obj.optString("GOODS_NAME");
                String cgerNAME = obj.optString("CGER_NAME");
                String NUM = obj.optString("NUM");
                String COVER = obj.optString("COVER");
                String RECOM_CONTENT_BCLASS = obj.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS_N = obj.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = obj.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = obj.optString("PAY_TYPE");
                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", worksID);
                map.put("GOODS_NAME", worksNAME);
                map.put("CGER_NAME", cgerNAME);
                map.put("NUM", NUM);
                map.put("COVER", COVER);
                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS", RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE", PAY_TYPE);
                zuopinList.add(map);
            }
            if (zuopinList.size() > 0) {
                horizontal_layout_shutie(gv_home_shutie, zuopinList);
                ll_tj_shutie.setVisibility(View.VISIBLE);
            } else {
                ll_tj_shutie.setVisibility(View.GONE);
            }
        } else if (title.equals("精品合集")) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                String calID = obj.optString("GOODS_CODE");
                String calNAME = obj.optString("GOODS_NAME");
                String cgerNAME = obj.optString("CGER_NAME");
                String NUM = obj.optString("NUM");
                String COVER = obj.optString("COVER");
                String RECOM_CONTENT_BCLASS = obj.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS_N = obj.optString("RECOM_CONTENT_SCLASS_N");
                String RECOM_CONTENT_SCLASS = obj.optString("RECOM_CONTENT_SCLASS");
                String PAY_TYPE = obj.optString("PAY_TYPE");

                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", calID);
                map.put("GOODS_NAME", calNAME);
                map.put("CGER_NAME", cgerNAME);
                map.put("NUM", NUM);
                map.put("COVER", COVER);
                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS", RECOM_CONTENT_SCLASS);
                map.put("PAY_TYPE", PAY_TYPE);
                hejiList.add(map);
            }
            if (hejiList.size() > 0) {
                horizontal_layout(gv_home_heji, hejiList);
                ll_tj_heji.setVisibility(View.VISIBLE);
            } else {
                ll_tj_heji.setVisibility(View.GONE);
            }
        } else if (title.equals("精品字典")) {
            // The raw array is stored before parsing, so it keeps every field the server sent, not
            // just the ones copied into maps.
            dicArray = array;
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                String CAMP_ID = obj.optString("CAMP_ID");
                String GOODS_CODE = obj.optString("GOODS_CODE");
                String GOODS_NAME = obj.optString("GOODS_NAME");
                String CGER_NAME = obj.optString("CGER_NAME");
                String NUM = obj.optString("NUM");
                String COVER = obj.optString("COVER");
                String TEXT = obj.optString("TEXT");
                String RECOM_CONTENT_BCLASS = obj.optString("RECOM_CONTENT_BCLASS");
                String RECOM_CONTENT_SCLASS = obj.optString("RECOM_CONTENT_SCLASS");
                String RECOM_CONTENT_SCLASS_N = obj.optString("RECOM_CONTENT_SCLASS_N");
                String PAY_TYPE = obj.optString("PAY_TYPE");

                String WORKS_ID = obj.optString("WORKS_ID");
                String PHONETIC = obj.optString("PHONETIC");
                String WEXPLAIN = obj.optString("WEXPLAIN");
                String MINX_COORDINATE = obj.optString("MINX_COORDINATE");
                String MINY_COORDINATE = obj.optString("MINY_COORDINATE");
                String MAXX_COORDINATE = obj.optString("MAXX_COORDINATE");
                String MAXY_COORDINATE = obj.optString("MAXY_COORDINATE");

                // An empty RECOM_CONTENT_SCLASS is stored as the four-letter text "null"; any
                // other value is stored as it is.
                String string = "null";
                if (RECOM_CONTENT_SCLASS.length() > 0) {
                    string = RECOM_CONTENT_SCLASS;
                }
                Map<String, String> map = new HashMap<>();
                map.put("CAMP_ID", CAMP_ID);
                map.put("GOODS_CODE", GOODS_CODE);
                map.put("GOODS_NAME", GOODS_NAME);
                map.put("CGER_NAME", CGER_NAME);
                map.put("NUM", NUM);
                map.put("COVER", COVER);
                map.put("TEXT", TEXT);
                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                map.put("RECOM_CONTENT_SCLASS", string);
                map.put("PAY_TYPE", PAY_TYPE);

                map.put("WORKS_ID", WORKS_ID);
                map.put("PHONETIC", PHONETIC);
                map.put("WEXPLAIN", WEXPLAIN);
                map.put("MINX_COORDINATE", MINX_COORDINATE);
                map.put("MINY_COORDINATE", MINY_COORDINATE);
                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                map.put("MAXY_COORDINATE", MAXY_COORDINATE);
                zidianList.add(map);

            }
            if (zidianList.size() > 0) {
                horizontal_layout(gv_home_zidian, zidianList);
                ll_tj_zidian.setVisibility(View.VISIBLE);
            } else {
                ll_tj_zidian.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lays the items out as one row: one column per item, each a third of the screen minus 15dp,
     * with 10dp gaps. Example at 1080 px and density 3: item 360 - 45 = 315 px, 4 items give 4*315
     * + 3*30 = 1350 px, wider than the screen. Precondition: at least one item, which setTuijian
     * ensures.
     */
    public void horizontal_layout(GridView grideview, List<Map<String, String>> item) {
        int length = item.size();
        int screenWidth = ScreenUtils.getScreenWidth();
        int width = screenWidth / 3;
        int value = ScreenUtils.dp2px(15);
        int itemWidth = width - value;
        int societyAllWidth = itemWidth * length + ScreenUtils.dp2px(10) * (length - 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(societyAllWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grideview.setLayoutParams(params);
        // NO_STRETCH keeps each column exactly itemWidth, so the columns add up to the width
        // computed above.
        grideview.setColumnWidth(itemWidth);
        grideview.setHorizontalSpacing(ScreenUtils.dp2px(10));
        grideview.setStretchMode(GridView.NO_STRETCH);
        grideview.setNumColumns(length);
        HomeAdapter adapter = new HomeAdapter(getActivity(), item);
        grideview.setAdapter(adapter);
    }

    /**
     * Same one-row layout with nearly full-width items: screen minus 25dp, with 15dp gaps. Example
     * at 1080 px and density 3: item 1005 px, 2 items give 2010 + 45 = 2055 px.
     */
    public void horizontal_layout_shutie(GridView grideview2, List<Map<String, String>> item2) {
        int length = item2.size();
        int screenWidth = ScreenUtils.getScreenWidth();
        int value = ScreenUtils.dp2px(25);
        int itemWidth = screenWidth - value;
        int societyAllWidth = itemWidth * length + ScreenUtils.dp2px(15) * (length - 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(societyAllWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grideview2.setLayoutParams(params);
        grideview2.setColumnWidth(itemWidth);
        grideview2.setHorizontalSpacing(ScreenUtils.dp2px(15));
        grideview2.setStretchMode(GridView.NO_STRETCH);
        grideview2.setNumColumns(length);
        HomeShuTieAdapter adapter2 = new HomeShuTieAdapter(getActivity(), item2);
        grideview2.setAdapter(adapter2);
    }

    /**
     * Shows the cover for goodsid in iv from Cover/Section_IMG/goodsid.jpg, downloading it from
     * downCoverPic first when absent. It shares that folder with the carousel covers, so equal ids
     * share one file.
     */
    private void fengmian(String goodsid, String goodstyle, ImageView iv) {
        String savePath = SdCardTool.getPath() + "Cover" + File.separator + "Section_IMG" + File.separator;
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // A name that would resolve outside the folder returns before any request is made, leaving
        // iv unchanged.
        if (!isInFolder(savePath, goodsid + ".jpg")) {
            return;
        }
        if (!SdCardTool.fileIsExists(savePath + goodsid + ".jpg")) {
            JSONObject object = new JSONObject();
            try {
                object.put("userId", userid);
                object.put("goodsId", goodsid);
                object.put("goodsType", goodstyle);
                object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
                object.put("tmnlType", "Android");
                object.put("version", SystemUtils.getVerName(getActivity()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Map map = new HashMap<>();
            map.put("json", DESUtil.encrypt(getActivity(), object.toString()));
            OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, map, new CallBackUtil.CallBackFile(savePath, goodsid + ".jpg") {
                @Override
                public void onFailure(Call call, Exception e) {
                }

                @Override
                public void onResponse(File response) {
                    // response.toString() is the file path; Uri.parse makes a URI with no scheme,
                    // which ImageView loads as a plain file path.
                    iv.setImageURI(Uri.parse(response.toString()));
                }
            });
        } else {
            iv.setImageURI(Uri.parse(savePath + goodsid + ".jpg"));
        }
    }

    /**
     * Asks the server whether the user may view dictionary item select_zd (type "3", collectId
     * CAMP_ID). rspcoll is stored in collect_zd before branching, so toWork forwards it. rspscan
     * "1" opens the dictionary; anything else opens the buy popup with the item's TEXT.
     */
    private void getIsLook() {
        String str = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            object.put("t", str);
            // This sign is only t followed by CAMP_ID.
            object.put("sign", str + zidianList.get(select_zd).get("CAMP_ID"));
            object.put("userId", userid);
            object.put("collectId", zidianList.get(select_zd).get("CAMP_ID"));
            object.put("type", "3");
            object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(getActivity(), object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                // Failures, empty bodies and non-0000 codes do nothing, so the tap gives no
                // visible result.
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.optString("rspcode").equals("0000")) {
                            String isScan = object.optString("rspscan");
                            collect_zd = object.optString("rspcoll");
                            if (isScan.equals("1")) {
                                toWork();
                            } else {
                                showPopupWindowBuy(zidianList.get(select_zd).get("TEXT"), "3");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload:
                // The panel is hidden while retrying; getTuiJian shows it again if the retry
                // fails.
                ll_reload.setVisibility(View.GONE);
                getTuiJian();
                break;
            case R.id.btn_buy_now:
                // Resetting the popup image to the default keeps a stale picture from showing the
                // next time the popup opens. secectWitch then decides: 3 toasts the carousel
                // entry's name, 1 opens the dictionary.
                closePopupWindowBuy();
                iv_buy_name.setImageResource(R.mipmap.default_img);
                if (secectWitch == 3) {
                    ToastBox.setMessage(getActivity(), tuijianList.get(selectPager).get("WORKS_NAME"));
                } else if (secectWitch == 1) {
                    toWork();
                }
                break;
            case R.id.btn_close:
                closePopupWindowBuy();
                iv_buy_name.setImageResource(R.mipmap.default_img);
                break;
            case R.id.btn_signin:
                // A logged-in user goes to the points page, anyone else to the login page first.
                Intent sign;
                if (Preference.GetBoolean(getActivity(), "isLogin")) {
                    IntentClass.mainintent(getActivity(), IntegralActivity.class);
                    sign = new Intent(getActivity(), IntegralActivity.class);
                } else {
                    IntentClass.mainintent(getActivity(), LoginActivity.class);
                    sign = new Intent(getActivity(), LoginActivity.class);
                    // The "type" extra tells the login screen which mode to open in.
                    sign.putExtra("type", "login");
                }
                getActivity().startActivity(sign);
                break;
            case R.id.btn_top:
                IntentClass.mainintent(getActivity(), TopActivity.class);
                Intent it = new Intent(getActivity(), TopActivity.class);
                getActivity().startActivity(it);
                break;
            case R.id.btn_vip:
                IntentClass.mainintent(getActivity(), VIPArrivalActivity.class);
                Intent it2 = new Intent(getActivity(), VIPArrivalActivity.class);
                getActivity().startActivity(it2);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag stops handleMessage from re-posting, and removeMessages drops the tick
        // already queued, so no tick reaches a pager whose view is gone.
        super.onDestroyView();
        // Stops the carousel with the view it turns.
        isRunning = false;
        handler.removeMessages(0);
    }

    // ------------------------------------------------------------------------控件初始化
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Moves the pressed dot from lastPosition to the new page and updates the caption. The adapter
     * count equals imageList.size(), so the modulo leaves position unchanged. Example with 3
     * pages, from 0 to 2: dot 2 is pressed, dot 0 is released, lastPosition becomes 2.
     */
    @Override
    public void onPageSelected(int position) {
        int newPosition = position % imageList.size();
        point_group.getChildAt(newPosition).setEnabled(true);
        point_group.getChildAt(newPosition).setBackgroundResource(R.mipmap.dot_press);
        point_group.getChildAt(lastPosition).setEnabled(false);
        point_group.getChildAt(lastPosition).setBackgroundResource(R.mipmap.dot);
        lastPosition = newPosition;
        if (tuijianList.get(newPosition).get("CGER_NAME") != null && tuijianList.get(newPosition).get("CGER_NAME").length() != 0) {
            txt_vpname.setText(tuijianList.get(newPosition).get("WORKS_NAME") + "·" + tuijianList.get(newPosition).get("CGER_NAME"));
        } else {
            txt_vpname.setText(tuijianList.get(newPosition).get("WORKS_NAME"));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A drag at the first or last page toward the missing neighbour goes idle without
        // settling, so mIsScrolled stays false and the pager wraps. Example with 3 pages: a drag
        // past page 2 jumps to 0, a drag before page 0 jumps to 2.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE: // 闲置状态，未滑动
                // 拖动后未进入自动归位（已在首尾页），则循环跳转
                if (!mIsScrolled) {
                    Log.d("onPageScrollState", "" + lastPosition);
                    if (viewPager.getCurrentItem() == tuijianList.size() - 1) {
                        viewPager.setCurrentItem(0);
                    } else if (viewPager.getCurrentItem() == 0) {
                        viewPager.setCurrentItem(tuijianList.size() - 1);
                    }
                }
                break;
            case ViewPager.SCROLL_STATE_DRAGGING: // 正在拖动    手动
                mIsScrolled = false;
                break;
            case ViewPager.SCROLL_STATE_SETTLING: // 松手后自动归位中
                mIsScrolled = true;
                break;
        }
    }

    /**
     * Serves the prebuilt pages in viewList; getCount equals the list size, so every position maps
     * to exactly one view.
     */
    private class MyPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewList.size();
        }

        // 是否关联到一个对象
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        // 关联一个对象
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same view object is reused for a position; a view can have only one parent, and
            // destroyItem removes it before it is added again.
            container.addView(viewList.get(position % viewList.size()));
            return viewList.get(position % viewList.size());
        }

        // 销毁一个对象
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
    // ------------------------------------------------------------------------控件初始化

    PopupWindow popupWindowBuy;

    /**
     * Built lazily on the first showPopupWindowBuy. It is full screen and focusable, closes on an
     * outside tap, and registers this fragment for its two buttons.
     */
    private void initPopupWindowBuy() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View pview = inflater.inflate(R.layout.pop_buy, null, false);
        popupWindowBuy = new PopupWindow(pview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindowBuy.setFocusable(true);
        popupWindowBuy.setOutsideTouchable(true);
        popupWindowBuy.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindowBuy.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, by button or by outside tap, so the dimmed window
                // always returns to full opacity.
                backgroundAlpha(1f);
            }
        });
        btn_buy_now = (Button) pview.findViewById(R.id.btn_buy_now);
        btn_buy_now.setOnClickListener(HomeFragment.this);
        btn_close = (LinearLayout) pview.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(HomeFragment.this);
        txt_buy_name = (TextView) pview.findViewById(R.id.txt_buy_name);
        iv_buy_name = (ImageView) pview.findViewById(R.id.iv_buy_name);
    }

    Button btn_buy_now;
    LinearLayout btn_close;
    TextView txt_buy_name;
    ImageView iv_buy_name;
    Loading loading;

    /**
     * Fills and shows the buy popup. Style "5" loads the works image for tuijianList entry
     * selectPager and shows the name. Style "3" loads the dictionary image for select_zd and hides
     * the name. It then dims the window to half opacity and centres the popup.
     */
    private void showPopupWindowBuy(String name1, String style) {// 使用showAtLocation
        if (popupWindowBuy == null) {
            initPopupWindowBuy();
        }
        txt_buy_name.setText(name1);
        if (style.equals("5")) {
            getImg(iv_buy_name, tuijianList.get(selectPager).get("WORKS_ID"), style);
            txt_buy_name.setVisibility(View.VISIBLE);
        } else if (style.equals("3")) {
            getImgWork();
            txt_buy_name.setVisibility(View.GONE);
        }
        fitPopupWindowOverStatusBar(true);
        //popupWindow在弹窗的时候背景半透明
        backgroundAlpha(0.5f);

        View root = LayoutInflater.from(getActivity()).inflate(R.layout.activity_section, null);
        //相对于父控件的位置（例如正中央Gravity.CENTER，下方Gravity.BOTTOM等），可以设置偏移或无偏移
        popupWindowBuy.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

    private void closePopupWindowBuy() {
        // The buy and close buttons exist only once initPopupWindowBuy has run, so every call from
        // those clicks finds the popup created.
        popupWindowBuy.dismiss();
    }

    //popupWindow在弹窗的时候背景半透明
    public void backgroundAlpha(float alpha) {
        // Sets the alpha of the whole activity window: 0.5 dims everything behind the popup, 1
        // restores it.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = alpha;
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * 显示在状态栏之上 解决状态栏出现空白的问题
     *
     * @param isOverStatusBar
     */
    public void fitPopupWindowOverStatusBar(boolean isOverStatusBar) {
        // Sets PopupWindow's private mLayoutInScreen field by reflection so the popup can extend
        // over the status bar; below API 21 nothing changes, and a missing or inaccessible field
        // only logs.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                Field mLayoutInScreen = PopupWindow.class
                        .getDeclaredField("mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindowBuy, isOverStatusBar);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the image named COVER for dictionary item select_zd into Cover/Dictionary_IMG,
     * decrypts it and decodes it to a bitmap. The bitmap is re-encoded as PNG bytes for Glide to
     * show in the popup. The folder is not checked for an existing file, so each call makes a
     * request.
     */
    private void getImgWork() {
        String savePath = SdCardTool.getPath() + "Cover" + File.separator + "Dictionary_IMG" + File.separator;
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // COVER comes from the server; a null name or one resolving outside the folder returns
        // early, leaving the default image set by the buy button.
        if (!isInFolder(savePath, zidianList.get(select_zd).get("COVER"))) {
            return;
        }
        JSONObject object = new JSONObject();
        String str = String.valueOf(new Date().getTime());
        try {
            object.put("t", str);
            // This sign is t followed by the cover name.
            object.put("sign", str + zidianList.get(select_zd).get("COVER"));
            object.put("userId", userid);
            object.put("worksId", zidianList.get(select_zd).get("GOODS_CODE"));
            object.put("picName", zidianList.get(select_zd).get("COVER"));
            object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(getActivity(), object.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, map, new CallBackUtil.CallBackFile(savePath, zidianList.get(select_zd).get("COVER")) {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(File response) {
                try {
                    // The downloaded file is decrypted in memory by FileDesUtil and decoded; bytes
                    // that do not decode give a null bitmap, the next call then throws, and the
                    // catch below leaves the placeholder in place.
                    Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(response))), null, new BitmapFactory.Options());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect; Glide receives the
                    // bytes and shows the placeholder on error.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    Glide.with(getActivity())
                            .load(bytes)
                            .placeholder(R.mipmap.default_img).error(R.mipmap.default_img)
                            .centerCrop()
                            .into(iv_buy_name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the works image cached at File_IMG/worksid/cache/worksid.jpg in iv, downloading it
     * from downWorkSPic when absent, with type as the request's type field.
     */
    private void getImg(ImageView iv, String worksid, String type) {
        // The whole relative name is checked before any folder is created, so a rejected id
        // creates nothing on storage.
        if (!isInFolder(path + "File_IMG" + File.separator, worksid + File.separator + "cache" + File.separator + worksid + ".jpg")) {
            return;
        }
        String savePath = path + "File_IMG" + File.separator + worksid + File.separator + "cache" + File.separator;
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userid);
            object.put("worksId", worksid);
            object.put("type", type);
            object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            object.put("tmnlType", "Android");
            object.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map map = new HashMap<>();
        map.put("json", DESUtil.encrypt(getActivity(), object.toString()));
        String imgpath = savePath + worksid + ".jpg";
        if (!SdCardTool.fileIsExists(imgpath)) {
            OkhttpUtil.okHttpDownloadFile(UrlUtils.downWorkSPic, map, new CallBackUtil.CallBackFile(savePath, worksid + ".jpg") {
                @Override
                public void onFailure(Call call, Exception e) {

                }

                @Override
                public void onResponse(File response) {
                    // The callback checks that the file really exists before showing it; a missing
                    // file gets the default image.
                    if (!SdCardTool.fileIsExists(response.toString())) {
                        iv.setImageResource(R.mipmap.default_img);
                    } else {
                        iv.setImageURI(Uri.parse(response.toString()));
                    }
                }
            });
        } else {
            if (!SdCardTool.fileIsExists(imgpath)) {
                iv.setImageResource(R.mipmap.default_img);
            } else {
                iv.setImageURI(Uri.parse(imgpath));
            }
        }
    }

    /**
     * True only when name, resolved against dir, canonicalizes to a path strictly inside dir.
     * Example with dir /s/c: "12.jpg" gives /s/c/12.jpg, true; "../x.jpg" gives /s/x.jpg, false.
     * The appended separator stops a sibling such as /s/c2 from matching, and an empty name
     * resolves to dir itself, so it is false.
     */
    private static boolean isInFolder(String dir, String name) {
        // A null name, e.g. a missing map entry, counts as outside.
        if (name == null) {
            return false;
        }
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // Canonicalizing can fail with IOException; the name is then treated as outside.
            return false;
        }
    }

}
