/*
 * Shows the user's collection as a paged grid. On creation it posts one encrypted request carrying
 * a timestamp, the user id, the device id and the app version, and keeps the whole returned
 * "rspdesc" array. Only the first 20 entries become row maps at first; each time the grid stops
 * scrolling at its bottom, onPullUpToRefresh appends up to 20 more from that stored array without
 * another request. getData, setData and onPullUpToRefresh share list, array and upNum, and upNum
 * must equal the number of array entries already copied into list. A failed or empty response
 * swaps the grid for a reload panel whose button repeats the request.
 */
package com.brareto.calligraphy.Fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.adapter.CollectionAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{
    private GridView gv_collection_list;
    /**
     * Row maps backing the grid; this same instance is handed to CollectionAdapter, so adds and
     * clears here appear after notifyDataSetChanged.
     */
    private List<Map<String, String>> list = new ArrayList<>();
    private CollectionAdapter collectionAdapter;
    private LinearLayout ll_show,ll_reload;
    private Button btn_reload;
    /**
     * Progress dialog, created in onCreateView before getData needs it.
     */
    Loading loading;
    /**
     * Read from preferences in onCreateView; stays empty until then and is sent as both userId and
     * part of sign.
     */
    private String userid="";
    //已加载到列表中的条数，每次最多加载20条
    private int upNum = 0;
    //页面已经翻到最后
    boolean isLastRow = false;

    /**
     * Full "rspdesc" array from the last "0000" response; later pages are read from it, and it is
     * null until setData first runs.
     */
    JSONArray array;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        loading=new Loading(getActivity(),"",false);
        userid= Preference.GetPreference(getActivity(), "userId");
        View view = inflater.inflate(R.layout.fragment_collection, container, false);
        initView(view);
        // false means getData shows and later hides the loading dialog itself.
        getData(false);
        return view;
    }


    private void initView(View view) {
        ll_reload= (LinearLayout) view.findViewById(R.id.ll_reload);
        ll_show= (LinearLayout) view.findViewById(R.id.ll_show);
        btn_reload= (Button) view.findViewById(R.id.btn_reload);
        btn_reload.setOnClickListener(this);
        gv_collection_list= (GridView) view.findViewById(R.id.gv_collection_list);
        gv_collection_list.setOnItemClickListener(this);


        //滑动到底部并停止时加载更多
        gv_collection_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading only when scrolling comes to rest on the last row means one page is
                // added per stop, not one on every onScroll frame while flinging.
                if (scrollState == SCROLL_STATE_IDLE && isLastRow) {
                    //加载更多功能的代码
                    onPullUpToRefresh();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                 /*
                 * firstVisibleItem 表示在当前屏幕显示的第一个item在整个列表里面的位置（下标从0开始）
                 *visibleItemCount  表示在现时屏幕可以见到的item（部分显示的item也算）总数
                 *totalItemCount 表示列表的item总数
                 *isLastRow
                 *判断是否滚到最后一行
                 */

                if ((firstVisibleItem + visibleItemCount) >= totalItemCount
                        && totalItemCount > 0) {
                    // Example: firstVisibleItem 12, visibleItemCount 8, totalItemCount 20 gives 20
                    // >= 20, so the bottom is reached; the totalItemCount > 0 test keeps an empty
                    // grid from counting as the bottom.
                    isLastRow = true;
                }else {
                    isLastRow = false;
                }
                }
        });
    }
    /**
     * isShow false makes this method show the dialog and both callbacks hide it; true leaves the
     * dialog untouched. The parameter is captured by the anonymous callback below.
     */
    private void getData(boolean isShow){

        if (isShow==false){
            loading.show();
        }
        // The list is emptied before the request returns, so a failed or non-"0000" reply leaves
        // it empty.
        list.clear();
        // Milliseconds since the epoch as text, used for both "t" and the start of "sign".
        String nowTime=new Date().getTime()+"";

        JSONObject object = new JSONObject();
        try {
            object.put("t", nowTime);
            // sign is the timestamp followed directly by userid, for example "1000" and "u1" give
            // "1000u1".
            object.put("sign",nowTime+userid);
            object.put("userId",userid);
            object.put("tmnlId", SystemUtils.getIMEI(getActivity()));
            object.put("tmnlType","Android");
            object.put("version", SystemUtils.getVerName(getActivity()));
        } catch (JSONException e) {
            // A JSONException here is only printed; the request is still sent with whatever fields
            // were already put.
            e.printStackTrace();
        }
        Map<String,String> map =new HashMap<>();
        // The whole JSON object is encrypted by DESUtil and sent as the single form field "json".
        map.put("json", DESUtil.encrypt(getActivity(),object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getDetailByCode, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                if (isShow==false){
                    loading.hide();
                }
                // Network failure: show the reload panel and hide the grid.
                ll_reload.setVisibility(View.VISIBLE);
                ll_show.setVisibility(View.GONE);

            }
            @Override
            public void onResponse(String response) {
                if (isShow==false){
                    loading.hide();
                }
                // An empty body is treated like a failure and shows the reload panel.
                if (response.length()>0){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        String code=jsonObject.optString("rspcode");
                        // Only rspcode "0000" fills the list; any other code shows a toast, yet
                        // the grid is still made visible below, now with no rows.
                        if (code.equals("0000")){
                            setData(jsonObject);
                            // The first success creates the adapter over the shared list; later
                            // ones reuse it and notify, and it is set on the grid again either
                            // way.
                            if (collectionAdapter==null){
                                collectionAdapter=new CollectionAdapter(getActivity(),list);
                            }else {
                                collectionAdapter.notifyDataSetChanged();
                            }
                            gv_collection_list.setAdapter(collectionAdapter);
                        }else {
                            ToastBox.nullData(getActivity(),"");
                        }
                        ll_reload.setVisibility(View.GONE);
                        ll_show.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable JSON falls back to the reload panel.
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

    /**
     * Copies at most the first 20 entries of "rspdesc" into list and sets upNum to that count: 45
     * entries give upNum 20, 7 entries give upNum 7.
     */
    private void setData(JSONObject jsonObject) {
        array=jsonObject.optJSONArray("rspdesc");
        if (array.length()>=20){
            upNum=20;
        }else {
            upNum=array.length();
        }
        for (int i=0;i<upNum;i++){
            // optString returns an empty string for a missing key, so absent fields become "" in
            // the row map instead of failing.
            JSONObject object=array.optJSONObject(i);
            String GOODS_CODE=object.optString("GOODS_CODE");
            String GOODS_NAME =object.optString("GOODS_NAME");
            String CGER_ID =object.optString("CGER_ID");
            String CGER_NAME =object.optString("CGER_NAME");
            String NUM =object.optString("NUM");
            String COVER =object.optString("COVER");
            String CONTENT_TYPE =object.optString("CONTENT_TYPE");
            String PAY_TYPE =object.optString("PAY_TYPE");
            String INTEGRAL_EXCHANGE_TYPE =object.optString("INTEGRAL_EXCHANGE_TYPE");
            String INTEGRAL_EXCHANGE_RATIO =object.optString("INTEGRAL_EXCHANGE_RATIO");
            String DISCOUNT_RATIO =object.optString("DISCOUNT_RATIO");
            String USAGE_TERM =object.optString("USAGE_TERM");
            String GOODS_KNIFE_PRICE =object.optString("GOODS_KNIFE_PRICE");
            String GOODSRMB_PRICE =object.optString("GOODSRMB_PRICE");
            String GOODS_ORIGINAL_ID =object.optString("GOODS_ORIGINAL_ID");
            String STATUS_ID =object.optString("STATUS_ID");
            String DEAL_TIME =object.optString("DEAL_TIME");
            String FEE =object.optString("FEE");
            String GOOD_TYPE =object.optString("GOOD_TYPE");
            // Each row keeps the 19 fields under the same key names the server uses, which the
            // adapter and onItemClick read back.
            Map<String,String> map =new HashMap<>();
            map.put("GOODS_CODE",GOODS_CODE);
            map.put("GOODS_NAME",GOODS_NAME);
            map.put("CGER_ID",CGER_ID);
            map.put("CGER_NAME",CGER_NAME);
            map.put("NUM",NUM);
            map.put("COVER",COVER);
            map.put("CONTENT_TYPE",CONTENT_TYPE);
            map.put("PAY_TYPE",PAY_TYPE);
            map.put("INTEGRAL_EXCHANGE_TYPE",INTEGRAL_EXCHANGE_TYPE);
            map.put("INTEGRAL_EXCHANGE_RATIO",INTEGRAL_EXCHANGE_RATIO);
            map.put("DISCOUNT_RATIO",DISCOUNT_RATIO);
            map.put("USAGE_TERM",USAGE_TERM);
            map.put("GOODS_KNIFE_PRICE",GOODS_KNIFE_PRICE);
            map.put("GOODSRMB_PRICE",GOODSRMB_PRICE);
            map.put("GOODS_ORIGINAL_ID",GOODS_ORIGINAL_ID);
            map.put("STATUS_ID",STATUS_ID);
            map.put("DEAL_TIME",DEAL_TIME);
            map.put("FEE",FEE);
            map.put("GOOD_TYPE",GOOD_TYPE);
            list.add(map);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IntentClass.mainintent(getActivity(),CollectionActivity.class);
        Intent intent=new Intent(getActivity(),CollectionActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("GOODS_CODE",list.get(position).get("GOODS_CODE"));
        bundle.putString("GOODS_NAME",list.get(position).get("GOODS_NAME"));
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    /**
     * Appends the next page from the stored array. Example with 45 entries: upNum 20 gives loadNum
     * 20 and upNum 40; next, 40 + 20 > 45 so loadNum becomes 5 and upNum 45; a further call finds
     * upNum equal to the length and shows the end-of-list toast. It expects array to have been set
     * by a successful getData.
     */
    public void onPullUpToRefresh(){
        if (upNum!=array.length()){
            //每次加载20条数据
            int loadNum=20;
            //当原有数据加20条大于array.length()长度时，只存取剩余条数
            if ( upNum+loadNum>array.length()){
                loadNum =array.length()-upNum;
            }
            // The loop bounds use the old upNum, which is why upNum is advanced only after the
            // loop.
            for (int i=upNum;i<upNum+loadNum;i++){
                JSONObject object=array.optJSONObject(i);
                String GOODS_CODE=object.optString("GOODS_CODE");
                String GOODS_NAME =object.optString("GOODS_NAME");
                String CGER_ID =object.optString("CGER_ID");
                String CGER_NAME =object.optString("CGER_NAME");
                String NUM =object.optString("NUM");
                String COVER =object.optString("COVER");
                String CONTENT_TYPE =object.optString("CONTENT_TYPE");
                String PAY_TYPE =object.optString("PAY_TYPE");
                String INTEGRAL_EXCHANGE_TYPE =object.optString("INTEGRAL_EXCHANGE_TYPE");
                String INTEGRAL_EXCHANGE_RATIO =object.optString("INTEGRAL_EXCHANGE_RATIO");
                String DISCOUNT_RATIO =object.optString("DISCOUNT_RATIO");
                String USAGE_TERM =object.optString("USAGE_TERM");
                String GOODS_KNIFE_PRICE =object.optString("GOODS_KNIFE_PRICE");
                String GOODSRMB_PRICE =object.optString("GOODSRMB_PRICE");
                String GOODS_ORIGINAL_ID =object.optString("GOODS_ORIGINAL_ID");
                String STATUS_ID =object.optString("STATUS_ID");
                String DEAL_TIME =object.optString("DEAL_TIME");
                String FEE =object.optString("FEE");
                String GOOD_TYPE =object.optString("GOOD_TYPE");
                Map<String,String> map =new HashMap<>();
                map.put("GOODS_CODE",GOODS_CODE);
                map.put("GOODS_NAME",GOODS_NAME);
                map.put("CGER_ID",CGER_ID);
                map.put("CGER_NAME",CGER_NAME);
                map.put("NUM",NUM);
                map.put("COVER",COVER);
                map.put("CONTENT_TYPE",CONTENT_TYPE);
                map.put("PAY_TYPE",PAY_TYPE);
                map.put("INTEGRAL_EXCHANGE_TYPE",INTEGRAL_EXCHANGE_TYPE);
                map.put("INTEGRAL_EXCHANGE_RATIO",INTEGRAL_EXCHANGE_RATIO);
                map.put("DISCOUNT_RATIO",DISCOUNT_RATIO);
                map.put("USAGE_TERM",USAGE_TERM);
                map.put("GOODS_KNIFE_PRICE",GOODS_KNIFE_PRICE);
                map.put("GOODSRMB_PRICE",GOODSRMB_PRICE);
                map.put("GOODS_ORIGINAL_ID",GOODS_ORIGINAL_ID);
                map.put("STATUS_ID",STATUS_ID);
                map.put("DEAL_TIME",DEAL_TIME);
                map.put("FEE",FEE);
                map.put("GOOD_TYPE",GOOD_TYPE);
                list.add(map);
            }
            // Keeps upNum equal to the number of array entries now in list.
            upNum+=loadNum;
            // Only the adapter is refreshed; no new request is made for later pages.
            collectionAdapter.notifyDataSetChanged();
        }else {
            ToastBox.setMessage(getActivity(),"已经到底");
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only delegates to the framework; visibility changes do not reload data.
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.btn_reload){
            // The reload panel is hidden at once, and getData clears list and setData resets
            // upNum, so paging restarts from the first 20 entries.
            ll_reload.setVisibility(View.GONE);
            getData(false);
        }
    }
}
