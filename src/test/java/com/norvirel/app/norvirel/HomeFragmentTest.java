/*
 * Checks what the home tab of the MainActivity started by Host shows once the backend has
 * answered, and which screens its tiles open. It also checks that a new MainActivity's notice
 * board timer thread ends when that activity is destroyed.
 */
package com.norvirel.app.norvirel;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solveza.android.xframe.XSystem;
import com.solveza.android.xframe.XWebActivity;
import com.solveza.android.xframe.XWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeFragmentTest extends Host {
    @Test
    public void fillsTheHomeFromTheBackendAndOpensEachScreen() throws Exception {
        // The wait covers both the bank tiles and the notice text; a bank name the backend doesn't
        // list must stay absent.
        waitFor(() -> text(main, "工商银行") != null && text(main, "恭喜 138****0002 用户 建设银行 核卡成功") != null);
        assertNull(text(main, "农业银行"));
        // The first four banks fill the first row from left to right.
        int left = -1;
        for (String bank : new String[]{"招商银行", "中信银行", "浦发银行", "广发银行"}) {
            // Each tile's left margin must be larger than the one before; starting from -1 lets
            // the first margin be 0.
            int next = ((ViewGroup.MarginLayoutParams) ((View) text(main.findViewById(R.id.banks), bank).getParent()).getLayoutParams()).leftMargin;
            assertTrue(bank, next > left);
            left = next;
        }
        assertEquals("195.00", ((TextView) main.findViewById(R.id.money)).getText().toString());
        View banks = main.findViewById(R.id.banks);
        TextView twelfth = text(banks, "工商银行");
        // The twelfth tile is laid out but hidden at alpha 0 until the expand button is pressed.
        // After that the label reads the close text, and the tile and its icon are fully opaque.
        assertEquals(0f, twelfth.getAlpha(), 0f);
        TextView more = text(banks, "展开更多");
        more.performClick();
        assertEquals("关闭更多", more.getText().toString());
        assertEquals(1f, twelfth.getAlpha(), 0f);
        assertEquals(255, ((ImageView) ((ViewGroup) twelfth.getParent()).getChildAt(0)).getImageAlpha());

        ((ViewGroup) text(banks, "招商银行").getParent()).getChildAt(0).performClick();
        Intent cards = started(main);
        assertEquals(CardsActivity.class.getName(), cards.getComponent().getClassName());
        // Child 0 of a tile, its icon, opens the cards screen with the bank name and "1" as
        // params.
        assertArrayEquals(new String[]{"招商银行", "1"}, cards.getStringArrayExtra("params"));
        waitFor(() -> text(main, "招商银行经典白金卡") != null);
        ((View) text(main, "招商银行经典白金卡").getParent()).performClick();
        assertArrayEquals(new String[]{"101"}, started(main).getStringArrayExtra("params"));
        text(banks, "全部银行").performClick();
        assertEquals(BanksActivity.class.getName(), started(main).getComponent().getClassName());

        ((ViewGroup) main.findViewById(R.id.quick)).getChildAt(0).performClick();
        assertEquals(XWebActivity.class.getName(), started(main).getComponent().getClassName());
        // The web screen's URL is read from the XWebView kept in XSystem.data.
        assertEquals("http://127.0.0.1:18080/h5/page.html?name=quick1", ((XWebView) XSystem.data.get("XWebView")).getUrl());
    }

    /** The notice boards' timer threads started since the snapshot. */
    static List<Thread> timersSince(Set<Thread> before) {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N; the snapshot leaves out timers that were
            // already running.
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) timers.add(thread);
        }
        return timers;
    }

    @Test
    public void noticeBoardTimerEndsWithTheScreen() throws Exception {
        // settle runs first so the MainActivity that Host started has made its timer before the
        // snapshot; only threads that appear after the new activity is built count.
        settle();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !timersSince(before).isEmpty());
        List<Thread> timers = timersSince(before);
        home.pause().stop().destroy();
        for (Thread timer : timers) {
            // Each timer gets five seconds to stop after destroy.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }
}
