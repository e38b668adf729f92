/*
 * Stands in for the app's backend server: the content endpoints (recommendations, searches, dynasties,
 * calligraphers, works and their tiles, dictionary characters, collections, VIP zone, favourites and the
 * generated placeholder images). The data comes from stubs/server/content-data.json; favourites and click
 * counts are kept in memory while the server runs.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContentApi {

    private final Map<String, JSONObject> dynasties = new LinkedHashMap<>();
    private final Map<String, String> typeNames = new LinkedHashMap<>();
    private final Map<String, JSONObject> cgers = new LinkedHashMap<>();
    private final Map<String, JSONObject> works = new LinkedHashMap<>();
    private final Map<String, JSONObject> chars = new LinkedHashMap<>();
    private final Map<String, JSONObject> colls = new LinkedHashMap<>();
    private final JSONObject texts;
    private final JSONArray vipClasses;
    private final JSONObject recommend;
    /** userId -> (stored id -> {kind, store time}); kind "4" calligrapher, "1" work, "3" character, "2" collection. */
    private final Map<String, Map<String, String[]>> favourites = new HashMap<>();
    private final Map<String, Integer> clicks = new HashMap<>();
    private final BackendServer server;

    private ContentApi(BackendServer server, JSONObject data) {
        this.server = server;
        for (Object o : data.getJSONArray("dynasties")) {
            dynasties.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        for (Object o : data.getJSONArray("types")) {
            typeNames.put(((JSONObject) o).getString("id"), ((JSONObject) o).getString("name"));
        }
        for (Object o : data.getJSONArray("calligraphers")) {
            cgers.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        for (Object o : data.getJSONArray("works")) {
            JSONObject w = (JSONObject) o;
            works.put(w.getString("id"), w);
            clicks.put(w.getString("id"), w.getIntValue("clicks"));
            JSONArray list = w.getJSONArray("chars");
            for (int i = 0; i < list.size(); i++) {
                JSONObject ch = list.getJSONObject(i);
                ch.put("code", w.getString("id") + "_DD" + (i + 1));
                ch.put("work", w.getString("id"));
                chars.put(ch.getString("code"), ch);
            }
        }
        for (Object o : data.getJSONArray("collections")) {
            colls.put(((JSONObject) o).getString("id"), (JSONObject) o);
        }
        texts = data.getJSONObject("texts");
        vipClasses = data.getJSONArray("vipClasses");
        recommend = data.getJSONObject("recommend");
    }

    public static void register(BackendServer server) {
        final ContentApi api = new ContentApi(server, load());
        server.handle("recommendList", api::recommendList);
        server.handle("homeSearch", api::homeSearch);
        server.handle("highSearch", api::highSearch);
        server.handle("getWorkTypes", api::getWorkTypes);
        server.handle("getClickTop", api::getClickTop);
        server.handle("getVipClassGoods", api::getVipClassGoods);
        server.handle("dynastyList", api::dynastyList);
        server.handle("calligrapherList", api::calligrapherList);
        server.handle("calligrapherDetail", api::calligrapherDetail);
        server.handle("getWorksList", api::getWorksList);
        server.handle("getWorksListByDy", api::getWorksListByDy);
        server.handle("getWorkDetail", api::getWorkDetail);
        server.handle("getWorksPicList", api::getWorksPicList);
        server.handle("downWorkOPic", api::downWorkOPic);
        server.handle("File_IMG", api::downWorkOPic);
        server.handle("getWordByCoor", api::getWordByCoor);
        server.handle("getTextByWork", api::getTextByWork);
        server.handle("worksTextList", api::worksTextList);
        server.handle("cgerTextList", api::cgerTextList);
        server.handle("dicListSearch", api::dicListSearch);
        server.handle("getDetailByCode", api::getDetailByCode);
        server.handle("getCollectionDetil", api::getCollectionDetil);
        server.handle("getUserCollections", api::getUserCollections);
        server.handle("getDicCollections", api::getDicCollections);
        server.handle("isCollected", api::isCollected);
        server.handle("isStoreScan", api::isStoreScan);
        server.handle("userCollect", api::userCollect);
        server.handle("userMultiCollect", api::userMultiCollect);
        server.handle("downCoverPic", api::downCoverPic);
        server.handle("downWorkSPic", api::downWorkSPic);
        server.handle("downTextPic", c -> api.textPic(c, 480));
        server.handle("downSTextPic", c -> api.textPic(c, 160));
    }

    /** The data file: property calligraphy.content, else stubs/server/content-data.json from the working or project directory. */
    private static JSONObject load() {
        List<File> tries = new ArrayList<>();
        String prop = System.getProperty("calligraphy.content");
        if (prop != null && prop.length() > 0) {
            tries.add(new File(prop));
        }
        tries.add(new File("stubs/server/content-data.json"));
        try {
            File classes = new File(ContentApi.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            tries.add(new File(classes, "../../stubs/server/content-data.json"));
        } catch (Exception ignored) {
        }
        for (File f : tries) {
            if (f.isFile()) {
                try {
                    String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    return JSON.parseObject(text, Feature.OrderedField);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
        }
        throw new IllegalStateException("content-data.json not found, tried " + tries);
    }

    // ---------------------------------------------------------------- request helpers

    private static String s(Call c, String key) {
        String v = c.req == null ? null : c.req.getString(key);
        if (v == null && c.form != null) {
            v = c.form.get(key);
        }
        return v == null ? "" : v.trim();
    }

    private static boolean any(String v) {
        return v.length() == 0 || v.equalsIgnoreCase("ALL");
    }

    /** Ids sent as [{"key":id}], ["id"] or "id,id". */
    private static Set<String> ids(Call c, String field, String key) {
        Set<String> out = new HashSet<>();
        Object v = c.req == null ? null : c.req.get(field);
        if (v instanceof String && ((String) v).trim().startsWith("[")) {
            v = JSON.parse((String) v);
        }
        if (v instanceof JSONArray) {
            for (Object o : (JSONArray) v) {
                String id = o instanceof JSONObject ? ((JSONObject) o).getString(key) : String.valueOf(o);
                if (id != null && !any(id.trim())) {
                    out.add(id.trim());
                }
            }
        } else if (v != null) {
            for (String id : String.valueOf(v).split(",")) {
                if (!any(id.trim())) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    private static void list(Call c, JSONArray arr) {
        JSONObject o = new JSONObject(true);
        o.put("rspdesc", arr);
        c.ok(o);
    }

    /** A search with no hits answers a non-"0000" code, which the screens show as "no data". */
    private static void hits(Call c, JSONArray arr) {
        if (arr.isEmpty()) {
            c.fail("0001", "暂无数据");
        } else {
            list(c, arr);
        }
    }

    // ---------------------------------------------------------------- items as the app reads them

    private String dynastyName(JSONObject cger) {
        JSONObject d = dynasties.get(cger.getString("dynasty"));
        return d == null ? "" : d.getString("name");
    }

    private JSONObject cgerItem(JSONObject g) {
        JSONObject o = new JSONObject(true);
        String id = g.getString("id");
        o.put("CGER_ID", id);
        o.put("CGER_NAME", g.getString("name"));
        o.put("DYNASTY_CODE", g.getString("dynasty"));
        o.put("DYNASTY_NAME", dynastyName(g));
        o.put("GOODS_CODE", id);
        o.put("GOODS_NAME", g.getString("name"));
        o.put("COVER", id);
        o.put("CAMP_ID", id);
        o.put("NUM", String.valueOf(worksOf(id).size()));
        o.put("TYPE", "4");
        o.put("GOOD_TYPE", "4");
        o.put("TYPE_NAME", "书家");
        o.put("CONTENT_TYPE", "4");
        o.put("RECOM_CONTENT_BCLASS", "书家");
        o.put("RECOM_CONTENT_SCLASS", "书家");
        o.put("RECOM_CONTENT_SCLASS_N", "4");
        o.put("PAY_TYPE", "1");
        return o;
    }

    private List<JSONObject> worksOf(String cgerId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : works.values()) {
            if (w.getString("cger").equals(cgerId)) {
                out.add(w);
            }
        }
        return out;
    }

    private static int imgW(JSONObject w) {
        return w.getJSONArray("tile").getIntValue(0) * w.getJSONArray("grid").getIntValue(0);
    }

    private static int imgH(JSONObject w) {
        return w.getJSONArray("tile").getIntValue(1) * w.getJSONArray("grid").getIntValue(1);
    }

    private JSONObject workItem(JSONObject w) {
        JSONObject o = new JSONObject(true);
        String id = w.getString("id");
        JSONObject g = cgers.get(w.getString("cger"));
        o.put("GOODS_CODE", id);
        o.put("GOODS_NAME", w.getString("name"));
        o.put("WORKS_ID", id);
        o.put("WORKS_NAME", w.getString("name"));
        o.put("WHOLENAME", w.getString("whole"));
        o.put("CGER_ID", g.getString("id"));
        o.put("CGER_NAME", g.getString("name"));
        o.put("AUTHOR", g.getString("name"));
        o.put("DYNASTY_NAME", dynastyName(g));
        o.put("CGY_TYPE_ID", w.getString("type"));
        o.put("CGY_TYPE_NAME", typeNames.get(w.getString("type")));
        o.put("COVER", id);
        o.put("CAMP_ID", id);
        o.put("NUM", String.valueOf(w.getJSONArray("chars").size()));
        o.put("SIZE", imgW(w) + "," + imgH(w));
        o.put("PAY_TYPE", w.getString("pay"));
        o.put("TYPE", "1");
        o.put("GOOD_TYPE", "1");
        o.put("TYPE_NAME", "书帖");
        o.put("CONTENT_TYPE", "1");
        o.put("RECOM_CONTENT_BCLASS", "书帖");
        o.put("RECOM_CONTENT_SCLASS", "作品");
        o.put("RECOM_CONTENT_SCLASS_N", "1");
        o.put("COVER_MD5", "");
        o.put("THUMBNAIL_MD5", "");
        return o;
    }

    private static String textId(String text) {
        return "TX" + Integer.toHexString(text.codePointAt(0)).toUpperCase();
    }

    private JSONObject charItem(JSONObject ch) {
        JSONObject w = works.get(ch.getString("work"));
        JSONObject g = cgers.get(w.getString("cger"));
        JSONObject note = texts.getJSONObject(ch.getString("t"));
        JSONArray box = ch.getJSONArray("box");
        String code = ch.getString("code");
        JSONObject o = new JSONObject(true);
        o.put("GOODS_CODE", code);
        o.put("GOODS_NAME", w.getString("name"));
        o.put("WORKS_ID", w.getString("id"));
        o.put("WORKS_NAME", w.getString("name"));
        o.put("CGER_ID", g.getString("id"));
        o.put("CGER_NAME", g.getString("name"));
        o.put("DYNASTY_NAME", dynastyName(g));
        o.put("TEXT", ch.getString("t"));
        o.put("TEXT_ID", textId(ch.getString("t")));
        o.put("TEXT_CUT_ID", code);
        o.put("COVER", code);
        o.put("CAMP_ID", code);
        o.put("CGY_TYPE_ID", w.getString("type"));
        o.put("CGY_TYPE_NAME", typeNames.get(w.getString("type")));
        o.put("PHONETIC", note == null ? "" : note.getString("py"));
        o.put("WEXPLAIN", note == null ? "" : note.getString("explain"));
        o.put("EXPLAIN", note == null ? "" : note.getString("explain"));
        o.put("MINX_COORDINATE", String.valueOf(box.getIntValue(0) * 10000L / imgW(w)));
        o.put("MINY_COORDINATE", String.valueOf(box.getIntValue(1) * 10000L / imgH(w)));
        o.put("MAXX_COORDINATE", String.valueOf(box.getIntValue(2) * 10000L / imgW(w)));
        o.put("MAXY_COORDINATE", String.valueOf(box.getIntValue(3) * 10000L / imgH(w)));
        o.put("NUM", "1");
        o.put("PAY_TYPE", w.getString("pay"));
        o.put("TYPE", "3");
        o.put("GOOD_TYPE", "3");
        o.put("TYPE_NAME", "字典");
        o.put("CONTENT_TYPE", "3");
        o.put("COVER_TYPE", "3");
        o.put("RECOM_CONTENT_BCLASS", "字典");
        o.put("RECOM_CONTENT_SCLASS", "字典");
        o.put("RECOM_CONTENT_SCLASS_N", "3");
        o.put("COVER_MD5", "");
        o.put("THUMBNAIL_MD5", "");
        return o;
    }

    private JSONObject collItem(JSONObject k) {
        JSONObject o = new JSONObject(true);
        String id = k.getString("id");
        o.put("GOODS_CODE", id);
        o.put("GOODS_NAME", k.getString("name"));
        o.put("COMP_ID", id);
        o.put("CGER_ID", "");
        o.put("CGER_NAME", k.getString("cger"));
        o.put("NUM", String.valueOf(k.getJSONArray("works").size()));
        o.put("COVER", id);
        o.put("CAMP_ID", id);
        o.put("PAY_TYPE", k.getString("pay"));
        o.put("TYPE", "2");
        o.put("GOOD_TYPE", "2");
        o.put("TYPE_NAME", "合辑");
        o.put("CONTENT_TYPE", "2");
        o.put("RECOM_CONTENT_BCLASS", "合集");
        o.put("RECOM_CONTENT_SCLASS", "合集");
        o.put("RECOM_CONTENT_SCLASS_N", "2");
        o.put("INTEGRAL_EXCHANGE_TYPE", "0");
        o.put("INTEGRAL_EXCHANGE_RATIO", "0");
        o.put("DISCOUNT_RATIO", "1");
        o.put("USAGE_TERM", "");
        o.put("GOODS_KNIFE_PRICE", "0");
        o.put("GOODSRMB_PRICE", "0");
        o.put("GOODS_ORIGINAL_ID", "");
        o.put("STATUS_ID", "1");
        o.put("DEAL_TIME", "2018-01-01 00:00:00");
        o.put("FEE", "0");
        return o;
    }

    /** Any content item by id, as the item the app reads; null if unknown. */
    private JSONObject item(String id) {
        if (cgers.containsKey(id)) {
            return cgerItem(cgers.get(id));
        }
        if (works.containsKey(id)) {
            return workItem(works.get(id));
        }
        if (chars.containsKey(id)) {
            return charItem(chars.get(id));
        }
        if (colls.containsKey(id)) {
            return collItem(colls.get(id));
        }
        return null;
    }

    private JSONArray items(JSONArray ids) {
        JSONArray out = new JSONArray();
        for (Object id : ids) {
            JSONObject o = item(String.valueOf(id));
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /** Characters of the given script ("", "ALL" = all) that pass the extra test. */
    private JSONArray charsWhere(String cgyTypeId, java.util.function.Predicate<JSONObject> test) {
        JSONArray out = new JSONArray();
        for (JSONObject ch : chars.values()) {
            String type = works.get(ch.getString("work")).getString("type");
            if ((any(cgyTypeId) || type.equals(cgyTypeId)) && test.test(ch)) {
                out.add(charItem(ch));
            }
        }
        return out;
    }

    /** "书家" 4, "作品"/"书帖" 1, "字典" 3, "合集"/"合辑" 2. */
    private static String typeOfClass(String sclass) {
        switch (sclass) {
            case "书家": return "4";
            case "作品": case "书帖": return "1";
            case "字典": return "3";
            case "合集": case "合辑": return "2";
            default: return sclass;
        }
    }

    // ---------------------------------------------------------------- recommendations and searches

    private void recommendList(Call c) {
        String position = s(c, "position");
        String sclass = s(c, "sclass");
        switch (position) {
            case "首页顶部":
                list(c, items(recommend.getJSONArray("top")));
                return;
            case "首页底部": {
                JSONArray sections = new JSONArray();
                JSONObject bottom = recommend.getJSONObject("bottom");
                for (String title : bottom.keySet()) {
                    JSONObject sec = new JSONObject(true);
                    sec.put("title", title);
                    sec.put("sClassArr", items(bottom.getJSONArray(title)));
                    sections.add(sec);
                }
                list(c, sections);
                return;
            }
            case "搜索": {
                String type = typeOfClass(sclass);
                if (type.equals("3")) {
                    JSONArray all = charsWhere(s(c, "cgyTypeId"), ch -> true);
                    hits(c, new JSONArray(all.subList(0, Math.min(12, all.size()))));
                } else {
                    JSONArray ids = recommend.getJSONObject("hot").getJSONArray(type);
                    hits(c, ids == null ? new JSONArray() : items(ids));
                }
                return;
            }
            case "字典":
                hits(c, charsWhere(sclass, ch -> true));
                return;
            default:
                c.fail("0001", "未知的推荐位置");
        }
    }

    private void homeSearch(Call c) {
        final String words = s(c, "words");
        JSONArray out = new JSONArray();
        switch (s(c, "type")) {
            case "4":
                for (JSONObject g : cgers.values()) {
                    if (g.getString("name").contains(words) || dynastyName(g).equals(words)) {
                        out.add(cgerItem(g));
                    }
                }
                break;
            case "1":
                for (JSONObject w : works.values()) {
                    if (w.getString("name").contains(words) || cgers.get(w.getString("cger")).getString("name").contains(words)) {
                        out.add(workItem(w));
                    }
                }
                break;
            case "3":
                out = charsWhere(s(c, "cgyTypeId"), ch -> words.length() > 0 && words.contains(ch.getString("t")));
                break;
            case "2":
                for (JSONObject k : colls.values()) {
                    boolean hit = k.getString("name").contains(words);
                    for (Object w : k.getJSONArray("works")) {
                        hit |= works.get(String.valueOf(w)).getString("name").contains(words);
                    }
                    if (hit) {
                        out.add(collItem(k));
                    }
                }
                break;
            default:
                c.fail("0001", "未知的搜索类型");
                return;
        }
        hits(c, out);
    }

    /** The other version's advanced search: type "12" works, "32" characters; paged; "9999" past the end. */
    private void highSearch(Call c) {
        final String words = s(c, "words");
        final Set<String> dynastyIds = ids(c, "dynastyIds", "dynastyId");
        final Set<String> typeIds = ids(c, "cgyTypeIds", "cgyTypeId");
        final String cgerId = s(c, "cgerId");
        final String workId = s(c, "workId");
        JSONArray found = new JSONArray();
        boolean wantChars = s(c, "type").equals("32");
        for (JSONObject w : works.values()) {
            JSONObject g = cgers.get(w.getString("cger"));
            if ((!dynastyIds.isEmpty() && !dynastyIds.contains(g.getString("dynasty")))
                    || (!typeIds.isEmpty() && !typeIds.contains(w.getString("type")))
                    || (!any(cgerId) && !cgerId.equals(g.getString("id")))
                    || (!any(workId) && !workId.equals(w.getString("id")))) {
                continue;
            }
            if (!wantChars) {
                if (w.getString("name").contains(words) || g.getString("name").contains(words)) {
                    found.add(workItem(w));
                }
                continue;
            }
            for (Object o : w.getJSONArray("chars")) {
                JSONObject ch = (JSONObject) o;
                if (words.length() == 0 || words.contains(ch.getString("t"))) {
                    found.add(charItem(ch));
                }
            }
        }
        int total = parse(s(c, "total"), 20);
        int page = parse(s(c, "page"), 1);
        int from = (page - 1) * total;
        if (total <= 0 || from < 0 || from >= found.size()) {
            c.fail("9999", "数据已经到底");
            return;
        }
        list(c, new JSONArray(found.subList(from, Math.min(found.size(), from + total))));
    }

    private static int parse(String v, int dflt) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private void getWorkTypes(Call c) {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : typeNames.entrySet()) {
            JSONObject o = new JSONObject(true);
            o.put("CGY_TYPE_ID", e.getKey());
            o.put("CGY_TYPE_NAME", e.getValue());
            out.add(o);
        }
        list(c, out);
    }

    private void getClickTop(Call c) {
        List<JSONObject> sorted;
        synchronized (clicks) {
            sorted = new ArrayList<>(works.values());
            sorted.sort((a, b) -> clicks.get(b.getString("id")) - clicks.get(a.getString("id")));
        }
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        JSONArray out = new JSONArray();
        for (JSONObject w : sorted.subList(0, Math.min(10, sorted.size()))) {
            JSONObject o = workItem(w);
            synchronized (clicks) {
                o.put("CLICK_CNT", String.valueOf(clicks.get(w.getString("id"))));
            }
            o.put("TIME_TYPE", "月");
            o.put("STATIS_DATE", month);
            out.add(o);
        }
        list(c, out);
    }

    private void getVipClassGoods(Call c) {
        JSONArray out = new JSONArray();
        for (Object o : vipClasses) {
            JSONObject v = (JSONObject) o;
            JSONObject cls = new JSONObject(true);
            cls.put("CLASS_ID", v.getString("id"));
            cls.put("CLASS_NAME", v.getString("name"));
            JSONArray data = items(v.getJSONArray("works"));
            for (Object d : data) {
                ((JSONObject) d).put("CLASS_ID", v.getString("id"));
                ((JSONObject) d).put("CLASS_NAME", v.getString("name"));
                ((JSONObject) d).put("COVER_TYPE", "1");
            }
            cls.put("DATA", data);
            out.add(cls);
        }
        list(c, out);
    }

    // ---------------------------------------------------------------- dynasties, calligraphers, works

    private void dynastyList(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject d : dynasties.values()) {
            JSONObject o = new JSONObject(true);
            o.put("DYNASTY_CODE", d.getString("id"));
            o.put("DYNASTY_NAME", d.getString("name"));
            o.put("START_STOP_TIME", d.getString("time"));
            out.add(o);
        }
        list(c, out);
    }

    private void calligrapherList(Call c) {
        String dynastyId = s(c, "dynastyId");
        JSONArray out = new JSONArray();
        for (JSONObject g : cgers.values()) {
            if (any(dynastyId) || g.getString("dynasty").equals(dynastyId)) {
                out.add(cgerItem(g));
            }
        }
        list(c, out);
    }

    private void calligrapherDetail(Call c) {
        JSONObject g = cgers.get(s(c, "cgerId"));
        if (g == null) {
            c.fail("0001", "没有找到该书家");
            return;
        }
        JSONObject o = new JSONObject(true);
        o.put("CGER_ID", g.getString("id"));
        o.put("CGER_NAME", g.getString("name"));
        o.put("GENDER", g.getString("gender"));
        o.put("NATION_NAME", "汉族");
        o.put("DYNASTY_NAME", dynastyName(g));
        o.put("START_STOP_TIME", g.getString("born") + "-" + g.getString("death"));
        o.put("BORN_TIME", g.getString("born"));
        o.put("DEATH_TIME", g.getString("death"));
        o.put("SEC_NAME", g.getString("secName"));
        o.put("NICK_NAME", g.getString("nickName"));
        o.put("DESCENT", "");
        o.put("BIRTH_PLACE", g.getString("place"));
        o.put("ALIAS", g.getString("alias"));
        o.put("IMPT_DEEDS", g.getString("life").split("\n")[0]);
        o.put("ACHIEVEMENT", g.getString("achievement"));
        o.put("LIFE", g.getString("life"));
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", o);
        c.ok(body);
    }

    private void getWorksList(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject w : worksOf(s(c, "cgerId"))) {
            out.add(workItem(w));
        }
        list(c, out);
    }

    private void getWorksListByDy(Call c) {
        String dynastyId = s(c, "dynastyId");
        JSONArray out = new JSONArray();
        for (JSONObject w : works.values()) {
            if (any(dynastyId) || cgers.get(w.getString("cger")).getString("dynasty").equals(dynastyId)) {
                out.add(workItem(w));
            }
        }
        list(c, out);
    }

    private JSONObject workOf(Call c) {
        for (String key : new String[]{"workId", "worksId", "work_id", "goods_code", "WORKS_ID"}) {
            if (s(c, key).length() > 0) {
                return works.get(s(c, key));
            }
        }
        return null;
    }

    private void getWorkDetail(Call c) {
        JSONObject w = workOf(c);
        if (w == null) {
            c.fail("0001", "没有找到该书帖");
            return;
        }
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", workItem(w));
        c.ok(body);
    }

    /**
     * The work's tile set. picList entries are "File_IMG/<workId>/<row>_<col>.png" in row-major order (the
     * app keys its download list by the third part); linePics is the row count for cutType "X", else the
     * column count; SIZE (top level) is "tileWidth,tileHeight".
     */
    private void getWorksPicList(Call c) {
        JSONObject w = workOf(c);
        if (w == null) {
            c.fail("0001", "没有找到该书帖");
            return;
        }
        synchronized (clicks) {
            clicks.put(w.getString("id"), clicks.get(w.getString("id")) + 1);
        }
        int cols = w.getJSONArray("grid").getIntValue(0);
        int rows = w.getJSONArray("grid").getIntValue(1);
        JSONArray pics = new JSONArray();
        for (int r = 0; r < rows; r++) {
            for (int col = 0; col < cols; col++) {
                pics.add("File_IMG/" + w.getString("id") + "/" + r + "_" + col + ".png");
            }
        }
        String size = w.getJSONArray("tile").getIntValue(0) + "," + w.getJSONArray("tile").getIntValue(1);
        boolean x = w.getString("cut").equals("X");
        JSONObject desc = new JSONObject(true);
        desc.put("picList", pics);
        desc.put("linePics", String.valueOf(x ? rows : cols));
        desc.put("cutType", w.getString("cut"));
        desc.put("columns", cols);
        desc.put("rows", rows);
        desc.put("SIZE", size);
        desc.put("imgSize", imgW(w) + "," + imgH(w));
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", desc);
        body.put("SIZE", size);
        c.ok(body);
    }

    /**
     * One tile, plain PNG: json {worksId|workId, picName} where picName is a picList entry or its last part
     * "<row>_<col>.png"; also a GET of URL + the picList entry itself (path .../File_IMG/<workId>/<row>_<col>.png).
     */
    private void downWorkOPic(Call c) {
        String pic = s(c, "picName");
        if (pic.length() == 0) {
            pic = s(c, "picPath");
        }
        if (pic.length() == 0 && c.path != null) {
            pic = c.path;
        }
        String[] parts = pic.split("/");
        JSONObject w = workOf(c);
        if (w == null && parts.length >= 3) {
            w = works.get(parts[parts.length - 2]);
        }
        String name = parts[parts.length - 1].replaceAll("\\..*$", "");
        String[] rc = name.split("_");
        if (w == null || rc.length != 2) {
            c.notFound();
            return;
        }
        int r = parse(rc[0], -1);
        int col = parse(rc[1], -1);
        if (r < 0 || col < 0 || r >= w.getJSONArray("grid").getIntValue(1) || col >= w.getJSONArray("grid").getIntValue(0)) {
            c.notFound();
            return;
        }
        JSONArray tile = w.getJSONArray("tile");
        // Each tile here is a flat square in the work's colour from the data file, whatever its
        // row and column, so no tile shows any part of the work the way a real tile would.
        c.bytes(BackendServer.png(tile.getIntValue(0), tile.getIntValue(1), rgb(w)), "image/png");
    }

    /** The character whose box holds the point (coorx, coory in 1/10000 of the work image). */
    private void getWordByCoor(Call c) {
        JSONObject w = workOf(c);
        if (w == null) {
            c.fail("0001", "没有找到该书帖");
            return;
        }
        double x, y;
        try {
            x = Double.parseDouble(s(c, "coorx")) * imgW(w) / 10000;
            y = Double.parseDouble(s(c, "coory")) * imgH(w) / 10000;
        } catch (NumberFormatException e) {
            c.fail("0001", "坐标有误");
            return;
        }
        for (Object o : w.getJSONArray("chars")) {
            JSONArray box = ((JSONObject) o).getJSONArray("box");
            if (x >= box.getIntValue(0) && x <= box.getIntValue(2) && y >= box.getIntValue(1) && y <= box.getIntValue(3)) {
                JSONArray out = new JSONArray();
                out.add(charItem((JSONObject) o));
                list(c, out);
                return;
            }
        }
        c.fail("0001", "此处没有识别到文字");
    }

    private void getTextByWork(Call c) {
        JSONObject w = workOf(c);
        if (w == null) {
            c.fail("0001", "没有找到该书帖");
            return;
        }
        final String id = w.getString("id");
        JSONArray out = charsWhere("", ch -> ch.getString("work").equals(id));
        int total = parse(s(c, "total"), out.size());
        list(c, new JSONArray(out.subList(0, Math.max(0, Math.min(total, out.size())))));
    }

    /** Characters of one text (TEXT_ID), or of one work when textId is a work id, in a script. */
    private void worksTextList(Call c) {
        final String textId = s(c, "textId");
        list(c, charsWhere(s(c, "cgyTypeId"), ch -> textId(ch.getString("t")).equals(textId)
                || ch.getString("work").equals(textId) || ch.getString("code").equals(textId)));
    }

    private void cgerTextList(Call c) {
        final String cgerId = s(c, "cgerId");
        list(c, charsWhere(s(c, "cgyTypeId"), ch -> works.get(ch.getString("work")).getString("cger").equals(cgerId)));
    }

    private void dicListSearch(Call c) {
        final String words = s(c, "words");
        hits(c, charsWhere(s(c, "cgyTypeId"), ch -> words.length() == 0 || words.contains(ch.getString("t"))));
    }

    // ---------------------------------------------------------------- collections (合辑)

    private void getDetailByCode(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject k : colls.values()) {
            out.add(collItem(k));
        }
        list(c, out);
    }

    private void getCollectionDetil(Call c) {
        String id = s(c, "COMP_ID");
        if (id.length() == 0) {
            id = s(c, "GOODS_CODE");
        }
        JSONObject k = colls.get(id);
        if (k == null) {
            c.fail("0001", "没有找到该合辑");
            return;
        }
        JSONObject head = collItem(k);
        head.put("COMP_DESC", k.getString("desc"));
        JSONArray first = new JSONArray();
        first.add(head);
        JSONArray list = new JSONArray();
        JSONArray ids = k.getJSONArray("works");
        for (int i = 0; i < ids.size(); i++) {
            JSONObject o = workItem(works.get(ids.getString(i)));
            o.put("COMP_ID", k.getString("id"));
            o.put("SHOW_ORDER", String.valueOf(i + 1));
            o.put("DEAL_TIME", "2018-01-01 00:00:00");
            list.add(o);
        }
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", first);
        body.put("rspdesc2", list);
        c.ok(body);
    }

    // ---------------------------------------------------------------- favourites, per userId in memory

    private static String kindOf(String collectType) {
        return collectType.equals("5") ? "3" : collectType;
    }

    private boolean exists(String kind, String id) {
        switch (kind) {
            case "4": return cgers.containsKey(id);
            case "1": return works.containsKey(id);
            case "3": return chars.containsKey(id);
            case "2": return colls.containsKey(id);
            default: return false;
        }
    }

    private synchronized boolean isFavourite(String userId, String id) {
        Map<String, String[]> m = favourites.get(userId);
        return userId.length() > 0 && m != null && m.containsKey(id);
    }

    private synchronized Map<String, String[]> favouritesOf(String userId) {
        return new LinkedHashMap<>(favourites.getOrDefault(userId, new LinkedHashMap<String, String[]>()));
    }

    private void isCollected(Call c) {
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", isFavourite(s(c, "userId"), s(c, "collectId")) ? "1" : "0");
        c.ok(body);
    }

    /**
     * View and favourite state: rspscan "1" = may view (a work, character or collection of pay type "2" only by a
     * VIP user), rspcoll "1" = in the user's favourites.
     */
    private void isStoreScan(Call c) {
        String id = s(c, "collectId"), userId = s(c, "userId");
        JSONObject item = item(id);
        boolean vipOnly = item != null && "2".equals(item.getString("PAY_TYPE"));
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", "查询成功");
        body.put("rspscan", !vipOnly || server.vipUser.test(userId) ? "1" : "0");
        body.put("rspcoll", isFavourite(userId, id) ? "1" : "0");
        c.ok(body);
    }

    /** Adds or removes one favourite: op/operation "1" adds, "0"/"2" removes; without it the state toggles. */
    private void userCollect(Call c) {
        String userId = s(c, "userId");
        String id = s(c, "storeId");
        String kind = kindOf(s(c, "collectType"));
        if (userId.length() == 0) {
            c.fail("0001", "请先登录");
            return;
        }
        if (!exists(kind, id)) {
            c.fail("0001", "收藏的内容不存在");
            return;
        }
        String op = s(c, "op").length() > 0 ? s(c, "op") : s(c, "operation");
        boolean added;
        synchronized (this) {
            Map<String, String[]> m = favourites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
            added = op.equals("1") || (!op.equals("0") && !op.equals("2") && !m.containsKey(id));
            if (added) {
                m.put(id, new String[]{kind, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())});
            } else {
                m.remove(id);
            }
        }
        server.log("favourite " + (added ? "added" : "removed") + " for " + userId + ": " + id);
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", added ? "收藏成功" : "取消收藏成功");
        body.put("rspcoll", added ? "1" : "0");
        c.ok(body);
    }

    /** Removes several favourites: storeIds of collectType; "5" = every character of the given TEXT_IDs. */
    private void userMultiCollect(Call c) {
        String userId = s(c, "userId");
        String type = s(c, "collectType");
        Set<String> ids = ids(c, "storeIds", "storeId");
        if (userId.length() == 0) {
            c.fail("0001", "请先登录");
            return;
        }
        int removed = 0;
        synchronized (this) {
            Map<String, String[]> m = favourites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
            for (String id : new ArrayList<>(m.keySet())) {
                boolean hit = type.equals("5")
                        ? m.get(id)[0].equals("3") && ids.contains(textId(chars.get(id).getString("t")))
                        : m.get(id)[0].equals(type) && ids.contains(id);
                if (hit) {
                    m.remove(id);
                    removed++;
                }
            }
        }
        server.log("favourites removed for " + userId + ": " + removed);
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", "删除成功");
        c.ok(body);
    }

    /** The user's favourites, one array per kind: data4, data1, data3 (grouped by TEXT_ID), data2. */
    private void getUserCollections(Call c) {
        Map<String, String[]> m = favouritesOf(s(c, "userId"));
        JSONArray d4 = new JSONArray(), d1 = new JSONArray(), d2 = new JSONArray(), d3 = new JSONArray();
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : m.entrySet()) {
            JSONObject o = item(e.getKey());
            o.put("STORE_TIME", e.getValue()[1]);
            switch (e.getValue()[0]) {
                case "4": d4.add(o); break;
                case "1": d1.add(o); break;
                case "2": d2.add(o); break;
                default: {
                    JSONObject g = groups.get(o.getString("TEXT_ID"));
                    if (g == null) {
                        o.put("COLLECT_NUM", "1");
                        groups.put(o.getString("TEXT_ID"), o);
                        d3.add(o);
                    } else {
                        g.put("COLLECT_NUM", String.valueOf(g.getIntValue("COLLECT_NUM") + 1));
                    }
                }
            }
        }
        JSONObject body = new JSONObject(true);
        body.put("rspdesc", "查询成功");
        body.put("data4", d4);
        body.put("data1", d1);
        body.put("data3", d3);
        body.put("data2", d2);
        c.ok(body);
    }

    /** The user's favourite characters of one text (TEXT_ID) in a script ("ALL" = all). */
    private void getDicCollections(Call c) {
        final Map<String, String[]> m = favouritesOf(s(c, "userId"));
        final String textId = s(c, "textId");
        list(c, charsWhere(s(c, "cgyTypeId"), ch -> m.containsKey(ch.getString("code"))
                && (any(textId) || textId(ch.getString("t")).equals(textId))));
    }

    // ---------------------------------------------------------------- generated images

    private static int rgb(JSONObject o) {
        return Integer.parseInt(o.getString("color").substring(1), 16);
    }

    /** Covers and heads: plain PNG in the item's colour (a character takes its work's colour, darkened). */
    private void downCoverPic(Call c) {
        String id = s(c, "goodsId");
        if (cgers.containsKey(id)) {
            c.bytes(BackendServer.png(200, 200, rgb(cgers.get(id))), "image/png");
        } else if (works.containsKey(id)) {
            c.bytes(BackendServer.png(300, 400, rgb(works.get(id))), "image/png");
        } else if (colls.containsKey(id)) {
            c.bytes(BackendServer.png(300, 400, rgb(colls.get(id))), "image/png");
        } else if (chars.containsKey(id)) {
            c.bytes(BackendServer.png(200, 200, charRgb(chars.get(id))), "image/png");
        } else {
            c.notFound();
        }
    }

    /** The whole work at a quarter of its size, plain PNG; a promotion (type "5") gets a grey banner. */
    private void downWorkSPic(Call c) {
        JSONObject w = works.get(s(c, "worksId"));
        if (w != null) {
            // The reduced work image is also one flat colour, at a quarter of the full width and
            // height: for example, a 2400 by 3200 work gives a 600 by 800 image, with no
            // calligraphy on it.
            c.bytes(BackendServer.png(imgW(w) / 4, imgH(w) / 4, rgb(w)), "image/png");
        } else if (s(c, "type").equals("5")) {
            c.bytes(BackendServer.png(640, 240, 0xC8C8C8), "image/png");
        } else {
            c.notFound();
        }
    }

    private int charRgb(JSONObject ch) {
        int v = rgb(works.get(ch.getString("work")));
        return ((v >> 17 & 0x7F) << 16) | ((v >> 9 & 0x7F) << 8) | (v >> 1 & 0x7F);
    }

    /** A character image by picName (its COVER), FileDes-encrypted as the app decrypts it. */
    private void textPic(Call c, int size) {
        JSONObject ch = chars.get(s(c, "picName"));
        if (ch == null) {
            ch = chars.get(s(c, "worksId"));
        }
        if (ch == null) {
            c.notFound();
            return;
        }
        // Only the encryption follows what the app expects; the picture under it is a flat square
        // in the darkened work colour, not an image of the character as the real backend would
        // send.
        c.bytes(Crypto.encryptFile(BackendServer.png(size, size, charRgb(ch))), "application/octet-stream");
    }
}
