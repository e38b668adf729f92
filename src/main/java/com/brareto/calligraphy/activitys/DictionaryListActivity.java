/*
 * Shows in a grid the entries returned by the worksTextList request for the code passed in.
 * onCreate reads the user id once from preferences and reads GOODS_CODE and CGY_TYPE_ID from the
 * extras. It then binds the grid to an adapter over the still-empty listDic and posts one
 * encrypted request. The reply refills listDic in place and notifies the adapter, and each row
 * keeps only GOODS_CODE and COVER.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.adapter.DictionaryListAdapter;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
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

public class DictionaryListActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private Context context;

    private GridView gv_dictionary;
    private String GOODS_CODE = "";
    private String CGY_TYPE_ID = "";
    private String userid = "";
    private List<Map<String,String>> listDic = new ArrayList<>();

    private DictionaryListAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.activity_dictionarylist);
        // userid is read only here, not on resume, so the requests use the login state from when
        // the screen was created.
        userid = Preference.GetPreference(context,"userId");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            GOODS_CODE = extras.getString("GOODS_CODE");
            CGY_TYPE_ID = extras.getString("CGY_TYPE_ID");
        }

        initView();
        getList();
    }

    private void initView(){
        gv_dictionary = (GridView) findViewById(R.id.gv_dictionary);
        gv_dictionary.setOnItemClickListener(this);
        // The adapter is attached before any data arrives and works over listDic, so the reply has
        // to change listDic itself and then call notifyDataSetChanged.
        adapter = new DictionaryListAdapter(context,listDic);
        gv_dictionary.setAdapter(adapter);
    }

    private void getList(){
        String timestamp = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            object.put("t",timestamp);
            // sign concatenates the timestamp, userid and GOODS_CODE, e.g. "1000", "7" and "A1"
            // give "10007A1"; GOODS_CODE is also sent as textId.
            object.put("sign",timestamp + userid + GOODS_CODE);
            object.put("userId",userid);
            object.put("textId",GOODS_CODE);
            object.put("cgyTypeId",CGY_TYPE_ID);
            object.put("tmnlType", "Android");
            object.put("tmnlId", SystemUtils.getIMEI(context));
            object.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.worksTextList, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Replies with any code other than "0000" are dropped without a message,
                        // while an empty body or a network failure shows the fail toast.
                        if (object.optString("rspcode").equals("0000")) {
                            JSONArray array = object.optJSONArray("rspdesc");
                            // Clearing first means a repeated reply replaces the rows instead of
                            // appending to them.
                            listDic.clear();
                            for (int i = 0; i < array.length(); i++) {
                                Map<String, String> map = new HashMap<>();
                                // Missing keys become empty strings through optString.
                                map.put("GOODS_CODE", array.optJSONObject(i).optString("GOODS_CODE"));
                                map.put("COVER", array.optJSONObject(i).optString("COVER"));
                                listDic.add(map);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastBox.fail(context);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
