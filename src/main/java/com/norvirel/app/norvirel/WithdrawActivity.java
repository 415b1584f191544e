/*
 * Builds a withdrawal screen entirely in code: a nav bar, an Alipay account row, an amount input
 * with the available balance and a "withdraw all" shortcut, and a submit button. On creation it
 * asks the server for the balance, alipayid and nickname form fields and fills the account label
 * and balance text from the reply. If no account is set up, a dialog sends the user to
 * PayInfoActivity. Its result comes back through onActivityResult, which updates the label.
 * Submitting posts the typed amount to the withdraw endpoint, and on success a dialog closes the
 * screen.
 */
package com.norvirel.app.norvirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state that is shared between the async form callback, the click listeners and
 * onActivityResult.
 */
public class WithdrawActivity extends Init {
    /**
     * Set only from a PayInfoActivity result or from the form reply, and stays null until one of
     * them assigns it.
     */
    private String nickname;
    private TextView alipayTextView;
    /**
     * Starts at 0.0, so tapping "withdraw all" before the form reply arrives fills the input with
     * "0.0".
     */
    private Double balance = 0.0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = this;

        // All sizes are pixel values scaled by the framework's window scale. For example, a scale
        // of 1.5 gives navH 180 and margin 39.
        float windowScale = XSystem.windowScale;
        int iconSize = (int)(windowScale * 64);
        int navH = (int)(windowScale * 120);
        int margin = (int)(windowScale * 26);
        int fontSize = (int)(windowScale * 48);

        RelativeLayout rootRelativeLayout = new RelativeLayout(this);
        rootRelativeLayout.setBackgroundColor(XSystem.colorIntWithHexString("#f1f1f1"));
        rootRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootRelativeLayout);

        // 导航部分
        UI.Nav nav = new UI.Nav(this, "提现", navH);
        // Each view that a RelativeLayout rule refers to needs a generated id, or the BELOW rules
        // below would have nothing to anchor to.
        nav.setId(View.generateViewId());
        rootRelativeLayout.addView(nav);
        nav.leftIcon("icon-arrow-left", fontSize, fontSize, (int)(margin / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        nav.rightIcon("icon-asset", fontSize, fontSize, margin, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XSystem.pushActivity(activity, new AssetActivity(), null);
            }
        });

        // 选择支付方式
        UI.Line lineView = new UI.Line(this, navH, XSystem.colorIntWithHexString("#ffffff"));
        lineView.setId(View.generateViewId());
        // alipayTextView is kept in a field so the form reply and onActivityResult can later
        // replace this placeholder with the account nickname.
        alipayTextView = lineView.setText("支付宝账号", 18, XSystem.colorIntWithHexString("#4e4e4e"));
        RelativeLayout.LayoutParams rrl = (RelativeLayout.LayoutParams)alipayTextView.getLayoutParams();
        rrl.leftMargin = margin;
        // Places the account row one margin below the nav bar by changing the layout params the
        // row already carries.
        rrl = (RelativeLayout.LayoutParams)lineView.getLayoutParams();
        rrl.addRule(RelativeLayout.BELOW, nav.getId());
        rrl.topMargin = margin;

        lineView.setRightEnableIcon(true);
        lineView.setIcon(XSystem.getIcon(this, iconSize, iconSize, "icon-alipay", "#0095f9"));
        lineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 2, which onActivityResult handles together with
                // Common.RESULT_PAY_INFO.
                XSystem.pushActivity(activity, new PayInfoActivity(), null ,2);
            }
        });
        rootRelativeLayout.addView(lineView);


        // 用户输入金额
        RelativeLayout inputBox = new RelativeLayout(this);
        inputBox.setId(View.generateViewId());
        inputBox.setPadding(margin, margin, margin, margin);
        inputBox.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
        RelativeLayout.LayoutParams inputBoxParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputBoxParams.addRule(RelativeLayout.BELOW, lineView.getId());
        inputBoxParams.topMargin = margin;
        inputBox.setLayoutParams(inputBoxParams);
        rootRelativeLayout.addView(inputBox);

        TextView amountLabel = new TextView(this);
        amountLabel.setId(View.generateViewId());
        amountLabel.setText("提现金额");
        amountLabel.setTextColor(XSystem.colorIntWithHexString("#AAAAAA"));
        amountLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        inputBox.addView(amountLabel);

        final EditText editText = new EditText(this);
        editText.setPadding((int)(margin * 1.5), 0, 0, 0);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is the scaled pixel value and not sp.
        editText.setTextSize(0, windowScale * 48);
        editText.setId(View.generateViewId());
        // Limits the keyboard to digits with a decimal point. Nothing else checks the text before
        // it is sent as the amount.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setHintTextColor(XSystem.colorIntWithHexString("#EEEEEE"));
        editText.setHint("请输入金额");
        editText.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
        editText.setSingleLine();
        editText.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, navH);
        editTextParams.addRule(RelativeLayout.BELOW, amountLabel.getId());
        editText.setLayoutParams(editTextParams);
        inputBox.addView(editText);

        TextView rmb = new TextView(this);
        rmb.setText("￥");
        // Shifts the currency sign up by one margin from where the layout rule places it.
        rmb.setY(-margin);
        rmb.setTextColor(XSystem.colorIntWithHexString("#4e4e4e"));
        RelativeLayout.LayoutParams rmbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rmbParams.addRule(RelativeLayout.CENTER_VERTICAL, editText.getId());
        rmb.setLayoutParams(rmbParams);
        inputBox.addView(rmb);

        View line = new View(this);
        line.setBackgroundColor(XSystem.colorIntWithHexString("#CCCCCC"));
        // A 1 px divider drawn directly under the input field.
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(RelativeLayout.BELOW, editText.getId());
        line.setLayoutParams(lineParams);
        inputBox.addView(line);

        final TextView yue = new TextView(this);
        yue.setPadding(0, margin, 0, margin);
        yue.setTextColor(XSystem.colorIntWithHexString("#aaaaaa"));
        // Placeholder text shown until the form reply sets the real balance.
        yue.setText("可提现余额 0.00 元");
        RelativeLayout.LayoutParams yueParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // yue and withdrawAll share the row under the input line; withdrawAll is pinned to the
        // right.
        yueParams.addRule(RelativeLayout.BELOW, editText.getId());
        yue.setLayoutParams(yueParams);
        inputBox.addView(yue);

        TextView withdrawAll = new TextView(this);
        withdrawAll.setPadding(0, margin, 0, margin);
        withdrawAll.setTextColor(XSystem.colorIntWithHexString("#aaaaaa"));
        withdrawAll.setText("全部提现");
        RelativeLayout.LayoutParams withdrawAllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        withdrawAllParams.addRule(RelativeLayout.BELOW, editText.getId());
        withdrawAllParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        withdrawAll.setLayoutParams(withdrawAllParams);
        inputBox.addView(withdrawAll);

        withdrawAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the raw Double text, not the two-decimal format of the balance label, so
                // 25.0 is entered as "25.0". The next line moves the cursor to the end of the
                // inserted text.
                editText.setText(String.valueOf(balance));
                editText.setSelection(editText.getText().length());
            }
        });

        // 提现按钮
        final TextView widthdrawButton = new TextView(this);
        widthdrawButton.setTextSize(0, windowScale * 40);
        widthdrawButton.setText("马上提现");
        widthdrawButton.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        widthdrawButton.setBackgroundResource(R.drawable.button0095f9);
        widthdrawButton.setPadding(margin, 0, margin, 0);
        widthdrawButton.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, navH);
        buttonParams.addRule(RelativeLayout.BELOW, inputBox.getId());
        buttonParams.topMargin = margin * 3;
        buttonParams.leftMargin = margin;
        buttonParams.rightMargin = margin;
        widthdrawButton.setLayoutParams(buttonParams);
        widthdrawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 点击效果
                v.setBackgroundResource(R.drawable.buttoncccccc);
                // Restores the normal background after the delay so the tap shows a brief grey
                // flash. The request below is sent at once, without waiting for the delay.
                XSystem.delay(100, new CallBack.Default(){
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.button0095f9);
                    }
                });
                // The body is built by concatenation with the field text exactly as typed, so an
                // empty field sends "amount=".
                Common.api(WithdrawActivity.this, "/api/app/alipayWithdraw",
                        "amount=" + editText.getText().toString(),
                        new CallBack.Net() {
                    @Override
                    public void onSuccess(Object datum) {
                        // The screen only closes after the user dismisses the success dialog.
                        Common.dialog(WithdrawActivity.this, "提现到支付宝成功", "该笔提现操作已经到账，请留意支付宝消息！", new CallBack.Default() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                    }

                    @Override
                    public void onError(Object data) {

                    }
                });
            }

        });
        rootRelativeLayout.addView(widthdrawButton);


        HashMap<String, Object> map = new HashMap<>();
        // Lists the form fields the server should return. The reply is expected to carry them
        // under a "data" object.
        map.put("formField", new String[]{"balance", "alipayid", "nickname"});

        // 获取表单数据
        Common.api(this, "/api/app/getForm", map, new CallBack.Net() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(Object object) {
                try {
                    // The reply's data object is read directly. A missing key throws a
                    // JSONException, which the catch below prints, and any later steps are
                    // skipped.
                    XSystem.print(object);
                    JSONObject data = ((JSONObject)object).getJSONObject("data");
                    // With no alipayid, the nickname branch runs only if the nickname field was
                    // already set earlier, for example by a PayInfoActivity result. Otherwise the
                    // user is asked to set up an account.
                    if (data.isNull("alipayid")) {
                        if (nickname != null && ! data.isNull("nickname")) {
                            nickname = data.getString("nickname");
                            alipayTextView.setText(nickname);
                        } else {
                            Common.dialog(activity, "支付宝账号暂未设置", "点击确认跳转马上设置", new CallBack.Default() {
                                @Override
                                public void run() {
                                    // This request and 2 from the account row are both handled
                                    // the same way in onActivityResult.
                                    XSystem.pushActivity(activity, new PayInfoActivity(), null, Common.RESULT_PAY_INFO);
                                }
                            });
                        }
                    } else {
                        // Shows the server nickname whenever an alipayid exists. getString throws
                        // if nickname is null, and the JSONException is caught below.
                        alipayTextView.setText(data.getString("nickname"));
                    }
                    if (! data.isNull("balance")) {
                        // The ".00" pattern has no minimum integer digit, so values under 1 lose
                        // their leading zero. The next lines add it back: 0.5 formats as ".50" and
                        // becomes "0.50", while 25 formats as "25.00" unchanged.
                        DecimalFormat df = new DecimalFormat(".00");
                        // Stored in the field so the "withdraw all" shortcut can use the latest
                        // balance.
                        balance = data.getDouble("balance");
                        String s = df.format(balance);
                        s = (balance) >= 1 ? s : ("0" + s);
                        yue.setText("可提现余额 " + s + " 元");
                    } else {
                        yue.setText("可提现余额 0.00 元");
                    }
                } catch (JSONException e) {
                    XSystem.print(e);
                }
            }

            @Override
            public void onError(Object object) {
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Defaults to empty when no Intent comes back. Bundle.getString returns null when the
        // "callback" key is absent, so backValue can still end up null.
        String backValue = "";
        if (data != null) {
            backValue = data.getExtras() != null ? data.getExtras().getString("callback") : "";
        }
        switch (requestCode) {
            case Common.RESULT_PAY_INFO:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned account name replaces both the nickname field and the row
                    // label. Setting RESULT_OK then passes the change on to whichever activity
                    // opened this screen.
                    this.nickname = backValue;
                    alipayTextView.setText(this.nickname);
                    setResult(RESULT_OK);
                }
                break;
            default:
                // Any other request code, or a result for an unknown request, is only logged.
                XSystem.print("返回异常, requestCode: " + requestCode + ", resultCode:" + resultCode);
                break;
        }
    }
}
