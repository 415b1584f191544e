/*
 * Shows a credit-card application form for the card id given in the launching intent, prefills
 * saved identity data and submits the application. onCreate builds a banner with the card image,
 * four input rows kept in lines, an SMS-code icon with a 60-second countdown driven by timer, and
 * a submit button. When cardId is positive, it loads the card image and calls getForm, which puts
 * the saved realname and idno into the first two rows' hints or opens verification. Login and
 * verification screens report back through onActivityResult, which fetches the form again on
 * success and closes this screen otherwise. A successful submit loads the returned URL into a
 * shared XWebView and pushes an XWebActivity.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.longsh.optionframelibrary.OptionMaterialDialog;
import com.tencent.smtt.sdk.WebView;
import com.solveza.android.xframe.Cache;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;
import com.solveza.android.xframe.XWebActivity;
import com.solveza.android.xframe.XWebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardApplyActivity extends Init {
    private String idno;
    /**
     * Rows in form order: 0 name, 1 ID number, 2 phone, 3 code. Each row holds an EditText tagged
     * "input", which submit and getForm look up with findViewWithTag.
     */
    UI.Line[] lines;
    /**
     * Stays 0 when params is empty, which skips loading the card and the form at the end of
     * onCreate.
     */
    private int cardId=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float scale= XSystem.windowScale;
        final Activity context=this;
        int marginHeight=(int)(26*scale);
        RelativeLayout view=new RelativeLayout(this);
        view.setBackgroundColor(XSystem.colorIntWithHexString("#f1f1f1"));
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(view);
        String[] params=getIntent().getExtras().getStringArray("params");
        // params[0] must be an integer string, because parseInt throws NumberFormatException on
        // anything else.
        if(params.length>0){
            cardId=Integer.parseInt(params[0]);
        }
        int lineHeight=(int)(120.0f*scale);
        UI.Nav nav =new UI.Nav(this,"信用卡申办",lineHeight,"");
        nav.leftIcon("icon-arrow-left",(int)(48*scale),(int)(48*scale),(int)(marginHeight/1.2),0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });
        RelativeLayout cardBanner=new RelativeLayout(this);
        cardBanner.setId(View.generateViewId());
        cardBanner.setBackgroundResource(R.drawable.gradient_vip1);
        cardBanner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)(500.0f*scale)));
        view.addView(cardBanner);
        // nav is added after the banner so that it is drawn on top of it.
        view.addView(nav);
        final UI.XImageView card=new UI.XImageView(this,null,null,(int)(40.0f*scale),R.mipmap.bankcard);
        double cardWidth=XSystem.windowWidth*0.9;
        // The card keeps a 480:300 ratio at 90% of the window width: 1080 px gives 972 x 607.
        RelativeLayout.LayoutParams cardVipLayoutParams=new RelativeLayout.LayoutParams((int)cardWidth,(int)(cardWidth*300.0/480.0));
        cardVipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cardVipLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        card.setLayoutParams(cardVipLayoutParams);
        card.setY((float)(cardVipLayoutParams.height*0.1));
        cardBanner.addView(card);
        LinearLayout cardApplyForm=new LinearLayout(this);
        cardApplyForm.setId(View.generateViewId());
        cardApplyForm.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams cardApplyFormParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        cardApplyFormParams.addRule(RelativeLayout.BELOW,cardBanner.getId());
        cardApplyFormParams.topMargin=marginHeight;
        cardApplyForm.setLayoutParams(cardApplyFormParams);
        view.addView(cardApplyForm);
        String[] backgroundColors={"#FFFFFF","#FFFFFF","#FFFFFF","#FFFFFF"};
        String[] texts={"真实姓名","身份证","手机号","验证码"};
        lines=new UI.Line[backgroundColors.length];
        // Every row gets a label, a white background and an EditText that starts 200 scaled units
        // from the left and ends at the row's right icon, followed by a 1 px divider.
        for (int i=0; i<backgroundColors.length;i++){
            UI.Line cardRow=new UI.Line(this,lineHeight,XSystem.colorIntWithHexString(backgroundColors[i]));
            cardRow.setText(texts[i],16,XSystem.colorIntWithHexString("#4E4E4E")).setId(View.generateViewId());
            cardApplyForm.addView(cardRow);
            lines[i]=cardRow;
            ImageView befIcon=cardRow.getRightIcon();
            befIcon.setId(View.generateViewId());
            EditText txtKey=new EditText(this);
            txtKey.setTag("input");
            txtKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale*32);
            txtKey.setTextColor(XSystem.colorIntWithHexString("#0095f9"));
            txtKey.setSingleLine();
            txtKey.setHint("请输入"+texts[i]);
            txtKey.setHintTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
            txtKey.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
            RelativeLayout.LayoutParams txtKeyParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            txtKeyParams.addRule(RelativeLayout.START_OF,befIcon.getId());
            txtKeyParams.leftMargin=(int)(scale*200);
            txtKeyParams.rightMargin=marginHeight;
            txtKey.setLayoutParams(txtKeyParams);
            cardRow.addView(txtKey);
            // Only the phone row gets the SMS icon and countdown label. The code row only switches
            // to a numeric keyboard.
            if(texts[i]=="手机号"){
                final  TextView smsCodeTip=new TextView(this);
                smsCodeTip.setVisibility(View.INVISIBLE);
                smsCodeTip.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                smsCodeTip.setTextColor(XSystem.colorIntWithHexString("#AAAAAA"));
                smsCodeTip.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
                RelativeLayout.LayoutParams smsCodeTipParams=new RelativeLayout.LayoutParams((int)(50*scale),ViewGroup.LayoutParams.WRAP_CONTENT);
                smsCodeTipParams.addRule(RelativeLayout.CENTER_VERTICAL);
                smsCodeTipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                smsCodeTipParams.rightMargin=(int)(2*marginHeight+7*scale);
                smsCodeTip.setLayoutParams(smsCodeTipParams);
                txtKey.setInputType(InputType.TYPE_CLASS_PHONE);
                cardRow.setRightEnableIcon(true);
                final ImageView smsCodeIcon=XSystem.getIcon(this,(int)(64*scale),(int)(64*scale),"icon-verify-code","#0095f9");
                smsCodeIcon.setPadding(marginHeight,0,marginHeight,0);
                cardRow.setRightIcon(smsCodeIcon);
                smsCodeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        long timestamp = System.currentTimeMillis()/1000;
                        // smsLocked holds the last send time in epoch seconds as a string in the
                        // shared XSystem.data map, so the lock outlasts this activity. It starts
                        // at "0", so the first tap takes the send branch.
                        if(XSystem.data.get("smsLocked")==null){
                            XSystem.data.put("smsLocked","0");
                        }
                        // Inside the 60-second window: a send at 1000 and a tap at 1030 give 1060
                        // >= 1030, so the wait dialog runs with 60 - 30 = 30 seconds left.
                        if((Long.parseLong((String)XSystem.data.get("smsLocked"))+60)>=timestamp){
                            // timer leaves the tag at 0 rather than clearing it. Once a countdown
                            // has started on this screen, any further tap inside the window
                            // returns here with no dialog.
                            if(smsCodeTip.getTag()!=null){
                                return;
                            }
                            // Seeds the countdown with the seconds left in the lock, 30 in the
                            // example above.
                            smsCodeTip.setTag(60-(int)(timestamp-Long.parseLong((String)XSystem.data.get("smsLocked"))));
                            final OptionMaterialDialog mMaterialDialog = new OptionMaterialDialog(context);
                            mMaterialDialog
                                    .setTitle("发送短信失败")
                                    .setMessage("距离上一次发送太过接近，请稍作等待!")
                                    .setPositiveButton("确定", new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            mMaterialDialog.dismiss();
                                            Cache.DataCleanManager.clearAllCache(context);
                                        }
                                    })
                                    .setCanceledOnTouchOutside(true)
                                    .show();
                        }else{
                            // A fresh send starts the countdown at 60 and renews the lock
                            // timestamp.
                            smsCodeTip.setTag(60);
                            XSystem.data.put("smsLocked",String.valueOf(timestamp));
                            final OptionMaterialDialog mMaterialDialog = new OptionMaterialDialog(context);
                            mMaterialDialog
                                    .setTitle("请注意查收短消息")
                                    .setMessage("短信已经发送到您的手机，或许会有延迟请耐心等待!")
                                    .setPositiveButton("确定", new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            mMaterialDialog.dismiss();
                                            Cache.DataCleanManager.clearAllCache(context);
                                        }
                                    })
                                    .setCanceledOnTouchOutside(true)
                                    .show();
                        }
                        // Dims the icon and shows the countdown. timer's end callback hides the
                        // label and restores full opacity.
                        v.setAlpha(0.2f);
                        smsCodeTip.setVisibility(View.VISIBLE);
                        timer(smsCodeTip, new CallBack.Default() {
                            @Override
                            public void run() {
                                smsCodeTip.setVisibility(View.INVISIBLE);
                                v.setAlpha(1f);
                            }
                        });
                    }
                });
                cardRow.addView(smsCodeTip);
            }else if(texts[i]=="验证码") {
                txtKey.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            View split = new View(this);
            split.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
            split.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            cardApplyForm.addView(split);
        }
        RelativeLayout submitGroup=new RelativeLayout(this);
        submitGroup.setPadding(marginHeight,marginHeight,marginHeight,marginHeight);
        cardApplyForm.addView(submitGroup);
        TextView submit=new TextView(this);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale*40);
        submit.setText("立即申请");
        submit.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        submit.setBackgroundResource(R.drawable.button0095f9);
        submit.setPadding(marginHeight,0,marginHeight,0);
        submit.setGravity(Gravity.CENTER);
        submit.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,lineHeight));
        submitGroup.addView(submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A grey flash as press feedback, restored after 100 ms.
                v.setBackgroundResource(R.drawable.buttoncccccc);
                XSystem.delay(100, new CallBack.Default() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.button0095f9);
                    }
                });
                // The login's result comes back to onActivityResult, which reloads the form or
                // closes this screen.
                if(!Common.isLogined()){
                    XSystem.pushActivity(context,new LoginActivity(),null,Common.RESULT_LOGIN);
                    return;
                }
                // The hint holds the saved name from getForm, so text equal to the hint counts as
                // not typed. In that case, or when the field is empty, the request is sent
                // straight away even while rows 2 and 3 are still invisible.
                EditText edText= lines[0].findViewWithTag("input");
                // 已填写姓名时显示手机号和验证码行；行刚显示时先填写，再次点击才提交
                if(!edText.getText().toString().equals("") && !edText.getText().toString().equals(edText.getHint().toString())) {
                    // Alpha 0 is the hidden state set at the end of onCreate. The rows stay in the
                    // layout and remain editable while invisible.
                    boolean hidden = lines[2].getAlpha() == 0;
                    lines[2].setAlpha(1);
                    lines[3].setAlpha(1);
                    if (hidden) {
                        return;
                    }
                }
                // Sends whatever the four fields hold, empty strings included. A saved value shown
                // only as a hint is not sent.
                HashMap<String,String> params=new HashMap<>();
                params.put("bank_card_id",String.valueOf(cardId));
                params.put("realname",((EditText)lines[0].findViewWithTag("input")).getText().toString());
                params.put("idno",((EditText)lines[1].findViewWithTag("input")).getText().toString());
                params.put("phone", ((EditText)lines[2].findViewWithTag("input")).getText().toString());
                params.put("code", ((EditText)lines[3].findViewWithTag("input")).getText().toString());
                Common.api(context, "/api/app/apply", params, new CallBack.Net() {
                    @Override
                    public void onSuccess(Object o) {
                        XSystem.print(o);
                        XWebActivity activity=new XWebActivity();
                        // Uses an XWebView stored earlier in XSystem.data under "XWebView". The
                        // reply's data string is the URL loaded into it before the web activity is
                        // pushed.
                        final XWebView xWebView= (XWebView)XSystem.data.get("XWebView");
                        activity.setXWebView(xWebView, new CallBack.XActivity() {
                            @Override
                            public void OnStarted(WebView webView, String url) {

                            }

                            @Override
                            public void OnFinished(WebView webView, String url) {
                                XSystem.print(url);
                            }

                            @Override
                            public void OnCreate(XWebActivity activity) {
                                XSystem.print(1111);
                            }
                        });
                        try {
                            xWebView.loadUrl(((JSONObject)o).getString("data"));
                            XSystem.pushActivity(context,activity,null);
                        } catch (JSONException e) {
                            XSystem.print(e);
                        }
                    }

                    @Override
                    public void onError(Object o) {
                        XSystem.print(o);
                        try {
                            // The error payload is expected to be a JSON string. Code 000013 sends
                            // the user to verification.
                            String code=new JSONObject((String)o).getString("code");
                            XSystem.print(code);
                            if(code.equals("000013")){
                                XSystem.pushActivity(context,new VerifyActivity(),new String[]{null},Common.RESULT_VERIFY);
                            }
                        } catch (JSONException e) {
                            XSystem.print(e);
                        }

                    }
                });
            }
        });
        // Phone and code rows start transparent, and the submit handler reveals them.
        lines[2].setAlpha(0);
        lines[3].setAlpha(0);
        if(cardId>0){
            // The card is requested with a query string such as "id=5".
            Common.api(this, "/api/app/card", "id=" + String.valueOf(cardId), new CallBack.Net() {
                @Override
                public void onSuccess(Object o) {
                    XSystem.print(o);
                    try {
                        // Spaces are stripped from the photo URL. An empty result keeps the
                        // default bank-card image set when the view was created.
                        String photo = ((JSONObject) o).getJSONObject("data").getString("photo").replaceAll(" ", "");
                        if (!photo.equals("")) {
                            card.setImageUrl(photo);
                        }
                    } catch (JSONException e) {
                        XSystem.print(e);
                    }
                }

                @Override
                public void onError(Object o) {

                }
            });
            getForm();
        }
    }
    /**
     * Fetches the saved realname and idno. Missing values or a malformed reply open verification.
     */
    private void getForm(){
        // Asks the server for only these two fields. A null value for either one counts as
        // missing.
        HashMap<String, Object> params = new HashMap<>();
        params.put("formField",new String[]{"realname","idno"});
        Common.api(this, "/api/app/getForm", params, new CallBack.Net() {
            @Override
            public void onSuccess(Object o) {
                XSystem.print(o);
                try {
                    JSONObject data=((JSONObject)o).getJSONObject("data");
                    if(data.isNull("realname") || data.isNull("idno")){
                        XSystem.pushActivity(CardApplyActivity.this,new VerifyActivity(),new String[]{null},Common.RESULT_VERIFY);
                        return;
                    }
                    EditText edText= lines[0].findViewWithTag("input");
                    // Saved values go into the hints, not the text, so the user sees them but
                    // submit sends only what is typed.
                    edText.setHint(data.getString("realname"));
                    edText=lines[1].findViewWithTag("input");
                    edText.setHint(data.getString("idno"));
                } catch (JSONException e) {
                    XSystem.pushActivity(CardApplyActivity.this,new VerifyActivity(),new String[]{null},Common.RESULT_VERIFY);
                }
            }

            @Override
            public void onError(Object o) {
                try {
                    String code=new JSONObject((String)o).getString("code");
                    // Code 000001 opens login.
                    if(code.equals("000001")){
                        XSystem.pushActivity(CardApplyActivity.this,new LoginActivity(),null,Common.RESULT_LOGIN);
                    }
                } catch (JSONException e) {
                    XSystem.print(e);
                }
            }
        });
    }

    /**
     * Counts the TextView's Integer tag down once per second through XSystem.delay, showing each
     * value. Starting from 60 it shows 59 down to 0, and on the next tick the count would be -1,
     * so it runs ending instead of rescheduling and leaves the tag at 0.
     */
    private void timer(final TextView tip,final CallBack.Default ending){
        int timer=(int)tip.getTag()-1;
        if(timer<0){
            ending.run();
            return;
        }
        String str=String.valueOf(timer);
        tip.setTag(timer);
        tip.setText(str);
        XSystem.delay(1000, new CallBack.Default() {
            @Override
            public void run() {
                timer(tip, ending);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callback stays empty when no intent or no extras come back. It becomes null if extras
        // exist without a callback key.
        String callback="";
        if(data!=null){
            callback=data.getExtras()==null?"":data.getExtras().getString("callback");
        }
        // A successful login fetches the saved form again. A cancelled login closes this screen.
        if(requestCode==Common.RESULT_LOGIN){
            if(resultCode==RESULT_OK){
                getForm();
            }else {
                finish();
            }
        }
        else if(requestCode==Common.RESULT_VERIFY){
            if(resultCode==RESULT_OK){
                // The verification screen's callback extra is kept in idno before the form is
                // fetched again, and a cancelled verification closes this screen.
                idno=callback;
                getForm();
            }else {
                finish();
            }
        }else{
            // Any other request code is only logged.
            XSystem.print("返回异常");
        }
    }
}
