/*
 * Tests the application screen for card 101: how the saved name and ID number arrive as field
 * hints, when the form is sent, and when the screen sends the user to login or to the real-name
 * check instead. Two tests point API_URL at a host of their own, either to see the exact request
 * body or to answer with a reply that lacks the saved fields.
 */
package com.norvirel.app.norvirel;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solveza.android.xframe.XSystem;
import com.solveza.android.xframe.XWebActivity;
import com.solveza.android.xframe.XWebView;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardApplyActivityTest extends Host {
    /**
     * Returns a form row's input field. Rows 0 and 1 receive the saved name and ID number as
     * hints, row 2 takes the phone and carries the SMS icon, and row 3 takes the code.
     */
    static EditText input(CardApplyActivity apply, int row) {
        return apply.lines[row].findViewWithTag("input");
    }

    @Test
    public void verifiedMemberAppliesAndGetsTheBankPage() throws Exception {
        login("13800000001");
        CardApplyActivity apply = open(CardApplyActivity.class, "101");
        waitFor(() -> "张三".contentEquals(input(apply, 0).getHint()));
        assertEquals("110101199001011234", input(apply, 1).getHint().toString());
        input(apply, 2).setText("13800000009");
        text(apply, "立即申请").performClick();
        waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null);
        assertEquals(XWebActivity.class.getName(), started(apply).getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/h5/apply/101.html", ((XWebView) XSystem.data.get("XWebView")).getUrl());
        // The last recorded application starts with the member's phone, the card id and "1", and
        // holds the saved name at index 4.
        String[] recorded = Backend.applications.get(Backend.applications.size() - 1);
        assertArrayEquals(new String[]{"13800000001", "101", "1"}, java.util.Arrays.copyOf(recorded, 3));
        assertEquals("张三", recorded[4]);
    }

    @Test
    public void typedNameShowsThePhoneAndCodeRowsBeforeTheFormGoes() throws Exception {
        login("13800000001");
        CardApplyActivity apply = open(CardApplyActivity.class, "101");
        waitFor(() -> "张三".contentEquals(input(apply, 0).getHint()));
        // A typed name that differs from the saved one brings the phone row into view, and the
        // press sends nothing. settle waits out every request, so a late screen start would still
        // be caught.
        input(apply, 0).setText("李四");
        text(apply, "立即申请").performClick();
        assertEquals(1f, apply.lines[2].getAlpha(), 0f);
        settle();
        assertNull(shadowOf(apply).peekNextStartedActivity());

        input(apply, 2).setText("13800000009");
        input(apply, 3).setText("123456");
        Map<String, String> sent = new HashMap<>();
        NanoHTTPD other = otherHost("{\"code\":\"200\",\"msg\":\"ok\",\"data\":\"http://127.0.0.1:18080/h5/apply/101.html\"}".getBytes(StandardCharsets.UTF_8), sent);
        // API_URL is switched only now, after the form has loaded from the test backend, so only
        // the submit reaches the other host. Its chunked reply with no length must still be read
        // by the client.
        XSystem.data.put("API_URL", "http://127.0.0.1:" + other.getListeningPort());
        try {
            text(apply, "立即申请").performClick();
            waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null);
            // The typed name arrives percent-encoded as UTF-8.
            assertTrue(sent.get("body").contains("realname=%E6%9D%8E%E5%9B%9B"));
            assertTrue(sent.get("body").contains("phone=13800000009"));
            assertTrue(sent.get("body").contains("code=123456"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void formReplyWithoutTheSavedFieldsOpensOneRealNameCheck() throws Exception {
        // Every request here, including the form load, gets an empty data object, so the screen
        // finds no saved fields.
        NanoHTTPD other = otherHost("{\"code\":\"200\",\"msg\":\"ok\",\"data\":{}}".getBytes(StandardCharsets.UTF_8), new HashMap<>());
        XSystem.data.put("API_URL", "http://127.0.0.1:" + other.getListeningPort());
        try {
            CardApplyActivity apply = open(CardApplyActivity.class, "101");
            waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null);
            assertEquals(VerifyActivity.class.getName(), started(apply).getComponent().getClassName());
            // started took the first intent off the record, so this null proves the check was
            // opened only once.
            assertNull(shadowOf(apply).getNextStartedActivity());
        } finally {
            other.stop();
        }
    }

    @Test
    public void loggedOutApplicantIsSentToLogin() throws Exception {
        CardApplyActivity apply = open(CardApplyActivity.class, "101");
        confirm("请先登录");
        Intent login = started(apply);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        text(apply, "立即申请").performClick();
        assertEquals(LoginActivity.class.getName(), started(apply).getComponent().getClassName());
    }

    @Test
    public void unverifiedMemberIsSentToTheRealNameCheck() throws Exception {
        login("13800000003");
        CardApplyActivity apply = open(CardApplyActivity.class, "101");
        waitFor(() -> shadowOf(apply).peekNextStartedActivity() != null);
        assertEquals(VerifyActivity.class.getName(), started(apply).getComponent().getClassName());
        text(apply, "立即申请").performClick();
        confirm("请先实名认证");
        assertEquals(VerifyActivity.class.getName(), started(apply).getComponent().getClassName());
    }

    @Test
    public void smsIconStartsASixtySecondWindow() throws Exception {
        CardApplyActivity apply = open(CardApplyActivity.class);
        View icon = apply.lines[2].getRightIcon();
        icon.performClick();
        confirm("请注意查收短消息");
        TextView tip = text(apply, "59");
        assertEquals(View.VISIBLE, tip.getVisibility());
        // During the countdown the icon is dimmed to 0.2. Running the looper for 61 seconds, one
        // past the 60-second window, lets the last tick hide the countdown and restore the icon.
        assertEquals(0.2f, icon.getAlpha(), 0f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.INVISIBLE, tip.getVisibility());
        assertEquals(1f, icon.getAlpha(), 0f);
    }
}
