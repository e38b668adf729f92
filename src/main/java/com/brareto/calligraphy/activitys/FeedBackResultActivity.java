/*
 * Shows the signed-in user's submitted feedback and its handling state as a list, and opens a
 * dialog with the full text of any row that is tapped. Each onResume reads userId from
 * preferences. If it is empty the screen closes; otherwise requestFeedback posts an encrypted
 * request. On a "0000" reply it rebuilds feedBackList and attaches a new FeedBackResultAdapter.
 * The adapter and the item click handler both read feedBackList by position, so that list is the
 * one source for the row contents and the dialog text.
 */
package com.brareto.calligraphy.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.util.ApiUrls;
import com.brareto.calligraphy.util.DialogUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.EmojiUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackResultActivity extends BaseActivity {

    /**
     * Created once in onCreate. It is shown before each request and hidden in both the response
     * callback and the failure callback.
     */
    Loading loadingDialog;

    ListView resultListView;

    LinearLayout backButton;

    /**
     * Set to this in onCreate. The dialog, adapter, toasts and request helpers all use it.
     */
    Context context;

    /**
     * Holds one map per feedback entry, keyed by the JSON field names copied in onResponse. It is
     * cleared at the start of every non-empty reply and refilled only on "0000".
     */
    List<Map<String,String>> feedBackList = new ArrayList<>();

    /**
     * Reloaded from preferences on every onResume. An empty value closes the screen instead of
     * sending a request.
     */
    String userId = "";

    /**
     * The last dialog built by showResult. It stays null until the first row tap and is replaced
     * by each later tap.
     */
    AlertDialog dialog = null;

    private void initViews(){

        backButton = (LinearLayout)findViewById(R.id.btn_back);
        backButton.setOnClickListener(FeedBackResultActivity::goBack);

        resultListView = (ListView)findViewById(R.id.lv_feedback_result);
        resultListView.setOnItemClickListener(this::onItemClick);
    }

    /**
     * Static because it uses no instance state. The screen is closed through MyApplication by its
     * class.
     */
    private static void goBack(View v){
        MyApplication.finishActivity(FeedBackResultActivity.class);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Rows map one to one onto feedBackList because the adapter reads the same list.
        String feedBackContent = feedBackList.get(position).get("feedBackContent");
        showResult(feedBackContent);
    }

    /*弹出层*/
    private void showResult(String result){
        // Builds a new dialog from pop_feedback_result on each tap. Its close button calls
        // closeDialog, which dismisses whatever dialog currently holds.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.pop_feedback_result, null);
        LinearLayout btnClose = (LinearLayout)view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this::closeDialog);

        TextView txtResult = (TextView)view.findViewById(R.id.txt_result_content);
        // The stored content is passed through EmojiUtil.emojiRecovery before display. If that
        // throws UnsupportedEncodingException, only the trace is printed and the text view keeps
        // the text from its layout.
        try {
            txtResult.setText(EmojiUtil.emojiRecovery(result));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        builder.setView(view);
        dialog = builder.create();
        dialog.show();
    }

    /*关闭弹出层*/
    private void closeDialog(View v){
        // Reached only from the close button of a dialog that is showing, so dialog has been
        // assigned by then.
        dialog.dismiss();
    }

    private void requestFeedback(){

        // Shown before the request is sent. Both callback paths hide it again.
        loadingDialog.show();

        JSONObject json = new JSONObject();

        // Epoch milliseconds as a decimal string, such as "1234567890123". It is sent as t and
        // also forms the start of sign.
        String time = String.valueOf(new Date().getTime());

        try {
            json.put("t",time);
            // sign is the same time string with userId appended. For example, time "123" and
            // userId "u1" give "123u1".
            json.put("sign",time+userId);
            json.put("userId",userId);
            // The terminal id and app version come from SystemUtils for the current device.
            json.put("tmnlId", SystemUtils.getIMEI(context));
            json.put("tmnlType","Android");
            json.put("version",SystemUtils.getVerName(context));
        } catch (JSONException e) {
            // A JSONException is only printed. The request still goes out with whatever fields
            // were put before the failure.
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();

        // The whole JSON travels as a single form field named "json", after passing through
        // DESUtil.encrypt.
        params.put("json", DESUtil.encrypt(context, json.toString()));

        OkhttpUtil.okHttpPost(ApiUrls.FEEDBACK_RESULT, params, new CallBackUtil.CallBackString() {

            @Override
            public void onResponse(String response){

                // Hidden first, so the loading indicator goes away whatever the reply contains.
                loadingDialog.hide();

                // An empty body is treated like a failure and only shows the fail toast.
                if(response.length() > 0){

                    try {

                        feedBackList.clear();

                        JSONObject responseObj = new JSONObject(response);

                        String resultCode = responseObj.optString("rspcode");

                        String resultDesc = responseObj.optString("rspdesc");

                        // Only "0000" rebuilds the list. "20102" shows rspdesc in a dialog,
                        // "20104" sends the user to login, and any other code shows rspdesc as a
                        // toast.
                        if(resultCode.equals("0000")){

                            JSONArray arr = responseObj.optJSONArray("data");

                            int l = arr.length();

                            // Each element becomes one map with eight string fields. optString
                            // gives "" for a missing field, so every key is present in every map.
                            for(int i=0;i<l;i++){
                                JSONObject objTmp = arr.optJSONObject(i);

                                String evaluateStar = objTmp.optString("evaluateStar");
                                String feedBackClass = objTmp.optString("feedBackClass");
                                String feedBackContent = objTmp.optString("feedBackContent");
                                String feedBackTime = objTmp.optString("feedBackTime");
                                String replayContent = objTmp.optString("replayContent");
                                String isReplay = objTmp.optString("isReplay");
                                String dealResult = objTmp.optString("dealResult");
                                String dealResultCode = objTmp.optString("dealResultCode");

                                Map<String,String> mp = new HashMap<String,String>();

                                mp.put("evaluateStar",evaluateStar);
                                mp.put("feedBackClass",feedBackClass);
                                mp.put("feedBackContent",feedBackContent);
                                mp.put("feedBackTime",feedBackTime);
                                mp.put("replayContent",replayContent);
                                mp.put("isReplay",isReplay);
                                mp.put("dealResult",dealResult);
                                mp.put("dealResultCode",dealResultCode);

                                feedBackList.add(mp);
                            }

                            // A new adapter is set on each success, reading the refilled
                            // feedBackList.
                            resultListView.setAdapter(new FeedBackResultAdapter());

                        }else if(resultCode.equals("20102")){
                            DialogUtil.showMessageDialog(resultDesc, FeedBackResultActivity.this);
                        }else if(resultCode.equals("20104")){
                            //需要登录
                            IntentClass.mainintent(context, com.brareto.calligraphy.activitys.LoginActivity.class);
                            // The "login" type extra goes to LoginActivity, which is recorded with
                            // IntentClass.mainintent before it starts, as on the other screens.
                            Intent intent = new Intent(context, com.brareto.calligraphy.activitys.LoginActivity.class);
                            intent.putExtra("type", "login");
                            startActivity(intent);
                        }else{
                            ToastBox.setMessage(context, resultDesc);
                        }

                    } catch (Exception e) {
                        // Any failure while parsing prints the trace and shows the generic fail
                        // toast. The list may be left partly filled or empty.
                        e.printStackTrace();
                        ToastBox.fail(context);
                    } finally {
                        // The list was cleared above whatever the reply, so a shown adapter is told.
                        if(resultListView.getAdapter() != null){
                            ((BaseAdapter)resultListView.getAdapter()).notifyDataSetChanged();
                        }
                    }

                }else{
                    ToastBox.fail(context);
                }
            }

            @Override
            public void onFailure(Call call,Exception e){
                loadingDialog.hide();
                ToastBox.fail(context);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_feedback_result);

        loadingDialog = new Loading(context,"",false);

        initViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Read on every resume, so a change of login is picked up and the list is reloaded each
        // time the screen comes back to the front.
        userId = Preference.GetPreference(context,"userId");
        if(userId.length() > 0){
            requestFeedback();
        }else{
            ToastBox.setMessage(context, "请先登录");
            MyApplication.finishActivity(FeedBackResultActivity.class);
        }
    }

    /**
     * Binds each feedBackList entry to an item_feedback_result row. Recycled rows are reused
     * through ViewHolder.
     */
    class FeedBackResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int len = feedBackList.size();
            return len;
        }

        @Override
        public Object getItem(int position) {
            return feedBackList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag. Only new rows are inflated
            // and have their child views looked up.
            if (convertView == null) {

                convertView = View.inflate(context,R.layout.item_feedback_result,null);

                holder = new ViewHolder();

                holder.icon = (ImageView)convertView.findViewById(R.id.iv_feedback_state);
                holder.dateText = (TextView) convertView.findViewById(R.id.txt_feedback_date);
                holder.contentText = (TextView)convertView.findViewById(R.id.txt_feedback_content);
                holder.stateText = (TextView)convertView.findViewById(R.id.txt_feedback_state);

                convertView.setTag(holder);				//绑定ViewHolder对象
            } else {
                holder = (ViewHolder) convertView.getTag();				//取出ViewHolder对象
            }

            String dealResult = feedBackList.get(position).get("dealResult");

            String dealResultCode = feedBackList.get(position).get("dealResultCode");

            holder.dateText.setText(feedBackList.get(position).get("feedBackTime"));

            try {
                String decodeStr = feedBackList.get(position).get("feedBackContent");
                holder.contentText.setText(EmojiUtil.emojiRecovery(decodeStr));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            holder.stateText.setText(dealResult);

            // A dealResultCode of "1" picks one state icon. Any other value, including "" from a
            // missing field, picks the other.
            if(dealResultCode.equals("1")){
                holder.icon.setImageResource(R.mipmap.feedback_xiuzheng);
            }else{
                holder.icon.setImageResource(R.mipmap.feedback_chuli);
            }



            return convertView;
        }

        /**
         * Caches a row's four child views, so findViewById runs only once per inflated row.
         */
        class ViewHolder {

            ImageView icon;
            TextView dateText;
            TextView contentText;
            TextView stateText;
        }

    }
}
