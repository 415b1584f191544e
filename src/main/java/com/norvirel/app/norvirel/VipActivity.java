/*
 * Shows the membership-level screen: a gradient header with avatar and level name, a list of
 * member benefits, a promotional image and one action button. The four values in the "params"
 * extra fill the header and decide the button. A positive upgrade fee makes it a purchase button,
 * while an empty, zero or non-positive fee shows a grey "stay tuned" label with no action.
 * Purchase first requests permissions with request code 8. Permission results are turned into a
 * result code and fed through `onActivityResult`, so a full grant leads to `buyVip`, which
 * confirms the fee and starts the Alipay payment for the next level.
 */
package com.norvirel.app.norvirel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.Objects;

public class VipActivity extends Init {

	/**
	 * These stay empty when the "params" array is shorter than four entries.
	 */
	private String avatarUrl = "", vipName = "", upLevelFee = "", nextLevel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity that = this;
		final float windowScale = XSystem.windowScale;
		final int marginHeight = (int)(26*windowScale);
		RelativeLayout layout = new RelativeLayout(that);
		layout.setBackgroundColor(XSystem.colorIntWithHexString("#f1f1f1"));
		layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout
				.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		final int navHeight = (int)(120*windowScale);
		final UI.Nav nav = new UI.Nav(that, "会员等级", navHeight, "");
		final int leftSize = (int)(48*windowScale);
		nav.leftIcon("icon-arrow-left", leftSize, leftSize, (int)(marginHeight/1.2), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) that).finish();
			}
		});

		// The array's positions are fixed: 0 is the avatar URL, 1 the level name, 2 the upgrade
		// fee and 3 the next-level value passed to payment. Each one is read only when the array
		// is long enough.
		String[] params = Objects.requireNonNull(getIntent().getExtras()).getStringArray("params");
		if(params.length >0){
			avatarUrl = params[0];
		}
		if(params.length >1){
			vipName = params[1];
		}
		if(params.length >2){
			upLevelFee = params[2];
		}
		if(params.length >3){
			nextLevel = params[3];
		}
		RelativeLayout topLayout = new RelativeLayout(that);
		topLayout.setId(View.generateViewId());
		topLayout.setBackgroundResource(R.drawable.gradient_vip1);
		topLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)
				(400*windowScale)));
		// The header is added before the nav, so the nav draws on top of the gradient; the nav has
		// no placement rule, so it sits at the top-left over the header.
		layout.addView(topLayout);
		layout.addView(nav);

		ImageView avatar = new UI.XImageView(that, avatarUrl, null, R.mipmap.ic_launcher_round);
		avatar.setId(View.generateViewId());
		// The avatar is a square one fifth of the screen width (216 px on a 1080 px screen),
		// centred in the 400 × scale header.
		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(XSystem.windowWidth/5, XSystem
				.windowWidth/5);
		params0.addRule(RelativeLayout.CENTER_IN_PARENT);
		avatar.setLayoutParams(params0);
		topLayout.addView(avatar);

		TextView nameTextview = new TextView(that);
		float size = 32*windowScale;
		nameTextview.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		nameTextview.setTextColor(XSystem.colorIntWithHexString("#FF8800"));
		nameTextview.setText(vipName);
		nameTextview.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.addRule(RelativeLayout.BELOW, avatar.getId());
		params1.topMargin = marginHeight;
		nameTextview.setLayoutParams(params1);
		topLayout.addView(nameTextview);

		ScrollView scrollView = new ScrollView(that);
		RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		scrollViewParams.addRule(RelativeLayout.BELOW, topLayout.getId());
		scrollView.setLayoutParams(scrollViewParams);
		layout.addView(scrollView);

		LinearLayout scrollLayout = new LinearLayout(that);
		scrollLayout.setId(View.generateViewId());
		scrollLayout.setOrientation(LinearLayout.VERTICAL);
		scrollLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		scrollView.addView(scrollLayout);

		String[] bgcolors = {"#FFFFFF", "#FFFFFF" ,"#FFFFFF"};
		String[] values = {"· 可以发展自己的业务团队", "· 高额团员升级奖励", "· 钻石会员专属活动"};
		// Each benefit row is followed by a one-pixel divider, including the last one.
		for (int i = 0; i < bgcolors.length; i++) {
			UI.Line line = new UI.Line(that, (int)(100*windowScale), XSystem.colorIntWithHexString(bgcolors[i]));
			line.setText(values[i], 16, XSystem.colorIntWithHexString("#4E4E4E"));
			scrollLayout.addView(line);
			View space = new View(that);
			space.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
			space.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
			scrollLayout.addView(space);
		}
		// The image URL is built from the "API_URL" entry in `XSystem.data`, so that value must be
		// set before this screen opens.
		UI.XImageView imageView = new UI.XImageView(that, XSystem.data.get("API_URL")+"/h5/images/vip.jpg", null, 0);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		scrollLayout.addView(imageView);

		RelativeLayout relativeLayout = new RelativeLayout(that);
		relativeLayout.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
		scrollLayout.addView(relativeLayout);

		final TextView button0 = new TextView(that);
		button0.setPadding(marginHeight,0,marginHeight,0);
		button0.setGravity(Gravity.CENTER);
		button0.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, navHeight));
		// An empty fee, "0" or "-5" shows the grey "stay tuned" label with no click handler;
		// "99.00" shows the orange purchase button. "NaN" also takes the first branch, because NaN
		// > 0 is false.
		if(upLevelFee.equals("") || !(Float.parseFloat(upLevelFee)>0)) {
			//最新等级
			button0.setText("更多精彩敬请期待");
			button0.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
			button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}else{
			//未达最新等级
			button0.setText("成为钻石会员");
			button0.setBackgroundResource(R.drawable.buttonff8800);
			button0.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
			button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*windowScale);
			button0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Shows a grey pressed state for 100 ms, then restores orange.
					v.setBackgroundResource(R.drawable.buttoncccccc);
					XSystem.delay(100, new CallBack.Default() {
						@Override
						public void run() {
							v.setBackgroundResource(R.drawable.buttonff8800);
						}
					});

					// Request code 8 is what `onActivityResult` checks before it calls `buyVip`.
					XSystem.getPermission(VipActivity.this, new String[]{Manifest.permission.INTERNET,
							Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
							Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8, new
							CallBack.Default() {
						@Override
						public void run() {
							buyVip();
						}
					});
				}
			});
		}
		relativeLayout.addView(button0);
	}

	/**
	 * Asks for confirmation with the fee marked red in the message; only the confirm action starts
	 * payment, passing `nextLevel`.
	 */
	private void buyVip() {
		Common.dialog(VipActivity.this, "注意事项", "升级费用无能申请退还！您是否确认支付 <font color=red>"+upLevelFee+"元</font> 购买会员服务？",
				new CallBack.Default() {
					@Override
					public void run() {
						Common.alipayPay(VipActivity.this, nextLevel);
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 权限申请的结果交给 onActivityResult，全部授予即为 RESULT_OK，被打断的申请没有结果
		int resultCode = grantResults.length > 0 ? RESULT_OK : RESULT_CANCELED;
		// A single non-granted entry cancels the whole request, so [GRANTED, DENIED] yields
		// `RESULT_CANCELED`.
		for (int grant : grantResults) {
			if (grant != PackageManager.PERMISSION_GRANTED) {
				resultCode = RESULT_CANCELED;
			}
		}
		// No `Intent` exists for a permission result, so data is null, and the `onActivityResult`
		// override must not read it.
		onActivityResult(requestCode, resultCode, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		XSystem.print("VipActivity onActivityResult: requestCode"+requestCode+", resultCode"+resultCode);
		// Reached both from real activity results and from permission results; code 8 with
		// `RESULT_OK` proceeds to purchase confirmation.
		if (requestCode == 8 && resultCode == RESULT_OK) {
			buyVip();
		}
	}
}
