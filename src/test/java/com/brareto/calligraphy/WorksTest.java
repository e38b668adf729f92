/*
 * Covers the calligraphers and works tabs of the main screen, calligrapher profiles, the tiled
 * work viewer with its popups, favourites, comments, sharing and character lookup, the per-work
 * character grid and the radical picker, all against the test server. Each test starts with
 * storage and phone-state permissions granted; work() withholds storage again so the viewer runs
 * through its permission request before it loads. Screens are built with Robolectric from the
 * intents earlier screens started, read through next(...), so a chain such as tab, then list, then
 * viewer is followed one started intent at a time. Results are read as view text, as the resource
 * id a drawable was created from, or from SERVER.log().
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brareto.calligraphy.Fragment.SectionFragment;
import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CalligraphyListActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.activitys.SectionListActivity;
import com.brareto.calligraphy.activitys.SectionWorkActivity;
import com.brareto.calligraphy.activitys.SectionWorkRadicalsActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.SdCardTool;
import com.brareto.calligraphy.utils.UrlUtils;
import com.qozix.tileview.TileView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class WorksTest extends ServerTestBase {

    @Before
    public void setUp() {
        // Runs before every test, so screens that check these permissions find them granted.
        grant();
    }

    private static void grant() {
        // Grants are made on the application shadow, which the app's permission checks read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T start(Class<T> cls, Object... extras) {
        Intent intent = new Intent(app(), cls);
        // extras are key, value pairs; an Integer value goes in as an int extra, and any other
        // value is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
    private static void clickItem(AdapterView<?> grid, int position) {
        // A real item view from the adapter is passed so listeners that read the clicked view get
        // one; the position also serves as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The main screen with one bottom tab chosen, once every dynasty's grid has its adapter. */
    private static AdapterView<?> tab(MainActivity main, int radio, int gridBase, int dynasty) throws Exception {
        main.findViewById(radio).performClick();
        waitFor(() -> {
            // Grid ids are gridBase + 0 to gridBase + 4, five in all; the tab counts as loaded
            // only when each exists and has an adapter.
            for (int i = 0; i <= 4; i++) {
                AdapterView<?> grid = main.findViewById(gridBase + i);
                if (grid == null || grid.getAdapter() == null) {
                    return false;
                }
            }
            return true;
        });
        // With gridBase 2000 and dynasty 3 the grid returned is the one with id 2003.
        return (AdapterView<?>) main.findViewById(gridBase + dynasty);
    }

    // ---------------------------------------------------------------- calligraphers

    @Test
    public void calligraphersTabListsEachDynastyAndOpensAProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> suiTang = tab(main, R.id.rb2, 1000, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_show).getVisibility());
        // This dynasty's grid holds six tiles.
        assertEquals(6, suiTang.getAdapter().getCount());
        assertEquals("欧阳询", text(suiTang.getAdapter().getView(0, null, suiTang), R.id.txt_callgrapher));
        clickItem(suiTang, 1);
        // Tapping tile 1 opens the profile with calligrapher id C04.
        assertEquals("C04", next(main, CalligrapherActivity.class).getStringExtra("cgerId"));
    }
    @Test
    public void moreCalligraphersTileListsTheWholeDynasty() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> suiTang = tab(main, R.id.rb2, 1000, 3);
        // The last tile, position 5, is the more tile, with the dynasty's own image.
        View more = suiTang.getAdapter().getView(5, null, suiTang);
        assertEquals("更多书家", text(more, R.id.txt_callgrapher));
        assertEquals(R.mipmap.shujia_suitang, shadowOf(((ImageView) more.findViewById(R.id.iv_head)).getDrawable())
                .getCreatedFromResId());
        clickItem(suiTang, 5);
        CalligraphyListActivity list = Robolectric.buildActivity(CalligraphyListActivity.class,
                next(main, CalligraphyListActivity.class)).setup().get();
        assertEquals("隋唐", text(list.getWindow().getDecorView(), R.id.txt_gauge_point));
        AdapterView<?> grid = list.findViewById(R.id.gv_more);
        // The full list for the dynasty holds seven entries, and entry 6 opens calligrapher C10.
        assertEquals(7, grid.getAdapter().getCount());
        clickItem(grid, 6);
        assertEquals("C10", next(list, CalligrapherActivity.class).getStringExtra("cgerId"));
        list.findViewById(R.id.btn_back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void profileShowsLifeAchievementsAndWorks() throws Exception {
        CalligrapherActivity a = start(CalligrapherActivity.class, "cgerId", "C02");
        View v = a.getWindow().getDecorView();
        // The profile counts as loaded once the name is shown and the works grid has an adapter.
        waitFor(() -> text(v, R.id.txt_calligrapher_name).equals("王羲之")
                && ((AdapterView<?>) a.findViewById(R.id.gv_zuopin)).getAdapter() != null);
        assertEquals("(303年-361年)", text(v, R.id.txt_calligrapher_date));
        assertEquals("魏晋南北朝", text(v, R.id.txt_calligrapher_dynasty));
        assertEquals("琅琊临沂人", text(v, R.id.txt_calligrapher_where));
        a.findViewById(R.id.btn_shengping).performClick();
        android.view.ViewGroup life = a.findViewById(R.id.ll_shengping);
        assertEquals(View.VISIBLE, life.getVisibility());
        // The life section's first child holds the biography text.
        assertTrue(((TextView) life.getChildAt(0)).getText().toString().contains("东晋书法家"));
        a.findViewById(R.id.btn_chengjiu).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_chengjiu).getVisibility());
        a.findViewById(R.id.btn_zuopin).performClick();
        AdapterView<?> works = a.findViewById(R.id.gv_zuopin);
        assertEquals(2, works.getAdapter().getCount());
        assertEquals("兰亭序", text(works.getAdapter().getView(0, null, works), R.id.txt_production_name));
        clickItem(works, 0);
        // A work opened from a profile carries the work id and the calligrapher's name.
        Intent work = next(a, SectionActivity.class);
        assertEquals("W01", work.getStringExtra("WORKS_ID"));
        assertEquals("王羲之", work.getStringExtra("CGER_NAME"));
    }

    @Test
    public void calligrapherFavouriteNeedsLoginThenToggles() throws Exception {
        CalligrapherActivity guest = start(CalligrapherActivity.class, "cgerId", "C03");
        waitFor(() -> text(guest.getWindow().getDecorView(), R.id.txt_calligrapher_name).equals("欧阳询"));
        guest.findViewById(R.id.btn_collect).performClick();
        // A guest's tap opens the login screen with type "login".
        assertEquals("login", next(guest, LoginActivity.class).getStringExtra("type"));
        login();
        CalligrapherActivity a = start(CalligrapherActivity.class, "cgerId", "C03");
        // All replies are handled first so a late favourite-state reply cannot change the icon
        // after the tap.
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.txt_calligrapher_name).equals("欧阳询")
                && repliesHandled());
        a.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        CalligrapherActivity again = start(CalligrapherActivity.class, "cgerId", "C03");
        // onCreate and onResume each ask isCollected, and the tap below flips the flag these replies set:
        // both must be handled first, or the late one sets the icon back after the toast
        waitFor(() -> icon(again, R.id.iv_collect) == R.mipmap.menu_collect_ed
                && text(again.getWindow().getDecorView(), R.id.txt_calligrapher_name).equals("欧阳询")
                && repliesHandled());
        again.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.collect, icon(again, R.id.iv_collect));
    }

    private static int icon(Activity a, int id) {
        // Gives the resource id the icon's drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // ---------------------------------------------------------------- works

    @Test
    public void worksTabListsEachDynastyAndOpensAWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> suiTang = tab(main, R.id.rb3, 2000, 3);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_show).getVisibility());
        assertEquals(6, suiTang.getAdapter().getCount());
        View cell = suiTang.getAdapter().getView(0, null, suiTang);
        // A work's title is split over two text views; section2 then section1 gives the full name.
        assertEquals("九成宫醴泉铭", text(cell, R.id.txt_section2) + text(cell, R.id.txt_section1));
        assertEquals("欧阳询", text(cell, R.id.txt_callgrapher));
        clickItem(suiTang, 1);
        Intent work = next(main, SectionActivity.class);
        // Tile 1 opens work W05 with its calligrapher's name.
        assertEquals("W05", work.getStringExtra("WORKS_ID"));
        assertEquals("颜真卿", work.getStringExtra("CGER_NAME"));
    }

    @Test
    public void moreWorksTileListsTheWholeDynasty() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdapterView<?> suiTang = tab(main, R.id.rb3, 2000, 3);
        View more = suiTang.getAdapter().getView(5, null, suiTang);
        assertEquals("更多书帖", text(more, R.id.txt_section2));
        assertEquals(R.mipmap.shutie_suitang, shadowOf(((ImageView) more.findViewById(R.id.iv_section)).getDrawable())
                .getCreatedFromResId());
        clickItem(suiTang, 5);
        SectionListActivity list = Robolectric.buildActivity(SectionListActivity.class,
                next(main, SectionListActivity.class)).setup().get();
        AdapterView<?> grid = list.findViewById(R.id.gv_more);
        // The full works list holds seven entries; entry 6 opens W11 with whichPage "section".
        assertEquals(7, grid.getAdapter().getCount());
        clickItem(grid, 6);
        Intent work = next(list, SectionActivity.class);
        assertEquals("W11", work.getStringExtra("WORKS_ID"));
        assertEquals("section", work.getStringExtra("whichPage"));
        list.findViewById(R.id.btn_back).performClick();
        assertTrue(list.isFinishing());
    }
    @Test
    public void worksTabFillsTheGridsOfItsNewViewWhenPagedBackTo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.rb3, 2000, 3);
        // The row count is noted before the view is rebuilt so a second load that added rows would
        // show.
        int dynasties = ((android.view.ViewGroup) main.findViewById(R.id.ll_section)).getChildCount();
        android.app.Fragment works = main.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SectionFragment).findFirst().get();
        // paged away and back: the same fragment builds a new view and loads it again
        main.getFragmentManager().beginTransaction().detach(works).commitNow();
        main.getFragmentManager().beginTransaction().attach(works).commitNow();
        // tab() is called again to wait for the grids of the new view to get adapters.
        AdapterView<?> suiTang = tab(main, R.id.rb3, 2000, 3);
        assertEquals(6, suiTang.getAdapter().getCount());
        // The rebuilt view has as many dynasty rows as before.
        assertEquals(dynasties, ((android.view.ViewGroup) main.findViewById(R.id.ll_section)).getChildCount());
    }

    @Test
    public void worksTabClosedBeforeItsReplyIgnoresIt() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Earlier replies are handled first so the log mark below comes after them.
        waitForReplies();
        c.get().findViewById(R.id.rb3).performClick();
        // The tab switch is executed now so the works fragment has started before the log mark is
        // taken.
        c.get().getFragmentManager().executePendingTransactions();
        int from = SERVER.log().size();
        c.pause().stop().destroy();
        waitForReplies();
        // Only lines logged after the mark are checked: after the activity is destroyed no
        // getWorksListByDy request may appear.
        assertFalse(SERVER.log().subList(from, SERVER.log().size()).toString().contains("getWorksListByDy"));
    }

    // ---------------------------------------------------------------- the work viewer

    private static SectionActivity work(String... more) throws Exception {
        // The viewer opens work W01 with its name and calligrapher; more adds key, value pairs on
        // top.
        Intent intent = new Intent(app(), SectionActivity.class).putExtra("WORKS_ID", "W01")
                .putExtra("WORKS_NAME", "兰亭序").putExtra("CGER_NAME", "王羲之").putExtra("whichPage", "section");
        for (int i = 0; i < more.length; i += 2) {
            intent.putExtra(more[i], more[i + 1]);
        }
        // as for a new user: the screen asks for storage, is laid out, then the grant loads the work
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SectionActivity> c = Robolectric.buildActivity(SectionActivity.class, intent).setup();
        SectionActivity a = c.get();
        // Without storage permission nothing is loaded yet, so the tile view's base width is 0.
        assertEquals(0, ((TileView) a.findViewById(R.id.tileView)).getBaseWidth());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // Pausing before the result and resuming after it has the permission result arrive while
        // the screen is paused, then onResume run.
        c.pause();
        grant();
        // Request code 1 is passed with the storage permission granted.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        c.resume();
        TileView tiles = a.findViewById(R.id.tileView);
        // The work counts as loaded when the tile view has a size and the collect icon exists.
        waitFor(() -> tiles.getBaseWidth() > 0 && a.findViewById(R.id.iv_collect) != null);
        settle();
        // the collect icon the tests read (and the tap flips) comes from a reply of its own
        waitForReplies();
        return a;
    }

    @Test
    public void workViewerShowsTheTilesAtTheReplysScale() throws Exception {
        SectionActivity a = work();
        assertEquals("兰亭序·王羲之", text(a.getWindow().getDecorView(), R.id.txt_title));
        TileView tiles = a.findViewById(R.id.tileView);
        // The reply gives the work image as 1536 by 512 pixels at scale 1.
        assertEquals(1536, tiles.getBaseWidth());
        assertEquals(512, tiles.getBaseHeight());
        int rootHeight = a.findViewById(android.R.id.content).getHeight();
        // The scale fits the image height to the content view, rounded to four decimals: a content
        // height of 800 gives 800 / 512 = 1.5625.
        assertEquals(Math.round(rootHeight / 512f * 10000) / 10000f, tiles.getScale(), 0.0001);
        File right = new File(SdCardTool.getPath() + "File_IMG/W01/1_5.png");
        waitFor(() -> {
            // Drawing the tile view into a bitmap makes it request its tiles; the wait ends once
            // this tile's file has been saved.
            tiles.draw(new Canvas(Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888)));
            return right.isFile();
        });
        // The viewer opens scrolled to the right end: with a scaled width of 2400 and a view width
        // of 480, scrollX is 1920.
        assertEquals(tiles.getScaledWidth() - tiles.getWidth(), tiles.getScrollX());
        // Opening the work stores its name and calligrapher under the work id, joined with "@".
        assertEquals("兰亭序@王羲之", Preference.GetPreference(a, "W01"));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }
    private static PopupWindow popup() {
        // The latest popup made in the app; it may already be dismissed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void click(PopupWindow p, int id) {
        p.getContentView().findViewById(id).performClick();
    }

    /** Long-presses the tile view at a point of the work image (pixels at scale 1). */
    private static void longPress(TileView tiles, float imgX, float imgY) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Image pixels are turned into view coordinates: at scale 1.5625 with scrollX 1920, imgX
        // 1390 gives 2171.875 - 1920 = 251.875.
        float x = imgX * tiles.getScale() - tiles.getScrollX(), y = imgY * tiles.getScale() - tiles.getScrollY();
        tiles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 800 ms on the main looper passes the platform's long-press timeout before
        // the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        tiles.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void workFavouriteNeedsLoginThenToggles() throws Exception {
        SectionActivity guest = work();
        guest.findViewById(R.id.btn_collect).performClick();
        assertEquals("login", next(guest, LoginActivity.class).getStringExtra("type"));
        login();
        // The log size is noted so only requests from the next load are searched.
        int from = SERVER.log().size();
        SectionActivity a = work();
        // the first load already asks for the tiles as this user
        assertTrue(SERVER.log().subList(from, SERVER.log().size()).stream().anyMatch(l -> l.contains("getWorksPicList")
                && l.contains("\"userId\":\"" + Preference.GetPreference(a, "userId") + "\"")));
        assertEquals(R.mipmap.menu_shoucang, icon(a, R.id.iv_collect));
        a.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.menu_shoucang_ed, icon(a, R.id.iv_collect));
        SectionActivity again = work();
        // A newly opened viewer for the same work shows the work as favourited.
        waitFor(() -> icon(again, R.id.iv_collect) == R.mipmap.menu_shoucang_ed);
    }

    @Test
    public void buyButtonHidesItselfAndReloadsTheTiles() throws Exception {
        SectionActivity a = work();
        a.findViewById(R.id.btn_buy).performClick();
        PopupWindow buy = popup();
        assertTrue(buy.isShowing());
        assertEquals("兰亭序·王羲之", text(buy.getContentView(), R.id.txt_buy_name));
        int loads = SERVER.log().size();
        click(buy, R.id.btn_buy_now);
        // Buying closes the popup and hides the buy bar.
        assertFalse(buy.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.rl_buy).getVisibility());
        // The tiles are requested again after buying.
        waitFor(() -> SERVER.log().subList(loads, SERVER.log().size()).toString().contains("getWorksPicList"));
    }

    @Test
    public void longPressLooksUpTheCharacter() throws Exception {
        login();
        SectionActivity a = work();
        longPress((TileView) a.findViewById(R.id.tileView), 1390, 130);
        // The lookup popup counts as ready only once its big character image is a loaded bitmap.
        waitFor(() -> popup() != null && popup().isShowing()
                && ((ImageView) popup().getContentView().findViewById(R.id.iv_big_word)).getDrawable() instanceof BitmapDrawable);
        PopupWindow word = popup();
        assertEquals("永", text(word.getContentView(), R.id.txt_work_name));
        assertEquals("《兰亭序》", text(word.getContentView(), R.id.txt_shutie));
        assertEquals("王羲之·", text(word.getContentView(), R.id.txt_shujia));
        click(word, R.id.btn_zhushi);
        Dialog note = ShadowDialog.getLatestDialog();
        // The note dialog shows the pinyin in brackets and a definition text.
        assertEquals("[ yǒng ]", ((TextView) note.findViewById(R.id.txt_pinyin)).getText().toString());
        assertTrue(((TextView) note.findViewById(R.id.txt_zhujie)).getText().toString().startsWith("长久"));
        note.dismiss();
        click(word, R.id.btn_dic_collect);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // Favouriting the character changes the popup's own collect icon.
        assertEquals(R.mipmap.menu_collect_ed, shadowOf(((ImageView) word.getContentView()
                .findViewById(R.id.iv_dic_collect)).getDrawable()).getCreatedFromResId());
        // the work's own favourite is not the character's
        word.dismiss();
        // The toast is reset so the wait below needs a new toast from the work's own favourite.
        ShadowToast.reset();
        a.findViewById(R.id.btn_collect).performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.mipmap.menu_shoucang_ed, icon(a, R.id.iv_collect));
        SectionActivity again = work();
        waitFor(() -> icon(again, R.id.iv_collect) == R.mipmap.menu_shoucang_ed);
    }

    /** The boxes the tile view draws. */
    private static List<RectF> boxes(TileView tiles) {
        // Records every rectangle drawn through drawRect(RectF, Paint), copying each one; other
        // drawing calls are not recorded.
        final List<RectF> rects = new ArrayList<>();
        tiles.draw(new Canvas(Bitmap.createBitmap(tiles.getWidth(), tiles.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                rects.add(new RectF(rect));
            }
        });
        return rects;
    }

    @Test
    public void fromTheDictionaryTheWorkOpensAtTheCharacterInABox() throws Exception {
        // Coordinates are passed as string extras, as the dictionary sends them.
        SectionActivity a = work("activityType", "dictionary", "MINX_COORDINATE", "5208", "MAXX_COORDINATE", "6380",
                "MINY_COORDINATE", "781", "MAXY_COORDINATE", "4296");
        TileView tiles = a.findViewById(R.id.tileView);
        float s = tiles.getScale();
        // The viewer scrolls so the box, from 800 to 980 image pixels across, lies within the
        // visible part.
        assertTrue(tiles.getScrollX() <= 800 * s && 980 * s <= tiles.getScrollX() + tiles.getWidth());
        RectF box = boxes(tiles).get(0);
        // The first box drawn spans 800 to 980 across and 40 to 220 down in image pixels, times
        // the scale, within a pixel.
        assertEquals(800 * s, box.left, 1);
        assertEquals(980 * s, box.right, 1);
        assertEquals(40 * s, box.top, 1);
        assertEquals(220 * s, box.bottom, 1);
        // A tap at the top-left clears the box, so later draws record no rectangles.
        tapTopLeft(tiles);
        waitFor(() -> boxes(tiles).isEmpty());
    }

    @Test
    public void sharingTheWorkOrACharacterGoesToWeChatOrWeibo() throws Exception {
        SectionActivity a = work();
        a.findViewById(R.id.btn_share).performClick();
        PopupWindow share = popup();
        assertTrue(share.isShowing());
        click(share, R.id.btn_share_wx);
        assertFalse(share.isShowing());
        // WeChat is not installed here, so sharing to it ends with the install toast and the share
        // popup closes.
        assertEquals("请先安装最新版微信应用", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_share).performClick();
        click(share, R.id.btn_share_wb);
        assertEquals("请先安装最新版微博应用", ShadowToast.getTextOfLatestToast());
        longPress((TileView) a.findViewById(R.id.tileView), 1390, 130);
        // Comparing with share makes the wait end only when the latest popup is the character's.
        waitFor(() -> popup() != share && popup().isShowing());
        click(popup(), R.id.btn_dic_share);
        // Sharing from the character popup shows the same share popup again.
        assertTrue(share.isShowing());
        click(share, R.id.btn_share_pyq);
        assertEquals("请先安装最新版微信应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsAreReadAndPosted() throws Exception {
        SectionActivity guest = work();
        guest.findViewById(R.id.btn_comment).performClick();
        assertEquals("login", next(guest, LoginActivity.class).getStringExtra("type"));
        login();
        String nick = Preference.GetPreference(app(), "nickname");
        SectionActivity a = work();
        a.findViewById(R.id.btn_comment).performClick();
        PopupWindow list = popup();
        // With no comments yet the empty marker in the list popup becomes visible.
        waitFor(() -> list.getContentView().findViewById(R.id.ll_commentnull).getVisibility() == View.VISIBLE);
        click(list, R.id.btn_mine_com);
        PopupWindow writer = popup();
        click(writer, R.id.btn_sendcomment);
        // Sending an empty comment only shows a toast.
        assertEquals("请输入想要评论的内容", ShadowToast.getTextOfLatestToast());
        ((EditText) writer.getContentView().findViewById(R.id.et_comment)).setText("笔意流畅");
        // The counter shows the typed length out of 200: the four characters typed give "4/200".
        assertEquals("4/200", text(writer.getContentView(), R.id.txt_num_comment));
        click(writer, R.id.btn_sendcomment);
        ListView rows = list.getContentView().findViewById(R.id.lv_comment);
        // After sending, the list popup is showing again with one row, the new comment under the
        // user's nickname.
        waitFor(() -> list.isShowing() && rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(nick, text(row, R.id.txt_usernick));
        assertEquals("笔意流畅", text(row, R.id.txt_comment));
    }
    @Test
    public void charactersOfAWorkOpenInTheDictionary() throws Exception {
        SectionActivity viewer = work();
        viewer.findViewById(R.id.btn_to_worklist).performClick();
        Intent intent = next(viewer, SectionWorkActivity.class);
        SectionWorkActivity a = Robolectric.buildActivity(SectionWorkActivity.class, intent).setup().get();
        assertEquals("兰亭序", text(a.getWindow().getDecorView(), R.id.txt_title));
        AdapterView<?> grid = a.findViewById(R.id.gv_work);
        // The grid is filled from a reply, so its adapter is waited for.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("永", text(grid.getAdapter().getView(0, null, grid), R.id.txt_imgbottom));
        clickItem(grid, 0);
        // The dictionary screen is started only after a reply, so the started intent is waited
        // for.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent dic = next(a, DictionaryActivity.class);
        // The intent carries the character, its cover id, its x range and the dicArray value
        // "diclist".
        assertEquals("永", dic.getStringExtra("TEXT"));
        assertEquals("W01_DD1", dic.getStringExtra("COVER"));
        assertEquals("8463", dic.getStringExtra("MINX_COORDINATE"));
        assertEquals("9635", dic.getStringExtra("MAXX_COORDINATE"));
        assertEquals("diclist", dic.getStringExtra("dicArray"));
    }

    @Test
    public void radicalPickerReturnsThePickedRadical() throws Exception {
        SectionWorkRadicalsActivity a = start(SectionWorkRadicalsActivity.class, "GOODS_CODE", "W01");
        settle();
        a.findViewById(R.id.btn_ok).performClick();
        // Confirming with nothing picked shows a toast and keeps the picker open.
        assertEquals("请选择要查询的偏旁部首", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        AdapterView<?> twoStrokes = a.findViewById(1001);
        // Picking item 3 of the grid with id 1001 and confirming returns its radical together with
        // the work code it was opened with.
        clickItem(twoStrokes, 3);
        a.findViewById(R.id.btn_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("人", shadowOf(a).getResultIntent().getStringExtra("bushou"));
        assertEquals("W01", shadowOf(a).getResultIntent().getStringExtra("GOODS_CODE"));
    }

    @Test
    public void aPressOutsideEveryCharacterBoxFindsNone() throws Exception {
        SectionActivity a = work();
        // Image point (15, 5) lies outside every character box, so the press shows a toast and no
        // lookup popup.
        longPress((TileView) a.findViewById(R.id.tileView), 15, 5);
        waitFor(() -> "此处没有识别到文字".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(popup() == null || !popup().isShowing());
    }

    @Test
    public void aCommentFromAUserTheServerDoesNotKnowFails() throws Exception {
        // A user id the server does not know is stored and marked as logged in.
        Preference.SetPreference(app(), "userId", "no-such-user");
        Preference.SetBoolean(app(), "isLogin", true);
        SectionActivity a = work();
        a.findViewById(R.id.btn_comment).performClick();
        click(popup(), R.id.btn_mine_com);
        PopupWindow writer = popup();
        ((EditText) writer.getContentView().findViewById(R.id.et_comment)).setText("好");
        click(writer, R.id.btn_sendcomment);
        waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the writer popup stays open.
        assertTrue(writer.isShowing());
    }
}
