/*
 * Shows one 200x200 icon named "icon-icon-8", loaded through XSystem.getIcon, centred on a white
 * full-screen layout.
 */
package com.norvirel.app.norvirel;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.XSystem;

public class TestActivity extends Init {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout main = new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
        setContentView(main);

        SVGReader.CanvasView icon = XSystem.getIcon(this, 200, 200, "icon-icon-8");
        // The cast assumes getIcon already attached RelativeLayout.LayoutParams. The centring rule
        // is added before addView, so the layout applies it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)icon.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        main.addView(icon);
    }
}
