/*
 * Shows one collection: its name in the title bar, a grid of its works loaded from the server, a
 * toggle that marks the collection as collected, and a button that opens its long description.
 * onCreate reads GOODS_CODE and GOODS_NAME from the launching intent, binds the views, then fires
 * two separate encrypted POSTs. getData fills list and creates the grid adapter, and getIsLook
 * reads the current collected flag into collect and sets the collect icon. setCollect flips that
 * same collect field after a successful reply, and the collect button reaches it only when
 * onResume has set isLogin. Tapping a grid cell passes the chosen work plus this collection's code
 * and name to SectionActivity.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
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
import com.brareto.calligraphy.views.MarqueTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private LinearLayout btn_back;
    private LinearLayout btn_collect;
    private ImageView iv_collect;
    private TextView btn_detail;
    private MarqueTextView txt_title;

    private GridView gv_collection;
    /**
     * Rows shown by the grid, one map per work holding the eight string keys copied from the
     * reply; onItemClick reads a row's data by its grid position in this list.
     */
    private List<Map<String, String>> list = new ArrayList<>();

    private Loading loading;
    private CollectionAdapter collectionAdapter;

    private String userid = "";
    private String GOODS_CODE = "";
    private String GOODS_NAME = "";
    /**
     * Header fields taken from the first rspdesc entry; of these, only D_COMP_DESC is read later,
     * as the text sent to the description screen.
     */
    String D_COMP_ID = "",D_COMP_DESC = "",D_GOOD_TYPE = "";
    /**
     * Collected flag as a string, where "1" means collected and any other value means not;
     * getIsLook sets it, setCollect toggles it, and both keep iv_collect's image in step with it.
     */
    private String collect = "0";
    private boolean isLogin = false;

    /**
     * Full works array from the last successful getData reply, kept so onPullUpToRefresh can page
     * through it.
     */
    private JSONArray array2;
    /**
     * Number of array2 entries already appended by onPullUpToRefresh; when it equals
     * array2.length() there is nothing left to add.
     */
    private int upNum = 0;
    boolean isLastRow = false;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        setContentView(R.layout.activity_collection);
        loading = new Loading(context,"",false);

        // Extras may be absent, in which case both names stay empty strings and the requests go
        // out with an empty code.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            GOODS_CODE = extras.getString("GOODS_CODE");
            GOODS_NAME = extras.getString("GOODS_NAME");
        }

        // Views are bound before the requests start because both callbacks write into
        // gv_collection and iv_collect.
        initView();
        getData();
        getIsLook();
    }

    private void initView(){
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_collect = (LinearLayout) findViewById(R.id.btn_collect);
        btn_collect.setOnClickListener(this);
        iv_collect = (ImageView) findViewById(R.id.iv_collect);
        btn_detail = (TextView) findViewById(R.id.btn_detail);
        btn_detail.setOnClickListener(this);

        txt_title = (MarqueTextView) findViewById(R.id.txt_title);
        txt_title.setText(GOODS_NAME);

        gv_collection = (GridView) findViewById(R.id.gv_collection);
        gv_collection.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once, so after returning from LoginActivity with a
        // successful login, the next collect tap goes through setCollect.
        isLogin = Preference.GetBoolean(context,"isLogin");
        if(isLogin){
            userid = Preference.GetPreference(context,"userId");
        }
    }

    private void getData(){
        loading.show();
        // The millisecond timestamp goes into both t and sign, and sign is the plain concatenation
        // timestamp + userId, e.g. "1000" with userId "7" gives "10007".
        String timestamp = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            object.put("t",timestamp);
            object.put("sign",timestamp + Preference.GetPreference(context,"userId"));
            object.put("userId",Preference.GetPreference(context,"userId"));
            object.put("COMP_ID",GOODS_CODE);
            object.put("tmnlType", "Android");
            object.put("tmnlId", SystemUtils.getIMEI(context));
            object.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The whole request object is encrypted by DESUtil and sent as a single form field named
        // json.
        map.put("json", DESUtil.encrypt(context, object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getCollectionDetil, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                // An empty body is reported the same way as unparseable JSON, through the
                // data-failure toast.
                if (response.length() > 0){
                    try {
                        JSONObject object = new JSONObject(response);
                        String rspCode = object.optString("rspcode");
                        String rspDesc = object.optString("rspdesc");
                        // On "0000" the rspdesc key holds an array whose first element describes
                        // the collection; on any other code it holds the text message that is
                        // toasted.
                        if(rspCode.equals("0000")){
                            JSONArray array = object.optJSONArray("rspdesc");
                            JSONObject object1 = array.optJSONObject(0);
                            D_COMP_ID = object1.optString("COMP_ID");
                            D_COMP_DESC = object1.optString("COMP_DESC");
                            D_GOOD_TYPE = object1.optString("GOOD_TYPE");
                            array2 = object.optJSONArray("rspdesc2");
                            // Each element of rspdesc2 becomes one row map, and missing keys
                            // become empty strings through optString.
                            for (int i = 0;i < array2.length();i++) {
                                JSONObject obj = array2.optJSONObject(i);
                                String COMP_ID = obj.optString("COMP_ID");
                                String WORKS_ID = obj.optString("WORKS_ID");
                                String SHOW_ORDER = obj.optString("SHOW_ORDER");
                                String DEAL_TIME = obj.optString("DEAL_TIME");
                                String AUTHOR = obj.optString("AUTHOR");
                                String COVER = obj.optString("COVER");
                                String GOODS_NAME = obj.optString("GOODS_NAME");
                                String GOOD_TYPE = obj.optString("GOOD_TYPE");

                                Map<String,String> groupMap = new HashMap<>();
                                groupMap.put("COMP_ID",COMP_ID);
                                groupMap.put("WORKS_ID",WORKS_ID);
                                groupMap.put("SHOW_ORDER",SHOW_ORDER);
                                groupMap.put("DEAL_TIME",DEAL_TIME);
                                groupMap.put("AUTHOR",AUTHOR);
                                groupMap.put("COVER",COVER);
                                groupMap.put("GOODS_NAME",GOODS_NAME);
                                groupMap.put("GOOD_TYPE",GOOD_TYPE);
                                list.add(groupMap);
                            }
                            // The adapter is created only after a successful reply, so
                            // collectionAdapter is null until then.
                            collectionAdapter = new CollectionAdapter(context,list);
                            gv_collection.setAdapter(collectionAdapter);
                        }else{
                            ToastBox.setMessage(context,rspDesc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }

                }else{
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    private void getIsLook(){
        String timestamp = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            object.put("t",timestamp);
            // This sign also appends GOODS_CODE: timestamp "1000", userId "7" and GOODS_CODE "A1"
            // give "10007A1".
            object.put("sign",timestamp + Preference.GetPreference(context,"userId") + GOODS_CODE);
            object.put("userId",Preference.GetPreference(context,"userId"));
            object.put("collectId",GOODS_CODE);
            object.put("type","2");
            object.put("tmnlType", "Android");
            object.put("tmnlId", SystemUtils.getIMEI(context));
            object.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.isStoreScan, map, new CallBackUtil.CallBackString() {
            // A failed request is ignored, so the icon keeps its current image and collect stays
            // "0".
            @Override
            public void onFailure(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.optString("rspcode").equals("0000")) {
                            String scan = object.optString("rspscan");
                            collect = object.optString("rspcoll");
                            // rspcoll "1" shows the filled icon; any other value, including an
                            // empty or missing one, shows the plain icon.
                            if (collect.equals("1")) {
                                iv_collect.setImageResource(R.mipmap.menu_collect_ed);
                            } else {
                                iv_collect.setImageResource(R.mipmap.collect);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setCollect(){
        // The message is set before show(), and it stays on this shared Loading instance for any
        // later show.
        loading.ChangeDlgMsg("请稍等。。。");
        loading.show();
        String timestamp = String.valueOf(new Date().getTime());
        JSONObject object = new JSONObject();
        try {
            object.put("t",timestamp);
            object.put("sign",timestamp + Preference.GetPreference(context,"userId"));
            object.put("userId",Preference.GetPreference(context,"userId"));
            // The same GOODS_CODE is sent as storeId with collectType "2"; the request carries no
            // target state, so the new state is inferred locally in onResponse.
            object.put("storeId",GOODS_CODE);
            object.put("collectType","2");
            object.put("tmnlType", "Android");
            object.put("tmnlId", SystemUtils.getIMEI(context));
            object.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, object.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.userCollect, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if (response.length() > 0){
                    try {
                        JSONObject object = new JSONObject(response);
                        if(object.optString("rspcode").equals("0000")){
                            String rspdesc = object.optString("rspdesc");
                            ToastBox.setMessage(context,rspdesc);
                            // The flag and icon flip from their current value instead of being
                            // read back from the server: "1" becomes "0" with the plain icon, and
                            // anything else becomes "1" with the filled icon.
                            if(collect.equals("1")){
                                collect = "0";
                                iv_collect.setImageResource(R.mipmap.collect);
                            }else{
                                collect = "1";
                                iv_collect.setImageResource(R.mipmap.menu_collect_ed);
                            }
                        }else{
                            // Codes other than "0000" show a fixed failure text instead of the
                            // server's rspdesc.
                            ToastBox.setMessage(context,"操作失败");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                IntentClass.closeintent(context,CollectionActivity.class);
                finish();
                break;
            case R.id.btn_collect:
                // isLogin holds the value read in the latest onResume; when it is false, the login
                // screen is opened with type "login" and no collect request is sent.
                if (isLogin) {
                    setCollect();
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("type","login");
                    startActivity(intent);
                }
                break;
            case R.id.btn_detail:
                IntentClass.mainintent(context,CollectionExpatiateActivity.class);
                Intent intent = new Intent(context,CollectionExpatiateActivity.class);
                Bundle bundle = new Bundle();
                // D_COMP_DESC stays empty until getData succeeds, so a tap before that sends an
                // empty description, and the description screen then adds no paragraphs.
                bundle.putString("expatiate",D_COMP_DESC  );
                bundle.putString("GOODS_NAME",GOODS_NAME);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        IntentClass.mainintent(context, SectionActivity.class);
        Intent intent = new Intent(context, SectionActivity.class);
        Bundle bundle = new Bundle();
        // The position indexes list, so each cell maps to the row at the same index; WORKS_NAME
        // and CGER_NAME are taken from that row's GOODS_NAME and AUTHOR.
        bundle.putString("WORKS_ID", list.get(position).get("WORKS_ID"));
        bundle.putString("WORKS_NAME", list.get(position).get("GOODS_NAME"));
        bundle.putString("CGER_NAME", list.get(position).get("AUTHOR"));
        bundle.putString("GOODS_CODE", GOODS_CODE);
        bundle.putString("GOODS_NAME", GOODS_NAME);
        bundle.putString("whichPage","collection");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Appends up to 20 more rows from array2 to list and refreshes the grid. The page is cut to
     * what remains: with 45 works and upNum 40, num becomes 5, rows 40 to 44 are added and upNum
     * becomes 45, so the next call takes the else branch and only shows the toast.
     */
    public void onPullUpToRefresh() {
        if(upNum != array2.length()) {
            JSONObject object;
            String COMP_ID, WORKS_ID, SHOW_ORDER, DEAL_TIME, AUTHOR, COVER, GOODS_NAME, GOOD_TYPE;
            int num = 20;
            if (upNum + 20 > array2.length()) {
                num = array2.length() - upNum;
            }
            for (int i = upNum; i < upNum + num; i++) {
                object = array2.optJSONObject(i);
                COMP_ID = object.optString("COMP_ID");
                WORKS_ID = object.optString("WORKS_ID");
                SHOW_ORDER = object.optString("SHOW_ORDER");
                DEAL_TIME = object.optString("DEAL_TIME");
                AUTHOR = object.optString("AUTHOR");
                COVER = object.optString("COVER");
                GOODS_NAME = object.optString("GOODS_NAME");
                GOOD_TYPE = object.optString("GOOD_TYPE");

                Map<String, String> map = new HashMap<>();
                map.put("COMP_ID", COMP_ID);
                map.put("WORKS_ID", WORKS_ID);
                map.put("SHOW_ORDER", SHOW_ORDER);
                map.put("DEAL_TIME", DEAL_TIME);
                map.put("AUTHOR", AUTHOR);
                map.put("COVER", COVER);
                map.put("GOODS_NAME", GOODS_NAME);
                map.put("GOOD_TYPE", GOOD_TYPE);
                list.add(map);
            }
            upNum = upNum + num;
            // This relies on collectionAdapter, which exists only after getData has succeeded.
            collectionAdapter.notifyDataSetChanged();
        }else{
            ToastBox.setMessage(context,"已经到底");
        }
    }
}
