/*
 * Binds a phone number to the signed-in user through a two-step SMS flow driven by button clicks.
 * sendCode posts the typed number and keeps the returned msgid, and bangding later sends that
 * msgid with the typed code, the stored userId and device details. A Handler and Runnable count
 * down from 60 and keep the get-code button unclickable meanwhile. On a successful bind the login
 * flag is set, the login and register screens are closed, and a "merge" result also copies the
 * server's profile into preferences.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

/**
 * Handles its own button clicks; onClick dispatches on the view id.
 */
public class VerifyPhoneNumActivity extends BaseActivity implements View.OnClickListener {

    Context context;
    private LinearLayout btn_back;
    private Button btn_verify, btn_getcode;
    private EditText et_phonenum, et_code;
    private LinearLayout btn_etphone, btn_clean_num;
    private RelativeLayout btn_etcode;

    Loading loading;
    /**
     * Filled only by a successful sendCode response; bangding sends whatever it holds, so it is
     * still empty if no code was requested on this screen.
     */
    String msgid = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_verifyphonenum);
        // One dialog is reused for both requests; each request sets its own message before show().
        loading = new Loading(context, "", false);
        initView();
    }

    private void initView() {

        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_clean_num = (LinearLayout) findViewById(R.id.btn_clean_num);
        btn_clean_num.setOnClickListener(this);
        btn_getcode = (Button) findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(this);
        btn_verify = (Button) findViewById(R.id.btn_verify);
        btn_verify.setOnClickListener(this);

        btn_etphone = (LinearLayout) findViewById(R.id.btn_etphone);
        btn_etcode = (RelativeLayout) findViewById(R.id.btn_etcode);

        et_phonenum = (EditText) findViewById(R.id.et_phonenum);
        et_phonenum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button is visible only while the number field has text, so clearing
                // the field also hides it.
                if (charSequence.length() > 0) {
                    btn_clean_num.setVisibility(View.VISIBLE);
                } else {
                    btn_clean_num.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_code = (EditText) findViewById(R.id.et_code);

        // The wrapping layouts are tap targets, so a tap near a field also focuses it and raises
        // the keyboard.
        btn_etphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditText(et_phonenum);
            }
        });
        btn_etcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditText(et_code);
            }
        });
    }

    private void setEditText(EditText editText) {
        // Focusability is set again before requestFocus so the call can succeed even if the layout
        // made the field unfocusable.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Puts the caret at position 0, before any existing text.
        editText.setSelection(0);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    @Override
    public void onClick(View view) {
        // Both fields are read on every click, including back and clear, where the values go
        // unused.
        String phoneNum = et_phonenum.getText().toString();
        String inputcode = et_code.getText().toString();
        switch (view.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, VerifyPhoneNumActivity.class);
                this.finish();
                break;
            case R.id.btn_clean_num:
                et_phonenum.setText("");
                break;
            case R.id.btn_verify:
                // Checks run in order and stop at the first failure, so one toast appears per tap.
                // Only lengths are checked: "12345678901" passes, and any code of 6 or more
                // characters passes, such as a 7-character one.
                if (phoneNum.length() == 0) {
                    ToastBox.setMessage(context, "请填写手机号码");
                } else if (phoneNum.length() != 11) {
                    ToastBox.setMessage(context, "手机号格式不正确");
                } else if (inputcode.length() == 0) {
                    ToastBox.setMessage(context, "请填写验证码");
                } else if (inputcode.length() < 6) {
                    ToastBox.setMessage(context, "请填写6位数验证码");
                } else {
                    bangding();
                }
                break;
            case R.id.btn_getcode:

                // Requesting a code needs only the phone checks; the code field is ignored.
                if (phoneNum.length() == 0) {
                    ToastBox.setMessage(context, "请填写手机号码");
                } else if (phoneNum.length() != 11) {
                    ToastBox.setMessage(context, "手机号格式不正确");
                } else {
                    sendCode();
                }
                break;
        }
    }

    private void sendCode() {
        loading.ChangeDlgMsg("正在获取验证码，请稍等。。。");
        loading.show();
        // Milliseconds since the epoch, sent as the request's "t" value.
        String t = String.valueOf(new Date().getTime());
        JSONObject request = new JSONObject();
        try {
            request.put("t", t);
            // The SMS request sends an empty sign and userId, unlike bangding.
            request.put("sign", "");
            request.put("userId", "");
            request.put("telnum", et_phonenum.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The JSON goes through DESUtil.encrypt and is sent as the single form field "json".
        map.put("json", DESUtil.encrypt(context, request.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.sendSMSCode, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String rspcode = jsonObject.optString("rspcode");
                    String rspdesc = jsonObject.optString("rspdesc");
                    // Only "0000" counts as success; it stores msgid and starts the countdown with
                    // its first tick one second later. rspdesc is shown in every parsed case,
                    // success included.
                    if (rspcode.equals("0000")) {
                        msgid = jsonObject.optString("msgid");
                        btn_getcode.setClickable(false);
                        handler.postDelayed(runnable, 1000);
                    }
                    ToastBox.setMessage(context, rspdesc);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON shows a generic data error and leaves the button
                    // usable.
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    private void bangding() {
        loading.ChangeDlgMsg("正在绑定，请稍等。。。");
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject request = new JSONObject();
        try {
            request.put("t", t);
            // The sign is the timestamp with the stored userId appended. For example, t "1000" and
            // userId "42" give "100042".
            request.put("sign", t + Preference.GetPreference(this, "userId"));
            request.put("userId", Preference.GetPreference(this, "userId"));
            // Fields are re-read here rather than passed from onClick, so the values are those at
            // request time.
            request.put("phoneNo", et_phonenum.getText().toString());
            request.put("shareCode", "");
            request.put("code", et_code.getText().toString());
            request.put("msgid", msgid);
            request.put("version", SystemUtils.getVerName(context));
            request.put("tmnlId", SystemUtils.getIMEI(context));
            request.put("tmnlType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, request.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.bindPhone, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                // An empty body counts as a failed bind and closes the screen. A parsed response
                // whose code is not "0000" only shows rspdesc and keeps the screen open for
                // another try.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String rspcode = jsonObject.optString("rspcode");
                        String rspdesc = jsonObject.optString("rspdesc");
                        ToastBox.setMessage(context, rspdesc);
                        String bindtype = jsonObject.optString("bindtype");
                        if (rspcode.equals("0000")) {
                            // Only a "merge" bind replaces the stored profile; other bind types
                            // keep the existing preferences.
                            if (bindtype.equals("merge")) {
                                JSONObject data = jsonObject.optJSONObject("data");
                                setUserInfo(data);
                            }
                            // The login flag is set before the screens close, so whatever opens
                            // next sees the user as logged in.
                            Preference.SetBoolean(context, "isLogin", true);
                            IntentClass.closeintent(context, RegisterActivity.class);
                            IntentClass.closeintent(context, LoginActivity.class);
                            IntentClass.closeintent(context, VerifyPhoneNumActivity.class);
                            // Login and register are closed both through IntentClass and through
                            // MyApplication's activity tracking before this screen finishes.
                            MyApplication.finishSingleActivityByClass(LoginActivity.class);
                            MyApplication.finishSingleActivityByClass(RegisterActivity.class);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparsable JSON also closes the screen, after the failure toast.
                        ToastBox.setMessage(context, "绑定失败");
                        finish();
                    }
                } else {
                    ToastBox.setMessage(context, "绑定失败");
                    finish();
                }
            }
        });
    }

    /**
     * Copies selected profile fields from the bind response into preferences. The optString calls
     * whose results are discarded have no effect.
     */
    private void setUserInfo(JSONObject data) {

        data.optString("acptAddr");
        data.optString("acptPersnContactPhone");
        data.optString("acptPersnName");
        data.optString("adsSwtch");
        String age = data.optString("age");
        String birthday = data.optString("birthDay");
        String city = data.optString("city");
        data.optString("country");
        data.optString("createTime");
        data.optString("dealTime");
        String sex = data.optString("gender");
        String headUrl = data.optString("head");
        data.optString("isSecondCert");
        data.optString("mblogAcct");
        data.optString("mbox");
        data.optString("mmsgAcct");
        String nickName = data.optString("nickname");
        String phoneNum = data.optString("phoneNo");
        data.optString("province");
        data.optString("pushSwtch");
        data.optString("sourceAppUserId");
        String specInviteCode = data.optString("specInviteCode");
        data.optString("statusTime");
        String userId = data.optString("userId");
        data.optString("userStatus");
        data.optString("zipCode");

        // optString returns "" for a missing key, so any absent field here replaces its stored
        // value with an empty string.
        Preference.SetPreference(context, "phoneNum", phoneNum);
        Preference.SetPreference(context, "userId", userId);
        Preference.SetPreference(context, "nickname", nickName);
        // City is written only when non-empty, so an absent city keeps the previously stored one.
        if (city != null && city.length() > 0) {
            Preference.SetPreference(context, "city", city);
        }
        Preference.SetPreference(context, "age", age);
        Preference.SetPreference(context, "birthDay", birthday);
        Preference.SetPreference(context, "gender", sex);
        Preference.SetPreference(context, "headUrl", headUrl);
        Preference.SetPreference(context, "specInviteCode", specInviteCode);
        Preference.SetPreference(context, "password", "123456");
    }
    //60秒的倒计时

    android.os.Handler handler = new android.os.Handler();
    /**
     * Seconds left in the resend countdown; run() sets it back to 60 when it reaches 0, ready for
     * the next request.
     */
    int recLen = 60;
    /**
     * Each run subtracts one and either shows the remaining seconds and reposts itself one second
     * later, or, at 0, restores the label and clickability. Trace: the first run shows "59 s", the
     * 59th shows "1 s", and the 60th, about 60 seconds after the request succeeded, unlocks the
     * button.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen == 0) {
                recLen = 60;
                btn_getcode.setText("获取");
                btn_getcode.setClickable(true);
            } else {
                btn_getcode.setText(recLen + " s");
                handler.postDelayed(this, 1000);
            }
        }
    };

}
