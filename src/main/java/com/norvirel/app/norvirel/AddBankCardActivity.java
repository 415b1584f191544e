/*
 * Builds an add-bank-card form entirely in code and fills part of it from a camera capture.
 * onCreate lays out a nav bar, then a scroll view holding a card image, five labelled input rows
 * kept in Lines, and a submit button. The camera icon starts the card.io scanner with request code
 * 1, and onActivityResult uses that code to show the captured bitmap in cardImage and, when a scan
 * result is present, to put the card number into the first row. Lines, cardImage and marginHeight
 * are the state shared by the two methods, so onCreate must have run before any result arrives.
 */
package com.norvirel.app.norvirel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;

public class AddBankCardActivity extends Init{
    /**
     * Input rows in on-screen order; index 0 is the card-number row that onActivityResult writes
     * to.
     */
    private ArrayList<UI.Line> Lines=new ArrayList<>();
    private ImageView cardImage;
    /**
     * Base spacing in pixels, set in onCreate from the screen scale and reused for padding,
     * margins and the gap under the captured image.
     */
    private int marginHeight=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        RelativeLayout main=new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        setContentView(main);


        // All sizes scale with XSystem.windowScale; with rate 1.5, navHeight is 180, marginHeight
        // 39 and iconHeight 72 pixels.
        float rate= XSystem.windowScale;int navHeight=(int)(120*rate);this.marginHeight=(int)(26*rate);
        int iconHeight=(int)(48*rate);


        // Captured so the anonymous listeners can reach the activity rather than themselves.
        AddBankCardActivity that=this;

        UI.Nav nav=new UI.Nav(this,"添加银行卡",navHeight);
        nav.setId(View.generateViewId());
        main.addView(nav);

        // The back icon's offset is marginHeight/1.2 truncated, e.g. 39/1.2 = 32.5 gives 32.
        nav.leftIcon("icon-arrow-left",iconHeight,iconHeight,(int)(marginHeight/1.2),0,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                that.finish();
            }
        });

        nav.rightIcon("icon-camera",iconHeight,iconHeight,marginHeight,0,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanIntent = new Intent(that, CardIOActivity.class);

                //在扫卡界面隐藏paypal logo
                scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
                //不识别卡号，只拍摄卡片图片
                scanIntent.putExtra("io.card.payment.suppressScan", true);
                //在扫卡界面隐藏确认界面
                scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);
                //在扫卡成功后生成图片
                scanIntent.putExtra(CardIOActivity.EXTRA_CAPTURED_CARD_IMAGE, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_RETURN_CARD_IMAGE, true);

                // Request code 1 must match the check in onActivityResult, otherwise the result is
                // ignored.
                startActivityForResult(scanIntent, 1);

            }
        });



        //滚动条视图
        ScrollView scrollView=new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false); //隐藏垂直滚动条
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Needs nav's generated id, so nav.setId must come before this rule.
        scrollParams.addRule(RelativeLayout.BELOW, nav.getId());
        scrollView.setLayoutParams(scrollParams);
        main.addView(scrollView);

        //子内容
        RelativeLayout scorllInner=new RelativeLayout(this);
        scorllInner.setId(View.generateViewId());
        scorllInner.setPadding(0,this.marginHeight,0,0);
        RelativeLayout.LayoutParams scorllInnerParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scorllInner.setLayoutParams(scorllInnerParams);
        scrollView.addView(scorllInner);


        //银行卡图片
        this.cardImage=new ImageView(this);
        this.cardImage.setId(View.generateViewId());
        // Full width and wrap-content height, so the image takes no space until a bitmap is set.
        RelativeLayout.LayoutParams cardImageParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        cardImage.setLayoutParams(cardImageParams);
        scorllInner.addView(cardImage);

        //输入框集合
        LinearLayout inputs=new LinearLayout(this);
        inputs.setId(View.generateViewId());
        inputs.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams inputsParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        inputs.setLayoutParams(inputsParams);
        // Places the input list under the card image, which is why the image got a generated id.
        inputsParams.addRule(RelativeLayout.BELOW,cardImage.getId());
        scorllInner.addView(inputs);

        String[] labels=new String[]{"卡号","银行","姓名","身份证","预留手机"};
        String[] values=new String[]{""};

        for(int i=0;i<labels.length;i++){
            UI.Line line=new UI.Line(this,navHeight,XSystem.colorIntWithHexString("#ffffff"));
            inputs.addView(line);
            line.setText(labels[i],16,XSystem.colorIntWithHexString("#4e4e4e"));
            // Only rows 2 to 4 get the right-side enable icon; the first two rows do not.
            if(i>1){
                line.setRightEnableIcon(true);
            }
            this.Lines.add(line);
            // The separator after row 1 is marginHeight tall and the others are 1 pixel, splitting
            // the rows into a group of two and a group of three.
            UI.Line splitLine=i==1?new UI.Line(this,this.marginHeight,XSystem.colorIntWithHexString("#f1f1f1")):new UI.Line(this,1,XSystem.colorIntWithHexString("#f1f1f1"));
            inputs.addView(splitLine);
        }

        TextView submit=new TextView(this);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_PX,40*rate);
        submit.setText("确认添加");
        submit.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        submit.setBackgroundResource(R.drawable.button0095f9);
        submit.setPadding(marginHeight,0,marginHeight,0);
        submit.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams submitParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,navHeight);
        submitParams.addRule(RelativeLayout.BELOW, inputs.getId());
        // Vertical margins are three base units, 117 pixels at rate 1.5.
        submitParams.topMargin=marginHeight*3;
        submitParams.bottomMargin=marginHeight*3;
        submitParams.leftMargin=marginHeight;
        submitParams.rightMargin=marginHeight;
        submit.setLayoutParams(submitParams);
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Shows a grey pressed state and restores the blue background after 100 ms;
                // finish() runs at once without waiting for the delay.
                v.setBackgroundResource(R.drawable.buttoncccccc);
                XSystem.delay(100, new CallBack.Default() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.button0095f9);
                    }
                });
                that.finish();
            }
        });
        scorllInner.addView(submit);
    }


    /**
     * Handles only request code 1 with non-null data; every other result only reaches super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            // When card.io returns a parsed card, the number goes into row 0 in blue and the
            // captured image is shown.
            if(data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)){
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT); // 扫描结果Java模型
                Lines.get(0).setValue(scanResult.cardNumber,16,XSystem.colorIntWithHexString("#0095F9"));
                Bitmap cardBit=CardIOActivity.getCapturedCardImage(data);
                this.cardImage.setImageBitmap(cardBit);//银行卡图片
                RelativeLayout.LayoutParams headImageParams = (RelativeLayout.LayoutParams) this.cardImage.getLayoutParams();// 取银行卡图片当前的布局参数
                // Mutates the existing params object to leave a marginHeight gap between the shown
                // card image and the inputs below.
                headImageParams.bottomMargin=this.marginHeight;
            }else if(resultCode == CardIOActivity.RESULT_SCAN_SUPPRESSED){ //自动获取图片
                Bitmap cardBit=CardIOActivity.getCapturedCardImage(data);
                this.cardImage.setImageBitmap(cardBit);//银行卡图片
                RelativeLayout.LayoutParams headImageParams = (RelativeLayout.LayoutParams) this.cardImage.getLayoutParams();// 取银行卡图片当前的布局参数
                headImageParams.bottomMargin=this.marginHeight;
            }
        }
    }
}
