/*
 * Drives the money screens against the test backend and checks its member records after each step.
 * Balances there are kept in hundredths, so a shown 520.00 is 52000. Each test first logs in a
 * seeded member, except the profile test, which needs no server state.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member's money: the VIP upgrade, withdrawals, the Alipay binding, the profile. */
public class AccountTest extends Host {
    @Test
    public void vipUpgradeStaysUnpaidUntilTheBillingAnswersPaid() throws Exception {
        login("13800000001");
        VipActivity vip = open(VipActivity.class, null, "初级会员", "199.0", "2");
        text(vip, "成为钻石会员").performClick();
        String[] asked = shadowOf(vip).getLastRequestedPermission().requestedPermissions;
        // Request code 8 is what the screen asked with, and the same code must be fed back below
        // for the grant to reach the screen.
        assertEquals(8, shadowOf(vip).getLastRequestedPermission().requestCode);
        // The user grants them all: new int[] holds PERMISSION_GRANTED (0) for each.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        vip.onRequestPermissionsResult(8, asked, new int[asked.length]);
        confirm("注意事项");
        // The billing still answers unpaid, as Host sets it, so an order is made but nothing else
        // may change. The sleep gives a late reply time to land before the level and the open
        // screen are checked.
        waitFor(() -> Backend.orders.size() == 1);
        Thread.sleep(300);
        idle();
        assertEquals(1, Backend.members.get("13800000001").level);
        assertFalse(vip.isFinishing());

        // With payments now answered as paid, the second press needs no permission step, because
        // the grant above still holds.
        PayTask.answerPaid(true);
        text(vip, "成为钻石会员").performClick();
        confirm("注意事项");
        waitFor(vip::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
        assertEquals(2, Backend.members.get("13800000001").level);
    }

    @Test
    public void withdrawsUpToTheBalance() throws Exception {
        login("13800000001");
        WithdrawActivity withdraw = open(WithdrawActivity.class);
        waitFor(() -> text(withdraw, "可提现余额 520.00 元") != null);
        assertNotNull(text(withdraw, "支付宝张三"));
        EditText amount = find(withdraw.getWindow().getDecorView(), EditText.class);
        text(withdraw, "全部提现").performClick();
        assertEquals("520.0", amount.getText().toString());

        amount.setText("600");
        text(withdraw, "马上提现").performClick();
        // 600 is more than the 520.00 balance, so it is refused and the balance stays 52000; 100
        // then leaves 52000 - 10000 = 42000.
        confirm("提现金额有误");
        assertEquals(52000, Backend.members.get("13800000001").balance);
        amount.setText("100");
        text(withdraw, "马上提现").performClick();
        confirm("提现到支付宝成功");
        assertTrue(withdraw.isFinishing());
        assertEquals(42000, Backend.members.get("13800000001").balance);

        // Nav view 2 is the right icon, which starts the asset screen.
        nav(withdraw, 2).performClick();
        assertEquals(AssetActivity.class.getName(), started(withdraw).getComponent().getClassName());
    }

    @Test
    public void withoutAlipayTheMemberBindsItAndTheNicknameComesBack() throws Exception {
        login("13800000004");
        installAlipay();
        WithdrawActivity withdraw = open(WithdrawActivity.class);
        confirm("支付宝账号暂未设置");
        // Robolectric records the started screen without running it. The test therefore builds
        // PayInfoActivity from the same intent and hands its result back to the withdraw screen by
        // hand.
        Intent payInfo = shadowOf(withdraw).getNextStartedActivityForResult().intent;
        PayInfoActivity pay = Robolectric.buildActivity(PayInfoActivity.class, payInfo).setup().get();
        ((View) text(pay, "支付宝").getParent()).performClick();
        waitFor(pay::isFinishing);
        Intent nickname = shadowOf(pay).getResultIntent();
        assertEquals("支付宝用户0001", nickname.getStringExtra("callback"));
        assertEquals("2088000000000001", Backend.members.get("13800000004").alipayid);

        // Delivering the nickname result updates the withdraw screen's Alipay row.
        shadowOf(withdraw).receiveResult(payInfo, Activity.RESULT_OK, nickname);
        idle();
        assertNotNull(text(withdraw, "支付宝用户0001"));
    }

    @Test
    public void profileOpensTheAvatarScreenAndPassesTheNewAvatarBack() throws Exception {
        MeInfoActivity info = open(MeInfoActivity.class, null, "张三", "13800000001", "2026-01-05 10:00:00");
        assertNotNull(text(info, "2026-01-05 10:00:00"));
        ((View) text(info, "头像").getParent()).performClick();
        // The avatar row starts the camera screen for a result, with a params array holding one
        // null. The URL the camera returns is passed on unchanged as the profile screen's own
        // result.
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertArrayEquals(new String[]{null}, camera.getStringArrayExtra("params"));
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("callback", "http://127.0.0.1:18080/avatar/new.jpg"));
        assertEquals("http://127.0.0.1:18080/avatar/new.jpg", shadowOf(info).getResultIntent().getStringExtra("callback"));
    }
}
