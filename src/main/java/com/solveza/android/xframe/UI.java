/*
 * Builds view pieces for screens: a title bar, a settings-style row, an image view with rounded
 * corners, and a bitmap loader. Nav and Line place their children in a RelativeLayout and scale
 * text and margins by XSystem.windowScale. XImageView hands a URL to XImage, which reads the
 * bitmap from the cache or downloads it on a worker thread. XImage reports back through a Handler
 * on the thread that created it, then writes new downloads to the cache. Downloads from the API
 * host send and refresh the session cookie kept in XSystem.data.
 */
package com.solveza.android.xframe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class UI {
    @SuppressLint("ViewConstructor")
    public static class Nav extends RelativeLayout {
        public TextView navTitle;
        private Context context;
        public Nav(Context context, String title, int height){
            super(context);
            this.context = context;
            _init(title,height,"#FFFFFF");
        }

        @SuppressWarnings("unused")
        public Nav(Context context, String title, int height, String bgColor){
            super(context);
            this.context = context;
            _init(title,height,bgColor);
        }
        /**
         * An empty bgColor leaves the background unset; any other value is passed to
         * XSystem.colorIntWithHexString as a hex color.
         */
        private void _init(String title, int height, String bgColor){
            Context context = this.context;
            if (!bgColor.equals("")) {
                this.setBackgroundColor(XSystem.colorIntWithHexString(bgColor));
            }

            this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));

            //标题
            navTitle = new TextView(context);
            navTitle.setText(title); //设置文字
            navTitle.setTextColor(XSystem.colorIntWithHexString("#000000"));

            // Sizes are in pixels: 18 * 2 * windowScale gives 54 px at scale 1.5.
            navTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*2*XSystem.windowScale);         //文字大小

            RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleLP.alignWithParent = true;
            titleLP.addRule(CENTER_IN_PARENT);

            navTitle.setLayoutParams(titleLP);

            this.addView(navTitle);
        }

        @SuppressWarnings("unused")
        public ImageView leftIcon(String iconVal, int iw, int ih){
            return leftIcon(iconVal, iw, ih, 0,0,null);
        }
        /**
         * The icon's layout params are cast to RelativeLayout.LayoutParams, so getIcon must return
         * a view that already carries them. The padding shifts the image inside its bounds rather
         * than moving the view, and a null listener adds no click handling.
         */
        public ImageView leftIcon(String iconVal, int iw, int ih, int paddingLeft, int paddingTop, View.OnClickListener clickListener){
            ImageView v = XSystem.getIcon(this.context, iw, ih, iconVal);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            llp.alignWithParent = true;
            llp.addRule(ALIGN_PARENT_LEFT);
            llp.addRule(CENTER_VERTICAL);
            v.setPadding(paddingLeft,paddingTop,0,0);
            this.addView(v);
            if(clickListener != null){
                v.setOnClickListener(clickListener);
            }
            return v;
        }

        @SuppressWarnings("unused")
        public ImageView rightIcon(String iconVal, int iw, int ih){
            return rightIcon(iconVal, iw, ih, 0,0,null);
        }
        /**
         * Mirrors leftIcon on the right edge, with the padding on the right instead of the left.
         */
        public ImageView rightIcon(String iconVal, int iw, int ih, int paddingRight, int paddingTop, View.OnClickListener clickListener){
            ImageView v = XSystem.getIcon(this.context, iw, ih, iconVal);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            llp.alignWithParent = true;
            llp.addRule(CENTER_VERTICAL);
            llp.addRule(ALIGN_PARENT_RIGHT);
            v.setPadding(0,paddingTop,paddingRight,0);
            this.addView(v);

            if(clickListener != null){
                v.setOnClickListener(clickListener);
            }
            return v;
        }
    }
    @SuppressWarnings("unused")
    public static class Line extends RelativeLayout {
        private TextView textView;
        private TextView valueView;
        private ImageView rightIcon;
        /**
         * Computed once from windowScale at construction, 26 px at scale 1. setMargin changes it
         * only for later setIcon and setRightEnableIcon calls, not for views already placed.
         */
        private int margin = (int)(26*XSystem.windowScale);
        public Line(Context context, int height, int bg){
            super(context);
            _init(context,height,bg,false);
        }
        public Line(Context context, int height, int bg, boolean editable){
            super(context);
            this._init(context, height, bg, editable);
        }
        private void _init(
                Context context,
                int height,
                int bg,
                boolean editable
        ){
            this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
            this.setBackgroundColor(bg);
            textView = new TextView(context);
            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tlp.leftMargin = margin;
            textView.setLayoutParams(tlp);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            this.addView(textView);

            // The arrow is built here but not added; setRightEnableIcon adds or removes it.
            SVGReader.CanvasView r = XSystem.getIcon(context, (int)(36*XSystem.windowScale),(int)(36*XSystem.windowScale),"icon-arrow-right", "#CCCCCC");
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) r.getLayoutParams();
            rlp.alignWithParent = true;
            rlp.addRule(CENTER_VERTICAL);
            rlp.addRule(ALIGN_PARENT_RIGHT);
            rlp.rightMargin = margin;
            r.setLayoutParams(rlp);
            rightIcon = r;
            // setRightIcon carries this generated id over to a replacement icon.
            rightIcon.setId(View.generateViewId());
            // An editable value starts as a disabled EditText that cannot take focus;
            // setValueEditEnable turns editing on.
            if(editable){
                valueView = new EditText(context);
                valueView.setEnabled(false);
                valueView.setFocusableInTouchMode(false);
            }else{
                valueView = new TextView(context);
            }
            valueView.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            vlp.rightMargin = margin;
            vlp.addRule(ALIGN_PARENT_RIGHT);
            valueView.setLayoutParams(vlp);
            this.addView(valueView);

        }
        @SuppressWarnings({"SameParameterValue", "unused"})
        public void setRightEnableIcon(boolean isShow){
            RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
            if(isShow){
                // leave room for the icon and its margin
                vlp.rightMargin = margin*2 + (int)(36*XSystem.windowScale);
                this.addView(rightIcon);
            }else{
                vlp.rightMargin = margin;
                this.removeView(rightIcon);
            }
        }
        /**
         * The new icon takes over the old one's layout params and id. It enters the layout at once
         * only if the old icon is shown; otherwise it waits for setRightEnableIcon(true).
         */
        public void setRightIcon(ImageView r){
            r.setLayoutParams(rightIcon.getLayoutParams());
            int id = rightIcon.getId();
            if(rightIcon.getParent() != null){
                this.removeView(rightIcon);
                this.addView(r);
            }
            rightIcon = r;
            rightIcon.setId(id);
        }
        public ImageView getRightIcon(){
            return rightIcon;
        }

        public void setMargin(int m){
            margin = m;
        }
        @SuppressWarnings("unused")
        public void setIcon(ImageView iconView){
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
            lp.addRule(CENTER_VERTICAL);
            lp.leftMargin = margin;
            this.addView(iconView);
            iconView.setId(View.generateViewId());
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            llp.addRule(END_OF,iconView.getId());
        }
        /**
         * The third argument sets the text color; size is scaled like Nav's title, so 14 at scale
         * 1.5 gives 42 px.
         */
        public TextView setText(String text, int size, int bgColor){
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*2*XSystem.windowScale);
            textView.setTextColor(bgColor);
            return textView;
        }

        public TextView setValue(String text, int size, int bgColor) {
            valueView.setText(text);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size*2*XSystem.windowScale);
            valueView.setTextColor(bgColor);
            return valueView;
        }
        /**
         * Takes effect only for rows built as editable; a plain TextView value ignores it.
         */
        public void setValueEditEnable(Boolean enable){
            if(valueView instanceof EditText){
                valueView.setEnabled(enable);
                valueView.setFocusableInTouchMode(enable);
            }
        }
        public TextView getValue(){
            return valueView;
        }

        public TextView getTitle(){
            return textView;
        }
        @Override
        public void setOnClickListener(@Nullable OnClickListener l) {
            super.setOnClickListener(l);
        }
    }
    @SuppressWarnings("unused")
    public static class XImageView extends AppCompatImageView {
        /**
         * Size from the last layout; it is zero until then, so draws before the first layout are
         * not clipped.
         */
        private float width;
        private float height;
        /**
         * Corner radius in pixels, set by _init.
         */
        private int round = 0;
        public XImageView(Context context) {
            super(context);
        }
        public XImageView(Context context, String url_str, final CallBack.NetImage callBack, int imgId) {
            super(context);
            _init(context, url_str, callBack, 0, imgId);
        }
        @SuppressWarnings("unused")
        public XImageView(Context context, String url_str, final CallBack.NetImage callBack, int r, int imgId) {
            super(context);
            _init(context, url_str,callBack, r, imgId);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            width = this.getWidth();
            height = this.getHeight();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clips to the view's rectangle with each corner replaced by a quadratic curve that
            // starts round px along each edge, applied only when the view is larger than the
            // radius both ways.
            if(width > round && height > round){
                Path clipPath = new Path();
                int w = round;
                clipPath.moveTo(w, 0);
                clipPath.lineTo(width - w, 0);
                clipPath.quadTo(width, 0, width, w);
                clipPath.lineTo(width, height - w);
                clipPath.quadTo(width, height, width - w, height);
                clipPath.lineTo(w, height);
                clipPath.quadTo(0, height, 0, height - w);
                clipPath.lineTo(0, w);
                clipPath.quadTo(0, 0, w, 0);
                canvas.clipPath(clipPath);
            }

            super.onDraw(canvas);
        }

        public void _init(Context context, String url_str, final CallBack.NetImage callBack, int r, int imgId){
            round = r;
            // A positive imgId shows a resource image first, which stays in place if the URL is
            // null or the load fails.
            if(imgId > 0) {
                this.setImageResource(imgId);
            }
            if (url_str == null) {
                return;
            }
            this.setImageUrl(url_str, callBack);
        }

        public void setImageUrl(String url_str){
            this.setImageUrl(url_str, null);
        }

        /**
         * On success the bitmap is set before the caller's callback runs; errors go only to the
         * callback and leave the current image.
         */
        public void setImageUrl(String url_str, final CallBack.NetImage callBack){
            new XImage(url_str, new CallBack.NetImage() {
                @Override
                public void onSuccess(Bitmap bm) {
                    setImageBitmap(bm);
                    if (callBack != null) {
                        callBack.onSuccess(bm);
                    }
                }

                @Override
                public void onError(String error) {
                    if (callBack != null) {
                        callBack.onError(error);
                    }
                }
            });

        }

        /**
         * Sets bm after ms milliseconds, through XSystem.delay.
         */
        public void setImageBitmap(final Bitmap bm, int ms){
            XSystem.delay(ms, new CallBack.Default() {
                @Override
                public void run() {
                    setImageBitmap(bm);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public static class XImage {
        /**
         * Work starts as soon as the loader is built. The callback runs on the constructing
         * thread, which needs a Looper for new Handler().
         */
        public XImage(final String url_str, final CallBack.NetImage callBack){
            // The cache key is the MD5 of the URL, checked on the calling thread before the worker
            // starts.
            final Boolean exists = Cache.exists(XSystem.md5(url_str));
            // A one-element array lets the worker thread pass its result to runnable.
            final Bitmap[] resp = new Bitmap[1];
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A null bitmap, from a failed request, a non-200 reply or data that cannot be
                    // decoded, is reported as an error.
                    if (resp[0] != null) {
                        if (callBack != null) {
                            callBack.onSuccess(resp[0]);
                        }
                    } else {
                        if (callBack != null) {
                            callBack.onError("图片加载错误");
                        }
                    }
                    // Only freshly fetched images are written, on another thread after the
                    // callback, at quality 50.
                    if(!exists){
                        // 设置缓存
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                Cache.writeBitmapToFile(XSystem.md5(url_str), resp[0], 50);
                            }
                        };
                        thread.start();
                    }
                }
            };

            Thread thread = new Thread() {
                @Override
                public void run() {
                    if(exists){
                        resp[0] = Cache.readBitmapFromAssetsFile(XSystem.currentActivity,XSystem.md5(url_str));
                    }else {
                        try {
                            URL url = new URL(url_str);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            // Only the connect phase has a 10 s limit.
                            connection.setConnectTimeout(10000);

                            // The API's session cookie goes to, and comes from, the API's own host only.
                            boolean apiHost = url_str.startsWith(XSystem.data.get("API_URL") + "/");
                            // The prefix includes the slash, so a host whose name merely begins
                            // with the API host's name does not match.
                            if(apiHost && XSystem.data.get("API_COOKIE") != null){
                                connection.setRequestProperty("Cookie", String.valueOf(XSystem.data.get("API_COOKIE") ));
                            }

                            if (connection.getResponseCode() == 200) {
                                Map<String, List<String>> map = connection.getHeaderFields();
                                if (apiHost && map.get("Set-Cookie") != null) {
                                    StringBuilder cookie_str = new StringBuilder();
                                    List<String> cookies = map.get("Set-Cookie");

                                    for (String c : cookies) {
                                        // Only name=value is sent back, not the attributes after it.
                                        cookie_str.append(c.split(";")[0]).append(";");
                                    }
                                    // Drops the trailing ";": "a=1; Path=/" and "b=2; HttpOnly"
                                    // become "a=1;b=2".
                                    cookie_str.deleteCharAt(cookie_str.length() - 1);
                                    // Locks the shared map while replacing the cookie, since
                                    // several loaders may write at the same time.
                                    synchronized (XSystem.data) {
                                        XSystem.data.put("API_COOKIE", cookie_str.toString());
                                    }
                                }

                                InputStream is = connection.getInputStream();

                                // decodeStream returns null for data it cannot decode, and the
                                // runnable then reports an error.
                                resp[0] = BitmapFactory.decodeStream(is);

                                is.close();
                            } else {
                                XSystem.print("服务器错误");
                            }
                            connection.disconnect();
                        } catch (IOException e) {
                            // An I/O failure leaves resp[0] null, and the runnable below is still
                            // posted.
                            XSystem.print(e);
                        }
                    }

                    // Posted on every path through the try, so the result reaches the constructing
                    // thread.
                    handler.post(runnable);

                }
            };
            thread.start();

        }
    }
}
