// Local stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the SDK is not served by any
// registry). Payments are not rebuilt: payV2 never pays and answers like a payment the user did not
// make. Only the members the app calls.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /**
     * The resultStatus payV2 answers: "6001" (not paid). Only tests set this, e.g. to "9000" to
     * follow the app's paid path; the app never writes it.
     */
    public static volatile String answer = "6001";

    public PayTask(Activity activity) {
    }

    /** Answers at once, on the calling thread, with keys resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = answer;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}" : "");
        result.put("memo", "9000".equals(status) ? "" : "支付未完成：本机无支付宝服务 (payment not made)");
        return result;
    }
}
