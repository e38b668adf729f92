/*
 * Holds the server endpoint addresses as public static strings, each formed by appending an
 * endpoint name to a base URL. The base comes from the system property calligraphy.url, with a
 * built-in default. The installer address comes from calligraphy.apk.url in the same way. The
 * concatenations run once in the static initializer, in textual order, so reassigning URL later
 * does not change the endpoints already built.
 */
package com.brareto.calligraphy.utils;

public class UrlUtils {

    /**
     * The base must end with a slash, because names are appended directly; a base ending in
     * calligraphy/ plus checkVersion yields calligraphy/checkVersion.
     */
    public static String URL = System.getProperty("calligraphy.url", "https://www.app-server.example/calligraphy/");

    /**
     * The fields are not final, so any caller can repoint a single endpoint at runtime without
     * touching the others.
     */
    public static String sendSMSCode = URL + "sendSMSCode";
    public static String checkSms = URL + "checkSms";
    public static String isRegistered = URL + "isRegistered";
    public static String secretLogin = URL + "secretLogin";
    public static String codeLogin = URL + "codeLogin";
    public static String getcode = URL + "getcode";
    public static String wxLogin = URL + "wxLogin";
    public static String wbLogin = URL + "wbLogin";
    public static String bindPhone = URL + "bindPhone";
    public static String userRegister = URL + "userRegister";
    public static String updateUserPwd = URL + "updateUserPwd";

    public static String getSecretCode = URL + "getSecretCode";

    public static String recommendList = URL + "recommendList";
    public static String homeSearch = URL + "homeSearch";
    public static String downWorkSPic = URL + "downWorkSPic";
    public static String getWorkDetail = URL + "getWorkDetail";
    public static String dynastyList = URL + "dynastyList";
    public static String getWorksListByDy = URL + "getWorksListByDy";
    public static String calligrapherList = URL + "calligrapherList";
    public static String calligrapherDetail = URL + "calligrapherDetail";
    public static String getWorksList = URL + "getWorksList";
    public static String downWorkOPic = URL + "downWorkOPic";
    public static String getWorksPicList = URL + "getWorksPicList";
    public static String downCoverPic = URL + "downCoverPic";
    public static String getWorkTypes = URL + "getWorkTypes";
    public static String dicListSearch = URL + "dicListSearch";

    public static String downTextPic = URL + "downTextPic";
    public static String downSTextPic = URL + "downSTextPic";
    public static String cgerTextList = URL + "cgerTextList";
    public static String worksTextList = URL + "worksTextList";

    public static String getWorkComments = URL + "getWorkComments";
    public static String getDetailByCode = URL + "getDetailByCode";
    public static String getCollectionDetil = URL + "getCollectionDetil";
    public static String getSalesPromotions = URL + "getSalesPromotions";
    public static String getUserCollections = URL + "getUserCollections";
    public static String getDicCollections = URL + "getDicCollections";
    public static String isCollected = URL + "isCollected";
    public static String userCollect = URL + "userCollect";
    public static String userMultiCollect = URL + "userMultiCollect";
    public static String getCitysCode = URL + "getCitysCode";
    public static String isStoreScan = URL + "isStoreScan";
    public static String getDisscussContent = URL + "getDisscussContent";
    public static String newDiscuss = URL + "newDiscuss";

    public static String getTextByWork = URL + "getTextByWork";
    public static String getClickTop = URL + "getClickTop";
    public static String getVipClassGoods = URL + "getVipClassGoods";
    public static String updateUserInfo = URL + "updateUserInfo";
    public static String uploadHeadImg = URL + "uploadHeadImg";
    public static String updateUserPwdBySms = URL + "updateUserPwdBySms";
    public static String getWordByCoor = URL + "getWordByCoor";

    public static String switchFunc = URL + "switchFunc";
    public static String insReplay = URL + "insReplay";
    /**
     * UpdateApp posts its encrypted version-check request here.
     */
    public static String checkVersion = URL + "checkVersion";
    public static String getUserInfo = URL + "getUserInfo";
    /**
     * A fixed absolute address not built from URL, so setting calligraphy.url does not affect it.
     */
    public static String downloadAPK = "http://203.0.113.2/jycloud/downloadPackagePape.do";

    /**
     * Read from its own property, independent of URL; this is the address UpdateApp's downloader
     * fetches.
     */
    public static String downloadApk = System.getProperty("calligraphy.apk.url", "https://downloads.app-server.example/app/本心书法.apk");

}
