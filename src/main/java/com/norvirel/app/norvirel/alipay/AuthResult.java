/*
 * Picks three keys out of the result string. Each &-separated pair is split at its first '=', so a
 * value may itself contain '='. Pairs without '=' and unknown keys are skipped, and a repeated key
 * keeps its last value. A null map or a missing result leaves the fields null. For
 * result_code="200"&user_id="u1" with removeBrackets, resultCode is 200 and userId is u1.
 */
package com.norvirel.app.norvirel.alipay;

import java.util.Map;

/**
 * Reads the Map that AuthTask.authV2 returns, and result_code, auth_code and user_id out of its
 * "&"-joined result string. removeBrackets strips the quotes around those values.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;
    private String userId;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = pair.substring(eq + 1);
            // The length check keeps a lone quote character as it is instead of cutting it to an
            // empty value.
            if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            switch (pair.substring(0, eq)) {
                case "result_code": resultCode = value; break;
                case "auth_code": authCode = value; break;
                case "user_id": userId = value; break;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getUserId() {
        return userId;
    }
}
