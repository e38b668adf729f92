package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CalligraphyListActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.SectionListActivity;
import com.brareto.calligraphy.okhttp.CallBackUtil;
import com.brareto.calligraphy.okhttp.OkhttpUtil;
import com.brareto.calligraphy.utils.DESUtil;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import okhttp3.Call;

public class WorksTest extends ServerTestBase {

    private static int phones = 0;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    // ---------------------------------------------------------------- helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Posts through the app's client as the screens do and returns the reply. */
    private static JSONObject post(String url, JSONObject json) throws Exception {
        final String[] reply = new String[1];
        OkhttpUtil.okHttpPost(url, Collections.singletonMap("json", DESUtil.encrypt(app(), json.toString())),
                new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        reply[0] = "{}";
                    }

                    @Override
                    public void onResponse(String response) {
                        reply[0] = response;
                    }
                });
        waitFor(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    /** Registers a new user with the server and stores it as the account screens do. */
    private static String login() throws Exception {
        String phone = "1390000" + String.format("%04d", ++phones);
        post(UrlUtils.sendSMSCode, new JSONObject().put("telnum", phone));
        JSONObject user = post(UrlUtils.userRegister, new JSONObject().put("phoneNo", phone).put("secret", "123456")
                .put("code", smsCode(phone))).optJSONObject("data");
        Preference.SetPreference(app(), "phoneNum", phone);
        Preference.SetPreference(app(), "userId", user.optString("userId"));
        Preference.SetPreference(app(), "nickname", user.optString("nickname"));
        Preference.SetBoolean(app(), "isLogin", true);
        return user.optString("nickname");
    }

    private static <T extends Activity> T start(Class<T> cls, Object... extras) {
        Intent intent = new Intent(app(), cls);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void clickItem(AdapterView<?> grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The main screen with one bottom tab chosen, once every dynasty's grid has its adapter. */
    private static AdapterView<?> tab(MainActivity main, int radio, int gridBase, int dynasty) throws Exception {
        main.findViewById(radio).performClick();
        waitFor(() -> main.findViewById(gridBase + 3) != null
                && ((AdapterView<?>) main.findViewById(gridBase + 3)).getAdapter() != null);
        return (AdapterView<?>) main.findViewById(gridBase + dynasty);
    }

    // ---------------------------------------------------------------- calligraphers

    @Test
    public void calligraphersTabListsEachDynastyAndOpensAProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> suiTang = tab(main, R.id.rb2, 1000, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_show).getVisibility());
        assertEquals(3, suiTang.getAdapter().getCount());
        assertEquals("欧阳询", text(suiTang.getAdapter().getView(0, null, suiTang), R.id.txt_callgrapher));
        clickItem(suiTang, 1);
        assertEquals("C04", next(main, CalligrapherActivity.class).getStringExtra("cgerId"));
    }
    @Test
    public void moreCalligraphersListsTheWholeDynasty() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.rb2, 1000, 2);
        CalligraphyListActivity list = start(CalligraphyListActivity.class, "title", "隋唐", "id", "D04",
                "list", "[{CGER_ID=C03, CGER_NAME=欧阳询}]", "num", 2);
        assertEquals("隋唐", text(list.getWindow().getDecorView(), R.id.txt_gauge_point));
        AdapterView<?> grid = list.findViewById(R.id.gv_more);
        assertEquals(3, grid.getAdapter().getCount());
        clickItem(grid, 2);
        assertEquals("C05", next(list, CalligrapherActivity.class).getStringExtra("cgerId"));
        list.findViewById(R.id.btn_back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void profileShowsLifeAchievementsAndWorks() throws Exception {
        CalligrapherActivity a = start(CalligrapherActivity.class, "cgerId", "C02");
        View v = a.getWindow().getDecorView();
        waitFor(() -> text(v, R.id.txt_calligrapher_name).equals("王羲之")
                && ((AdapterView<?>) a.findViewById(R.id.gv_zuopin)).getAdapter() != null);
        assertEquals("(303年-361年)", text(v, R.id.txt_calligrapher_date));
        assertEquals("魏晋南北朝", text(v, R.id.txt_calligrapher_dynasty));
        assertEquals("琅琊临沂人", text(v, R.id.txt_calligrapher_where));
        a.findViewById(R.id.btn_shengping).performClick();
        android.view.ViewGroup life = a.findViewById(R.id.ll_shengping);
        assertEquals(View.VISIBLE, life.getVisibility());
        assertTrue(((TextView) life.getChildAt(0)).getText().toString().contains("东晋书法家"));
        a.findViewById(R.id.btn_chengjiu).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_chengjiu).getVisibility());
        a.findViewById(R.id.btn_zuopin).performClick();
        AdapterView<?> works = a.findViewById(R.id.gv_zuopin);
        assertEquals(2, works.getAdapter().getCount());
        assertEquals("兰亭序", text(works.getAdapter().getView(0, null, works), R.id.txt_production_name));
        clickItem(works, 0);
        Intent work = next(a, SectionActivity.class);
        assertEquals("W01", work.getStringExtra("WORKS_ID"));
        assertEquals("王羲之", work.getStringExtra("CGER_NAME"));
    }

    @Test
    public void calligrapherFavouriteNeedsLoginThenToggles() throws Exception {
        CalligrapherActivity guest = start(CalligrapherActivity.class, "cgerId", "C03");
        waitFor(() -> text(guest.getWindow().getDecorView(), R.id.txt_calligrapher_name).equals("欧阳询"));
        guest.findViewById(R.id.btn_collect).performClick();
        assertEquals("login", next(guest, LoginActivity.class).getStringExtra("type"));
        login();
        CalligrapherActivity a = start(CalligrapherActivity.class, "cgerId", "C03");
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.txt_calligrapher_name).equals("欧阳询"));
        a.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        CalligrapherActivity again = start(CalligrapherActivity.class, "cgerId", "C03");
        waitFor(() -> icon(again, R.id.iv_collect) == R.mipmap.menu_collect_ed);
        again.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.collect, icon(again, R.id.iv_collect));
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((android.widget.ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // ---------------------------------------------------------------- works

    @Test
    public void worksTabListsEachDynastyAndOpensAWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> suiTang = tab(main, R.id.rb3, 2000, 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_show).getVisibility());
        assertEquals(3, suiTang.getAdapter().getCount());
        View cell = suiTang.getAdapter().getView(0, null, suiTang);
        assertEquals("九成宫醴泉铭", text(cell, R.id.txt_section2) + text(cell, R.id.txt_section1));
        assertEquals("欧阳询", text(cell, R.id.txt_callgrapher));
        clickItem(suiTang, 1);
        Intent work = next(main, SectionActivity.class);
        assertEquals("W05", work.getStringExtra("WORKS_ID"));
        assertEquals("颜真卿", work.getStringExtra("CGER_NAME"));
    }

    @Test
    public void moreWorksListsTheWholeDynasty() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.rb3, 2000, 2);
        SectionListActivity list = start(SectionListActivity.class, "title", "隋唐", "id", "D04",
                "list", "[{GOODS_CODE=W04}]", "num", 2);
        AdapterView<?> grid = list.findViewById(R.id.gv_more);
        assertEquals(3, grid.getAdapter().getCount());
        clickItem(grid, 2);
        Intent work = next(list, SectionActivity.class);
        assertEquals("W06", work.getStringExtra("WORKS_ID"));
        assertEquals("section", work.getStringExtra("whichPage"));
        list.findViewById(R.id.btn_back).performClick();
        assertTrue(list.isFinishing());
    }
}
