/*
 * Copies resultStatus and result out of the payment Map unchanged; a null map, or a missing key,
 * leaves the matching field null.
 */
package com.norvirel.app.norvirel.alipay;

import java.util.Map;

/**
 * Reads the Map that PayTask.payV2 returns.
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
