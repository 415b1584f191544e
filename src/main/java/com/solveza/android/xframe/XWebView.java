/*
 * Web view built on the Tencent X5 (com.tencent.smtt) classes, with JavaScript, DOM storage,
 * geolocation and wide-viewport scaling turned on. Its client keeps http(s) navigation inside the
 * view, sends other schemes to outside apps, and reports page start and finish to the optional
 * callback. A 5-pixel red bar along the top tracks load progress and fades out shortly after 100%.
 * The constructor calls XSystem.getWindowSize, so XSystem.currentActivity must already be set.
 */
package com.solveza.android.xframe;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class XWebView extends WebView {
    /**
     * May be null; each page event checks it at that moment, so it can be set after construction,
     * as XWebActivity.setXWebView does.
     */
    public CallBack.XActivity callback;
    @SuppressLint("SetJavaScriptEnabled")
    public XWebView(Activity activity) {
        super(activity);
        // WebView加载web资源
        WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);

        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        //设置编码
        settings.setDefaultTextEncodingName("UTF-8");
        //  添加一个支持js调用 android 方法
        this.addJavascriptInterface(this, "NativeMethod");
        // 设置WebView的客户端
        final XWebView that = this;
        this.setWebViewClient(new WebViewClient(){
            // 开始加载回调
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                XSystem.print("开始加载");
                if(that.callback!=null){
                    that.callback.OnStarted(view,url);
                }
            }

            // 加载完成回调
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                XSystem.print("加载结束");
                if(that.callback!=null){
                    that.callback.OnFinished(view,url);
                }
            }

            /* 在WebView中而不是系统默认浏览器中显示页面
             * 其他协议的链接（如 tel: mailto:）交给对应的应用
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "http" also matches https. Schemes such as tel: or mailto: go to an ACTION_VIEW
                // intent, a missing handler is only logged, and true is returned so the view
                // itself never loads them.
                if (!url.startsWith("http")) {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        XSystem.print(e);
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
            /*
             * 请求错误
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                XSystem.print("请求错误");
            }
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
                XSystem.print("SSL报错");
            }
        });
        // 顶部加载进度条
        int[] windowSize = XSystem.getWindowSize();
        final int maxWidth = windowSize[0];
        final View progressbar = new View(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(windowSize[0],5);
        progressbar.setBackgroundColor(XSystem.colorIntWithHexString("#FF0000"));
        XSystem.print(progressbar.getWidth());
        ObjectAnimator.ofFloat(progressbar, "x", new float[]{progressbar.getX(),-maxWidth}).setDuration(0).start();
        this.addView(progressbar,lp);
        this.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressbar.setVisibility(VISIBLE);
                // Integer math: with maxWidth 1080 and progress 40, x = -(60*1080)/100 = -648,
                // leaving 432 px visible; at 100, x is 0 and the bar is full width.
                ObjectAnimator.ofFloat(progressbar, "x", new float[]{progressbar.getX(),-(100-progress)*maxWidth/100}).setDuration(200).start();
                if(progress == 100){
                    // 500 ms after completion the bar fades over 200 ms, then is set to GONE and
                    // its alpha restored to 1, so the next load's VISIBLE call shows it again.
                    XSystem.delay(500, new CallBack.Default() {
                        @Override
                        public void run() {
                            progressbar.animate().alpha(0).setDuration(200).withEndAction(new Runnable(){
                                @Override
                                public void run() {
                                    progressbar.setVisibility(GONE);
                                    progressbar.setAlpha(1);
                                }
                            });
                        }
                    });

                }
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否是返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && this.canGoBack()) {
            //网页可以后退时，返回上一页
            this.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /*
     * js 调用
     */
    @JavascriptInterface
    public void postMessage(String name) {
        XSystem.print(name);
    }
}
