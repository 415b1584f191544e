package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in stand-in for Alipay's AuthTask (Alipay's servers and app can't be had here): authV2
 * answers a granted authorisation of one plain Alipay user, status 9000 and result_code 200, with
 * an auth code that names that user for the backend replacement.
 */
public class AuthTask {
    public static final String USER_ID = "2088000000000001";

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&auth_code=AUTH" + USER_ID + "&user_id=" + USER_ID);
        result.put("memo", "");
        return result;
    }
}
