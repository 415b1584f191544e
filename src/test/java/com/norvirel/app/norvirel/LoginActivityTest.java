/*
 * Takes LoginActivity through SMS login with an image captcha, a captcha request that fails, a
 * wrong SMS code, and the WeChat and Alipay shortcut icons. Correct answers are read from the
 * backend maps: captchas are keyed by the session id from API_COOKIE, smsCodes by phone number,
 * and tokens by token. The send button's countdown is checked two ways. Idling the looper resets
 * the label, but the send lock reads the wall clock, so the test backdates smsLocked itself.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.XSystem;

import org.junit.Test;

import java.time.Duration;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends Host {
    @Test
    public void logsInWithCaptchaAndSmsCode() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        TextView send = text(login, "获取验证码");
        // With no phone number entered, the tap raises the soft keyboard and sends no request.
        send.performClick();
        assertTrue(shadowOf((InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        ((EditText) login.findViewById(R.id.login_phone)).setText("13912345678");
        send.performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        // The session id is the cookie value with its "SID=" prefix removed; it keys the captcha
        // the backend made for this session.
        String session = String.valueOf(XSystem.data.get("API_COOKIE")).replace("SID=", "");
        find(dialog().getWindow().getDecorView(), EditText.class).setText(Backend.captchas.get(session));
        confirm("活体检测");
        confirm("请注意查收短消息");
        // Right after the SMS is sent, the label counts down from 59 seconds.
        assertEquals("等待59秒再试", send.getText().toString());
        // While the countdown runs a tap sends nothing.
        send.performClick();
        settle();
        assertFalse(dialog().isShowing());
        // Idling the main looper for 61 seconds runs the countdown past zero, which restores the
        // button label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", send.getText().toString());
        // The lock reads the wall clock, which the looper's clock does not move: the SMS went 61 s ago.
        XSystem.data.put("smsLocked", String.valueOf(System.currentTimeMillis() / 1000 - 61));
        // The used captcha is gone from the backend: the next tap fetches a new one.
        send.performClick();
        // A new captcha dialog opens, and the backend again holds a captcha for the same session,
        // so the used one was replaced.
        waitFor(() -> dialog().isShowing() && "活体检测".contentEquals(shadowOf(dialog()).getTitle()));
        assertNotNull(Backend.captchas.get(session));
        dialog().dismiss();

        ((EditText) login.findViewById(R.id.login_smscode)).setText(Backend.smsCodes.get("13912345678"));
        text(login, "登录").performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String token = (String) XSystem.data.get("login.token");
        // The token saved in XSystem.data maps back to the phone in the backend and also appears
        // in the cached LOGIN_INFO.
        assertEquals("13912345678", Backend.tokens.get(token));
        assertTrue(Cache.get("LOGIN_INFO").contains(token));
    }

    @Test
    public void captchaThatFailsToLoadLiftsTheLoadingMask() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13912345678");
        // The captcha request fails at this URL. After the failure is confirmed, one second is
        // idled so any delayed removal of the view tagged LOADING has run.
        XSystem.data.put("API_URL", "http://127.0.0.1:1");
        text(login, "获取验证码").performClick();
        confirm("获取验证码失败");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(login.getWindow().getDecorView().findViewWithTag("LOADING"));
    }

    @Test
    public void wrongSmsCodeKeepsTheScreen() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13912345678");
        ((EditText) login.findViewById(R.id.login_smscode)).setText("000000");
        text(login, "登录").performClick();
        confirm("短信验证码错误");
        // A rejected code stores no token and leaves the screen open.
        assertEquals(null, XSystem.data.get("login.token"));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void alipayIconAsksForTheAppThenSignsIn() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        // Child 6 of the main view holds the shortcut icons: index 0 is WeChat and index 1 is
        // Alipay.
        ViewGroup shortcuts = (ViewGroup) ((ViewGroup) login.findViewById(R.id.login_main_view)).getChildAt(6);
        shortcuts.getChildAt(1).performClick();
        // While Alipay is not installed, the icon shows a failure; installAlipay from Host changes
        // that for the second tap.
        confirm("登陆失败");

        installAlipay();
        shortcuts.getChildAt(1).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The member signed in through Alipay has its alipayid recorded in the backend.
        assertEquals("2088000000000001", Backend.members.get(XSystem.data.get("login.username")).alipayid);
    }

    @Test
    public void weChatIconGivesItsNoticeOnceWeChatIsInstalled() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ViewGroup shortcuts = (ViewGroup) ((ViewGroup) login.findViewById(R.id.login_main_view)).getChildAt(6);
        shortcuts.getChildAt(0).performClick();
        // Without the com.tencent.mm package installed, the WeChat icon shows no dialog at all.
        // Once the package is registered with the package manager, it shows the review notice.
        assertNull(dialog());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(login.getPackageManager()).installPackage(wechat);
        shortcuts.getChildAt(0).performClick();
        confirm("微信功能审核中");
    }
}
