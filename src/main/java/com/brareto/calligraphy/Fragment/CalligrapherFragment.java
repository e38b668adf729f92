/*
 * Shows calligraphers grouped by dynasty, fetched from the server in two stages. onCreateView
 * requests the dynasty list. When that succeeds, initList inflates one titled grid per dynasty and
 * sends one calligrapher request per dynasty, and each reply fills its own grid's adapter. Replies
 * are matched to grids by dynasty index, which also keys maplist and isHave and sets the view id
 * (index + 1000) that onItemClick uses to find the tapped grid. A reload panel replaces the
 * content when the dynasty request fails or returns nothing usable, and the reload button repeats
 * the whole fetch.
 */
package com.brareto.calligraphy.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CalligraphyListActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.adapter.CalligrapherAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.MyGridView;
import com.brareto.calligraphy.views.MyScrollView;
import com.brareto.calligraphy.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalligrapherFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private PinnedHeaderListView phlv_calligrapher;
    private MyScrollView sv_calligrapher;
    private Button btn_reload, btn_shutie;
    private LinearLayout ll_reload, ll_show, ll_calligrapher;
    Loading loading;
    /**
     * One map per dynasty, holding DYNASTY_CODE, DYNASTY_NAME and START_STOP_TIME, in server
     * order; its index is the dynasty index used by every other collection here.
     */
    List<Map<String, String>> list = new ArrayList<>();
    List<TextView> textViews = new ArrayList<>();
    /**
     * Grids in the same order as list, so myGridViews.get(i) is the grid for dynasty i.
     */
    List<MyGridView> myGridViews = new ArrayList<>();
    /**
     * Calligrapher rows per dynasty, keyed by the dynasty index as a string such as "0" or "1"; an
     * entry exists only after that dynasty's reply succeeds.
     */
    Map<String, List<Map<String, String>>> maplist = new HashMap<>();
    /**
     * One flag per dynasty: "no" is added when the dynasty is parsed and changed to "yes" once its
     * calligraphers arrive.
     */
    List<String> isHave = new ArrayList<>();
    String userid = "";
    /**
     * Raw calligrapher JSON for dynasty indexes 0 to 7, in that order; replies for higher indexes
     * are not kept here. Being static, these outlive the fragment and can be read by other
     * classes.
     */
    public static JSONArray arrayXQ, arrayLH, arrayWJ, arrayST, arraySD, arrayYD, arrayMD, arrayQD;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Created before getDynastyList runs, because that method shows it.
        loading = new Loading(getActivity(), "", false);
        // The stored user id goes into every request body and into the sign field.
        userid = Preference.GetPreference(getActivity(), "userId");
        View view = inflater.inflate(R.layout.fragment_calligrapher, container, false);
        initView(view);
        // Passing false means the loading dialog is shown and hidden around this request.
        getDynastyList(false);
        return view;
    }

    private void initView(View view) {
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        ll_show = (LinearLayout) view.findViewById(R.id.ll_show);
        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        btn_shutie = (Button) view.findViewById(R.id.btn_shutie);
        btn_shutie.setOnClickListener(this);
        ll_calligrapher = (LinearLayout) view.findViewById(R.id.ll_calligrapher);
        sv_calligrapher = (MyScrollView) view.findViewById(R.id.sv_calligrapher);
    }

    //获取朝代数据
    private void getDynastyList(final boolean isShow) {
        // With isShow true the request runs without the loading dialog; the callers shown here
        // always pass false.
        if (isShow == false) {
            loading.show();
        }
        // Cleared so that a reload does not append dynasties to the previous ones.
        list.clear();
        // The millisecond timestamp is sent as t and also prefixes sign; for example, t "1000"
        // with userid "42" gives sign "100042".
        String time = String.valueOf(new Date().getTime());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", time);
            jsonObject.put("sign", time + userid);
            jsonObject.put("userId", userid);
            jsonObject.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        // The whole JSON body is encrypted by DESUtil and sent as the single form field json.
        params.put("json", DESUtil.encrypt(getActivity(), jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.dynastyList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                if (isShow == false) {
                    loading.hide();
                }
                // A network failure swaps the content area for the reload panel.
                ll_reload.setVisibility(View.VISIBLE);
                ll_show.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                if (isShow == false) {
                    loading.hide();
                }
                // An empty body is handled like a failure. A reply whose rspcode is not "0000"
                // hides the dialog and leaves both panels as they were.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optString("rspcode").equals("0000")) {//请求数据成功
                            JSONArray arry = jsonObject.getJSONArray("rspdesc");
                            for (int i = 0; i < arry.length(); i++) {
                                JSONObject object = arry.optJSONObject(i);
                                String DYNASTY_CODE = object.optString("DYNASTY_CODE");
                                String DYNASTY_NAME = object.optString("DYNASTY_NAME");
                                String START_STOP_TIME = object.optString("START_STOP_TIME");
                                Map<String, String> map = new HashMap<>();
                                map.put("DYNASTY_CODE", DYNASTY_CODE);
                                map.put("DYNASTY_NAME", DYNASTY_NAME);
                                map.put("START_STOP_TIME", START_STOP_TIME);
                                list.add(map);
                                // Adds one slot per dynasty, so the later isHave.set(num, ...) has
                                // an entry for every index.
                                isHave.add("no");
                            }
                            // Runs only after all dynasties are parsed, because initList walks
                            // list by index.
                            initList();//处理完数据以后，加载grid项到ScrollView
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON also shows the reload panel.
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


    //每个朝代加载一个grid项到ScrollView，具体数据在实现setAdapter时
    private void initList() {
        for (int i = 0; i < list.size(); i++) {
            // Each dynasty gets its own inflated item_gvmore row, holding a title and a grid.
            View view = View.inflate(getActivity(), R.layout.item_gvmore, null);
            //朝代
            TextView txt_gauge_point = (TextView) view.findViewById(R.id.txt_gauge_point);
            txt_gauge_point.setText(list.get(i).get("DYNASTY_NAME"));
            textViews.add(txt_gauge_point);
            //书法家
            final MyGridView gvmore = (MyGridView) view.findViewById(R.id.gv_more);
            // The id encodes the dynasty index; for example, the third dynasty gets 1002, and
            // onItemClick subtracts 1000 to find it.
            gvmore.setId(i + 1000);
            gvmore.setOnItemClickListener(this);
            // The request is sent before the grid is added to myGridViews, so the reply handler
            // checks the list size before it uses the grid at num.
            getCalligrapher(i, list.get(i).get("DYNASTY_CODE"));
            myGridViews.add(gvmore);
            ll_calligrapher.addView(view);
        }
    }

    //获取书法家数据
    private void getCalligrapher(final int num, final String id) {
        // Same body as the dynasty request, plus dynastyId to choose which dynasty's calligraphers
        // come back.
        String time = String.valueOf(new Date().getTime());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", time);
            jsonObject.put("sign", time + userid);
            jsonObject.put("userId", userid);
            jsonObject.put("dynastyId", id);
            jsonObject.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("json", DESUtil.encrypt(getActivity(), jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.calligrapherList, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A failure of any single calligrapher request hides the dialog.
                loading.hide();
            }

            @Override
            public void onResponse(String response) {
                // Keyed on the last index, not on whichever reply arrives last, so earlier grids
                // may still be loading when the dialog closes.
                if (num == list.size() - 1) {//请求完最后一个接口时，停止加载框
                    loading.hide();
                }
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optString("rspcode").equals("0000")) {//请求数据成功
                            JSONArray arry;
                            // The index decides which static array keeps the raw JSON.
                            if (num == 0) {
                                arrayXQ = jsonObject.getJSONArray("rspdesc");
                                arry = arrayXQ;
                            } else if (num == 1) {
                                arrayLH = jsonObject.getJSONArray("rspdesc");
                                arry = arrayLH;
                            } else if (num == 2) {
                                arrayWJ = jsonObject.getJSONArray("rspdesc");
                                arry = arrayWJ;
                            } else if (num == 3) {
                                arrayST = jsonObject.getJSONArray("rspdesc");
                                arry = arrayST;
                            } else if (num == 4) {
                                arraySD = jsonObject.getJSONArray("rspdesc");
                                arry = arraySD;
                            } else if (num == 5) {
                                arrayYD = jsonObject.getJSONArray("rspdesc");
                                arry = arrayYD;
                            } else if (num == 6) {
                                arrayMD = jsonObject.getJSONArray("rspdesc");
                                arry = arrayMD;
                            } else if (num == 7) {
                                arrayQD = jsonObject.getJSONArray("rspdesc");
                                arry = arrayQD;
                            } else {
                                arry = jsonObject.getJSONArray("rspdesc");
                            }
                            // This local list shadows the field list; inside this handler, list
                            // means this dynasty's calligraphers.
                            List<Map<String, String>> list = new ArrayList<>();
                            for (int i = 0; i < arry.length(); i++) {
                                JSONObject object = arry.optJSONObject(i);
                                String CGER_ID = object.optString("CGER_ID");
                                String CGER_NAME = object.optString("CGER_NAME");
                                Map<String, String> map = new HashMap<>();
                                map.put("CGER_ID", CGER_ID);
                                map.put("CGER_NAME", CGER_NAME);
                                // Each row also carries its dynastyId.
                                map.put("dynastyId", id);
                                list.add(map);
                            }
                            // Marks the dynasty as loaded and stores its rows under the index
                            // string for onItemClick.
                            isHave.set(num, "yes");
                            maplist.put(num + "", list);
                            boolean isMore;
                            int listcount;
                            // The grid shows at most six cells. For example, 4 rows give listcount
                            // 4 with no "more" cell, exactly 6 give 6 and false, and 9 give 6 and
                            // true. The adapter still receives the full list along with this
                            // count.
                            if (list.size() <= 6) {
                                listcount = list.size();
                                isMore = false;//是否有“查看更多”按钮
                                if (list.size() == 6) {
                                    isMore = false;
                                }
                            } else {
                                listcount = 6;
                                isMore = true;
                            }
                            CalligrapherAdapter adapter = new CalligrapherAdapter(getActivity(), list, listcount, isMore, num);
                            // The adapter is set only when a grid exists at index num.
                            if (myGridViews.size() > 0 && myGridViews.size() - 1 >= num) {
                                myGridViews.get(num).setAdapter(adapter);
                            }
                            // Each successful reply scrolls back to the top and shows the content
                            // panel.
                            sv_calligrapher.setScrollY(0);
                            ll_reload.setVisibility(View.GONE);
                            ll_show.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_reload:
                // The reload panel is hidden before refetching, and passing false shows the dialog
                // again.
                ll_reload.setVisibility(View.GONE);
                getDynastyList(false);
                break;
            case R.id.btn_shutie:
                // Asks MainActivity's static instance to switch to its fragment index 3.
                MainActivity.mainActivity.toFragment(3);
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Finds the tapped dynasty by matching the grid id against 1000 + i.
        for (int i = 0; i < list.size(); i++) {
            if (parent.getId() == 1000 + i) {
                List<Map<String, String>> maps = maplist.get(i + "");
                // Position 5 is the sixth cell. When a dynasty has more than six calligraphers,
                // that cell is the "more" entry and opens the full list; for example, with 9 rows
                // a tap there opens CalligraphyListActivity. With exactly six rows, the same cell
                // opens the sixth calligrapher.
                if (position == 5 && maps.size() > 6) {
                    IntentClass.mainintent(getActivity(), CalligraphyListActivity.class);
                    Intent intent = new Intent(getActivity(), CalligraphyListActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", list.get(i).get("DYNASTY_NAME"));
                    bundle.putString("id", list.get(i).get("DYNASTY_CODE"));
                    // The rows are passed as Map toString text, not JSON. num passes the dynasty
                    // index, which matches the static arrays' indexes.
                    bundle.putString("list", maps.toString());
                    bundle.putInt("num", i);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } else {
                    IntentClass.mainintent(getActivity(), CalligrapherActivity.class);
                    Intent intent = new Intent(getActivity(), CalligrapherActivity.class);
                    Bundle bundle = new Bundle();
                    // Any other cell opens the calligrapher whose CGER_ID sits at the same
                    // position in the stored rows.
                    bundle.putString("cgerId", maps.get(position).get("CGER_ID"));
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates to the superclass; visibility changes trigger no reload.
        super.setUserVisibleHint(isVisibleToUser);
    }
}
