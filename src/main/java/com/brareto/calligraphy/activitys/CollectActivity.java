/*
 * Shows the signed-in user's saved items in four kinds (calligraphers, copybooks, dictionary
 * entries and collections), each in its own grid, and lets the user select and delete them. A
 * radio group picks the kind and stores its code in TYPE. getData posts a request for that kind.
 * setData turns the matching JSON array into row maps plus a parallel list of checkbox flags, and
 * an upDate method binds a new adapter over both. Edit state lives in isCheck, the static isAll
 * and the static DELNUM. setDel gathers the chosen ids, and setCollect posts the deletion and, on
 * success, refetches the current kind.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.CollectAdapter;
import com.brareto.calligraphy.adapter.CollectDicAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.MyGridView;
import com.brareto.calligraphy.views.XRadioGroup;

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
 * 我的收藏
 */
public class CollectActivity extends BaseActivity implements XRadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * ll_edit holds the select-all and delete buttons and is visible only in edit mode. ll_null is
     * the empty-state view, shown when a list loads empty, when the server reports a non-"0000"
     * code, or after everything in a tab is deleted.
     */
    private LinearLayout btn_back, ll_edit, ll_null;
    private MyGridView gv_collect_list_sj, gv_collect_list_st, gv_collect_list_zd, gv_collect_list_hj;
    private TextView btn_editor;
    /**
     * Static so that the static setDelNum can change their labels without an activity reference;
     * initView assigns them again each time it runs.
     */
    private static Button btn_delcheck, btn_allcheck;
    private Context context;
    private Loading loading;
    private XRadioGroup xrg_collect;
    private RadioButton rb_collect_type1, rb_collect_type2, rb_collect_type3, rb_collect_type4;

    //------------收藏书家
    private List<Map<String, String>> listSJ = new ArrayList<>();
    /**
     * Replaced by a new instance on every upDateSJ call; setData notifies only the instance that
     * is bound when it clears the lists.
     */
    private CollectAdapter collectAdapterSJ;
    /**
     * Checkbox flags kept parallel to listSJ, where index i is the selection of row i. setData
     * appends one false per row so both lists keep the same length, and setDel replaces this
     * reference with the adapter's getList_cb result before reading it.
     */
    private List<Boolean> listSJ_CB = new ArrayList<>();
    //------------收藏书帖
    private List<Map<String, String>> listST = new ArrayList<>();
    private CollectAdapter collectAdapterST;
    private List<Boolean> listST_CB = new ArrayList<>();
    //------------收藏字典
    private List<Map<String, String>> listZD = new ArrayList<>();
    /**
     * The dictionary grid uses its own adapter class, and its rows are deleted by TEXT_ID rather
     * than GOODS_CODE.
     */
    private CollectDicAdapter collectDicAdapter;
    private List<Boolean> listZD_CB = new ArrayList<>();
    //------------收藏合辑
    private List<Map<String, String>> listHJ = new ArrayList<>();
    private CollectAdapter collectAdapterHJ;
    private List<Boolean> listHJ_CB = new ArrayList<>();

    /**
     * True after select-all has been tapped. While it is set, setDel sends every id of the current
     * list without checking flags, and a successful delete hides the grid and shows the empty
     * view. It is static and shared with setDelNum, which clears it whenever a single selection
     * changes.
     */
    private static boolean isAll = false;
    /**
     * Number of selected rows, shown in the delete button label. setAllcheck sets it to the list
     * size, setDelNum moves it by one, and while it is zero the delete button only shows a prompt.
     */
    private static int DELNUM = 0;

    /**
     * Read once in onCreate and sent with every request, both as userId and as part of sign.
     */
    private String userid = "";
    /**
     * Code of the active kind: "4" calligraphers, "1" copybooks, "3" dictionary, "2" collections.
     * setData uses it to pick the array "data" + code. The initial "4" matches the first radio
     * button, which initView checks, so onResume fetches the default tab.
     */
    private String TYPE = "4";
    /**
     * True while edit mode is shown. showEditor flips it, and hiddenEdit and a successful delete
     * set it back to false.
     */
    private boolean isCheck = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        context = CollectActivity.this;
        loading = new Loading(context, "", false);
        // Read before initView so that any request started during view setup already carries the
        // user id.
        userid = Preference.GetPreference(context, "userId");
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        ll_null = (LinearLayout) findViewById(R.id.ll_null);
        ll_edit = (LinearLayout) findViewById(R.id.ll_edit);
        btn_editor = (TextView) findViewById(R.id.btn_editor);
        btn_editor.setOnClickListener(this);
        btn_allcheck = (Button) findViewById(R.id.btn_allcheck);
        btn_allcheck.setOnClickListener(this);
        btn_delcheck = (Button) findViewById(R.id.btn_delcheck);
        btn_delcheck.setOnClickListener(this);
        gv_collect_list_sj = (MyGridView) findViewById(R.id.gv_collect_list_sj);
        gv_collect_list_st = (MyGridView) findViewById(R.id.gv_collect_list_st);
        gv_collect_list_zd = (MyGridView) findViewById(R.id.gv_collect_list_zd);
        gv_collect_list_hj = (MyGridView) findViewById(R.id.gv_collect_list_hj);
        xrg_collect = (XRadioGroup) findViewById(R.id.xrg_collect);
        xrg_collect.setOnCheckedChangeListener(this);
        rb_collect_type1 = (RadioButton) findViewById(R.id.rb_collect_type1);
        // Checked after the group's listener is registered, which makes calligraphers the opening
        // tab, in line with TYPE's starting value "4".
        rb_collect_type1.setChecked(true);
        event();
    }

    /**
     * 点击事件
     */
    private void event() {
        //点击列表项（书家，书帖，字典，合辑）
        gv_collect_list_sj.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IntentClass.mainintent(context, CalligrapherActivity.class);
                Intent intent = new Intent(context, CalligrapherActivity.class);
                Bundle bundle = new Bundle();
                // Position i indexes listSJ directly. For this kind setData stored the server's
                // CGER_ID under GOODS_CODE, so that is the id passed as cgerId.
                bundle.putString("cgerId", listSJ.get(i).get("GOODS_CODE"));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        gv_collect_list_st.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IntentClass.mainintent(context, SectionActivity.class);
                Intent intent = new Intent(context, SectionActivity.class);
                Bundle bundle = new Bundle();
                // setData stored the copybook's GOODS_CODE and its CGER_NAME under GOODS_CODE and
                // BOTTOM, so these become WORKS_ID and CGER_NAME for the next page.
                bundle.putString("WORKS_ID", listST.get(i).get("GOODS_CODE"));
                bundle.putString("WORKS_NAME", listST.get(i).get("GOODS_NAME"));
                bundle.putString("CGER_NAME", listST.get(i).get("BOTTOM"));
                bundle.putString("whichPage", "section");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        gv_collect_list_zd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IntentClass.mainintent(context, CollectDicActivity.class);
                Intent intent = new Intent(context, CollectDicActivity.class);
                Bundle bundle = new Bundle();
                // BOTTOM holds CGER_NAME for dictionary rows and is passed as the title. TEXT_ID
                // is the same id that deletion uses for this kind.
                bundle.putString("title", listZD.get(i).get("BOTTOM"));
                bundle.putString("TEXT_ID", listZD.get(i).get("TEXT_ID"));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        gv_collect_list_hj.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IntentClass.mainintent(context, CollectionActivity.class);
                Intent intent = new Intent(context, CollectionActivity.class);
                Bundle bundle = new Bundle();
                // Collection rows pass their code and name under the same keys the server sent
                // them with.
                bundle.putString("GOODS_CODE", listHJ.get(i).get("GOODS_CODE"));
                bundle.putString("GOODS_NAME", listHJ.get(i).get("GOODS_NAME"));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * RadioButton点击事件（书家，书帖，字典，合辑）
     */
    @Override
    public void onCheckedChanged(XRadioGroup group, int checkedId) {
        // All four grids and the empty view are hidden first, and only the chosen grid is shown
        // again. hiddenEdit ends any edit mode, because DELNUM and isAll are shared by every tab
        // and a selection count from the old tab would otherwise carry over.
        gv_collect_list_sj.setVisibility(View.GONE);
        gv_collect_list_st.setVisibility(View.GONE);
        gv_collect_list_zd.setVisibility(View.GONE);
        gv_collect_list_hj.setVisibility(View.GONE);
        ll_null.setVisibility(View.GONE);
        hiddenEdit();
        switch (checkedId) {
            case R.id.rb_collect_type1:
                TYPE = "4";
                // Calligraphers and copybooks are fetched only when their list is empty; otherwise
                // the cached rows are bound again outside edit mode. The dictionary and collection
                // branches below always refetch.
                if (listSJ == null || listSJ.size() == 0) {
                    getData(TYPE);
                }
                gv_collect_list_sj.setVisibility(View.VISIBLE);
                // getData is asynchronous, so this binds whatever the list holds right now;
                // setData binds it again once the response arrives.
                upDateSJ(false);
                break;
            case R.id.rb_collect_type2:
                TYPE = "1";
                if (listST == null || listST.size() == 0) {
                    getData(TYPE);
                }
                gv_collect_list_st.setVisibility(View.VISIBLE);
                upDateST(false);
                break;
            case R.id.rb_collect_type3:
                TYPE = "3";
                getData(TYPE);
                gv_collect_list_zd.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_collect_type4:
                TYPE = "2";
                getData(TYPE);
                gv_collect_list_hj.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * 生命周期
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refetches the active kind every time the activity comes back to the foreground,
        // including on first start and on return from the detail pages the grids open.
        getData(TYPE);
    }

    /*
     * 获取数据
     */
    private void getData(final String type) {
        // Hidden again in both callbacks, so the dialog closes whether the request fails or
        // returns.
        loading.show();
        // t is the current time in epoch milliseconds, and sign is that string with userid
        // appended. For example, t "1234" and user "42" give sign "123442".
        String time = String.valueOf(new Date().getTime());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", time);
            jsonObject.put("sign", time + userid);
            jsonObject.put("userId", userid);
            jsonObject.put("type", type);
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole JSON text goes through DESUtil.encrypt and is sent as a single form field
        // named json.
        params.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getUserCollections, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loading.hide();
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                // An empty body shows only the no-data toast and leaves ll_null as it is, whereas
                // a parsed non-"0000" code also shows the empty view.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            // type is the value captured when the request was sent, not the
                            // current TYPE, so a late response fills the list it asked for even if
                            // the user has switched tabs since.
                            setData(type, jsonObject);
                        } else {
                            ll_null.setVisibility(View.VISIBLE);
                            ToastBox.nullData(context, "收藏");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                } else {
                    ToastBox.nullData(context, "收藏");
                }
            }
        });
    }

    /*
     * 设置收藏数据
     */
    private void setData(String type, JSONObject jsonObject) {
        // Each branch clears the rows and flags and notifies the adapter that is still bound, so
        // it sees the empty list. It then maps every server object onto the shared keys
        // GOODS_CODE, GOODS_NAME, COVER, BOTTOM and GOOD_TYPE, which the adapters and the click
        // handlers read. optString gives an empty string for any field the object lacks.
        if (type.equals("4")) {//-----------------------------------------收藏书家--------------------------------
            listSJ.clear();
            listSJ_CB.clear();
            if (collectAdapterSJ != null) {
                collectAdapterSJ.notifyDataSetChanged();
            }
            JSONArray array = jsonObject.optJSONArray("data4");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // For calligraphers, CGER_ID is stored as GOODS_CODE, DYNASTY_NAME as BOTTOM and
                // TYPE as GOOD_TYPE; STORE_TIME keeps its own key.
                String userId = object.optString("CGER_ID");
                String nickname = object.optString("CGER_NAME");
                String headPhoto = object.optString("COVER");

                String birth = object.optString("DYNASTY_NAME");
                String introduction = object.optString("TYPE");
                String interlineation = object.optString("RECOM_CONTENT_SCLASS_N");
                String time = object.optString("STORE_TIME");
                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", userId);
                map.put("GOODS_NAME", nickname);
                map.put("COVER", headPhoto);
                map.put("BOTTOM", birth);
                map.put("GOOD_TYPE", introduction);
                map.put("RECOM_CONTENT_SCLASS_N", interlineation);
                map.put("STORE_TIME", time);
                listSJ.add(map);
                // Adding one false flag per row keeps listSJ_CB aligned with listSJ by index,
                // which setDel and setAllcheck rely on.
                listSJ_CB.add(false);
            }
            // Only a non-empty array binds the grid again. An empty one leaves the cleared adapter
            // in place and shows ll_null instead.
            if (array.length() > 0) {
                upDateSJ(false);
                ll_null.setVisibility(View.GONE);
            } else {
                ll_null.setVisibility(View.VISIBLE);
            }
        } else if (type.equals("1")) {//-----------------------------------------收藏书帖--------------------------------
            listST.clear();
            listST_CB.clear();
            if (collectAdapterST != null) {
                collectAdapterST.notifyDataSetChanged();
            }
            // Copybooks are read from data1. Their writer, CGER_NAME, goes to BOTTOM, and NUM is
            // copied under its own key.
            JSONArray array = jsonObject.optJSONArray("data1");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                String userId = object.optString("GOODS_CODE");
                String nickname = object.optString("GOODS_NAME");
                String headPhoto = object.optString("COVER");
                String birth = object.optString("CGER_NAME");
                String introduction = object.optString("TYPE");
                String interlineation = object.optString("RECOM_CONTENT_SCLASS_N");
                String time = object.optString("NUM");
                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", userId);
                map.put("GOODS_NAME", nickname);
                map.put("COVER", headPhoto);
                map.put("BOTTOM", birth);
                map.put("GOOD_TYPE", introduction);
                map.put("RECOM_CONTENT_SCLASS_N", interlineation);
                map.put("NUM", time);
                listST.add(map);
                listST_CB.add(false);
            }
            if (array.length() > 0) {
                upDateST(false);
                ll_null.setVisibility(View.GONE);
            } else {
                ll_null.setVisibility(View.VISIBLE);
            }
        } else if (type.equals("3")) {//-----------------------------------------收藏字典-----------------
            listZD.clear();
            listZD_CB.clear();
            if (collectDicAdapter != null) {
                collectDicAdapter.notifyDataSetChanged();
            }
            // Dictionary rows keep many extra fields. Among them is TEXT_ID, which both the item
            // click and deletion use in place of GOODS_CODE.
            JSONArray array = jsonObject.optJSONArray("data3");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                String goodid = object.optString("GOODS_CODE");
                String textcutid = object.optString("TEXT_CUT_ID");
                String typename = object.optString("TYPE_NAME");
                String contenttype = object.optString("CONTENT_TYPE");
                String tezt = object.optString("TEXT_ID");
                String sjtext = object.optString("TEXT");
                String workID = object.optString("WORKS_ID");
                String num = object.optString("COLLECT_NUM");
                String NAME = object.optString("GOODS_NAME");
                String WorkName = object.optString("WORKS_NAME");
                String bottomM = object.optString("COVER");
                String cgername = object.optString("CGER_NAME");
                String GOOD_TYPE = object.optString("TYPE");
                String interlineation = object.optString("RECOM_CONTENT_SCLASS_N");
                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", goodid);
                map.put("GOODS_NAME", NAME);
                map.put("COVER", bottomM);
                map.put("BOTTOM", cgername);
                map.put("GOOD_TYPE", GOOD_TYPE);
                map.put("TEXT_CUT_ID", textcutid);
                map.put("TYPE_NAME", typename);
                map.put("CONTENT_TYPE", contenttype);
                map.put("TEXT_ID", tezt);
                map.put("TEXT", sjtext);
                map.put("WORKS_ID", workID);
                map.put("COLLECT_NUM", num);
                map.put("WORKS_NAME", WorkName);
                map.put("RECOM_CONTENT_SCLASS_N", interlineation);
                listZD.add(map);
                listZD_CB.add(false);
            }
            if (array.length() > 0) {
                upDateZD(false);
                ll_null.setVisibility(View.GONE);
            } else {
                ll_null.setVisibility(View.VISIBLE);
            }
        } else if (type.equals("2")) {//-----------------------------------------收藏合辑---------------------------
            listHJ.clear();
            listHJ_CB.clear();
            if (collectAdapterHJ != null) {
                collectAdapterHJ.notifyDataSetChanged();
            }
            // Collections are read from data2. CGER_NAME is stored as BOTTOM, and TYPE_NAME and
            // CONTENT_TYPE are kept as well.
            JSONArray array = jsonObject.optJSONArray("data2");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                String goodcode = object.optString("GOODS_CODE");
                String goodname = object.optString("GOODS_NAME");
                String headPhoto = object.optString("COVER");
                String time = object.optString("NUM");
                String canger = object.optString("CGER_NAME");
                String goodstyle = object.optString("TYPE");
                String interlineation = object.optString("RECOM_CONTENT_SCLASS_N");
                String TYPENAME = object.optString("TYPE_NAME");
                String CONTENTTYPE = object.optString("CONTENT_TYPE");
                Map<String, String> map = new HashMap<>();
                map.put("GOODS_CODE", goodcode);
                map.put("GOODS_NAME", goodname);
                map.put("NUM", time);
                map.put("COVER", headPhoto);
                map.put("BOTTOM", canger);
                map.put("GOOD_TYPE", goodstyle);
                map.put("TYPE_NAME", TYPENAME);
                map.put("CONTENT_TYPE", CONTENTTYPE);
                map.put("RECOM_CONTENT_SCLASS_N", interlineation);
                listHJ.add(map);
                listHJ_CB.add(false);
            }

            if (array.length() > 0) {
                upDateHJ(false);
                ll_null.setVisibility(View.GONE);
            } else {
                ll_null.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 删除收藏
     */
    private void setCollect(JSONArray jsonArray, String type) {
        // storeIds carries the chosen ids as a JSON array, and collectType carries the deletion
        // code chosen by setDel. Unlike getData, this payload has no t or sign, and no loading
        // dialog is shown.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userid);
            jsonObject.put("collectType", type);
            jsonObject.put("storeIds", jsonArray);
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.userMultiCollect, params, new CallBackUtil.CallBackString() {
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
                        String rspdesc = jsonObject.optString("rspdesc");
                        // On success the app leaves edit mode. If everything was selected, it
                        // hides the current grid and shows the empty view at once; then it clears
                        // the flags and refetches TYPE so the grid matches the server. TYPE is
                        // read when the response arrives.
                        if (rspcode.equals("0000")) {
                            ToastBox.setMessage(context, rspdesc);
                            btn_editor.setText("编辑");
                            btn_allcheck.setText("全选");
                            ll_edit.setVisibility(View.GONE);
                            if (TYPE.equals("1")) {
                                if (isAll) {
                                    gv_collect_list_st.setVisibility(View.GONE);
                                    ll_null.setVisibility(View.VISIBLE);
                                }
                            } else if (TYPE.equals("4")) {
                                if (isAll) {
                                    gv_collect_list_sj.setVisibility(View.GONE);
                                    ll_null.setVisibility(View.VISIBLE);
                                }
                            } else if (TYPE.equals("3")) {
                                if (isAll) {
                                    gv_collect_list_zd.setVisibility(View.GONE);
                                    ll_null.setVisibility(View.VISIBLE);
                                }
                            } else if (TYPE.equals("2")) {
                                if (isAll) {
                                    gv_collect_list_hj.setVisibility(View.GONE);
                                    ll_null.setVisibility(View.VISIBLE);
                                }
                            }
                            // isAll has to be read in the branches above before it is cleared
                            // here.
                            isCheck = false;
                            isAll = false;
                            getData(TYPE);
                        } else {
                            // A non-"0000" code only shows rspdesc. Edit mode and the flags stay
                            // as they were, but setDel has already set DELNUM back to zero.
                            ToastBox.setMessage(context, rspdesc);
                        }
                    } catch (JSONException e) {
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
     * 点击事件（返回，编辑，全选，删除）
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_back) {
            IntentClass.closeintent(context, CollectActivity.class);
            finish();
        } else if (i == R.id.btn_editor) {// 编辑（全选，删除，取消）
            setEditor();

        } else if (i == R.id.btn_allcheck) {
            // setAllcheck reads isAll before it is flipped. On the first tap it therefore selects
            // everything and isAll becomes true; swapping these two lines would invert the
            // button's behaviour.
            setAllcheck();
            isAll = !isAll;
        } else if (i == R.id.btn_delcheck) {
            // Deletion goes ahead only when DELNUM counts at least one selection. Otherwise a
            // prompt names the current kind, chosen from TYPE.
            if (DELNUM > 0) {
                setDel();
            } else {
                if (TYPE.equals("1")) {
                    ToastBox.setMessage(context, "请选择需要删除的书帖");
                } else if (TYPE.equals("2")) {
                    ToastBox.setMessage(context, "请选择需要删除的合辑");
                } else if (TYPE.equals("3")) {
                    ToastBox.setMessage(context, "请选择需要删除的字典");
                } else if (TYPE.equals("4")) {
                    ToastBox.setMessage(context, "请选择需要删除的书家");
                } else {
                    ToastBox.setMessage(context, "请选择需要删除的内容");
                }
            }
        }
    }

    /**
     * 隐藏编辑状态
     */
    private void hiddenEdit() {
        // Resets every part of edit state. Because DELNUM and isAll are static, this must run on
        // each tab change, or a count from one tab would apply to the next.
        DELNUM = 0;
        btn_delcheck.setText("删除");
        btn_editor.setText("编辑");
        btn_allcheck.setText("全选");
        isCheck = false;
        isAll = false;
        ll_edit.setVisibility(View.GONE);
    }

    /**
     * 切换编辑状态
     */
    private void showEditor(boolean ispand) {
        // Passing false enters edit mode: the label becomes 取消, the action bar appears, and the
        // count, the labels and isAll are reset. Passing true leaves edit mode. isCheck flips in
        // both cases, so the argument must match the current state.
        if (!ispand) {
            btn_editor.setText("取消");
            ll_edit.setVisibility(View.VISIBLE);
            DELNUM = 0;
            btn_allcheck.setText("全选");
            btn_delcheck.setText("删除");
            isAll = false;
        } else {
            btn_editor.setText("编辑");
            ll_edit.setVisibility(View.GONE);
        }
        isCheck = !isCheck;
    }

    /**
     * 编辑
     */
    private void setEditor() {
        // When not editing, an empty list only shows a toast and edit mode is not entered.
        // Otherwise every flag is cleared and the grid is bound with true before
        // showEditor(false). When already editing, showEditor(true) runs, the flags are cleared
        // and the grid is bound with false.
        if (!isCheck) {
            if (TYPE.equals("4")) {//----------------书家
                if (listSJ.size() == 0) {
                    ToastBox.setMessage(context, "暂无收藏书家");
                } else {
                    for (int i = 0; i < listSJ.size(); i++) {
                        listSJ_CB.set(i, false);
                    }
                    upDateSJ(true);
                    showEditor(false);
                }
            } else if (TYPE.equals("1")) {//----------------书帖
                if (listST.size() == 0) {
                    ToastBox.setMessage(context, "暂无收藏书帖");
                } else {
                    for (int i = 0; i < listST.size(); i++) {
                        listST_CB.set(i, false);
                    }
                    upDateST(true);
                    showEditor(false);
                }
            } else if (TYPE.equals("3")) {//----------------字典
                if (listZD.size() == 0) {
                    ToastBox.setMessage(context, "暂无收藏字典");
                } else {
                    for (int i = 0; i < listZD.size(); i++) {
                        listZD_CB.set(i, false);
                    }
                    upDateZD(true);
                    showEditor(false);
                }
            } else if (TYPE.equals("2")) {//----------------合辑
                if (listHJ.size() == 0) {
                    ToastBox.setMessage(context, "暂无收藏合辑");
                } else {
                    for (int i = 0; i < listHJ.size(); i++) {
                        listHJ_CB.set(i, false);
                    }
                    upDateHJ(true);
                    showEditor(false);
                }
            }
        } else {
            showEditor(true);
            if (TYPE.equals("4")) {
                for (int i = 0; i < listSJ.size(); i++) {
                    listSJ_CB.set(i, false);
                }
                upDateSJ(false);
            } else if (TYPE.equals("1")) {
                for (int i = 0; i < listST.size(); i++) {
                    listST_CB.set(i, false);
                }
                upDateST(false);
            } else if (TYPE.equals("3")) {
                for (int i = 0; i < listZD.size(); i++) {
                    listZD_CB.set(i, false);
                }
                upDateZD(false);
            } else if (TYPE.equals("2")) {
                for (int i = 0; i < listHJ.size(); i++) {
                    listHJ_CB.set(i, false);
                }
                upDateHJ(false);
            }
        }
    }

    /**
     * 全选和取消
     */
    private void setAllcheck() {
        // Select-all sets every flag to true, binds the grid with true and sets DELNUM to the list
        // size; 5 rows, for example, give the label 删除(5). The else branch clears every flag, sets
        // DELNUM to 0 and restores the plain labels.
        if (!isAll) {
            btn_allcheck.setText("取消全选");
            if (TYPE.equals("4")) {
                for (int i = 0; i < listSJ.size(); i++) {
                    listSJ_CB.set(i, true);
                }
                upDateSJ(true);
                DELNUM = listSJ.size();
            } else if (TYPE.equals("1")) {
                for (int i = 0; i < listST.size(); i++) {
                    listST_CB.set(i, true);
                }
                upDateST(true);
                DELNUM = listST.size();
            } else if (TYPE.equals("3")) {
                for (int i = 0; i < listZD.size(); i++) {
                    listZD_CB.set(i, true);
                }
                upDateZD(true);
                DELNUM = listZD.size();
            } else if (TYPE.equals("2")) {
                for (int i = 0; i < listHJ.size(); i++) {
                    listHJ_CB.set(i, true);
                }
                upDateHJ(true);
                DELNUM = listHJ.size();
            }
            btn_delcheck.setText("删除(" + DELNUM + ")");
        } else {
            btn_allcheck.setText("全选");
            if (TYPE.equals("4")) {
                for (int i = 0; i < listSJ.size(); i++) {
                    listSJ_CB.set(i, false);
                }
                upDateSJ(true);
            } else if (TYPE.equals("1")) {
                for (int i = 0; i < listST.size(); i++) {
                    listST_CB.set(i, false);
                }
                upDateST(true);
            } else if (TYPE.equals("3")) {
                for (int i = 0; i < listZD.size(); i++) {
                    listZD_CB.set(i, false);
                }
                upDateZD(true);
            } else if (TYPE.equals("2")) {
                for (int i = 0; i < listHJ.size(); i++) {
                    listHJ_CB.set(i, false);
                }
                upDateHJ(true);
            }
            DELNUM = 0;
            btn_delcheck.setText("删除");
        }
    }

    /*
     * 删除
     */
    private void setDel() {
        // Each branch first replaces the activity's flag list with the adapter's getList_cb
        // result. With isAll set, it sends the id of every row whatever the flags say; otherwise
        // it sends only rows whose flag is true. For example, flags [true, false, true] send the
        // ids of rows 0 and 2.
        if (TYPE.equals("4")) {
            listSJ_CB = collectAdapterSJ.getList_cb();
            if (isAll) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listSJ.size(); i++) {
                    array.put(listSJ.get(i).get("GOODS_CODE"));
                }
                setCollect(array, "4");
            } else {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listSJ_CB.size(); i++) {
                    if (listSJ_CB.get(i)) {
                        array.put(listSJ.get(i).get("GOODS_CODE"));
                    }
                }
                setCollect(array, "4");
            }
        } else if (TYPE.equals("1")) {
            listST_CB = collectAdapterST.getList_cb();
            if (isAll) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listST.size(); i++) {
                    array.put(listST.get(i).get("GOODS_CODE"));
                }
                setCollect(array, "1");
            } else {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listST_CB.size(); i++) {
                    if (listST_CB.get(i)) {
                        array.put(listST.get(i).get("GOODS_CODE"));
                    }
                }
                setCollect(array, "1");
            }
        } else if (TYPE.equals("3")) {
            // Dictionary entries are deleted by TEXT_ID with collectType "5", not with the tab
            // code "3".
            listZD_CB = collectDicAdapter.getList_cb();
            if (isAll) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listZD.size(); i++) {
                    array.put(listZD.get(i).get("TEXT_ID"));
                }
                setCollect(array, "5");
            } else {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listZD_CB.size(); i++) {
                    if (listZD_CB.get(i)) {
                        array.put(listZD.get(i).get("TEXT_ID"));
                    }
                }
                setCollect(array, "5");
            }
        } else if (TYPE.equals("2")) {
            listHJ_CB = collectAdapterHJ.getList_cb();
            if (isAll) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listHJ.size(); i++) {
                    array.put(listHJ.get(i).get("GOODS_CODE"));
                }
                setCollect(array, "2");
            } else {
                JSONArray array = new JSONArray();
                for (int i = 0; i < listHJ_CB.size(); i++) {
                    if (listHJ_CB.get(i)) {
                        array.put(listHJ.get(i).get("GOODS_CODE"));
                    }
                }
                setCollect(array, "2");
            }
        }
        // The counter and the label are reset as soon as the request is sent, before any response
        // arrives.
        DELNUM = 0;
        btn_delcheck.setText("删除");
    }

    /**
     * Each call builds a new adapter over the same row and flag lists and binds it. Callers pass
     * true to the constructor while editing or selecting all, and false when showing rows outside
     * edit mode.
     */
    private void upDateSJ(boolean type) {
        collectAdapterSJ = new CollectAdapter(context, listSJ, listSJ_CB, type);
        gv_collect_list_sj.setAdapter(collectAdapterSJ);
    }

    private void upDateST(boolean type) {
        collectAdapterST = new CollectAdapter(context, listST, listST_CB, type);
        gv_collect_list_st.setAdapter(collectAdapterST);
    }

    private void upDateZD(boolean type) {
        collectDicAdapter = new CollectDicAdapter(context, listZD, listZD_CB, type);
        gv_collect_list_zd.setAdapter(collectDicAdapter);
    }

    private void upDateHJ(boolean type) {
        collectAdapterHJ = new CollectAdapter(context, listHJ, listHJ_CB, type);
        gv_collect_list_hj.setAdapter(collectAdapterHJ);
    }

    //---------------------------------------记录删除个数
    public static void setDelNum(boolean ispand) {
        // Public and static, so it can be called without an activity instance. true adds one to
        // DELNUM and false takes one away. Any single change cancels select-all, so isAll goes
        // false and the label goes back to 全选. For example, after select-all over 3 rows (DELNUM
        // 3), unticking one gives 2 and the label 删除(2), and setDel then deletes by flags.
        isAll = false;
        btn_allcheck.setText("全选");
        if (ispand) {
            DELNUM++;
        } else {
            DELNUM--;
        }
        // A count of zero shows the plain 删除 label rather than 删除(0).
        if (DELNUM == 0) {
            btn_delcheck.setText("删除");
        } else {
            btn_delcheck.setText("删除(" + DELNUM + ")");
        }
    }
}
