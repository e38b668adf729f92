/*
 * Loads and shows a grid of calligraphy dictionary entries, filtered by script-type tabs. onResume
 * requests the type list. Its reply checks the tab saved in the "search_dic" preference, and that
 * check fires onCheckedChanged, which resolves the tab to a type id through listType and requests
 * that type's entries into listDic for the grid. Tapping a cell stores its index in select and
 * posts a status request; a "0000" reply stores rspscan and rspcoll and starts DictionaryActivity
 * with the row's fields. Every request sends a JSON body with a timestamp t and a sign string,
 * passed through DESUtil.encrypt and sent as the single form field "json".
 */
package com.brareto.calligraphy.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.adapter.DictionaryAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.FileDesUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.XRadioGroup;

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

/***
 * 字典Fragment
 *
 */
public class DictionaryFragment extends Fragment implements AdapterView.OnItemClickListener, XRadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private GridView gridView;
    /**
     * Built once, on the first successful list reply, around listDic itself; later loads refill
     * that same list and only notify this adapter.
     */
    private DictionaryAdapter adapter;
    private XRadioGroup rg_dic;
    private RadioButton rb_search_dic1, rb_search_dic2, rb_search_dic3, rb_search_dic4, rb_search_dic5, rb_search_dic6;
    private Loading loading;
    /**
     * Filled by getDicType's reply; each map holds CGY_TYPE_ID and CGY_TYPE_NAME, and getDic scans
     * it by name.
     */
    private List<Map<String, String>> listType = new ArrayList<>();
    /**
     * Backs both the adapter and every read through select, so it is cleared and refilled in place
     * and never replaced by a new list.
     */
    private List<Map<String, String>> listDic = new ArrayList<>();
    private String userid = "";
    /**
     * Holds the type id that getDic last matched.
     */
    private String CGY_TYPE_ID = "";
    /**
     * The sclass of the list requested last; a reply for another one comes from a tab left since.
     */
    private String listSclass = "";
    /**
     * Index into listDic of the last tapped cell.
     */
    private int select = 0;
    /**
     * Static, so it is shared by every instance of this fragment; each successful list reply
     * overwrites it with that reply's rspdesc array.
     */
    public static JSONArray array;
    /**
     * Set from the rspscan field of getIsLook's reply.
     */
    private String look = "";//是否浏览过
    /**
     * Set from the rspcoll field of getIsLook's reply and passed on by toWork.
     */
    private String collect = "";//是否收藏过
    /**
     * Saved tab index "0" to "5", read in onResume; any other string falls back to the first tab.
     */
    private String search_dic;

    private Button btn_reload;
    /**
     * These two panels are toggled as a pair: ll_reload is shown when the type list cannot be
     * loaded, and ll_show otherwise.
     */
    private LinearLayout ll_reload, ll_show;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // loading and userid are set here, before any request can start, because onResume's
        // getDicType uses both.
        loading = new Loading(getActivity(), "", false);
        userid = Preference.GetPreference(getActivity(), "userId");
        View view = inflater.inflate(R.layout.fragment_dictionary, container, false);
        initView(view);
        return view;
    }

    /**
     * The checked-change listener is attached here, so the later setChecked calls in getDicType's
     * reply start list loads.
     */
    private void initView(View view) {
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        ll_show = (LinearLayout) view.findViewById(R.id.ll_show);
        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        rg_dic = (XRadioGroup) view.findViewById(R.id.rg_search_dic);
        rg_dic.setOnCheckedChangeListener(this);
        rb_search_dic1 = (RadioButton) view.findViewById(R.id.rb_search_dic1);
        rb_search_dic2 = (RadioButton) view.findViewById(R.id.rb_search_dic2);
        rb_search_dic3 = (RadioButton) view.findViewById(R.id.rb_search_dic3);
        rb_search_dic4 = (RadioButton) view.findViewById(R.id.rb_search_dic4);
        rb_search_dic5 = (RadioButton) view.findViewById(R.id.rb_search_dic5);
        rb_search_dic6 = (RadioButton) view.findViewById(R.id.rb_search_dic6);
        gridView = (GridView) view.findViewById(R.id.gv_dictionary);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        // Read before getDicType because its reply decides the tab from this value; reading on
        // each resume picks up the tab onCheckedChanged last saved.
        search_dic = Preference.GetPreference(getActivity(), "search_dic");
        super.onResume();
        // Each resume refetches the types, which re-checks a tab and so reloads the grid.
        getDicType();//刷新界面
    }

    @Override
    public void onCheckedChanged(XRadioGroup group, int checkedId) {
        // Each tab both starts a load and saves its index, so the next onResume restores it. The
        // first tab sends "ALL" as the sclass directly, without consulting listType.
        switch (checkedId) {
            case R.id.rb_search_dic1:
                getDicListSearch("ALL");
                Preference.SetPreference(getActivity(), "search_dic", "0");
                break;
            case R.id.rb_search_dic2:
                getDic("篆书");
                Preference.SetPreference(getActivity(), "search_dic", "1");
                break;
            case R.id.rb_search_dic3:
                getDic("隶书");
                Preference.SetPreference(getActivity(), "search_dic", "2");
                break;
            case R.id.rb_search_dic4:
                getDic("楷书");
                Preference.SetPreference(getActivity(), "search_dic", "3");
                break;
            case R.id.rb_search_dic5:
                getDic("行书");
                Preference.SetPreference(getActivity(), "search_dic", "4");
                break;
            case R.id.rb_search_dic6:
                getDic("草书");
                Preference.SetPreference(getActivity(), "search_dic", "5");
                break;
        }
    }

    /**
     * Compares value with each entry's CGY_TYPE_NAME. optString stored "" for missing names, so
     * equals never meets null. No match sends nothing and the grid keeps its rows. With duplicate
     * names each match sends a request, and only replies for the last id stored in listSclass are
     * kept.
     */
    private void getDic(String value) {
        for (int i = 0; i < listType.size(); i++) {
            if (listType.get(i).get("CGY_TYPE_NAME").equals(value)) {
                CGY_TYPE_ID = listType.get(i).get("CGY_TYPE_ID");
                getDicListSearch(CGY_TYPE_ID);
            }
        }
    }

    /***
     *字典,获取类别
     */
    private void getDicType() {
        // Shown here and hidden in both callbacks.
        loading.show();
        // Millisecond timestamp as a decimal string. With t "123" and userid "u9", sign becomes
        // "123u9".
        String t = String.valueOf(new Date().getTime());
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("t", t);
            jsonobj.put("sign", t + userid);
            jsonobj.put("userId", userid);
            jsonobj.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            jsonobj.put("tmnlType", "Android");
            jsonobj.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole object goes through DESUtil.encrypt into the one "json" parameter.
        params.put("json", DESUtil.encrypt(getActivity(), jsonobj.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getWorkTypes, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A failed request swaps to the reload panel; btn_reload then runs getDicType
                // again.
                loading.hide();
                ll_reload.setVisibility(View.VISIBLE);
                ll_show.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                // The dialog is hidden first so it does not stay up. View updates are then skipped
                // once the fragment is no longer attached to an activity.
                if (!isAdded()) {
                    return;
                }
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only rspcode "0000" counts as success; any other code, an empty body or
                        // unparsable JSON shows the reload panel instead.
                        if (jsonObject.optString("rspcode").equals("0000")) {
                            JSONArray typeArray = jsonObject.optJSONArray("rspdesc");
                            // Cleared before the refill so repeated resumes do not stack duplicate
                            // types.
                            listType.clear();
                            for (int i = 0; i < typeArray.length(); i++) {
                                JSONObject object = typeArray.optJSONObject(i);
                                String CGY_TYPE_ID = object.optString("CGY_TYPE_ID");//类别id
                                String typeName = object.optString("CGY_TYPE_NAME");//类别名称

                                Map<String, String> map = new HashMap<>();
                                map.put("CGY_TYPE_ID", CGY_TYPE_ID);
                                map.put("CGY_TYPE_NAME", typeName);
                                listType.add(map);
                            }
                            // Checking a button fires onCheckedChanged, which sends the list
                            // request. For example, search_dic "3" checks rb_search_dic4 and so
                            // calls getDic("楷书"). An empty type list forces the "ALL" tab, since
                            // no named tab could match.
                            if (listType.size() > 0) {
                                if (search_dic.equals("0")) {
                                    rb_search_dic1.setChecked(true);
                                } else if (search_dic.equals("1")) {
                                    rb_search_dic2.setChecked(true);
                                } else if (search_dic.equals("2")) {
                                    rb_search_dic3.setChecked(true);
                                } else if (search_dic.equals("3")) {
                                    rb_search_dic4.setChecked(true);
                                } else if (search_dic.equals("4")) {
                                    rb_search_dic5.setChecked(true);
                                } else if (search_dic.equals("5")) {
                                    rb_search_dic6.setChecked(true);
                                } else {
                                    rb_search_dic1.setChecked(true);
                                }
                            } else {
                                rb_search_dic1.setChecked(true);
                            }

                            ll_reload.setVisibility(View.GONE);
                            ll_show.setVisibility(View.VISIBLE);
                        } else {
                            ll_reload.setVisibility(View.VISIBLE);
                            ll_show.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ll_reload.setVisibility(View.VISIBLE);
                        ll_show.setVisibility(View.GONE);
                    }
                } else {
                    ll_reload.setVisibility(View.VISIBLE);
                    ll_show.setVisibility(View.GONE);
                }
            }
        });
    }

    /***
     * 根据类型查询字典
     */
    private void getDicListSearch(final String sclassID) {
        loading.show();
        // Stored before sending so each reply can compare its own sclassID with the latest
        // request; a newer call overwrites this value.
        listSclass = sclassID;
        String t = String.valueOf(new Date().getTime());
        JSONObject obj = new JSONObject();
        try {
            // The UTF-8 round trip gives back an equal string for ordinary text. The try is there
            // because getBytes with a charset name declares a checked exception.
            String sclass = new String(sclassID.getBytes("UTF-8"), "UTF-8");
            String position = new String("字典".getBytes("UTF-8"), "UTF-8");
            obj.put("t", t);
            // Concatenates t, userid, position and sclass. For example, t "123", userid "u9" and
            // sclass "ALL" give "123u9字典ALL".
            obj.put("sign", t + userid + position + sclass);
            obj.put("userId", userid);
            obj.put("position", position);
            obj.put("sclass", sclass);
            obj.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            obj.put("tmnlType", "Android");
            obj.put("version", SystemUtils.getVerName(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(getActivity(), obj.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.recommendList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                // A failed request only shows a toast, and the grid keeps its previous rows.
                ToastBox.fail(getActivity());
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (!isAdded() || !sclassID.equals(listSclass)) {
                    return;
                }
                // The grid is emptied and notified before parsing, so any failure below leaves it
                // empty rather than showing the previous tab's rows.
                listDic.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.optString("rspcode").equals("0000")) {
                            array = object.optJSONArray("rspdesc");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonobject = array.optJSONObject(i);
                                // optString returns "" for absent keys, so every row map gets all
                                // 16 keys even when the server omits some.
                                String GOODS_CODE = jsonobject.optString("GOODS_CODE");
                                String GOODS_NAME = jsonobject.optString("GOODS_NAME");//名称
                                String CGER_NAME = jsonobject.optString("CGER_NAME");//作者
                                String COVER = jsonobject.optString("COVER");//封面图地址
                                String TEXT = jsonobject.optString("TEXT");//文字
                                String RECOM_CONTENT_SCLASS_N = jsonobject.optString("RECOM_CONTENT_SCLASS_N");//所属类型
                                String CGY_TYPE_NAME = jsonobject.optString("CGY_TYPE_NAME");//书体类别
                                String PAY_TYPE = jsonobject.optString("PAY_TYPE");
                                String TYPE = jsonobject.optString("TYPE");
                                String WORKS_ID = jsonobject.optString("WORKS_ID");
                                String PHONETIC = jsonobject.optString("PHONETIC");
                                String WEXPLAIN = jsonobject.optString("WEXPLAIN");
                                String MINX_COORDINATE = jsonobject.optString("MINX_COORDINATE");
                                String MINY_COORDINATE = jsonobject.optString("MINY_COORDINATE");
                                String MAXX_COORDINATE = jsonobject.optString("MAXX_COORDINATE");
                                String MAXY_COORDINATE = jsonobject.optString("MAXY_COORDINATE");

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
                                map.put("PHONETIC", PHONETIC);
                                map.put("WEXPLAIN", WEXPLAIN);
                                map.put("MINX_COORDINATE", MINX_COORDINATE);
                                map.put("MINY_COORDINATE", MINY_COORDINATE);
                                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                                map.put("MAXY_COORDINATE", MAXY_COORDINATE);
                                listDic.add(map);
                            }
                            // setAdapter runs on every success; on later loads it hands the grid
                            // the same adapter again, right after the notify.
                            if (adapter == null) {
                                adapter = new DictionaryAdapter(getActivity(), listDic);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            gridView.setAdapter(adapter);
                        } else {
                            // A non-"0000" code shows the no-data toast over the already emptied
                            // grid.
                            ToastBox.nullData(getActivity(), "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(getActivity());
                    }
                } else {
                    ToastBox.setDataFail(getActivity());
                }
            }
        });
    }

    /***
     * 查询是否浏览、收藏过，然后打开字典详情
     */
    private void getIsLook() {
        final String t = String.valueOf(new Date().getTime());
        // Captured at tap time so the reply can check by identity that this same row is still at
        // select.
        final Map<String, String> row = listDic.get(select);
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("t", t);
            // Both sign and collectId use the row's COVER value, and type is fixed at "1".
            jsonobj.put("sign", t + listDic.get(select).get("COVER"));
            jsonobj.put("userId", userid);
            jsonobj.put("collectId", listDic.get(select).get("COVER"));
            jsonobj.put("type", "1");
            jsonobj.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            jsonobj.put("tmnlType", "Android");
            jsonobj.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(getActivity(), jsonobj.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, params, new CallBackUtil.CallBackString() {
            // On failure nothing opens and no message is shown.
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optString("rspcode").equals("0000")) {
                            // look and collect are updated before the row check, so they change
                            // even when the reply opens nothing.
                            look = jsonObject.optString("rspscan");
                            collect = jsonObject.optString("rspcoll");

                            // A list reloaded since the tap no longer holds the tapped row there.
                            if (select < listDic.size() && listDic.get(select) == row) {
                                toWork();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /*****
     * 购买popupWindow
     ****/
    PopupWindow popupWindowBuy;
    /**
     * Views from the pop_buy layout; they stay null until initPopupWindowBuy first runs.
     */
    Button btn_buy_now;
    LinearLayout btn_close;
    TextView txt_buy_name;
    ImageView iv_buy_name;

    /******
     * 字典作品购买
     ****/
    private void initPopupWindowBuy() {
        // 引入窗口配置文件
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_buy, null, false);
        // 创建PopupWindow对象
        popupWindowBuy = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable plus outside-touchable lets a tap outside dismiss the popup, and that
        // dismissal also runs the listener below.
        popupWindowBuy.setFocusable(true);
        popupWindowBuy.setOutsideTouchable(true);// 允许点击PopupWindow之外的地方消失
        popupWindowBuy.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 关闭时恢复背景透明度
        popupWindowBuy.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Undoes the 0.5f dimming from showPopupWindowBuy on every dismissal, whether by
                // button or by outside tap.
                backgroundAlpha(1f);
            }
        });

        //查看详情
        btn_buy_now = (Button) view.findViewById(R.id.btn_buy_now);
        btn_buy_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first restores the window alpha before toWork starts
                // DictionaryActivity for the row at select.
                closePopupWindowBuy();
                toWork();
            }
        });

        //关闭
        btn_close = (LinearLayout) view.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupWindowBuy();
            }
        });

        txt_buy_name = (TextView) view.findViewById(R.id.txt_buy_name);
        // Hidden at creation; showPopupWindowBuy still sets its text on each show.
        txt_buy_name.setVisibility(View.GONE);
        iv_buy_name = (ImageView) view.findViewById(R.id.iv_buy_name);
    }

    /***
     * 购买显示
     */
    private void showPopupWindowBuy(String name) {
        // The popup is built lazily on the first show and then reused.
        if (popupWindowBuy == null) {
            initPopupWindowBuy();
        }
        txt_buy_name.setText(name);

        // Cover cache directory, created when missing so a download can be written into it.
        String imgPath = SdCardTool.getPath() + "Cover" + File.separator + "Dictionary_IMG" + File.separator;
        File imaDir = new File(imgPath);
        if (!imaDir.exists()) {
            imaDir.mkdirs();
        }
        // The cached file is named after the selected row's COVER value, the same name getImg
        // downloads under.
        String fileName = imgPath + listDic.get(select).get("COVER");
        if (SdCardTool.fileIsExists(fileName)) {
            try {
                // The cached file is decrypted with FileDesUtil.decryptFile, and the bytes are
                // decoded to a bitmap. If decoding yields null, getWidth throws, the catch
                // swallows it and the ImageView is left unchanged.
                byte[] decryptImage = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(fileName));
                Bitmap mResultImage = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptImage), null, new BitmapFactory.Options());
                Log.d("e----=========", mResultImage.getWidth() + " " + mResultImage.getHeight());
                iv_buy_name.setImageBitmap(mResultImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Not cached yet: the download runs asynchronously, the popup shows at once and its
            // image is filled in when the file arrives.
            getImg(listDic.get(select).get("COVER"), imgPath);
        }
        // Must run after the popup exists and before showAtLocation, so the reflective setting
        // applies to this display.
        fitPopupWindowOverStatusBar(true);
        backgroundAlpha(0.5f);
        // Inflated only to serve as the anchor view passed to showAtLocation.
        View pView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_section, null);
        popupWindowBuy.showAtLocation(pView, Gravity.CENTER, 0, 0);
    }

    /***
     * 关闭购买窗口
     */
    private void closePopupWindowBuy() {
        // Called only from the popup's own buttons, which exist only after initPopupWindowBuy has
        // created popupWindowBuy.
        popupWindowBuy.dismiss();
    }

    //设置屏幕透明度
    public void backgroundAlpha(float alpha) {
        // Dims or restores the whole activity window; 0.5f is used while the popup shows and 1f on
        // dismiss.
        WindowManager.LayoutParams lp = getActivity().getWindow()
                .getAttributes();
        lp.alpha = alpha;
        getActivity().getWindow().setAttributes(lp);
    }

    /***
     * 布局是否显示在状态栏之上
     */
    public void fitPopupWindowOverStatusBar(boolean needFullScreen) {
        // Uses reflection, on API 21 and up only, to set PopupWindow's private mLayoutInScreen
        // field. A missing or inaccessible field is printed and ignored, leaving the default
        // layout. popupWindowBuy must already be non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Field mLayoutInScreen = null;
            try {
                mLayoutInScreen = PopupWindow.class.getDeclaredField(
                        "mLayoutInScreen");
                mLayoutInScreen.setAccessible(true);
                mLayoutInScreen.set(popupWindowBuy, needFullScreen);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
    }

    /***
     * 下载字典图片
     *
     * @param imgName
     */
    private void getImg(String imgName, final String savePath) {
        // worksId comes from the GOODS_CODE of the row at select when the request is built. The
        // file is saved under savePath with imgName, the same path showPopupWindowBuy checks, so
        // later shows use the cached copy.
        JSONObject obj = new JSONObject();
        String t = String.valueOf(new Date().getTime());
        try {
            obj.put("t", t);
            obj.put("sign", t + imgName);
            obj.put("userId", userid);
            obj.put("worksId", listDic.get(select).get("GOODS_CODE"));
            obj.put("picName", imgName);
            obj.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            obj.put("tmnlType", "Android");
            obj.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(getActivity(), obj.toString()));
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downSTextPic, params, new CallBackUtil.CallBackFile(savePath, imgName) {
                    // On failure the popup keeps whatever image it already had.
                    @Override
                    public void onFailure(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(File response) {
                        try {
                            // The downloaded file is decrypted the same way as the cached copy in
                            // showPopupWindowBuy.
                            byte[] decryptImage = FileDesUtil.decryptFile("da765c0672f31bdf28e38e276846b195e5d45b73810c192fbf6f8eecd57684d6f554733182c9241775bb6754bf4e03f61857e5d83c854f3ff5a1b072845b4b5d", new FileInputStream(response));
                            Bitmap mResultImage = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptImage), null, new BitmapFactory.Options());
                            Log.d("e----=========", mResultImage.getWidth() + " " + mResultImage.getHeight());
                            iv_buy_name.setImageBitmap(mResultImage);//显示解密后的图片
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // select is the only link from a tap to its row; getIsLook, getImg, showPopupWindowBuy and
        // toWork all read listDic.get(select) later, so a list reload before their callbacks makes
        // the index point at a row of the new list; getIsLook's reply then opens nothing.
        this.select = position;
        getIsLook();
    }

    /**
     * Precondition: select is a valid index into listDic. getIsLook checks this, and that the row
     * is unchanged, before calling.
     */
    private void toWork() {
        IntentClass.mainintent(getActivity(), DictionaryActivity.class);
        Intent intent = new Intent(getActivity(), DictionaryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("GOODS_CODE", listDic.get(select).get("GOODS_CODE"));
        // CAMP_ID and COVER both carry the row's COVER value.
        bundle.putString("CAMP_ID", listDic.get(select).get("COVER"));
        bundle.putString("GOODS_NAME", listDic.get(select).get("GOODS_NAME"));//名称
        bundle.putString("CGER_NAME", listDic.get(select).get("CGER_NAME"));//作者
        bundle.putString("COVER", listDic.get(select).get("COVER"));//封面图地址
        bundle.putString("TEXT", listDic.get(select).get("TEXT"));//文字
        bundle.putString("RECOM_CONTENT_SCLASS_N", listDic.get(select).get("RECOM_CONTENT_SCLASS_N"));//所属类型
        bundle.putString("CGY_TYPE_NAME", listDic.get(select).get("CGY_TYPE_NAME"));//书体类别
        bundle.putString("PAY_TYPE", listDic.get(select).get("PAY_TYPE"));
        bundle.putString("TYPE", listDic.get(select).get("TYPE"));
        // Taken from the most recent getIsLook reply.
        bundle.putString("collect", collect);
        bundle.putString("witchPager", "");
        bundle.putInt("selectedNum", select);
        // Passes the whole list in its HashMap text form, such as "[{GOODS_CODE=..., COVER=...}]",
        // which is not JSON.
        bundle.putString("listDic", listDic.toString());
        bundle.putString("WORKS_ID", listDic.get(select).get("WORKS_ID"));
        bundle.putString("PHONETIC", listDic.get(select).get("PHONETIC"));
        bundle.putString("WEXPLAIN", listDic.get(select).get("WEXPLAIN"));
        bundle.putString("MINX_COORDINATE", listDic.get(select).get("MINX_COORDINATE"));
        bundle.putString("MINY_COORDINATE", listDic.get(select).get("MINY_COORDINATE"));
        bundle.putString("MAXX_COORDINATE", listDic.get(select).get("MAXX_COORDINATE"));
        bundle.putString("MAXY_COORDINATE", listDic.get(select).get("MAXY_COORDINATE"));
        bundle.putString("dicArray", "dic");
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Reload reruns the full type fetch, which re-checks a tab and then reloads the grid.
        if (view.getId() == R.id.btn_reload) {
            getDicType();
        }
    }
}
