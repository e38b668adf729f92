/*
 * Shows a ranked list of works, fetched once when the screen opens, and opens a work's section
 * page on tap. onCreate reads the stored user id, wires the views and calls getTop. getTop posts a
 * type 1 request, appends one map per returned item to the shared list field, then attaches a
 * TopAdapter over that same list. onItemClick reads the tapped row from that list by position, so
 * the list order must match the adapter's rows.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.TopAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LinearLayout btn_back;

    private ListView lv_top;
    private TopAdapter topAdapter;
    /**
     * Rows in server order, one map per work. The adapter and onItemClick share it, and it is only
     * ever appended to, once per getTop response.
     */
    private List<Map<String, String>> list = new ArrayList<>();

    private Context context;
    private String userid = "";
    /**
     * Shown when getTop starts and hidden on both the failure and the response paths.
     */
    private Loading loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_top);
        loading = new Loading(context, "", false);
        userid = Preference.GetPreference(context, "userId");
        initView();
        getTop();
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        lv_top = findViewById(R.id.lv_top);
        lv_top.setOnItemClickListener(this);
    }

    /**
     * Sends the user id, type "1" and terminal info, passed through DESUtil.encrypt into a single
     * "json" form field. A network failure shows the failure toast.
     */
    private void getTop() {
        loading.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userid);
            jsonObject.put("type", "1");
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getClickTop, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
                loading.hide();
            }

            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so the indicator closes even when the body is empty or
                // parsing throws.
                loading.hide();
                if (response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only rspcode 0000 fills the list. Any other code shows the no-data
                        // toast, and an empty body or invalid JSON shows the data-failure toast.
                        if (json.optString("rspcode").equals("0000")) {
                            JSONArray jsonArray = json.optJSONArray("rspdesc");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                String goodCode = obj.optString("GOODS_CODE");
                                String contentType = obj.optString("CONTENT_TYPE");
                                String typeName = obj.optString("TYPE_NAME");
                                String type = obj.optString("TYPE");
                                String recomContentSclassN = obj.optString("RECOM_CONTENT_SCLASS_N");
                                String clickCnt = obj.optString("CLICK_CNT");
                                String timeType = obj.optString("TIME_TYPE");
                                String statisDate = obj.optString("STATIS_DATE");
                                String goodsName = obj.optString("GOODS_NAME");
                                String cgerName = obj.optString("CGER_NAME");
                                String cover = obj.optString("COVER");
                                Map<String, String> map = new HashMap<>();
                                // The work code is stored under GOOD_CODE rather than the server's
                                // GOODS_CODE, and onItemClick reads that same key, so renaming one
                                // requires renaming the other.
                                map.put("GOOD_CODE", goodCode);
                                map.put("CONTENT_TYPE", contentType);
                                map.put("TYPE_NAME", typeName);
                                map.put("TYPE", type);
                                map.put("RECOM_CONTENT_SCLASS_N", recomContentSclassN);
                                map.put("CLICK_CNT", clickCnt);
                                map.put("TIME_TYPE", timeType);
                                map.put("STATIS_DATE", statisDate);
                                map.put("GOODS_NAME", goodsName);
                                map.put("CGER_NAME", cgerName);
                                map.put("COVER", cover);
                                list.add(map);
                            }
                            // The adapter is built after the loop, over the fully filled list.
                            topAdapter = new TopAdapter(context, list);
                            lv_top.setAdapter(topAdapter);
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IntentClass.mainintent(context, SectionActivity.class);
        Intent intent = new Intent(context, SectionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("WORKS_ID", list.get(position).get("GOOD_CODE"));
        bundle.putString("WORKS_NAME", list.get(position).get("GOODS_NAME"));
        bundle.putString("CGER_NAME", list.get(position).get("CGER_NAME"));
        bundle.putString("whichPage", "section");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, TopActivity.class);
                finish();
                break;
        }
    }
}
