/*
 * Handles push broadcasts from the JPush SDK: onReceive first calls printBundle inside its log
 * line, which refills the shared static extra map from the message's EXTRA JSON and records alert,
 * then branches on the intent action. A received notification shows a dialog whose confirm action
 * pushes the extra "url" onto the current activity. An opened notification starts MainActivity
 * with that url added to the bundle. A custom message is forwarded by local broadcast only while
 * MainActivity is the base of a running task. Other actions are only logged, and any exception is
 * caught and printed.
 */
package com.norvirel.app.norvirel.jpush;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.norvirel.app.norvirel.Common;
import com.norvirel.app.norvirel.MainActivity;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.XSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG";

    /**
     * Set by printBundle to the ALERT text of the latest broadcast that carries one; being static,
     * it outlives each receiver instance.
     */
    private static String alert = "";
    /**
     * Filled from the JSON in each message's EXTRA and read when a notification is received or
     * opened. Each broadcast starts it afresh, so a message without EXTRA leaves it empty.
     */
    private static HashMap<String, String> extra = new HashMap<String, String>();


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // printBundle runs here, before any branch, so extra already holds this broadcast's
            // EXTRA values when the notification branches below read extra.get("url").
            XSystem.print("[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                // The registration id is only logged; nothing stores it.
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                XSystem.print("[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                XSystem.print("[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                processCustomMessage(context, bundle);

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                // The dialog text is read straight from this broadcast's bundle.
                String alert = (String) bundle.get("cn.jpush.android.ALERT");
                // This notification's own url, kept for when the dialog is confirmed.
                final String url = extra.get("url");
                // The dialog is shown on XSystem.currentActivity, the activity that Init.onCreate
                // stored most recently.
                Common.dialog(XSystem.currentActivity, "系统通知", alert, new CallBack.Default() {
                    @Override
                    public void run() {
                        // url is null when the EXTRA JSON had no "url" key.
                        XSystem.pushXActivity(XSystem.currentActivity, url);
                    }
                });

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                XSystem.print("[MyReceiver] 用户点击打开了通知");

                //打开自定义的Activity
                Intent i = new Intent(context, MainActivity.class);

                // MainActivity receives every JPush extra of the notification plus "url", which is
                // null when EXTRA held no such key.
                bundle.putString("url", extra.get("url"));

                i.putExtras(bundle);
                // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
                // reuses an existing MainActivity and finishes the activities above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);

            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                XSystem.print("[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                XSystem.print("[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                XSystem.print("[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            // A broadcast without extras makes printBundle throw on the null bundle, so it ends
            // here and no branch runs.
            XSystem.print(e);
        }

    }

    // 记录通知内容，并把 extra 中的 JSON 数据存入 extra 表；返回值始终为空字符串
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        extra.clear();
        for (String key : bundle.keySet()) {
            // Only ALERT and EXTRA are used; the NOTIFICATION_ID and CONNECTION_CHANGE branches do
            // nothing on purpose, and other keys are ignored.
            if (key.equals("cn.jpush.android.ALERT")) {
                alert = bundle.getString(key);
            } else if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // A missing or empty EXTRA is skipped, and extra stays empty.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    XSystem.print("This message has no Extra data");
                    continue;
                }
                try {
                    // Malformed JSON fails in this constructor before any put, so extra stays
                    // empty.
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        // optString turns non-string values into text, so {"url":"a","n":3} stores
                        // "a" and "3".
                        extra.put(myKey, json.optString(myKey));

                    }
                } catch (JSONException e) {
                    XSystem.print("Get message extra JSON error!");
                }

            }
        }
        return sb.toString();
    }


    /*
     * Detect whether the given activity is the base activity of a running task
     */
    public static boolean isExsitMianActivity(Context context, Class<?> cls) {
        boolean isExist = false;
        Intent intent = new Intent(context, cls);
        // resolveActivity returns null when no manifest entry matches cls, and then the method
        // returns false without querying tasks.
        ComponentName cmpName = intent.resolveActivity(context.getPackageManager());
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the ten most recent tasks are checked, so an older task holding the activity
            // counts as absent.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10); // 获取最近的10个任务的信息
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                // Only the base activity of each task is compared, so cls opened on top of another
                // activity is not found.
                if (taskInfo.baseActivity.equals(cmpName)) { // 说明它已经启动了
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }


    //send msg to MainActivity
    private void processCustomMessage(Context context, Bundle bundle) {
        // When MainActivity is not running, the message is dropped and nothing is sent.
        if (isExsitMianActivity(context, MainActivity.class)) {
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            Intent msgIntent = new Intent("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION");
            msgIntent.putExtra("message", message);
            if (!ExampleUtil.isEmpty(extras)) {
                try {
                    // Extras are attached only when they parse as a non-empty JSON object; "{}"
                    // and malformed text are left out, and the message is still sent.
                    JSONObject extraJson = new JSONObject(extras);
                    if (extraJson.length() > 0) {
                        msgIntent.putExtra("extras", extras);
                    }
                } catch (JSONException e) {

                }

            }
            // A local broadcast is delivered only inside this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        }
    }
}
