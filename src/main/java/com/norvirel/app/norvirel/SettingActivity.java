/*
 * Builds a settings screen in code: a nav bar whose back arrow finishes the screen, two tappable
 * rows (real-name verification and cache clearing), and a red logout button. The rows come from
 * parallel label and colour arrays plus a callback list, and tapping a row runs the callback at
 * the same index. The first entry of the "params" string array in the launching intent says
 * whether the user is already verified. A successful verification result updates that row and is
 * passed back to this screen's caller. Both onCreate and the cache-clear dialog refresh the size
 * shown through getCacheSize, which needs cacheLine to be set by the row loop first.
 */
package com.norvirel.app.norvirel;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longsh.optionframelibrary.OptionMaterialDialog;
import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.ArrayList;
import java.util.Objects;

public class SettingActivity extends Init {

    /**
     * Row spacing in pixels: 26 design units times XSystem.windowScale, set in onCreate. It is
     * reused for the back-icon offset, the top margin below the nav bar and the thick gap
     * dividers.
     */
    private int marginHeight = 0;
    /**
     * Filled in by the row loop in onCreate. getCacheSize writes the size into its value, so
     * getCacheSize must not run before that loop.
     */
    private UI.Line cacheLine;
    /**
     * Filled in by the row loop. onActivityResult changes its text and removes its click listener
     * once verification succeeds.
     */
    private UI.Line realnameLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout main = new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        setContentView(main);
        final SettingActivity activity = this;
        float scale = XSystem.windowScale;
        // With a scale of 2.0 this gives 52 px, and the back icon's left offset becomes (int)(52 /
        // 1.2) = 43 px.
        marginHeight = (int)(26 * scale);
        final int height = (int)(120 * XSystem.windowScale);
        UI.Nav nav = new UI.Nav(this, "设置", height);
        nav.setId(View.generateViewId());
        main.addView(nav);
        final int iconSize = (int)(48 * XSystem.windowScale);
        nav.leftIcon("icon-arrow-left", iconSize, iconSize, (int)(marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        infoParams.addRule(RelativeLayout.BELOW, nav.getId());
        infoParams.topMargin = marginHeight;
        info.setLayoutParams(infoParams);
        main.addView(info);
        // Throws NullPointerException if the activity was started without extras. Indexing [0]
        // later also needs a non-null array with at least one element; a non-null first entry
        // means the user is already verified.
        final String[] intentParams = Objects.requireNonNull(getIntent().getExtras()).getStringArray("params");
        String[] color = new String[]{"#FF8800", "#4E4E4E"};
        String[] text = new String[]{"实名认证", "清除缓存"};
        // Callback order must match the order of text and color, because each row runs
        // callbacks.get(i): index 0 is verification and index 1 is cache clearing.
        final ArrayList<CallBack.Default> callbacks = new ArrayList<>();
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("实名认证");
                // Only unverified users are sent on; onActivityResult handles the result.
                if(intentParams[0] == null){                        //用户是否已认证
                    // The request code Common.RESULT_VERIFY is the value onActivityResult switches
                    // on to recognise this result.
                    XSystem.pushActivity(activity, new VerifyActivity(), null, Common.RESULT_VERIFY);
                }
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                final OptionMaterialDialog mMaterialDialog = new OptionMaterialDialog(activity);
                mMaterialDialog.setTitle("确认操作")
                        .setMessage("删除所有缓存数据后，会重新初始化项目!")
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                // Clears the cache with a null argument, whereas logout passes the
                                // single key "LOGIN_INFO". getCacheSize then re-reads the total so
                                // the row shows the size after clearing.
                                Cache.clean(null);
                                activity.getCacheSize();
                            }
                        })
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                            }
                        })
                        .setCanceledOnTouchOutside(true)
                        .show();

            }
        });

        for(int i = 0; i < text.length; i++){
            final UI.Line line = new UI.Line(this, height, XSystem.colorIntWithHexString("#FFFFFF"));
            info.addView(line);
            line.setText(text[i], 18, XSystem.colorIntWithHexString(color[i]));
            line.setRightEnableIcon(true);
            // Reference comparison works here because both sides are the same compile-time string
            // literal, which Java interns to one object. A label built at runtime would match
            // neither branch.
            if(text[i] == "清除缓存"){
                cacheLine = line;
            }else if(text[i] == "实名认证"){
                realnameLine = line;
                // A verified user sees a grey label in the row's value. Otherwise the value is an
                // empty string, and only then does the callback open verification.
                line.setValue(intentParams[0] != null ? "已实名" : "", 18, XSystem.colorIntWithHexString("#CCCCCC"));
            }
            // Copied into an effectively final local so the anonymous listener captures this row's
            // index and not the changing loop variable.
            final int index = i;
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.get(index).run();
                }
            });
            View divider = new View(this);
            divider.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
            // With two rows, i == 0 takes this branch: the first row is followed by a
            // marginHeight-tall gap and the last row by a 1 px line. The extra divider added after
            // the loop then separates the rows from the logout button.
            if(i == text.length - 2){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, marginHeight);
                divider.setLayoutParams(params);
            }else{
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                divider.setLayoutParams(params);
            }
            info.addView(divider);
        }
        View divider = new View(this);
        divider.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, marginHeight);
        divider.setLayoutParams(dividerParams);
        info.addView(divider);

        TextView logoutButton = new TextView(this);
        logoutButton.setText("退出登录");
        // Size is given in raw pixels scaled by windowScale, so a scale of 2.0 gives 72 px text.
        logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * XSystem.windowScale);
        logoutButton.setGravity(Gravity.CENTER);
        logoutButton.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        logoutButton.setBackgroundColor(XSystem.colorIntWithHexString("#FF0000"));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        logoutButton.setLayoutParams(buttonParams);
        info.addView(logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the "LOGIN_INFO" cache entry is removed and Common.logout runs before
                // the screen closes. Result code 2 lets the caller tell a logout apart from
                // RESULT_OK, which means verification.
                Common.api(activity, "/api/app/logout", null, new CallBack.Net() {
                    @Override
                    public void onSuccess(Object data) {
                        Cache.clean("LOGIN_INFO");
                        Common.logout();
                        setResult(2);
                        activity.finish();
                    }

                    @Override
                    public void onError(Object data) {

                    }
                });
            }
        });

        // Called only after the row loop has assigned cacheLine, so the first display of the size
        // does not fail on a null field.
        getCacheSize();
    }

    /**
     * Public so the dialog's callback can refresh the size through the captured activity. If
     * DataCleanManager throws, the exception is printed and the row shows an empty string.
     */
    public void getCacheSize(){
        String cacheSize = "";
        try{
            cacheSize = Cache.DataCleanManager.getTotalCacheSize(this);
        }catch(Exception e){
            XSystem.print(e);
        }
        cacheLine.setValue(cacheSize, 18, XSystem.colorIntWithHexString("#CCCCCC"));
    }

    //Activity回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // This is the result from the verification screen.
            case Common.RESULT_VERIFY:
                if(resultCode == RESULT_OK){
                    // Assumes the verification screen returned an Intent with extras. Its
                    // "callback" string is forwarded unchanged in this screen's own RESULT_OK
                    // result.
                    Bundle params = data.getExtras();
                    String callback = params.getString("callback");
                    realnameLine.getValue().setText("已实名");
                    realnameLine.setOnClickListener(null);                   //不允许用户点击
                    setResult(RESULT_OK, new Intent().putExtra("callback", callback));
                }
                break;
            // Any other request code only prints a message and changes nothing.
            default:
                XSystem.print("返回异常");
        }
    }

}
