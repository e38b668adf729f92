/*
 * Resets the user's password by SMS. The user enters a phone number and asks for a code, then
 * submits that code with a new password typed twice. sendCode stores the msgid the server returns,
 * and changePwd sends it back, so a code request has to succeed before a change can match. Both
 * requests build a JSON payload with a millisecond timestamp and terminal fields, pass it through
 * DESUtil.encrypt, and post it as the form field "json" through OkhttpUtil; the shared loading
 * dialog is hidden in every callback. A successful code request starts a handler-driven countdown,
 * and a successful change removes the stored "password" preference and closes the screen.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Loading;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private EditText et_phonenum,et_code,et_password,et_repassword;
    private LinearLayout btn_back,btn_etphone,btn_etpassword,btn_etrepassword,btn_clean_num,btn_clean_pwd,btn_clean_repwd;
    private RelativeLayout btn_etcode;
    private Button btn_code,btn_change;
    private String userid = "";
    private String msgid = "";
    private Loading loading;
    /**
     * The Handler is created with the activity instance, so it posts to the main thread and the
     * runnable may touch btn_code directly.
     */
    Handler handler = new Handler();
    /**
     * Seconds left before another code can be requested. It is put back to 60 when the countdown
     * ends, so the next successful send starts from a full minute.
     */
    int recLen = 60;
    // Counts down the resend delay on the code button once per second
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Worked case: the first post runs one second after a successful send and shows "59
            // s". Each later tick lowers the value by one, and on the sixtieth tick it reaches 0,
            // which stops reposting and makes the button clickable again.
            recLen--;
            if (recLen == 0){
                recLen = 60;
                btn_code.setText("获取");
                btn_code.setClickable(true);
            }else {
                btn_code.setText(recLen + " s");
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        setContentView(R.layout.activity_changepassword);
        // One Loading dialog serves both requests; each request sets its own message before
        // calling show().
        loading=new Loading(context, "", false);
        userid= Preference.GetPreference(context, "userId");
        initView();
    }

    private void initView(){
        btn_back=(LinearLayout)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_clean_num=(LinearLayout)findViewById(R.id.btn_clean_num);
        btn_clean_num.setOnClickListener(this);
        btn_clean_pwd=(LinearLayout)findViewById(R.id.btn_clean_pwd);
        btn_clean_pwd.setOnClickListener(this);
        btn_clean_repwd=(LinearLayout)findViewById(R.id.btn_clean_repwd);
        btn_clean_repwd.setOnClickListener(this);
        et_phonenum=(EditText)findViewById(R.id.et_phonenum);
        et_code=(EditText)findViewById(R.id.et_code);
        et_password=(EditText)findViewById(R.id.et_password);
        et_repassword=(EditText)findViewById(R.id.et_repassword);
        btn_code=(Button)findViewById(R.id.btn_code);
        btn_code.setOnClickListener(this);
        btn_change=(Button)findViewById(R.id.btn_change);
        btn_change.setOnClickListener(this);
        // The text watchers set up in initEditText write to btn_clean_num, btn_clean_pwd and
        // btn_clean_repwd, so those views must already be looked up above before this call.
        initEditText();
        btn_etphone = (LinearLayout) findViewById(R.id.btn_etphone);
        // The tappable row around each field forwards the tap to setEditText, so touching anywhere
        // in the row focuses that field and opens the keyboard.
        btn_etphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditText(et_phonenum);
            }
        });
        btn_etcode = (RelativeLayout) findViewById(R.id.btn_etcode);
        btn_etcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditText(et_code);
            }
        });
        btn_etpassword = (LinearLayout) findViewById(R.id.btn_etpassword);
        btn_etpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditText(et_password);
            }
        });
        btn_etrepassword = (LinearLayout) findViewById(R.id.btn_etrepassword);
        btn_etrepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditText(et_repassword);
            }
        });
    }

    /**
     * Forces the field to be focusable in touch mode before requestFocus so the focus request
     * takes effect. It then puts the cursor at position 0 and asks InputMethodManager to show the
     * soft keyboard for that field.
     */
    private void setEditText(EditText editText){
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(0);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    private void initEditText(){
        // In these listeners, returning true consumes the IME action so focus stays where the code
        // put it. Returning false after moving focus lets the default "next" handling run as well.
        // For example, a 10-digit number shows the format toast and keeps focus on the phone
        // field.
        et_phonenum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (v.getText().toString().length() == 0) {
                        ToastBox.setMessage(context, "请填写手机号码");
                        et_phonenum.requestFocus();
                    } else if (v.getText().toString().length() != 11) {
                        ToastBox.setMessage(context, "手机号格式不正确");
                        et_phonenum.requestFocus();
                    }else {
                        et_code.requestFocus();
                        return false;
                    }
                }
                return true;
            }
        });
        et_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    // The length < 6 test already covers the empty case. Only a lower bound is
                    // checked, so a 7-character code also moves on to the password field.
                    if (v.getText().toString().length() == 0 || v.getText().toString().length()<6) {
                        ToastBox.setMessage(context, "请填写6位验证码");
                        et_code.requestFocus();
                    }else{
                        et_password.requestFocus();
                        return false;
                    }
                }
                return true;
            }
        });
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (v.getText().toString().length() == 0) {
                        ToastBox.setMessage(context, "请填写密码");
                        et_code.requestFocus();
                    }else if (v.getText().toString().length()<6) {
                        ToastBox.setMessage(context, "密码长度不小于6位");
                        et_code.requestFocus();
                    }else {
                        et_repassword.requestFocus();
                        return false;
                    }
                }
                return true;
            }
        });
        et_repassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO on the last field submits directly. The match with et_password is tested
                // before the length, so a mismatch is reported even when both entries are short.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (!v.getText().toString().equals(et_password.getText().toString())) {
                        ToastBox.setMessage(context, "两次密码输入不一致，请重新输入");
                    }else if (v.getText().toString().length() == 0 || v.getText().toString().length()<6){
                        ToastBox.setMessage(context, "请填写6位验证码");
                        et_code.requestFocus();
                    }else {
                        changePwd();
                    }
                }
                return true;
            }
        });
        // Types 0, 1 and 2 pick the phone, password and repeat-password clear buttons; et_code
        // gets no watcher and has no clear button.
        et_phonenum.addTextChangedListener(new myTextWatcher(0));
        et_password.addTextChangedListener(new myTextWatcher(1));
        et_repassword.addTextChangedListener(new myTextWatcher(2));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                IntentClass.closeintent(context, ChangePasswordActivity.class);
                finish();
                break;
            case R.id.btn_code:
                // The phone number is checked only by length: any 11 characters pass on to
                // sendCode.
                if (et_phonenum.getText().length()==0) {
                    ToastBox.setMessage(context, "请填写手机号码");
                    et_phonenum.requestFocus();
                } else if (et_phonenum.getText().toString().length()!=11) {
                    ToastBox.setMessage(context, "手机号格式不正确");
                }else{
                    sendCode();
                }
                break;
            case R.id.btn_change:
                // The checks run in order and stop at the first failure: phone present, phone
                // length 11, password present, password at least 6 characters, then both password
                // entries equal.
                if (et_phonenum.getText().length()==0) {
                    ToastBox.setMessage(context, "请填写手机号码");
                    et_phonenum.requestFocus();
                } else if (et_phonenum.getText().toString().length()!=11) {
                    ToastBox.setMessage(context, "手机号格式不正确");
                }else if (et_password.getText().toString().length()==0){
                    ToastBox.setMessage(context, "请填写密码");
                    et_code.requestFocus();
                }else if (et_password.getText().toString().length()<6) {
                    ToastBox.setMessage(context, "密码长度不小于6位");
                    et_code.requestFocus();
                }else if (!et_password.getText().toString().equals(et_repassword.getText().toString())){
                    ToastBox.setMessage(context, "两次密码输入不一致，请重新输入");
                    et_code.requestFocus();
                }else{
                    changePwd();
                }
                break;
            // Clearing a field goes through setText, so the TextWatcher sees an empty string and
            // hides the same clear button.
            case R.id.btn_clean_num:
                et_phonenum.setText("");
                break;
            case R.id.btn_clean_pwd:
                et_password.setText("");
                break;
            case R.id.btn_clean_repwd:
                et_repassword.setText("");
                break;
        }
    }

    private void sendCode(){
        loading.ChangeDlgMsg("正在获取验证码，请稍等。。。");
        loading.show();
        // Milliseconds since the epoch as a decimal string, sent as "t".
        String t=String.valueOf(new Date().getTime());
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("t",t);
            jsonObject.put("sign","");
            jsonObject.put("userId","");
            jsonObject.put("telnum",et_phonenum.getText().toString());
            jsonObject.put("tmnlType","Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version",SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> maps = new HashMap<String, String>();
        // The whole JSON text goes through DESUtil.encrypt, and the result becomes the only form
        // parameter, "json".
        maps.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.sendSMSCode, maps, new CallBackUtil.CallBackString() {

            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                try {
                    JSONObject jo = new JSONObject(response);
                    String rspcode = jo.optString("rspcode");
                    String rspdesc = jo.optString("rspdesc");
                    // "0000" is the only response code treated as success. rspdesc is shown as a
                    // toast either way, so the server's text is what the user sees on failure.
                    if (rspcode.equals("0000")) {
                        msgid=jo.optString("msgid");
                        // Disabling clicks here stops repeat sends until the runnable turns the
                        // button back on after 60 ticks.
                        btn_code.setClickable(false);
                        handler.postDelayed(runnable,1000);
                    }
                    ToastBox.setMessage(context,rspdesc);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not valid JSON lands here: the dialog is already hidden
                    // and a data-failure toast is shown.
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    private void changePwd(){
        loading.ChangeDlgMsg("正在提交，请稍等。。。");
        loading.show();
        String t=String.valueOf(new Date().getTime());
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("t",t);
            // The sign is the timestamp string followed by the phone text. For t "1000" and phone
            // "13800138000" it is "100013800138000".
            jsonObject.put("sign",t+et_phonenum.getText().toString());
            // msgid comes from the last successful sendCode; if no code request succeeded it is
            // still the empty string set at construction.
            jsonObject.put("msgid", msgid);
            jsonObject.put("code",et_code.getText().toString());
            jsonObject.put("phone",et_phonenum.getText().toString());
            // The new password is read from the repeat field. Both submit paths only reach
            // changePwd when it equals et_password.
            jsonObject.put("newsecret",et_repassword.getText().toString());
            jsonObject.put("tmnlType","Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version",SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.updateUserPwdBySms, maps, new CallBackUtil.CallBackString() {

            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                try {
                    // An empty body is reported as a failed change without parsing; a non-empty
                    // body that is not JSON goes to the catch below.
                    if (response.length()>0) {
                        JSONObject jo = new JSONObject(response);
                        String rspcode = jo.optString("rspcode");
                        String rspdesc = jo.optString("rspdesc");
                        if (rspcode.equals("0000")) {
                            // On success the stored password preference is removed before the
                            // screen closes, so the old value is not kept after the change.
                            Preference.RemovePreference(context, "password");
                            IntentClass.closeintent(context, ChangePasswordActivity.class);
                            finish();
                        }
                        ToastBox.setMessage(context,rspdesc);
                    }else{
                        ToastBox.setMessage(context,"密码修改失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastBox.setMessage(context,"密码修改失败");
                }
            }
        });
    }

    // Shows or hides the matching clear button depending on whether the field has text
    class myTextWatcher implements TextWatcher {
        /**
         * Set once by the constructor; it selects which clear button this watcher shows or hides:
         * 0 phone, 1 password, 2 repeat password.
         */
        int type = 0;

        myTextWatcher(int type) {
            this.type = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The decision uses only the text length after the change: any text makes the matching
            // clear button VISIBLE, and empty text makes it GONE so it takes no layout space.
            if (s.length() > 0) {
                if (type == 0) {
                    btn_clean_num.setVisibility(View.VISIBLE);
                } else if (type == 1) {
                    btn_clean_pwd.setVisibility(View.VISIBLE);
                } else if (type == 2) {
                    btn_clean_repwd.setVisibility(View.VISIBLE);
                }
            } else {
                if (type == 0) {
                    btn_clean_num.setVisibility(View.GONE);
                } else if (type == 1) {
                    btn_clean_pwd.setVisibility(View.GONE);
                } else if (type == 2) {
                    btn_clean_repwd.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
