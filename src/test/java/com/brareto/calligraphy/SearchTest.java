/*
 * Robolectric tests that drive the app's search screens against the local backend server: the
 * tabbed keyword search, the advanced search form, its calligrapher and works pickers, and the
 * advanced result grid. Small helpers start a screen with string extras, read adapter counts and
 * row maps, click views, tap rows, and count answered requests in the server log. Replies arrive
 * on OkHttp threads and are only handled when the main looper runs, so each step that depends on a
 * reply polls with waitFor, waitForReplies or settle before it reads a view. The failing helper
 * swaps one endpoint's handler for a 404 and restores it afterwards.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;

import backend.Endpoint;

import com.brareto.calligraphy.activitys.CalligrapherActivity;
import com.brareto.calligraphy.activitys.CollectionActivity;
import com.brareto.calligraphy.activitys.DictionaryActivity;
import com.brareto.calligraphy.activitys.HighSearchActivity;
import com.brareto.calligraphy.activitys.HighSearchResultActivity;
import com.brareto.calligraphy.activitys.HighSearchSJSTActivity;
import com.brareto.calligraphy.activitys.MainActivity;
import com.brareto.calligraphy.activitys.SearchActivity;
import com.brareto.calligraphy.activitys.SectionActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Inherits the shared server, whose log keeps growing across tests, and the after-test wait that
 * lets no reply reach a later test.
 */
public class SearchTest extends ServerTestBase {

    /**
     * Extras are name/value pairs, so their count must be even; for example, ("type", "1") puts
     * type=1. setup() drives the screen through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> cls, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * Returns 0 while no adapter is set yet, so a waitFor condition can poll a list before its
     * first reply fills it.
     */
    private static int count(Activity a, int id) {
        AdapterView<?> v = a.findViewById(id);
        return v.getAdapter() == null ? 0 : v.getAdapter().getCount();
    }

    /**
     * Each adapter row must be a Map from column name to string, as the app's simple adapters
     * hold; any other row type fails the cast when it is read.
     */
    @SuppressWarnings("unchecked")
    private static String item(Activity a, int id, int pos, String key) {
        return ((Map<String, String>) ((AdapterView<?>) a.findViewById(id)).getAdapter().getItem(pos)).get(key);
    }
    /**
     * Listeners run at once, but any request they send is answered later, so callers still wait
     * before they read the result.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Calls the list's item-click listener directly, with no row view and the position as the id,
     * so no layout or touch is needed.
     */
    private static void tap(Activity a, int id, int pos) {
        ((AdapterView<?>) a.findViewById(id)).performItemClick(null, pos, pos);
    }

    /** Log lines of the answered requests to one endpoint so far (that hold every given part). */
    private static int requests(String endpoint, String... parts) {
        // The log is shared by every test in the JVM, so callers take a count before an action and
        // compare it with a later count.
        int n = 0;
        for (String line : SERVER.log()) {
            // The space after the endpoint keeps one name from matching a longer name with the
            // same start; " -> " marks a line whose reply was sent.
            boolean hit = line.startsWith("POST " + endpoint + " ") && line.contains(" -> ");
            // Every part must be found in the line; with no parts given, every answered request to
            // the endpoint counts.
            for (String part : parts) {
                hit &= line.contains(part);
            }
            n += hit ? 1 : 0;
        }
        return n;
    }

    /**
     * Waits for the first hot list of a new search screen: its tab check, the script check and the reply
     * to getWorkTypes each ask for it, and the getWorkTypes reply also resets the tab's history view, so
     * every startup reply must be handled before the next step, or a late one refills the hot list or
     * hides the results the next lines read.
     */
    private static void hotList(Activity a, int n) throws Exception {
        // Both halves must hold together: the right count alone can be seen before a later reply
        // has changed the list.
        waitFor(() -> count(a, R.id.gv_searchhot) == n && repliesHandled());
    }

    private static void waitToast(String text) throws Exception {
        // equals is called on the expected text, so the condition is simply false while no toast
        // has been shown yet.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fires the editor action that the keyboard's search key sends, which starts the screen's
     * search.
     */
    private static void search(Activity a, String words) {
        EditText et = a.findViewById(R.id.et_search);
        et.setText(words);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A pull-up on the result grid's refresh layout, far enough to load more. */
    private static void pullUp(Activity a) {
        View v = a.findViewById(R.id.refresh_highsearch);
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position at x = 100: a press at 500, a small move to 470,
        // then a drag up to 100 and a release there. The drag of 400 pixels upward is what the
        // pull-up load needs.
        float[][] steps = {{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 470}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_UP, 100}};
        for (float[] s : steps) {
            // All events share one down time and event time; the action is kept in the float array
            // and is cast back to an int here.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) s[0], 100, s[1], 0));
        }
    }

    @Test
    public void searchScreenOpensOnTheTabOfMainScreenWithHotListsAndScripts() throws Exception {
        // Checks the fourth radio button of the main screen, which the search button then passes
        // on as the tab type "2" of the search screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rb4);
        click(main, R.id.btn_search);
        Intent i = next(main, SearchActivity.class);
        assertEquals("2", i.getStringExtra("type"));
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        // The dictionary tab starts with 12 hot items, and its script row is visible only on this
        // tab, as the later GONE check on the first tab shows.
        hotList(a, 12);
        assertEquals("请输入文字", ((EditText) a.findViewById(R.id.et_search)).getHint().toString());
        assertEquals("热门推荐", text(a.getWindow().getDecorView(), R.id.txt_search));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_search_dictype).getVisibility());
        click(a, R.id.rb_search_dic4);
        // Choosing a script on the dictionary tab reloads the hot list, here with 11 items.
        waitFor(() -> count(a, R.id.gv_searchhot) == 11);
        assertEquals("楷书", item(a, R.id.gv_searchhot, 0, "CGY_TYPE_NAME"));
        // rb_searchN matches tab type N-1, so this is type 0, whose hot list holds calligraphers;
        // its hint changes as well.
        click(a, R.id.rb_search1);
        waitFor(() -> count(a, R.id.gv_searchhot) == 3);
        assertEquals("王羲之", item(a, R.id.gv_searchhot, 0, "GOODS_NAME"));
        assertEquals("请输入书家", ((EditText) a.findViewById(R.id.et_search)).getHint().toString());
        assertEquals(View.GONE, a.findViewById(R.id.ll_search_dictype).getVisibility());
        click(a, R.id.rb_search4);
        waitFor(() -> count(a, R.id.gv_searchhot) == 2);
        assertEquals("晋唐宋行书名帖", item(a, R.id.gv_searchhot, 0, "GOODS_NAME"));
    }

    @Test
    public void eachTabKeepsItsOwnHistoryAndAKeywordWithASpaceComesBack() throws Exception {
        // The history is read by a second screen, which shows that the keywords saved by the first
        // screen outlive it.
        SearchActivity a = start(SearchActivity.class, "type", "1");
        hotList(a, 4);
        search(a, "兰亭 序");
        // This keyword finds nothing, yet it is still saved, and it keeps its inner space.
        waitToast("暂无数据");
        click(a, R.id.rb_search3);
        hotList(a, 12);
        search(a, "永字");
        // This is the dictionary tab, which searches with the first character only, so "永" is the
        // entry it stores.
        waitFor(() -> count(a, R.id.gv_search) == 2);

        SearchActivity b = start(SearchActivity.class, "type", "1");
        // the getWorkTypes reply runs setHistory again, which rebuilds the history flow read below
        waitForReplies();
        ViewGroup flow = b.findViewById(R.id.afl_cotent);
        assertEquals("搜索历史", text(b.getWindow().getDecorView(), R.id.txt_search));
        assertEquals(View.VISIBLE, flow.getVisibility());
        assertEquals(1, flow.getChildCount());
        assertEquals("兰亭 序", text(flow.getChildAt(0), R.id.txt_flow));
        click(b, R.id.rb_search3);
        assertEquals(View.VISIBLE, b.findViewById(R.id.gv_dic_history).getVisibility());
        assertEquals(1, count(b, R.id.gv_dic_history));
        // The dictionary history holds plain strings, not maps, so the row is read without the
        // item helper.
        assertEquals("永", ((AdapterView<?>) b.findViewById(R.id.gv_dic_history)).getAdapter().getItem(0));
        click(b, R.id.rb_search1);
        // Type 0 has no saved history, so it falls back to the hot list and its heading.
        assertEquals("热门推荐", text(b.getWindow().getDecorView(), R.id.txt_search));
        waitFor(() -> count(b, R.id.gv_searchhot) == 3);
        // a history tap searches that keyword again
        click(b, R.id.rb_search2);
        // rb_search2 goes back to type 1; the flow captured earlier still holds the saved keyword.
        int again = requests("homeSearch", "\"words\":\"兰亭 序\"");
        flow.getChildAt(0).performClick();
        waitFor(() -> requests("homeSearch", "\"words\":\"兰亭 序\"") > again);
    }

    @Test
    public void keywordSearchShowsResultsAndTheEnd() throws Exception {
        SearchActivity a = start(SearchActivity.class, "type", "1");
        hotList(a, 4);
        search(a, "王");
        // The keyword "王" matches two works in the server's data.
        waitFor(() -> count(a, R.id.gv_search) == 2);
        assertEquals("搜索结果", text(a.getWindow().getDecorView(), R.id.txt_search));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gv_search).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.gv_searchhot).getVisibility());
        assertEquals("兰亭序", item(a, R.id.gv_search, 0, "GOODS_NAME"));
        // results come twenty more at a time from the one reply
        Field f = SearchActivity.class.getDeclaredField("searchArray");
        f.setAccessible(true);
        JSONArray reply = (JSONArray) f.get(a);
        JSONArray big = new JSONArray();
        for (int k = 0; k < 45; k++) {
            big.put(reply.get(k % 2));
        }
        f.set(a, big);
        // Each pull-up adds 20 rows up to the array's length: 2 + 20 = 22, then 42, then 42 + 20 =
        // 62 is capped at 45.
        int[] shown = {22, 42, 45};
        for (int n : shown) {
            // Called directly and handled synchronously from the array held in memory, so no wait
            // is needed between the pulls.
            a.onPullUpToRefresh();
            assertEquals(n, count(a, R.id.gv_search));
        }
        // With all 45 rows shown, one more pull only shows the end toast.
        a.onPullUpToRefresh();
        assertEquals("已经到底", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dictionarySearchUsesTheFirstCharacterAndTheScriptFilter() throws Exception {
        SearchActivity a = start(SearchActivity.class, "type", "2");
        hotList(a, 12);
        // Only the first character of "永字" is sent as the search word, so requests whose words
        // field holds "永" are counted.
        int one = requests("homeSearch", "\"words\":\"永\"");
        search(a, "永字");
        waitFor(() -> count(a, R.id.gv_search) == 2);
        waitFor(() -> requests("homeSearch", "\"words\":\"永\"") > one);
        // Choosing a script sends the same word again with that script's id; here KS, which
        // narrows the results to one row.
        int ks = requests("homeSearch", "\"words\":\"永\"", "\"cgyTypeId\":\"KS\"");
        click(a, R.id.rb_search_dic4);
        waitFor(() -> count(a, R.id.gv_search) == 1);
        assertEquals("W04_DD1", item(a, R.id.gv_search, 0, "GOODS_CODE"));
        waitFor(() -> requests("homeSearch", "\"words\":\"永\"", "\"cgyTypeId\":\"KS\"") > ks);
    }

    @Test
    public void resultsAndHotItemsOpenTheirScreens() throws Exception {
        // Each tab type opens its own screen: a calligrapher's hot item opens the calligrapher
        // screen with its id.
        SearchActivity sj = start(SearchActivity.class, "type", "0");
        hotList(sj, 3);
        tap(sj, R.id.gv_searchhot, 0);
        assertEquals("C02", next(sj, CalligrapherActivity.class).getStringExtra("cgerId"));

        SearchActivity hj = start(SearchActivity.class, "type", "3");
        hotList(hj, 2);
        tap(hj, R.id.gv_searchhot, 1);
        Intent k = next(hj, CollectionActivity.class);
        assertEquals("K02", k.getStringExtra("GOODS_CODE"));
        assertEquals("碑刻精选", k.getStringExtra("GOODS_NAME"));

        SearchActivity st = start(SearchActivity.class, "type", "1");
        hotList(st, 4);
        search(st, "兰亭");
        waitFor(() -> count(st, R.id.gv_search) == 1);
        tap(st, R.id.gv_search, 0);
        Intent w = next(st, SectionActivity.class);
        assertEquals("W01", w.getStringExtra("WORKS_ID"));
        assertEquals("兰亭序", w.getStringExtra("WORKS_NAME"));
        assertEquals("王羲之", w.getStringExtra("CGER_NAME"));
        assertEquals("section", w.getStringExtra("whichPage"));

        // On the dictionary tab, a tapped result opens the dictionary screen; selectedNum is the
        // tapped position, and the dicArray tag tells it which list the result came from.
        SearchActivity zd = start(SearchActivity.class, "type", "2");
        hotList(zd, 12);
        search(zd, "永");
        waitFor(() -> count(zd, R.id.gv_search) == 2);
        tap(zd, R.id.gv_search, 1);
        Intent d = next(zd, DictionaryActivity.class);
        assertEquals("W04_DD1", d.getStringExtra("GOODS_CODE"));
        assertEquals("W04", d.getStringExtra("WORKS_ID"));
        assertEquals("永", d.getStringExtra("TEXT"));
        assertEquals("欧阳询", d.getStringExtra("CGER_NAME"));
        assertEquals("dicsearch", d.getStringExtra("dicArray"));
        assertEquals(1, d.getIntExtra("selectedNum", -1));
    }

    @Test
    public void advancedSearchWithScriptsAndPickersOpensTheResults() throws Exception {
        // The form's start-up requests fill the dynasty and script lists, so the count is taken
        // before the form opens.
        int types = requests("getWorkTypes");
        HighSearchActivity h = start(HighSearchActivity.class, "TYPE", "3", "search", "");
        waitFor(() -> requests("getWorkTypes") > types);
        // answered is not handled: the dynasty and script ids the search sends come from these replies
        waitForReplies();
        assertEquals("高级搜索-字典", text(h.getWindow().getDecorView(), R.id.txt_title));
        View sjRow = h.findViewById(R.id.ll_sjst1);
        View stRow = h.findViewById(R.id.ll_sjst2);
        // Only the form of type 3 is checked here; its works row is visible.
        assertEquals(View.VISIBLE, stRow.getVisibility());

        sjRow.findViewById(R.id.btn_hsearch).performClick();
        // The picker starts for a result; its intent marks it as the calligrapher picker with type
        // "sj".
        ShadowActivity.IntentForResult sj = shadowOf(h).getNextStartedActivityForResult();
        assertEquals("sj", sj.intent.getStringExtra("type"));
        int lists = requests("calligrapherList");
        HighSearchSJSTActivity p = Robolectric.buildActivity(HighSearchSJSTActivity.class, sj.intent).setup().get();
        waitFor(() -> requests("calligrapherList") > lists);
        // the filter below reads the list this reply fills
        waitForReplies();
        ((EditText) p.findViewById(R.id.et_highsearch)).setText("wxz");
        assertEquals("找到1个书家", text(p.getWindow().getDecorView(), R.id.txt_find_sjst));
        tap(p, R.id.lv_hsearch_sjst, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // Hands the picker's result to the form as its onActivityResult would receive it, which
        // fills the row's name.
        shadowOf(h).receiveResult(sj.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertEquals("王羲之", text(sjRow, R.id.txt_search_name));

        stRow.findViewById(R.id.btn_hsearch).performClick();
        ShadowActivity.IntentForResult st = shadowOf(h).getNextStartedActivityForResult();
        // The works picker gets the chosen calligrapher's id, so its search is limited to that
        // calligrapher.
        assertEquals("C02", st.intent.getStringExtra("cgerId"));
        HighSearchSJSTActivity q = Robolectric.buildActivity(HighSearchSJSTActivity.class, st.intent).setup().get();
        ((EditText) q.findViewById(R.id.et_highsearch)).setText("兰");
        // The works picker asks the server for each text, so the count line is polled until the
        // reply has filled it.
        waitFor(() -> "找到1帖书帖".equals(text(q.getWindow().getDecorView(), R.id.txt_find_sjst)));
        tap(q, R.id.lv_hsearch_sjst, 0);
        shadowOf(h).receiveResult(st.intent, Activity.RESULT_OK, shadowOf(q).getResultIntent());
        assertEquals("兰亭序", text(stRow, R.id.txt_search_name));

        // Checks one script box; the result below carries its id XS alone.
        click(h, R.id.cb_xs);
        ((EditText) h.findViewById(R.id.et_high_stzd)).setText("永a");
        // Typing "永a" leaves only "永" in the field.
        assertEquals("永", text(h.getWindow().getDecorView(), R.id.et_high_stzd));
        click(h, R.id.btn_highsearch);
        // the two pickers' intents are still in the started list, so wait for the result screen's own
        waitFor(() -> shadowOf(h).peekNextStartedActivity() != null && HighSearchResultActivity.class.getName()
                .equals(shadowOf(h).peekNextStartedActivity().getComponent().getClassName()));
        Intent r = next(h, HighSearchResultActivity.class);
        assertEquals("永", r.getStringExtra("search"));
        assertEquals("3", r.getStringExtra("TYPE"));
        assertEquals("XS", r.getStringExtra("cgyTypeIds"));
        // All five dynasty ids come from the form's start-up replies, since no dynasty was chosen.
        assertEquals("D01,D02,D03,D04,D05", r.getStringExtra("dynastyIds"));
        assertEquals("C02", r.getStringExtra("cgerId"));
        assertEquals("W01", r.getStringExtra("workId"));

        // The all-scripts box selects every script id, sent in this order.
        click(h, R.id.cb_all_st);
        ((EditText) h.findViewById(R.id.et_high_stzd)).setText("永和");
        click(h, R.id.btn_highsearch);
        assertEquals("ZS,LS,KS,XS,CS", next(h, HighSearchResultActivity.class).getStringExtra("cgyTypeIds"));
    }

    @Test
    public void advancedResultsHaveWordTabsScriptsPagingAndOpenTheCharacter() throws Exception {
        int before = requests("highSearch");
        // A dictionary result screen for two characters, with every calligrapher, work, dynasty
        // and script.
        HighSearchResultActivity r = start(HighSearchResultActivity.class, "TYPE", "3", "search", "永字", "cgerId", "ALL",
                "workId", "ALL", "dynastyIds", "D01,D02,D03,D04,D05", "cgyTypeIds", "ZS,LS,KS,XS,CS");
        waitFor(() -> count(r, R.id.gv_findresult) == 2);
        // The settle lets any second start-up request arrive, so the assert below proves there is
        // exactly one.
        settle();
        assertEquals(1, requests("highSearch") - before);
        assertEquals("以下是为您找到符合的汉字", text(r.getWindow().getDecorView(), R.id.txt_findresult));
        // One word tab for each character of "永字".
        assertEquals(2, count(r, R.id.gv_allwords));
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_search_dictype).getVisibility());

        tap(r, R.id.gv_findresult, 1);
        Intent d = next(r, DictionaryActivity.class);
        // Tagged "highsearch", the dictionary screen takes its list from the advanced results; its
        // title shows the script and character of the tapped row, with 2 works below.
        assertEquals("highsearch", d.getStringExtra("dicArray"));
        DictionaryActivity dic = Robolectric.buildActivity(DictionaryActivity.class, d).setup().get();
        assertEquals("楷书：永", text(dic.getWindow().getDecorView(), R.id.txt_dic_title));
        assertEquals(2, ((RecyclerView) dic.findViewById(R.id.rv_work)).getAdapter().getItemCount());

        click(r, R.id.rb_search_dic2);
        // The second script filter finds nothing and keeps its toast; the fifth then narrows the
        // grid to one row.
        waitFor(() -> "暂无相关文字".equals(ShadowToast.getTextOfLatestToast()));
        click(r, R.id.rb_search_dic5);
        waitFor(() -> count(r, R.id.gv_findresult) == 1);
        assertEquals("W01_DD1", item(r, R.id.gv_findresult, 0, "GOODS_CODE"));

        // The first pull asks for page 2, and its empty reply brings the end toast.
        int page2 = requests("highSearch", "\"page\":\"2\"");
        pullUp(r);
        waitToast("数据已经到底");
        pullUp(r);
        // The second pull asks for page 2 again and not page 3, so the page-2 count grows by two,
        // and the grid keeps its single row.
        waitFor(() -> requests("highSearch", "\"page\":\"2\"") == page2 + 2);
        assertEquals(1, count(r, R.id.gv_findresult));

        int zi = requests("highSearch", "\"words\":\"字\"");
        // The second word tab searches "字" alone; nothing is found, so the heading, the toast and
        // an empty grid all show it.
        tap(r, R.id.gv_allwords, 1);
        waitFor(() -> "没有找到符合的汉字".equals(text(r.getWindow().getDecorView(), R.id.txt_findresult)));
        assertEquals("暂无相关文字", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(r, R.id.gv_findresult));
        waitFor(() -> requests("highSearch", "\"words\":\"字\"") > zi);
    }

    @Test
    public void worksPickerStartedWithoutExtrasReturnsTheWorkFromTheReplyOrTheFilter() throws Exception {
        // Two runs: one sets the same text again, the other narrows it; in both, the first row is
        // the same work.
        String[] typed = {"兰", "兰亭"};
        for (String words : typed) {
            HighSearchSJSTActivity p = start(HighSearchSJSTActivity.class);
            EditText et = p.findViewById(R.id.et_highsearch);
            et.setText("兰");
            // Waits for the server's one-row reply to "兰" and for no reply still pending.
            waitFor(() -> count(p, R.id.lv_hsearch_sjst) == 1 && repliesHandled());
            et.setText(words);
            // Tapped at once, with no wait for a new reply, so the row comes from the list as it
            // stands.
            tap(p, R.id.lv_hsearch_sjst, 0);
            assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
            assertEquals("兰亭序", shadowOf(p).getResultIntent().getStringExtra("name"));
            assertEquals("W01", shadowOf(p).getResultIntent().getStringExtra("workId"));
        }
    }

    @Test
    public void worksPickerListEmptiesWhenTheFilterOrTheReplyFindsNothing() throws Exception {
        // The string "[]" is passed as the script and dynasty extras of this picker.
        HighSearchSJSTActivity p = start(HighSearchSJSTActivity.class, "type", "st", "TYPE", "1", "cgerId", "ALL",
                "cgyTypeIds", "[]", "dynastyIds", "[]");
        EditText et = p.findViewById(R.id.et_highsearch);
        View root = p.getWindow().getDecorView();
        // a second letter no shown work holds, a lone letter the server finds nothing for, a failed search
        String[] typed = {"兰z", "z", "永"};
        for (String words : typed) {
            et.setText("兰");
            // Each case starts from the one-row list that "兰" brings back.
            waitFor(() -> count(p, R.id.lv_hsearch_sjst) == 1 && repliesHandled());
            if (words.equals("永")) {
                // The replaced text's request gets a 404, which the picker reports with the
                // network toast.
                failing("highSearch", () -> {
                    et.setText(words);
                    waitForReplies();
                });
                assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
            } else {
                et.setText(words);
                waitForReplies();
                // The message names the case; both the local filter and an empty reply show a
                // count of zero.
                assertEquals(words, "找到0帖书帖", text(root, R.id.txt_find_sjst));
            }
            // a finger on the first row's place, held past the tap timeout, lays the list out again
            AdapterView<?> list = p.findViewById(R.id.lv_hsearch_sjst);
            long t = SystemClock.uptimeMillis();
            // settle takes about 700 ms, past the tap timeout, so the press is held long enough to
            // make the list lay out its rows again.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            settle();
            // Cancelling ends the press without a click on any row.
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 10, 10, 0));
            // A list that kept rows from the earlier reply would lay out a child here.
            assertEquals(words, 0, list.getChildCount());
        }
    }

    @Test
    public void aPullAfterAFailedFirstPageLoadsTheFirstPage() throws Exception {
        // A one-slot array lets the lambda store the screen, since a captured local must be
        // effectively final.
        HighSearchResultActivity[] r = new HighSearchResultActivity[1];
        failing("highSearch", () -> {
            r[0] = start(HighSearchResultActivity.class, "TYPE", "1", "search", "", "cgerId", "ALL", "workId", "ALL",
                    "dynastyIds", "D01,D02,D03,D04,D05", "cgyTypeIds", "ZS,LS,KS,XS,CS");
            waitForReplies();
        });
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        pullUp(r[0]);
        // After the failed first page, a pull-up loads the first page of 12 rows rather than the
        // next page.
        waitFor(() -> count(r[0], R.id.gv_findresult) == 12);
        assertEquals("兰亭序", item(r[0], R.id.gv_findresult, 0, "GOODS_NAME"));
    }

    /** Runs the steps while the server answers the endpoint with a 404, which the app's client takes as a failure. */
    private static void failing(String endpoint, Steps steps) throws Exception {
        // handle returns the endpoint's current handler, which is kept so that it can be put back.
        Endpoint served = SERVER.handle(endpoint, c -> c.notFound());
        try {
            steps.run();
        } finally {
            // Put back in finally, so a failing step still leaves the normal handler for later
            // steps and tests.
            SERVER.handle(endpoint, served);
        }
    }

    /**
     * Like Runnable, but run may throw checked exceptions such as those of waitFor.
     */
    private interface Steps {
        void run() throws Exception;
    }

    @Test
    public void calligrapherPickerFiltersByChineseOrPinyin() throws Exception {
        int lists = requests("calligrapherList");
        // The calligrapher picker loads its whole list once and then filters it locally.
        HighSearchSJSTActivity p = start(HighSearchSJSTActivity.class, "type", "sj", "TYPE", "1", "cgerId", "ALL",
                "cgyTypeIds", "[]", "dynastyIds", "[]");
        waitFor(() -> requests("calligrapherList") > lists);
        // the filter below reads the list this reply fills
        waitForReplies();
        EditText et = p.findViewById(R.id.et_highsearch);
        View root = p.getWindow().getDecorView();
        // Each case is the typed text, the expected count and the first row's name, or null for no
        // rows; Chinese text, uppercase initials, pinyin syllables and full pinyin are all tried.
        String[][] cases = {{"阳", "2", "欧阳询"}, {"YZQ", "1", "颜真卿"}, {"yang", "2", "欧阳询"}, {"ouyangxun", "1", "欧阳询"},
                {"su", "1", "苏轼"}, {"zzz", "0", null}};
        for (String[] c : cases) {
            et.setText(c[0]);
            // The typed text is the assert message, so a failure names its case.
            assertEquals(c[0], "找到" + c[1] + "个书家", text(root, R.id.txt_find_sjst));
            assertEquals(c[0], Integer.parseInt(c[1]), count(p, R.id.lv_hsearch_sjst));
            // With no rows there is no name to read, so the check is skipped.
            if (c[2] != null) {
                assertEquals(c[2], item(p, R.id.lv_hsearch_sjst, 0, "NAME"));
            }
        }
        et.setText("王");
        assertTrue(p.findViewById(R.id.lv_hsearch_sjst).isShown());
        et.setText("");
        // Clearing the text hides the list instead of showing every calligrapher.
        assertFalse(p.findViewById(R.id.lv_hsearch_sjst).isShown());
    }

    @Test
    public void emptyAndUnknownQueries() throws Exception {
        SearchActivity a = start(SearchActivity.class, "type", "0");
        // Lets the start-up replies finish, so the request count below is stable.
        settle();
        int sent = requests("homeSearch");
        search(a, "");
        assertEquals("请输入需要搜索的内容", ShadowToast.getTextOfLatestToast());
        settle();
        // An empty keyword only shows the prompt and sends no search.
        assertEquals(sent, requests("homeSearch"));

        HighSearchActivity zd = start(HighSearchActivity.class, "TYPE", "3", "search", "");
        // the search below sends the dynasty and script ids its start-up replies fill
        waitForReplies();
        // With no character typed, the dictionary form shows a prompt and does not search.
        click(zd, R.id.btn_highsearch);
        assertEquals("请输入要查的字", ShadowToast.getTextOfLatestToast());
        ((EditText) zd.findViewById(R.id.et_high_stzd)).setText("字");
        click(zd, R.id.btn_highsearch);
        // A character with no matches shows a toast and starts no result screen.
        waitToast("没有搜到相关字");
        assertEquals(null, shadowOf(zd).getNextStartedActivity());

        // the works form searches even with no text, and lists every work
        HighSearchActivity st = start(HighSearchActivity.class, "TYPE", "1", "search", "");
        // the search sends the dynasty and script ids its start-up replies fill
        waitForReplies();
        assertEquals("高级搜索-书帖", text(st.getWindow().getDecorView(), R.id.txt_title));
        click(st, R.id.btn_highsearch);
        waitFor(() -> shadowOf(st).peekNextStartedActivity() != null);
        HighSearchResultActivity r = Robolectric.buildActivity(HighSearchResultActivity.class,
                next(st, HighSearchResultActivity.class)).setup().get();
        // An empty works search lists the first page of every work, 12 rows.
        waitFor(() -> count(r, R.id.gv_findresult) == 12);
        assertEquals("以下是为您找到符合的书帖", text(r.getWindow().getDecorView(), R.id.txt_findresult));
        tap(r, R.id.gv_findresult, 0);
        Intent w = next(r, SectionActivity.class);
        assertEquals("W01", w.getStringExtra("WORKS_ID"));
        assertEquals("王羲之", w.getStringExtra("CGER_NAME"));
    }
}
