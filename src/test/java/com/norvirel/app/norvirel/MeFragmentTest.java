/*
 * Exercises the me tab on Host's main activity for a logged-in member, a logged-out one and a
 * logout. The tab shows the member, dims or enables the agent row by level, and starts the VIP,
 * profile and settings screens with string params. Results from login and settings are fed back
 * through receiveResult, so the tab's reaction depends on the request code main used when it
 * started them.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solveza.android.xframe.XSystem;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeFragmentTest extends Host {
    /**
     * Looked up on every call, so it reads the phone view main holds at that moment.
     */
    TextView phone() {
        return main.findViewById(R.id.me_phone);
    }

    @Test
    public void showsTheMemberAndOpensTheRows() throws Exception {
        login("13800000001");
        main.findViewById(R.id.main_tab_me).performClick();
        waitFor(() -> "13800000001".contentEquals(phone().getText()));
        assertEquals("支付宝张三", ((TextView) main.findViewById(R.id.me_username)).getText().toString());
        View agents = (View) text(main, "我的代理").getParent();
        // For this member the agent row is drawn at half opacity, and a tap only shows a notice
        // without starting any screen.
        assertEquals(0.5f, agents.getAlpha(), 0f);
        agents.performClick();
        confirm("钻石会员专享");
        assertNull(shadowOf(main).getNextStartedActivity());

        ((View) text(main, "初级会员").getParent()).performClick();
        Intent vip = started(main);
        assertEquals(VipActivity.class.getName(), vip.getComponent().getClassName());
        // The VIP screen's params begin with null, followed by the level name, the price and "2".
        assertArrayEquals(new String[]{null, "初级会员", "199.0", "2"}, vip.getStringArrayExtra("params"));
        main.findViewById(R.id.me_top).performClick();
        // The top area opens the profile with null, the display name, the phone and the stored
        // time.
        assertArrayEquals(new String[]{null, "支付宝张三", "13800000001", "2026-01-05 10:00:00"}, started(main).getStringArrayExtra("params"));
    }

    @Test
    public void loggedOutMemberLogsInAndTheTabRefreshes() throws Exception {
        main.findViewById(R.id.main_tab_me).performClick();
        confirm("请先登录");
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        login("13800000002");
        // The login result carries callback 1. The tab then loads the second member, whose agent
        // row is fully opaque.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("callback", 1));
        waitFor(() -> "13800000002".contentEquals(phone().getText()));
        assertEquals(1f, ((View) text(main, "我的代理").getParent()).getAlpha(), 0f);
    }

    @Test
    public void logoutFromSettingsSwitchesToHome() throws Exception {
        login("13800000001");
        main.findViewById(R.id.main_tab_me).performClick();
        waitFor(() -> "13800000001".contentEquals(phone().getText()));
        ((View) text(main, "设置").getParent()).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // Settings receive the member's ID number as their only param.
        assertArrayEquals(new String[]{"110101199001011234"}, settings.getStringArrayExtra("params"));
        SettingActivity logout = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        text(logout, "退出登录").performClick();
        waitFor(logout::isFinishing);
        // The logout result code from SettingActivity goes back to main, which shows the home view
        // and hides the member's phone.
        shadowOf(main).receiveResult(settings, shadowOf(logout).getResultCode(), null);
        idle();
        assertTrue(main.findViewById(R.id.mainView).isShown());
        assertFalse(phone().isShown());
        // Chosen again, the tab asks the logged-out user to log in.
        main.findViewById(R.id.main_tab_me).performClick();
        confirm("请先登录");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
