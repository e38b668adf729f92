/*
 * Shows the user's saved dictionary characters in a grid, filtered by calligraphy style, and lets
 * the user open one or delete several at once. On creation it reads the user id and the extras,
 * wires the views, and loads the style list (name to id) from the server; the radio tabs then map
 * a style name to its id and call getDicCollection, which fills listZD1 and makes it the displayed
 * list. Edit mode rebuilds the grid adapter with checkboxes, and the selection count is kept in
 * the static DELNUM and shown on the delete button. Deleting posts the checked COVER values with
 * type "3" and reloads the list on success, while tapping a cell first asks the server whether the
 * item was viewed or saved and then opens DictionaryActivity with that row's fields.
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
import com.brareto.calligraphy.adapter.CollectDicItemAdapter;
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

//我的收藏页面
public class CollectDicActivity extends BaseActivity implements View.OnClickListener, XRadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    /**
     * Header back button; tapping it closes this screen through IntentClass and then finish().
     */
    private LinearLayout btn_back;
    private Context context;
    private TextView btn_editor, txt_title;
    private Button btn_allcheck;
    /**
     * Static so that the static setDelNum can relabel it; it only points at a live view after
     * initView has run.
     */
    private static Button btn_delcheck;
    private MyGridView gv_collect_list_zd;
    private LinearLayout ll_edit, ll_null;

    /**
     * The list the grid and every action read from, in grid position order; the tab handler and
     * getDicCollection swap which list object it refers to.
     */
    private List<Map<String, String>> listZD = new ArrayList<Map<String, String>>();
    /**
     * Per-tab caches; the shown response handler fills only listZD1, and a tab switches listZD to
     * its own cache only when that cache is not empty.
     */
    private List<Map<String, String>> listZD1 = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> listZD2 = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> listZD3 = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> listZD4 = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> listZD5 = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> listZD6 = new ArrayList<Map<String, String>>();

    /**
     * Checkbox flags kept parallel to listZD: index i is the checked state of the cell at grid
     * position i, so both lists must always have the same length.
     */
    private List<Boolean> listZD_CB = new ArrayList<Boolean>();
    private List<Boolean> listZD_CB1 = new ArrayList<Boolean>();
    private List<Boolean> listZD_CB2 = new ArrayList<Boolean>();
    private List<Boolean> listZD_CB3 = new ArrayList<Boolean>();
    private List<Boolean> listZD_CB4 = new ArrayList<Boolean>();
    private List<Boolean> listZD_CB5 = new ArrayList<Boolean>();
    private List<Boolean> listZD_CB6 = new ArrayList<Boolean>();

    /**
     * Style entries from getWorkTypes, each a map with CGY_TYPE_ID and CGY_TYPE_NAME; getDic looks
     * a tab's name up here to get the id sent to the server.
     */
    private List<Map<String, String>> listType = new ArrayList<Map<String, String>>();

    /**
     * Rebuilt by every upDateZD call; setDel reads the checkbox states back from it, so it has to
     * exist before delete runs.
     */
    private CollectDicItemAdapter collectDicAdapter;

    /**
     * Holds the last rspdesc array from a successful collection response; setDel uses its own
     * local array of the same name, not this field.
     */
    public static JSONArray array = new JSONArray();

    private String title = "", userid = "", TYPE = "0", TEXT_ID = "";//字体类型，TYPE：0全部，1篆书，2隶书，3楷书，4行书，5草书
    /**
     * isCheck is true while edit mode (checkbox grid) is on; isAll is true while every cell is
     * selected, and it is flipped after setAllcheck has read it.
     */
    private boolean isCheck = false, isAll = false;
    /**
     * Number of checked cells, shown on the delete button as the label with the count in brackets,
     * and reset to 0 when edit mode opens, after a delete and on deselect all.
     */
    private static int DELNUM = 0;

    private RadioButton rb_search_dic1, rb_search_dic2, rb_search_dic3, rb_search_dic4, rb_search_dic5, rb_search_dic6;
    private XRadioGroup rg_search_dic;
    /**
     * Grid position of the tapped cell; getIsLook and toWork read the row data at this index.
     */
    private int select = 0;
    /**
     * Filled from rspscan and rspcoll of the view-or-saved check; collect is then passed to
     * DictionaryActivity.
     */
    private String look = "0", collect = "0";

    /**
     * Style id sent as cgyTypeId; "ALL" asks for saved items of every style.
     */
    private String cgyTypeId = "ALL";

    private Loading loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_collectdic);
        loading = new Loading(context, "", false);
        // Every request sends this id; if the preference is missing, the requests go out with
        // whatever GetPreference returns.
        this.userid = Preference.GetPreference(context, "userId");
        Intent newintent = getIntent();
        Bundle extras = newintent.getExtras();
        // title and TEXT_ID are optional; without extras they keep their empty defaults, the
        // header keeps its layout text and textId is sent as an empty string.
        if (extras != null) {
            title = extras.getString("title");
            TEXT_ID = extras.getString("TEXT_ID");
        }
        // Views must be bound before any request, because the callbacks write to the grid, the
        // placeholder and the buttons.
        initView();
        getWorkTypes();
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        ll_null = findViewById(R.id.ll_null);
        ll_edit = findViewById(R.id.ll_edit);
        txt_title = findViewById(R.id.txt_title);
        // Only a non-empty title replaces the header text.
        if (title != null && title.length() > 0) {
            txt_title.setText(title);
        }
        btn_editor = findViewById(R.id.btn_editor);
        btn_editor.setOnClickListener(this);
        btn_allcheck = findViewById(R.id.btn_allcheck);
        btn_allcheck.setOnClickListener(this);
        btn_delcheck = findViewById(R.id.btn_delcheck);
        btn_delcheck.setOnClickListener(this);
        gv_collect_list_zd = findViewById(R.id.gv_collect_list_zd);
        gv_collect_list_zd.setOnItemClickListener(this);

        rg_search_dic = findViewById(R.id.rg_search_dic);
        // The listener is registered before the first tab is checked below.
        rg_search_dic.setOnCheckedChangeListener(this);

        rb_search_dic1 = findViewById(R.id.rb_search_dic1);
        rb_search_dic1.setChecked(true);
        rb_search_dic2 = findViewById(R.id.rb_search_dic2);
        rb_search_dic3 = findViewById(R.id.rb_search_dic3);
        rb_search_dic4 = findViewById(R.id.rb_search_dic4);
        rb_search_dic5 = findViewById(R.id.rb_search_dic5);
        rb_search_dic6 = findViewById(R.id.rb_search_dic6);

    }


    @Override
    public void onCheckedChanged(XRadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_search_dic1:
                TYPE = "0";
                if (listZD1.size() > 0) {
                    listZD = listZD1;
                    listZD_CB = listZD_CB1;
                }
                cgyTypeId = "ALL";
                getDicCollection();
                break;
            case R.id.rb_search_dic2:
                TYPE = "1";
                if (listZD2.size() > 0) {
                    listZD = listZD2;
                    listZD_CB = listZD_CB2;
                }
                getDic("篆书");
                break;
            case R.id.rb_search_dic3:
                TYPE = "2";
                if (listZD3.size() > 0) {
                    listZD = listZD3;
                    listZD_CB = listZD_CB3;
                }
                getDic("隶书");
                break;
            case R.id.rb_search_dic4:
                TYPE = "3";
                if (listZD4.size() > 0) {
                    listZD = listZD4;
                    listZD_CB = listZD_CB4;
                }
                getDic("楷书");
                break;
            case R.id.rb_search_dic5:
                TYPE = "4";
                if (listZD5.size() > 0) {
                    listZD = listZD5;
                    listZD_CB = listZD_CB5;
                }
                getDic("行书");
                break;
            case R.id.rb_search_dic6:
                TYPE = "5";
                if (listZD6.size() > 0) {
                    listZD = listZD6;
                    listZD_CB = listZD_CB6;
                }
                getDic("草书");
                break;
        }
    }

    /**
     * Walks listType and fetches once for each entry whose name equals dicname; if nothing
     * matches, for example before getWorkTypes has answered, cgyTypeId is left as it was and no
     * request is made.
     */
    private void getDic(String dicname) {
        for (int i = 0; i < listType.size(); i++) {
            if (listType.get(i).get("CGY_TYPE_NAME").equals(dicname)) {
                cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                getDicCollection();
            }
        }
    }

    //获取字体类型
    private void getWorkTypes() {
        // The current time in milliseconds is sent both as t and as the start of sign (time
        // followed by the user id).
        String time = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", time);
            json.put("sign", time + userid);
            json.put("userId", userid);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The whole request JSON is encrypted with DESUtil and posted as one form field named
        // json.
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", DESUtil.encrypt(context, json.toString()));

        OkhttpUtil.okHttpPost(UrlUtils.getWorkTypes, map, new CallBackUtil.CallBackString() {
            // A network failure here is ignored, which leaves listType empty, so the style tabs
            // then match nothing.
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    JSONObject jsonData;
                    try {
                        jsonData = new JSONObject(response);
                        String rspCode = jsonData.optString("rspcode");
                        // Only rspcode "0000" counts as success; any other code leaves listType as
                        // it is without a message.
                        if (rspCode.equals("0000")) {
                            JSONArray array = jsonData.optJSONArray("rspdesc");
                            // Entries are appended without clearing, so each successful call adds
                            // to listType.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                String CGY_TYPE_ID = json.optString("CGY_TYPE_ID");
                                String CGY_TYPE_NAME = json.optString("CGY_TYPE_NAME");

                                Map<String, String> map = new HashMap<String, String>();
                                map.put("CGY_TYPE_ID", CGY_TYPE_ID);
                                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                listType.add(map);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                } else {
                    ToastBox.fail(context);
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    //获取字典收藏
    private void getDicCollection() {
        // The loading dialog is hidden in both callbacks, so every request that gets an answer or
        // a failure closes it.
        loading.show();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userid);
            // textId is the TEXT_ID extra and cgyTypeId is the current style filter, "ALL" or an
            // id taken from listType.
            json.put("textId", TEXT_ID);
            json.put("cgyTypeId", cgyTypeId);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));

        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("json", DESUtil.encrypt(context, json.toString()));

        OkhttpUtil.okHttpPost(UrlUtils.getDicCollections, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loading.hide();
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0) {
                    // The old cache is cleared only once a non-empty response arrives, so a failed
                    // request keeps the previous grid contents.
                    listZD1.clear();
                    listZD_CB1.clear();
                    JSONObject jsonData;
                    try {
                        jsonData = new JSONObject(response);
                        String rspCode = jsonData.optString("rspcode");
                        if (rspCode.equals("0000")) {
                            // The parsed array is stored in the static field as well.
                            array = jsonData.optJSONArray("rspdesc");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);

                                String GOODS_CODE = json.optString("GOODS_CODE");
                                String WORKS_ID = json.optString("WORKS_ID");
                                String WORKS_NAME = json.optString("WORKS_NAME");
                                String GOODS_NAME = json.optString("GOODS_NAME");
                                String CGER_NAME = json.optString("CGER_NAME");
                                String CGER_ID = json.optString("CGER_ID");
                                String TEXT_CUT_ID = json.optString("TEXT_CUT_ID");
                                String TEXT_ID = json.optString("TEXT_ID");
                                String CGY_TYPE_NAME = json.optString("CGY_TYPE_NAME");
                                String TYPE_NAME = json.optString("TYPE_NAME");
                                String TEXT = json.optString("TEXT");
                                String COVER = json.optString("COVER");
                                String CONTENT_TYPE = json.optString("CONTENT_TYPE");
                                String COVER_TYPE = json.optString("COVER_TYPE");
                                String RECOM_CONTENT_SCLASS_N = json.optString("RECOM_CONTENT_SCLASS_N");
                                String PHONETIC = json.optString("PHONETIC");
                                String WEXPLAIN = json.optString("WEXPLAIN");
                                String MINX_COORDINATE = json.optString("MINX_COORDINATE");
                                String MINY_COORDINATE = json.optString("MINY_COORDINATE");
                                String MAXX_COORDINATE = json.optString("MAXX_COORDINATE");
                                String MAXY_COORDINATE = json.optString("MAXY_COORDINATE");

                                Map<String, String> map = new HashMap<String, String>();
                                map.put("GOODS_CODE", GOODS_CODE);
                                map.put("WORKS_ID", WORKS_ID);
                                map.put("WORKS_NAME", WORKS_NAME);
                                map.put("GOODS_NAME", GOODS_NAME);
                                // Some keys are renamed for the adapter and toWork: CGER_NAME is
                                // stored as BOTTOM and RECOM_CONTENT_SCLASS_N as GOOD_TYPE.
                                map.put("BOTTOM", CGER_NAME);
                                map.put("CGER_ID", CGER_ID);
                                map.put("TEXT_CUT_ID", TEXT_CUT_ID);
                                map.put("TEXT_ID", TEXT_ID);
                                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                map.put("TYPE_NAME", TYPE_NAME);
                                map.put("TEXT", TEXT);
                                map.put("COVER", COVER);
                                map.put("CONTENT_TYPE", CONTENT_TYPE);
                                map.put("COVER_TYPE", COVER_TYPE);
                                map.put("GOOD_TYPE", RECOM_CONTENT_SCLASS_N);
                                map.put("PHONETIC", PHONETIC);
                                map.put("WEXPLAIN", WEXPLAIN);
                                map.put("MINX_COORDINATE", MINX_COORDINATE);
                                map.put("MINY_COORDINATE", MINY_COORDINATE);
                                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                                map.put("MAXY_COORDINATE", MAXY_COORDINATE);
                                listZD1.add(map);
                                // Each new cell starts unchecked, which keeps the flag list the
                                // same length as the data list.
                                listZD_CB1.add(false);
                                // These assignments run inside the loop, so with an empty rspdesc
                                // they never run and listZD keeps its earlier reference.
                                listZD = listZD1;
                                listZD_CB = listZD_CB1;
                            }
                            gv_collect_list_zd.setVisibility(View.VISIBLE);
                            ll_null.setVisibility(View.GONE);
                            // A successful response always redraws the grid without checkboxes,
                            // even when edit mode was on.
                            upDateZD(false);
                        } else {
                            // Any code other than "0000" hides the grid and shows the empty
                            // placeholder.
                            gv_collect_list_zd.setVisibility(View.GONE);
                            ll_null.setVisibility(View.VISIBLE);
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, CollectDicActivity.class);
                this.finish();
                break;
            case R.id.btn_editor:
                setEditor();
                break;
            // setAllcheck acts on the old isAll value and only then is it flipped, so taps
            // alternate between select all and deselect all.
            case R.id.btn_allcheck:
                setAllcheck();
                isAll = !isAll;
                break;
            case R.id.btn_delcheck:
                // The edit bar and flags are reset right after the delete request is sent, without
                // waiting for the server's answer.
                setDel();
                hiddenEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the edit and select-all labels back and leaves edit mode without rebuilding the grid or
     * touching DELNUM.
     */
    private void hiddenEdit() {
        btn_editor.setText("编辑");
        btn_allcheck.setText("全选");
        isCheck = false;
        isAll = false;
        ll_edit.setVisibility(View.GONE);
    }

    /**
     * ispand false opens edit mode (cancel label, edit bar shown, count reset to 0); true closes
     * it; in both cases isCheck is toggled, so calls must alternate to stay in step with the
     * screen.
     */
    private void showEditor(boolean ispand) {
        if (!ispand) {
            btn_editor.setText("取消");
            ll_edit.setVisibility(View.VISIBLE);
            DELNUM = 0;
            btn_delcheck.setText("删除");
        } else {
            btn_editor.setText("编辑");
            ll_edit.setVisibility(View.GONE);
        }
        isCheck = !isCheck;
    }

    /**
     * Toggles edit mode: entering clears every flag and rebuilds the grid with checkboxes, leaving
     * clears the flags and rebuilds it without; with no saved items, edit mode is refused with a
     * message.
     */
    private void setEditor() {
        if (!isCheck) {
            if (listZD.size() == 0) {
                ToastBox.setMessage(context, "暂无收藏字体");
            } else {
                for (int i = 0; i < listZD.size(); i++) {
                    listZD_CB.set(i, false);
                }
                upDateZD(true);
                showEditor(false);
            }
        } else {
            showEditor(true);
            for (int i = 0; i < listZD.size(); i++) {
                listZD_CB.set(i, false);
            }
            upDateZD(false);
        }
    }

    /**
     * Sets every flag to isAll's opposite and rebuilds the checkbox grid; for example with 5
     * cells, selecting all sets DELNUM to 5 and the delete label shows 5 in brackets, and
     * deselecting sets it back to 0.
     */
    private void setAllcheck() {
        if (!isAll) {
            btn_allcheck.setText("取消全选");
            for (int i = 0; i < listZD.size(); i++) {
                listZD_CB.set(i, true);
            }
            upDateZD(true);
            DELNUM = listZD.size();
            btn_delcheck.setText("删除(" + DELNUM + ")");
        } else {
            btn_allcheck.setText("全选");
            for (int i = 0; i < listZD.size(); i++) {
                listZD_CB.set(i, false);
            }
            upDateZD(true);
            DELNUM = 0;
            btn_delcheck.setText("删除");
        }
    }

    //删除
    private void setDel() {
        // The flags are taken from the adapter, which is assumed to hold the user's taps, and they
        // replace listZD_CB before scanning.
        listZD_CB = collectDicAdapter.getList_cb();
        JSONArray array = new JSONArray();
        // Each checked index i adds the COVER of listZD row i, so the two lists must still line
        // up; with nothing checked an empty array is sent.
        for (int i = 0; i < listZD_CB.size(); i++) {
            if (listZD_CB.get(i)) {
                array.put(listZD.get(i).get("COVER"));
            }
        }
        // Collect type "3" is the value this screen sends for removal; setCollect reloads the list
        // when the server accepts it.
        this.setCollect(array, "3");
        ToastBox.setMessage(context, "");
        DELNUM = 0;
        btn_delcheck.setText("删除");
    }

    //设置收藏
    private void setCollect(JSONArray storeIds, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userid);
            json.put("collectType", type);
            json.put("storeIds", storeIds);
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));

        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("json", DESUtil.encrypt(context, json.toString()));

        OkhttpUtil.okHttpPost(UrlUtils.userMultiCollect, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    JSONObject jsonData;
                    try {
                        jsonData = new JSONObject(response);
                        String rspCode = jsonData.optString("rspcode");
                        String rspDesc = jsonData.optString("rspdesc");
                        if (rspCode.equals("0000")) {
                            ToastBox.setMessage(context, rspDesc);
                            // Edit state is reset again here because the list is reloaded and the
                            // old checkbox state no longer applies.
                            btn_editor.setText("编辑");
                            btn_allcheck.setText("全选");
                            ll_edit.setVisibility(View.GONE);
                            isCheck = false;
                            isAll = false;
                            getDicCollection();
                        } else {
                            ToastBox.setMessage(context, rspDesc);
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
     * Builds a fresh adapter over the current listZD and listZD_CB; b chooses whether the cells
     * show checkboxes.
     */
    private void upDateZD(boolean b) {
        collectDicAdapter = new CollectDicItemAdapter(context, listZD, listZD_CB, b);
        gv_collect_list_zd.setAdapter(collectDicAdapter);
    }

    /**
     * Static, so it can be called without an activity instance; it changes the shared count by one
     * and relabels the button, for example DELNUM 2 with isAdd false gives 1 and a label showing 1
     * in brackets, while reaching 0 shows the plain delete label.
     */
    public static void setDelNum(boolean isAdd) {
        if (isAdd) {
            DELNUM++;
        } else {
            DELNUM--;
        }
        if (DELNUM == 0) {
            btn_delcheck.setText("删除");
        } else {
            btn_delcheck.setText("删除(" + DELNUM + ")");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        this.select = i;
        getIsLook();
    }

    //获取用户是否浏览和收藏过该作品
    private void getIsLook() {
        // The tapped row is captured so that the callback can restore select, because another tap
        // can change select before this answer arrives.
        final int row = select;
        String time = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", time);
            // The signature is the time followed by the row's COVER, which is also sent as
            // collectId with type "1".
            json.put("sign", time + listZD.get(select).get("COVER"));
            json.put("userId", userid);
            json.put("collectId", listZD.get(select).get("COVER"));
            json.put("type", "1");
            json.put("tmnlType", "Android");
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("json", DESUtil.encrypt(context, json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, map, new CallBackUtil.CallBackString() {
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
                        // Only rspcode "0000" opens the item; other codes, and an empty response,
                        // do nothing.
                        if (rspcode.equals("0000")) {
                            look = jsonObject.optString("rspscan");
                            collect = jsonObject.optString("rspcoll");
                            select = row;
                            toWork();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                }
            }
        });
    }

    private void toWork() {
        // IntentClass.mainintent runs before the Intent is built; what it does with the target
        // class is not shown here.
        IntentClass.mainintent(context, DictionaryActivity.class);
        Intent intent1 = new Intent(context, DictionaryActivity.class);
        Bundle bundle = new Bundle();
        // All values come from listZD at select, so the list must not have been replaced by a
        // reload between the tap and this call.
        bundle.putString("GOODS_CODE", listZD.get(select).get("GOODS_CODE"));
        bundle.putString("WORKS_ID", listZD.get(select).get("WORKS_ID"));
        // CAMP_ID and COVER both carry the row's COVER, CGER_NAME comes from the BOTTOM key and
        // TYPE from GOOD_TYPE.
        bundle.putString("CAMP_ID", listZD.get(select).get("COVER"));
        bundle.putString("GOODS_NAME", listZD.get(select).get("GOODS_NAME"));
        bundle.putString("CGER_NAME", listZD.get(select).get("BOTTOM"));
        bundle.putString("COVER", listZD.get(select).get("COVER"));
        bundle.putString("TEXT", listZD.get(select).get("TEXT"));
        bundle.putString("RECOM_CONTENT_SCLASS_N", "");
        bundle.putString("CGY_TYPE_NAME", listZD.get(select).get("CGY_TYPE_NAME"));
        bundle.putString("PAY_TYPE", "");
        bundle.putString("TYPE", listZD.get(select).get("GOOD_TYPE"));
        bundle.putString("collect", collect);
        bundle.putString("witchPager", "");
        bundle.putInt("selectedNum", select);
        // The whole displayed list is passed as the text of List.toString, and selectedNum gives
        // the tapped position within it.
        bundle.putString("listDic", listZD.toString());

        bundle.putString("PHONETIC", listZD.get(select).get("PHONETIC"));
        bundle.putString("WEXPLAIN", listZD.get(select).get("WEXPLAIN"));
        bundle.putString("MINX_COORDINATE", listZD.get(select).get("MINX_COORDINATE"));
        bundle.putString("MINY_COORDINATE", listZD.get(select).get("MINY_COORDINATE"));
        bundle.putString("MAXY_COORDINATE", listZD.get(select).get("MAXY_COORDINATE"));
        bundle.putString("MAXX_COORDINATE", listZD.get(select).get("MAXX_COORDINATE"));
        // dicArray "diccollect" is the marker sent along with the list.
        bundle.putString("dicArray", "diccollect");
        intent1.putExtras(bundle);
        startActivity(intent1);
    }
}
