/*
 * Drives the sign-in screen: a phone number with either an SMS code or a password, or sign-in
 * through the WeChat or Weibo apps. onCreate caches a device ID, asking for the phone-state
 * permission when none is stored, and initView routes the buttons to onClick, which validates
 * input and branches into sendCode, login or getWxOrWbCode. Each call to the app's own server (the
 * UrlUtils endpoints) posts one "json" form field holding DESUtil-encrypted JSON and treats
 * rspcode "0000" as success. Weibo sign-in is a chain: getWxOrWbCode starts SSO, onActivityResult
 * hands the result to AuthListener, and that leads to getUserInfo and then wbLogin. A successful
 * login stores the profile through setUserInfo and finishes this activity.
 */
package com.brareto.calligraphy.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds this activity as a Context, so the anonymous callbacks below can use it for toasts,
     * dialogs and preferences.
     */
    private Context context;
    private LinearLayout btn_etphone, btn_etpassword,btn_back,btn_clean_num,btn_clean_pwd,btn_wxlogin,btn_wblogin;
    private RelativeLayout btn_etcode,rl_etpassword;
    private Loading loading;
    private EditText et_phonenum, et_code,et_password;
    private Button btn_login, btn_to_register, btn_pwd_code, btn_getcode,btn_forget_pwd;
    /**
     * msgid is set by a successful sendCode and sent back by login in code mode. IMEI mirrors the
     * "IMEI" preference. type is the "type" extra from the starting intent; the value "register"
     * changes what the register button and a successful login close.
     */
    private String msgid = "",IMEI="",type="";
    private IWXAPI iwxapi;
    /**
     * false means SMS-code mode and true means password mode. btn_pwd_code flips it, and login
     * reads it to choose the endpoint and the fields it sends.
     */
    private boolean isPwd = false;
    /**
     * Assigned only in onCreate when no device ID is cached. setPermissions and
     * onRequestPermissionsResult read it, and they only run after that assignment.
     */
    private TelephonyManager TelephonyMgr;
    private AuthInfo authInfo;
    /**
     * Stays null until a Weibo sign-in starts; onActivityResult checks it before forwarding.
     */
    private SsoHandler mSsoHandler;
    /**
     * Set by AuthListener.onSuccess and read by getUserInfo for the token and uid.
     */
    private Oauth2AccessToken accessToken;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_login);
        loading = new Loading(context, "正在登录，请稍等。。。", false);
        // The device ID is read from the hardware once and then served from this preference. A
        // null or empty cached value triggers the lookup below.
        IMEI = Preference.GetPreference(context,"IMEI");
        if(IMEI==null || IMEI.length()==0) {
            // Must be set before setPermissions, which calls getDeviceId on it when the permission
            // is already held or on older releases.
            TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            setPermissions();
        }
        type = getIntent().getStringExtra("type");
        initView();
    }

    /**
     * On API 23 and later the phone-state permission is granted at runtime. If it is missing, a
     * request goes out with code 1 and the ID is read later in onRequestPermissionsResult. If it
     * is already held, or on older releases, the ID is read at once and cached under "IMEI".
     */
    private void setPermissions() {//android 6.0以上系统权限控制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }else {
                IMEI = TelephonyMgr.getDeviceId();
                Preference.SetPreference(context,"IMEI",IMEI);
            }
        } else {
            IMEI = TelephonyMgr.getDeviceId();
            Preference.SetPreference(context,"IMEI",IMEI);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the phone-state request from setPermissions, is handled. An empty
        // grantResults array, which arrives when the request is interrupted, counts as a denial
        // and shows the alert.
        if(requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // The grant is confirmed again with checkSelfPermission before getDeviceId is
                // called. If that check fails, the alert is shown instead.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    showAlert();
                    return;
                }
                IMEI = TelephonyMgr.getDeviceId();
                Preference.SetPreference(context,"IMEI",IMEI);
            }else {
                showAlert();
            }
        }
    }

    /**
     * Builds the dialog that says permissions are needed. Its positive button reruns
     * setPermissions, which asks again; the negative button only closes it. On API 21 and later
     * the AppCompat alert theme is applied.
     */
    private void showAlert() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle("本应用需要打开相应权限才能正常运行").setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setPermissions();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).create().show();
        builder.setCancelable(false);
    }

    /**
     * Looks up the views and sends most buttons to onClick. The three input containers get their
     * own listeners, so a tap anywhere in a row focuses that row's EditText. Input containers and
     * EditTexts must be found before event() attaches the watchers.
     */
    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_clean_num = findViewById(R.id.btn_clean_num);
        btn_clean_num.setOnClickListener(this);
        btn_clean_pwd = findViewById(R.id.btn_clean_pwd);
        btn_clean_pwd.setOnClickListener(this);
        rl_etpassword  = findViewById(R.id.rl_etpassword);
        rl_etpassword.setOnClickListener(this);
        btn_wxlogin = findViewById(R.id.btn_wxlogin);
        btn_wxlogin.setOnClickListener(this);
        btn_wblogin = findViewById(R.id.btn_wblogin);
        btn_wblogin.setOnClickListener(this);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        btn_to_register = findViewById(R.id.btn_to_register);
        btn_to_register.setOnClickListener(this);
        btn_pwd_code = findViewById(R.id.btn_pwd_code);
        btn_pwd_code.setOnClickListener(this);
        btn_forget_pwd = findViewById(R.id.btn_forget_pwd);
        btn_forget_pwd.setOnClickListener(this);
        btn_getcode = findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(this);
        btn_etcode = findViewById(R.id.btn_etcode);
        btn_etpassword = findViewById(R.id.btn_etpassword);
        et_phonenum = findViewById(R.id.et_phonenum);
        et_code = findViewById(R.id.et_code);
        et_password = findViewById(R.id.et_password);
        btn_etphone = findViewById(R.id.btn_etphone);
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
        btn_etpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditText(et_password);
            }
        });
        event();
    }

    private void event() {
        // Watcher type 0 controls the phone field's clear button and type 1 controls the password
        // field's. The code field gets no watcher and has no clear button.
        et_phonenum.addTextChangedListener(new myTextWatcher(0));
        et_password.addTextChangedListener(new myTextWatcher(1));
    }

    /**
     * Shows a clear button only while its field holds text. Type 0 drives btn_clean_num and type 1
     * drives btn_clean_pwd; any other value changes nothing.
     */
    class myTextWatcher implements TextWatcher {
        int type;
        myTextWatcher(int type){
            this.type=type;
        }
        @Override
        public void onTextChanged (CharSequence s,int start, int before, int count) {
            // Runs on every edit, so typing the first character shows the button and deleting the
            // last one hides it. GONE also frees the layout space the button took.
            if(s.length() > 0){
                if(type==0) {
                    btn_clean_num.setVisibility(View.VISIBLE);
                }else if(type==1){
                    btn_clean_pwd.setVisibility(View.VISIBLE);
                }
            }else{
                if(type==0) {
                    btn_clean_num.setVisibility(View.GONE);
                }else if(type==1){
                    btn_clean_pwd.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void beforeTextChanged (CharSequence s,int start, int count, int after){ }

        @Override
        public void afterTextChanged (Editable s){ }

    }

    /**
     * Makes the field focusable, gives it focus, puts the cursor at position 0 and asks the input
     * method to show the keyboard. The flag 0 passes no special show options.
     */
    private void setEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(0);
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    @Override
    public void onClick(View view) {
        // All three fields are read on every click, even for buttons that ignore them, so each
        // case sees the text as it stood at the moment of the click.
        String phoneNum = et_phonenum.getText().toString();
        String password = et_password.getText().toString();
        String code = et_code.getText().toString();
        switch (view.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, LoginActivity.class);
                finish();
                break;
            case R.id.btn_clean_num:
                et_phonenum.setText("");
                break;
            case R.id.btn_clean_pwd:
                et_password.setText("");
                break;
            case R.id.btn_getcode:
                // Only the length is checked, and it must be exactly 11. For example "12345678901"
                // passes, while a 10-character entry gets the format toast and no request is sent.
                if(phoneNum.length()==0){
                    ToastBox.setMessage(context,"请填写手机号码");
                    break;
                }else if(phoneNum.length()!=11){
                    ToastBox.setMessage(context,"手机号格式不正确");
                    break;
                }else {
                    sendCode();
                }
                break;
            case R.id.btn_login:
                if(phoneNum.length()==0){
                    ToastBox.setMessage(context,"请填写手机号码");
                }else if(phoneNum.length()!=11){
                    ToastBox.setMessage(context,"手机号格式不正确");
                }else if(!isPwd) {
                    if(code.length()==0){
                        ToastBox.setMessage(context,"请填写验证码");
                    }else if(code.length()<6){
                        ToastBox.setMessage(context,"请填写6位数验证码");
                    }else {
                        login(IMEI);
                    }
                }else if(isPwd){
                    if(password.length()==0){
                        ToastBox.setMessage(context,"请填写密码");
                    }else if(password.length()<6){
                        ToastBox.setMessage(context,"密码长度不小于6位");
                    }else{
                        login(IMEI);
                    }
                }
                break;
            case R.id.btn_to_register:
                // When this screen was opened from the register screen, this button closes it to
                // go back. Otherwise it opens RegisterActivity with type "login", so that screen
                // knows it was reached from here.
                if(type.equals("register")){
                    IntentClass.closeintent(context, LoginActivity.class);
                    finish();
                }else {
                    IntentClass.mainintent(context, RegisterActivity.class);
                    Intent intent2 = new Intent(context, RegisterActivity.class);
                    intent2.putExtra("type","login");//判断从注册页跳转过来的页面
                    startActivity(intent2);
                }
                break;
            case R.id.btn_pwd_code:
                // The branch tests the mode being left, and isPwd flips only afterwards. Leaving
                // code mode hides the code row, shows the password row and relabels the button to
                // offer code login again.
                if(!isPwd) {
                    btn_etcode.setVisibility(View.GONE);
                    rl_etpassword.setVisibility(View.VISIBLE);
                    btn_pwd_code.setText("验证码登录");
                }else {
                    btn_etcode.setVisibility(View.VISIBLE);
                    rl_etpassword.setVisibility(View.GONE);
                    btn_pwd_code.setText("密码登录");
                }
                isPwd = !isPwd;
                break;
            case R.id.btn_forget_pwd:
                // Opens the password-change screen; this screen stays open underneath.
                IntentClass.mainintent(context,ChangePasswordActivity.class);
                Intent intent2 = new Intent(context, ChangePasswordActivity.class);
                startActivity(intent2);
                break;
            case R.id.btn_wxlogin:
                // The WeChat API object is created and registered here, before getWxOrWbCode runs,
                // because that method's success callback calls iwxapi.sendReq on this instance.
                iwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
                iwxapi.registerApp("YOUR_WX_APP_ID");
                if(iwxapi.isWXAppInstalled()){
                    getWxOrWbCode("wx");
                }else {
                    ToastBox.setMessageLong(context,"请先安装最新版微信应用");
                }
                break;
            case R.id.btn_wblogin:
                // Weibo sign-in goes through the installed Weibo app, so it is checked for by
                // package name first.
                if(isAppInstalled(context,"com.sina.weibo")){
                    getWxOrWbCode("wb");
                }else {
                    ToastBox.setMessageLong(context,"请先安装最新版微博应用");
                }
                break;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; that is
     * caught and yields false. true is returned only when package info comes back non-null.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo p = packageManager.getPackageInfo(packageName, 0);
            if(p!=null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
           e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the signed-in Weibo profile from users/show, using the token and uid in accessToken.
     * It must therefore run only after AuthListener.onSuccess has set accessToken. The parsed
     * fields go on to wbLogin.
     */
    private void getUserInfo() {
        Map<String,String> map = new HashMap<>();
        map.put("access_token", accessToken.getToken());
        map.put("uid", accessToken.getUid());
        OkhttpUtil.okHttpGet("https://api.weibo.com/2/users/show.json", map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Network failures are logged and shown as a generic failure toast; no login
                // request follows.
                Log.d("e",e.toString());
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String nickname = object.optString("screen_name");
                    String headimgurl = object.optString("profile_image_url");
                    String openid = object.optString("idstr");
                    String location = object.optString("location");
                    String gender = object.optString("gender");
                    // Maps Weibo gender to the server's codes: "m" becomes "1", "f" becomes "2",
                    // and anything else, including a missing field, becomes "0".
                    if(gender.equals("m")){
                        gender="1";
                    }else if(gender.equals("f")){
                        gender="2";
                    }else {
                        gender="0";
                    }
                    String country="";
                    String province="";
                    String city="";
                    // Splits the location on single spaces and needs at least two parts. "X Y"
                    // gives province X and city Y. If the first part is the overseas marker, the
                    // second part becomes the country and province and city stay empty. A one-word
                    // location leaves all three empty.
                    if(location!=null && location.length()>0 && location.split(" ").length>1){
                        if(location.split(" ")[0].equals("海外")){
                            country=location.split(" ")[1];
                        }else {
                            province = location.split(" ")[0];
                            city = location.split(" ")[1];
                        }
                    }
                    // The Weibo idstr is passed twice, as both openid and unionid.
                    wbLogin(nickname,headimgurl,country,province,city,openid,gender,openid);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Posts the Weibo profile inside a "wbuser" object, together with the state that getWxOrWbCode
     * stored, the cached city under the key "adddress", and the terminal type, device ID and app
     * version.
     */
    private void wbLogin(String nickname, String headimgurl, String country, String province, String city, String openid, String gender, String unionid) {
        JSONObject jsonObject2 = new JSONObject();
        JSONObject wbuser = new JSONObject();
        try {
            wbuser.put("nickname", nickname);
            wbuser.put("headimgurl", headimgurl);
            wbuser.put("country", country);
            wbuser.put("province", province);
            wbuser.put("city", city);
            wbuser.put("openid", openid);
            wbuser.put("sex", gender);
            wbuser.put("unionid", unionid);
            jsonObject2.put("wbuser", wbuser);
            // Sends back the state value that getWxOrWbCode saved from the server's reply.
            jsonObject2.put("state", Preference.GetPreference(context, "wxwbstate"));
            jsonObject2.put("adddress", Preference.GetPreference(context, "city"));
            jsonObject2.put("tmnlType", "Android");
            jsonObject2.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject2.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject2.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.wbLogin, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                // An empty response, or any rspcode other than "0000", shows a failure toast and
                // finishes the activity. A body that is not valid JSON is only logged, and the
                // screen stays open.
                if(response.length()>0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.optString("rspcode");
                        if (code.equals("0000")) {
                            String isRegist = jsonObject.optString("isRegist");
                            String message = jsonObject.optString("rspdesc");
                            // This endpoint returns the profile under "userinfo", while login
                            // reads it from "data".
                            JSONObject data = jsonObject.optJSONObject("userinfo");
                            setUserInfo(data);
                            // setUserInfo has just stored phoneNo under "phoneNum". An empty value
                            // here leads to VerifyPhoneNumActivity instead, and isLogin is not
                            // set.
                            String phonenum = Preference.GetPreference(context,"phoneNum");
                            if(phonenum!=null && phonenum.length()>0) {
                                ToastBox.setMessage(context, "登录成功");
                                Preference.SetBoolean(context, "isLogin", true);
                                // When the flow started on the register screen, RegisterActivity
                                // is closed through both IntentClass and MyApplication as well as
                                // this screen, so neither is left on the back stack.
                                if(type.equals("register")){
                                    IntentClass.closeintent(context,RegisterActivity.class);
                                    IntentClass.closeintent(context,LoginActivity.class);
                                    MyApplication.finishSingleActivityByClass(RegisterActivity.class);
                                    finish();
                                }else {
                                    IntentClass.closeintent(context, LoginActivity.class);
                                    finish();
                                }
                            }else{
                                Intent intent = new Intent(context,VerifyPhoneNumActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }else{
                            ToastBox.setMessage(context, "登录失败");
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    ToastBox.setMessage(context, "登录失败");
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Weibo SSO result comes back through this callback, and forwarding it to mSsoHandler
        // lets the SDK call AuthListener. The null check covers results arriving before any Weibo
        // sign-in has started.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Receives the Weibo authorization result. onSuccess switches to the UI thread, stores the
     * token and, only when the session is valid, saves it through AccessTokenKeeper and calls
     * getUserInfo. cancel and onFailure do nothing, so the screen stays as it was.
     */
    class AuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            runOnUiThread(new Runnable() {
                public void run() {
                    accessToken = token;
                    if (accessToken.isSessionValid()) {
                        AccessTokenKeeper.writeAccessToken(context, accessToken);
                        getUserInfo();
                    }
                }
            });
        }
        @Override
        public void cancel() {

        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {

        }

    }

    /**
     * Asks the server to text a code to the number in et_phonenum. On "0000" it stores msgid for
     * login, disables the get-code button and starts the countdown. The server's rspdesc is shown
     * as a toast whenever the reply parses.
     */
    private void sendCode() {
        loading.ChangeDlgMsg("正在获取验证码，请稍等。。。");
        loading.show();
        // t is the current time in epoch milliseconds, written as a decimal string.
        String t = String.valueOf(new Date().getTime());
        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("t", t);
            jsonObject2.put("sign", "");
            jsonObject2.put("userId", "");
            jsonObject2.put("telnum", et_phonenum.getText().toString());
            jsonObject2.put("tmnlType", "Android");
            jsonObject2.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject2.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject2.toString()));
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
                    String code = jsonObject.optString("rspcode");
                    String message = jsonObject.optString("rspdesc");
                    if (code.equals("0000")) {
                        msgid = jsonObject.optString("msgid");
                        // The button stays unclickable until the countdown runnable reaches zero
                        // and enables it again.
                        btn_getcode.setClickable(false);
                        handler.postDelayed(runnable, 1000);
                    }
                    ToastBox.setMessage(context, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Builds the login request from the shared fields, then adds code and msgid for codeLogin in
     * code mode, or the password as "secret" for secretLogin in password mode. isPwd is read again
     * here, so the mode at send time decides the endpoint.
     */
    private void login(String imei) {
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject jsonObject2 = new JSONObject();
        String url="";
        try {
            jsonObject2.put("t", t);
            // The sign is t joined with the phone number as text. For example, t "1000" and phone
            // "13800000000" give "100013800000000".
            jsonObject2.put("sign", t + et_phonenum.getText().toString());
            jsonObject2.put("phoneNo", et_phonenum.getText().toString());
            jsonObject2.put("tmnlId", imei);
            jsonObject2.put("adddress", Preference.GetPreference(context,"city"));
            jsonObject2.put("tmnlType", "Android");
            jsonObject2.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject2.put("version", SystemUtils.getVerName(context));
            if(!isPwd) {
                jsonObject2.put("code", et_code.getText().toString());
                jsonObject2.put("msgid", msgid);
                url = UrlUtils.codeLogin;
            }else {
                jsonObject2.put("secret", et_password.getText().toString());
                url = UrlUtils.secretLogin;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject2.toString()));
        OkhttpUtil.okHttpPost(url, map, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }

            @Override
            public void onResponse(String response) {
                loading.hide();
                if(response.length()>0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String code = jsonObject.optString("rspcode");
                        String message = jsonObject.optString("rspdesc");

                        // On "0000" the profile under "data" is stored, isLogin is set and the
                        // screen closes. rspdesc is shown as a toast whether or not the code was
                        // "0000". An empty body gets the generic data-failure toast instead.
                        if (code.equals("0000")) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            setUserInfo(data);
                            Preference.SetBoolean(context, "isLogin", true);
                            if(type.equals("register")){
                                IntentClass.closeintent(context,RegisterActivity.class);
                                IntentClass.closeintent(context,LoginActivity.class);
                                MyApplication.finishSingleActivityByClass(RegisterActivity.class);
                                finish();
                            }else {
                                IntentClass.closeintent(context, LoginActivity.class);
                                finish();
                            }
                        }
                        ToastBox.setMessage(context, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                }else {
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Copies chosen fields of the server profile into preferences: phone number, userId, nickname,
     * age, birthday, gender, head image URL, invite code and city. optString returns "" for
     * missing keys, so an absent field overwrites the stored value with an empty string.
     */
    private void setUserInfo(JSONObject data) {
        String acptAddr = data.optString("acptAddr");
        String acptPersnContactPhone = data.optString("acptPersnContactPhone");
        String acptPersnName = data.optString("acptPersnName");
        String adsSwtch = data.optString("adsSwtch");
        String age = data.optString("age");
        String birthDay = data.optString("birthDay");
        String city = data.optString("city");
        String country = data.optString("country");
        String createTime = data.optString("createTime");
        String dealTime = data.optString("dealTime");
        String gender = data.optString("gender");
        String head = data.optString("head");
        String isSecondCert = data.optString("isSecondCert");
        String mblogAcct = data.optString("mblogAcct");
        String mbox = data.optString("mbox");
        String mmsgAcct = data.optString("mmsgAcct");
        String nickname = data.optString("nickname");
        String phoneNo = data.optString("phoneNo");
        String province = data.optString("province");
        String pushSwtch = data.optString("pushSwtch");
        String sourceAppUserId = data.optString("sourceAppUserId");
        String specInviteCode = data.optString("specInviteCode");
        String statusTime = data.optString("statusTime");
        String userId = data.optString("userId");
        String userStatus = data.optString("userStatus");
        String zipCode = data.optString("zipCode");

        Preference.SetPreference(context,"phoneNum",phoneNo);
        Preference.SetPreference(context,"userId",userId);
        Preference.SetPreference(context,"nickname",nickname);
        // City is written only when non-empty, so a profile without one keeps the previously
        // cached city. login and wbLogin later send that value as "adddress".
        if(city!=null && city.length()>0) {
            Preference.SetPreference(context, "city", city);
        }
        Preference.SetPreference(context,"age",age);
        Preference.SetPreference(context,"birthDay",birthDay);
        Preference.SetPreference(context,"gender",gender);
        Preference.SetPreference(context,"headUrl",head);
        Preference.SetPreference(context,"specInviteCode",specInviteCode);
        // Any stored "password" preference is removed after each successful login.
        Preference.RemovePreference(context,"password");
    }

    /**
     * 获取授权参数并发起微信或微博授权登录
     * @param wxWb "wx" 为微信，其他为微博
     */
    private void getWxOrWbCode(final String wxWb) {
        // Fetches a scope and state from the server before either sign-in app is opened. The
        // spinner is hidden in both callbacks.
        loading.show();
        String t = String.valueOf(new Date().getTime());
        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("t", t);
            jsonObject2.put("tmnlType", "Android");
            jsonObject2.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject2.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject2.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.getcode, map, new CallBackUtil.CallBackString() {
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
                    String code = jsonObject.optString("rspcode");
                    // On success the scope and state are saved. wbLogin later reads "wxwbstate"
                    // and sends it back with the Weibo profile.
                    if (code.equals("0000")) {
                        Preference.SetPreference(context, "wxsnsapi", jsonObject.optString("snsapi"));
                        Preference.SetPreference(context, "wxwbstate", jsonObject.optString("state"));
                        // For WeChat, the scope and state go into a SendAuth request, which is
                        // handed to the WeChat app through the iwxapi that onClick created.
                        if(wxWb.equals("wx")){
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = jsonObject.optString("snsapi");
                            // getString throws JSONException when "state" is missing. That ends in
                            // the catch block with a data-failure toast, unlike the optString
                            // reads above, which fall back to "".
                            req.state = jsonObject.getString("state");
                            iwxapi.sendReq(req);
                        }else {
                            // 创建授权认证信息
                            authInfo = new AuthInfo(context, "YOUR_WB_APP_KEY", "http://www.sina.com", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
                            // The SDK is installed with the AuthInfo before the SsoHandler is
                            // created. authorize then opens Weibo, and the result returns through
                            // onActivityResult.
                            WbSdk.install(context, authInfo);
                            mSsoHandler = new SsoHandler(LoginActivity.this);
                            mSsoHandler.authorize(new AuthListener());
                        }
                    } else {
                        ToastBox.setMessage(context, jsonObject.optString("rspdesc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * Created as the activity is built on the main thread, so the countdown runnable runs there
     * and can update the button.
     */
    Handler handler = new Handler();
    /**
     * Seconds left on the resend countdown. It is reset to 60 at the end, so the next countdown
     * starts full.
     */
    int recLen = 60;
    /**
     * Ticks once per second. The first tick shows "59 s". On the 60th tick recLen reaches 0, the
     * label is restored and the button is enabled again without reposting, about 60 seconds after
     * the code was sent.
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
