/*
 * Serves as the base activity of the framework: each new instance records the screen size and
 * itself as XSystem.currentActivity, creates the shared XWebView once per process, and stores the
 * launching intent's NOTICE extra as FROM_NOTICE.
 */
package com.solveza.android.xframe;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

@SuppressLint("Registered")
public class Init extends AppCompatActivity {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        XSystem.windowWidth = metric.widthPixels;     // 屏幕宽度（像素）
        XSystem.windowHeight = metric.heightPixels;   // 屏幕高度（像素）

        // The most recently created activity becomes current, even if an older one is resumed
        // later.
        XSystem.currentActivity = this;

        //首次启动时创建全局 XWebView
        if (XSystem.data.get("XWebView") == null) {
            XSystem.data.put("XWebView", new XWebView(this));
        }


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            int fromNotice = 0;

            try {
                // A missing or non-numeric NOTICE throws NumberFormatException, so FROM_NOTICE is
                // stored as 0.
                fromNotice = Integer.valueOf(bundle.getString("NOTICE"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            XSystem.data.put("FROM_NOTICE", fromNotice);

        }

        XSystem.print("-=-=-=-=-=-=-=-=-=-" + this.getClass().toString() + "程序启动分割线" + "-=-=-=-=-=-=-=-=-=-");


    }
}
