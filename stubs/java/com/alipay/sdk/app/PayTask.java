package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in for Alipay's PayTask (Alipay's servers and app can't be had here). payV2 answers
 * unpaid, the user-cancelled status 6001, unless a test's own call of answerPaid(true) has set a
 * paid answer; a paid answer (9000) carries the order's biz_content, so the backend can find the
 * order it was for.
 */
public class PayTask {
    private static boolean paid = false;

    public PayTask(Activity activity) {
    }

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (paid) {
            String order = Uri.parse("?" + orderInfo).getQueryParameter("biz_content");
            result.put("resultStatus", "9000");
            result.put("result", "{\"alipay_trade_app_pay_response\":" + order + "}");
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
