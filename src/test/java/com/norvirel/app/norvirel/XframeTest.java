package com.norvirel.app.norvirel;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.Swiper;
import com.solveza.android.xframe.XSystem;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the xframe parts the jobs rest on. */
public class XframeTest extends Host {
    @Test
    public void cacheEntriesExpireAndAreCleared() {
        Cache.set("kept", "1", 0);
        Cache.set("fresh", "2", 3600);
        Cache.set("stale", "3", -1);
        assertEquals("1", Cache.get("kept"));
        assertEquals("2", Cache.get("fresh"));
        assertEquals("", Cache.get("stale"));
        Cache.clean("kept");
        assertEquals("", Cache.get("kept"));
        Cache.clean(null);
        assertEquals("", Cache.get("fresh"));
    }

    @Test
    public void formatSizeNamesTheUnit() {
        assertEquals("0K", Cache.DataCleanManager.getFormatSize(1000));
        assertEquals("1.50K", Cache.DataCleanManager.getFormatSize(1536));
        assertEquals("5.00M", Cache.DataCleanManager.getFormatSize(5 * 1024 * 1024));
        assertEquals("3.00GB", Cache.DataCleanManager.getFormatSize(3.0 * 1024 * 1024 * 1024));
    }

    @Test
    public void svgPathsOfEachCommandKindAreDrawn() {
        SVGReader reader = new SVGReader(main);
        reader.open("<symbol id=\"icon-a\"><path d=\"M0 0L1024 0 1024 512H0z\" fill=\"#ff0000\"></path></symbol>\n"
                + "<symbol id=\"icon-b\"><path d=\"m512 512 h512 v512 h-512 Z\"></path><path d=\"M0 512 Q0 1024 512 1024 L0 1024Z\" fill=\"#00ff00\"></path></symbol>", null);
        Bitmap half = reader.getIcon(100, 100, "icon-a").getBitmap();
        assertEquals(0xFFFF0000, half.getPixel(50, 20));
        assertEquals(0, half.getPixel(50, 80));
        Bitmap quarters = reader.getIcon(100, 100, "icon-b", "").getBitmap();
        assertEquals(0xFF000000, quarters.getPixel(80, 80));
        assertEquals(0xFF00FF00, quarters.getPixel(10, 95));
        assertEquals(0, quarters.getPixel(20, 20));
        assertEquals(0xFF0000FF, reader.getIcon(100, 100, "icon-a", "#0000ff").getBitmap().getPixel(50, 20));
    }

    @Test
    public void colourHashAndScalingHelpers() {
        assertEquals(0xFFFF0000, XSystem.colorIntWithHexString("#ff0000"));
        assertEquals(0x800095F9, XSystem.colorIntWithHexString(" #0095f9 ", 0.5));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", XSystem.md5("abc"));
        assertEquals("", XSystem.md5(""));
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFF336699);
        assertEquals(200, XSystem.compressScale(wide, 200, 200).getWidth());
        Bitmap small = Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565);
        assertEquals(100, XSystem.compressScale(small, 200, 200).getWidth());
    }

    @Test
    public void balanceBelowOneYuanKeepsItsLeadingZero() throws Exception {
        login("13800000001");
        Backend.members.get("13800000001").balance = 50;
        WithdrawActivity withdraw = open(WithdrawActivity.class);
        waitFor(() -> text(withdraw, "可提现余额 0.50 元") != null);
    }

    @Test
    public void swiperSnapsToTheNearestPageInTheScrollDirection() throws Exception {
        int page = XSystem.windowWidth;
        View[] pages = {new ImageView(main), new ImageView(main), new ImageView(main)};
        HashMap<String, String> config = new HashMap<>();
        config.put("count", "1");
        config.put("speed", "0");
        Swiper swiper = new Swiper(main, config, pages);
        swiper.measure(View.MeasureSpec.makeMeasureSpec(page, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        swiper.layout(0, 0, page, 100);
        assertEquals(page, snap(swiper, "LEFT", page / 2));
        assertEquals(0, snap(swiper, "LEFT", page / 20));
        assertEquals(page, snap(swiper, "RIGHT", page + page / 2));
        assertEquals(2 * page, snap(swiper, "RIGHT", 2 * page - page / 20));

        // A finger drawn to the right, from the last page, settles a page back.
        long down = SystemClock.uptimeMillis();
        swiper.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 50, 0));
        for (int i = 1; i <= 4; i++) {
            swiper.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, 10 + i * page / 10, 50, 0));
        }
        swiper.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, 10 + 4 * page / 10, 50, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        swiper.computeScroll();
        assertEquals(page, swiper.getScrollX());
    }

    /** Lets go of the swiper at x while it moves in that direction, and returns where it settles. */
    static int snap(Swiper swiper, String direction, int x) throws Exception {
        swiper.scrollTo(x, 0);
        Class<?> directions = Class.forName("com.solveza.android.xframe.Swiper$ScrollDirection");
        Class<?> types = Class.forName("com.solveza.android.xframe.Swiper$ScrollType");
        ReflectionHelpers.setField(swiper, "scrollDirection", ReflectionHelpers.callStaticMethod(directions, "valueOf", ReflectionHelpers.ClassParameter.from(String.class, direction)));
        Object listener = ReflectionHelpers.getField(swiper, "mScrollViewListener");
        ReflectionHelpers.callInstanceMethod(listener, "onScrollChanged",
                ReflectionHelpers.ClassParameter.from(types, ReflectionHelpers.callStaticMethod(types, "valueOf", ReflectionHelpers.ClassParameter.from(String.class, "IDLE"))));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        swiper.computeScroll();
        return swiper.getScrollX();
    }
}
