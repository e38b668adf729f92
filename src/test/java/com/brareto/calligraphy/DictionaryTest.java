/*
 * Robolectric tests of the character dictionary, collections and favourites screens, run against
 * the shared test server. Helpers build activities, wait for the screens' asynchronous server
 * replies with waitFor, and read the Intent each screen starts. next blocks until a start is
 * queued and then pops it, so each call uses up exactly one start. dictionaryTab and
 * firstCharacter chain these helpers, so most tests begin on a loaded grid or on the character
 * screen that the first cell opens. The favourite tests log in, seed entries with favourite, and
 * check the result on the server through favourites or a direct post, not through the UI alone.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brareto.calligraphy.activitys.CollectActivity;
import com.brareto.calligraphy.activitys.CollectDicActivity;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.activitys.CollectionExpatiateActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.DictionaryListActivity;
import com.brareto.calligraphy.activitys.LoginActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.MyCenterActivity;
import com.brareto.calligraphy.activitys.SectionActivity;
import com.brareto.calligraphy.utils.Preference;
import com.brareto.calligraphy.utils.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DictionaryTest extends ServerTestBase {

    /**
     * Seeds a favourite straight on the server, with no screen involved. In these tests
     * collectType 1 is a work, 2 a collection, 3 a character and 4 a calligrapher, matching the
     * data1 to data4 arrays that favourites reads back.
     */
    private static void favourite(String userId, String id, String type) throws Exception {
        post(UrlUtils.userCollect, new JSONObject().put("userId", userId).put("storeId", id).put("collectType", type));
    }

    /**
     * Reads back one user's favourites of one type. The reply keys the list as data plus the type,
     * so type "3" gives data3, which the assertions index.
     */
    private static JSONObject favourites(String userId, String type) throws Exception {
        return post(UrlUtils.getUserCollections, new JSONObject().put("userId", userId).put("type", type));
    }

    /**
     * Peeking inside the wait leaves the Intent queued until the wait ends, and
     * getNextStartedActivity then removes it, so a later call sees only a later start. Waiting
     * lets this helper cover screens that start an activity only after a server reply.
     */
    private static Intent next(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Creates, starts and resumes the activity from the Intent. The controller is dropped, so the
     * test never pauses or destroys the activity.
     */
    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        // Casts to TextView, so the id must name a TextView or a subclass; the buttons read here,
        // such as btn_delcheck, are read this way.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The grid once it is shown with count rows. */
    private static AdapterView<?> grid(Activity a, int id, int count) throws Exception {
        // The view is looked up again on each poll, because a fragment or a reply may add it
        // later. Waiting for the exact count, not only for an adapter, skips adapters that are
        // still empty or only partly filled.
        waitFor(() -> a.findViewById(id) != null && ((AdapterView<?>) a.findViewById(id)).getAdapter() != null
                && ((AdapterView<?>) a.findViewById(id)).getAdapter().getCount() == count);
        return a.findViewById(id);
    }

    private static void tap(AdapterView<?> grid, int position) {
        // Fires the item-click listener with a null view and id 0, so the code under test gets
        // only the position.
        grid.performItemClick(null, position, 0);
    }

    /** The main screen on the 字典 tab, its grid loaded. */
    private static MainActivity dictionaryTab() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // rb4 switches to the dictionary tab. The grid must reach 43 cells, the full 全部 list the
        // server returns, before the helper returns.
        click(main, R.id.rb4);
        grid(main, R.id.gv_dictionary, 43);
        return main;
    }

    /** Taps the first character of the 全部 grid (W01_DD1 永) and opens the screen the tap starts. */
    private static ActivityController<DictionaryActivity> firstCharacter() throws Exception {
        MainActivity main = dictionaryTab();
        // The tap queues the character screen's Intent. Building DictionaryActivity from that
        // Intent keeps the extras the grid passed, and returning the controller lets tests drive
        // the screen's lifecycle.
        tap((AdapterView<?>) main.findViewById(R.id.gv_dictionary), 0);
        return Robolectric.buildActivity(DictionaryActivity.class, next(main)).setup();
    }

    private static void swipe(View v, float fromX, float toX) {
        // A DOWN and an UP 50 ms apart at the same y, with no MOVE between them. Only the x change
        // forms the gesture: 300 to 100 moves to the next character, and 100 to 300 moves back, as
        // characterShowsImageNeighboursAndAnnotation shows.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static int bitmapWidth(ImageView v) {
        Drawable d = v.getDrawable();
        // Returns -1 while the drawable is not a bitmap, so width checks keep polling instead of
        // failing on a cast.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    public void dictionaryTabListsCharactersByScript() throws Exception {
        MainActivity main = dictionaryTab();
        AdapterView<?> grid = main.findViewById(R.id.gv_dictionary);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("永", ((TextView) cell.findViewById(R.id.txt_imgbottom)).getText().toString());
        ImageView image = cell.findViewById(R.id.iv_fengmian);
        waitFor(() -> bitmapWidth(image) == 160);
        // rb_search_dic2 changes the script. The grid then holds 6 maps with the character under
        // TEXT, and the choice is stored as search_dic "1" in preferences, so it outlasts the
        // screen.
        click(main, R.id.rb_search_dic2);
        waitFor(() -> grid.getAdapter().getCount() == 6);
        assertEquals("山", ((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("TEXT"));
        assertEquals("1", Preference.GetPreference(app(), "search_dic"));
    }

    @Test
    public void dictionaryTabClosedBeforeItsReplyIgnoresIt() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's startup requests finish first, so they fall outside the log slice
        // checked below.
        waitForReplies();
        click(c.get(), R.id.rb4);
        // Runs the tab's fragment transaction now, so the dictionary request is already under way
        // before the destroy.
        c.get().getFragmentManager().executePendingTransactions();
        int from = SERVER.log().size();
        // Destroys the screen before its reply arrives. No later log entry mentioning 字典 means the
        // late reply did not lead to another request.
        c.pause().stop().destroy();
        waitForReplies();
        assertFalse(SERVER.log().subList(from, SERVER.log().size()).toString().contains("字典"));
    }

    @Test
    public void characterShowsImageNeighboursAndAnnotation() throws Exception {
        DictionaryActivity dic = firstCharacter().get();
        assertEquals("行书：永", text(dic, R.id.txt_dic_title));
        assertEquals("《兰亭序》", text(dic, R.id.txt_shutie));
        ImageView big = dic.findViewById(R.id.iv_big_word);
        waitFor(() -> bitmapWidth(big) > 160);
        swipe(dic.findViewById(R.id.btn_big_work), 300, 100);
        waitFor(() -> text(dic, R.id.txt_dic_title).equals("行书：和"));
        swipe(dic.findViewById(R.id.btn_big_work), 100, 300);
        waitFor(() -> text(dic, R.id.txt_dic_title).equals("行书：永"));
        RecyclerView carousel = dic.findViewById(R.id.rv_work);
        // The carousel lays out its holders asynchronously; position 2 holds 年 in this data set.
        waitFor(() -> carousel.findViewHolderForAdapterPosition(2) != null);
        carousel.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_little_img).performClick();
        waitFor(() -> text(dic, R.id.txt_dic_title).equals("行书：年"));
        click(dic, R.id.btn_zhujie);
        // The annotation appears as a dialog, so its views are read from the latest dialog's decor
        // view.
        View pop = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("年", ((TextView) pop.findViewById(R.id.txt_work)).getText().toString());
        assertEquals("[ nián ]", ((TextView) pop.findViewById(R.id.txt_pinyin)).getText().toString());
    }

    @Test
    public void characterFavouriteTogglesOnTheServer() throws Exception {
        // Logging in first makes the collect button post to the server instead of opening the
        // login screen, as favouriteByLoggedOutUserOpensLogin shows.
        String userId = login();
        ActivityController<DictionaryActivity> c = firstCharacter();
        DictionaryActivity dic = c.get();
        click(dic, R.id.btn_dic_collect);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The check runs on the server under type 3, not on the toast. The second click must
        // remove that same entry, which leaves 0.
        assertEquals(1, favourites(userId, "3").getJSONArray("data3").length());
        click(dic, R.id.btn_dic_collect);
        waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, favourites(userId, "3").getJSONArray("data3").length());
    }

    @Test
    public void characterSharesAndGoesToProduction() throws Exception {
        DictionaryActivity dic = firstCharacter().get();
        click(dic, R.id.btn_dic_share);
        // Sharing shows a PopupWindow rather than a dialog; the application's shadow keeps the
        // latest one.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.btn_share_wx).performClick();
        // No WeChat package is installed in this test, so the WeChat button shows a toast and
        // still closes the popup.
        assertEquals("请先安装最新版微信应用", ShadowToast.getTextOfLatestToast());
        assertFalse(pop.isShowing());
        click(dic, R.id.btn_dic_share);
        pop.getContentView().findViewById(R.id.btn_share_wb).performClick();
        // The Weibo button finishes asynchronously, so pending work is settled before the popup is
        // checked.
        settle();
        assertFalse(pop.isShowing());
        click(dic, R.id.btn_to_production);
        Intent work = next(dic);
        assertEquals(SectionActivity.class.getName(), work.getComponent().getClassName());
        // The production screen opens on work W01 with activityType dictionary. MAXX_COORDINATE is
        // only checked for presence, not for its value.
        assertEquals("W01", work.getStringExtra("WORKS_ID"));
        assertEquals("dictionary", work.getStringExtra("activityType"));
        assertNotNull(work.getStringExtra("MAXX_COORDINATE"));
    }

    @Test
    public void dictionaryListShowsTheServersList() throws Exception {
        // Work W01 in script XS. Waiting for a 6-cell grid is the whole assertion.
        Intent intent = new Intent(app(), DictionaryListActivity.class)
                .putExtra("GOODS_CODE", "W01").putExtra("CGY_TYPE_ID", "XS");
        DictionaryListActivity list = open(DictionaryListActivity.class, intent);
        grid(list, R.id.gv_dictionary, 6);
    }

    @Test
    public void collectionsTabOpensCollectionWorksAndDescription() throws Exception {
        String userId = login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rb5);
        // rb5 opens the collections tab, whose grid lists 2 collections; the first one is opened.
        tap(grid(main, R.id.gv_collection_list, 2), 0);
        CollectionActivity coll = open(CollectionActivity.class, next(main));
        assertEquals("晋唐宋行书名帖", text(coll, R.id.txt_title));
        AdapterView<?> works = grid(coll, R.id.gv_collection, 3);
        click(coll, R.id.btn_collect);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The new favourite appears under data2 as K01, the collection that was opened.
        assertEquals("K01", favourites(userId, "2").getJSONArray("data2").getJSONObject(0).getString("GOODS_CODE"));
        tap(works, 1);
        // The second work in the collection, at position 1, is W05.
        assertEquals("W05", next(coll).getStringExtra("WORKS_ID"));
        click(coll, R.id.btn_detail);
        CollectionExpatiateActivity desc = open(CollectionExpatiateActivity.class, next(coll));
        LinearLayout paragraphs = desc.findViewById(R.id.ll_expatiate);
        // Two children, the second being the description paragraph, which starts with a
        // full-width-space indent.
        assertEquals(2, paragraphs.getChildCount());
        assertTrue(((TextView) paragraphs.getChildAt(1)).getText().toString().startsWith("　　从《兰亭序》"));
    }

    @Test
    public void myFavouritesByKindOpenEditAndDelete() throws Exception {
        String userId = login();
        // Seeds one calligrapher, two works, two 永 characters of the same text and one collection.
        // The 永(2) cell below counts both characters under one text.
        favourite(userId, "C02", "4");
        favourite(userId, "W01", "1");
        favourite(userId, "W07", "1");
        favourite(userId, "W01_DD1", "3");
        favourite(userId, "W04_DD1", "3");
        favourite(userId, "K02", "2");
        MyCenterActivity center = open(MyCenterActivity.class, new Intent(app(), MyCenterActivity.class));
        click(center, R.id.btn_collect);
        CollectActivity fav = open(CollectActivity.class, next(center));
        // The sj grid (calligraphers) shows first. rb_collect_type2 to rb_collect_type4 switch to
        // the works, characters and collections grids, each a separate view.
        tap(grid(fav, R.id.gv_collect_list_sj, 1), 0);
        assertEquals("C02", next(fav).getStringExtra("cgerId"));
        click(fav, R.id.rb_collect_type2);
        tap(grid(fav, R.id.gv_collect_list_st, 2), 0);
        assertEquals("W01", next(fav).getStringExtra("WORKS_ID"));
        click(fav, R.id.rb_collect_type3);
        AdapterView<?> dic = grid(fav, R.id.gv_collect_list_zd, 1);
        View cell = dic.getAdapter().getView(0, null, dic);
        assertEquals("永(2)", ((TextView) cell.findViewById(R.id.txt_dicname)).getText().toString());
        tap(dic, 0);
        assertEquals("TX6C38", next(fav).getStringExtra("TEXT_ID"));
        click(fav, R.id.rb_collect_type4);
        tap(grid(fav, R.id.gv_collect_list_hj, 1), 0);
        assertEquals("K02", next(fav).getStringExtra("GOODS_CODE"));
        click(fav, R.id.rb_collect_type2);
        // Back on the works tab, edit mode plus select-all marks both works, so the delete button
        // shows 2.
        grid(fav, R.id.gv_collect_list_st, 2);
        click(fav, R.id.btn_editor);
        click(fav, R.id.btn_allcheck);
        assertEquals("删除(2)", text(fav, R.id.btn_delcheck));
        click(fav, R.id.btn_delcheck);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // ll_null appears once the works list is empty. The server then has no type-1 favourites,
        // while the type-4 calligrapher is still there, so deleting touches only the shown kind.
        waitFor(() -> fav.findViewById(R.id.ll_null).getVisibility() == View.VISIBLE);
        assertEquals(0, favourites(userId, "1").getJSONArray("data1").length());
        assertEquals(1, favourites(userId, "4").getJSONArray("data4").length());
    }

    @Test
    public void favouriteCharactersOfOneTextOpenAndDeleteTheSelected() throws Exception {
        String userId = login();
        // Only the two 永 favourites fall under text TX6C38, so the grid holds 2, and W01_DD2
        // survives the delete below.
        favourite(userId, "W01_DD1", "3");
        favourite(userId, "W04_DD1", "3");
        favourite(userId, "W01_DD2", "3");
        CollectDicActivity dic = open(CollectDicActivity.class, new Intent(app(), CollectDicActivity.class)
                .putExtra("title", "王羲之").putExtra("TEXT_ID", "TX6C38"));
        assertEquals("王羲之", text(dic, R.id.txt_title));
        AdapterView<?> grid = grid(dic, R.id.gv_collect_list_zd, 2);
        tap(grid, 1);
        DictionaryActivity ch = open(DictionaryActivity.class, next(dic));
        assertEquals("楷书：永", text(ch, R.id.txt_dic_title));
        click(dic, R.id.btn_editor);
        click(dic, R.id.btn_allcheck);
        assertEquals("删除(2)", text(dic, R.id.btn_delcheck));
        // A fresh row view for position 1 is used to uncheck it. The count drops to 1, and only
        // position 0, W01_DD1, is deleted.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.btn_check).performClick();
        assertEquals("删除(1)", text(dic, R.id.btn_delcheck));
        click(dic, R.id.btn_delcheck);
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        grid(dic, R.id.gv_collect_list_zd, 1);
        // textId ALL lists every character favourite whatever its text, so the 2 left include the
        // one outside this screen.
        JSONArray left = post(UrlUtils.getDicCollections, new JSONObject().put("userId", userId).put("textId", "ALL"))
                .getJSONArray("rspdesc");
        assertEquals(2, left.length());
        assertFalse(left.toString().contains("W01_DD1"));
    }

    @Test
    public void favouriteByLoggedOutUserOpensLogin() throws Exception {
        DictionaryActivity dic = firstCharacter().get();
        // Without a user, the collect button starts LoginActivity with type login instead of
        // posting; the collection screen's collect button does the same.
        click(dic, R.id.btn_dic_collect);
        Intent login = next(dic);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("type"));
        CollectionActivity coll = open(CollectionActivity.class, new Intent(app(), CollectionActivity.class)
                .putExtra("GOODS_CODE", "K02").putExtra("GOODS_NAME", "碑刻精选"));
        click(coll, R.id.btn_collect);
        assertEquals(LoginActivity.class.getName(), next(coll).getComponent().getClassName());
    }

    @Test
    public void aLoneFavouriteShowsItsStateAndIgnoresSwipes() throws Exception {
        String userId = login();
        favourite(userId, "W01_DD1", "3");
        CollectDicActivity dic = open(CollectDicActivity.class, new Intent(app(), CollectDicActivity.class)
                .putExtra("TEXT_ID", "TX6C38"));
        // With a single favourite the character screen has no neighbour, so the swipe below leaves
        // 永 shown.
        tap(grid(dic, R.id.gv_collect_list_zd, 1), 0);
        DictionaryActivity ch = open(DictionaryActivity.class, next(dic));
        swipe(ch.findViewById(R.id.btn_big_work), 300, 100);
        settle();
        // the collect icon read below is set by the isStoreScan reply
        waitForReplies();
        assertEquals("行书：永", text(ch, R.id.txt_dic_title));
        ImageView icon = ch.findViewById(R.id.iv_dic_collect);
        // The icon is the collected variant because the server reports this character as already
        // stored.
        assertEquals(R.mipmap.menu_collect_ed, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
