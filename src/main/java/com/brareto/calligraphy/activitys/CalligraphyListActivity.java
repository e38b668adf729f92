/*
 * Shows a grid of calligraphers for one category and pages in more entries, 45 at a time, as the
 * user scrolls to the bottom. The source JSON array is either one of the static arrays held by
 * CalligrapherFragment, chosen by the "num" extra, or parsed from the "list" extra. setDate fills
 * the first page into list1 and binds the adapter. The scroll listener then calls
 * onPullUpToRefresh, which appends the next slice and requests a cover image for each new entry.
 * The shared state is array, list1 and upNum, which counts the entries already copied.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.Fragment.CalligrapherFragment;
import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.CalligrapherAdapter1;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalligraphyListActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener{

    Context context;
    LinearLayout btn_back, btn_search;
    /**
     * Filled from the launching intent's extras; title is shown in the header, and dynastyId is
     * copied into every row map.
     */
    private String title = "", dynastyId="", list = "";
    private GridView gv_more;
    TextView txt_gauge_point;
    CalligrapherAdapter1 adapter;
    /**
     * Row data for the grid. Each map holds CGER_ID, CGER_NAME and dynastyId, in the same order as
     * array.
     */
    List<Map<String,String>> list1 = new ArrayList<>();
    /**
     * Count of leading entries of array already copied into list1; it is also the index where the
     * next page starts.
     */
    private int upNum = 0;
    JSONArray array;
    /**
     * Selects the data source in setDate: values 0 through 7 pick a static array on
     * CalligrapherFragment, and any other value parses the "list" extra.
     */
    int num = 0;
    /**
     * Set by onScroll when the last grid cell is visible and the grid is non-empty; read when
     * scrolling stops.
     */
    boolean isLastRow = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_sjst_list);
        Bundle bundle = getIntent().getExtras();
        if(null != bundle){
            title = bundle.getString("title");
            list = bundle.getString("list");
            dynastyId = bundle.getString("id");
            num = bundle.getInt("num");
        }
        initView();
    }

    private void initView(){
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_search = (LinearLayout) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
        txt_gauge_point = (TextView) findViewById(R.id.txt_gauge_point);
        txt_gauge_point.setText(title);
        gv_more = (GridView) findViewById(R.id.gv_more);
        gv_more.setOnItemClickListener(this);
        gv_more.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Passes the scroll state to the adapter and redraws the visible cells once the
                // grid settles.
                if (scrollState != SCROLL_STATE_IDLE) {
                    adapter.setScrollState(true);
                } else {
                    adapter.setScrollState(false);
                    adapter.notifyDataSetChanged();
                }
                // The next page loads only after scrolling stops with the last row in view, so a
                // fling past the bottom triggers a single load.
                if (scrollState == SCROLL_STATE_IDLE && isLastRow) {
                    onPullUpToRefresh();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0) {// 有数据并且滚动到底部
                    isLastRow = true;
                } else {
                    isLastRow = false;
                }
            }
        });
        // setDate runs only when the "list" extra is non-empty, even when num selects one of the
        // static arrays.
        if(list.length() > 0){
            setDate();
        }
    }

    private void setDate(){
        try {
            if (num == 0){
                array = CalligrapherFragment.arrayXQ;
            }else if(num == 1){
                array = CalligrapherFragment.arrayLH;
            }else if(num == 2){
                array = CalligrapherFragment.arrayWJ;
            }else if(num == 3){
                array = CalligrapherFragment.arrayST;
            }else if(num == 4){
                array = CalligrapherFragment.arraySD;
            }else if(num == 5){
                array = CalligrapherFragment.arrayYD;
            }else if(num == 6){
                array = CalligrapherFragment.arrayMD;
            }else if(num == 7){
                array = CalligrapherFragment.arrayQD;
            }else {
                array = new JSONArray(list);
            }
            // The first page is capped at 45 entries; for example, 120 entries give upNum 45, and
            // 30 entries give upNum 30.
            if(array.length() >= 45){
                upNum = 45;
            }else {
                upNum = array.length();
            }
            // Creates the cover image directory if it is missing; onPullUpToRefresh later
            // downloads covers into this same path.
            String imagePath = SdCardTool.getPath() + "Cover" + File.separator + "Calligrapher_IMG" + File.separator;
            File bookCover = new File(imagePath);
            if (!bookCover.exists()) {
                bookCover.mkdirs();
            }
            for (int i = 0;i < upNum;i++){
                JSONObject jsonObject = array.optJSONObject(i);
                String CGER_ID = jsonObject.optString("CGER_ID");
                String CGER_NAME = jsonObject.optString("CGER_NAME");
                Map<String, String> map = new HashMap<>();
                map.put("CGER_ID",CGER_ID);
                map.put("CGER_NAME",CGER_NAME);
                map.put("dynastyId",dynastyId);
                list1.add(map);

            }
            // The adapter is built once over list1, and later pages append to list1 and then call
            // notifyDataSetChanged.
            if (adapter == null) {
                adapter = new CalligrapherAdapter1(context, list1);
            } else {
                adapter.notifyDataSetChanged();
            }
            gv_more.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                IntentClass.closeintent(context,CalligraphyListActivity.class);
                finish();
                break;
            case R.id.btn_search:
                IntentClass.mainintent(context,SearchActivity.class);
                // Opens the search screen with type "0" in its extras.
                Intent intent = new Intent(context,SearchActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("type","0");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        IntentClass.mainintent(context,CalligrapherActivity.class);
        Intent intent = new Intent(context,CalligrapherActivity.class);
        Bundle bundle = new Bundle();
        // position indexes list1 directly, because the grid is bound to an adapter built over
        // list1.
        bundle.putString("cgerId", list1.get(position).get("CGER_ID"));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void onPullUpToRefresh() {

        // Depends on array having been set by setDate. Once every entry is shown, only the
        // end-of-list toast appears and nothing is appended.
        if(upNum == array.length()){
            ToastBox.setMessage(context,"已经到底");
        }else {
            // loadNum is the page size. For example, with 100 entries and upNum 90 it drops to 10,
            // upNum becomes 100, and the next pull only shows the end-of-list toast.
            int loadNum = 45;
            if(upNum+loadNum > array.length()){
                loadNum = array.length() - upNum;
            }
            String imagePath = SdCardTool.getPath() + "Cover" + File.separator + "Calligrapher_IMG" + File.separator;
            File bookCover = new File(imagePath);
            if (!bookCover.exists()) {
                bookCover.mkdirs();
            }
            // Copies entries from index upNum up to, but not including, upNum + loadNum. With 100
            // entries and upNum 45, this copies indices 45 through 89.
            for (int i = upNum ;i < upNum+loadNum;i++){
                JSONObject jsonObject = array.optJSONObject(i);
                String CGER_ID = jsonObject.optString("CGER_ID");
                String CGER_NAME = jsonObject.optString("CGER_NAME");
                Map<String, String> map = new HashMap<>();
                map.put("CGER_ID",CGER_ID);
                map.put("CGER_NAME",CGER_NAME);
                map.put("dynastyId",dynastyId);
                list1.add(map);
                // A cover download is started for each newly appended entry, one request per row.
                getImg(CGER_ID,imagePath);
            }
            adapter.notifyDataSetChanged();
            // upNum is advanced only after the loop, because the loop bounds use the old value.
            upNum = upNum+loadNum;
        }
    }

    /**
     * Builds a request describing this user, device and item (goodsType "4"), then downloads the
     * item's cover into imagePath.
     */
    private void getImg(String CGER_ID, String imagePath){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", Preference.GetPreference(context, "userId"));
            jsonObject.put("goodsId", CGER_ID);
            jsonObject.put("goodsType", "4");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));//手机imei号
            jsonObject.put("tmnlType", "Android");//手机app类型
            jsonObject.put("version", SystemUtils.getVerName(context));//手机软件版本号

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The whole JSON payload is encrypted with DESUtil and sent as a single "json" parameter.
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        // The cover is saved as CGER_ID + ".jpg" inside imagePath. Both success and failure are
        // only logged, and the grid is not refreshed here.
        OkhttpUtil.okHttpDownloadFile(UrlUtils.downCoverPic, map,new CallBackUtil.CallBackFile(imagePath,CGER_ID+".jpg") {

            @Override
            public void onFailure(Call call, Exception e) {
                Log.d("response--------",""+e);
            }

            @Override
            public void onResponse(File response) {
                Log.d("response--------",""+response);
            }
        });
    }
}
