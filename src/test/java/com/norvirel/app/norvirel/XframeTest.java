package com.norvirel.app.norvirel;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.Swiper;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;
import fi.iki.elonen.NanoHTTPD;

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
        // Set again without an expiry, the entry no longer expires.
        Cache.set("stale", "4", 0);
        assertEquals("4", Cache.get("stale"));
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

    static int pixel(SVGReader reader, String id, int x, int y) {
        return reader.getIcon(100, 100, id).getBitmap().getPixel(x, y);
    }

    @Test
    public void svgPathDataKeepsTheRulesOfEachCommand() {
        SVGReader reader = new SVGReader(main);
        reader.open("<symbol id=\"icon-pairs\"><path d=\"M0 0 1024 0 1024 1024 0 1024 0 -0z\"></path></symbol>\n"
                + "<symbol id=\"icon-closed\"><path d=\"M0 0 h512 v512 h-512 z m512 512 h512 v512 h-512 z\"></path></symbol>\n"
                + "<symbol id=\"icon-moved\"><path d=\"m512 256 h512 v256 m-512 0 h512 v512 h-512 z\"></path></symbol>\n"
                + "<symbol id=\"icon-smooth\"><path d=\"M0 1024 L0 512 S512 0 1024 512 L1024 1024 Z\"></path></symbol>\n"
                + "<symbol id=\"icon-wave\"><path d=\"M0 512 Q256 0 512 512 T1024 512 L1024 1024 L0 1024 Z\"></path></symbol>", null);
        // Pairs after a move draw lines, and a space before a minus sign is no extra argument.
        assertEquals(0xFF000000, pixel(reader, "icon-pairs", 50, 50));
        // A close goes back to the subpath start, where a relative move starts from.
        assertEquals(0xFF000000, pixel(reader, "icon-closed", 75, 75));
        assertEquals(0, pixel(reader, "icon-closed", 75, 25));
        // A relative move after an open subpath starts from the current point.
        assertEquals(0xFF000000, pixel(reader, "icon-moved", 75, 75));
        // A smooth curve after a line has its first control point at the current point.
        assertEquals(0xFF000000, pixel(reader, "icon-smooth", 25, 40));
        // A smooth quadratic takes one pair and mirrors the last control point: the wave dips.
        assertEquals(0xFF000000, pixel(reader, "icon-wave", 25, 40));
        assertEquals(0, pixel(reader, "icon-wave", 75, 70));
        assertEquals(0xFF000000, pixel(reader, "icon-wave", 75, 85));
        // An icon that is not loaded comes back blank.
        assertEquals(0, pixel(reader, "icon-none", 50, 50));
    }

    @Test
    public void colourHashScalingAndFileHelpers() throws Exception {
        assertEquals(0xFFFF0000, XSystem.colorIntWithHexString("#ff0000"));
        assertEquals(0x00FF0000, XSystem.colorIntWithHexString("#ff0000", 0.0));
        assertEquals(0x800095F9, XSystem.colorIntWithHexString(" #0095f9 ", 0.5));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", XSystem.md5("abc"));
        assertEquals("", XSystem.md5(""));
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(0xFF336699);
        assertEquals(200, XSystem.compressScale(wide, 200, 200).getWidth());
        Bitmap small = Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565);
        assertEquals(100, XSystem.compressScale(small, 200, 200).getWidth());
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        assertEquals(200, XSystem.compressScale(square, 200, 200).getWidth());
        File lines = File.createTempFile("lines", ".txt");
        Files.write(lines.toPath(), "a\nb\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("a\nb\n", XSystem.getFileString(lines.getPath()));
    }

    @Test
    public void imagesFromAnotherHostNeitherGetNorSetTheApiCookie() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, String> last = new HashMap<>();
        NanoHTTPD other = otherHost(png.toByteArray(), last);
        try {
            XSystem.data.put("API_COOKIE", "SID=1");
            Bitmap[] got = new Bitmap[1];
            new UI.XImage("http://127.0.0.1:" + other.getListeningPort() + "/a.png", new CallBack.NetImage() {
                @Override
                public void onSuccess(Bitmap data) {
                    got[0] = data;
                }

                @Override
                public void onError(String data) {
                }
            });
            waitFor(() -> got[0] != null);
            assertEquals("null", last.get("cookie"));
            assertEquals("SID=1", XSystem.data.get("API_COOKIE"));
        } finally {
            other.stop();
        }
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

    /** Lets the clock run for ms, a frame at a time, then the swiper's scroll finish. */
    static int after(Swiper swiper, int ms) {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        swiper.computeScroll();
        return swiper.getScrollX();
    }

    @Test
    public void swiperShowingTwoPagesWrapsAtTheEndAndRestsOffScreen() {
        View[] pages = {new ImageView(main), new ImageView(main), new ImageView(main)};
        HashMap<String, String> config = new HashMap<>();
        config.put("count", "2");
        config.put("speed", "1000");
        Swiper swiper = new Swiper(main, config, pages);
        ViewGroup content = main.findViewById(android.R.id.content);
        content.addView(swiper);
        swiper.measure(View.MeasureSpec.makeMeasureSpec(XSystem.windowWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        swiper.layout(0, 0, XSystem.windowWidth, 100);
        assertEquals(XSystem.windowWidth / 2, after(swiper, 1300));
        // The last two pages are in view: back to the first.
        assertEquals(0, after(swiper, 1000));
        // Off screen it stays where it is, and once back it moves on again.
        content.removeView(swiper);
        assertEquals(0, after(swiper, 1000));
        content.addView(swiper);
        assertEquals(XSystem.windowWidth / 2, after(swiper, 1300));
        content.removeView(swiper);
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
