/*
 * Activity that displays the shared XWebView stored in XSystem.data rather than building its own.
 * onCreate attaches that view, the back key goes to web history first, and onDestroy destroys the
 * view and stores a fresh one for the next launch.
 */
package com.solveza.android.xframe;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

/**
 * 承载XWebView的Activity
 *
 */
public class XWebActivity extends Activity {
    private XWebView contentView;
    private CallBack.XActivity callback;
    public void setCallback(CallBack.XActivity callback){
        this.callback=callback;
    }

    /**
     * The view is stored even when callback is null; in that case the view keeps whatever callback
     * it already had.
     */
    public void setXWebView(XWebView webView,CallBack.XActivity callback){
        //将webview存入
        XSystem.data.put("XWebView",webView);
        if(callback!=null){
            webView.callback=callback;
            setCallback(callback);
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view comes from the shared map, so it does not matter which instance setXWebView was
        // called on.
        this.contentView=(XWebView)XSystem.data.get("XWebView");
        if(this.contentView!=null){
            setContentView(contentView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按键先交给网页，网页可后退时不关闭页面
        if(contentView!=null && contentView.onKeyDown(keyCode,event)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(contentView!=null){
            XSystem.print("webview 即将清理");
            // Destroy and replacement share one try, so if destroy throws, the map still holds the
            // destroyed view.
            try{
                contentView.destroy();
                // The next web view is built on the screen that opened this one, which lives on.
                XSystem.data.put("XWebView",new XWebView(XSystem.currentActivity));
            }catch (Exception ex){
                XSystem.print(ex);
            }
        }
    }
}
