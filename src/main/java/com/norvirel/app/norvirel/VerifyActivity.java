/*
 * Builds the identity-verification screen in code: a nav bar and a scrolling column with a header
 * row, editable name and ID-number rows, an ID-card image area and a submit button. Tapping a row
 * opens an edit dialog whose confirmed text is both shown in the row and kept in `realname` or
 * `idno`. Submit posts both fields to the realname API; on success it returns the ID number to the
 * caller as the "callback" extra and finishes. A card-capture result coming back in
 * `onActivityResult` replaces the faded placeholder with the captured image.
 */
package com.norvirel.app.norvirel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longsh.optionframelibrary.OptionMaterialDialog;
import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import io.card.payment.CardIOActivity;

import java.util.HashMap;
import java.util.Objects;

public class VerifyActivity extends Init {

	/**
	 * Kept as a field so `onActivityResult` can swap in the captured card image.
	 */
	ImageView idCard;
	int marginHeight;
	/**
	 * They start empty and change only when an edit dialog is confirmed; submit sends whatever
	 * they hold, empty strings included.
	 */
	String realname = "", idno = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity that = this;
		final float windowScale = XSystem.windowScale;
		// Sizes scale with screen density: at `windowScale` 1.5 the margin is 39 px and
		// `navHeight` below is 180 px.
		marginHeight = (int)(26*windowScale);
		RelativeLayout layout = new RelativeLayout(that);
		layout.setBackgroundColor(XSystem.colorIntWithHexString("#f1f1f1"));
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
				.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		final int navHeight = (int)(120*windowScale);
		final UI.Nav nav = new UI.Nav(that, "实名认证", navHeight);
		nav.setId(View.generateViewId());
		layout.addView(nav);
		final int leftSize = (int)(48*windowScale);
		nav.leftIcon("icon-arrow-left", leftSize, leftSize, (int)(marginHeight/1.2), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				that.finish();
			}
		});

		// Precondition: the activity must be started with extras, or this throws
		// `NullPointerException` before any content is built.
		Objects.requireNonNull(getIntent().getExtras()).getStringArray("params");

		ScrollView scrollView = new ScrollView(that);
		scrollView.setVerticalScrollBarEnabled(false);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollViewParams.addRule(RelativeLayout.BELOW, nav.getId());
		scrollView.setLayoutParams(scrollViewParams);
		layout.addView(scrollView);

		LinearLayout scrollLayout = new LinearLayout(that);
		scrollLayout.setId(View.generateViewId());
		scrollLayout.setOrientation(LinearLayout.VERTICAL);
		scrollLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		scrollView.addView(scrollLayout);

		// Row 0 is a grey section header; rows 1 and 2 are the name and ID-number fields. The
		// index is copied into `index` so each click handler knows which field it edits.
		String[] bgcolors = {"#f1f1f1", "#FFFFFF" ,"#FFFFFF"};
		final String[] values = {"信息填写", "真实姓名", "身份证号"};
		for (int i = 0; i < bgcolors.length; i++) {
			final int index = i;
			final UI.Line line = new UI.Line(that, navHeight, XSystem.colorIntWithHexString(bgcolors[i]));
			line.setText(values[i], 16, XSystem.colorIntWithHexString("#AAAAAA"));
			scrollLayout.addView(line);
			final TextView value = line.setValue("", 18, XSystem.colorIntWithHexString("#CCCCCC"));
			if(i == 1 || i == 2){
				line.setRightEnableIcon(true);
			}
			// The one-pixel divider is added right after row 1, so it separates the name row from
			// the ID-number row.
			if(i == 1){
				View spacer = new View(that);
				spacer.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
				spacer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
				scrollLayout.addView(spacer);
			}
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The row's current value becomes the hint, so a previous entry shows as a
					// prompt rather than prefilled text.
					final EditText et = new EditText(that);
					et.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
					et.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
					et.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
					et.setHint(value.getText().toString());
					et.setHintTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
					et.setSingleLine();
					final OptionMaterialDialog mMaterialDialog = new OptionMaterialDialog(that);
					mMaterialDialog.setTitle("修改"+values[index])
							.setContentView(et)
							.setPositiveButton("确定", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mMaterialDialog.dismiss();
									// Index 0 (the header) matches neither branch, so confirming
									// there changes only the displayed text, not the submitted
									// fields.
									if(index == 1){
										realname = et.getText().toString();
									}else if(index == 2){
										idno = et.getText().toString();
									}
									value.setText(et.getText().toString());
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
		}

		// Keeps the 85.6 by 54 ratio of an ID-1 card: a 1080 px wide screen gives 1080 / 85.6 × 54
		// ≈ 681 px minimum height.
		double height = XSystem.windowWidth/85.6*54;
		idCard = new ImageView(that);
		idCard.setMinimumHeight((int)height);
		idCard.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
		idCard.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
		idCard.setImageResource(R.mipmap.idcard);
		// Faded to 30% as a placeholder until a captured image arrives.
		idCard.setAlpha(0.3f);
		// `addView` on the `LinearLayout` turns these params into `LinearLayout.LayoutParams`,
		// which is what the cast in `onActivityResult` relies on.
		idCard.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
		scrollLayout.addView(idCard);

		RelativeLayout relativeLayout = new RelativeLayout(that);
		relativeLayout.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
		scrollLayout.addView(relativeLayout);

		final TextView submitButton = new TextView(that);
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*windowScale);
		submitButton.setText("提交审核");
		submitButton.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
		submitButton.setBackgroundResource(R.drawable.button0095f9);
		submitButton.setPadding(marginHeight,0,marginHeight,0);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navHeight));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Shows a grey pressed state for 100 ms before restoring the blue background; the
				// API call proceeds at once regardless.
				v.setBackgroundResource(R.drawable.buttoncccccc);
				XSystem.delay(100, new CallBack.Default() {
					@Override
					public void run() {
						v.setBackgroundResource(R.drawable.button0095f9);
					}
				});
				HashMap<String, String> params =new HashMap<>();
				XSystem.print(realname);
				params.put("realname", realname);
				params.put("idno", idno);
				Common.api(that, "/api/app/realname", params, new CallBack.Net() {
					@Override
					public void onSuccess(Object obj) {
						// The caller receives the submitted ID number under "callback" with
						// `RESULT_OK`.
						VerifyActivity.this.setResult(Activity.RESULT_OK,new Intent().putExtra("callback", idno));
						finish();
					}

					@Override
					public void onError(Object obj) {

					}
				});
			}
		});
		relativeLayout.addView(submitButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to a successful `Common.RESULT_CAMERA` result; canceled captures leave the
		// faded placeholder untouched.
		if (requestCode == Common.RESULT_CAMERA && resultCode == RESULT_OK) {
			Bitmap bmp = CardIOActivity.getCapturedCardImage(data);
			idCard.setImageBitmap(bmp);
			((LinearLayout.LayoutParams)idCard.getLayoutParams()).bottomMargin = marginHeight;
			idCard.setAlpha(1f);
		}
	}

}
