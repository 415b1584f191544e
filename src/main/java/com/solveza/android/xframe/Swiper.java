/*
 * Lays out a row of views as pages, each a fixed share of the window width, snaps to page edges
 * after a drag, and moves one page forward on a timer. Touch events feed a polling runnable that
 * turns the scroll position into TOUCH_SCROLL, FLING and IDLE states. The listener set in init
 * reacts to those states: it pauses the timer, snaps to a page, and releases the pause later. The
 * timer loop in autoRun shares the autoLocked flag with that listener. It stops itself while the
 * view is detached, and onAttachedToWindow starts it again.
 */
package com.solveza.android.xframe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class Swiper extends HorizontalScrollView{

    private static final String TAG = "ScrollView";

    /**
     * Receives the states worked out in onTouchEvent and scrollRunnable; while it is null, neither
     * touch tracking nor snapping takes place.
     */
    private ScrollViewListener mScrollViewListener = null;
    /**
     * Page width in pixels, fixed in init; snapping and the timer both step by it.
     */
    private int oneWidth = 0;
    /**
     * Counts every entry of the layouts array, null entries included, so the timer's end test uses
     * the full array length.
     */
    private int viewcount = 0;
    /**
     * Milliseconds between timer steps, and also how long the timer stays paused after a fling; a
     * "speed" param replaces it.
     */
    private int autoSpeed = 5000;
    /**
     * Set by the first drag move and cleared a delay after a fling; while it is set, the timer
     * keeps rescheduling but does not scroll.
     */
    private boolean autoLocked = false;
    // Set when the auto scroll stopped because the view had left its window.
    private boolean autoStopped = false;

    /**
     * Scroll x seen at the previous move or poll; it starts far below any real scroll value, so
     * the first move always counts as LEFT.
     */
    private int currentX = -9999999;
    private Handler mHandler;

    private ScrollType scrollType = ScrollType.IDLE;
    private ScrollDirection scrollDirection = ScrollDirection.STOP;

    /**
     * Wraps each view in its own RelativeLayout, stretched to fill it, so init can give every page
     * the same width.
     */
    public Swiper(Context context, HashMap<String, String> params, View[] views) {
        super(context);
        RelativeLayout[] layouts = new RelativeLayout[views.length];
        for(int i=0;i<views.length;i++){
            RelativeLayout layout = new RelativeLayout(context);
            views[i].setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            layout.addView(views[i]);
            layouts[i] = layout;
        }
        init(context, params, layouts);
    }
    public Swiper(Context context, HashMap<String, String> params, RelativeLayout[] layouts) {
        super(context);
        init(context, params, layouts);

    }

    /**
     * params must not be null, because its keys are read directly; with no layouts the view stays
     * empty and has no listener or timer.
     */
    private void init(Context context, HashMap<String, String> params, RelativeLayout[] layouts){
        mHandler = new Handler();
        this.setHorizontalScrollBarEnabled(false);

        if (layouts == null || layouts.length == 0) {
            return;
        }
        // "count" is how many pages share the window width and may be fractional: with a window
        // 1080 wide, "2" gives pages 540 wide and "1.5" gives 720.
        float count = 1;
        if (params.get("count") != null) {
            count = Float.parseFloat(params.get("count"));
        }

        // 子视图宽度
        int one_width = (int)(XSystem.windowWidth / count);
        oneWidth = one_width;
        viewcount = layouts.length;

        final Swiper that = this;
        LinearLayout ly = new LinearLayout(context);
        ly.setOrientation(LinearLayout.HORIZONTAL);
        ly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        this.addView(ly);

        for (int i = 0; i < viewcount; i++) {
            if (layouts[i] == null) {
                continue;
            }
            layouts[i].setLayoutParams(new RelativeLayout.LayoutParams(one_width,RelativeLayout.LayoutParams.MATCH_PARENT));
            ly.addView(layouts[i]);
        }

        this.setOnScrollStateChangedListener(new Swiper.ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollType scrollState) {
                final float scrollvalue = getScrollX();
                // idx_left is the page at the left edge, and scrollvalue / one_width - idx_left is
                // how far into that page the view sits.
                int idx_left = (int)(scrollvalue / one_width);

                // Read before the IDLE branch resets it, so the snap uses the direction of the
                // gesture that just ended.
                ScrollDirection direction = that.getDirection();
                switch (scrollState){
                    case FLING:
                        // With "scrollLock", the first fling tick snaps at once instead of letting
                        // the fling run; that snap also sets the direction to STOP, so the next
                        // poll ends without another report.
                        if (params.get("scrollLock") != null) {
                            this.onScrollChanged(ScrollType.IDLE);
                        }
                        // Each fling tick schedules its own unlock, so the timer resumes autoSpeed
                        // ms after the last tick.
                        XSystem.delay(autoSpeed, new CallBack.Default() {
                            @Override
                            public void run() {
                                autoLocked = false;
                            }
                        });
                        break;
                    case TOUCH_SCROLL:
                        autoLocked = true;
                        break;
                    case IDLE:
                        int distance = 0;
                        that.setDirectionStop();
                        // Moving LEFT (scroll x growing) goes on to the next page once more than a
                        // tenth of it shows; moving RIGHT falls back unless nine tenths were
                        // passed. With one_width 1000 and scrollvalue 1150, LEFT scrolls by 850 to
                        // 2000 and RIGHT by -150 to 1000.
                        if (direction == ScrollDirection.LEFT) {
                            if (scrollvalue / one_width - idx_left <= 0.1) {
                                distance = one_width * idx_left;
                            } else {
                                distance = one_width * (idx_left + 1);
                            }
                        } else if (direction == ScrollDirection.RIGHT) {
                            if (scrollvalue / one_width - idx_left < 0.9) {
                                distance = one_width * idx_left;
                            } else {
                                distance = one_width * (idx_left + 1);
                            }
                        }
                        distance -= (int) scrollvalue;
                        that.smoothScrollBy(distance, 0);
                        break;

                }


            }
        });

        // 自动滚屏
        if (params.get("speed") != null) {
            // A "speed" of zero or less turns the timer off; without the key, the 5000 ms default
            // runs.
            autoSpeed = Integer.parseInt(params.get("speed"));
            if (autoSpeed > 0) {
                autoRun(autoSpeed);
            }
        }else{
            autoRun(autoSpeed);
        }
    }
    /**
     * Each step schedules the next, so the loop keeps running until it finds the view detached.
     */
    private void autoRun(final int speed){
        final Swiper that = this;
        XSystem.delay(speed, new CallBack.Default() {
            @Override
            public void run() {
                // A swiper that has left its window stops here and starts again when attached.
                if (!that.isAttachedToWindow()) {
                    autoStopped = true;
                    return;
                }
                if (!autoLocked) {
                    float scrollvalue = Swiper.this.getScrollX();
                    // The last pages are in view: back to the first.
                    if ((viewcount * oneWidth) <= (scrollvalue + that.getWidth())) {
                        that.smoothScrollTo(0,that.getScrollY());
                    } else {
                        that.smoothScrollBy(oneWidth, 0);
                    }
                }
                autoRun(speed);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts only a loop that stopped itself on detach, so reattaching never starts a second
        // loop.
        if (autoStopped) {
            autoStopped = false;
            autoRun(autoSpeed);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScrollViewListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Compares this move with the last one: a smaller scroll x than before counts
                    // as RIGHT, anything else as LEFT.
                    scrollDirection = currentX > this.getScrollX() ? (ScrollDirection.RIGHT) : (ScrollDirection.LEFT);
                    currentX = this.getScrollX();
                    scrollType = ScrollType.TOUCH_SCROLL;

                    this.mScrollViewListener.onScrollChanged(scrollType);
                    // Cancels polling left over from an earlier release, so only one poll loop
                    // runs per gesture.
                    mHandler.removeCallbacks(scrollRunnable);

                    break;
                case MotionEvent.ACTION_UP:
                    // Polling starts at release, because the fling that follows produces no
                    // further touch events.
                    mHandler.post(scrollRunnable);
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
    /**
     * Polls every 50 ms after release. While scroll x keeps changing it reports FLING; the first
     * poll with no change, or with direction STOP, ends the loop.
     */
    private Runnable scrollRunnable = new Runnable() {
        int y = 0;
        @Override
        public void run() {
            y = Swiper.this.getScrollX();
            if (scrollDirection == ScrollDirection.STOP
                    || (y == currentX)) {
                scrollType = ScrollType.IDLE;
                // IDLE is reported only while a direction is still set, so a gesture already
                // snapped by scrollLock is not snapped twice.
                if (mScrollViewListener != null && scrollDirection != ScrollDirection.STOP) {
                    mScrollViewListener.onScrollChanged(scrollType);
                }

                mHandler.removeCallbacks(this);
                scrollDirection = ScrollDirection.STOP;

                return;
            } else {
                scrollType = ScrollType.FLING;
                if (mScrollViewListener != null) {
                    mScrollViewListener.onScrollChanged(scrollType);
                }
            }
            currentX = y;

            mHandler.postDelayed(this, 50);
        }

    };

    public void setOnScrollStateChangedListener(ScrollViewListener scrollViewListener) {
        this.mScrollViewListener = scrollViewListener;
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType);
    }
    enum ScrollType{
        IDLE, TOUCH_SCROLL, FLING
    }
    enum ScrollDirection{
        LEFT, RIGHT, STOP
    }
    public void setDirectionStop(){
        scrollDirection = ScrollDirection.STOP;
    }
    public ScrollDirection getDirection(){
        return scrollDirection;
    }

}
