/*
 * Shows a profile list of avatar, name, phone and registration time, read from the string array
 * passed as "params", and lets the user change the avatar. Tapping the avatar row opens the camera
 * screen. When that screen returns a URL, onActivityResult shows the new image and sets the URL as
 * this screen's result for the caller. The other rows only display their values.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.ArrayList;
import java.util.Objects;

public class MeInfoActivity extends Init {
    /**
     * Avatar view created for the first row and reused in onActivityResult to show the new image.
     */
    private ImageView avatar;
    /**
     * Spacing unit set in onCreate to 26 scaled px.
     */
    private int marginHeight = 0;
    private TextView usernameValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        this.setContentView(layout);
        float ws = XSystem.windowScale;
        this.marginHeight = (int) (26 * ws);
        int lineHeight = (int) (120 * ws);
        UI.Nav nav = new UI.Nav(this, "个人信息", lineHeight);
        nav.setId(View.generateViewId());
        layout.addView(nav);
        nav.leftIcon("icon-arrow-left", (int) (ws * 48), (int) (ws * 48), (int) (this.marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        final RelativeLayout.LayoutParams main_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        main_layoutParams.addRule(RelativeLayout.BELOW, nav.getId());
        main_layoutParams.topMargin = this.marginHeight;
        main.setLayoutParams(main_layoutParams);
        layout.addView(main);

        // Throws if the activity starts without extras. The array is read by position to match
        // title, and rows beyond its length are left blank.
        final String[] values = Objects.requireNonNull(this.getIntent().getExtras()).getStringArray("params");
        String[] colors = {"#FF8800", "#4E4E4E", "#4E4E4E", "#4E4E4E"};
        String[] title = {"头像", "姓名", "手机号", "注册时间"};
        // Indexed by row, but only row 0 gets a click listener, so only the first entry is ever
        // run from this screen.
        ArrayList<CallBack.Default> callbacks = new ArrayList<>();
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("头像操作");
                String avatarUrl = values[0];
                // The result is handled in onActivityResult, which passes the new URL back to the
                // caller.
                XSystem.pushActivity(MeInfoActivity.this, new CameraActivity(), new String[]{avatarUrl}, Common.RESULT_CAMERA);
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("昵称操作");
            }
        });
        for (int i = 0; i < title.length; i++) {
            final RelativeLayout line = new RelativeLayout(this);
            line.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
            final RelativeLayout.LayoutParams line_layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
            line.setLayoutParams(line_layoutParams);
            main.addView(line);

//          title
            TextView titleView = new TextView(this);
            titleView.setTextSize(0, 36 * ws);
            titleView.setTextColor(XSystem.colorIntWithHexString(colors[i]));
            titleView.setText(title[i]);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            titleParams.leftMargin = this.marginHeight;
            titleView.setLayoutParams(titleParams);
            line.addView(titleView);

//            value
            RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            View valueView = null;
            if (i == 0) {
                // Row 0 shows the image at values[0] in an 80 scaled px square, centred
                // vertically, instead of a text value.
                valueView = new UI.XImageView(this, values[i], null, R.mipmap.ic_launcher_round);
                valueParams.width = valueParams.height = (int) (80 * ws);
                valueParams.addRule(RelativeLayout.CENTER_VERTICAL);
                this.avatar = (ImageView) valueView;
            } else {
                valueView = new TextView(this);
                ((TextView) valueView).setTextSize(0, 36 * ws);
                ((TextView) valueView).setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
                // Guards against a shorter array; for example, three values leave the
                // registration-time row empty.
                if (values.length > i) {
                    ((TextView) valueView).setText(values[i]);
                }
                ((TextView) valueView).setGravity(Gravity.CENTER_VERTICAL);
                if (title[i] == "昵称") {
                    this.usernameValue = (TextView) valueView;
                }
            }

            valueParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            // Leaves room for the arrow on row 0: two margins plus 50 scaled px, which is 26*2+50
            // = 102 px at scale 1.
            valueParams.rightMargin = (this.marginHeight * 2) + (int) (50 * ws);
            valueView.setLayoutParams(valueParams);
            line.addView(valueView);

            // Only the avatar row gets an arrow and becomes clickable.
            if (i < 1) {
                SVGReader.CanvasView icon = XSystem.getIcon(this,
                        (int) (36 * ws),
                        (int) (36 * ws),
                        "icon-arrow-right", "#CCCCCC");
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
                params.alignWithParent = true;
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.rightMargin = this.marginHeight;
                line.addView(icon);
                final int index = i;
                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callbacks.get(index).run();
                    }
                });
            }else{
                // valueParams is the same object already set on valueView, so changing it here
                // still takes effect at layout.
                valueParams.rightMargin = this.marginHeight;
            }

            // Adds a 1 px divider after each row.
            View view = new View(this);
            view.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
            main.addView(view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Common.RESULT_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the URL that the camera screen returns under "callback".
                    String callback = data.getExtras().getString("callback");
                    if (callback != null) {
                        // Sets RESULT_OK with "callback" so MeFragment's RESULT_USER_INFO branch can
                        // update its avatar. With a null URL no result is set, and the caller gets
                        // RESULT_CANCELED.
                        this.setResult(Activity.RESULT_OK, new Intent().putExtra("callback", callback));
                        new UI.XImage(callback, new CallBack.NetImage() {
                            @Override
                            public void onSuccess(Bitmap image) {
                                avatar.setImageBitmap(image);
                            }

                            @Override
                            public void onError(@android.support.annotation.Nullable String error_message) {

                            }
                        });
                    }
                }
        }
    }
}
