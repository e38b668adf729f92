/*
 * Robolectric tests of the home tab and the screens it leads to: banner, sections, ranking, VIP
 * zone and points page, all served by the shared test server. Most tests build MainActivity, wait
 * for the home data with StartTest.waitForHome, click something, then read the queued Intent with
 * next and check its extras, often through assertSection. Some tests rewire the server, either by
 * pointing static UrlUtils URLs at a closed port or by swapping an endpoint handler with
 * SERVER.handle. Each of those restores the original in finally, because the values outlive the
 * test. The lifecycle tests drop a screen or page before its banner reply and check the later log
 * slice for a 首页底部 request that must not come.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.Endpoint;

import com.brareto.calligraphy.Fragment.HomePageFragment;
import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.IntegralActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.TopActivity;
import com.brareto.calligraphy.activitys.VIPArrivalActivity;
import com.brareto.calligraphy.activitys.VipActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HomeTest extends ServerTestBase {

    /** The points page as the home tab's sign-in button opens it, once its tasks are listed. */
    private static IntegralActivity pointsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // btn_signin queues the points screen, which open builds from that Intent.
        main.findViewById(R.id.btn_signin).performClick();
        IntegralActivity points = open(next(main, IntegralActivity.class), IntegralActivity.class);
        final ListView tasks = points.findViewById(R.id.lv_task);
        // Five laid-out task rows mark the list as loaded. This counts child views, not adapter
        // items.
        waitFor(() -> tasks.getChildCount() == 5);
        return points;
    }

    private static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait is shared with StartTest, so all home tests use the same notion of a loaded
        // home.
        StartTest.waitForHome(main);
        return main;
    }

    /** The screen the activity started last, checked against the expected class. */
    private static <T extends Activity> T open(Intent i, Class<T> cls) {
        // Creates, starts and resumes cls from the Intent. The controller is dropped, so the
        // screen is never torn down here.
        return Robolectric.buildActivity(cls, i).setup().get();
    }
    private static void assertSection(Intent i, String worksId, String name, String cger) {
        // Every way into a work (banner, grids, ranking, VIP rows) must send these four extras,
        // with whichPage set to section.
        assertEquals(worksId, i.getStringExtra("WORKS_ID"));
        assertEquals(name, i.getStringExtra("WORKS_NAME"));
        assertEquals(cger, i.getStringExtra("CGER_NAME"));
        assertEquals("section", i.getStringExtra("whichPage"));
    }

    @Test
    public void bannerShowsTopWorksAndOpensOne() throws Exception {
        MainActivity main = home();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Three banner works give three pages and three indicator dots in point_group.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.point_group)).getChildCount());
        // The first page child holding img_tuijian is kept. Clicking it after the pager moves to
        // item 1 still opens W01, so the click follows the page's own work, not the current item.
        final ImageView first = pager.findViewById(R.id.img_tuijian);
        assertNotNull(first.getDrawable());
        pager.setCurrentItem(1);
        // The caption follows the current item; item 1 is 九成宫醴泉铭.
        assertEquals("九成宫醴泉铭·欧阳询", text(main.getWindow().getDecorView(), R.id.txt_vpname));
        first.performClick();
        assertSection(next(main, SectionActivity.class), "W01", "兰亭序", "王羲之");
        // The banner turns on by itself.
        waitFor(() -> pager.getCurrentItem() == 2);
        assertEquals("寒食帖·苏轼", text(main.getWindow().getDecorView(), R.id.txt_vpname));
    }

    @Test
    public void sectionsShowCoversAndOpenTheirScreens() throws Exception {
        MainActivity main = home();
        final GridView cgers = main.findViewById(R.id.gv_home_shujia);
        // Cells and their covers load asynchronously, so the wait covers both the first child and
        // its drawable.
        waitFor(() -> cgers.getChildCount() > 0
                && ((ImageView) cgers.getChildAt(0).findViewById(R.id.iv_fengmian)).getDrawable() != null);
        assertEquals("王羲之", text(cgers.getChildAt(0), R.id.txt_left_name2));
        assertEquals("魏晋南北朝", text(cgers.getChildAt(0), R.id.txt_imgbottom));
        cgers.performItemClick(null, 0, 0);
        assertEquals("C02", next(main, CalligrapherActivity.class).getStringExtra("cgerId"));
        ((AdapterView<?>) main.findViewById(R.id.gv_home_shutie)).performItemClick(null, 1, 0);
        // Position 1 of the works grid is W03.
        assertSection(next(main, SectionActivity.class), "W03", "熹平石经", "蔡邕");
        ((AdapterView<?>) main.findViewById(R.id.gv_home_heji)).performItemClick(null, 0, 0);
        Intent coll = next(main, CollectionActivity.class);
        assertEquals("K01", coll.getStringExtra("GOODS_CODE"));
        ((AdapterView<?>) main.findViewById(R.id.gv_home_zidian)).performItemClick(null, 1, 0);
        Intent dic = next(main, DictionaryActivity.class);
        // The dictionary cell passes its code, the list name home as dicArray and its position 1
        // as selectedNum.
        assertEquals("W04_DD1", dic.getStringExtra("GOODS_CODE"));
        assertEquals("home", dic.getStringExtra("dicArray"));
        assertEquals(1, dic.getIntExtra("selectedNum", -1));
    }

    @Test
    public void rankingListsMostClickedWorks() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_top).performClick();
        TopActivity top = open(next(main, TopActivity.class), TopActivity.class);
        final ListView list = top.findViewById(R.id.lv_top);
        waitFor(() -> list.getAdapter() != null);
        // Rows are built through getView instead of read from laid-out children, so row 3 can be
        // checked whether or not it is on screen. The rank badge iv_number shows on row 0 and is
        // gone by row 3.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("兰亭序·王羲之", text(first, R.id.txt_topname));
        assertTrue(text(first, R.id.txt_topnum).matches("\\d+"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_number).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.iv_number).getVisibility());
        list.performItemClick(null, 0, 0);
        assertSection(next(top, SectionActivity.class), "W01", "兰亭序", "王羲之");
    }

    @Test
    public void vipZoneListsClassesAndOpensAWork() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_vip).performClick();
        VIPArrivalActivity vip = open(next(main, VIPArrivalActivity.class), VIPArrivalActivity.class);
        final LinearLayout rows = vip.findViewById(R.id.ll_vip);
        // Each VIP class adds one row to ll_vip; there are two here.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("VIP精品碑帖", text(rows.getChildAt(0), R.id.txt_vip_title));
        assertEquals("VIP行书专区", text(rows.getChildAt(1), R.id.txt_vip_title));
        // The row's GridView is found by id 10001 rather than by an R id.
        GridView second = (GridView) rows.getChildAt(1).findViewById(10001);
        assertEquals(3, second.getAdapter().getCount());
        second.performItemClick(null, 1, 0);
        assertSection(next(vip, SectionActivity.class), "W05", "祭侄文稿", "颜真卿");
        vip.findViewById(R.id.btn_ktVip).performClick();
        // Only the start of VipActivity matters here, so the returned Intent is dropped.
        next(vip, VipActivity.class);
    }

    @Test
    public void serverDownShowsReloadAndFailedCoversDoNotStopSections() throws Exception {
        // The old URLs are kept so that finally can restore them, because these UrlUtils fields
        // are static and shared with later tests.
        String list = UrlUtils.recommendList, pic = UrlUtils.downWorkSPic;
        // Port 1 on localhost refuses connections, so both the list request and the cover
        // downloads fail.
        UrlUtils.recommendList = "http://127.0.0.1:1/calligraphy/recommendList";
        UrlUtils.downWorkSPic = "http://127.0.0.1:1/calligraphy/downWorkSPic";
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With the list failing, the reload panel shows and the scrolling home stays hidden.
            waitFor(() -> main.findViewById(R.id.ll_reload).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, main.findViewById(R.id.sv_home).getVisibility());
            // Only the list URL is restored before the reload; cover downloads keep failing.
            UrlUtils.recommendList = list;
            main.findViewById(R.id.btn_reload).performClick();
            // Every banner image fails now; the banner still shows its captions and the sections come.
            StartTest.waitForHome(main);
            assertEquals(View.VISIBLE, main.findViewById(R.id.sv_home).getVisibility());
            assertEquals("兰亭序·王羲之", text(main.getWindow().getDecorView(), R.id.txt_vpname));
            assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tj_shujia).getVisibility());
        } finally {
            UrlUtils.recommendList = list;
            UrlUtils.downWorkSPic = pic;
        }
    }

    @Test
    public void homeWithNoBannerWorksStillShowsItsSections() throws Exception {
        // The one-element array lets the lambda reach the handler that SERVER.handle returns, the
        // one it replaces. For every position except 首页顶部 the lambda delegates to that handler;
        // the banner position gets an empty list.
        final Endpoint[] served = new Endpoint[1];
        served[0] = SERVER.handle("recommendList", c -> {
            if ("首页顶部".equals(c.req.getString("position"))) {
                c.ok(com.alibaba.fastjson.JSON.parseObject("{\"rspdesc\":[]}"));
            } else {
                served[0].handle(c);
            }
        });
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // ll_tj_heji appearing shows that the section request still ran after the empty banner
            // reply.
            waitFor(() -> main.findViewById(R.id.ll_tj_heji).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tj_shujia).getVisibility());
        } finally {
            // Puts the replaced handler back even if the wait fails.
            SERVER.handle("recommendList", served[0]);
        }
    }

    @Test
    public void homeClosedBeforeItsReplyIgnoresIt() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        int from = SERVER.log().size();
        // Destroys the screen right after setup, before the banner reply. 首页底部 marks the section
        // request that would follow that reply, so its absence in the later log shows the reply
        // was dropped.
        c.pause().stop().destroy();
        waitForReplies();
        assertFalse(SERVER.log().subList(from, SERVER.log().size()).toString().contains("首页底部"));
    }

    @Test
    public void signInOnceADayRaisesPoints() throws Exception {
        login();
        String phone = Preference.GetPreference(RuntimeEnvironment.getApplication(), "phoneNum");
        IntegralActivity points = pointsPage();
        ListView tasks = points.findViewById(R.id.lv_task);
        // Masks the number as its first 3 digits, four asterisks, then everything from index 7 on;
        // 13800001234 becomes 138****1234.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(points.getWindow().getDecorView(), R.id.txt_usernum));
        final String before = text(points.getWindow().getDecorView(), R.id.txt_userjifen);
        assertEquals("每日签到+5", text(tasks.getChildAt(0), R.id.txt_task));
        // txt_progress in the first row is the sign-in button. It reads 签到 until the task is done,
        // then 完成.
        TextView signIn = tasks.getChildAt(0).findViewById(R.id.txt_progress);
        assertEquals("签到", signIn.getText().toString());
        signIn.performClick();
        waitFor(() -> "签到：+5".equals(ShadowToast.getTextOfLatestToast())
                && "完成".equals(text(tasks.getChildAt(0), R.id.txt_progress)));
        // Adds the 5 from the task label to the points read before signing in.
        final String after = String.valueOf(Integer.parseInt(before) + 5);
        assertEquals(after, text(points.getWindow().getDecorView(), R.id.txt_userjifen));
        // A second tap on the same button (a quick double tap) is refused by the server.
        signIn.performClick();
        // the refusal reloads points and tasks; the points read below are those of the reload
        waitFor(() -> "今天已经签到过了，明天再来吧".equals(ShadowToast.getTextOfLatestToast()) && repliesHandled());
        settle();
        // The points still equal the total after the first sign-in, so the refused second tap
        // added nothing.
        assertEquals(after, text(points.getWindow().getDecorView(), R.id.txt_userjifen));
    }

    @Test
    public void taskReloadThatFailsEmptiesTheShownList() throws Exception {
        login();
        IntegralActivity points = pointsPage();
        final ListView tasks = points.findViewById(R.id.lv_task);
        // the failing reply comes after the screen has been laid out again
        Endpoint list = SERVER.handle("getTaskList", c -> {
            Thread.sleep(500);
            c.fail("9999", "系统繁忙");
        });
        try {
            // the sign-in reloads points and then tasks
            tasks.getChildAt(0).findViewById(R.id.txt_progress).performClick();
            waitFor(() -> "系统繁忙".equals(ShadowToast.getTextOfLatestToast()) && repliesHandled());
        } finally {
            SERVER.handle("getTaskList", list);
        }
        // a tap on the first row's icon
        tapTopLeft(tasks);
        // The shown list ends with no rows after the failed task reload.
        waitFor(() -> tasks.getChildCount() == 0);
    }

    @Test
    public void signInWithoutLoginGoesToLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_signin).performClick();
        // Without a user, the sign-in button starts LoginActivity with type login.
        assertEquals("login", next(main, LoginActivity.class).getStringExtra("type"));
        // The points page itself, reached without a user, sends the user away.
        IntegralActivity points = open(new Intent(main, IntegralActivity.class), IntegralActivity.class);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Opened directly, the points screen shows 请先登录 and finishes during setup.
        assertTrue(points.isFinishing());
    }

    @Test
    public void invitePopupSharesTheUsersInviteLink() throws Exception {
        String phone = newPhone();
        JSONObject user = registerPhone(phone);
        LoginActivity login = open(new Intent(app(), LoginActivity.class).putExtra("type", "login"), LoginActivity.class);
        login.findViewById(R.id.btn_pwd_code).performClick();
        ((TextView) login.findViewById(R.id.et_phonenum)).setText(phone);
        ((TextView) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing marks the login as complete.
        waitFor(login::isFinishing);
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Registering a com.sina.weibo package in the shadow package manager makes Weibo count as
        // installed; WeChat is not installed, so it still shows a toast.
        shadowOf(app().getPackageManager()).installPackage(weibo);
        IntegralActivity points = pointsPage();
        WeiboMultiMessage[] shared = new WeiboMultiMessage[1];
        // Reflection swaps the screen's shareHandler for a subclass that records the message
        // instead of sending it, so the test can read the shared link.
        Field handler = IntegralActivity.class.getDeclaredField("shareHandler");
        handler.setAccessible(true);
        handler.set(points, new WbShareHandler(points) {
            @Override
            public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
                shared[0] = message;
            }
        });
        ListView tasks = points.findViewById(R.id.lv_task);
        // Row 3 is the invite task, whose button reads 去邀请.
        TextView invite = tasks.getChildAt(3).findViewById(R.id.txt_progress);
        assertEquals("去邀请", invite.getText().toString());
        invite.performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_invite_wx).performClick();
        assertEquals("请先安装最新版微信应用", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isShowing());
        invite.performClick();
        popup.getContentView().findViewById(R.id.btn_invite_wb).performClick();
        assertFalse(popup.isShowing());
        // The Weibo message's webpage object carries the invite link. Fetching it checks that the
        // page names the new user and shows that user's invite code.
        String link = ((WebpageObject) shared[0].mediaObject).actionUrl;
        String page;
        try (InputStream in = new URL(link).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains(user.getString("nickname") + " 邀请你一起学书法")
                && page.contains("注册时填写邀请码：<b>" + user.getString("specInviteCode") + "</b>"));
    }

    /** The other-version home page put in the main screen in place of the home tab; its first load is under way. */
    private static HomePageFragment otherVersionHome(MainActivity main) {
        FragmentTransaction tx = main.getFragmentManager().beginTransaction();
        // hideAllFragment hides the tab fragments within the same transaction, then
        // HomePageFragment is added to fragment_container. executePendingTransactions runs the
        // transaction now, so the page's view exists on return.
        main.hideAllFragment(tx);
        HomePageFragment page = new HomePageFragment();
        tx.add(R.id.fragment_container, page).commit();
        main.getFragmentManager().executePendingTransactions();
        return page;
    }

    @Test
    public void otherVersionHomeWithNoBannerWorksStillAsksForItsSections() throws Exception {
        String list = UrlUtils.recommendList;
        // A separate endpoint answers with an empty list. Only HomePageFragment is pointed at it,
        // after home() has loaded with the real URL, and the URL is restored in finally.
        SERVER.handle("emptyRecommendList", c -> c.ok(com.alibaba.fastjson.JSON.parseObject("{\"rspdesc\":[]}")));
        MainActivity main = home();
        UrlUtils.recommendList = SERVER.url() + "emptyRecommendList";
        try {
            HomePageFragment page = otherVersionHome(main);
            // An empty banner list shows 暂无推荐数据, yet the page stays visible with zero banner
            // pages.
            waitFor(() -> "暂无推荐数据".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, page.getView().findViewById(R.id.sv_home).getVisibility());
            assertEquals(0, ((ViewPager) page.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        } finally {
            UrlUtils.recommendList = list;
        }
    }

    @Test
    public void otherVersionHomeLeftBeforeItsReplyIgnoresIt() throws Exception {
        MainActivity main = home();
        // Draining home's own requests first keeps them out of the log slice taken below, so that
        // slice holds only this page's traffic.
        waitForReplies();
        HomePageFragment page = otherVersionHome(main);
        int from = SERVER.log().size();
        main.getFragmentManager().beginTransaction().remove(page).commit();
        main.getFragmentManager().executePendingTransactions();
        waitForReplies();
        // the banner reply came to no page, so no section request follows it
        assertFalse(SERVER.log().subList(from, SERVER.log().size()).toString().contains("首页底部"));
    }

    @Test
    public void otherVersionHomeShowsBadgesAndSections() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTransaction tx = main.getFragmentManager().beginTransaction();
        main.hideAllFragment(tx);
        HomePageFragment page = new HomePageFragment();
        tx.add(R.id.fragment_container, page).commit();
        // The transaction is committed without executePendingTransactions, so the wait also covers
        // the page's view being created.
        waitFor(() -> page.getView() != null
                && page.getView().findViewById(R.id.ll_tj_heji).getVisibility() == View.VISIBLE);
        View v = page.getView();
        assertEquals("兰亭序·王羲之", text(v, R.id.txt_vpname));
        ViewPager pager = v.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        ImageView free = pager.getChildAt(0).findViewById(R.id.iv_isfree);
        ImageView vip = pager.getChildAt(1).findViewById(R.id.iv_isfree);
        // Each page has its own badge drawable: page 0 uses the isfree_ff resource and page 1 uses
        // isfree_vip.
        assertEquals(R.mipmap.isfree_ff, shadowOf(free.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.isfree_vip, shadowOf(vip.getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(1);
        assertEquals("九成宫醴泉铭·欧阳询", text(v, R.id.txt_vpname));
        ((View) pager.findViewById(R.id.img_tuijian)).performClick();
        Intent work = next(main, SectionActivity.class);
        assertSection(work, "W01", "兰亭序", "王羲之");
        // Unlike the tab's banner, this page also passes PAY_TYPE, which is "1" for W01.
        assertEquals("1", work.getStringExtra("PAY_TYPE"));
        waitFor(() -> pager.getCurrentItem() == 2);
        GridView cgers = v.findViewById(R.id.gv_home_shujia);
        // The calligrapher grid holds 4 cells; the first opens C02.
        assertEquals(4, cgers.getAdapter().getCount());
        cgers.performItemClick(null, 0, 0);
        assertEquals("C02", next(main, CalligrapherActivity.class).getStringExtra("cgerId"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_tj_zidian).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ll_tj_shutie).getVisibility());
    }
}
