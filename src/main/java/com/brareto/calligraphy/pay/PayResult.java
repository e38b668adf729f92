package com.brareto.calligraphy.pay;

import java.util.Map;

/**
 * The answer of an Alipay payment (PayTask.payV2): resultStatus ("9000" paid, "6001" cancelled,
 * anything else failed) and result (the signed result string).
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
