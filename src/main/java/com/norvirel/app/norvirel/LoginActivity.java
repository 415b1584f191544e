/*
 * Builds the phone-and-SMS login screen on top of activity_login, sizing every view from
 * XSystem.windowScale. The SMS button first loads a captcha image and asks for its text in a
 * dialog, then calls /api/app/sendSms. A successful send starts a 60-second countdown on the
 * button and stores a time stamp in XSystem.data that blocks new sends for the same 60 seconds.
 * The login button posts the phone and code, stores the pair that Common.isLogined reads, and
 * returns RESULT_OK. The Alipay shortcut hands off to Common.alipayLogin, whose handler finishes
 * this activity.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.longsh.optionframelibrary.OptionMaterialDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is built in onCreate; timer is the only other method.
 */
public class LoginActivity extends Init {
    /**
     * The base spacing unit, 26 px times the window scale; paddings and margins below are
     * multiples of it.
     */
    private int marginHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // rate scales design sizes to this screen; for example, rate 1.5 gives marginHeight 39 and
        // rowHeight 180.
        final float rate = XSystem.windowScale;
        this.marginHeight = (int) (26 * rate);
        RelativeLayout mainView = findViewById(R.id.login_main_view);
        mainView.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
        final int rowHeight = (int) (120 * rate);
        final UI.Nav loginNav = new UI.Nav(this, "用户登录", rowHeight);
        loginNav.setId(View.generateViewId());
        final Activity self = this;
        mainView.addView(loginNav);
        //关闭按钮
        int icon_size = (int) (48 * rate);
        // Tapping the close icon finishes the screen without a result, so the caller receives
        // RESULT_CANCELED.
        loginNav.leftIcon("icon-close", icon_size, icon_size, (int) (marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

        //LOGO
        ImageView logo = findViewById(R.id.login_logo);
        logo.setImageResource(R.mipmap.ic_launcher);
        RelativeLayout.LayoutParams logoLayout = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logoLayout.width = (int) (192 * rate);
        logoLayout.height = logoLayout.width;
        // The logo sits a fifth of the window height from the top, e.g. 384 px in a 1920 px
        // window, and the phone row is placed below it.
        logoLayout.topMargin = XSystem.windowHeight / 5;

        //手机号码
        final EditText phoneEdit = findViewById(R.id.login_phone);
        phoneEdit.setPadding(marginHeight, 0, marginHeight, 0);
        RelativeLayout.LayoutParams phoneLayout = (RelativeLayout.LayoutParams) phoneEdit.getLayoutParams();
        phoneLayout.addRule(RelativeLayout.BELOW, R.id.login_logo);
        phoneLayout.height = rowHeight;
        phoneLayout.leftMargin = marginHeight * 2;
        phoneLayout.rightMargin = marginHeight * 2;
        phoneLayout.topMargin = marginHeight * 3;

        //短信验证码
        final EditText smscodeEdit = findViewById(R.id.login_smscode);
        smscodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        smscodeEdit.setPadding(marginHeight, 0, marginHeight, 0);
        RelativeLayout.LayoutParams smscodeLayout = (RelativeLayout.LayoutParams) smscodeEdit.getLayoutParams();
        smscodeLayout.addRule(RelativeLayout.BELOW, R.id.login_phone);
        smscodeLayout.height = rowHeight;
        // The right margin of this field is set further down, once the SMS button has been
        // measured.
        smscodeLayout.leftMargin = marginHeight * 2;

        //获取验证码
        final TextView sendsms = new TextView(this);
        sendsms.setText("获取验证码");
        sendsms.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        sendsms.setBackgroundResource(R.drawable.button0095f9);
        sendsms.setPadding(marginHeight, 0, marginHeight, 0);
        sendsms.setGravity(Gravity.CENTER_VERTICAL);
        // The button is 60*rate tall. With a top margin of -90*rate under the code row, which is
        // 120*rate tall, its top lands 30*rate below the row's top, so it is centred vertically
        // over the right end of the field.
        RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                (int) (60 * rate));
        btnLayout.addRule(RelativeLayout.BELOW, R.id.login_smscode);
        btnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnLayout.rightMargin = marginHeight * 2;
        btnLayout.topMargin = -(int) (90 * rate);
        sendsms.setLayoutParams(btnLayout);
        mainView.addView(sendsms);
        // This key in XSystem.data holds, as a String, the epoch second of the last successful SMS
        // send.
        final String lockTag = "smsLocked";
        sendsms.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String phone = phoneEdit.getText().toString();
                        // An empty phone number sends nothing and only calls openKeyBoard on the
                        // phone field.
                        if (phone.equals("")) {
                            XSystem.openKeyBoard(phoneEdit);
                        } else {
                            // Captured at tap time; on success this value, not the time of the
                            // server reply, becomes the lock stamp.
                            final long currentTime = System.currentTimeMillis() / 1000;
                            // The first use stores "0", so 0 + 60 is far below the current time
                            // and the check passes. After a send stamped 1000, a tap at 1030 stops
                            // because 1060 > 1030, and a tap at 1060 goes ahead.
                            if (XSystem.data.get(lockTag) == null) {
                                XSystem.data.put(lockTag, "0");
                            }
                            // Within 60 seconds of the last SMS the countdown still runs, and the
                            // tap sends nothing.
                            if (Long.parseLong((String) XSystem.data.get(lockTag)) + 60 > currentTime) {
                                return;
                            }
                            XSystem.closeKeyBoard();
                            final int loadingId = XSystem.showLoading(self);
                            // Drops the entry cached under the md5 of the captcha URL, so this
                            // tap does not reuse an earlier image.
                            Cache.clean(XSystem.md5(XSystem.data.get("API_URL") + "/api/app/captcha"));
                            // The dialog is built only after the image arrives. On failure the
                            // loading indicator is hidden and the error text shows in a dialog.
                            new UI.XImage(XSystem.data.get("API_URL") + "/api/app/captcha", new CallBack.NetImage() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    XSystem.hideLoading(self, loadingId);
                                    RelativeLayout layout = new RelativeLayout(self);
                                    layout.setLayoutParams(new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    // The captcha text field and the image, 240x100 times rate and
                                    // aligned right, share one RelativeLayout that becomes the
                                    // dialog's content.
                                    final EditText input = new EditText(self);
                                    input.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
                                    input.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
                                    input.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
                                    input.setHint("输入验证信息");
                                    input.setHintTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
                                    input.setSingleLine();
                                    layout.addView(input);
                                    ImageView capcha = new ImageView(self);
                                    capcha.setImageBitmap(bitmap);
                                    RelativeLayout.LayoutParams capchaLayout = new RelativeLayout.LayoutParams((int) (240 * rate), (int) (100 * rate));
                                    capchaLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                    capcha.setLayoutParams(capchaLayout);
                                    layout.addView(capcha);
                                    final OptionMaterialDialog mMaterialDialog = new OptionMaterialDialog(self);
                                    mMaterialDialog.setTitle("活体检测")
                                            .setContentView(layout)
                                            .setPositiveButton("确定", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The dialog closes before the check, so trying
                                                    // again means tapping the SMS button and loading a
                                                    // new captcha.
                                                    mMaterialDialog.dismiss();
                                                    final String code = input.getText().toString();
                                                    if (code.equals("")) {
                                                        return;
                                                    }
                                                    // The body is a pre-built form string, so Common.api
                                                    // posts it as-is, each value URL-encoded. An empty
                                                    // captcha entry sends nothing.
                                                    Common.api(self, "/api/app/sendSms", "code=" + URLEncoder.encode(code) + "&phone=" + URLEncoder.encode(phone), new CallBack.Net() {
                                                        @Override
                                                        public void onSuccess(Object o) {
                                                            // The countdown starts at 60: timer shows 59 at once
                                                            // and reaches 0 after 59 more seconds. One tick
                                                            // later it restores the label, which matches the
                                                            // 60-second lock.
                                                            sendsms.setTag(60);
                                                            // The stamp is written only after a successful send,
                                                            // so failed or cancelled attempts leave the lock
                                                            // unchanged.
                                                            XSystem.data.put(lockTag, String.valueOf(currentTime));
                                                            Common.dialog(self, "请注意查收短消息", "短信已经发送到您的手机，或许会有延迟请耐心等待!", null);
                                                            // The button is dimmed while counting down; it is
                                                            // the time lock, not the alpha, that makes taps send
                                                            // nothing.
                                                            sendsms.setAlpha(0.2f);
                                                            timer(sendsms, new CallBack.Default() {
                                                                @Override
                                                                public void run() {
                                                                    sendsms.setText("获取验证码");
                                                                    sendsms.setAlpha(1);
                                                                }
                                                            });
                                                        }

                                                        // Common.api has already shown the server message,
                                                        // so nothing more is done.
                                                        @Override
                                                        public void onError(Object o) {

                                                        }
                                                    });
                                                }
                                            })
                                            .setCanceledOnTouchOutside(true)
                                            .show();
                                }

                                @Override
                                public void onError(String s) {
                                    XSystem.hideLoading(self, loadingId);
                                    Common.dialog(self, "获取验证码失败", s, null);
                                }
                            });
                        }
                    }
                });
        //设置输入框右侧边距
        sendsms.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        smscodeLayout.rightMargin = marginHeight * 3 + sendsms.getMeasuredWidth();

        //登陆按钮
        final TextView loginView = new TextView(this);
        loginView.setId(View.generateViewId());
        loginView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * rate);
        loginView.setText("登录");
        loginView.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        loginView.setBackgroundResource(R.drawable.button0095f9);
        loginView.setPadding(marginHeight, 0, marginHeight, 0);
        loginView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams loginBtnLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                rowHeight);
        loginBtnLayout.addRule(RelativeLayout.BELOW, R.id.login_smscode);
        loginBtnLayout.topMargin = marginHeight * 3;
        loginBtnLayout.leftMargin = marginHeight * 2;
        loginBtnLayout.rightMargin = loginBtnLayout.leftMargin;
        loginView.setLayoutParams(loginBtnLayout);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Swaps to the grey drawable and back after 100 ms as press feedback; the request
                // goes out at once, not after the delay.
                v.setBackgroundResource(R.drawable.buttoncccccc);
                XSystem.delay(100, new CallBack.Default() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.button0095f9);
                    }
                });
                // The phone number is sent as username and the SMS code as code, posted as a form
                // map.
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("username", phoneEdit.getText().toString());
                hm.put("code", smscodeEdit.getText().toString());
                Common.api(self, "/api/app/login", hm, new CallBack.Net() {
                    @Override
                    public void onSuccess(Object o) {
                        JSONObject result = (JSONObject) o;
                        try {
                            JSONObject data = result.getJSONObject("data");
                            // Stores the full login data under LOGIN_INFO, plus the username/token
                            // pair that Common.isLogined checks and Common.api sends as headers.
                            Cache.set("LOGIN_INFO", data.toString(), 0);
                            XSystem.data.put("login.username", data.getString("username"));
                            XSystem.data.put("login.token", data.getString("token"));
                            // The JPush tags are the username and android; passing null as the
                            // callback ignores the outcome.
                            Set<String> set = new HashSet<>();
                            set.add(data.getString("username"));
                            set.add("android");
                            JPushInterface.setTags(LoginActivity.this, set, null);
                        } catch (JSONException e) {
                            XSystem.print(e);
                        }
                        // This sits outside the try, so the screen returns RESULT_OK with callback
                        // 1 even when the data fields fail to parse.
                        LoginActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("callback", 1));
                        LoginActivity.this.finish();
                    }

                    // Common.api has already shown server errors, so the screen stays open for
                    // another try.
                    @Override
                    public void onError(Object o) {

                    }
                });
            }
        });
        mainView.addView(loginView);
        //快捷方式
        RelativeLayout withView = new RelativeLayout(this);
        RelativeLayout.LayoutParams withViewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        withViewLayout.addRule(RelativeLayout.BELOW, loginView.getId());
        withViewLayout.topMargin = marginHeight * 4;
        withView.setLayoutParams(withViewLayout);
        mainView.addView(withView);
        int shortcutSize = (int) (90 * rate);
        ImageView logoICon;
        //快捷方式：微信
        logoICon = XSystem.getIcon(this, shortcutSize, shortcutSize, "icon-wechat", "#44b549");
        // setX runs before layout, while the view's left is still 0, so it acts as a translation.
        // The WeChat icon ends up 80*rate right of the centred spot, and the Alipay icon below
        // ends up 80*rate left of it.
        logoICon.setX(80 * rate);
        ((RelativeLayout.LayoutParams) logoICon.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        withView.addView(logoICon);
        logoICon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An IWXAPI must already be stored under WX_API before this icon is
                        // tapped, because the cast and isWXAppInstalled depend on it.
                        IWXAPI wxApi = (IWXAPI) XSystem.data.get("WX_API");
                        final boolean isWXAppInstalled = wxApi.isWXAppInstalled();//判断是否安装微信App
                        if (!isWXAppInstalled) {
                            XSystem.print("微信未安装");
                        } else {
                            // When the app is installed, only an info dialog shows and no WeChat
                            // login starts.
                            Common.dialog(self, "微信功能审核中", "期待下次更新!", null);
                        }
                    }
                });
        //快捷方式：支付宝
        logoICon = XSystem.getIcon(this, shortcutSize, shortcutSize, "icon-alipay", "#03aff1");
        logoICon.setX(-80 * rate);
        ((RelativeLayout.LayoutParams) logoICon.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
        withView.addView(logoICon);
        logoICon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The auth result reaches Common.handler, which finishes this activity
                        // through Common.lastContext, set here by alipayLogin.
                        Common.alipayLogin(self);
                    }
                });
    }

    /**
     * A recursive one-second countdown whose Integer tag holds the seconds left; the tag must be
     * set before the first call. Each call decrements the tag, shows the new value and schedules
     * itself again after 1000 ms. When the decrement goes below 0, callback runs instead and
     * nothing more is scheduled.
     */
    private void timer(final TextView txt, final CallBack.Default callback) {
        int seconds = (int) txt.getTag();
        if (--seconds < 0) {
            callback.run();
        } else {
            txt.setTag(seconds);
            txt.setText("等待" + seconds + "秒再试");
            XSystem.delay(1000, new CallBack.Default() {
                @Override
                public void run() {
                    timer(txt, callback);
                }
            });
        }
    }
}
