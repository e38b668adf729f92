/*
 * Robolectric tests of the personal-center screens against the test backend: guest and logged-in
 * views and logout, profile editing with its city and date wheels, head-image upload, sharing,
 * settings, about, cache cleanup, feedback, help, guide videos and app updates. Screens are built
 * directly or from the intent a previous screen tried to start, clicks are followed by running the
 * main looper, and popups are reached through private fields read by reflection. NumberPickerView
 * wheels are read by capturing the text they draw and are turned by tapping rows, as a user would.
 * Backend behaviour is changed through system properties and swapped endpoint handlers, and both
 * are restored afterwards.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import backend.Endpoint;

import com.brareto.calligraphy.activitys.AboutActivity;
import com.brareto.calligraphy.activitys.CacheActivity;
import com.brareto.calligraphy.activitys.ChangePasswordActivity;
import com.brareto.calligraphy.activitys.ChangeUserInfoActivity;
import com.brareto.calligraphy.activitys.FeedBackActivity;
import com.brareto.calligraphy.activitys.FeedBackResultActivity;
import com.brareto.calligraphy.activitys.GuideVideoActivity;
import com.brareto.calligraphy.activitys.H5PublicActivity;
import com.brareto.calligraphy.activitys.HelpActivity;
import com.brareto.calligraphy.activitys.HelpGuideActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.MyCenterActivity;
import com.brareto.calligraphy.activitys.RegisterActivity;
import com.brareto.calligraphy.activitys.SettingActivity;
import com.brareto.calligraphy.activitys.VipActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.UrlUtils;
import com.brareto.calligraphy.views.NumberPickerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class CenterTest extends ServerTestBase {

    @After
    public void reset() throws Exception {
        // Version properties set by update tests must not carry over to the next test.
        System.clearProperty("backend.newestVersion");
        System.clearProperty("backend.minVersion");
        // Each test has its own storage folder; FileProvider keeps the roots of the first one.
        ((java.util.Map<?, ?>) field(null, android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    @Test
    public void myCenterShowsGuestThenRefreshedUserAndLogsOut() throws Exception {
        ActivityController<MyCenterActivity> c = Robolectric.buildActivity(MyCenterActivity.class).setup();
        MyCenterActivity a = c.get();
        assertEquals("游客", text(a, R.id.txt_nickname));
        assertEquals("登录", text(a, R.id.btn_login));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_register).getVisibility());
        // Logs in only after the screen shows the guest state; the pause and resume below make it
        // read the new state.
        login();
        String phone = Preference.GetPreference(app(), "phoneNum");
        // A stale nickname in the preferences, which the server's value must replace.
        Preference.SetPreference(app(), "nickname", "旧名");
        c.pause().resume();
        assertEquals("退出", text(a, R.id.btn_login));
        assertEquals(View.GONE, a.findViewById(R.id.btn_register).getVisibility());
        // The refreshed name is the default one the server gave the new account.
        waitFor(() -> text(a, R.id.txt_nickname).equals("书友" + phone.substring(7)));
        click(a, R.id.ll_ktvip);
        assertEquals(VipActivity.class.getName(), next(a).getComponent().getClassName());
        // A head URL is stored so the test can show that logout clears it.
        Preference.SetPreference(app(), "headUrl", "head/old.jpg");
        click(a, R.id.btn_login);
        confirm();
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("type"));
        assertFalse(Preference.GetBoolean(app(), "isLogin"));
        // Both values are concatenated, so this passes only if each is empty.
        assertEquals("", Preference.GetPreference(app(), "userId") + Preference.GetPreference(app(), "headUrl"));
        c.pause().resume();
        assertEquals("游客", text(a, R.id.txt_nickname));
    }

    @Test
    public void editProfileSavesAndShowsItAgain() throws Exception {
        login();
        String phone = Preference.GetPreference(app(), "phoneNum");
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(s, R.id.btn_userhead);
        ChangeUserInfoActivity a = Robolectric.buildActivity(ChangeUserInfoActivity.class, next(s)).setup().get();
        // Waits until the activity has built its city popup, which the picker helpers need.
        waitFor(() -> field(a, "popupWindowP") != null);
        click(a, R.id.rb_nv);
        View city = jiangsuPicker(a);
        // The city wheel is read only after jiangsuPicker has loaded Jiangsu's cities.
        pick(city.findViewById(R.id.npv_address_city), "苏州");
        city.findViewById(R.id.btn_confirm_city).performClick();
        assertEquals("苏州", text(a, R.id.txt_city));
        click(a, R.id.btn_date);
        View date = ((PopupWindow) field(a, "popupWindowD")).getContentView();
        NumberPickerView year = date.findViewById(R.id.npv_date_year);
        // Year, month and day wheels are turned one by one; month and day carry two digits.
        pick(year, "1990");
        pick(date.findViewById(R.id.npv_date_month), "05");
        pick(date.findViewById(R.id.npv_date_day), "20");
        date.findViewById(R.id.btn_confirm_date).performClick();
        assertEquals("1990-05-20", text(a, R.id.txt_date));
        ((TextView) a.findViewById(R.id.et_nickname)).setText("墨池");
        click(a, R.id.btn_change);
        waitFor(a::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The saved profile is read back from the server. The female radio button is stored there
        // as gender "2".
        JSONObject u = post(UrlUtils.getUserInfo, new JSONObject().put("userId", Preference.GetPreference(app(), "userId")))
                .getJSONObject("data");
        assertEquals("墨池|2|苏州|1990-05-20", u.getString("nickname") + "|" + u.getString("gender") + "|"
                + u.getString("city") + "|" + u.getString("birthDay"));
        // A new screen built without an intent must show the saved values again.
        ChangeUserInfoActivity again = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        assertEquals("墨池 苏州 1990-05-20", text(again, R.id.et_nickname) + " " + text(again, R.id.txt_city) + " "
                + text(again, R.id.txt_date));
        assertTrue(((CompoundButton) again.findViewById(R.id.rb_nv)).isChecked());
    }

    @Test
    public void headImageFromAlbumIsCroppedUploadedAndShown() throws Exception {
        login();
        ChangeUserInfoActivity a = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        click(a, R.id.btn_head);
        PopupWindow pop = (PopupWindow) field(a, "popupWindowH");
        assertTrue(pop.isShowing());
        // Read permission is granted before the album button, so it goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pop.getContentView().findViewById(R.id.btn_album).performClick();
        Intent pick = next(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = next(a);
        // The crop intent names the file it should write; the test writes a 48×48 JPEG there, as a
        // cropper would.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The upload result is stored as a relative head path.
        assertTrue(Preference.GetPreference(app(), "headUrl").startsWith("head/"));
        File head = new File(SdCardTool.getPath() + "Head");
        // The Head folder is emptied so each screen must fetch the image again; each wait needs
        // exactly one non-empty file.
        SdCardTool.delete(head.getPath(), false);
        Robolectric.buildActivity(MyCenterActivity.class).setup();
        waitFor(() -> head.list().length == 1 && head.listFiles()[0].length() > 0);
        SdCardTool.delete(head.getPath(), false);
        Robolectric.buildActivity(SettingActivity.class).setup();
        waitFor(() -> head.list().length == 1 && head.listFiles()[0].length() > 0);
    }

    @Test
    public void inviteSharesThroughWeChatAndWeibo() throws Exception {
        MyCenterActivity a = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        // Neither app is installed in the test, so each share button ends in its not-installed
        // toast. The first two entries pair with the two WeChat buttons.
        String[] toasts = {"请先安装最新版微信应用", "请先安装最新版微信应用", "请先安装最新版微博应用"};
        int[] buttons = {R.id.btn_invite_wx, R.id.btn_invite_pyq, R.id.btn_invite_wb};
        for (int i = 0; i < 3; i++) {
            // The invite popup is opened again for each button, because choosing one closes it.
            click(a, R.id.btn_invite);
            PopupWindow pop = (PopupWindow) field(a, "popupWindow");
            assertTrue(pop.isShowing());
            pop.getContentView().findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertFalse(pop.isShowing());
        }
    }

    @Test
    public void settingsShowUserAndOpenTheirScreens() throws Exception {
        String id = login();
        String phone = Preference.GetPreference(app(), "phoneNum");
        MyCenterActivity m = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        click(m, R.id.btn_setting);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, next(m)).setup().get();
        assertEquals("书友" + phone.substring(7), text(s, R.id.txt_nickname));
        // The phone is shown as its first three digits, four asterisks and its last four.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(s, R.id.txt_phonenum));
        assertEquals(View.VISIBLE, s.findViewById(R.id.ll_changepwd).getVisibility());
        click(s, R.id.btn_changepwd);
        assertEquals(ChangePasswordActivity.class.getName(), next(s).getComponent().getClassName());
        click(s, R.id.tb_flow);
        assertTrue(Preference.GetBoolean(app(), "isOpenNetWork"));
        // Push is toggled twice, each time waiting for the server's reply, so the server ends up
        // holding "0".
        for (int i = 0; i < 2; i++) {
            click(s, R.id.tb_push);
            waitForReplies();
        }
        assertEquals("0", post(UrlUtils.getUserInfo, new JSONObject().put("userId", id)).getJSONObject("data")
                .getString("pushSwtch"));
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The flow switch is restored from the preference on a new screen.
        assertTrue(((CompoundButton) again.findViewById(R.id.tb_flow)).isChecked());
    }

    @Test
    public void aboutShowsTheText() throws Exception {
        MyCenterActivity m = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        click(m, R.id.btn_about);
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, next(m)).setup().get();
        // The about text is shown after a leading indent of two full-width spaces.
        assertEquals("　　" + a.getString(R.string.about), text(a, R.id.ftv_about));
        click(a, R.id.btn_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void cacheListsWorksWithSizesAndDeletesTheTicked() throws Exception {
        // cacheFiles leaves two works and a head image under the app folder.
        String root = cacheFiles();
        MyCenterActivity m = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        click(m, R.id.btn_cache);
        CacheActivity a = Robolectric.buildActivity(CacheActivity.class, next(m)).setup().get();
        assertTrue(text(a, R.id.txt_cache).startsWith("手机存储：总空间"));
        // Rows show title·author from the preferences plus size: 1000 stays bytes and 2048 becomes
        // 2KB, while head images come last under 其他.
        assertEquals("[兰亭序·王羲之 1000B, 多宝塔碑·颜真卿 2KB, 其他 10B]", rows(a));
        row(a, 0).findViewById(R.id.btn_check).performClick();
        assertEquals("删除(1)", text(a, R.id.btn_delcheck));
        click(a, R.id.btn_delcheck);
        confirm();
        assertEquals("[多宝塔碑·颜真卿 2KB, 其他 10B]", rows(a));
        // Deleting work w1 removes both its folder and its preference entry.
        assertFalse(new File(root + "File_IMG/w1").exists());
        assertEquals("", Preference.GetPreference(app(), "w1"));
    }

    @Test
    public void feedbackIsSentWithItsClass() throws Exception {
        login();
        MyCenterActivity m = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        click(m, R.id.btn_feedback);
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class, next(m)).setup().get();
        click(a, R.id.btn_fb_affirm);
        assertEquals("请输入想要反馈的内容", ShadowToast.getTextOfLatestToast());
        // A feedback category is picked before the text is entered.
        click(a, R.id.btn_questioned);
        ((TextView) a.findViewById(R.id.et_feedback)).setText("字帖加载慢");
        click(a, R.id.btn_fb_affirm);
        waitFor(a::isFinishing);
        assertEquals("反馈成功，感谢您的意见", ShadowToast.getTextOfLatestToast());
        FeedBackResultActivity r = Robolectric.buildActivity(FeedBackResultActivity.class).setup().get();
        ListView lv = r.findViewById(R.id.lv_feedback_result);
        waitFor(() -> lv.getAdapter() != null);
        // The first row is built straight from the adapter to read its content and state.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("字帖加载慢 待处理", text(row, R.id.txt_feedback_content) + " " + text(row, R.id.txt_feedback_state));
        lv.performItemClick(row, 0, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("字帖加载慢", text(d, R.id.txt_result_content));
        d.findViewById(R.id.btn_close).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void helpOpensImageGuidesAndTheIntroPage() throws Exception {
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        click(h, R.id.btn_shutie);
        HelpGuideActivity g = Robolectric.buildActivity(HelpGuideActivity.class, next(h)).setup().get();
        assertEquals("书帖浏览", text(g, R.id.txt_title));
        ViewPager pager = g.findViewById(R.id.viewpager);
        LinearLayout dots = g.findViewById(R.id.point_group);
        // Five pages, and one dot per page.
        assertEquals("5 5", pager.getAdapter().getCount() + " " + dots.getChildCount());
        pager.setCurrentItem(2);
        // Moving to page 2 enables its dot and disables the first one.
        assertTrue(dots.getChildAt(2).isEnabled() && !dots.getChildAt(0).isEnabled());
        click(h, R.id.btn_vip);
        HelpGuideActivity vip = Robolectric.buildActivity(HelpGuideActivity.class, next(h)).setup().get();
        assertEquals(View.VISIBLE, vip.findViewById(R.id.sv_help).getVisibility());
        click(h, R.id.btn_jianjie);
        H5PublicActivity web = Robolectric.buildActivity(H5PublicActivity.class, next(h)).setup().get();
        assertEquals("功能简介", text(web, R.id.txt_title));
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The intro page is loaded from the test server, and its HTML is fetched directly to check
        // the title.
        assertEquals(SERVER.url() + "functionIntro", url);
        assertTrue(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string()
                .contains("<title>功能简介</title>"));
    }

    @Test
    public void guideVideosAdvanceThenRegisterOrEnterMain() throws Exception {
        GuideVideoActivity a = Robolectric.buildActivity(GuideVideoActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.point_group)).getChildCount());
        java.util.List<?> pages = (java.util.List<?>) field(a, "pageViews");
        for (int i = 0; i < 3; i++) {
            VideoView v = ((View) pages.get(i)).findViewById(R.id.video);
            // Ending each of the first three videos moves the pager one page on.
            shadowOf(v).getOnCompletionListener().onCompletion(null);
            assertEquals(i + 1, pager.getCurrentItem());
        }
        View last = (View) pages.get(3);
        // Only the last page shows the register and enter buttons.
        assertEquals(View.VISIBLE, last.findViewById(R.id.rl_goto).getVisibility());
        last.findViewById(R.id.btn_register).performClick();
        Intent reg = next(a);
        assertEquals(RegisterActivity.class.getName() + " guidevideo", reg.getComponent().getClassName() + " "
                + reg.getStringExtra("type"));
        assertTrue(a.isFinishing());
        GuideVideoActivity b = Robolectric.buildActivity(GuideVideoActivity.class).setup().get();
        ((View) ((java.util.List<?>) field(b, "pageViews")).get(3)).findViewById(R.id.btn_welcome).performClick();
        assertEquals(MainActivity.class.getName(), next(b).getComponent().getClassName());
    }

    @Test
    public void updateIsOfferedAndTheApkDownloaded() throws Exception {
        MyCenterActivity a = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        click(a, R.id.btn_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_isupdate) != null);
        // With no newer version set, the dialog says the app is up to date.
        assertEquals("已是最新版本", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_isupdate));
        // A newer version, with install permission already allowed, lets the download start
        // without a settings detour.
        System.setProperty("backend.newestVersion", "2.0");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        click(a, R.id.btn_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_new_version) != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("V2.0", text(d, R.id.txt_new_version));
        // An optional update keeps its "later" button.
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_noupdate).getVisibility());
        d.findViewById(R.id.btn_update).performClick();
        assertEquals("正在更新", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_isupdate));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = next(a);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved under Download before the install intent is sent with the APK MIME
        // type.
        assertTrue(new File(SdCardTool.getPath() + "/Download/Calligraphy.apk").length() > 0);
    }

    @Test
    public void forcedUpdateAtStartHasNoLaterAndInstallPermissionComesFirst() throws Exception {
        System.setProperty("backend.newestVersion", "2.0");
        // A minimum version above the running one makes the update forced.
        System.setProperty("backend.minVersion", "1.5");
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_noupdate) != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update hides "later" and cannot be cancelled.
        assertEquals(View.GONE, d.findViewById(R.id.btn_noupdate).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
        // With install permission withdrawn, the dialog first sends the user to the
        // unknown-sources settings.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        MyCenterActivity a = Robolectric.buildActivity(MyCenterActivity.class).setup().get();
        click(a, R.id.btn_update);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_install) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_install).performClick();
        Intent settings = next(a);
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // On return from settings the dialog shows the new version again.
        assertEquals("V2.0", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.txt_new_version));
    }

    @Test
    public void profileChecksEmptyFieldsAndKeepsTheStoredBirthday() throws Exception {
        login();
        ChangeUserInfoActivity a = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.et_nickname)).setText("");
        click(a, R.id.btn_change);
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.et_nickname)).setText("墨池");
        click(a, R.id.btn_change);
        assertEquals("请填写生日", ShadowToast.getTextOfLatestToast());
        // A stored birthday must show on the date wheels of a new screen.
        Preference.SetPreference(app(), "birthDay", "1990-11-30");
        ChangeUserInfoActivity b = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        click(b, R.id.btn_date);
        View date = ((PopupWindow) field(b, "popupWindowD")).getContentView();
        NumberPickerView year = date.findViewById(R.id.npv_date_year);
        NumberPickerView month = date.findViewById(R.id.npv_date_month);
        NumberPickerView day = date.findViewById(R.id.npv_date_day);
        // Row 0 of each wheel is its middle row, the selected value.
        assertEquals("1990-11-30", wheel(year).get(0) + "-" + wheel(month).get(0) + "-" + wheel(day).get(0));
        // the wheels end at December and at November's last day
        assertEquals("12 30", wheel(month).lastEntry().getValue() + " " + wheel(day).lastEntry().getValue());
        date.findViewById(R.id.btn_close_picker_date).performClick();
        click(b, R.id.btn_change);
        waitFor(b::isFinishing);
        // The expected age is current year − 1 − 1990; for example a current year Y gives Y −
        // 1991.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1 - 1990),
                Preference.GetPreference(app(), "age"));
    }

    @Test
    public void citiesThatFailToLoadLeaveTheShownCitiesPickable() throws Exception {
        login();
        ChangeUserInfoActivity a = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        // Waits for the city popup that jiangsuPicker opens.
        waitFor(() -> field(a, "popupWindowP") != null);
        View city = jiangsuPicker(a);
        NumberPickerView provinces = city.findViewById(R.id.npv_address_province);
        NumberPickerView cities = city.findViewById(R.id.npv_address_city);
        // The cities call fails while the province wheel moves to 浙江; the original handler is put
        // back in finally.
        Endpoint citys = SERVER.handle("getCitysCode", call -> call.fail("9999", "系统繁忙"));
        try {
            pick(provinces, "浙江");
            waitForReplies();
        } finally {
            SERVER.handle("getCitysCode", citys);
        }
        // The Jiangsu cities still shown stay pickable.
        pick(cities, "苏州");
        city.findViewById(R.id.btn_confirm_city).performClick();
        assertEquals("苏州", text(a, R.id.txt_city));
    }

    @Test
    public void cameraAsksForWhatItChecksAndSettingsLoginCarriesItsType() throws Exception {
        login();
        ChangeUserInfoActivity a = Robolectric.buildActivity(ChangeUserInfoActivity.class).setup().get();
        click(a, R.id.btn_head);
        ((PopupWindow) field(a, "popupWindowH")).getContentView().findViewById(R.id.btn_take).performClick();
        // The camera button asks for exactly camera and storage-write permission, in that order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is mounted and the permission result is fed in by hand, since no dialog answers
        // it.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0, 0});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next(a).getAction());
        // Logged out, settings shows a guest, hides password change, and sends the head button to
        // login with type login.
        Preference.SetBoolean(app(), "isLogin", false);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("游客", text(s, R.id.txt_nickname));
        assertEquals(View.GONE, s.findViewById(R.id.ll_changepwd).getVisibility());
        click(s, R.id.btn_userhead);
        Intent login = next(s);
        assertEquals(LoginActivity.class.getName() + " login", login.getComponent().getClassName() + " "
                + login.getStringExtra("type"));
    }

    @Test
    public void feedbackResultNeedsLogin() throws Exception {
        FeedBackResultActivity a = Robolectric.buildActivity(FeedBackResultActivity.class).setup().get();
        // Opened without a login, the screen toasts and finishes at once.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void feedbackRefreshThatFailsEmptiesTheShownList() throws Exception {
        String id = login();
        // One feedback entry is created directly on the server so the list has a row.
        post(UrlUtils.newDiscuss, new JSONObject().put("OPERATION", "1").put("GOODS_CODE", "APP")
                .put("REPLY_COMNT", "字帖加载慢").put("USER_ID", id));
        ActivityController<FeedBackResultActivity> c = Robolectric.buildActivity(FeedBackResultActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.lv_feedback_result);
        waitFor(() -> lv.getChildCount() == 1);
        // the failing reply comes after the screen has been laid out again on resume
        Endpoint results = SERVER.handle("getFeedbackResult", call -> {
            // The 500 ms delay makes the failure reply land after the resumed screen has been laid
            // out again.
            Thread.sleep(500);
            call.fail("9999", "系统繁忙");
        });
        try {
            c.pause().resume();
            waitForReplies();
        } finally {
            SERVER.handle("getFeedbackResult", results);
        }
        assertEquals("系统繁忙", ShadowToast.getTextOfLatestToast());
        // a tap where the row was shown
        tapTopLeft(lv);
        // After the failed refresh, a tap where the row was is what makes the list show no rows.
        waitFor(() -> lv.getChildCount() == 0);
    }

    @Test
    public void cacheSelectAllAndAllTickedClearEverything() throws Exception {
        String root = cacheFiles();
        CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
        // Deleting with nothing ticked only shows a toast.
        click(a, R.id.btn_delcheck);
        assertEquals("请选择需要清理的书帖", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            row(a, i).findViewById(R.id.btn_check).performClick();
        }
        click(a, R.id.btn_delcheck);
        confirm();
        // Ticking all three rows removes both folders and shows the empty view.
        assertFalse(new File(root + "Head").exists() || new File(root + "File_IMG").exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_null).getVisibility());
        cacheFiles();
        CacheActivity b = Robolectric.buildActivity(CacheActivity.class).setup().get();
        click(b, R.id.btn_allcheck);
        click(b, R.id.btn_delcheck);
        confirm();
        // Select all then delete removes the whole app folder.
        assertFalse(new File(root).exists());
        cacheFiles();
        CacheActivity c = Robolectric.buildActivity(CacheActivity.class).setup().get();
        click(c, R.id.btn_allcheck);
        // After select all the button offers to cancel it, and the delete label counts 3.
        assertEquals("取消全选 删除(3)", text(c, R.id.btn_allcheck) + " " + text(c, R.id.btn_delcheck));
    }

    // ------------------------------------------------------------------ helpers

    /** Two cached works (1000 B, 2 KB) and a 10 B head image; returns the app folder. */
    private static String cacheFiles() throws Exception {
        // Files are zero-filled with the byte counts below; each prefs entry maps a work folder to
        // title@author.
        String root = SdCardTool.getPath();
        String[][] files = {{"File_IMG/w1/a.jpg", "1000"}, {"File_IMG/w2/b.jpg", "2048"}, {"Head/h.jpg", "10"}};
        for (String[] f : files) {
            File file = new File(root + f[0]);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[Integer.parseInt(f[1])]);
            }
        }
        Preference.SetPreference(app(), "w1", "兰亭序@王羲之");
        Preference.SetPreference(app(), "w2", "多宝塔碑@颜真卿");
        return root;
    }

    private static View row(CacheActivity a, int i) {
        ListView lv = a.findViewById(R.id.lv_cache);
        // Builds a fresh row view from the adapter rather than reading the on-screen child.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String rows(CacheActivity a) {
        ListView lv = a.findViewById(R.id.lv_cache);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View r = row(a, i);
            sb.append(i == 0 ? "" : ", ").append(text(r, R.id.txt_workname)).append(' ').append(text(r, R.id.txt_size));
        }
        return "[" + sb + "]";
    }

    /** The height of one of the wheel's five rows. */
    private static float rowHeight(NumberPickerView p) {
        // Without a layout the height is 0, so 40 dp is used instead. A height of 200 gives rows
        // of 40.
        return p.getHeight() > 0 ? p.getHeight() / 5f : 40 * p.getResources().getDisplayMetrics().density;
    }

    /** What the wheel draws: each row's text by its place from the middle row (0). */
    private static TreeMap<Integer, String> wheel(NumberPickerView p) {
        float itemH = rowHeight(p);
        TreeMap<Integer, String> rows = new TreeMap<>();
        // Only the drawText calls matter; the 1×1 bitmap just gives the canvas somewhere to draw.
        p.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Offset from the middle in rows. With height 200 and rows of 40, text at y=140
                // gives round(40/40)=1. A later text in the same row replaces the earlier one.
                rows.put(Math.round((y - p.getHeight() / 2f) / itemH), text);
            }
        });
        return rows;
    }

    /** Taps the wheel's rows, as a user does, until it shows the item in the middle. */
    private static void pick(NumberPickerView p, String item) {
        float itemH = rowHeight(p);
        // Row to tap when the item is not in sight: two below the middle, flipped to two above
        // when the wheel stops moving.
        int turn = 2;
        // At most 200 taps; the assertion below fails if the item never reaches the middle.
        for (int i = 0; i < 200 && !item.equals(wheel(p).get(0)); i++) {
            TreeMap<Integer, String> rows = wheel(p);
            Integer row = rows.entrySet().stream().filter(e -> item.equals(e.getValue())).map(Map.Entry::getKey)
                    .findFirst().orElse(null);
            // Taps the item's own row when it is drawn, otherwise the row given by turn.
            float y = p.getHeight() / 2f + (row != null ? row : turn) * itemH;
            long t = SystemClock.uptimeMillis();
            p.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            p.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
            // Lets the wheel's scroll settle before it is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // An unchanged middle after a blind tap means the wheel hit its end, so the direction
            // is reversed.
            if (row == null && rows.get(0).equals(wheel(p).get(0))) {
                turn = -turn;
            }
        }
        assertEquals(item, wheel(p).get(0));
    }

    /** Presses the positive button of the latest alert dialog. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the profile's city picker and turns its province wheel to 江苏, whose cities it waits for. */
    private static View jiangsuPicker(ChangeUserInfoActivity a) throws Exception {
        click(a, R.id.btn_address);
        View city = ((PopupWindow) field(a, "popupWindowP")).getContentView();
        NumberPickerView cities = city.findViewById(R.id.npv_address_city);
        pick(city.findViewById(R.id.npv_address_province), "江苏");
        // The city wheel is filled after the province changes, so the wait ends once its first
        // city, 南京, is in the middle.
        waitFor(() -> "南京".equals(wheel(cities).get(0)));
        return city;
    }

    private static Object field(Object o, String name) throws Exception {
        return field(o, o.getClass(), name);
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself. A null o reads a static field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Intent next(Activity a) {
        // Taking the intent also removes it, so each call returns the next started activity.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs what the click posted, such as opening popups or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        // Searches the whole window, so views in the activity's layout are found by id.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
