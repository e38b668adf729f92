package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.TopActivity;
import com.brareto.calligraphy.activitys.VIPArrivalActivity;
import com.brareto.calligraphy.utils.UrlUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends ServerTestBase {

    private static MainActivity home() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.waitForHome(main);
        return main;
    }

    /** The screen the activity started last, checked against the expected class. */
    private static Intent started(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T open(Intent i, Class<T> cls) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertSection(Intent i, String worksId, String name, String cger) {
        assertEquals(worksId, i.getStringExtra("WORKS_ID"));
        assertEquals(name, i.getStringExtra("WORKS_NAME"));
        assertEquals(cger, i.getStringExtra("CGER_NAME"));
        assertEquals("section", i.getStringExtra("whichPage"));
    }

    @Test
    public void bannerShowsTopWorksAndOpensOne() throws Exception {
        MainActivity main = home();
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.point_group)).getChildCount());
        final ImageView first = pager.findViewById(R.id.img_tuijian);
        assertNotNull(first.getDrawable());
        pager.setCurrentItem(1);
        assertEquals("九成宫醴泉铭·欧阳询", text(main.getWindow().getDecorView(), R.id.txt_vpname));
        first.performClick();
        assertSection(started(main, SectionActivity.class), "W01", "兰亭序", "王羲之");
    }

    @Test
    public void sectionsShowCoversAndOpenTheirScreens() throws Exception {
        MainActivity main = home();
        final GridView cgers = main.findViewById(R.id.gv_home_shujia);
        waitFor(() -> cgers.getChildCount() > 0
                && ((ImageView) cgers.getChildAt(0).findViewById(R.id.iv_fengmian)).getDrawable() != null);
        assertEquals("王羲之", text(cgers.getChildAt(0), R.id.txt_left_name2));
        assertEquals("魏晋南北朝", text(cgers.getChildAt(0), R.id.txt_imgbottom));
        cgers.performItemClick(null, 0, 0);
        assertEquals("C02", started(main, CalligrapherActivity.class).getStringExtra("cgerId"));
        ((AdapterView<?>) main.findViewById(R.id.gv_home_shutie)).performItemClick(null, 1, 0);
        assertSection(started(main, SectionActivity.class), "W03", "熹平石经", "蔡邕");
        ((AdapterView<?>) main.findViewById(R.id.gv_home_heji)).performItemClick(null, 0, 0);
        Intent coll = started(main, CollectionActivity.class);
        assertEquals("K01", coll.getStringExtra("GOODS_CODE"));
        ((AdapterView<?>) main.findViewById(R.id.gv_home_zidian)).performItemClick(null, 1, 0);
        Intent dic = started(main, DictionaryActivity.class);
        assertEquals("W04_DD1", dic.getStringExtra("GOODS_CODE"));
        assertEquals("home", dic.getStringExtra("dicArray"));
        assertEquals(1, dic.getIntExtra("selectedNum", -1));
    }

    @Test
    public void rankingListsMostClickedWorks() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_top).performClick();
        TopActivity top = open(started(main, TopActivity.class), TopActivity.class);
        final ListView list = top.findViewById(R.id.lv_top);
        waitFor(() -> list.getAdapter() != null);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("兰亭序·王羲之", text(first, R.id.txt_topname));
        assertTrue(text(first, R.id.txt_topnum).matches("\\d+"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_number).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.iv_number).getVisibility());
        list.performItemClick(null, 0, 0);
        assertSection(started(top, SectionActivity.class), "W01", "兰亭序", "王羲之");
    }

    @Test
    public void vipZoneListsClassesAndOpensAWork() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btn_vip).performClick();
        VIPArrivalActivity vip = open(started(main, VIPArrivalActivity.class), VIPArrivalActivity.class);
        final LinearLayout rows = vip.findViewById(R.id.ll_vip);
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("VIP精品碑帖", text(rows.getChildAt(0), R.id.txt_vip_title));
        assertEquals("VIP行书专区", text(rows.getChildAt(1), R.id.txt_vip_title));
        GridView second = (GridView) rows.getChildAt(1).findViewById(10001);
        assertEquals(3, second.getAdapter().getCount());
        second.performItemClick(null, 1, 0);
        assertSection(started(vip, SectionActivity.class), "W05", "祭侄文稿", "颜真卿");
        vip.findViewById(R.id.btn_ktVip).performClick();
        assertEquals("暂未开通此功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsReloadAndFailedCoversDoNotStopSections() throws Exception {
        String list = UrlUtils.recommendList, pic = UrlUtils.downWorkSPic;
        UrlUtils.recommendList = "http://127.0.0.1:1/calligraphy/recommendList";
        UrlUtils.downWorkSPic = "http://127.0.0.1:1/calligraphy/downWorkSPic";
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> main.findViewById(R.id.ll_reload).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, main.findViewById(R.id.sv_home).getVisibility());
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
}
