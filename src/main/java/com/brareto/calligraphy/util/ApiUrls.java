/*
 * Holds full server endpoint addresses, one constant per call, each made by appending a path name
 * to UrlUtils.URL. The calls cover search, user info, VIP packages, orders, two prepay and
 * order-status pairs, points, tasks, sign-in, feedback, feature intro and invite.
 */
package com.brareto.calligraphy.util;

import com.brareto.calligraphy.utils.UrlUtils;

/**
 * Endpoints of the other version's screens that {@link UrlUtils} has no name for; the calls that
 * UrlUtils already has are made through UrlUtils.
 */
public class ApiUrls {

    /**
     * No separator is inserted, so any "/" between the base and the name has to come from
     * UrlUtils.URL.
     */
    public static final String SEARCH_WORKS = UrlUtils.URL + "highSearch";
    public static final String USER_INFO = UrlUtils.URL + "getVipUserInfo";
    public static final String VIP_PACKAGE_LIST = UrlUtils.URL + "getVipPackages";
    public static final String CREATE_ORDER = UrlUtils.URL + "createOrder";
    public static final String QUERY_ORDER = UrlUtils.URL + "queryOrder";
    /**
     * ALIPAY_* and WXPAY_* come in pairs: a prepay call and a matching order-status call for each
     * payment channel.
     */
    public static final String ALIPAY_PREPAY = UrlUtils.URL + "aliPrepay";
    public static final String WXPAY_PREPAY = UrlUtils.URL + "wxPrepay";
    public static final String ALIPAY_ORDER_STATUS = UrlUtils.URL + "aliOrderStatus";
    public static final String WXPAY_ORDER_STATUS = UrlUtils.URL + "wxOrderStatus";
    public static final String HANDLE_ORDER = UrlUtils.URL + "handleOrder";
    public static final String QUERY_ORDER_STATUS = UrlUtils.URL + "queryOrderStatus";
    public static final String QUERY_PAY_RESULT = UrlUtils.URL + "queryPayResult";
    public static final String INTEGRAL_URL = UrlUtils.URL + "getIntegral";
    public static final String TASK_LIST_URL = UrlUtils.URL + "getTaskList";
    public static final String SIGN_IN_URL = UrlUtils.URL + "signIn";
    public static final String FEEDBACK_RESULT = UrlUtils.URL + "getFeedbackResult";
    public static final String FUNCTION_INTRO = UrlUtils.URL + "functionIntro";
    /**
     * This is the only value ending with "/", so callers append a further path segment to it.
     */
    public static final String INVITE_URL = UrlUtils.URL + "invite/";
}
