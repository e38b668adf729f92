/*
 * Lets the user pick a feedback category, type a message and submit it to the server. The two
 * category images act as a toggle that writes the chosen label into TYPE. The confirm button trims
 * the text and, if anything is left, passes it to setFeedBack. setFeedBack builds a JSON body,
 * encrypts it with DESUtil into a single "json" form field and posts it to UrlUtils.newDiscuss. A
 * loading dialog covers the request, and the screen closes itself only when the server answers
 * with rspcode "0000".
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.EmojiUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener{

    private ImageView btn_questioned,btn_suggest;
    private LinearLayout btn_back,btn_edittext;
    private Button btn_fb_affirm;
    /**
     * Category label sent as FEEDBACK_CLASS; it starts as the suggestion label, so a submit
     * without touching either category image is filed as a suggestion.
     */
    private String TYPE = "功能建议";
    private EditText et_feedback;
    private Loading loading;

    private Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.layout_feedback);

        // Created once here with an empty message so setFeedBack can reuse it; its text is
        // replaced before each show.
        loading = new Loading(context,"",false);

        // Must run after setContentView, because findViewById looks views up in the layout that
        // call sets.
        initView();
    }

    private void initView() {
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_edittext = (LinearLayout) findViewById(R.id.btn_edittext);
        btn_edittext.setOnClickListener(this);

        btn_suggest = (ImageView) findViewById(R.id.btn_suggest);
        btn_suggest.setOnClickListener(this);

        btn_questioned = (ImageView) findViewById(R.id.btn_questioned);
        btn_questioned.setOnClickListener(this);

        btn_fb_affirm = (Button) findViewById(R.id.btn_fb_affirm);
        btn_fb_affirm.setOnClickListener(this);

        et_feedback = (EditText) findViewById(R.id.et_feedback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                IntentClass.closeintent(context,FeedBackActivity.class);
                finish();
                break;
            case R.id.btn_suggest:
                // Each category case swaps both images, so only the chosen one shows its selected
                // variant; the label set here is what the next submit sends.
                TYPE = "功能建议";
                btn_suggest.setImageResource(R.mipmap.feedback_suggested);
                btn_questioned.setImageResource(R.mipmap.feedback_question);
                break;
            case R.id.btn_questioned:
                TYPE = "问题反馈";
                btn_suggest.setImageResource(R.mipmap.feedback_suggest);
                btn_questioned.setImageResource(R.mipmap.feedback_questioned);
                break;
            case R.id.btn_fb_affirm:
                // Trimming means input made only of whitespace counts as empty and gets the prompt
                // instead of a request.
                String discuss = et_feedback.getText().toString().trim();
                if(discuss!=null&&discuss.length()>0){
                    setFeedBack(discuss);
                }else{
                    ToastBox.setMessage(context,"请输入想要反馈的内容");
                }
                break;
            case R.id.btn_edittext:
                // Focus is enabled in code before requestFocus, since requestFocus has no effect
                // on a view that is not focusable; the soft keyboard is then asked to show for the
                // field.
                et_feedback.setFocusable(true);
                et_feedback.setFocusableInTouchMode(true);
                et_feedback.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(et_feedback, 0);
                break;
            default:
                break;
        }
    }

    private void setFeedBack(String content) {
        // The dialog is shown before the request is built so it covers the whole upload; both
        // callbacks below hide it again.
        loading.ChangeDlgMsg("正在上传，请稍等。。。");
        loading.show();

        JSONObject j = new JSONObject();
        try {
            TYPE=new String( TYPE.getBytes("UTF-8"), "UTF-8");
            content = new String( content.getBytes("UTF-8"), "UTF-8");
            // Emoji conversion is applied to the message only, not to the category label.
            content = EmojiUtil.emojiConvert(content);
            j.put("USER_ID", Preference.GetPreference(context,"userId"));
            j.put("EVAL_STAR_LVL", "");
            j.put("FEEDBACK_CLASS", TYPE);
            j.put("REPLY_COMNT", content);
            j.put("GOODS_CODE", "APP");
            j.put("OPERATION", "1");
            j.put("tmnlType","Android");
            j.put("tmnlId", SystemUtils.getIMEI(context));
            j.put("version",SystemUtils.getVerName(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        // The whole JSON object becomes one encrypted string sent as the sole form field "json",
        // the same request shape MainActivity.checkVersion uses.
        params.put("json", DESUtil.encrypt(context, j.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.newDiscuss, params, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // On a network failure the screen stays open with the typed text intact, so the
                // user can submit again.
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String s) {
                loading.hide();
                // An empty body only hides the dialog, with no message to the user.
                if (s.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String rspcode = jsonObject.optString("rspcode");
                        String rspdesc = jsonObject.optString("rspdesc");
                        // The server's rspdesc is shown whatever the code; only "0000" closes the
                        // screen, and any other code leaves it open for another try.
                        ToastBox.setMessage(context,rspdesc);
                        if (rspcode.equals("0000")) {
                            IntentClass.closeintent(context,FeedBackActivity.class);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setMessage(context,"反馈失败");
                    }
                }
            }
        });
    }

}
