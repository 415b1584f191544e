/*
 * Builds the home screen: it inflates a layout, resizes its sections by XSystem.windowScale, and
 * creates in code the bank grid, section headings, links and statistic labels. Two API requests
 * then fill those views with slides, bank names and icons, a card carousel, quick-entry tiles and
 * figures, plus a list of notices. The bankImageViews and bankTextViews arrays are created first
 * and filled by index when the index response arrives. The notices container is kept in a field
 * because noticesMove, which starts only after the notice views are added, scrolls them on a
 * repeating timer. onDestroyView cancels that timer once the first tick has stored it.
 */
package com.norvirel.app.norvirel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.SVGReader;
import com.solveza.android.xframe.Swiper;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Container for the notice section; the notice response adds tagged rows to it, and
     * noticesMove reads and moves them on each timer tick.
     */
    private RelativeLayout notices;
    // The notice board's timer, cancelled with the view it moves.
    private Timer noticeTimer;

    /**
     * Stops the notice timer together with the view, so no further ticks post work to a view
     * hierarchy that has been torn down. noticeTimer stays null until the first tick runs, hence
     * the null check.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (noticeTimer != null) {
            noticeTimer.cancel();
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Not attached to the container (false); every layout params object below is edited before
        // the view is returned and first laid out.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        final Context context = view.getContext();
        // Every size below is a design pixel value multiplied by this factor, e.g. with scale 1.5
        // the shared margin is (int)(26 * 1.5) = 39.
        final float scale = XSystem.windowScale;
        final int margin = (int) (26 * scale);

        // 缩放主体部份
        ScrollView mainView = view.findViewById(R.id.mainView);
        FrameLayout.LayoutParams scrollViewLayoutParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();
        // This value (120 * scale) is also reused below as the top offset of the bank grid rows.
        scrollViewLayoutParams.bottomMargin = (int) (120 * scale);

        //banner
        RelativeLayout banner = view.findViewById(R.id.banner);
        LinearLayout.LayoutParams bannerLayoutParams = (LinearLayout.LayoutParams) banner.getLayoutParams();
        // Kept final because the slide Swiper created in the response callback uses the same
        // height.
        final int bannerHeight = (int) (340 * scale);
        bannerLayoutParams.height = bannerHeight;

        //banks 处理一遍高度
        final RelativeLayout banks = view.findViewById(R.id.banks);
        final LinearLayout.LayoutParams banksConstraint = (LinearLayout.LayoutParams) banks.getLayoutParams();
        // Saved as the collapsed height so the expand toggle can restore it.
        final int banksHeight = (int) (590 * scale);
        // The params object is kept as banksConstraint so the expand handler can change its height
        // and reapply it later.
        banksConstraint.height = banksHeight;
        banksConstraint.topMargin = margin;
        banks.setLayoutParams(banksConstraint);

        //banks
        int max = 12;
        // Indexed 0 to 11 and filled by the loop; the banks response writes names, click handlers
        // and icons into the same slots by response index.
        final ImageView[] bankImageViews = new ImageView[max];
        final TextView[] bankTextViews = new TextView[max];
        int bankItemHoz = 4;
        for (int i = 1; i <= max; i++) {
            // Example with windowWidth 1080 and scale 1: margin 26, so (1080 - 26 * 5) / 4 = 950 /
            // 4 = 237 after integer division. Every iteration gives the same value.
            int bankItemWidth = (XSystem.windowWidth - margin * (bankItemHoz + 1)) / bankItemHoz; // 总长减去 N+1 个 margin 再除 N 得到的就是每 item 的 width
            RelativeLayout bankRelativeLayout = new RelativeLayout(context);
            // Each cell is one margin taller than wide, leaving space for the label under the
            // square icon.
            RelativeLayout.LayoutParams bankRelativeLayoutParams = new RelativeLayout.LayoutParams(
                    bankItemWidth,
                    bankItemWidth + margin
            );
            bankRelativeLayout.setLayoutParams(bankRelativeLayoutParams);
            // This gives the column number from 1 to 4: items 1 to 4 go to columns 1 to 4, and the
            // same pattern repeats on each row.
            int x =  (i - 1) % 4 + 1;
            // Example for column 3 with width 237 and margin 26: 3 * 26 + 2 * 237 = 552, i.e.
            // three gaps plus two cells to its left.
            bankRelativeLayoutParams.leftMargin = x * margin + (x - 1) * bankItemWidth;
            // (i - 1) / 4 is the row number by integer division. With cell height 263 and scale 1,
            // item 5 gets 263 * 1 + 120 = 383. The 120 * scale offset leaves room above the grid
            // for the title row.
            bankRelativeLayoutParams.topMargin = bankRelativeLayoutParams.height * ((i - 1) / bankItemHoz) + scrollViewLayoutParams.bottomMargin;
            banks.addView(bankRelativeLayout);

            ImageView bankImageView = new ImageView(context);
            bankImageView.setImageResource(R.mipmap.ic_launcher_round);
            // A generated id lets the label below be anchored under this image with BELOW.
            bankImageView.setId(View.generateViewId());
            // Example: margin 26 gives (int)(26 / 1.2) = 21 px of padding on each side of the
            // icon.
            int padding = (int) (margin / 1.2);
            bankImageView.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams bankImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    bankItemWidth
            );
            bankImageView.setLayoutParams(bankImageViewLayoutParams);
            bankRelativeLayout.addView(bankImageView);
            bankImageViews[i - 1] = bankImageView;

            TextView bankTextView = new TextView(context);
            bankTextView.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
            // Placeholder label; the banks response overwrites it with each bank's name.
            bankTextView.setText("中信银行");
            bankTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
            RelativeLayout.LayoutParams bankTextViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            bankTextViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            bankTextViewLayoutParams.addRule(RelativeLayout.BELOW, bankImageView.getId());
            // A negative top margin pulls the label up by half a margin, into the icon's bottom
            // padding.
            bankTextViewLayoutParams.topMargin = (int) (-margin * 0.5);
            bankTextView.setLayoutParams(bankTextViewLayoutParams);
            bankRelativeLayout.addView(bankTextView);
            bankTextViews[i - 1] = bankTextView;

            // The third row starts invisible. The expand handler below sets the alpha of indices
            // 8-11 back to full.
            if(i > 8){
                bankImageView.setAlpha(0);
                bankTextView.setAlpha(0);
            }
        }

        // 热门银行字样下面的红色小块小块
        View centerRedLine = new View(context);
        // A thin strip of height lineHeight at the top of the banks block; the red block added
        // next starts right under it with the same width.
        centerRedLine.setBackgroundColor(XSystem.colorIntWithHexString("#FF0000"));
        int lineWidth = (int) (180 * scale);
        int lineHeight = (int) (10 * scale);
        RelativeLayout.LayoutParams centerRedLayoutParams = new RelativeLayout.LayoutParams(
                lineWidth,
                lineHeight
        );
        centerRedLayoutParams.leftMargin = margin;
        centerRedLine.setLayoutParams(centerRedLayoutParams);
        banks.addView(centerRedLine);
        View redView = new View(context);
        redView.setBackgroundColor(XSystem.colorIntWithHexString("#CC0000"));
        int redHeight = (int) (80 * scale);
        RelativeLayout.LayoutParams redLayoutParams = new RelativeLayout.LayoutParams(
                lineWidth,
                redHeight
        );
        redLayoutParams.leftMargin = margin;
        // Starts at lineHeight so the block sits directly beneath the thin strip instead of
        // overlapping it.
        redLayoutParams.topMargin = lineHeight;
        redView.setLayoutParams(redLayoutParams);
        banks.addView(redView);

        // 热门银行 标题
        TextView banksTitle = new TextView(context);
        banksTitle.setText("热门银行");
        // White text over the red block; the title's width equals lineWidth so it centres within
        // that block.
        banksTitle.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        float itemTextSize = 32 * scale;
        banksTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        banksTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        int itemTextHeight = (int) (45 * scale);
        RelativeLayout.LayoutParams banksTitleLayoutParams = new RelativeLayout.LayoutParams(
                lineWidth,
                itemTextHeight
        );
        banksTitleLayoutParams.alignWithParent = true;
        banksTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        banksTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        banksTitleLayoutParams.leftMargin = margin;
        banksTitleLayoutParams.topMargin = margin;
        banksTitle.setLayoutParams(banksTitleLayoutParams);
        banks.addView(banksTitle);

        // 全部银行 小右箭头
        int arrowSize = (int) (30 * scale);
        // The next line's cast requires that getIcon returns a view already carrying
        // RelativeLayout params.
        SVGReader.CanvasView arrowCanvasView = XSystem.getIcon(context, arrowSize, arrowSize, "icon-arrow-right", "#0066cc");
        RelativeLayout.LayoutParams arrowCanvasViewLayoutParams = (RelativeLayout.LayoutParams) arrowCanvasView.getLayoutParams();
        arrowCanvasViewLayoutParams.alignWithParent = true;
        arrowCanvasViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arrowCanvasViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Pushed down a little past the row's top margin so the smaller arrow lines up with the
        // text beside it.
        arrowCanvasViewLayoutParams.topMargin = margin + (int) (8.5 * scale);
        // Reduced right margin brings the arrow closer to the edge than the label's margin.
        arrowCanvasViewLayoutParams.rightMargin = margin - (int) (12.5 * scale);
        arrowCanvasView.setLayoutParams(arrowCanvasViewLayoutParams);
        banks.addView(arrowCanvasView);

        //全部银行
        TextView allBanks = new TextView(context);
        allBanks.setText("全部银行");
        allBanks.setId(View.generateViewId());
        allBanks.setTextColor(XSystem.colorIntWithHexString("#0066cc"));
        allBanks.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        RelativeLayout.LayoutParams allBanksLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                itemTextHeight
        );
        allBanksLayoutParams.alignWithParent = true;
        allBanksLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        allBanksLayoutParams.topMargin = margin;
        allBanksLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int itemWidth = (int) (20 * scale);
        // The extra itemWidth (20 * scale) keeps the link text to the left of the arrow at the
        // right edge.
        allBanksLayoutParams.rightMargin = margin + itemWidth;
        allBanks.setLayoutParams(allBanksLayoutParams);
        banks.addView(allBanks);
        allBanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bank list with no extra arguments (null).
                XSystem.pushActivity(context, new BanksActivity(), null);
            }
        });

        // 展开更多按钮
        TextView bankMore = new TextView(context);
        bankMore.setText("展开更多");
        bankMore.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
        bankMore.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

        int itemMoreHeight = (int) (60 * scale);
        RelativeLayout.LayoutParams bankMoreLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                itemMoreHeight
        );
        bankMoreLayoutParams.alignWithParent = true;
        // Anchored to the bottom of banks, so it follows the block's height when the toggle
        // changes it.
        bankMoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bankMoreLayoutParams.bottomMargin = margin / 2;
        bankMore.setLayoutParams(bankMoreLayoutParams);
        banks.addView(bankMore);
        bankMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label decides the direction: the collapsed label means expand, any
                // other text means collapse.
                if(bankMore.getText() == "展开更多"){
                    bankMore.setText("关闭更多");
                    // Expanded height is 800 * scale against the collapsed 590 * scale, enough to
                    // show the third grid row.
                    banksConstraint.height = (int) (scale * 800);
                    for(int i = 8; i < 12; i ++){
                        bankImageViews[i].setAlpha(255);
                        bankTextViews[i].setAlpha(1);
                    }
                }else{
                    bankMore.setText("展开更多");
                    banksConstraint.height = banksHeight;
                    for(int i = 8; i < 12; i ++){
                        bankImageViews[i].setAlpha(0);
                        bankTextViews[i].setAlpha(0);
                    }
                }
                // Reapplying the edited params is what makes the new height take effect; changing
                // the field alone does not request a new layout.
                banks.setLayoutParams(banksConstraint);
            }
        });

        //cards 处理一遍高度
        final RelativeLayout cards = view.findViewById(R.id.cards);
        // Edited in place without setLayoutParams; this works because the view has not been laid
        // out yet.
        LinearLayout.LayoutParams cardsConstraint = (LinearLayout.LayoutParams) cards.getLayoutParams();
        cardsConstraint.height = (int) (390 * scale);
        cardsConstraint.topMargin = margin;

        // 推荐办卡标题
        TextView cardTitle = new TextView(context);
        cardTitle.setText("推荐办卡");
        cardTitle.setTextColor(XSystem.colorIntWithHexString("#000000"));
        cardTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        cardTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        RelativeLayout.LayoutParams cardTitleLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                itemTextHeight
        );
        cardTitleLayoutParams.alignWithParent = true;
        cardTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cardTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cardTitleLayoutParams.leftMargin = margin;
        cardTitleLayoutParams.topMargin = margin;
        cardTitle.setLayoutParams(cardTitleLayoutParams);
        cards.addView(cardTitle);

        //获取标题文字宽度从而给长度值
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        cardTitle.measure(measuredWidth, measuredHeight);

        View cardTitleUnderline = new View(context);
        cardTitleUnderline.setBackgroundColor(XSystem.colorIntWithHexString("#6666ff"));
        RelativeLayout.LayoutParams cardTitleUnderlineLayoutParams = new RelativeLayout.LayoutParams(
                cardTitle.getMeasuredWidth(),
                lineHeight
        );
        cardTitleUnderlineLayoutParams.leftMargin = margin;
        cardTitleUnderline.setLayoutParams(cardTitleUnderlineLayoutParams);
        cards.addView(cardTitleUnderline);

        // 全部卡片 小右箭头
        SVGReader.CanvasView cardArrowCanvasView = XSystem.getIcon(context, arrowSize, arrowSize, "icon-arrow-right", "#0066cc");
        RelativeLayout.LayoutParams cardArrowCanvasViewLayoutParams = (RelativeLayout.LayoutParams) cardArrowCanvasView.getLayoutParams();
        cardArrowCanvasViewLayoutParams.alignWithParent = true;
        cardArrowCanvasViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cardArrowCanvasViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Copies the banks arrow offsets so both section headers line up.
        cardArrowCanvasViewLayoutParams.topMargin = arrowCanvasViewLayoutParams.topMargin;
        cardArrowCanvasViewLayoutParams.rightMargin = arrowCanvasViewLayoutParams.rightMargin;
        cardArrowCanvasView.setLayoutParams(cardArrowCanvasViewLayoutParams);
        cards.addView(cardArrowCanvasView);

        // 全部卡片
        TextView allCards = new TextView(context);
        allCards.setText("全部卡片");
        allCards.setTextColor(XSystem.colorIntWithHexString("#0066cc"));
        allCards.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        RelativeLayout.LayoutParams allCardsLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                itemTextHeight
        );
        allCardsLayoutParams.alignWithParent = true;
        allCardsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        allCardsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Same right margin as the banks link, leaving room for the arrow.
        allCardsLayoutParams.rightMargin = allBanksLayoutParams.rightMargin;
        allCardsLayoutParams.topMargin = margin;
        allCards.setLayoutParams(allCardsLayoutParams);
        cards.addView(allCards);
        allCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the card list with no extra arguments.
                XSystem.pushActivity(context, new CardsActivity(), null);
            }
        });

        // 信息公示
        notices = view.findViewById(R.id.notice);
        LinearLayout.LayoutParams noticesLayoutParams = (LinearLayout.LayoutParams) notices.getLayoutParams();
        noticesLayoutParams.topMargin = margin;
        noticesLayoutParams.height = (int) (350 * scale);

        // 信息公示标题
        TextView noticeTitle = new TextView(context);
        noticeTitle.setText("信息公示");
        noticeTitle.setTextColor(XSystem.colorIntWithHexString("#000000"));
        noticeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        noticeTitle.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        RelativeLayout.LayoutParams noticeTitleLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                itemTextHeight
        );
        noticeTitleLayoutParams.alignWithParent = true;
        noticeTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        noticeTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        noticeTitleLayoutParams.leftMargin = margin;
        noticeTitleLayoutParams.topMargin = margin;
        noticeTitle.setLayoutParams(noticeTitleLayoutParams);
        notices.addView(noticeTitle);
        // Measured after being added so its width can size the underline below, as for the card
        // title.
        noticeTitle.measure(measuredWidth, measuredHeight);

        View noticeTitleUnderline = new View(context);
        noticeTitleUnderline.setBackgroundColor(XSystem.colorIntWithHexString("#6666ff"));
        RelativeLayout.LayoutParams noticeTitleUnderlineLayoutParams = new RelativeLayout.LayoutParams(
                noticeTitle.getMeasuredWidth(),
                lineHeight
        );
        noticeTitleUnderlineLayoutParams.leftMargin = margin;
        noticeTitleUnderline.setLayoutParams(noticeTitleUnderlineLayoutParams);
        notices.addView(noticeTitleUnderline);

        // 便捷入口
        RelativeLayout quick = view.findViewById(R.id.quick);
        quick.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
        LinearLayout.LayoutParams quickConstraint = (LinearLayout.LayoutParams) quick.getLayoutParams();
        // 400 * scale matches the height of the first, tall quick tile in the response handler.
        quickConstraint.height = (int) (400 * scale);
        quickConstraint.topMargin = margin;

        RelativeLayout data = view.findViewById(R.id.data);
        LinearLayout.LayoutParams dataConstraint = (LinearLayout.LayoutParams) data.getLayoutParams();
        dataConstraint.topMargin = margin;
        dataConstraint.bottomMargin = margin;
        ImageView dataBackground = new ImageView(context);
        // Drawn at 20% opacity as a faint backdrop.
        dataBackground.setAlpha(0.2f);
        dataBackground.setBackgroundResource(R.mipmap.databg);
        dataBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams dataBgLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        dataBackground.setLayoutParams(dataBgLayoutParams);
        // Index 0 puts the background first among data's children so it is drawn beneath the
        // labels.
        data.addView(dataBackground,0);

        TextView money = view.findViewById(R.id.money);
        // Placeholder figure; the index response replaces it with data.data.money.
        money.setText("203.5");

        TextView dataOther1 = view.findViewById(R.id.dataOther1);
        // Measured so its natural width can size pepNumber below; dataOther2 is measured for
        // cardNumber the same way.
        dataOther1.measure(measuredWidth, measuredHeight);

        TextView dataOther2 = view.findViewById(R.id.dataOther2);
        dataOther2.measure(measuredWidth, measuredHeight);

        TextView pepNumber = new TextView(context);
        pepNumber.setText("10368");
        pepNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * scale);
        pepNumber.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        pepNumber.setTextColor(XSystem.colorIntWithHexString("#000000"));
        RelativeLayout.LayoutParams dataOther1LayoutParams = (RelativeLayout.LayoutParams) dataOther1.getLayoutParams();
        // Same width and height as dataOther1, so the centred number sits in a column matching
        // that label.
        RelativeLayout.LayoutParams pepNumberLayoutParams = new RelativeLayout.LayoutParams(
                dataOther1.getMeasuredWidth(),
                dataOther1LayoutParams.height
        );
        // Placed two margins below dataOther1 and aligned with its left edge.
        pepNumberLayoutParams.topMargin = dataOther1LayoutParams.topMargin + margin * 2;
        pepNumberLayoutParams.leftMargin = dataOther1LayoutParams.leftMargin;
        pepNumberLayoutParams.bottomMargin = margin;
        pepNumber.setLayoutParams(pepNumberLayoutParams);
        data.addView(pepNumber);

        TextView cardNumber = new TextView(context);
        cardNumber.setText("25470");
        cardNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * scale);
        cardNumber.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        cardNumber.setTextColor(XSystem.colorIntWithHexString("#000000"));
        RelativeLayout.LayoutParams dataOther2LayoutParams = (RelativeLayout.LayoutParams) dataOther2.getLayoutParams();
        RelativeLayout.LayoutParams cardNumberLayoutParams = new RelativeLayout.LayoutParams(
                dataOther2.getMeasuredWidth(),
                dataOther2LayoutParams.height
        );
        // Mirrors pepNumber on the right side, matching dataOther2's right margin and top offset.
        cardNumberLayoutParams.alignWithParent = true;
        cardNumberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardNumberLayoutParams.topMargin = dataOther2LayoutParams.topMargin + margin * 2;
        cardNumberLayoutParams.rightMargin = dataOther2LayoutParams.rightMargin;
        cardNumberLayoutParams.bottomMargin = margin;
        cardNumber.setLayoutParams(cardNumberLayoutParams);
        data.addView(cardNumber);

        // ----------------------- 数据处理 --------------------------------------------------------------------------------
        Common.api(context, "/api/app/index", null, new CallBack.Net() {
            @Override
            public void onSuccess(Object in) {
                JSONObject inJson = (JSONObject) in;
                JSONObject data = null;
                // A missing "data" object is printed and leaves data null, which stops the whole
                // handler on the next line.
                try{ data = inJson.getJSONObject("data"); }catch (JSONException e){XSystem.print(e);}
                if(data == null) return; // 数据为空时中终结函数
                // slides
                try {
                    JSONArray slide = data.getJSONArray("slide");
                    // One slide view per entry in the "slide" array, in response order.
                    View[] items = new View[slide.length()];
                    for(int j = 0; j < items.length; j++) {
                        String url = slide.getJSONObject(j).getString("url");
                        final String href = slide.getJSONObject(j).getString("href");
                        // Each slide image is loaded from its "url" field and cropped to fill the
                        // banner.
                        ImageView item = new UI.XImageView(context, url, null, 0);
                        item.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        items[j] = item;
                        if(href != null){
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap opens the entry's "href" through
                                    // XSystem.pushXActivity.
                                    XSystem.pushXActivity(context,href);
                                }
                            });
                        }
                    }
                    // Swiper options are passed as strings; the card carousel below uses count 3
                    // and speed 0 instead.
                    HashMap<String, String> config = new HashMap<>();
                    config.put("count","1");
                    config.put("speed", "3000");
                    config.put("scrollLock", "1");
                    Swiper swiper = new Swiper(context, config, items);
                    swiper.setId(View.generateViewId());
                    RelativeLayout.LayoutParams slidesLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            bannerHeight
                    );
                    // Full width and bannerHeight tall, filling the banner section sized earlier.
                    swiper.setLayoutParams(slidesLayoutParams);
                    banner.addView(swiper);
                }catch (JSONException e){XSystem.print(e);}

                // banks
                try {
                    // Response index i addresses the 12 grid slots created above, in order.
                    JSONArray _banks = data.getJSONObject("banks").getJSONArray("items");
                    for(int i = 0; i < _banks.length(); i++) {

                        JSONObject bank = _banks.getJSONObject(i);
                        String bankName = bank.getString("name");
                        String bankTid = bank.getString("id");

                        // The name replaces the placeholder label in slot i.
                        bankTextViews[i].setText(bankName);
                        bankImageViews[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the card list with the bank's name and id, in that order,
                                // as its string arguments.
                                XSystem.pushActivity(context, new CardsActivity(), new String[]{bankName, bankTid});
                            }
                        });

                        String photo = bank.getString("photo");
                        // A final copy of i lets the asynchronous image callback write to the
                        // right slot.
                        final int index = i;
                        new UI.XImage(photo, new CallBack.NetImage() {
                            @Override public void onSuccess(Bitmap bitmap) {
                                // Replaces the launcher icon with the downloaded bank photo.
                                bankImageViews[index].setImageBitmap(bitmap);
                            }
                            // On failure the placeholder icon stays.
                            @Override public void onError(String msg) { }
                        });

                    }
                }catch (JSONException e){ XSystem.print(e); }

                // cards
                try {
                    JSONArray _cards = data.getJSONObject("cards").getJSONArray("items");
                    HashMap<String, String> config = new HashMap<>();
                    // count is also read back below to compute each card's width, so the number of
                    // cards on screen and the image width stay consistent.
                    config.put("count","3");
                    config.put("speed", "0");
                    RelativeLayout[] viewArray = new RelativeLayout[_cards.length()];
                    for(int i = 0; i < viewArray.length; i++) {
                        RelativeLayout cardView = new RelativeLayout(context);
                        final JSONObject _card = _cards.getJSONObject(i);

                        // Example with windowWidth 1080: 1080 / 3 = 360 px per card.
                        int cardImageWidth = XSystem.windowWidth / Integer.parseInt(config.get("count"));
                        // Shows the bankcard image until the card's photo loads.
                        ImageView cardImageView = new UI.XImageView(context, _card.getString("photo"), null,R.mipmap.bankcard);
                        cardImageView.setPadding(margin / 2, 0, margin / 2, 0);
                        cardImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        cardImageView.setId(View.generateViewId());
                        RelativeLayout.LayoutParams cardImageViewLayoutParams = new RelativeLayout.LayoutParams(
                                cardImageWidth,
                                cardImageWidth * 150 / 238
                        );
                        cardImageView.setLayoutParams(cardImageViewLayoutParams);
                        cardView.addView(cardImageView);

                        TextView textBank = new TextView(context);
                        textBank.setPadding(margin / 2, 0, margin / 2, 0);
                        // One line only, so a long name does not push the note down.
                        textBank.setSingleLine();
                        textBank.setId(View.generateViewId());
                        textBank.setText(_card.getString("name"));
                        textBank.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
                        textBank.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
                        textBank.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        RelativeLayout.LayoutParams textBankLayoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) (50 * scale)
                        );
                        // Stacked under the image through its generated id; the note below is
                        // stacked under this name the same way.
                        textBankLayoutParams.addRule(RelativeLayout.BELOW, cardImageView.getId());
                        textBankLayoutParams.topMargin = (int) (margin * 0.3);
                        textBank.setLayoutParams(textBankLayoutParams);
                        cardView.addView(textBank);

                        TextView textNote = new TextView(context);
                        textNote.setPadding(margin / 2, 0, margin / 2, 0);
                        // A fixed two lines gives every card the same height whatever the note
                        // length.
                        textNote.setLines(2);
                        textNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * scale);
                        textNote.setText(_card.getString("note"));
                        textNote.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
                        textNote.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        RelativeLayout.LayoutParams textNoteLayoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT
                        );
                        textNoteLayoutParams.addRule(RelativeLayout.BELOW, textBank.getId());
                        textNote.setLayoutParams(textNoteLayoutParams);
                        cardView.addView(textNote);

                        viewArray[i] = cardView;
                        // Apply 卡片点击事件
                        final String cardId = _card.getString("id");
                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                XSystem.pushActivity(context, new CardApplyActivity(), new String[]{cardId});
                            }
                        });
                    }

                    // Holds every card view in response order.
                    Swiper swiper2 = new Swiper(context, config, viewArray);
                    RelativeLayout.LayoutParams cardsLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            (int) (300 * scale)
                    );
                    cardsLayoutParams.bottomMargin = margin;
                    // 90 * scale from the top leaves room for the title, underline and arrow row
                    // above.
                    cardsLayoutParams.topMargin = (int) (90 * scale);
                    swiper2.setLayoutParams(cardsLayoutParams);
                    cards.addView(swiper2);

                }catch (JSONException e){ XSystem.print(e); }

                // quick
                try {
                    JSONArray _quick = data.getJSONArray("quick");
                    for(int i = 0; i < _quick.length(); i++) {

                        JSONObject quickItem = _quick.getJSONObject(i);

                        String quickItemPhoto = quickItem.getString("url");
                        ImageView imageView = new UI.XImageView(context, quickItemPhoto,null,0);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams imageViewLayoutParams;
                        // The first tile fills the left side at 320 x 400 (scaled), the full
                        // height of the quick section.
                        if(i == 0){
                            imageViewLayoutParams = new RelativeLayout.LayoutParams(
                                    (int) (320 * scale),
                                    (int) (400 * scale)
                            );
                        }else{
                            // Later tiles are 430 x 200 and aligned right; the second takes the
                            // top half.
                            imageViewLayoutParams = new RelativeLayout.LayoutParams(
                                    (int) (430 * scale),
                                    (int) (200 * scale)
                            );
                            imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            // The third tile is pinned to the bottom-right corner; tiles after it
                            // keep the second tile's top-right placement.
                            if(i == 2){
                                imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                        }
                        imageView.setLayoutParams(imageViewLayoutParams);
                        quick.addView(imageView);

                        // quickItem 点击事件
                        final String quickHref = quickItem.getString("href");
                        if(quickHref != null){
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A tap opens the tile's "href" through XSystem.pushXActivity.
                                    XSystem.pushXActivity(context,quickHref);
                                }
                            });
                        }
                    }

                }catch (JSONException e){ XSystem.print(e); }

                // cardNumber
                try {
                    // Nested "data" object inside the response's data; it supplies the money, card
                    // and user figures.
                    JSONObject d = data.getJSONObject("data");
                    money.setText(d.getString("money"));
                    cardNumber.setText(d.getString("card"));
                    pepNumber.setText(d.getString("user"));
                }catch (JSONException e){ XSystem.print(e); }

            }

            @Override public void onError(Object in) { }
        });

        // notice
        Common.api(context, "/app/index/index", "", new CallBack.Net() {
            @Override
            public void onSuccess(Object in) {
                JSONObject inJson = (JSONObject) in;
                try {
                    final JSONArray data = inJson.getJSONArray("data");
                    for(int i = 0; i < data.length(); i++) {
                        TextView noticeText = new TextView(context);
                        // noticesMove finds rows by this tag rather than by child position, since
                        // the title and underline are also children of the container.
                        noticeText.setTag("notice_" + i);
                        // Each row is built from the entry's "phone" and "bank" fields.
                        noticeText.setText("恭喜 " + data.getJSONObject(i).getString("phone") +  " 用户 " + data.getJSONObject(i).getString("bank") + " 核卡成功");
                        noticeText.setTextColor(XSystem.colorIntWithHexString("#000000"));
                        noticeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  32 * scale);
                        // Rows are spaced 60 * scale apart starting 30 * scale from the top. With
                        // scale 1, row 0 is at 30, row 1 at 90 and row 4 at 270.
                        noticeText.setY(((i - 1) * 60 + 90) * scale);
                        noticeText.setX(margin);
                        noticeText.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            (int) (60 * scale)
                        ));

                        // Only rows 1 to 4 start visible; row 0 above them and rows from 5 on
                        // below them start transparent.
                        if(i > 4 || i == 0){
                            noticeText.setAlpha(0);
                        }

                        notices.addView(noticeText);
                    }

                    // Started only after every row has been added, so the first tick finds them
                    // all.
                    noticesMove();

                }catch (JSONException e){ XSystem.print(e); }
            }

            @Override
            public void onError(Object in) {

            }
        });

        return view;
    }

    /**
     * Scrolls the notices every 3000 ms: each tick shifts all rows up by one row height and sends
     * the top row back down. It then fades out the row after it and fades in the row four further
     * on, with indices wrapping at 8.
     */
    private void noticesMove(){
        XSystem.timer(3000, new CallBack.Timer() {
            @Override
            public void run(Timer time) {
                // Kept so onDestroyView can cancel it; set again on each tick.
                noticeTimer = time;
                // The timer ticks on its own thread, and views may only be moved on the main
                // thread, so each tick is handed to it.
                notices.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int noticeChildCount = notices.getChildCount();
                            if (noticeChildCount > 0) {
                                // Number of row heights the top row is moved down when it is sent
                                // back.
                                int limitY = 7;
                                int minIndex = 0;
                                int minHeight = 0;
                                // Only rows above 150 * scale count as the top row; the one with
                                // the smallest y wins.
                                float minY = XSystem.windowScale * 150;
                                // Fallback target: if no row is above the threshold, the later
                                // animation acts on this detached view and has no visible effect.
                                View minChild = new View(getContext());
                                // The child count includes the title and underline, so the last
                                // tags tried do not exist and are skipped by the null check.
                                for (int i = 0; i < noticeChildCount; i++) {
                                    View notice = notices.findViewWithTag("notice_" + i);
                                    if (notice != null) {
                                        ViewGroup.LayoutParams noticeLayoutParam = notice.getLayoutParams();
                                        if (notice.getY() < minY) {
                                            minY = notice.getY();
                                            minIndex = i;
                                            minHeight = noticeLayoutParam.height;
                                            minChild = notice;
                                        }
                                        // Every row, the top one included, moves up by its own
                                        // layout height.
                                        notice.animate().yBy(-noticeLayoutParam.height);
                                    }
                                }
                                // Moves the top row down by limitY row heights.
                                minChild.animate().yBy(limitY * minHeight);

                                // Example: top row 0 gives hide row 1, and top row 7 gives 8 - 8 =
                                // row 0. If that tag does not exist, the exception is caught below
                                // and printed.
                                int hideNumber = minIndex + 1;
                                if(hideNumber >= 8)
                                    hideNumber = hideNumber - 8;
                                notices.findViewWithTag("notice_" + hideNumber).animate().alpha(0);

                                // Example: top row 0 shows row 5, and top row 6 gives 11 - 8 = row
                                // 3.
                                int showNumber = minIndex + 5;
                                if(showNumber >= 8)
                                    showNumber = showNumber - 8;
                                notices.findViewWithTag("notice_" + showNumber).animate().alpha(1);
                            }
                        }catch (Exception e){XSystem.print(e);}
                    }
                });
            }
        });
    }
}
