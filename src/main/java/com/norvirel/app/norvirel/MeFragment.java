/*
 * Builds the profile tab: a header with avatar, name and phone, then six tappable rows that each
 * open another screen, and fills the header from the user-info endpoint. onCreateView lays out the
 * views and stores the ones getUserInfo later fills (username, phone, userlevel, avatar, lines,
 * top), so getUserInfo must run after them, which is why onCreateView calls it last. Values
 * fetched there (avatarUrl, idno, nextLevel, upLevelFee) are read later by the row callbacks when
 * a row is tapped. onActivityResult routes returns from those screens: most reload the profile,
 * while the profile-info screen hands back a new avatar URL.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment {
    /**
     * Both are filled only by a successful getUserInfo; until then they are null and are passed
     * that way to the VIP and settings screens.
     */
    private String avatarUrl,
            idno
            ;
    TextView username, phone;
    /**
     * These start empty so the row callbacks can run before the profile loads. A nextLevel of "2"
     * makes the agent and invite rows show a dialog instead of opening their screens.
     */
    String upLevelFee = "",
            nextLevel = "";
    /**
     * Value label of the first row, assigned in the row loop; getUserInfo writes the level name
     * here and the VIP callback reads it back.
     */
    TextView userlevel = null;
    private ImageView avatar;
    String token = "";
    /**
     * Rows keyed by title whose opacity getUserInfo sets from nextLevel; only the agent and invite
     * rows are put in.
     */
    HashMap<String, UI.Line> lines = new HashMap<>();
    /**
     * Header container; its click listener is attached only after a successful profile load.
     */
    RelativeLayout top;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_me, container, false);
        Context context = root.getContext();

        float ws = XSystem.windowScale;
        // Shared spacing unit for paddings, margins and gaps; for example, a windowScale of 1.5
        // gives 39 px.
        int marginHeight = (int) (26 * ws);
        LinearLayout main_view = root.findViewById(R.id.me_main_view);

        top = root.findViewById(R.id.me_top);
        top.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
        ((LinearLayout.LayoutParams) top.getLayoutParams()).bottomMargin = marginHeight;
        avatar = root.findViewById(R.id.me_avatar);
        RelativeLayout.LayoutParams avatar_p = (RelativeLayout.LayoutParams) this.avatar.getLayoutParams();
        // The avatar is a square one fifth of the window width; a 1080 px wide window gives 216 x
        // 216.
        avatar_p.width = XSystem.windowWidth / 5;
        avatar_p.height = avatar_p.width;

        username = root.findViewById(R.id.me_username);
        username.setGravity(Gravity.CENTER_VERTICAL);
        username.setTextSize(0, 40 * ws);
        username.setTextColor(XSystem.colorIntWithHexString("#ffffff"));
        RelativeLayout.LayoutParams username_p = (RelativeLayout.LayoutParams) username.getLayoutParams();
        // Name and phone each take half the avatar height (108 px in the 216 example), so the two
        // lines stack beside the avatar, with the phone BELOW the name.
        username_p.height = avatar_p.height / 2;
        username_p.addRule(RelativeLayout.END_OF, R.id.me_avatar);
        username_p.leftMargin = marginHeight;

        this.phone = root.findViewById(R.id.me_phone);
        phone.setGravity(Gravity.CENTER_VERTICAL);
        phone.setTextColor(XSystem.colorIntWithHexString("#ffffff"));
        phone.setText("手机号");
        RelativeLayout.LayoutParams phone_p = (RelativeLayout.LayoutParams) phone.getLayoutParams();
        phone_p.addRule(RelativeLayout.END_OF, R.id.me_avatar);
        phone_p.addRule(RelativeLayout.BELOW, R.id.me_username);
        phone_p.height = username_p.height;
        phone_p.leftMargin = marginHeight;

//      箭头图片
        SVGReader.CanvasView icon = XSystem.getIcon(context,
                (int) (36 * ws),
                (int) (36 * ws),
                "icon-arrow-right", "#FFFFFF");
        // The arrow needs an id because the QR icon is positioned START_OF it.
        icon.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        params.alignWithParent = true;
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        top.addView(icon);
//      二维码图片
        SVGReader.CanvasView icon1 = XSystem.getIcon(context,
                (int) (54 * ws),
                (int) (54 * ws),
                "icon-qrcode", "#FFFFFF");
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) icon1.getLayoutParams();
        params1.alignWithParent = true;
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.addRule(RelativeLayout.START_OF, icon.getId());
        params1.rightMargin = marginHeight;
        top.addView(icon1);

        // Four parallel arrays indexed by row. The callbacks list below must be filled in the same
        // order, because each row runs callbacks.get(i).
        String[] iconPath = {"icon-crown", "icon-asset", "icon-all-day", "icon-friends", "icon-add-friend", "icon-setting"};
        String[] iconColor = {"#FF8800", "#4E4E4E", "#4E4E4E", "#4E4E4E", "#4E4E4E", "#4E4E4E",};
        String[] title = {"会员等级", "我的账户", "办卡进度", "我的代理", "邀请注册", "设置"};
        String[] info = {"初级会员", "", "", "", "", ""};

        ArrayList<CallBack.Default> callbacks = new ArrayList<>();
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("会员等级操作");
                // Passes the avatar URL, the current level text, the upgrade fee and the next
                // level by position. Before the profile loads, these are null, the initial row
                // text and two empty strings.
                XSystem.pushActivity(MeFragment.this, new VipActivity(), new String[]{MeFragment.this.avatarUrl, MeFragment.this.userlevel.getText().toString(), MeFragment.this.upLevelFee, nextLevel}, Common.RESULT_UP_VIP);
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("我的账户操作");
                // Request code 2 is matched in onActivityResult, where result code 2 can run
                // MainActivity's first callback.
                XSystem.pushActivity(MeFragment.this, new WithdrawActivity(), null, 2);
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("办卡进度操作");
                XSystem.pushActivity(MeFragment.this, new CardProgressActivity(), null);
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("我的代理操作");
                // When the profile reports next level "2", a tap shows a dialog instead of opening
                // the screen; getUserInfo also draws these rows at half opacity in that case.
                if (nextLevel.equals("2")) {
                    Common.dialog(context, "<font color=red>钻石会员专享</font>", "开通钻石会员才可以组建代理团队", null);
                } else {
                    XSystem.pushActivity(MeFragment.this, new AgentActivity(), null);
                }
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("邀请注册");
                if (nextLevel.equals("2")) {
                    Common.dialog(context, "<font color=red>钻石会员专享</font>", "开通钻石会员才可以邀请好友注册", null);
                } else {
                    XSystem.pushActivity(MeFragment.this, new ShareActivity(), null);
                }
            }
        });
        callbacks.add(new CallBack.Default() {
            @Override
            public void run() {
                XSystem.print("设置操作");
                // Request code 7 is handled together with the other reload cases in
                // onActivityResult.
                XSystem.pushActivity(MeFragment.this, new SettingActivity(), new String[]{idno}, 7);
            }
        });

        for (int i = 0; i < title.length; i++) {
            // Each row is 120 scaled px tall on white, with a 48 scaled px icon, the title in the
            // row colour, grey value text and a right arrow.
            UI.Line line = new UI.Line(context, (int) (120 * ws), XSystem.colorIntWithHexString("#FFFFFF"));
            main_view.addView(line);
            line.setIcon(XSystem.getIcon(context,
                    (int) (48 * ws),
                    (int) (48 * ws),
                    iconPath[i], iconColor[i]));


            line.setText(title[i], 18, XSystem.colorIntWithHexString(iconColor[i]));
            TextView line_value = line.setValue(info[i], 18, XSystem.colorIntWithHexString("#CCCCCC"));
            line.setRightEnableIcon(true);

            View view = new View(context);
            view.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
            // The first row and the agent row are followed by a 1 px divider; every other row is
            // followed by a grey gap marginHeight tall.
            if (i < 1 || title[i] == "我的代理") {
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
            } else {
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, marginHeight));
            }
            main_view.addView(view);

            // Copied into a final local so that each listener keeps its own row index.
            final int index = i;
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.get(index).run();
                }
            });

            // Only these two rows are registered for opacity changes, and only the first row's
            // value label is kept for the level text.
            if (title[i].equals("我的代理") || title[i].equals("邀请注册")) {
                lines.put(title[i], line);
            } else if (title[i].equals("会员等级")) {
                this.userlevel = line_value;
            }


        }

        // Runs after every view field above is assigned, because the network callback writes into
        // them.
        this.getUserInfo();
        return root;
    }

    public void getUserInfo() {
        // The loading handle is hidden on both the success and the error path.
        int loading = XSystem.showLoading(this);
        Common.api(getContext(), "/api/app/userinfo", null, new CallBack.Net() {
            @Override
            public void onSuccess(@android.support.annotation.Nullable Object data) {
                XSystem.hideLoading(MeFragment.this, loading);
                // The token is read from the shared XSystem data store when the response arrives.
                MeFragment.this.token = (String) XSystem.data.get("login.token");
                JSONObject jData = (JSONObject) data;
                XSystem.print(jData);
                try {
                    // Fields are applied in order inside one try. A JSONException partway through
                    // leaves the earlier fields shown and skips the rest, including the header
                    // click listener.
                    jData = jData.getJSONObject("data");
                    phone.setText(jData.getString("username"));
                    // When idno is present, the real name is shown, but a nickname that is present
                    // then replaces it.
                    if (!jData.isNull("idno")) {
                        idno = jData.getJSONObject("idno").getString("value");
                        username.setText(jData.getJSONObject("realname").getString("value"));
                    }
                    if (!jData.isNull("nickname")) {
                        username.setText(jData.getJSONObject("nickname").getString("value"));

                    }
                    if (!jData.isNull("level")) {
                        MeFragment.this.userlevel.setText(jData.getJSONObject("level").getString("level_name"));
                        MeFragment.this.nextLevel = jData.getJSONObject("level").getString("next_level");
                        // Opacity is set again on every load, so rows dimmed for next level "2"
                        // return to full opacity once a reload reports another level.
                        for (String key : MeFragment.this.lines.keySet()) {
                            UI.Line line = MeFragment.this.lines.get(key);

                            if (MeFragment.this.nextLevel.equals("2")) {
                               line.setAlpha(0.5F);
                            } else {
                                line.setAlpha(1f);
                            }
                        }
                        if (!jData.getJSONObject("level").isNull("up_level_fee")) {
                            // The fee arrives in hundredths and is divided by 100; for example,
                            // "9900" becomes "99.0".
                            upLevelFee = String.valueOf((Float.parseFloat(jData.getJSONObject("level").getString("up_level_fee")) / 100f));
                        }
                    }
                    if (!jData.isNull("avatar")) {
                        MeFragment.this.avatarUrl = jData.getJSONObject("avatar").getString("value");
                        // The image loads asynchronously, and a failed load leaves the previous
                        // image in place.
                        new UI.XImage(MeFragment.this.avatarUrl, new CallBack.NetImage() {
                            @Override
                            public void onSuccess(Bitmap image) {
                                avatar.setImageBitmap(image);
                            }

                            @Override
                            public void onError(@android.support.annotation.Nullable String error_message) {

                            }
                        });
                    }
                    XSystem.print("头像地址" + avatarUrl + ": " + jData.isNull("avatar"));

                    // getString throws if create_time is missing, and in that case the header
                    // stays unclickable.
                    String create_time = jData.getString("create_time");
                    top.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // MeInfoActivity reads this array by position: avatar URL, displayed
                            // name, phone, registration time. Its result is a new avatar URL.
                            XSystem.pushActivity(MeFragment.this, new MeInfoActivity(), new String[]{avatarUrl, username.getText().toString(), phone.getText().toString(), create_time}, Common.RESULT_USER_INFO);
                        }
                    });

                } catch (JSONException e) {
                    XSystem.print(e);
                }


            }

            @Override
            public void onError(@android.support.annotation.Nullable Object data) {
                XSystem.hideLoading(MeFragment.this, loading);
                try {
                    JSONObject jData = new JSONObject(String.valueOf(data));
                    // Only code "000001" leads to the login screen. Other error
                    // payloads are just logged.
                    if (jData.getString("code").equals("000001")) {
                        XSystem.pushActivity(MeFragment.this, new LoginActivity(), null, Common.RESULT_LOGIN);
                    }
                } catch (JSONException e) {
                    XSystem.print(e);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays empty when no Intent or no extras come back; only the RESULT_USER_INFO branch uses
        // it.
        String callback = "";
        if (data != null) {
            callback = data.getExtras() != null ? data.getExtras().getString("callback") : "";
        }
        XSystem.print("MeFragment: requestCode" + String.valueOf(requestCode));
        XSystem.print("MeFragment: resultCode" + String.valueOf(resultCode));
        XSystem.print("MeFragment: callback" + String.valueOf(callback));

        switch (requestCode) {
            // Requests 2 (account), VIP, login and 7 (settings) share handling. RESULT_OK reloads
            // the profile. Result code 2 runs the first callback of MainActivity, and only when
            // hosted there.
            case 2:
            case Common.RESULT_UP_VIP:
            case Common.RESULT_LOGIN:
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    this.getUserInfo();
                } else if (resultCode == 2) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).callbacks.get(0).run();
                    }
                }
                break;
            // MeInfoActivity comes back with the new avatar URL under "callback".
            case Common.RESULT_USER_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    // Keeps the returned URL so that later VIP and profile screens receive the new
                    // avatar.
                    this.avatarUrl = callback;
                    new UI.XImage(this.avatarUrl, new CallBack.NetImage() {
                        @Override
                        public void onSuccess(Bitmap image) {
                            avatar.setImageBitmap(image);
                        }

                        @Override
                        public void onError(@android.support.annotation.Nullable String error_message) {

                        }
                    });
                }
                break;
        }

    }
}
