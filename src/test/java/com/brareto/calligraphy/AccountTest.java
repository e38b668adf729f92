/*
 * Robolectric tests of the account screens against the test backend: registration, SMS-code and
 * password login, WeChat and Weibo hand-offs, phone binding, password reset and input checks.
 * Screens are opened with an optional "type" extra, fields are filled, and buttons are clicked
 * while the test waits for the toast the user would see. Accounts and codes are prepared directly
 * through inherited backend calls such as post, newPhone and smsCode. Results are read back from
 * the app's preferences, which also have to show that no typed password was saved.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brareto.calligraphy.activitys.ChangePasswordActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.RegisterActivity;
import com.brareto.calligraphy.activitys.VerifyPhoneNumActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTestBase {
    /**
     * setup() runs the activity through create, start and resume; type is put in only when not
     * null.
     */
    private static <T extends Activity> T open(Class<T> cls, String type) {
        Intent i = new Intent(app(), cls);
        if (type != null) {
            i.putExtra("type", type);
        }
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for the toast the user should see. */
    private static void click(Activity a, int id, String toast) throws Exception {
        // Clearing first keeps an identical toast from an earlier click from satisfying the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String pref(String key) {
        return Preference.GetPreference(app(), key);
    }

    /** The typed password is kept nowhere in the app's preferences. */
    private static void notStored(String password) {
        // Checks every value in the "calligraphy" preferences file, whatever its key.
        assertFalse(app().getSharedPreferences("calligraphy", Context.MODE_PRIVATE).getAll().containsValue(password));
    }

    private static void registered(String phone, String pwd) throws Exception {
        // A code has to be sent first so that smsCode(phone) has one to return for the register
        // call; "0000" is the success rspcode.
        post(UrlUtils.sendSMSCode, new JSONObject().put("telnum", phone));
        assertEquals("0000", post(UrlUtils.userRegister, new JSONObject().put("phoneNo", phone).put("secret", pwd)
                .put("code", smsCode(phone))).getString("rspcode"));
    }

    /** A WeChat user without a phone, stored as WXEntryActivity stores the wxLogin reply. */
    private static void wechatUser(String openid) throws Exception {
        // wxLogin needs the state handed out by getcode for the same terminal id.
        String state = post(UrlUtils.getcode, new JSONObject().put("tmnlId", "t1")).getString("state");
        // wxuser is a JSON text nested as a string inside the request body. isLogin is left
        // untouched.
        JSONObject u = post(UrlUtils.wxLogin, new JSONObject().put("wxuser", "{\"openid\":\"" + openid
                + "\",\"nickname\":\"微信用户\"}").put("state", state).put("tmnlId", "t1")).getJSONObject("userinfo");
        Preference.SetPreference(app(), "userId", u.getString("userId"));
        Preference.SetPreference(app(), "phoneNum", u.getString("phoneNo"));
        Preference.SetPreference(app(), "nickname", u.getString("nickname"));
    }

    private static void codeLogin(LoginActivity a, String phone, String toast) throws Exception {
        type(a, R.id.et_phonenum, phone);
        // The code is read only after the send button has asked the backend for one.
        click(a, R.id.btn_getcode, "验证码已发送，5分钟内有效");
        type(a, R.id.et_code, smsCode(phone));
        click(a, R.id.btn_login, toast);
    }

    @Test
    public void registerFromLoginScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class, "login");
        // The register screen is built from the intent the login screen tried to start.
        login.findViewById(R.id.btn_to_register).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        String phone = newPhone();
        type(reg, R.id.et_phonenum, phone);
        click(reg, R.id.btn_getcode, "验证码已发送，5分钟内有效");
        // After sending, the button counts down; its first label is "59 s".
        assertEquals("59 s", waitText(reg, R.id.btn_getcode, "59 s"));
        type(reg, R.id.et_code, smsCode(phone));
        type(reg, R.id.et_password, "secret1");
        type(reg, R.id.et_repassword, "secret1");
        click(reg, R.id.btn_register, "注册成功");
        assertTrue(reg.isFinishing());
        assertEquals(phone, pref("phoneNum"));
        // The default nickname is the fixed prefix plus phone.substring(7). For the 11-digit
        // 13800138000 that suffix is 8000.
        assertEquals("书友" + phone.substring(7), pref("nickname"));
        assertFalse(pref("userId").isEmpty());
        assertTrue(Preference.GetBoolean(app(), "isLogin"));
        notStored("secret1");
    }

    private static String waitText(Activity a, int id, String text) throws Exception {
        Button b = a.findViewById(id);
        waitFor(() -> text.contentEquals(b.getText()));
        return b.getText().toString();
    }

    @Test
    public void logInWithSmsCodeAndWithPassword() throws Exception {
        String phone = newPhone();
        registered(phone, "secret1");
        LoginActivity a = open(LoginActivity.class, "login");
        codeLogin(a, phone, "登录成功");
        assertTrue(a.isFinishing());
        assertEquals(phone, pref("phoneNum"));
        assertTrue(Preference.GetBoolean(app(), "isLogin"));

        // Clearing isLogin makes the next login screen start from a logged-out state.
        Preference.SetBoolean(app(), "isLogin", false);
        a = open(LoginActivity.class, "login");
        a.findViewById(R.id.btn_pwd_code).performClick();
        // In password mode the code button is hidden, the password row is shown, and the toggle
        // offers switching back to code login.
        assertEquals(View.GONE, a.findViewById(R.id.btn_etcode).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_etpassword).getVisibility());
        assertEquals("验证码登录", ((Button) a.findViewById(R.id.btn_pwd_code)).getText().toString());
        type(a, R.id.et_phonenum, phone);
        type(a, R.id.et_password, "wrong99");
        click(a, R.id.btn_login, "密码错误");
        // A rejected password leaves the screen open.
        assertFalse(a.isFinishing());
        type(a, R.id.et_password, "secret1");
        click(a, R.id.btn_login, "登录成功");
        assertTrue(a.isFinishing());
        notStored("secret1");
        assertTrue(Preference.GetBoolean(app(), "isLogin"));
    }

    @Test
    public void weChatLogin() throws Exception {
        LoginActivity a = open(LoginActivity.class, "login");
        // With no WeChat app installed, the button shows a toast only.
        click(a, R.id.btn_wxlogin, "请先安装最新版微信应用");

        // WeChat hands its SendAuth answer to WXEntryActivity; the code goes on to WeChat's servers.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        resp.state = "s1";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // send starts an activity through the application; the next line takes that intent to
        // build WXEntryActivity.
        assertTrue(MMessageActV2.send(app(), args));
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        ShadowToast.reset();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        assertTrue(entry.isFinishing());
        // The entry screen finishes at once, and the network-failure toast comes later, so the
        // test waits for it and confirms no login was recorded.
        waitFor(() -> "网络连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Preference.GetBoolean(app(), "isLogin"));
    }

    @Test
    public void weiboLogin() throws Exception {
        LoginActivity a = open(LoginActivity.class, "login");
        click(a, R.id.btn_wblogin, "请先安装最新版微博应用");

        // With the Weibo app there, the app gets its OAuth state (sending its terminal) and stores it
        // before it hands on to the Weibo SDK.
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Registering the Weibo package makes the button go past the not-installed toast.
        shadowOf(app().getPackageManager()).installPackage(weibo);
        a.findViewById(R.id.btn_wblogin).performClick();
        waitFor(() -> !pref("wxwbstate").isEmpty());
    }

    @Test
    public void bindPhoneAfterWeChatLogin() throws Exception {
        // The prefix and a fresh phone give an openid that no earlier test has used.
        wechatUser("openid-" + newPhone());
        VerifyPhoneNumActivity v = open(VerifyPhoneNumActivity.class, null);
        String phone = newPhone();
        type(v, R.id.et_phonenum, phone);
        click(v, R.id.btn_getcode, "验证码已发送，5分钟内有效");
        type(v, R.id.et_code, smsCode(phone));
        // The bound number gives a logged-in state.
        click(v, R.id.btn_verify, "绑定成功");
        assertTrue(v.isFinishing());
        assertTrue(Preference.GetBoolean(app(), "isLogin"));

        // A number that already has an account: the WeChat login is merged into it.
        String owner = newPhone();
        registered(owner, "secret1");
        wechatUser("openid-" + newPhone());
        v = open(VerifyPhoneNumActivity.class, null);
        type(v, R.id.et_phonenum, owner);
        click(v, R.id.btn_getcode, "验证码已发送，5分钟内有效");
        type(v, R.id.et_code, smsCode(owner));
        // The owner's phone and default nickname replace the WeChat user's values.
        click(v, R.id.btn_verify, "该手机号已有账号，已合并登录");
        assertTrue(v.isFinishing());
        assertEquals(owner, pref("phoneNum"));
        assertEquals("书友" + owner.substring(7), pref("nickname"));
    }

    @Test
    public void resetPasswordBySmsThenLogIn() throws Exception {
        String phone = newPhone();
        registered(phone, "secret1");
        LoginActivity login = open(LoginActivity.class, "login");
        login.findViewById(R.id.btn_forget_pwd).performClick();
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(c, R.id.et_phonenum, phone);
        click(c, R.id.btn_code, "验证码已发送，5分钟内有效");
        type(c, R.id.et_code, smsCode(phone));
        type(c, R.id.et_password, "newpass2");
        type(c, R.id.et_repassword, "newpass2");
        click(c, R.id.btn_change, "密码修改成功");
        assertTrue(c.isFinishing());
        notStored("newpass2");

        // Switches the still-open login screen to password mode, where the old password must now
        // fail.
        login.findViewById(R.id.btn_pwd_code).performClick();
        type(login, R.id.et_phonenum, phone);
        type(login, R.id.et_password, "secret1");
        click(login, R.id.btn_login, "密码错误");
        type(login, R.id.et_password, "newpass2");
        click(login, R.id.btn_login, "登录成功");
        assertTrue(login.isFinishing());
    }

    @Test
    public void fieldChecks() throws Exception {
        LoginActivity l = open(LoginActivity.class, "login");
        // The calls below also show the order of checks: phone before code or password, and length
        // after presence.
        click(l, R.id.btn_login, "请填写手机号码");
        type(l, R.id.et_phonenum, "1380013");
        // Too short a number is refused both for sending a code and for logging in.
        click(l, R.id.btn_getcode, "手机号格式不正确");
        click(l, R.id.btn_login, "手机号格式不正确");
        type(l, R.id.et_phonenum, "13800138000");
        click(l, R.id.btn_login, "请填写验证码");
        type(l, R.id.et_code, "123");
        click(l, R.id.btn_login, "请填写6位数验证码");
        l.findViewById(R.id.btn_pwd_code).performClick();
        click(l, R.id.btn_login, "请填写密码");
        type(l, R.id.et_password, "12345");
        click(l, R.id.btn_login, "密码长度不小于6位");

        RegisterActivity r = open(RegisterActivity.class, "mycenter");
        click(r, R.id.btn_getcode, "请填写手机号码");
        type(r, R.id.et_phonenum, "138");
        click(r, R.id.btn_register, "手机号格式不正确");
        // The register screen empties the phone field when its format is refused.
        assertEquals("", ((EditText) r.findViewById(R.id.et_phonenum)).getText().toString());
        type(r, R.id.et_phonenum, "13800138000");
        click(r, R.id.btn_register, "请填写密码");
        type(r, R.id.et_password, "12345");
        click(r, R.id.btn_register, "密码长度不小于6位");
        type(r, R.id.et_password, "123456");
        click(r, R.id.btn_register, "请填写确认密码");
        type(r, R.id.et_repassword, "654321");
        click(r, R.id.btn_register, "两次密码输入不一致，请重新输入");
        type(r, R.id.et_repassword, "123456");
        click(r, R.id.btn_register, "请填写6位验证码");

        ChangePasswordActivity c = open(ChangePasswordActivity.class, null);
        type(c, R.id.et_phonenum, "13800138000");
        type(c, R.id.et_password, "123456");
        type(c, R.id.et_repassword, "123457");
        // No code has been typed, yet the mismatch toast comes, so passwords are compared before
        // the code is checked.
        click(c, R.id.btn_change, "两次密码输入不一致，请重新输入");

        VerifyPhoneNumActivity v = open(VerifyPhoneNumActivity.class, null);
        type(v, R.id.et_phonenum, "13800138000");
        click(v, R.id.btn_verify, "请填写验证码");
    }

    @Test
    public void wrongOrExpiredSmsCode() throws Exception {
        String phone = newPhone();
        registered(phone, "secret1");
        LoginActivity a = open(LoginActivity.class, "login");
        type(a, R.id.et_phonenum, phone);
        click(a, R.id.btn_getcode, "验证码已发送，5分钟内有效");
        String code = smsCode(phone);
        // Picks a six-digit code that is sure to differ from the real one.
        type(a, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.btn_login, "验证码错误");
        assertFalse(a.isFinishing());

        // A lifetime of 1 ms makes the code fetched in codeLogin already expired when it is
        // submitted. The finally block clears it so later tests get normal codes.
        System.setProperty("backend.smsLifetimeMs", "1");
        try {
            a = open(LoginActivity.class, "login");
            codeLogin(a, phone, "验证码已过期，请重新获取");
        } finally {
            System.clearProperty("backend.smsLifetimeMs");
        }
        assertFalse(a.isFinishing());
        assertFalse(Preference.GetBoolean(app(), "isLogin"));
    }

    @Test
    public void registeredNumberIsRefused() throws Exception {
        String phone = newPhone();
        registered(phone, "secret1");
        RegisterActivity r = open(RegisterActivity.class, "login");
        type(r, R.id.et_phonenum, phone);
        // An existing account is refused already when a code is requested, and again on register.
        click(r, R.id.btn_getcode, "账号已存在");
        type(r, R.id.et_code, "123456");
        type(r, R.id.et_password, "secret2");
        type(r, R.id.et_repassword, "secret2");
        click(r, R.id.btn_register, "账号已存在");
        assertFalse(r.isFinishing());
        // No user id was stored, since neither attempt got through.
        assertEquals("", pref("userId"));
    }
}
