/*
 * Shows a payment and withdrawal screen with a back button and two rows: a grey section label and
 * a white row prompting the user to bind an Alipay account. Tapping either row starts
 * Common.alipayLogin.
 */
package com.norvirel.app.norvirel;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.Objects;

public class PayInfoActivity extends Init {
    ImageView idCard;
    int marginHeight;
    String alipay = "", paypassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float ws = XSystem.windowScale;
        this.marginHeight = (int) (26f * ws);
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(XSystem.colorIntWithHexString("#f1f1f1"));
        root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.setContentView(root);

        UI.Nav nav = new UI.Nav(this, "支付提现", (int) (120f * ws));
        nav.setId(View.generateViewId());
        root.addView(nav);
        nav.leftIcon("icon-arrow-left", (int) (48f * ws), (int) (48f * ws), (int) (this.marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        // The array is not kept, but the call still throws if the activity is started without
        // extras.
        Objects.requireNonNull(this.getIntent().getExtras()).getStringArray("params");
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        RelativeLayout.LayoutParams scroll_p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scroll_p.addRule(RelativeLayout.BELOW, nav.getId());
        scroll.setLayoutParams(scroll_p);
        root.addView(scroll);
        LinearLayout linear = new LinearLayout(this);
        linear.setId(View.generateViewId());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        scroll.addView(linear);

        String[] bgColor = {
                "#f1f1f1",
                "#FFFFFF",
        };
        String[] info = {
                "信息填写",
                "支付宝",
        };

        // Two rows: index 0 is the grey section label, and index 1 is the white binding row, which
        // gets value text and a 1 px divider below it.
        for (int i = 0; i < bgColor.length; i++) {
            UI.Line line = new UI.Line(this, (int) (120f * ws), XSystem.colorIntWithHexString(bgColor[i]));
            line.setText(info[i], 16, XSystem.colorIntWithHexString("#AAAAAA"));
            linear.addView(line);
            if (i == 1) {
                line.setValue("点击绑定支付宝", 18, XSystem.colorIntWithHexString("#CCCCCC"));
            }
            line.setRightEnableIcon(true);

            if (i == 1) {
                View last_line = new View(this);
                last_line.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
                last_line.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
                linear.addView(last_line);
            }

            // Attached to both rows, so tapping the label row also starts the Alipay login.
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转阿里登陆
                    Common.alipayLogin(PayInfoActivity.this);
                }
            });
        }
    }
}
