/*
 * Exercises the parts around the screens: the shared XWebView page, the card.io scan, the SVG icon
 * screen, JPush intents to MyReceiver, WeChat's auth callback, and UpdateManager downloads. The
 * web view is shared through XSystem.data under "XWebView", so web() reads whichever instance is
 * current. The push test needs main from Host, because the notification dialog and the page it
 * opens appear there. The update tests serve the APK from the backend or from a second host made
 * by otherHost.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvirel.app.norvirel.jpush.MyReceiver;
import com.norvirel.app.norvirel.wxapi.WXEntryActivity;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;
import com.solveza.android.xframe.XWebActivity;
import com.solveza.android.xframe.XWebView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page, the card scan, the icon screen, push messages, WeChat's callback and the update. */
public class SystemPartsTest extends Host {
    /**
     * Returns null when nothing is stored under "XWebView", and throws ClassCastException when
     * something other than an XWebView is.
     */
    static XWebView web() {
        return (XWebView) XSystem.data.get("XWebView");
    }

    @Test
    public void webPageLoadsInTheSharedViewAndBackGoesBackInItsHistory() throws Exception {
        XSystem.pushXActivity(main, "http://127.0.0.1:18080/h5/page.html?name=a");
        // The page activity is built from the intent pushXActivity started on main.
        ActivityController<XWebActivity> opened = Robolectric.buildActivity(XWebActivity.class, started(main)).setup();
        XWebActivity page = opened.get();
        // The page shows the shared view itself as the first child of its content.
        assertEquals(web(), ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0));
        // The renderer's part: the pages it has shown.
        ShadowWebView renderer = shadowOf(find(web(), WebView.class));
        // Two entries are pushed into ShadowWebView's history, so back has an earlier page to
        // return to.
        renderer.pushEntryToHistory("http://127.0.0.1:18080/h5/page.html?name=a");
        renderer.pushEntryToHistory("http://127.0.0.1:18080/h5/page.html?name=b");
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Down and up of the back key call goBack once and keep the page open. Back on the first
        // entry, onKeyDown no longer consumes back.
        assertEquals(1, renderer.getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertEquals("http://127.0.0.1:18080/h5/page.html?name=a", web().getUrl());
        assertFalse(web().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // A closed page leaves a new shared view, built on the screen that opened it.
        opened.pause().stop().destroy();
        assertSame(main, web().getContext());
    }

    @Test
    public void scannedCardShowsItsNumberAndPicture() throws Exception {
        AddBankCardActivity add = open(AddBankCardActivity.class);
        // The navigation item at index 2 starts card.io and asks it to return the card image.
        nav(add, 2).performClick();
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, false));
        Bitmap picture = Bitmap.createBitmap(86, 54, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The result carries a CreditCard and an 86×54 JPEG. The image view found three levels
        // above the "卡号" label shows it at width 86, so the bytes were decoded.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 12, 2030, "123", "", "张三"))
                .putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, jpeg.toByteArray());
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, result);
        assertNotNull(text(add, "4111111111111111"));
        ImageView card = find(((android.view.ViewGroup) text(add, "卡号").getParent().getParent().getParent()), ImageView.class);
        assertEquals(86, ((BitmapDrawable) card.getDrawable()).getBitmap().getWidth());
        text(add, "确认添加").performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void iconScreenDrawsOneCentredIcon() throws Exception {
        TestActivity icons = open(TestActivity.class);
        SVGReader.CanvasView icon = find(icons.getWindow().getDecorView(), SVGReader.CanvasView.class);
        // The icon bitmap is 200 pixels wide, opaque black at (100,120) and transparent at (5,5),
        // and centred in its parent.
        assertEquals(200, icon.getBitmap().getWidth());
        assertEquals(0xFF000000, icon.getBitmap().getPixel(100, 120));
        assertEquals(0, icon.getBitmap().getPixel(5, 5));
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) icon.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
    }

    /**
     * Builds an intent with the alert, message and extras keys read from it; extra is JSON text or
     * an empty string.
     */
    static Intent push(String action, String extra) {
        return new Intent(action).putExtra("cn.jpush.android.ALERT", "您的卡片已核准")
                .putExtra("cn.jpush.android.MESSAGE", "hello").putExtra("cn.jpush.android.EXTRA", extra);
    }

    @Test
    public void pushMessagesReachTheAppAndOpenTheirPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<Intent> local = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter("com.example.jpushdemo.MESSAGE_RECEIVED_ACTION"));
        // Puts one task whose base activity is MainActivity into the activity manager's task list,
        // where the receiver can read it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        String extra = "{\"url\":\"http://127.0.0.1:18080/h5/page.html?name=notice\",\"card\":\"101\"}";
        new MyReceiver().onReceive(app, push("cn.jpush.android.intent.MESSAGE_RECEIVED", extra));
        // LocalBroadcastManager delivers through the main looper, so idle() is needed before the
        // relayed intent is in the list, with extras unchanged under "extras".
        idle();
        assertEquals(extra, local.get(0).getStringExtra("extras"));

        new MyReceiver().onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", extra));
        // A received notification shows a dialog on main; confirming it opens the page in
        // XWebActivity.
        confirm("系统通知");
        assertEquals(XWebActivity.class.getName(), started(main).getComponent().getClassName());

        new MyReceiver().onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED", extra));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An opened notification starts an activity from the application. A MainActivity built
        // from that intent opens the page, and the shared view loads the url from the extras.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(XWebActivity.class.getName(), started(reopened).getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/h5/page.html?name=notice", web().getUrl());

        // A later notification without a page opens none from the earlier message.
        new MyReceiver().onReceive(app, push("cn.jpush.android.intent.NOTIFICATION_OPENED", ""));
        // An empty extra starts an intent with no "url", so the earlier message's page is not
        // reused.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void weChatCallbackFinishesOnACancel() {
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A user-cancel response finishes the callback activity.
        callback.onResp(cancel);
        assertTrue(callback.isFinishing());
    }

    @Test
    public void higherVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        // A backend versionCode of "2" makes start() offer an update. After confirmation, the APK
        // is downloaded and installed with ACTION_VIEW, the package-archive MIME type and a
        // content URI under cache/downloads.
        Backend.settings.put("versionCode", "2");
        MainActivity updated = start();
        confirm("发现新版本");
        waitFor(() -> shadowOf(updated).peekNextStartedActivity() != null);
        Intent install = started(updated);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.norvirel.app.norvirel/cache/downloads/norvirel-2.apk", install.getData().toString());
    }

    @Test
    public void updateSentWithoutALengthInstallsAndAFailedOneSaysSo() throws Exception {
        // otherHost serves these bytes with an empty header map, the case the test name calls an
        // update sent without a length.
        NanoHTTPD other = otherHost("norvirel update".getBytes(), new HashMap<>());
        try {
            UpdateManager.getInstance().setUrl("http://127.0.0.1:" + other.getListeningPort() + "/norvirel-3.apk")
                    .setFileName("norvirel-3.apk").setUpdateMessage("新版本").showDialog(main);
            confirm("发现新版本");
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals("content://com.norvirel.app.norvirel/cache/downloads/norvirel-3.apk", started(main).getData().toString());
        } finally {
            other.stop();
        }

        // This download fails. After "下载失败" is confirmed, the progressDialog field, read through
        // reflection, is no longer showing.
        UpdateManager.getInstance().setUrl("http://127.0.0.1:1/norvirel-4.apk").setFileName("norvirel-4.apk").showDialog(main);
        confirm("发现新版本");
        confirm("下载失败");
        assertFalse(ReflectionHelpers.<ProgressDialog>getField(UpdateManager.getInstance(), "progressDialog").isShowing());
    }
}
