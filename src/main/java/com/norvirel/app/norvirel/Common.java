/*
 * Holds app-wide static helpers: a login check based on the username and token keys in
 * XSystem.data, one shared request path to the server API, a dialog helper, and the Alipay pay and
 * auth-login flows. Every request goes through api, which adds the login headers and posts to
 * API_URL plus the path. Only replies with code 200 reach the caller, as a parsed JSONObject;
 * every other outcome shows a dialog first. The Alipay SDK calls run on new threads and post their
 * results to the static handler, which finishes the flow. lastContext is shared state: api, dialog
 * and both Alipay starters overwrite it, and the handler treats it as the activity to close.
 */
package com.norvirel.app.norvirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.norvirel.app.norvirel.alipay.AuthResult;
import com.norvirel.app.norvirel.alipay.PayResult;
import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.longsh.optionframelibrary.OptionMaterialDialog;
import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Neter;
import com.solveza.android.xframe.XSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {

    /**
     * These values are used as Message.what codes for handler and as request codes for activity
     * results; handler acts only on RESULT_ALI_AUTH and RESULT_ALI_PAY, and RESULT_PAY_INFO just
     * breaks.
     */
    public final static int RESULT_PAY_INFO = 1;
    public final static int RESULT_ALI_AUTH = 2;
    public final static int RESULT_WX_AUTH = 3;
    public final static int RESULT_ALI_PAY = 4;
    public final static int RESULT_WX_PAY = 5;
    public final static int RESULT_LOGIN = 6;
    public final static int RESULT_VERIFY = 7;
    public final static int RESULT_GET_PREMISSION = 8;
    public final static int ALBUM_REQUEST_CODE = 9;
    public final static int CAMERA_REQUEST_CODE = 10;
    public final static int CROP_REQUEST_CODE = 11;
    public final static int RESULT_UP_VIP = 12;
    public final static int RESULT_CAMERA = 13;
    public final static int RESULT_USER_INFO = 14;

    /**
     * 判断是否登陆
     */
    public static boolean isLogined() {
        // Both keys must be non-null. A successful SMS or Alipay login writes them together, and
        // logout clears them together.
        return XSystem.data.get("login.username") != null && XSystem.data.get("login.token") != null;
    }

    /**
     * 退出登录
     */
    public static void logout() {
        // Both keys are set to null, which isLogined and the header check in api test for.
        XSystem.data.put("login.username", null);
        XSystem.data.put("login.token", null);
    }

    /**
     * Holds the most recent context passed to api, dialog, alipayPay or alipayLogin. It must be an
     * Activity when an Alipay result reaches handler, since handler casts it to close that screen.
     */
    public static Context lastContext = null;

    /**
     * Sends level v to /api/app/alipayOrder and passes the returned data string to PayTask.payV2.
     * payV2 returns its result map only when the payment ends, so it runs on a new thread, and the
     * map goes to handler as RESULT_ALI_PAY.
     */
    public static void alipayPay(Activity activity, String v) {
        final Activity self = activity;
        Common.lastContext = activity;
        HashMap<String, Object> data = new HashMap<>();
        data.put("level", v);
        Common.api(self, "/api/app/alipayOrder", data, new CallBack.Net() {
            @Override
            public void onSuccess(Object o) {
                XSystem.print(o);
                try {
                    // api passes a JSONObject here, and String.valueOf turns it back into text so
                    // it can be parsed again.
                    JSONObject result = new JSONObject(String.valueOf(o));
                    final String orderInfo = result.getString("data");
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(self);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Message msg = new Message();
                            msg.what = Common.RESULT_ALI_PAY;
                            msg.obj = result;
                            Common.handler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    XSystem.print(e);
                }
            }

            // Every error path in api shows a dialog before calling onError, so nothing more is
            // done here.
            @Override
            public void onError(Object o) {

            }
        });
    }

    /**
     * First checks that some installed app can open an alipays: URI. It then fetches the auth
     * string from /api/app/alipayauth and runs AuthTask.authV2 on a new thread, posting the result
     * map to handler as RESULT_ALI_AUTH.
     */
    public static void alipayLogin(Activity activity) {
        Common.lastContext = activity;
        XSystem.print("支付宝登录");
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(activity.getPackageManager());
        // If no activity resolves the URI, only a dialog shows and no request is sent.
        if (componentName == null) {
            Common.dialog(activity, "登陆失败", "请先安装支付宝", null);
            return;
        }
        Common.api(activity, "/api/app/alipayauth", null, new CallBack.Net() {
            @Override
            public void onSuccess(Object o) {
                try {
                    JSONObject result = (JSONObject) o;
                    final String authInfo = result.getString("data");
                    Runnable authRunnable = new Runnable() {
                        @Override
                        public void run() {
                            AuthTask authTask = new AuthTask(activity);
                            Map<String, String> result = authTask.authV2(authInfo, true);
                            Message msg = new Message();
                            msg.what = Common.RESULT_ALI_AUTH;
                            msg.obj = result;
                            Common.handler.sendMessage(msg);
                        }
                    };
                    Thread authThread = new Thread(authRunnable);
                    authThread.start();
                } catch (JSONException e) {
                    XSystem.print(e);
                }
            }

            @Override
            public void onError(Object o) {

            }
        });
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * first initialises Common. The payV2 and authV2 worker threads send their maps here, so the
     * follow-up requests and the activity finish run on that thread.
     */
    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            XSystem.print(msg);
            switch (msg.what) {
                case RESULT_PAY_INFO:
                    break;
                case RESULT_ALI_AUTH:
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        final HashMap<String, Object> data = new HashMap<>();
                        // This is the activity alipayLogin stored; the api calls below store the
                        // same activity again.
                        final Activity activity = (Activity) Common.lastContext;
                        final int loadingId = XSystem.showLoading(activity);
                        // A logged-in user gets the Alipay account linked: the auth code goes to
                        // /api/app/alipayUserInfo, and the returned data string goes back to the
                        // calling activity in the callback extra. Without a login, the Alipay user
                        // id is sent as formValue to log in.
                        if (Common.isLogined()) {
                            data.put("authCode", authResult.getAuthCode());
                            Common.api(activity, "/api/app/alipayUserInfo", data, new CallBack.Net() {
                                @Override
                                public void onSuccess(Object o) {
                                    XSystem.hideLoading(activity, loadingId);
                                    try {
                                        JSONObject result = (JSONObject) o;
                                        String data = result.getString("data");
                                        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("callback", data));
                                        activity.finish();
                                    } catch (JSONException e) {
                                        XSystem.print(e);
                                    }
                                }

                                @Override
                                public void onError(Object o) {
                                    XSystem.hideLoading(activity, loadingId);
                                    // On failure the activity closes without setResult, so its
                                    // caller receives RESULT_CANCELED.
                                    activity.finish();
                                    XSystem.print(o);
                                }
                            });
                        } else {
                            data.put("formValue", authResult.getUserId());
                            Common.api(activity, "/api/app/alipaylogin", data, new CallBack.Net() {
                                @Override
                                public void onSuccess(Object o) {
                                    XSystem.hideLoading(activity, loadingId);
                                    try {
                                        JSONObject result = (JSONObject) o;
                                        JSONObject data = result.getJSONObject("data");
                                        // Stores the same LOGIN_INFO entry and username/token pair
                                        // as the SMS login in LoginActivity. After this, isLogined
                                        // is true and api sends both headers.
                                        Cache.set("LOGIN_INFO", data.toString(), 0);
                                        XSystem.data.put("login.username", data.getString("username"));
                                        XSystem.data.put("login.token", data.getString("token"));
                                        // This reads lastContext afresh instead of using the
                                        // captured activity, so it is whatever value is current
                                        // when the reply arrives.
                                        Activity activity = (Activity) Common.lastContext;
                                        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("callback", 1));
                                        activity.finish();
                                    } catch (JSONException e) {
                                        XSystem.print(e);
                                    }
                                }

                                @Override
                                public void onError(Object o) {
                                    XSystem.hideLoading(activity, loadingId);
                                    XSystem.print(o);
                                }
                            });
                        }
                    } else {
                        // 其他状态值则为授权失败
                        XSystem.print("授权失败\n" + String.format("authCode:%s", authResult.getAuthCode()));
                    }
                    break;
                case RESULT_ALI_PAY:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // The raw result string is the request body, and api posts a String body
                    // unchanged.
                    final String memo = payResult.getResult();
                    String resultStatus2 = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus2, "9000")) {
                        final Activity activity = (Activity) Common.lastContext;
                        final int loadingId = XSystem.showLoading(activity);
                        Common.api(activity, "/api/app/alipayNotifyByApp", memo, new CallBack.Net() {
                            @Override
                            public void onSuccess(Object o) {
                                XSystem.hideLoading(activity, loadingId);
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }

                            @Override
                            public void onError(Object o) {
                                // On failure the activity stays open with no result set; api has
                                // already shown a dialog.
                                XSystem.hideLoading(activity, loadingId);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Title and message pass through Html.fromHtml, so markup in server text renders styled. The
     * OK button dismisses the dialog and then runs callback if one is given; touching outside
     * cancels it without running callback. The dialog is returned so that callers such as api can
     * attach a cancel listener.
     */
    public static OptionMaterialDialog dialog(Context context, String title, String msg, final CallBack.Default callback) {
        Common.lastContext = context;
        final OptionMaterialDialog mMaterialDialog = new OptionMaterialDialog(context);
        mMaterialDialog.setTitle(Html.fromHtml(title))
                .setMessage(Html.fromHtml(msg))
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMaterialDialog.dismiss();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                })
                .setCanceledOnTouchOutside(true)
                .show();
        return mMaterialDialog;
    }


    /**
     * The cast makes Java pick the Context overload. Without it, the call would resolve to this
     * same method and recurse.
     */
    public static void api(Activity activity, String url, Object data, final CallBack.Net callback) {
        api((Context) activity, url, data, callback);
    }

    public static void api(Context context, String url, Object data, final CallBack.Net callback) {
        Common.lastContext = context;
        HashMap<String, String> headers = new HashMap<>();
        if (XSystem.data.get("login.username") != null || XSystem.data.get("login.token") != null) {
            headers.put("Token", String.valueOf(XSystem.data.get("login.token")));
            headers.put("Username", String.valueOf(XSystem.data.get("login.username")));
        }
        // Every request declares a form-encoded body, so a String body must already be in
        // key=value&key=value form, as LoginActivity builds it for sendSms.
        headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        final CallBack.Net callback_fix = new CallBack.Net() {
            @Override
            public void onSuccess(Object o) {
                try {
                    // The reply must be JSON text with a code field; getString accepts a string or
                    // a number there. A non-JSON reply or a missing field goes to the catch below.
                    JSONObject json = new JSONObject((String) o);
                    String code = json.getString("code");
                    // Only code 200 reaches onSuccess, and the caller gets the parsed JSONObject
                    // rather than the raw string.
                    if (code.equals("200")) {
                        if (callback != null) {
                            callback.onSuccess(json);
                        }
                    } else {
                        XSystem.print(o);
                        // Code 000001 clears the stored login before the dialog shows, so later
                        // requests carry no login headers.
                        if (code.equals("000001")) {
                            Common.logout();
                        }
                        // The caller's onError runs when the user presses the dialog button, or
                        // dismisses the dialog by touching outside it.
                        Common.dialog(context, json.getString("msg"), json.getString("data"), new CallBack.Default() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onError(o);
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (callback != null) {
                                    callback.onError(o);
                                }
                            }
                        });
                    }
                } catch (JSONException exception) {
                    // On a parse failure or a transport failure, onError runs right away after the
                    // dialog opens, not when its button is pressed.
                    XSystem.print(o);
                    Common.dialog(context, "接口请求失败", "网络返回数据解析失败", null);
                    if (callback != null) {
                        callback.onError(o);
                    }
                }
            }

            @Override
            public void onError(Object o) {
                XSystem.print(o);
                Common.dialog(context, "请求超时", "请检测请求地址是否正常", null);
                if (callback != null) {
                    callback.onError(o);
                }
            }
        };
        // Only a HashMap is posted as a map. Any other Map type, null, or other object falls
        // through to the empty-body branch.
        if (data instanceof HashMap) {
            XSystem.print("接口：" + url + "，参数：(HashMap) " + data);
            try {
                // Entries whose key is not a String are dropped; for example, {"level":"1", 5:"x"}
                // posts only level.
                HashMap<String, Object> data_copy = (HashMap<String, Object>) data;
                HashMap<String, Object> data_copy2 = new HashMap<>();
                Iterator keyIter = data_copy.keySet().iterator();
                while (keyIter.hasNext()) {
                    Object key = keyIter.next();
                    if (key instanceof String) {
                        data_copy2.put((String) key, data_copy.get(key));
                    }
                }
                Neter.post(XSystem.data.get("API_URL") + url, headers, data_copy2, callback_fix);
            }catch (Exception e){
                XSystem.print(e);
            }
        } else if (data instanceof String) {
            XSystem.print("接口：" + url + "，参数：(String) " + data);
            Neter.post(XSystem.data.get("API_URL") + url, headers, (String) data, callback_fix);
        } else {
            XSystem.print("接口：" + url + "，参数：(NULL) " + data);
            Neter.post(XSystem.data.get("API_URL") + url, headers, "", callback_fix);
        }
    }
}
