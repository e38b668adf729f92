/*
 * Shows VIP works grouped by class, each class as a titled row holding a single-row grid of
 * covers, and opens a work's section page on tap. initView wires the views and calls getVIP, which
 * posts terminal info and passes the response array to setVIP. setVIP inflates one row per class,
 * gives its grid the id 10000 plus the class index, and stores the class in list1 and its items in
 * list2 at that same index. onItemClick recovers the index from the tapped grid's id to find the
 * item in list2.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.VIPArrivalAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.ScreenUtils;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VIPArrivalActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LinearLayout btn_back;

    private LinearLayout ll_vip;

    private LinearLayout btn_ktVip;
    Loading loading;
    /**
     * list1 holds CLASS_ID and CLASS_NAME per class, and list2 holds each class's item maps. Both
     * are indexed by class position, which onItemClick depends on.
     */
    List<Map<String, String>> list1 = new ArrayList<>();
    List<List<Map<String, String>>> list2 = new ArrayList<>();
    Context context;
    private ScrollView scrollView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_viparrival);
        loading = new Loading(context, "", false);
        initView();
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_ktVip = findViewById(R.id.btn_ktVip);
        btn_ktVip.setOnClickListener(this);

        scrollView = findViewById(R.id.scrollView);
        // Making the ScrollView focusable and requesting focus gives it focus before any grid rows
        // are added by setVIP.
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();

        ll_vip = findViewById(R.id.ll_vip);
        // Called after ll_vip is found, because setVIP adds its rows to ll_vip.
        getVIP();
    }

    /**
     * Sends only terminal info, passed through DESUtil.encrypt into the "json" form field. rspcode
     * 0000 hands the rspdesc array to setVIP. Any other code shows the no-data toast, an empty or
     * unparsable body shows the data-failure toast, and a network failure shows the failure toast.
     */
    private void getVIP() {
        loading.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getVipClassGoods, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loading.hide();
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.optString("rspcode").equals("0000")) {
                            JSONArray jsonArray = json.optJSONArray("rspdesc");
                            setVIP(jsonArray);
                        } else {
                            ToastBox.nullData(context, "");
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
     * Builds one inflated row per class object in the array, in server order. Each row gets the
     * class title and a grid filled from that class's DATA array.
     */
    private void setVIP(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.optJSONObject(i);
            String classId = obj.optString("CLASS_ID");
            String className = obj.optString("CLASS_NAME");
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("CLASS_ID", classId);
            stringMap.put("CLASS_NAME", className);
            list1.add(stringMap);
            View view = View.inflate(context, R.layout.item_vip, null);
            TextView txtTitle = view.findViewById(R.id.txt_vip_title);
            txtTitle.setText(className);

            // each class row's grid gets id 10000 + index so onItemClick can tell them apart
            GridView gridView = view.findViewById(R.id.gv_vip);
            gridView.setId(i + 10000);
            gridView.setOnItemClickListener(this);

            List<Map<String, String>> list = new ArrayList<>();
            // Each entry in DATA becomes one map keyed by the server's own field names.
            // onItemClick later reads GOODS_CODE, GOODS_NAME and CGER_NAME from these maps.
            JSONArray jsonArray1 = obj.optJSONArray("DATA");
            for (int j = 0; j < jsonArray1.length(); j++) {
                JSONObject obj1 = jsonArray1.optJSONObject(j);

                String goodCode = obj1.optString("GOODS_CODE");
                String goodName = obj1.optString("GOODS_NAME");
                String cover = obj1.optString("COVER");
                String num = obj1.optString("NUM");
                String cgerName = obj1.optString("CGER_NAME");
                String classId1 = obj1.optString("CLASS_ID");
                String className1 = obj1.optString("CLASS_NAME");
                String typeName = obj1.optString("TYPE_NAME");
                String coverType = obj1.optString("COVER_TYPE");
                String recommon = obj1.optString("RECOM_CONTENT_SCLASS_N");
                String type = obj1.optString("TYPE");
                Map<String, String> stringMap1 = new HashMap<>();
                stringMap1.put("GOODS_CODE", goodCode);
                stringMap1.put("GOODS_NAME", goodName);
                stringMap1.put("COVER", cover);
                stringMap1.put("NUM", num);
                stringMap1.put("CGER_NAME", cgerName);
                stringMap1.put("CLASS_ID", classId1);
                stringMap1.put("CLASS_NAME", className1);
                stringMap1.put("TYPE_NAME", typeName);
                stringMap1.put("COVER_TYPE", coverType);
                stringMap1.put("RECOM_CONTENT_SCLASS_N", recommon);
                stringMap1.put("TYPE", type);

                list.add(stringMap1);
            }
            // The grid is sized before its row is added. list2 is appended in the same pass as
            // list1, so index i in both refers to the grid with id 10000 + i.
            horizontal_layout(gridView, list);
            list2.add(list);
            ll_vip.addView(view);

        }
    }

    /**
     * Sizes the grid so all items sit in one row: each column is a third of the screen width minus
     * 15dp, with 10dp gaps between columns. For example, on a 1080px screen at 3x density,
     * itemWidth is 360 - 45 = 315 and the gap is 30. Four items then give 4*315 + 3*30 = 1350px,
     * wider than the screen.
     */
    public void horizontal_layout(GridView gridView, List<Map<String, String>> list) {
        int sum = list.size();
        int dimens10 = ScreenUtils.dp2px(10);
        int itemWidth = ScreenUtils.getScreenWidth() / 3 - ScreenUtils.dp2px(15); // 图片宽度
        int allWidth = (itemWidth * sum) + (dimens10 * (sum - 1)); // 总宽度

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(allWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);// 列宽
        gridView.setHorizontalSpacing(dimens10); // 列间隔
        gridView.setStretchMode(GridView.NO_STRETCH);
        // One column per item plus NO_STRETCH keeps every column at itemWidth, so the grid's width
        // is exactly allWidth.
        gridView.setNumColumns(sum); // 列数
        VIPArrivalAdapter gvAdapter = new VIPArrivalAdapter(context, list);
        gridView.setAdapter(gvAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checks each class index until the tapped grid's id matches 10000 + i. The position
        // within that grid then indexes that class's item list, for example grid 10001 position 0
        // is list2.get(1).get(0).
        for (int i = 0; i < list1.size(); i++) {
            if (parent.getId() == i + 10000) {

                IntentClass.mainintent(context, SectionActivity.class);
                Intent intent = new Intent(context, SectionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("WORKS_ID", list2.get(i).get(position).get("GOODS_CODE"));
                bundle.putString("WORKS_NAME", list2.get(i).get(position).get("GOODS_NAME"));
                bundle.putString("CGER_NAME", list2.get(i).get(position).get("CGER_NAME"));
                bundle.putString("whichPage", "section");
                intent.putExtras(bundle);
                startActivity(intent);

            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back button closes this screen, and btn_ktVip opens VipActivity.
        switch (v.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, VIPArrivalActivity.class);
                finish();
                break;
            case R.id.btn_ktVip:
                IntentClass.mainintent(context, VipActivity.class);
                startActivity(new Intent(context, VipActivity.class));
                break;
        }
    }
}
