/*
 * Shows the settings screen: the signed-in user's nickname, masked phone number and avatar, a
 * change-password entry and three toggles. onCreate reads the stored data-network flag and wires
 * the views, then onResume reloads login state and profile fields from Preference each time the
 * screen comes back, so edits made elsewhere appear on return. The avatar comes from the first
 * image in the local Head folder and, when a head URL is stored, is replaced by a fresh download
 * into that folder. The push and ad toggles each post both current switch values to the server,
 * while the data-network toggle only writes the local preference.
 */
package com.brareto.calligraphy.activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brareto.calligraphy.R;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.IntentClass;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.SystemUtils;
import com.brareto.calligraphy.utils.ToastBox;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.CircleImageView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout btn_back;

    private RelativeLayout btn_userhead;
    private RelativeLayout btn_changepwd;

    private LinearLayout ll_changepwd;

    private CircleImageView iv_head;
    private TextView txt_nickname;
    private TextView txt_phonenum;

    private ToggleButton tb_push;
    private ToggleButton tb_ad;
    private ToggleButton tb_flow;

    private Context context;
    /**
     * Profile values copied from Preference on every onResume; they stay empty strings until the
     * first resume.
     */
    private String userid = "", nickname = "", phoneNum = "", headUrl = "";
    /**
     * Switch values sent by getSwitch as "1" or "0". They change only through the toggles, so if
     * the ad toggle is changed before the push toggle has been touched, pushSwtch is sent as an
     * empty string.
     */
    private String adsSwtch = "0", pushSwtch = "";
    private boolean isLogin = false;
    /**
     * Read once in onCreate and used only to set tb_flow's starting state in initView.
     */
    boolean isOpenNetWork;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_setting);
        isOpenNetWork = Preference.GetBoolean(this, "isOpenNetWork");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading these on every resume, not once in onCreate, lets changes made in other screens
        // (login, profile editing) show when the user returns.
        userid = Preference.GetPreference(context, "userId");
        nickname = Preference.GetPreference(context, "nickname");
        phoneNum = Preference.GetPreference(context, "phoneNum");
        headUrl = Preference.GetPreference(context, "headUrl");
        isLogin = Preference.GetBoolean(context, "isLogin");
        if (isLogin) {
            if (isLogin && nickname != null && nickname.length() > 0) {
                txt_nickname.setText(nickname);
            }
            if (isLogin && phoneNum != null && phoneNum.length() > 0) {
                // Keeps the first 3 and everything from index 7 on, replacing the 4 characters in
                // between. For example, 12345678901 becomes 123****8901. The stored number must
                // have at least 7 characters for substring(7) to succeed.
                phoneNum = phoneNum.substring(0, 3) + "****" + phoneNum.substring(7);
                txt_phonenum.setText(phoneNum);
            }
            // The change-password row is shown only for a logged-in user and hidden in the guest
            // branch below.
            ll_changepwd.setVisibility(View.VISIBLE);
            // With a stored head URL the avatar is refreshed from the server. Without one, only
            // the cached file is used: the first path returned for the Head folder, or the default
            // image when the list is null, empty or its first path is empty.
            if (headUrl.length() > 0) {
                getHeadImg();
            } else {
                List<String> imagePaths = SdCardTool.getImagePathFromSD(SdCardTool.getPath() + "Head" + File.separator);
                if (imagePaths != null && imagePaths.size() > 0) {
                    if (imagePaths.get(0).length() > 0) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(0), opts);
                        iv_head.setImageBitmap(bitmap);
                    } else {
                        iv_head.setImageResource(R.mipmap.user_head_default);
                    }
                } else {
                    iv_head.setImageResource(R.mipmap.user_head_default);
                }
            }
        } else {
            // Guest state: the guest label, no phone number and the default avatar.
            txt_nickname.setText("游客");
            txt_phonenum.setText("");
            ll_changepwd.setVisibility(View.GONE);
            iv_head.setImageResource(R.mipmap.user_head_default);
        }
    }

    /**
     * Shows the cached avatar at once, then downloads the current one into the Head folder under a
     * name made of the current time in milliseconds plus ".jpg", and swaps it in when the download
     * completes. A failed download is ignored, so the cached image stays on screen.
     */
    private void getHeadImg() {
        String time = String.valueOf(new Date().getTime());
        final String targetDir = SdCardTool.getPath() + "Head" + File.separator;
        List<String> imagePaths = SdCardTool.getImagePathFromSD(targetDir);
        if (imagePaths != null && imagePaths.size() > 0) {
            if (imagePaths.get(0).length() > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(0), opts);
                iv_head.setImageBitmap(bitmap);
            } else {
                iv_head.setImageResource(R.mipmap.user_head_default);
            }
        } else {
            iv_head.setImageResource(R.mipmap.user_head_default);
        }

        // The folder is created if it is missing. Otherwise it is passed to SdCardTool.delete
        // before the download writes the new file. The cached bitmap was already decoded above, so
        // the screen keeps showing it meanwhile.
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            SdCardTool.delete(targetDir, false);
        }
        // relative head paths are resolved against the server base URL
        String url = headUrl.contains("http") ? headUrl : UrlUtils.URL + headUrl;
        OkhttpUtil.okHttpDownloadFile(url, new CallBackUtil.CallBackFile(targetDir, time + ".jpg") {
            @Override
            public void onResponse(File response) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // String.valueOf on a File gives its path, which decodeFile then reads.
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(response), opts);
                iv_head.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(Call call, Exception e) {
            }
        });
    }

    /**
     * Posts the current push and ad switch values together, so each toggle change sends both. The
     * payload carries the time t, a sign built as t followed by userid, the user id and terminal
     * info, and is passed through DESUtil.encrypt into one "json" form field. A reply with rspcode
     * 0000 triggers nothing further. An empty or unparsable body shows the data-failure toast, and
     * a network failure is silent.
     */
    private void getSwitch() {
        String time = String.valueOf(new Date().getTime());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", time);
            jsonObject.put("sign", time + userid);
            jsonObject.put("userId", userid);
            jsonObject.put("adsSwtch", adsSwtch);
            jsonObject.put("pushSwtch", pushSwtch);
            jsonObject.put("tmnlType", "Android");
            jsonObject.put("tmnlId", SystemUtils.getIMEI(context));
            jsonObject.put("version", SystemUtils.getVerName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        map.put("json", DESUtil.encrypt(context, jsonObject.toString()));
        OkhttpUtil.okHttpPost(UrlUtils.switchFunc, map, new CallBackUtil.CallBackString() {
            @Override
            public void onResponse(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.optString("rspcode").equals("0000")) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastBox.setDataFail(context);
                    }
                } else {
                    ToastBox.setDataFail(context);
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
            }
        });
    }

    private void initView() {
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        ll_changepwd = findViewById(R.id.ll_changepwd);

        btn_changepwd = findViewById(R.id.btn_changepwd);
        btn_changepwd.setOnClickListener(this);

        btn_userhead = findViewById(R.id.btn_userhead);
        btn_userhead.setOnClickListener(this);

        iv_head = findViewById(R.id.iv_head);

        txt_nickname = findViewById(R.id.txt_nickname);
        txt_phonenum = findViewById(R.id.txt_phonenum);

        tb_push = findViewById(R.id.tb_push);
        tb_push.setOnCheckedChangeListener(this);
        tb_ad = findViewById(R.id.tb_ad);
        tb_ad.setOnCheckedChangeListener(this);
        tb_flow = findViewById(R.id.tb_flow);
        tb_flow.setOnCheckedChangeListener(this);

        // Listeners are attached above, and a ToggleButton calls onCheckedChanged when setChecked
        // changes its state. So checking it here writes isOpenNetWork back to Preference with the
        // value just read.
        if (isOpenNetWork) {
            tb_flow.setChecked(true);
        } else {
            tb_flow.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The back button closes this screen. The password row opens ChangePasswordActivity. The
        // avatar row opens profile editing when logged in, or LoginActivity with type "login"
        // otherwise.
        switch (v.getId()) {
            case R.id.btn_back:
                IntentClass.closeintent(context, SettingActivity.class);
                finish();
                break;
            case R.id.btn_changepwd:
                IntentClass.mainintent(context, ChangePasswordActivity.class);
                startActivity(new Intent(context, ChangePasswordActivity.class));
                break;
            case R.id.btn_userhead:
                // isLogin holds the value read in the most recent onResume.
                if (isLogin) {
                    IntentClass.mainintent(context, ChangeUserInfoActivity.class);
                    startActivity(new Intent(context, ChangeUserInfoActivity.class));
                } else {
                    IntentClass.mainintent(context, LoginActivity.class);
                    startActivity(new Intent(context, LoginActivity.class).putExtra("type", "login"));
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Push and ad toggles set their field to "1" or "0" and post both values at once. The
        // data-network toggle only stores the flag locally and sends no request.
        switch (buttonView.getId()) {
            case R.id.tb_push:
                if (isChecked) {
                    pushSwtch = "1";
                } else {
                    pushSwtch = "0";
                }
                getSwitch();

                break;
            case R.id.tb_ad:
                if (isChecked) {
                    adsSwtch = "1";
                } else {
                    adsSwtch = "0";
                }
                getSwitch();

                break;
            case R.id.tb_flow:
                if (isChecked) {
                    Preference.SetBoolean(context, "isOpenNetWork", true);
                } else {
                    Preference.SetBoolean(context, "isOpenNetWork", false);
                }

                break;

        }
    }

}
