/*
 * Drives a screen with four search tabs (书家, 书帖, 字典, 合辑) backed by a remote JSON API. Each tab
 * shows its saved search history, or a server hot list when that history is empty, and switches to
 * a paged result grid once a search runs. The field type picks the tab and its history list, while
 * TYPE is the code sent to the server and also routes item clicks to CalligrapherActivity,
 * SectionActivity, DictionaryActivity or CollectionActivity. Every request builds a JSON body with
 * a timestamp and a sign, passes it through DESUtil.encrypt into one 'json' form field, and treats
 * rspcode '0000' as success. getWorkTypes fills the script list that the dictionary tab's second
 * radio group needs before a script name can be mapped to its CGY_TYPE_ID.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.library.AutoFlowLayout;
import com.example.library.FlowAdapter;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.SearchAdapter;
import com.brareto.calligraphy.adapter.SearchDicHistoryAdapter;
import com.brareto.calligraphy.adapter.SearchHotAdapter;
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
 * Handles clicks on the back and clear buttons and is the single checked-change listener for both
 * radio groups; onCheckedChanged tells tab buttons from script buttons only by view id.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, XRadioGroup.OnCheckedChangeListener {
    private Context context;
    private LinearLayout btn_back, btn_clean, ll_search_dictype;
    private RadioButton rb_search_dic1, rb_search_dic2, rb_search_dic3, rb_search_dic4, rb_search_dic5, rb_search_dic6;
    private XRadioGroup rg_search_dic;
    private RadioButton rb_search1, rb_search2, rb_search3, rb_search4;
    private XRadioGroup rg_search;
    private EditText et_search;
    private TextView txt_search;
    private List<String> historyListSJ = new ArrayList<String>();//书家搜索历史
    private List<String> historyListST = new ArrayList<String>();//书帖搜索历史
    private List<String> historyListZD = new ArrayList<String>();//字典搜索历史
    private List<String> historyListHJ = new ArrayList<String>();//合集搜索历史
    /**
     * This points at whichever per-tab list matches type and is not a copy. getSearch's add(0,
     * ...) therefore edits that tab's list directly, and because setHistoryData clears and refills
     * the same four list objects, the alias stays valid across reloads.
     */
    private List<String> historyList = new ArrayList<String>();
    private AutoFlowLayout afl_cotent;
    private LayoutInflater mInflater;
    /**
     * typeName is sent as the sclass field of the hot request. hotSearch is 'hot' or 'search' and
     * tells toWork whether select_zd indexes list or searchList. cgyTypeId is the script filter
     * sent with hot and search requests, either 'ALL' or an id taken from listType. collect_zd is
     * passed on to the dictionary page as 'collect'.
     */
    private String type = "0", TYPE = "4",typeName="书家", userid = "", cgyTypeId = "", hotSearch = "hot", collect_zd = "0";//type:0=书家，1=书帖，2=字典，3=合辑;TYPE:4=书家,1=书帖,3=字典,2=合辑
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();//热推荐列表
    private List<Map<String, String>> searchList = new ArrayList<Map<String, String>>();//搜索列表
    private SearchHotAdapter adapter;
    private SearchAdapter searchAdapter;
    /**
     * Holds the full rspdesc array of the last successful search; only its first upNum entries
     * have been copied into searchList.
     */
    private JSONArray searchArray;
    private Loading loading;
    /**
     * select_zd is the clicked position that toWork reads. upNum counts how many searchArray
     * entries are already in searchList, for example 20 after the first page of a 45-item result.
     */
    private int select_zd = 0, upNum = 0;
    private GridView gv_search;
    private GridView gv_searchhot;
    private MyGridView gv_dic_history;
    /**
     * These are static, so both arrays outlive this activity instance. hotArr is set from
     * dictionary hot responses and searchArr from dictionary search responses.
     */
    public static JSONArray hotArr;
    public static JSONArray searchArr;
    /**
     * Holds the script entries from getWorkTypes, each a map with CGY_TYPE_ID and CGY_TYPE_NAME.
     * It stays empty until that response arrives and is only appended to, never cleared.
     */
    private List<Map<String, String>> listType = new ArrayList<Map<String, String>>();
    /**
     * Index of the selected script radio: '0' is the all-scripts button and '1' to '5' are the
     * others. It is persisted under 'search_dic' and restored by setDicCheck.
     */
    private String search_dic = "0";
    /**
     * Set by the result grid's scroll callback while the last item is on screen; an idle scroll
     * state while it is true triggers onPullUpToRefresh.
     */
    boolean isLastRow = false;
    boolean isFirstDic = true;

    /**
     * Reads the user id and saved script choice, and takes the starting tab from the 'type' extra,
     * which otherwise stays '0'. Both adapters are built before getWorkTypes is started, because
     * its response goes on to setDicCheck and setHistory. initview then binds the views and
     * selects the starting tab.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_search);
        userid = Preference.GetPreference(context, "userId");
        search_dic = Preference.GetPreference(context, "search_dic");

        loading = new Loading(context, "", false);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
        }
        searchAdapter = new SearchAdapter(context, searchList);
        adapter = new SearchHotAdapter(context, list, TYPE);

        getWorkTypes();
        // Stored history is loaded here, before initview checks a tab radio and so triggers
        // history display.
        setHistoryData();

        initview();
    }

    /**
     * Reloads the four history lists from preferences, where getSearch stores each one as a JSON
     * array string. The lists are cleared in place rather than replaced, so the alias in
     * historyList sees the reload. An empty stored value leaves its list empty. All four parses
     * share one try block, so a JSONException on one list stops the lists after it from loading in
     * that call.
     */
    private void setHistoryData() {
        historyListSJ.clear();
        historyListST.clear();
        historyListZD.clear();
        historyListHJ.clear();
        String hisSJ = Preference.GetPreference(context, "historyLists_SJ");
        String hisST = Preference.GetPreference(context, "historyLists_ST");
        String hisZD = Preference.GetPreference(context, "historyLists_ZD");
        String hisHJ = Preference.GetPreference(context, "historyLists_HJ");
        try {
            if (hisSJ.length() > 0) {
                JSONArray array = new JSONArray(hisSJ);
                for (int i = 0; i < array.length(); i++) {
                    historyListSJ.add(array.optString(i));
                }
            }
            if (hisST.length() > 0) {
                JSONArray array = new JSONArray(hisST);
                for (int i = 0; i < array.length(); i++) {
                    historyListST.add(array.optString(i));
                }
            }
            if (hisZD.length() > 0) {
                JSONArray array = new JSONArray(hisZD);
                for (int i = 0; i < array.length(); i++) {
                    historyListZD.add(array.optString(i));
                }
            }
            if (hisHJ.length() > 0) {
                JSONArray array = new JSONArray(hisHJ);
                for (int i = 0; i < array.length(); i++) {
                    historyListHJ.add(array.optString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds all views and listeners, then checks the radio for the starting type. The
     * checked-change listener is attached before setChecked runs, so if the group reports that
     * change, onCheckedChanged sets the hint, the input filter and the history for that tab.
     */
    private void initview() {
        mInflater = LayoutInflater.from(this);

        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_clean = (LinearLayout) findViewById(R.id.btn_clean);
        btn_clean.setOnClickListener(this);

        ll_search_dictype = (LinearLayout) findViewById(R.id.ll_search_dictype);

        gv_searchhot = (GridView) findViewById(R.id.gv_searchhot);
        gv_search = (GridView) findViewById(R.id.gv_search);
        // The result grid starts hidden; getSearch shows it on a successful response and
        // setHistory hides it again.
        gv_search.setVisibility(View.GONE);
        gv_search.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isLastRow) {
                    onPullUpToRefresh();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Marks the bottom as reached when the last visible position meets the item count,
                // for example 14 first + 6 visible >= 20 items. The totalItemCount > 0 test keeps
                // an empty grid from counting as the bottom.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0) {
                    isLastRow = true;
                } else {
                    isLastRow = false;
                }
            }
        });
        gv_dic_history=(MyGridView)findViewById(R.id.gv_dic_history);
        txt_search = (TextView) findViewById(R.id.txt_search);
        et_search = (EditText) findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text, so clearing the field
                // through btn_clean hides the button again.
                if (s.length() > 0) {
                    btn_clean.setVisibility(View.VISIBLE);
                } else {
                    btn_clean.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Handler handler = new Handler();
        // The focus and keyboard request is posted to run 300 ms later, so it happens after
        // onCreate and initview have returned rather than during them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                et_search.setFocusable(true);
                et_search.setFocusableInTouchMode(true);
                et_search.requestFocus();
                et_search.setSelection(0);
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_search, 0);
            }
        }, 300);

        afl_cotent = (AutoFlowLayout) findViewById(R.id.afl_cotent);
        rg_search = (XRadioGroup) findViewById(R.id.rg_search);
        rg_search.setOnCheckedChangeListener(this);
        rb_search1 = (RadioButton) findViewById(R.id.rb_search1);
        rb_search2 = (RadioButton) findViewById(R.id.rb_search2);
        rb_search3 = (RadioButton) findViewById(R.id.rb_search3);
        rb_search4 = (RadioButton) findViewById(R.id.rb_search4);

        rg_search_dic = (XRadioGroup) findViewById(R.id.rg_search_dic);
        rg_search_dic.setOnCheckedChangeListener(this);

        rb_search_dic1 = (RadioButton) findViewById(R.id.rb_search_dic1);
        rb_search_dic2 = (RadioButton) findViewById(R.id.rb_search_dic2);
        rb_search_dic3 = (RadioButton) findViewById(R.id.rb_search_dic3);
        rb_search_dic4 = (RadioButton) findViewById(R.id.rb_search_dic4);
        rb_search_dic5 = (RadioButton) findViewById(R.id.rb_search_dic5);
        rb_search_dic6 = (RadioButton) findViewById(R.id.rb_search_dic6);

        // Maps the incoming tab code to the server code and label: '0'→'4', '1'→'1', '2'→'3',
        // '3'→'2'. Any other value keeps the initial TYPE '4' and typeName '书家' and checks no
        // radio.
        if (type.equals("0")) {
            TYPE = "4";
            rb_search1.setChecked(true);
            typeName="书家";
        } else if (type.equals("1")) {
            TYPE = "1";
            rb_search2.setChecked(true);
            typeName="书帖";
        } else if (type.equals("2")) {
            TYPE = "3";
            rb_search3.setChecked(true);
            typeName="字典";
        } else if (type.equals("3")) {
            TYPE = "2";
            rb_search4.setChecked(true);
            typeName="合辑";
        }

        // event wires the keyboard search action, and onItemClick wires the hot, result and
        // dictionary-history grids.
        event();
        onItemClick();
    }

    /**
     * Chooses between history and hot content for the current tab. It reloads from preferences,
     * points historyList at the tab's list, and fills either the flow layout on non-dictionary
     * tabs or gv_dic_history on the dictionary tab (type '2'). With no history it calls getHot and
     * shows the hot grid instead. The result grid is hidden in every case, so calling this returns
     * the screen from results to the start view.
     */
    private void setHistory() {
        setHistoryData();
        if (type.equals("0")) {
            historyList = historyListSJ;
        } else if (type.equals("1")) {
            historyList = historyListST;
        } else if (type.equals("2")) {
            historyList = historyListZD;
        } else if (type.equals("3")) {
            historyList = historyListHJ;
        }

        if (historyList.size() > 0) {
            if (!type.equals("2")) {
                // clearViews drops the chips of a previous tab before the new adapter is set.
                afl_cotent.clearViews();
                afl_cotent.setAdapter(new FlowAdapter(historyList) {
                    @Override
                    public View getView(int pos) {
                        View view = mInflater.inflate(R.layout.flow_text, null);
                        TextView txt_flow = (TextView) view.findViewById(R.id.txt_flow);
                        // The adapter reads through the historyList field when it builds each
                        // chip, so it shows whichever list the field points to at that time.
                        txt_flow.setText(historyList.get(pos));
                        return view;
                    }
                });
//条目点击事件
                afl_cotent.setOnItemClickListener(new AutoFlowLayout.OnItemClickListener() {
                    @Override
                    public void onItemClick(int pos, View clickView) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

                        // Tapping a chip fills the field and reruns that search; getSearch finds
                        // the keyword already present and does not add it again.
                        et_search.setText(historyList.get(pos));
                        getSearch(historyList.get(pos));
                    }
                });
//条目的长按点击事件
                afl_cotent.setOnLongItemClickListener(new AutoFlowLayout.OnLongItemClickListener() {
                    @Override
                    public void onLongItemClick(int pos, View clickView) {
                        // A long press only shows a toast with the chip text; the history is not
                        // changed.
                        ToastBox.setMessage(context, historyList.get(pos) + " long click");
                    }
                });
            } else {
                // Dictionary history uses its own grid adapter, and clicks on that grid are
                // handled in onItemClick.
                SearchDicHistoryAdapter adapter = new SearchDicHistoryAdapter(context, historyList);
                gv_dic_history.setAdapter(adapter);
            }

        }

        gv_search.setVisibility(View.GONE);

        if (historyList.size() > 0) {
            txt_search.setText("搜索历史");
            if (!type.equals("2")) {
                gv_searchhot.setVisibility(View.GONE);
                gv_dic_history.setVisibility(View.GONE);
                afl_cotent.setVisibility(View.VISIBLE);
            } else {
                gv_searchhot.setVisibility(View.GONE);
                gv_dic_history.setVisibility(View.VISIBLE);
                afl_cotent.setVisibility(View.GONE);
            }
        } else {
            // getHot is asynchronous: the hot grid is made visible now and is filled when the
            // response arrives.
            getHot(typeName);
            txt_search.setText("热门推荐");
            gv_searchhot.setVisibility(View.VISIBLE);
            afl_cotent.setVisibility(View.GONE);
            gv_dic_history.setVisibility(View.GONE);
        }
    }

    /**
     * 热推荐、搜索结果及字典历史列表点击事件
     */
    private void onItemClick() {
        // Hot items are read from list, and TYPE picks the destination and which keys become
        // extras. For TYPE '3' the position is stored and toWork opens the dictionary page; it
        // reads list because getHot has set hotSearch to 'hot'.
        gv_searchhot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (TYPE.equals("4")) {
                    IntentClass.mainintent(context, CalligrapherActivity.class);
                    Intent intent = new Intent(context, CalligrapherActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("cgerId", list.get(position).get("GOODS_CODE"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (TYPE.equals("1")) {
                    IntentClass.mainintent(context, SectionActivity.class);
                    Intent intent = new Intent(context, SectionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("WORKS_ID", list.get(position).get("GOODS_CODE"));
                    bundle.putString("WORKS_NAME", list.get(position).get("GOODS_NAME"));
                    bundle.putString("CGER_NAME", list.get(position).get("CGER_NAME"));
                    bundle.putString("whichPage", "section");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (TYPE.equals("3")) {
                    // select_zd must be set before toWork, which reads the entry at that index.
                    select_zd = position;
                    toWork();
                } else if (TYPE.equals("2")) {
                    IntentClass.mainintent(context, CollectionActivity.class);
                    Intent intent = new Intent(context, CollectionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("GOODS_CODE", list.get(position).get("GOODS_CODE"));
                    bundle.putString("GOODS_NAME", list.get(position).get("GOODS_NAME"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // Uses the same routing as the hot grid but over searchList, whose keys differ. For TYPE
        // '4' GOODS_CODE holds CGER_ID, and for TYPE '1' the author name is stored under
        // BOTTOM_NAME, so CGER_NAME is read from that key.
        gv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (TYPE.equals("4")) {
                    IntentClass.mainintent(context, CalligrapherActivity.class);
                    Intent intent = new Intent(context, CalligrapherActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("cgerId", searchList.get(position).get("GOODS_CODE"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (TYPE.equals("1")) {
                    IntentClass.mainintent(context, SectionActivity.class);
                    Intent intent = new Intent(context, SectionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("WORKS_ID", searchList.get(position).get("GOODS_CODE"));
                    bundle.putString("WORKS_NAME", searchList.get(position).get("GOODS_NAME"));
                    bundle.putString("CGER_NAME", searchList.get(position).get("BOTTOM_NAME"));
                    bundle.putString("whichPage", "section");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (TYPE.equals("3")) {
                    select_zd = position;
                    toWork();
                } else if (TYPE.equals("2")) {
                    IntentClass.mainintent(context, CollectionActivity.class);
                    Intent intent = new Intent(context, CollectionActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("GOODS_CODE", searchList.get(position).get("GOODS_CODE"));
                    bundle.putString("GOODS_NAME", searchList.get(position).get("GOODS_NAME"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // setDicCheck runs first so that the script radio and cgyTypeId match the saved search_dic
        // before the request is built; the tapped history word is then searched and put in the
        // field.
        gv_dic_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setDicCheck();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

                getSearch(historyList.get(position));
                et_search.setText(historyList.get(position));
            }
        });
    }

    /**
     * 跳转到字典详情
     */
    private void toWork() {
        // Builds the DictionaryActivity extras from the entry at select_zd. When hotSearch is
        // 'hot' it reads list, adds the whole list as text under listDic, and sets dicArray to
        // 'dichot'. Otherwise it reads searchList, takes TYPE and CGER_NAME from the item's own
        // TYPE and BOTTOM_NAME, leaves listDic empty, and sets dicArray to 'dicsearch'. select_zd
        // must be a valid index into the list that is chosen.
        IntentClass.mainintent(context, DictionaryActivity.class);
        Intent intent = new Intent(context, DictionaryActivity.class);
        Bundle bundle = new Bundle();
        if (hotSearch.equals("hot")) {
            bundle.putString("GOODS_CODE", list.get(select_zd).get("GOODS_CODE"));
            bundle.putString("GOODS_NAME", list.get(select_zd).get("GOODS_NAME"));
            bundle.putString("CGER_NAME", list.get(select_zd).get("CGER_NAME"));
            bundle.putString("CAMP_ID", list.get(select_zd).get("COVER"));
            bundle.putString("COVER", list.get(select_zd).get("COVER"));
            bundle.putString("TEXT", list.get(select_zd).get("TEXT"));
            bundle.putString("WORKS_ID", list.get(select_zd).get("WORKS_ID"));
            bundle.putString("CGY_TYPE_NAME", list.get(select_zd).get("CGY_TYPE_NAME"));
            bundle.putString("PAY_TYPE", list.get(select_zd).get("PAY_TYPE"));
            bundle.putString("TYPE", "3");
            bundle.putString("RECOM_CONTENT_SCLASS_N", "");
            bundle.putString("collect", collect_zd);
            bundle.putString("witchPager", "");
            bundle.putInt("selectedNum", select_zd);
            bundle.putString("listDic", list.toString());

            bundle.putString("PHONETIC", list.get(select_zd).get("PHONETIC"));
            bundle.putString("WEXPLAIN", list.get(select_zd).get("WEXPLAIN"));
            bundle.putString("MINX_COORDINATE", list.get(select_zd).get("MINX_COORDINATE"));
            bundle.putString("MINY_COORDINATE", list.get(select_zd).get("MINY_COORDINATE"));
            bundle.putString("MAXX_COORDINATE", list.get(select_zd).get("MAXX_COORDINATE"));
            bundle.putString("MAXY_COORDINATE", list.get(select_zd).get("MAXY_COORDINATE"));
            bundle.putString("dicArray", "dichot");
        } else {
            bundle.putString("GOODS_CODE", searchList.get(select_zd).get("GOODS_CODE"));
            bundle.putString("GOODS_NAME", searchList.get(select_zd).get("GOODS_NAME"));
            bundle.putString("CGER_NAME", searchList.get(select_zd).get("BOTTOM_NAME"));
            bundle.putString("CAMP_ID", searchList.get(select_zd).get("COVER"));
            bundle.putString("COVER", searchList.get(select_zd).get("COVER"));
            bundle.putString("TEXT", searchList.get(select_zd).get("TEXT"));
            bundle.putString("CGY_TYPE_NAME", searchList.get(select_zd).get("CGY_TYPE_NAME"));
            bundle.putString("PAY_TYPE", searchList.get(select_zd).get("PAY_TYPE"));
            bundle.putString("TYPE", searchList.get(select_zd).get("TYPE"));
            bundle.putString("WORKS_ID", searchList.get(select_zd).get("WORKS_ID"));
            bundle.putString("RECOM_CONTENT_SCLASS_N", "");
            bundle.putString("collect", collect_zd);
            bundle.putString("witchPager", "");
            bundle.putInt("selectedNum", select_zd);
            bundle.putString("listDic", "");

            bundle.putString("PHONETIC", searchList.get(select_zd).get("PHONETIC"));
            bundle.putString("WEXPLAIN", searchList.get(select_zd).get("WEXPLAIN"));
            bundle.putString("MINX_COORDINATE", searchList.get(select_zd).get("MINX_COORDINATE"));
            bundle.putString("MINY_COORDINATE", searchList.get(select_zd).get("MINY_COORDINATE"));
            bundle.putString("MAXX_COORDINATE", searchList.get(select_zd).get("MAXX_COORDINATE"));
            bundle.putString("MAXY_COORDINATE", searchList.get(select_zd).get("MAXY_COORDINATE"));
            bundle.putString("dicArray", "dicsearch");
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Handles the keyboard search action. An empty field shows a prompt and consumes the event;
     * otherwise the text is searched and the keyboard hidden, and returning false lets the
     * editor's default handling go on. Any other action also returns false.
     */
    private void event() {
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = v.getText().toString();
                    if (search.length() <= 0) {
                        ToastBox.setMessage(context, "请输入需要搜索的内容");
                        return true;
                    }
                    getSearch(search);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Back hides the keyboard before finishing so it does not stay up over the previous screen.
     * Clean only empties the field, and the text watcher then hides the clean button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

                IntentClass.closeintent(context, SearchActivity.class);
                finish();
                break;
            case R.id.btn_clean:
                et_search.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the tab group and the script group. Tab buttons clear the field, set type, TYPE,
     * typeName and cgyTypeId, show the script row only on the dictionary tab, and call setHistory.
     * Script buttons store their index in search_dic and in preferences, then either rerun the
     * current text with the new filter or refresh the history.
     */
    @Override
    public void onCheckedChanged(XRadioGroup group, int checkedId) {
        //获取键盘管理器
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et_search, 0);
        switch (checkedId) {
            case R.id.rb_search1:
                et_search.setText("");
                isFirstDic = true;
                TYPE = "4";
                type = "0";
                cgyTypeId = "";
                typeName = "书家";
                et_search.setHint("请输入书家");
                et_search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
                ll_search_dictype.setVisibility(View.GONE);
                setHistory();
                break;
            case R.id.rb_search2:
                et_search.setText("");
                isFirstDic = true;
                TYPE = "1";
                type = "1";
                cgyTypeId = "";
                typeName = "作品";
                et_search.setHint("请输入书帖");
                et_search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
                ll_search_dictype.setVisibility(View.GONE);
                setHistory();
                break;
            case R.id.rb_search3:
                et_search.setText("");

                TYPE = "3";
                type = "2";
                // The dictionary tab starts with the all-scripts filter; the saved script choice
                // is not applied here, only through setDicCheck.
                cgyTypeId = "ALL";
                typeName = "字典";
                et_search.setHint("请输入文字");
                et_search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});

                ll_search_dictype.setVisibility(View.VISIBLE);
                setHistory();
                break;
            case R.id.rb_search4:
                et_search.setText("");
                isFirstDic = true;
                TYPE = "2";
                type = "3";
                cgyTypeId = "";
                typeName = "合集";
                et_search.setHint("请输入合辑");
                et_search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
                ll_search_dictype.setVisibility(View.GONE);
                setHistory();
                break;
            // All-scripts needs no lookup in listType, so cgyTypeId is set to 'ALL' directly; the
            // other script buttons go through getDic to find their id.
            case R.id.rb_search_dic1://全部书体
                search_dic = "0";
                cgyTypeId = "ALL";

                if (et_search.getText().toString() != null && et_search.getText().toString().length() > 0) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

                    getSearch(et_search.getText().toString());
                } else {
                    setHistory();
                }
                // The choice is saved so that setDicCheck restores this button on a later visit.
                Preference.SetPreference(context, "search_dic", "0");
                break;
            case R.id.rb_search_dic2:
                search_dic = "1";
                getDic("篆书", et_search.getText().toString());
                Preference.SetPreference(context, "search_dic", "1");
                break;
            case R.id.rb_search_dic3:
                search_dic = "2";
                getDic("隶书", et_search.getText().toString());
                Preference.SetPreference(context, "search_dic", "2");
                break;
            case R.id.rb_search_dic4:
                search_dic = "3";
                getDic("楷书", et_search.getText().toString());
                Preference.SetPreference(context, "search_dic", "3");
                break;
            case R.id.rb_search_dic5:
                search_dic = "4";
                getDic("行书", et_search.getText().toString());
                Preference.SetPreference(context, "search_dic", "4");
                break;
            case R.id.rb_search_dic6:
                search_dic = "5";
                getDic("草书", et_search.getText().toString());
                Preference.SetPreference(context, "search_dic", "5");
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the script name in listType, sets cgyTypeId to its id, then searches the given
     * text, or refreshes history if the text is null or empty. If listType has no entry with that
     * name, for example before getWorkTypes has answered, nothing is set or loaded. If two entries
     * share the name, the search runs once for each.
     */
    private void getDic(String dicType, String keywords) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);

        for (int i = 0; i < listType.size(); i++) {
            if (listType.get(i).get("CGY_TYPE_NAME").equals(dicType)) {
                cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                if (keywords != null && keywords.length() > 0) {
                    getSearch(keywords);
                } else {
                    setHistory();
                }
            }
        }
    }

    /**
     * Asks the server about the searchList entry at select_zd, signing with the timestamp followed
     * by its GOODS_CODE. On rspcode '0000' the rspcoll value becomes collect_zd and toWork opens
     * the dictionary page with it. A failure or any other code does nothing.
     */
    private void getIsLook() {
        long currentTimeMillis = new Date().getTime();
        String time = String.valueOf(currentTimeMillis);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", time);
            jsonObject.put("sign", time + searchList.get(select_zd).get("GOODS_CODE"));
            jsonObject.put("userId", userid);
            jsonObject.put("collectId", searchList.get(select_zd).get("GOODS_CODE"));
            jsonObject.put("type", "3");
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The whole JSON body is passed through DESUtil.encrypt and sent as the single form field
        // 'json'; every other request in this class is built the same way.
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String rspcode = object.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            String rspscan = object.optString("rspscan");
                            String rspcoll = object.optString("rspcoll");
                            collect_zd = rspcoll;
                            toWork();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the script list at startup. On success it appends each CGY_TYPE_ID and CGY_TYPE_NAME
     * pair to listType. An empty response shows two failure toasts and a parse error shows one.
     * onFailure does nothing, so listType then stays empty and later lookups in getDic find
     * nothing.
     */
    private void getWorkTypes() {
        long currentTimeMillis = new Date().getTime();
        String time = String.valueOf(currentTimeMillis);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", time);
            jsonObject.put("sign", time + userid);
            jsonObject.put("userId", userid);
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getWorkTypes, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String rspcode = object.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            JSONArray array = object.optJSONArray("rspdesc");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject ob = array.optJSONObject(i);
                                String CGY_TYPE_ID = ob.optString("CGY_TYPE_ID");
                                String CGY_TYPE_NAME = ob.optString("CGY_TYPE_NAME");


                                Map<String, String> map = new HashMap<String, String>();
                                map.put("CGY_TYPE_ID", CGY_TYPE_ID);
                                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                listType.add(map);
                            }
                            // setDicCheck runs before setHistory so that cgyTypeId already holds
                            // the restored script when setHistory may start a hot request, which
                            // sends cgyTypeId.
                            setDicCheck();
                            setHistory();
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

    /**
     * Restores the script radio and cgyTypeId from search_dic. '0', an unknown value, or an empty
     * listType selects all-scripts with 'ALL'. '1' to '5' check their button and scan listType for
     * the matching name; for example search_dic '3' checks rb_search_dic4 and takes the id of the
     * entry named '楷书'. With no name match cgyTypeId keeps its earlier value, and with several
     * matches the last one wins.
     */
    private void setDicCheck() {
        if (listType.size() > 0) {
            if (search_dic.equals("0")) {
                rb_search_dic1.setChecked(true);
                cgyTypeId = "ALL";
            } else if (search_dic.equals("1")) {
                rb_search_dic2.setChecked(true);
                for (int i = 0; i < listType.size(); i++) {
                    if (listType.get(i).get("CGY_TYPE_NAME").equals("篆书")) {
                        cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                    }
                }
            } else if (search_dic.equals("2")) {
                rb_search_dic3.setChecked(true);
                for (int i = 0; i < listType.size(); i++) {
                    if (listType.get(i).get("CGY_TYPE_NAME").equals("隶书")) {
                        cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                    }
                }
            } else if (search_dic.equals("3")) {
                rb_search_dic4.setChecked(true);
                for (int i = 0; i < listType.size(); i++) {
                    if (listType.get(i).get("CGY_TYPE_NAME").equals("楷书")) {
                        cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                    }
                }
            } else if (search_dic.equals("4")) {
                rb_search_dic5.setChecked(true);
                for (int i = 0; i < listType.size(); i++) {
                    if (listType.get(i).get("CGY_TYPE_NAME").equals("行书")) {
                        cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                    }
                }
            } else if (search_dic.equals("5")) {
                rb_search_dic6.setChecked(true);
                for (int i = 0; i < listType.size(); i++) {
                    if (listType.get(i).get("CGY_TYPE_NAME").equals("草书")) {
                        cgyTypeId = listType.get(i).get("CGY_TYPE_ID");
                    }
                }
            } else {
                rb_search_dic1.setChecked(true);
                cgyTypeId = "ALL";
            }
        } else {
            rb_search_dic1.setChecked(true);
            cgyTypeId = "ALL";
        }
    }

    /**
     * 热推荐数据
     */
    private void getHot(String typeText) {
        // Clearing and notifying first removes the previous tab's items at once. hotSearch is set
        // to 'hot' so toWork reads list for clicks on this grid.
        list.clear();
        adapter.notifyDataSetChanged();

        hotSearch = "hot";
        long currentTimeMillis = new Date().getTime();
        String time = String.valueOf(currentTimeMillis);
        JSONObject jsonObject = new JSONObject();
        try {
            String position = new String("搜索".getBytes("UTF-8"), "UTF-8");
            String sclass = new String(typeText.getBytes("UTF-8"), "UTF-8");

            jsonObject.put("t", time);
            // The sign is the timestamp, user id, position and sclass joined with no separators.
            jsonObject.put("sign", time + userid + position + sclass);
            jsonObject.put("userId", userid);
            jsonObject.put("position", position);
            jsonObject.put("sclass", sclass);
            jsonObject.put("cgyTypeId", cgyTypeId);
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.recommendList, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                // The list is cleared again when the response arrives, so each response replaces
                // the list instead of appending to the result of an earlier call.
                list.clear();
                adapter.notifyDataSetChanged();
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String rspcode = object.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            JSONArray array = object.optJSONArray("rspdesc");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject ob = array.optJSONObject(i);
                                String GOODS_CODE = ob.optString("GOODS_CODE");
                                String GOODS_NAME = ob.optString("GOODS_NAME");
                                String WORKS_NAME = ob.optString("WORKS_NAME");
                                String CGER_NAME = "";
                                // The author name is left blank on the calligrapher tab, TYPE '4'.
                                if (!TYPE.equals("4")) {
                                    CGER_NAME = ob.optString("CGER_NAME");
                                }
                                String NUM = ob.optString("NUM");
                                String COVER = ob.optString("COVER");
                                String TEXT = ob.optString("TEXT");
                                String RECOM_CONTENT_BCLASS = ob.optString("RECOM_CONTENT_BCLASS");
                                String RECOM_CONTENT_SCLASS_N = ob.optString("RECOM_CONTENT_SCLASS_N");
                                String RECOM_CONTENT_SCLASS = ob.optString("RECOM_CONTENT_SCLASS");
                                String PAY_TYPE = ob.optString("PAY_TYPE");

                                String CGY_TYPE_NAME = "";
                                String WORKS_ID = "";
                                String PHONETIC = "";
                                String WEXPLAIN = "";
                                String MINX_COORDINATE = "";
                                String MINY_COORDINATE = "";
                                String MAXX_COORDINATE = "";
                                String MAXY_COORDINATE = "";

                                // Only dictionary items fill the extra fields. WORKS_ID is the
                                // part of GOODS_CODE before the first '_DD', so 'W12_DD3' gives
                                // 'W12', and a code without '_DD' is kept whole. Other tabs store
                                // empty strings under these keys so every map has the same keys.
                                if (TYPE.equals("3")) {
                                    hotArr = array;
                                    WORKS_ID = GOODS_CODE.split("_DD")[0];
                                    CGY_TYPE_NAME = ob.optString("CGY_TYPE_NAME");
                                    PHONETIC = ob.optString("PHONETIC");
                                    WEXPLAIN = ob.optString("WEXPLAIN");
                                    MINX_COORDINATE = ob.optString("MINX_COORDINATE");
                                    MINY_COORDINATE = ob.optString("MINY_COORDINATE");
                                    MAXX_COORDINATE = ob.optString("MAXX_COORDINATE");
                                    MAXY_COORDINATE = ob.optString("MAXY_COORDINATE");
                                }

                                Map<String, String> map = new HashMap<>();
                                map.put("GOODS_CODE", GOODS_CODE);
                                map.put("GOODS_NAME", GOODS_NAME);
                                map.put("WORKS_NAME", WORKS_NAME);
                                map.put("CGER_NAME", CGER_NAME);
                                map.put("COVER", COVER);
                                map.put("TEXT", TEXT);
                                map.put("NUM", NUM);
                                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                map.put("WORKS_ID", WORKS_ID);
                                map.put("RECOM_CONTENT_BCLASS", RECOM_CONTENT_BCLASS);
                                map.put("RECOM_CONTENT_SCLASS_N", RECOM_CONTENT_SCLASS_N);
                                map.put("RECOM_CONTENT_SCLASS", RECOM_CONTENT_SCLASS);
                                map.put("PAY_TYPE", PAY_TYPE);

                                map.put("PHONETIC", PHONETIC);
                                map.put("WEXPLAIN", WEXPLAIN);
                                map.put("MINX_COORDINATE", MINX_COORDINATE);
                                map.put("MINY_COORDINATE", MINY_COORDINATE);
                                map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                                map.put("MAXY_COORDINATE", MAXY_COORDINATE);

                                list.add(map);
                            }
                            // A new adapter is built over list with the current TYPE instead of
                            // notifying the old one, because the adapter takes TYPE in its
                            // constructor and the old one may hold the code of an earlier tab.
                            adapter = new SearchHotAdapter(context, list, TYPE);
                            gv_searchhot.setAdapter(adapter);
                        } else {
                            // On a non-success code the empty-data toast appears only when there
                            // is no history; otherwise the history view is shown instead.
                            if (historyList == null || historyList.size() <= 0) {
                                ToastBox.nullData(context, "热门");
                            } else {
                                setHistory();
                            }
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
     * 搜索内容数据
     */
    private void getSearch(String keywords) {
        // Records the keyword in the current tab's history, then posts it to the search endpoint.
        // On the dictionary tab only the first char is kept, so 'ab' becomes 'a', and that single
        // char is what is stored and sent.
        if (type.equals("0")) {
            historyList = historyListSJ;
        } else if (type.equals("1")) {
            historyList = historyListST;
        } else if (type.equals("2")) {
            historyList = historyListZD;
            if (keywords.length() > 1) {
                keywords = keywords.substring(0, 1);
            }
        } else if (type.equals("3")) {
            historyList = historyListHJ;
        }

        // New keywords go to the front, and an existing one is neither moved nor duplicated. For
        // example, history ['b','c'] becomes ['a','b','c'] after 'a', and stays unchanged after
        // 'c'.
        boolean isHave = false;
        if (historyList.size() > 0) {
            for (int i = 0; i < historyList.size(); i++) {
                if (keywords.equals(historyList.get(i))) {
                    isHave = true;
                }
            }
        }

        if (!isHave) {
            historyList.add(0, keywords);

            // The list is saved as a JSON array, which setHistoryData reads back through JSONArray.
            if (type.equals("0")) {
                Preference.SetPreference(context, "historyLists_SJ", new JSONArray(historyList).toString());
            } else if (type.equals("1")) {
                Preference.SetPreference(context, "historyLists_ST", new JSONArray(historyList).toString());
            } else if (type.equals("2")) {
                Preference.SetPreference(context, "historyLists_ZD", new JSONArray(historyList).toString());
            } else if (type.equals("3")) {
                Preference.SetPreference(context, "historyLists_HJ", new JSONArray(historyList).toString());
            }
        }

        // Old results are cleared before the request so the grid does not show them while loading.
        // hotSearch 'search' makes toWork read searchList.
        searchList.clear();
        searchAdapter.notifyDataSetChanged();

        hotSearch = "search";

        // The dictionary history grid is rebuilt now so the new word is already in it when
        // setHistory next shows that grid.
        if (type.equals("2")) {
            SearchDicHistoryAdapter adapter = new SearchDicHistoryAdapter(context, historyList);
            gv_dic_history.setAdapter(adapter);
        }

        loading.ChangeDlgMsg("正在查询，请稍等。。。");
        loading.show();
        long currentTimeMillis = new Date().getTime();
        String time = String.valueOf(currentTimeMillis);
        JSONObject jsonObject = new JSONObject();
        try {
            String words = new String(keywords.getBytes("UTF-8"), "UTF-8");

            jsonObject.put("t", time);
            // The sign is the timestamp, user id and search word joined with no separators.
            jsonObject.put("sign", time + userid + words);
            jsonObject.put("userId", userid);
            jsonObject.put("type", TYPE);
            jsonObject.put("words", words);
            jsonObject.put("cgyTypeId", cgyTypeId);
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.homeSearch, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
                setHistory();
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        String rspcode = object.optString("rspcode");
                        if (rspcode.equals("0000")) {
                            searchArray = object.optJSONArray("rspdesc");
                            // Only the first 20 entries are shown now, or all of them if the
                            // result is shorter; onPullUpToRefresh adds the rest in steps of 20,
                            // starting at upNum.
                            if (searchArray.length() >= 20) {
                                upNum = 20;
                            } else {
                                upNum = searchArray.length();
                            }
                            for (int i = 0; i < upNum; i++) {
                                JSONObject ob = searchArray.optJSONObject(i);
                                if (TYPE.equals("1")) {
                                    String GOODS_CODE = ob.optString("GOODS_CODE");
                                    String GOODS_NAME = ob.optString("GOODS_NAME");
                                    String CGER_ID = ob.optString("CGER_ID");
                                    String BOTTOM_NAME = ob.optString("CGER_NAME");
                                    String COVER = ob.optString("COVER");
                                    String PAY_TYPE = ob.optString("PAY_TYPE");
                                    String NUM = ob.optString("NUM");

                                    Map<String, String> map = new HashMap<>();
                                    map.put("GOODS_CODE", GOODS_CODE);
                                    map.put("GOODS_NAME", GOODS_NAME);
                                    map.put("CGER_ID", CGER_ID);
                                    map.put("BOTTOM_NAME", BOTTOM_NAME);
                                    map.put("COVER", COVER);
                                    map.put("PAY_TYPE", PAY_TYPE);
                                    map.put("NUM", NUM);
                                    map.put("TYPE", TYPE);
                                    searchList.add(map);
                                } else if (TYPE.equals("4")) {
                                    String CGER_ID = ob.optString("CGER_ID");
                                    String CGER_NAME = ob.optString("CGER_NAME");
                                    String DYNASTY_NAME = ob.optString("DYNASTY_NAME");
                                    String COVER = ob.optString("COVER");

                                    Map<String, String> map = new HashMap<>();
                                    map.put("GOODS_CODE", CGER_ID);
                                    map.put("GOODS_NAME", CGER_NAME);
                                    map.put("BOTTOM_NAME", DYNASTY_NAME);
                                    map.put("COVER", COVER);
                                    map.put("TYPE", TYPE);
                                    searchList.add(map);
                                } else if (TYPE.equals("3")) {
                                    // For dictionary results the whole array is also kept in the
                                    // static searchArr.
                                    searchArr = searchArray;
                                    String GOODS_CODE = ob.optString("GOODS_CODE");
                                    String GOODS_NAME = ob.optString("GOODS_NAME");
                                    String CGER_ID = ob.optString("CGER_ID");
                                    String BOTTOM_NAME = ob.optString("CGER_NAME");
                                    String COVER = ob.optString("COVER");
                                    String TEXT_ID = ob.optString("TEXT_ID");
                                    String TEXT_CUT_ID = ob.optString("TEXT_CUT_ID");
                                    String TEXT = ob.optString("TEXT");
                                    String CGY_TYPE_NAME = ob.optString("CGY_TYPE_NAME");
                                    String PAY_TYPE = ob.optString("PAY_TYPE");
                                    // This local TYPE shadows the field inside the branch, so the
                                    // map's TYPE is the item's own value from the response. The
                                    // field is not changed and still drives the branch choice for
                                    // the next item.
                                    String TYPE = ob.optString("TYPE");

                                    String WORKS_ID = GOODS_CODE.split("_DD")[0];
                                    String PHONETIC = ob.optString("PHONETIC");
                                    String WEXPLAIN = ob.optString("WEXPLAIN");
                                    String MINX_COORDINATE = ob.optString("MINX_COORDINATE");
                                    String MINY_COORDINATE = ob.optString("MINY_COORDINATE");
                                    String MAXX_COORDINATE = ob.optString("MAXX_COORDINATE");
                                    String MAXY_COORDINATE = ob.optString("MAXY_COORDINATE");

                                    Map<String, String> map = new HashMap<>();
                                    map.put("GOODS_CODE", GOODS_CODE);
                                    map.put("WORKS_ID", WORKS_ID);
                                    map.put("GOODS_NAME", GOODS_NAME);
                                    map.put("CGER_ID", CGER_ID);
                                    map.put("BOTTOM_NAME", BOTTOM_NAME);
                                    map.put("COVER", COVER);
                                    map.put("TEXT_ID", TEXT_ID);
                                    map.put("TEXT_CUT_ID", TEXT_CUT_ID);
                                    map.put("TEXT", TEXT);
                                    map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                    map.put("PAY_TYPE", PAY_TYPE);
                                    map.put("TYPE", TYPE);

                                    map.put("PHONETIC", PHONETIC);
                                    map.put("WEXPLAIN", WEXPLAIN);
                                    map.put("MINX_COORDINATE", MINX_COORDINATE);
                                    map.put("MINY_COORDINATE", MINY_COORDINATE);
                                    map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                                    map.put("MAXY_COORDINATE", MAXY_COORDINATE);

                                    searchList.add(map);
                                } else if (TYPE.equals("2")) {
                                    String GOODS_CODE = ob.optString("GOODS_CODE");
                                    String GOODS_NAME = ob.optString("GOODS_NAME");
                                    String CGER_ID = ob.optString("CGER_ID");
                                    String BOTTOM_NAME = ob.optString("CGER_NAME");
                                    String COVER = ob.optString("COVER");
                                    String PAY_TYPE = ob.optString("PAY_TYPE");
                                    String NUM = ob.optString("NUM");
                                    String TYPE = ob.optString("TYPE");

                                    Map<String, String> map = new HashMap<>();
                                    map.put("GOODS_CODE", GOODS_CODE);
                                    map.put("GOODS_NAME", GOODS_NAME);
                                    map.put("CGER_ID", CGER_ID);
                                    map.put("BOTTOM_NAME", BOTTOM_NAME);
                                    map.put("COVER", COVER);
                                    map.put("PAY_TYPE", PAY_TYPE);
                                    map.put("NUM", NUM);
                                    map.put("TYPE", TYPE);
                                    searchList.add(map);
                                }
                            }

                            txt_search.setText("搜索结果");
                            gv_search.setVisibility(View.VISIBLE);
                            gv_searchhot.setVisibility(View.GONE);
                            afl_cotent.setVisibility(View.GONE);
                            gv_dic_history.setVisibility(View.GONE);
                            // A fresh SearchAdapter replaces the one built in onCreate;
                            // onPullUpToRefresh later notifies this new adapter after appending to
                            // searchList.
                            searchAdapter = new SearchAdapter(context, searchList);
                            gv_search.setAdapter(searchAdapter);
                        } else {
                            // A non-success code shows a toast and returns to the start view
                            // through setHistory.
                            ToastBox.nullData(context, "");
                            setHistory();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                        setHistory();
                    }
                } else {
                    // An empty body only shows a toast; searchList has already been cleared and
                    // the grids keep their current visibility.
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * 上拉加载
     */
    public void onPullUpToRefresh() {
        // Appends the next slice of searchArray to searchList. For 45 results: after the first
        // page upNum is 20, and the next call adds items 20 to 39 and sets upNum to 40. The call
        // after that finds 40 + 20 > 45, trims the step to 5 and reaches 45, and any later call
        // finds upNum equal to the length and shows the end toast. Items are mapped per TYPE with
        // the same keys getSearch uses.
        if (upNum != searchArray.length()) {
            int upDataNum = 20;
            if (upNum + upDataNum > searchArray.length()) {
                upDataNum = searchArray.length() - upNum;//最后一次加载数据
            }
            for (int i = upNum; i < upNum + upDataNum; i++) {
                JSONObject ob = searchArray.optJSONObject(i);
                if (TYPE.equals("1")) {
                    String GOODS_CODE = ob.optString("GOODS_CODE");
                    String GOODS_NAME = ob.optString("GOODS_NAME");
                    String CGER_ID = ob.optString("CGER_ID");
                    String BOTTOM_NAME = ob.optString("CGER_NAME");
                    String COVER = ob.optString("COVER");
                    String PAY_TYPE = ob.optString("PAY_TYPE");
                    String NUM = ob.optString("NUM");

                    Map<String, String> map = new HashMap<>();
                    map.put("GOODS_CODE", GOODS_CODE);
                    map.put("GOODS_NAME", GOODS_NAME);
                    map.put("CGER_ID", CGER_ID);
                    map.put("BOTTOM_NAME", BOTTOM_NAME);
                    map.put("COVER", COVER);
                    map.put("PAY_TYPE", PAY_TYPE);
                    map.put("NUM", NUM);
                    map.put("TYPE", TYPE);
                    searchList.add(map);
                } else if (TYPE.equals("4")) {
                    String CGER_ID = ob.optString("CGER_ID");
                    String CGER_NAME = ob.optString("CGER_NAME");
                    String DYNASTY_NAME = ob.optString("DYNASTY_NAME");
                    String COVER = ob.optString("COVER");

                    Map<String, String> map = new HashMap<>();
                    map.put("GOODS_CODE", CGER_ID);
                    map.put("GOODS_NAME", CGER_NAME);
                    map.put("BOTTOM_NAME", DYNASTY_NAME);
                    map.put("COVER", COVER);
                    map.put("TYPE", TYPE);
                    searchList.add(map);
                } else if (TYPE.equals("3")) {
                    String GOODS_CODE = ob.optString("GOODS_CODE");
                    String GOODS_NAME = ob.optString("GOODS_NAME");
                    String CGER_ID = ob.optString("CGER_ID");
                    String BOTTOM_NAME = ob.optString("CGER_NAME");
                    String COVER = ob.optString("COVER");
                    String TEXT_ID = ob.optString("TEXT_ID");
                    String TEXT_CUT_ID = ob.optString("TEXT_CUT_ID");
                    String TEXT = ob.optString("TEXT");
                    String CGY_TYPE_NAME = ob.optString("CGY_TYPE_NAME");
                    String PAY_TYPE = ob.optString("PAY_TYPE");
                    // As in getSearch, this local TYPE shadows the field, so the stored TYPE comes
                    // from the response item.
                    String TYPE = ob.optString("TYPE");

                    // WORKS_ID is the part of GOODS_CODE before the first '_DD', the same way the
                    // first page derives it.
                    String WORKS_ID = GOODS_CODE.split("_DD")[0];

                    String PHONETIC = ob.optString("PHONETIC");
                    String WEXPLAIN = ob.optString("WEXPLAIN");
                    String MINX_COORDINATE = ob.optString("MINX_COORDINATE");
                    String MINY_COORDINATE = ob.optString("MINY_COORDINATE");
                    String MAXX_COORDINATE = ob.optString("MAXX_COORDINATE");
                    String MAXY_COORDINATE = ob.optString("MAXY_COORDINATE");

                    Map<String, String> map = new HashMap<>();
                    map.put("GOODS_CODE", GOODS_CODE);
                    map.put("WORKS_ID", WORKS_ID);
                    map.put("GOODS_NAME", GOODS_NAME);
                    map.put("CGER_ID", CGER_ID);
                    map.put("BOTTOM_NAME", BOTTOM_NAME);
                    map.put("COVER", COVER);
                    map.put("TEXT_ID", TEXT_ID);
                    map.put("TEXT_CUT_ID", TEXT_CUT_ID);
                    map.put("TEXT", TEXT);
                    map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                    map.put("PAY_TYPE", PAY_TYPE);
                    map.put("TYPE", TYPE);

                    map.put("PHONETIC", PHONETIC);
                    map.put("WEXPLAIN", WEXPLAIN);
                    map.put("MINX_COORDINATE", MINX_COORDINATE);
                    map.put("MINY_COORDINATE", MINY_COORDINATE);
                    map.put("MAXX_COORDINATE", MAXX_COORDINATE);
                    map.put("MAXY_COORDINATE", MAXY_COORDINATE);

                    searchList.add(map);
                } else if (TYPE.equals("2")) {
                    String GOODS_CODE = ob.optString("GOODS_CODE");
                    String GOODS_NAME = ob.optString("GOODS_NAME");
                    String CGER_ID = ob.optString("CGER_ID");
                    String BOTTOM_NAME = ob.optString("CGER_NAME");
                    String COVER = ob.optString("COVER");
                    String PAY_TYPE = ob.optString("PAY_TYPE");
                    String NUM = ob.optString("NUM");
                    String TYPE = ob.optString("TYPE");

                    Map<String, String> map = new HashMap<>();
                    map.put("GOODS_CODE", GOODS_CODE);
                    map.put("GOODS_NAME", GOODS_NAME);
                    map.put("CGER_ID", CGER_ID);
                    map.put("BOTTOM_NAME", BOTTOM_NAME);
                    map.put("COVER", COVER);
                    map.put("PAY_TYPE", PAY_TYPE);
                    map.put("NUM", NUM);
                    map.put("TYPE", TYPE);
                    searchList.add(map);
                }
            }
            // upNum advances only after the loop, so the loop bounds use the starting offset of
            // this slice.
            upNum=upNum+upDataNum;
            searchAdapter.notifyDataSetChanged();
        } else {
            ToastBox.setMessage(context, "已经到底");
        }
    }
}
