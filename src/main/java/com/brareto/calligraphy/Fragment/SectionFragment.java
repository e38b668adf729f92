/*
 * Shows a list of dynasties, each with a grid of works, and opens a detail or full-list screen
 * when a grid cell is tapped. onCreateView builds the views and calls getDynastyList, which posts
 * a request and fills list with one map per dynasty; initList then inflates one title-and-grid
 * block per dynasty and sends one getSection request for each. Each getSection response parses the
 * works into maplist under the dynasty index and attaches a SectionAdapter to the matching grid;
 * for indexes 0 to 7 it also keeps the raw array in a public static field. onItemClick maps the
 * tapped grid back to its dynasty through a view id offset of 2000 and reads maplist to fill the
 * launched intent. A failed or rejected dynasty request hides ll_show and shows ll_reload, whose
 * button repeats the request.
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
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.SectionListActivity;
import com.brareto.calligraphy.adapter.SectionAdapter;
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
 * 章节
 */
public class SectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    private LinearLayout ll_reload;
    private Button btn_reload,btn_shujia;
    private LinearLayout ll_show;
    private MyScrollView sv_section;
    private LinearLayout ll_section;

    /**
     * One map per dynasty with keys DYNASTY_CODE, DYNASTY_NAME and START_STOP_TIME; index i here
     * matches grid id i + 2000, maplist key "i" and the num passed to getSection.
     */
    List<Map<String, String>> list = new ArrayList<>();
    /**
     * One title view per dynasty, added in list order by initList.
     */
    List<TextView> textViews = new ArrayList<>();
    //gridview
    List<MyGridView> myGridViews = new ArrayList<>();
    Loading loading;
    /**
     * Parsed works per dynasty, keyed by the dynasty index as a string such as "3"; onItemClick
     * reads the tapped work from here.
     */
    Map<String, List<Map<String, String>>> maplist = new HashMap<>();

    /**
     * Each of these eight fields is set by getSection for one dynasty index, 0 through 7 in
     * declaration order, to the raw rspdesc array; being public static, the value outlives this
     * fragment instance.
     */
    public static JSONArray arrayXQ ;
    public static JSONArray arrayLH ;
    public static JSONArray arrayWJ ;
    public static JSONArray arrayST ;
    public static JSONArray arraySD ;
    public static JSONArray arrayYD ;
    public static JSONArray arrayMD ;
    public static JSONArray arrayQD ;
    /**
     * Read from preferences in onCreateView; sent as userId and also appended to the sign field of
     * every request.
     */
    String userid = "";
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Created before getDynastyList, because that call shows it and both request callbacks
        // hide it.
        loading = new Loading(getActivity(), "", false);

        userid = Preference.GetPreference(getActivity(),"userId");

        View view = inflater.inflate(R.layout.fragment_section, container, false);
        initView(view);
        // false makes getDynastyList show the loading indicator and hide it in either callback.
        getDynastyList(false);

        return view;
    }

    private void initView(View view) {

        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        ll_show = (LinearLayout) view.findViewById(R.id.ll_show);

        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        btn_shujia = (Button) view.findViewById(R.id.btn_shujia);
        btn_shujia.setOnClickListener(this);

        sv_section = (MyScrollView) view.findViewById(R.id.sv_section);
        ll_section = (LinearLayout) view.findViewById(R.id.ll_section);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reload://重新加载
                // The retry panel is hidden before the request is repeated; onFailure or a bad
                // response makes it visible again.
                ll_reload.setVisibility(View.GONE);
                getDynastyList(false);
                break;
            case R.id.btn_shujia://去书架去练习
                MainActivity.mainActivity.toFragment(2);
                break;
            default:
                break;
        }
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * 获取朝代列表
     */
    private void getDynastyList(final boolean isShow) {
        // isShow true skips both showing and hiding the loading indicator; every call in this
        // class passes false.
        if (!isShow) {
            loading.show();
        }
        // Cleared so the dynasties from this response replace those from an earlier one instead of
        // being appended.
        list.clear();
        String timestamp = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", timestamp);
            // sign is the timestamp text joined to userid, e.g. t "1500000000000" with userid "42"
            // gives "150000000000042".
            json.put("sign", timestamp + userid);
            json.put("userId", userid);
            json.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            json.put("tmnlType", "Android");
            json.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<>();
        // The whole JSON body goes through DESUtil.encrypt and is sent as the single form field
        // "json"; getSection builds the same envelope with an added dynastyId.
        map.put("json", DESUtil.encrypt(getActivity(), json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.dynastyList, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                if (!isShow) {
                    loading.hide();
                }
                ll_reload.setVisibility(View.VISIBLE);
                ll_show.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(String response) {
                if (!isShow) {
                    loading.hide();
                }
                // Returns once the fragment is no longer added, so the later code never touches
                // views or calls getActivity after detachment; the loading indicator is hidden
                // first either way.
                if (!isAdded()) {
                    return;
                }
                if (response.length() > 0) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // Only rspcode "0000" counts as success, with the dynasties under rspdesc;
                        // any other code, an empty response or a JSON error shows the retry panel.
                        if (jObject.optString("rspcode").equals("0000")) {

                            JSONArray array = jObject.getJSONArray("rspdesc");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject arrayJson = array.optJSONObject(i);
                                String DYNASTY_CODE = arrayJson.optString("DYNASTY_CODE");
                                String DYNASTY_NAME = arrayJson.optString("DYNASTY_NAME");
                                String START_STOP_TIME = arrayJson.optString("START_STOP_TIME");
                                Map<String, String> map = new HashMap<>();
                                map.put("DYNASTY_CODE", DYNASTY_CODE);
                                map.put("DYNASTY_NAME", DYNASTY_NAME);
                                map.put("START_STOP_TIME", START_STOP_TIME);
                                list.add(map);
                            }

                            // Called only after the loop, because initList walks the complete list
                            // to build one block per dynasty.
                            initList();
                        } else {
                            ll_reload.setVisibility(View.VISIBLE);
                            ll_show.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ll_reload.setVisibility(View.VISIBLE);
                        ll_show.setVisibility(View.GONE);
                    }
                }else {
                    ll_reload.setVisibility(View.VISIBLE);
                    ll_show.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initList() {

        // Cleared so the grid at index i again belongs to dynasty i of the freshly filled list.
        myGridViews.clear();
        textViews.clear();
        for (int i = 0; i < list.size(); i++) {

            View all_view = View.inflate(getActivity(), R.layout.item_gvmore, null);
            TextView txt = (TextView) all_view.findViewById(R.id.txt_gauge_point);
            txt.setText(list.get(i).get("DYNASTY_NAME"));
            textViews.add(txt);

            MyGridView gridView = (MyGridView) all_view.findViewById(R.id.gv_more);
            // The id encodes the dynasty index for onItemClick, e.g. the fourth dynasty (i = 3)
            // gets id 2003.
            gridView.setId(i + 2000);

            gridView.setOnItemClickListener(this);
            // The request is sent before the grid joins myGridViews, which is why the response
            // checks the list size before attaching its adapter.
            getSection(i, list.get(i).get("DYNASTY_CODE"));

            myGridViews.add(gridView);
            ll_section.addView(all_view);

        }


    }

    private void getSection(final int num, String id) {
        String timestamp = String.valueOf(new Date().getTime());
        JSONObject json = new JSONObject();
        try {
            json.put("t", timestamp);
            json.put("sign", timestamp + userid);
            json.put("userId", userid);
            json.put("dynastyId", id);
            json.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            json.put("tmnlType", "Android");
            json.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(getActivity(), json.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getWorksListByDy, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A failed section request hides the loading indicator whatever its index.
                loading.hide();
            }

            @Override
            public void onResponse(String response) {
                // Only the response for the last dynasty index hides the indicator, e.g. with 8
                // dynasties the one for num 7.
                if (num == list.size() - 1) {
                    loading.hide();
                }
                if (!isAdded()) {
                    return;
                }
                if (response.length() > 0) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        if (jObject.optString("rspcode").equals("0000")) {
                            JSONArray array ;
                            // Indexes 0 to 7 also store the array in their static field; any
                            // higher index keeps it only in the local variable.
                            if (num == 0) {
                                arrayXQ = jObject.getJSONArray("rspdesc");
                                array = arrayXQ;
                            }else if (num == 1) {
                                arrayLH = jObject.getJSONArray("rspdesc");
                                array = arrayLH;
                            }else if (num == 2) {
                                arrayWJ = jObject.getJSONArray("rspdesc");
                                array = arrayWJ;
                            }else if (num == 3) {
                                arrayST = jObject.getJSONArray("rspdesc");
                                array = arrayST;
                            }else if (num == 4) {
                                arraySD = jObject.getJSONArray("rspdesc");
                                array = arraySD;
                            }else if (num == 5) {
                                arrayYD = jObject.getJSONArray("rspdesc");
                                array = arrayYD;
                            }else if (num == 6) {
                                arrayMD = jObject.getJSONArray("rspdesc");
                                array = arrayMD;
                            }else if (num == 7) {
                                arrayQD = jObject.getJSONArray("rspdesc");
                                array = arrayQD;
                            }else{
                                array = jObject.getJSONArray("rspdesc");
                            }

                            // optString yields an empty string for a missing field, so every map
                            // holds all eight keys.
                            List<Map<String, String>> list2 = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject arrayJson = array.optJSONObject(i);
                                String GOODS_CODE = arrayJson.optString("GOODS_CODE");
                                String GOODS_NAME = arrayJson.optString("GOODS_NAME");
                                String CGER_ID = arrayJson.optString("CGER_ID");
                                String CGER_NAME = arrayJson.optString("CGER_NAME");
                                String CGY_TYPE_NAME = arrayJson.optString("CGY_TYPE_NAME");
                                String PAY_TYPE = arrayJson.optString("PAY_TYPE");
                                String COVER = arrayJson.optString("COVER");
                                String TYPE = arrayJson.optString("TYPE");

                                Map<String, String> map = new HashMap<>();
                                map.put("GOODS_CODE", GOODS_CODE);
                                map.put("GOODS_NAME", GOODS_NAME);
                                map.put("CGER_ID", CGER_ID);
                                map.put("CGER_NAME", CGER_NAME);
                                map.put("CGY_TYPE_NAME", CGY_TYPE_NAME);
                                map.put("PAY_TYPE", PAY_TYPE);
                                map.put("COVER", COVER);
                                map.put("TYPE", TYPE);
                                list2.add(map);
                            }

                            // Stored under "" + num, the same key onItemClick builds from its loop
                            // index.
                            maplist.put("" + num, list2);

                            // The count given to the adapter is capped at 6, e.g. 10 works give 6
                            // and 4 works give 4.
                            int length = 6;
                            if (list2.size() <= 6) {
                                length = list2.size();
                            }

                            SectionAdapter adapter = new SectionAdapter(getActivity(), list2, length,num);
                            // Attaches only when a grid exists at index num.
                            if (myGridViews.size() > 0 && myGridViews.size() - 1 >= num) {
                                myGridViews.get(num).setAdapter(adapter);
                            }

                            // Each successful section response scrolls back to the top and reveals
                            // the content panel.
                            sv_section.setScrollY(0);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Finds the dynasty whose grid was tapped by matching the parent id, e.g. id 2003 selects
        // i = 3.
        for (int i = 0; i < list.size(); i++) {
            if (parent.getId() == i + 2000) {
                // Position 5 is the sixth cell, the last one when the adapter count is capped at
                // 6; it opens the full list for that dynasty instead of a single work.
                if (position == 5) {
                    IntentClass.mainintent(getActivity(),SectionListActivity.class);
                    Intent intent = new Intent(getActivity(),SectionListActivity.class);
                    Bundle bundle = new Bundle();
                    List<Map<String,String>> listPosition =   maplist.get(""+i);
                    bundle.putString("title",list.get(i).get("DYNASTY_NAME"));
                    bundle.putString("id",list.get(i).get("DYNASTY_CODE"));
                    bundle.putInt("num", i);
                    // The dynasty's work list is passed as its toString text rather than as
                    // structured data.
                    bundle.putString("list",listPosition.toString());

                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }else{
                    // Any other position opens the tapped work itself, copying its eight fields
                    // from maplist under the key names SectionActivity receives.
                    IntentClass.mainintent(getActivity(), SectionActivity.class);
                    Intent intent = new Intent(getActivity(),SectionActivity.class);
                    Bundle bundle = new Bundle();
                    List<Map<String,String>> listPosition =   maplist.get(""+i);
                    bundle.putString("WORKS_ID",listPosition.get(position).get("GOODS_CODE"));
                    bundle.putString("WORKS_NAME",listPosition.get(position).get("GOODS_NAME"));
                    bundle.putString("CGER_ID",listPosition.get(position).get("CGER_ID"));
                    bundle.putString("CGER_NAME",listPosition.get(position).get("CGER_NAME"));
                    bundle.putString("CGY_TYPE_NAME",listPosition.get(position).get("CGY_TYPE_NAME"));
                    bundle.putString("PAY_TYPE", listPosition.get(position).get("PAY_TYPE") );
                    bundle.putString("COVER", listPosition.get(position).get("COVER") );
                    bundle.putString("TYPE", listPosition.get(position).get("TYPE") );

                    // whichPage records that this screen was opened from here.
                    bundle.putString("whichPage","section");
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        }

    }

}
