/*
 * Drives a phone-number registration screen: it validates the form, asks the server whether the
 * number is already registered, and then either requests an SMS code or submits the registration.
 * Both the get-code button and the register button go through phoneRegister, whose "1" or "0"
 * argument decides whether sendCode or register runs after a "not registered" answer. sendCode
 * stores the msgid that register later sends back, and starts a 60-second countdown on the
 * get-code button. A successful registration caches the returned profile in preferences, marks the
 * user as logged in and closes both this screen and the login screen.
 */
package com.brareto.calligraphy.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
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

/**
 * Handles every plain button click itself through onClick. The tap areas around each input use
 * their own listeners to focus that field.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private Loading loading;
    /**
     * Set only by a successful sendCode response and sent with the registration request. It stays
     * empty if no code request succeeded in this activity instance.
     */
    private String msgid = "";
    /**
     * Device id, first read from preferences and, if that is empty, from TelephonyManager. It is
     * sent as the "tmnl" field on registration.
     */
    private String IMEI = "";
    /**
     * Intent extra saying which screen opened this one. onClick compares it with "login" to decide
     * whether "to login" just closes this screen or starts LoginActivity.
     */
    private String type = "";
    private LinearLayout btn_back, btn_clean_num, btn_clean_pwd, btn_clean_repwd,btn_clean_invitation;
    private Button btn_register, btn_to_login, btn_getcode;
    private EditText et_phonenum, et_code, et_password, et_repassword, et_invitation;
    private LinearLayout btn_etphone, btn_etpassword, btn_etrepassword, btn_etinvitation;
    private RelativeLayout btn_etcode;
    /**
     * Created while the activity is constructed, so it posts the countdown runnable to the main
     * thread's looper, where the button text can be changed.
     */
    Handler handler = new Handler();//取出当前的线程，创建一个Runable实例
    /**
     * Seconds left in the get-code countdown. It rests at 60 between countdowns and is decremented
     * before each display.
     */
    int recLen = 60;
    /**
     * One countdown tick. Starting from 60, the first tick shows "59 s" and posts itself again one
     * second later. On the tick where recLen reaches 0, it does not repost.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            // End of the countdown: restore 60 for the next run and make the button clickable
            // again, undoing the setClickable(false) done in sendCode.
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
    private TelephonyManager TelephonyMgr;

    /**
     * Sets up the loading dialog, makes sure an IMEI is available, reads the "type" extra and then
     * wires the views. initView must run after setContentView, because it looks up views by id.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_register);
        loading = new Loading(context, "", false);
        IMEI = Preference.GetPreference(context, "IMEI");
        // The telephony service is fetched only when no IMEI is cached, and setPermissions relies
        // on TelephonyMgr being set before it runs.
        if (IMEI == null || IMEI.length() == 0) {
            TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            setPermissions();
        }
        // May be null if the caller passed no "type" extra.
        type = getIntent().getStringExtra("type");
        initView();
    }


    /**
     * 开启权限
     */
    private void setPermissions() {
        // Only from API 23 on is the runtime permission checked. Below that, the device id is read
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//如果 API level 是大于等于 23(Android 6.0) 时，判断是否具有权限
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) { //先判断有没有权限
                // When the permission is not granted, a request with request code 1 is issued.
                // IMEI keeps the value read in onCreate, and nothing is cached here.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE
                }, 1);
            } else {
                // With the permission already granted, the device id is read and cached under
                // "IMEI", so later launches skip the telephony lookup.
                IMEI = TelephonyMgr.getDeviceId();//如果有权限，就直接拿到手机的IMEI码
                Preference.SetPreference(context, "IMEI", IMEI);
            }
        } else {
            IMEI = TelephonyMgr.getDeviceId();//直接拿到手机的IMEI码
            Preference.SetPreference(context, "IMEI", IMEI);
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Each clear button and each action button shares this activity as its click listener.
        // onClick tells them apart by view id, so every id used here needs a matching case there.
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_clean_num = (LinearLayout) findViewById(R.id.btn_clean_num);
        btn_clean_num.setOnClickListener(this);
        btn_clean_pwd = (LinearLayout) findViewById(R.id.btn_clean_pwd);
        btn_clean_pwd.setOnClickListener(this);
        btn_clean_repwd = (LinearLayout) findViewById(R.id.btn_clean_repwd);
        btn_clean_repwd.setOnClickListener(this);
        btn_clean_invitation = (LinearLayout) findViewById(R.id.btn_clean_invitation);
        btn_clean_invitation.setOnClickListener(this);


        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);
        btn_to_login = (Button) findViewById(R.id.btn_to_login);
        btn_to_login.setOnClickListener(this);
        btn_getcode = (Button) findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(this);

        et_phonenum = (EditText) findViewById(R.id.et_phonenum);
        et_code = (EditText) findViewById(R.id.et_code);
        et_password = (EditText) findViewById(R.id.et_password);
        et_repassword = (EditText) findViewById(R.id.et_repassword);
        et_invitation = (EditText) findViewById(R.id.et_invitation);
        // Called after all five EditTexts are looked up, because the listeners it installs refer
        // to them.
        initEditText();

        // A tap on the wrapper layout around each input focuses that input and opens the keyboard
        // through setEditText.
        btn_etphone = (LinearLayout) findViewById(R.id.btn_etphone);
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
        btn_etinvitation = (LinearLayout) findViewById(R.id.btn_etinvitation);
        btn_etinvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditText(et_invitation);
            }
        });
    }

    /**
     * Makes the field focusable, focuses it, puts the cursor at position 0 rather than at the end
     * of any existing text, and asks the input method to show the soft keyboard for it.
     */
    private void setEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(0);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Installs keyboard-action validation on the phone, code, password and confirm fields.
     * Returning false from onEditorAction lets the default action move focus on; returning true
     * consumes the action, so focus stays where the code put it. It also attaches a text watcher
     * to each field that has a clear button.
     */
    private void initEditText() {
        // On "next", the phone must be exactly 11 characters. For example, "1380000" (7
        // characters) shows the format toast and keeps focus on the phone field.
        et_phonenum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Any action other than "next" falls through to the final return true and is also
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (textView.getText().toString().length() == 0) {
                        ToastBox.setMessage(context, "请填写手机号码");
                        et_phonenum.requestFocus();
                    } else if (textView.getText().toString().length() != 11) {
                        ToastBox.setMessage(context, "手机号格式不正确");
                        et_phonenum.requestFocus();
                    } else {
                        et_code.requestFocus();
                        // Valid phone: focus moves to the code field, and false lets the default
                        // handling go ahead.
                        return false;
                    }
                }
                // Reached for empty or wrong-length input and for any other action id, so the
                // keyboard action does nothing further.
                return true;
            }
        });
        et_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (et_phonenum.getText().toString().length() == 0) {
                        ToastBox.setMessage(context, "请填写手机号码");
                        et_phonenum.requestFocus();
                    } else if (et_phonenum.getText().toString().length() != 11) {
                        ToastBox.setMessage(context, "手机号格式不正确");
                        et_phonenum.requestFocus();
                    } else {
                        // Only a code of exactly six characters passes. The phone is re-checked
                        // first, so a bad phone number pulls focus back to the phone field even
                        // when the cursor is in the code field.
                        if (textView.getText().toString().length() == 0 || textView.getText().toString().length() != 6) {
                            ToastBox.setMessage(context, "请填写6位验证码");
                            et_code.requestFocus();
                        } else {
                            et_password.requestFocus();
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (textView.getText().toString().length() == 0) {
                        ToastBox.setMessage(context, "请填写密码");
                        et_password.requestFocus();
                    } else if (textView.getText().toString().length() >= 6) {
                        et_repassword.requestFocus();
                        return false;
                    } else {
                        ToastBox.setMessage(context, "密码长度不小于6位");
                        et_password.requestFocus();
                    }
                }
                return true;
            }
        });
        et_repassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The confirm field reacts to "go" instead of "next". A match moves focus to the
                // invitation field; a mismatch shows a toast and the action is consumed.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (textView.getText().toString().equals(et_password.getText().toString())) {
                        et_invitation.requestFocus();
                        return false;
                    } else {
                        ToastBox.setMessage(context, "两次密码输入不一致，请重新输入");
                    }
                }
                return true;
            }
        });

        // The int picks which clear button the watcher shows or hides: 0 phone, 1 password, 2
        // confirm, 3 invitation. The code field gets no watcher.
        et_phonenum.addTextChangedListener(new myTextWatcher(0));
        et_password.addTextChangedListener(new myTextWatcher(1));
        et_repassword.addTextChangedListener(new myTextWatcher(2));
        et_invitation.addTextChangedListener(new myTextWatcher(3));
    }

    /**
     * Dispatches by view id: back, the four clear buttons, register, to-login and get-code.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back closes this screen through IntentClass and then finishes the activity.
                IntentClass.closeintent(context, RegisterActivity.class);
                finish();
                break;
            case R.id.btn_clean_num:
                et_phonenum.setText("");
                break;
            case R.id.btn_clean_pwd:
                et_password.setText("");
                break;
            case R.id.btn_clean_repwd:
                et_repassword.setText("");
                break;
            case R.id.btn_register:
                checkEt();
                break;
            case R.id.btn_clean_invitation:
                et_invitation.setText("");
                break;
            case R.id.btn_to_login:
                // When opened from login, returning is just closing this screen. Otherwise
                // LoginActivity is started with type "register", and this activity stays in the
                // back stack.
                if (type.equals("login")){
                    IntentClass.closeintent(context, RegisterActivity.class);
                    finish();
                }else {
                    // The explicit Intent below is what carries the "register" type extra to
                    // LoginActivity.
                    IntentClass.mainintent(context, LoginActivity.class);
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("type", "register");
                    startActivity(intent);
                }

                break;
            case R.id.btn_getcode:
                // Get-code checks only the phone number: empty asks for it, and a length other
                // than 11 reports a bad format. The other fields are not looked at until
                // registration.
                if (et_phonenum.getText().length() == 0) {
                    ToastBox.setMessage(context, "请填写手机号码");
                    et_phonenum.requestFocus();
                } else if (et_phonenum.getText().toString().length() != 11) {
                    ToastBox.setMessage(context, "手机号格式不正确");
                } else {
                    // "1" tells phoneRegister to request an SMS code once the number turns out to
                    // be unregistered.
                    phoneRegister("1");
                }
                break;
        }
    }

    /**
     * Checks the form in a fixed order: phone, password, confirmation, password match and, last,
     * the six-character code. It stops at the first failure with a toast, and only a fully valid
     * form reaches phoneRegister("0").
     */
    private void checkEt() {
        String phone = et_phonenum.getText().toString();
        String pwd = et_password.getText().toString();
        String repwd = et_repassword.getText().toString();
        if (phone.length() == 0) {
            ToastBox.setMessage(context, "请填写手机号码");
            et_phonenum.requestFocus();
        } else if (et_phonenum.getText().toString().length() != 11) {
            ToastBox.setMessage(context, "手机号格式不正确");
            // A phone number of the wrong length is cleared rather than focused, unlike the empty
            // case.
            et_phonenum.setText("");
        } else if (pwd.length() == 0) {
            ToastBox.setMessage(context, "请填写密码");
            et_password.requestFocus();
        } else if (pwd.length() < 6) {
            ToastBox.setMessage(context, "密码长度不小于6位");
        } else if (repwd.length() == 0) {
            ToastBox.setMessage(context, "请填写确认密码");
            et_repassword.requestFocus();
        } else if (!pwd.equals(repwd)) {
            ToastBox.setMessage(context, "两次密码输入不一致，请重新输入");
        } else {
            // The code is checked last, so password problems are reported before a missing code.
            if (et_code.getText().toString().length() == 0 || et_code.getText().toString().length() != 6) {
                ToastBox.setMessage(context, "请填写6位验证码");
                et_code.requestFocus();
            } else {
                // "0" makes phoneRegister go on to register() when the number is free, so every
                // registration first re-checks that the number is unused.
                phoneRegister("0");
            }
        }
    }

    /**
     * 手机号检测
     */
    private void phoneRegister(String type) {
        // The type parameter shadows the activity's type field, so the callback below sees "1" or
        // "0", not the intent extra. The request JSON carries a millisecond timestamp, the phone
        // and terminal info.
        String date = String.valueOf(new Date().getTime());
        JSONObject obj = new JSONObject();
        try {
            obj.put("t", date);
            obj.put("phoneNo", et_phonenum.getText().toString());
            obj.put("tmnlType", "Android");
            obj.put("tmnlId", SystemUtils.getIMEI(context));
            obj.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        // The whole JSON payload is encrypted with DESUtil and sent as the single form field
        // "json". sendCode and register use the same envelope.
        map.put("json", DESUtil.encrypt(context, obj.toString()));
        // The callbacks are used to update the UI and call sendCode or register directly, so
        // OkhttpUtil is relied on to deliver them where views can be touched.
        OkhttpUtil.okHttpPost(UrlUtils.isRegistered, map, new CallBackUtil.CallBackString() {


            // A network failure here gives no toast and leaves the buttons as they were, so the
            // user can simply tap again.
            @Override
            public void onFailure(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {
                // An empty body and unparsable JSON both end in ToastBox.setDataFail. Only rspcode
                // "0000" is treated as an answered check; any other code shows the server's
                // rspdesc.
                if (response.length() > 0) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String rspcode = obj.optString("rspcode");
                        String msg = obj.optString("rspdesc");
                        if (rspcode.equals("0000")) {
                            String isStatus = obj.optString("data");
                            // "data" is compared as the string "false", meaning the number is not
                            // registered yet. Any other value, including a missing field
                            // (optString gives ""), is reported as an existing account.
                            if (isStatus.equals("false")) {
                                // "1" came from the get-code button and "0" from checkEt, so the
                                // same check leads either to an SMS request or to the actual
                                // registration.
                                if (type.equals("1")) {
                                    sendCode();
                                } else {
                                    register();
                                }
                            } else {
                                ToastBox.setMessage(context, "账号已存在");
                            }
                        } else {
                            ToastBox.setMessage(context, msg);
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
     * 获取验证码
     */
    private void sendCode() {
        // The loading dialog stays up until either callback hides it. The request sends empty sign
        // and userId fields with the phone as "telnum".
        loading.ChangeDlgMsg("正在获取验证码，请稍等。。。");
        loading.show();
        String date = String.valueOf(new Date().getTime());
        JSONObject obj = new JSONObject();
        try {
            obj.put("t", date);
            obj.put("sign", "");
            obj.put("userId", "");
            obj.put("telnum", et_phonenum.getText().toString());
            obj.put("tmnlType", "Android");
            obj.put("tmnlId", SystemUtils.getIMEI(context));
            obj.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, obj.toString()));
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
                    JSONObject obj = new JSONObject(response);
                    String rspcode = obj.optString("rspcode");
                    String msg = obj.optString("rspdesc");
                    if (rspcode.equals("0000")) {
                        // The msgid from the server is kept for register, which sends it back next
                        // to the code the user typed.
                        msgid = obj.optString("msgid");
                        btn_getcode.setClickable(false);
                        // The button is made unclickable and the first tick is scheduled one
                        // second later, so the user first sees "59 s".
                        handler.postDelayed(runnable, 1000);
                    }
                    // The server's rspdesc is shown whether or not the request succeeded, so the
                    // server supplies both the success and the error wording.
                    ToastBox.setMessage(context, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastBox.setDataFail(context);
                }
            }
        });
    }

    /**
     * 注册
     */
    private void register() {
        loading.ChangeDlgMsg("正在注册，请稍等。。。");
        loading.show();
        String date = String.valueOf(new Date().getTime());
        JSONObject obj = new JSONObject();
        try {
            obj.put("t", date);
            // sign is the t timestamp string followed directly by the phone digits, with no
            // separator. If the phone is "13800000000", sign ends with those eleven digits right
            // after the timestamp.
            obj.put("sign", date + et_phonenum.getText().toString());
            obj.put("phoneNo", et_phonenum.getText().toString());
            obj.put("secret", et_password.getText().toString());
            obj.put("shareCode", et_invitation.getText().toString());
            obj.put("code", et_code.getText().toString());
            // msgid links the typed code to the last successful code request. It is empty if
            // sendCode never succeeded during this screen's life.
            obj.put("msgid", msgid);
            // tmnl uses the IMEI field set in onCreate or setPermissions, while tmnlId below is
            // read again through SystemUtils.
            obj.put("tmnl", IMEI);
            // The "adddress" key carries whatever is cached under the "city" preference, which
            // setUserInfo also writes.
            obj.put("adddress", Preference.GetPreference(context,"city"));
            obj.put("tmnlType", "Android");
            obj.put("tmnlId", SystemUtils.getIMEI(context));
            obj.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, obj.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.userRegister, map, new CallBackUtil.CallBackString() {


            @Override
            public void onFailure(Call call, Exception e) {
                loading.hide();
                ToastBox.fail(context);
            }


            @Override
            public void onResponse(String response) {
                loading.hide();
                try {
                    if (response.length() > 0) {
                        JSONObject obj = new JSONObject(response);
                        String rspcode = obj.optString("rspcode");
                        String msg = obj.optString("rspdesc");
                        // rspdesc is shown before the code is checked, so success and failure both
                        // show the server's text. An empty body or unparsable JSON shows a local
                        // failure message instead.
                        ToastBox.setMessage(context, msg);
                        if (rspcode.equals("0000")) {
                            // On "0000", the "data" object holds the new user's profile, which
                            // setUserInfo caches.
                            JSONObject userinfo = obj.optJSONObject("data");
                            setUserInfo(userinfo);
                        }
                    } else {
                        ToastBox.setMessage(context,"注册失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastBox.setMessage(context,"注册失败");
                }
            }
        });
    }


    /**
     * 缓存用户数据到本地
     */
    private void setUserInfo(JSONObject userinfo) {
        // Reads the profile fields from the registration response; optString returns an empty
        // string for any missing key. Phone, userId, nickname, city, age, gender, head URL and
        // invite code are then written to preferences.
        String acptAddr = userinfo.optString("acptAddr");
        String acptPersnContactPhone = userinfo.optString("acptPersnContactPhone");
        String acptPersnName = userinfo.optString("acptPersnName");
        String adsSwtch = userinfo.optString("adsSwtch");
        String age = userinfo.optString("age");
        String city = userinfo.optString("city");
        String country = userinfo.optString("country");
        String createTime = userinfo.optString("createTime");
        String dealTime = userinfo.optString("dealTime");
        String gender = userinfo.optString("gender");
        String head = userinfo.optString("head");
        String isSecondCert = userinfo.optString("isSecondCert");
        String mblogAcct = userinfo.optString("mblogAcct");
        String mbox = userinfo.optString("mbox");
        String mmsgAcct = userinfo.optString("mmsgAcct");
        String nickname = userinfo.optString("nickname");
        String phoneNo = userinfo.optString("phoneNo");
        String province = userinfo.optString("province");
        String pushSwtch = userinfo.optString("pushSwtch");
        String sourceAppUserId = userinfo.optString("sourceAppUserId");
        String specInviteCode = userinfo.optString("specInviteCode");
        String statusTime = userinfo.optString("statusTime");
        String userId = userinfo.optString("userId");
        String userStatus = userinfo.optString("userStatus");
        String zipCode = userinfo.optString("zipCode");
        // These keys are the ones the rest of the app reads for the logged-in user. Note that the
        // "head" field is stored as "headUrl" and phoneNo as "phoneNum".
        Preference.SetPreference(context, "phoneNum", phoneNo);
        Preference.SetPreference(context, "userId", userId);
        Preference.SetPreference(context, "nickname", nickname);
        Preference.SetPreference(context, "city", city);
        Preference.SetPreference(context, "age", age);
        Preference.SetPreference(context, "gender", gender);
        Preference.SetPreference(context, "headUrl", head);
        Preference.SetPreference(context, "specInviteCode", specInviteCode);
        // Any stored password is removed and isLogin is set to true, so the account just created
        // counts as logged in without a separate login.
        Preference.RemovePreference(context, "password");
        Preference.SetBoolean(context, "isLogin", true);
        // Both this screen and LoginActivity are closed through IntentClass and MyApplication
        // before finishing, so going back does not return to either.
        IntentClass.closeintent(context, RegisterActivity.class);
        IntentClass.closeintent(context, LoginActivity.class);
        MyApplication.finishSingleActivityByClass(RegisterActivity.class);
        MyApplication.finishSingleActivityByClass(LoginActivity.class);
        finish();
    }

    /**
     * Text watcher that shows a field's clear button while the field has text and hides it (GONE)
     * when the field is empty.
     */
    class myTextWatcher implements TextWatcher {
        /**
         * Shadows the activity's type field. Here 0 to 3 select the phone, password, confirm or
         * invitation clear button, and any other value changes nothing.
         */
        int type;

        myTextWatcher(int type) {
            this.type = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the length after the change matters. Typing the first character shows the
            // button, and deleting the last one, or a clear-button setText(""), hides it again.
            if (s.length() > 0) {
                if (type == 0) {
                    btn_clean_num.setVisibility(View.VISIBLE);
                } else if (type == 1) {
                    btn_clean_pwd.setVisibility(View.VISIBLE);
                } else if (type == 2) {
                    btn_clean_repwd.setVisibility(View.VISIBLE);
                }else if (type == 3) {
                    btn_clean_invitation.setVisibility(View.VISIBLE);
                }
            } else {
                if (type == 0) {
                    btn_clean_num.setVisibility(View.GONE);
                } else if (type == 1) {
                    btn_clean_pwd.setVisibility(View.GONE);
                } else if (type == 2) {
                    btn_clean_repwd.setVisibility(View.GONE);
                }else if (type == 3) {
                    btn_clean_invitation.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }
}
