package com.solveza.android.xframe;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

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
        this.contentView=(XWebView)XSystem.data.get("XWebView");
        if(this.contentView!=null){
            setContentView(contentView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(contentView!=null){
            XSystem.print("webview 即将清理");
            try{
                contentView.destroy();
                XSystem.data.put("XWebView",new XWebView(this));
            }catch (Exception ex){
                XSystem.print(ex);
            }
        }
    }
}
