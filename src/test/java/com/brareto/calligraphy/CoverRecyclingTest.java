/*
 * Checks that each list and grid adapter keeps late cover downloads off recycled rows, using one
 * scenario for all of them. Each test builds rows as key/value maps through item, works, chars,
 * typed and charAndWork. It then turns the adapter's bind step into a function from position and
 * old view to row, and passes it to the static recycles with the cover's view id and two
 * positions. That helper clears cached covers, waits on server replies through the inherited
 * waitForReplies, and compares the colour that shown reads after each bind.
 */
package com.brareto.calligraphy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brareto.calligraphy.adapter.CalligrapherAdapter;
import com.brareto.calligraphy.adapter.CalligrapherAdapter1;
import com.brareto.calligraphy.adapter.CollectAdapter;
import com.brareto.calligraphy.adapter.CollectDicAdapter;
import com.brareto.calligraphy.adapter.CollectDicItemAdapter;
import com.brareto.calligraphy.adapter.CollectionAdapter;
import com.brareto.calligraphy.adapter.DictionaryAdapter;
import com.brareto.calligraphy.adapter.DictionaryListAdapter;
import com.brareto.calligraphy.adapter.DictionaryRecyclerAdapter;
import com.brareto.calligraphy.adapter.HomeAdapter;
import com.brareto.calligraphy.adapter.HomeShuTieAdapter;
import com.brareto.calligraphy.adapter.ProducitonAdapter;
import com.brareto.calligraphy.adapter.SearchAdapter;
import com.brareto.calligraphy.adapter.SearchHotAdapter;
import com.brareto.calligraphy.adapter.SectionAdapter;
import com.brareto.calligraphy.adapter.SectionAdapter1;
import com.brareto.calligraphy.adapter.TopAdapter;
import com.brareto.calligraphy.adapter.VIPArrivalAdapter;
import com.brareto.calligraphy.utils.SdCardTool;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A list or grid row whose cover is still downloading is reused for another item: the row drops the cover
 * it showed, and the late download does not land on it. Covers of the stand-in are plain colours.
 */
public class CoverRecyclingTest extends ServerTestBase {

    /**
     * Robolectric builds and sets up a real Activity so adapters can inflate their layouts; JUnit
     * makes a new test instance per test method, so each test gets its own.
     */
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

    /** A row as the screens build it from a reply, from key and value pairs. */
    private static Map<String, String> item(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read in pairs, so an odd count throws at keyValues[i + 1]; a repeated key
        // keeps its last value, e.g. item("A", "1", "A", "2") gives {A=2}.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The colour the image view shows, 0 if it shows nothing. */
    private static int shown(ImageView v) {
        Drawable d = v.getDrawable();
        // Any drawable that is not a BitmapDrawable, or any view that is not VISIBLE, reads as
        // nothing.
        Bitmap b = v.getVisibility() == View.VISIBLE && d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        // Only the top-left pixel is read, enough for single-colour covers; a fully transparent
        // pixel also gives 0, the same as no image.
        return b == null ? 0 : b.getPixel(0, 0);
    }

    /**
     * With no cover on the device, binds position b to a new row and lets its cover arrive; binds a to that
     * row, which must drop b's cover; binds b again before a's cover arrives. Once every reply is in, the row
     * shows b's cover.
     */
    private static void recycles(BiFunction<Integer, View, View> bind, int imageId, int a, int b) throws Exception {
        // Drains replies still pending from earlier work so none of them lands in the middle of
        // this scenario.
        waitForReplies();
        // Without cached files the first bind of b has to fetch its cover through a reply, so a
        // download really is in flight.
        SdCardTool.deleteDir(SdCardTool.getPath() + "Cover");
        // A null old view makes the adapter create a fresh row, as on first display.
        View row = bind.apply(b, null);
        ImageView image = row.findViewById(imageId);
        waitForReplies();
        int cover = shown(image);
        // Zero means b's cover never arrived, which would make the later comparisons prove
        // nothing.
        assertNotEquals(0, cover);
        // The adapter must reuse the row it was given; otherwise it is not recycling at all.
        assertSame(row, bind.apply(a, row));
        // Checked before waiting, while a's cover is still downloading: the row must not still
        // show b's cover.
        assertNotEquals(cover, shown(image));
        // Rebinding b while a's request is pending; if a's late cover lands after this, the final
        // comparison fails.
        bind.apply(b, row);
        waitForReplies();
        assertEquals(cover, shown(image));
    }

    /**
     * The FrameLayout only serves as the parent that getView inflates against; a new one is made
     * per call of this overload.
     */
    private void recycles(BaseAdapter adapter, int imageId, int a, int b) throws Exception {
        FrameLayout parent = new FrameLayout(context);
        recycles((p, v) -> adapter.getView(p, v, parent), imageId, a, b);
    }

    /** Rows of two works of different colours, each with its id under every key a screen puts it. */
    private static List<Map<String, String>> works() {
        // Returns new maps on every call, so tests that add keys through typed or putAll never
        // affect one another.
        return new ArrayList<>(Arrays.asList(
                item("GOODS_CODE", "W01", "COVER", "W01", "WORKS_ID", "W01", "GOODS_NAME", "兰亭序", "WORKS_NAME", "兰亭序", "CGER_NAME", "王羲之"),
                item("GOODS_CODE", "W04", "COVER", "W04", "WORKS_ID", "W04", "GOODS_NAME", "多宝塔碑", "WORKS_NAME", "多宝塔碑", "CGER_NAME", "颜真卿")));
    }

    /** Rows of two dictionary characters of different colours. */
    private static List<Map<String, String>> chars() {
        return new ArrayList<>(Arrays.asList(
                item("GOODS_CODE", "W01_DD1", "COVER", "W01_DD1", "GOODS_NAME", "兰亭序", "TEXT", "永"),
                item("GOODS_CODE", "W04_DD1", "COVER", "W04_DD1", "GOODS_NAME", "多宝塔碑", "TEXT", "永")));
    }

    /** A character row (type "3", its cover encrypted) and a work row (type "1"), the type under key. */
    private static List<Map<String, String>> charAndWork(String key) {
        // Row 0 gets "3" and row 1 gets "1" under the given key.
        List<Map<String, String>> list = typed(chars(), key, "3", "1");
        // putAll overwrites row 1's GOODS_CODE, COVER and GOODS_NAME with W04's and adds WORKS_ID,
        // WORKS_NAME and CGER_NAME, while TEXT and the type value set just before stay.
        list.get(1).putAll(works().get(1));
        return list;
    }

    /** Puts values[i] under key in row i. */
    private static List<Map<String, String>> typed(List<Map<String, String>> list, String key, String... values) {
        // Rows past values.length are left untouched; more values than rows throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) {
            list.get(i).put(key, values[i]);
        }
        return list;
    }

    @Test
    public void calligrapherGridMoreTile() throws Exception {
        List<Map<String, String>> list = new ArrayList<>();
        // Six rows are built so that positions 0 and 5 are the first and last of them.
        for (String id : new String[]{"C11", "C01", "C02", "C03", "C04", "C05"}) {
            list.add(item("CGER_ID", id, "CGER_NAME", id));
        }
        recycles(new CalligrapherAdapter(context, list, 6, true, 0), R.id.iv_head, 0, 5);
    }

    @Test
    public void calligrapherList() throws Exception {
        List<Map<String, String>> list = Arrays.asList(item("CGER_ID", "C11", "CGER_NAME", "李斯"),
                item("CGER_ID", "C01", "CGER_NAME", "蔡邕"));
        recycles(new CalligrapherAdapter1(context, list), R.id.iv_head, 0, 1);
    }

    @Test
    public void favouriteWorks() throws Exception {
        // Both rows get GOOD_TYPE "1", so each is bound as a work.
        List<Map<String, String>> list = typed(works(), "GOOD_TYPE", "1", "1");
        recycles(new CollectAdapter(context, list, Arrays.asList(false, false), false), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void favouriteDictionaries() throws Exception {
        recycles(new CollectDicAdapter(context, chars(), Arrays.asList(false, false), false), R.id.iv_collect_dic, 0, 1);
    }

    @Test
    public void favouriteDictionaryItems() throws Exception {
        // Both rows get GOOD_TYPE "3", so both are bound as characters.
        List<Map<String, String>> list = typed(chars(), "GOOD_TYPE", "3", "3");
        recycles(new CollectDicItemAdapter(context, list, Arrays.asList(false, false), false), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void collections() throws Exception {
        List<Map<String, String>> list = Arrays.asList(item("GOOD_TYPE", "2", "GOODS_CODE", "K01", "GOODS_NAME", "晋唐宋行书名帖"),
                item("GOOD_TYPE", "2", "GOODS_CODE", "K02", "GOODS_NAME", "碑刻精选"));
        recycles(new CollectionAdapter(context, list), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void dictionaryGrid() throws Exception {
        recycles(new DictionaryAdapter(context, chars()), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void dictionaryList() throws Exception {
        recycles(new DictionaryListAdapter(context, chars()), R.id.iv_dictionary, 0, 1);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dictionaryStrip() throws Exception {
        // The raw cast lets the test call createViewHolder and bindViewHolder with a plain
        // ViewHolder, whatever holder type the adapter declares.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) new DictionaryRecyclerAdapter(context, chars());
        RecyclerView strip = new RecyclerView(context);
        strip.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The holder is created once and the lambda ignores the old view it is given, so every
        // bind reuses the same itemView and the assertSame in recycles holds.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(strip, 0);
        recycles((p, v) -> {
            adapter.bindViewHolder(holder, p);
            return holder.itemView;
        }, R.id.iv_dictionary, 0, 1);
    }

    @Test
    public void homeRows() throws Exception {
        // HomeAdapter reads the row type from RECOM_CONTENT_SCLASS_N, so position 0 is a character
        // and position 1 a work.
        recycles(new HomeAdapter(context, charAndWork("RECOM_CONTENT_SCLASS_N")), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void homeWorks() throws Exception {
        List<Map<String, String>> list = typed(works(), "RECOM_CONTENT_SCLASS_N", "1", "1");
        recycles(new HomeShuTieAdapter(context, list), R.id.iv_shutie_fm, 0, 1);
    }

    @Test
    public void calligrapherWorks() throws Exception {
        recycles(new ProducitonAdapter(context, works()), R.id.iv_production, 0, 1);
    }

    @Test
    public void searchResults() throws Exception {
        // Same mixed rows as the home test, but with the type under TYPE.
        recycles(new SearchAdapter(context, charAndWork("TYPE")), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void hotSearches() throws Exception {
        recycles(new SearchHotAdapter(context, charAndWork("RECOM_CONTENT_SCLASS_N"), "书帖"), R.id.iv_fengmian, 0, 1);
    }

    @Test
    public void sectionGrid() throws Exception {
        recycles(new SectionAdapter(context, typed(works(), "TYPE", "1", "1"), 2, 0), R.id.iv_section, 0, 1);
    }

    @Test
    public void sectionList() throws Exception {
        recycles(new SectionAdapter1(context, typed(works(), "TYPE", "1", "1")), R.id.iv_section, 0, 1);
    }

    @Test
    public void topList() throws Exception {
        List<Map<String, String>> list = typed(works(), "TYPE", "1", "1");
        // Adds CLICK_CNT on top of TYPE in the same rows, because typed changes the maps in place
        // and returns the same list.
        typed(list, "CLICK_CNT", "980", "760");
        recycles(new TopAdapter(context, list), R.id.iv_cover, 0, 1);
    }

    @Test
    public void vipArrivals() throws Exception {
        recycles(new VIPArrivalAdapter(context, typed(works(), "TYPE", "1", "1")), R.id.iv_fengmian, 0, 1);
    }
}
