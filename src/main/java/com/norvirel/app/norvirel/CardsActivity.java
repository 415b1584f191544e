/*
 * Lists cards page by page from /api/app/cards and opens a card's application screen when its row
 * is tapped. The launching intent's "params" string array gives an optional title prefix at index
 * 0 and a bankId at index 1, which goes with every request. onCreate builds the nav bar, a
 * ListView inside a container and a scroll listener, then requests the first page. getData appends
 * each parsed page to arraylist and creates or refreshes dataAdapter, with the config flags last,
 * loading and end coordinating it with the scroll listener. Logos are downloaded when a row is
 * drawn and cached on its Card.
 */
package com.norvirel.app.norvirel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solveza.android.xframe.CallBack;
import com.solveza.android.xframe.Init;
import com.solveza.android.xframe.UI;
import com.solveza.android.xframe.XSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsActivity extends Init {
    /**
     * One card row; logo starts null and is filled by the first successful download in the
     * adapter, while tags and tagsColor are parallel arrays joined into one HTML line.
     */
    public class Card {
        public Bitmap logo;
        public String id;
        public String logoUrl;
        public String name;
        public String title;
        public String[] tags;
        public String[] tagsColor;
    }
    RelativeLayout main;
    private int marginHeight = 0;
    /**
     * Stays empty unless the intent passes a second params entry; sent as-is with every request.
     */
    private String bankId = "";
    dataAdapter adapter; //数据源
    /**
     * Backing list given to dataAdapter; pages are appended to it and it is never replaced.
     */
    List<Card> arraylist = new ArrayList<Card>(); //数据
    ListView listview;
    HashMap<String,String> config = new HashMap<String,String>();
    /**
     * Next page to request; advanced only after a page has parsed.
     */
    int postPage = 1; //请求数据用
    /**
     * Page size; a reply with fewer items than this marks the last page.
     */
    int postLength = 10;
    int nowScrollY = 0;
    int nowPos = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CardsActivity that = this;
        main = new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        setContentView(main);
        float windowScale = XSystem.windowScale;
        marginHeight = (int) ((float) 26 * windowScale);
        // getExtras() must be non-null here, but params itself may be absent; e.g. {"A", "7"} puts
        // "A - " before the base title and sets bankId to "7".
        String[] arr = this.getIntent().getExtras().getStringArray("params");
        String navString = "";
        if (arr != null) {
            if (arr.length > 0) navString = arr[0] + " - ";
            if (arr.length > 1) bankId = arr[1];
        }
        UI.Nav nav =
                new UI.Nav(this,navString + "办卡中心", (int) (120 * windowScale));
        nav.setId(View.generateViewId());
        main.addView(nav);
        int iconSize = (int) (48 * windowScale);
        nav.leftIcon("icon-arrow-left",iconSize,iconSize, (int) (marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                that.finish();
            }
        });
        // The share icon opens ShareCardActivity with no params.
        nav.rightIcon("icon-share",iconSize,iconSize,marginHeight,0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XSystem.print("分享组件");
                XSystem.pushActivity(that,new ShareCardActivity(),null);
            }
        });
        // The list sits in a container placed under the nav bar, so the ListView itself needs no
        // layout rules.
        RelativeLayout content = new RelativeLayout(this);
        RelativeLayout.LayoutParams contentLP =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLP.addRule(RelativeLayout.BELOW,nav.getId());
        contentLP.topMargin = marginHeight;
        content.setLayoutParams(contentLP);
        main.addView(content);
        listview = new ListView(this);
        RelativeLayout.LayoutParams listLP =  new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listview.setLayoutParams(listLP);
        content.addView(listview);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //停止滚动
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Loads only when onScroll last reported the bottom and no request is pending.
                    if (config.get("last").equals("0")) return;
                    if (config.get("loading").equals("1")) return;
                    // The first visible child's top offset is kept before more rows are appended.
                    View child = listview.getChildAt(0);
                    nowScrollY = child.getTop();
                    getData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The bottom is reached when the visible window ends at the last item, e.g. first
                // 5 + visible 5 == total 10.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    XSystem.print("到底了");
                    nowPos = firstVisibleItem;
                    config.put("last", "1");
                } else {
                    //不是底部
                    config.put("last", "0");
                }
            }
        });
        // Initial request for page 1.
        this.getData();
    }
    /**
     * Requests the next page and appends it. The loading flag stays "1" after a parse failure,
     * and scrolling then triggers no more requests; after a failed request it goes back to "0".
     */
    public void getData(){
        //如果到底部了直接返回
        if (config.get("end") == "1") return;
        config.put("loading","1");//阻止重复读
        HashMap<String,Object> params = new HashMap<>();
        params.put("page", String.valueOf(postPage));
        params.put("length", String.valueOf(postLength));
        // The bank filter goes with every page, not only the first.
        params.put("bankId", bankId);
        final CardsActivity that = this;
        int loadingId = XSystem.showLoading(this);
        Common.api(CardsActivity.this, "/api/app/cards", params, new CallBack.Net() {
            @Override
            public void onSuccess(Object result) {
                XSystem.hideLoading(that,loadingId);
                JSONObject json = (JSONObject) result;
                XSystem.print(result);
                try {
                    json = json.getJSONObject("data");
                    JSONArray items = json.getJSONArray("items");
                    // A short page ends paging: with postLength 10, a reply of 4 items sets end to
                    // "1" and getData returns early on every later call.
                    if (items.length() < postLength) {
                        config.put("end","1");
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        Card card = new Card();
                        card.id = item.getString("id");
                        card.name = item.getString("name");
                        card.title = item.getString("note");
                        // Every card gets two empty tags and colors, so the adapter builds its tag
                        // line for each row, here from two empty font runs.
                        card.tags = new String[]{"",""};
                        card.tagsColor = new String[]{"",""};
                        // Only the logo URL is stored here; the bitmap is fetched when the row is
                        // first drawn.
                        card.logoUrl = item.getString("photo");
                        arraylist.add(card);
                    }
                    // The adapter is built over arraylist on the first parsed page; later pages
                    // only notify it of the appended rows.
                    if (adapter == null) {
                        adapter = new CardsActivity.dataAdapter(that, R.layout.listview, arraylist);
                        listview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared only after the page is appended, so a scroll-triggered load cannot
                    // start while rows are being added.
                    config.put("loading","0"); //结束加载状态
                    postPage++;
                } catch (JSONException e) {
                    XSystem.print(e);
                    return;
                }
            }
            @Override
            public void onError(Object error) {
                XSystem.hideLoading(that,loadingId);
                // The next scroll to the end asks for the failed page again.
                config.put("loading","0");
            }
        });
    }
    /**
     * Draws one card per row: logo on the left, name and note beside it, the tag line below, a
     * button at the right, and the whole row opens CardApplyActivity with the card id.
     */
    public class dataAdapter extends ArrayAdapter {
        private int resourceId;
        public dataAdapter(@NonNull Context context, int resource, @NonNull List<Card> list) {
            super(context,resource,list);
            resourceId = resource;
        }
        @NonNull
        @Override
        public View getView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {
            Card d = (Card) getItem(position);
            // convertView is ignored and a fresh layout is inflated on each call, so the views
            // added below start from an empty list_item_line.
            convertView = LayoutInflater.from(getContext()).inflate(resourceId,null);
            LinearLayout line = convertView.findViewById(R.id.list_item_line);
            Context theCon = convertView.getContext();

            RelativeLayout r = new RelativeLayout(theCon);
            r.setPadding(marginHeight,marginHeight,marginHeight,marginHeight);
            r.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
            RelativeLayout.LayoutParams rlp =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            r.setLayoutParams(rlp);
            line.addView(r);
            // Copied into a final local so the click listener keeps this row's id.
            final String cardId = d.id;
            r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XSystem.pushActivity(CardsActivity.this,new CardApplyActivity(), new String[]{cardId} );
                }
            });

            final ImageView img = new ImageView(theCon);
            // The bundled image shows until the downloaded logo arrives.
            img.setImageResource(R.mipmap.bankcard);
            img.setId(View.generateViewId());
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams ilp =
                    new RelativeLayout.LayoutParams((int) (200 * XSystem.windowScale),(int) (127 * XSystem.windowScale));
            img.setLayoutParams(ilp);
            r.addView(img);
            // Downloads only when no bitmap is cached on the Card; the callback stores it so later
            // draws of this row skip the download. A failed download leaves logo null and the
            // bundled image in place, so the next draw tries again.
            if (d.logo == null) {
                new UI.XImage(d.logoUrl, new CallBack.NetImage() {
                    @Override
                    public void onSuccess(Bitmap data) {
                        d.logo = data;
                        img.setImageBitmap(d.logo);
                    }

                    @Override
                    public void onError(String url) {

                    }
                });
            } else {
                img.setImageBitmap(d.logo);
            }

            TextView tv_t = new TextView(theCon);
            tv_t.setId(View.generateViewId());
            tv_t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * 2 * XSystem.windowScale);
            tv_t.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
            tv_t.setText(d.name);
            RelativeLayout.LayoutParams tvlp_T =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tvlp_T.leftMargin = marginHeight;
            // Placing the name after the logo relies on img's generated id.
            tvlp_T.addRule(RelativeLayout.END_OF, img.getId());
            tv_t.setLayoutParams(tvlp_T);
            r.addView(tv_t);

            // The button sets no click listener of its own, so a tap on it is handled by the row's
            // listener.
            TextView btn = new TextView(theCon);
            btn.setId(View.generateViewId());
            btn.setText("马上办卡");
            btn.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
            btn.setBackgroundResource(R.drawable.button0095f9);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * 2 * XSystem.windowScale);
            // Padding is half the margin vertically, e.g. 26 by 13 pixels at scale 1.
            btn.setPadding(marginHeight,marginHeight / 2,marginHeight,marginHeight / 2);

            RelativeLayout.LayoutParams btnlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            btnlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn.setLayoutParams(btnlp);
            r.addView(btn);

            // The note is bounded by the logo, the name above and the button on the right, so a
            // long note wraps in the space between them.
            TextView tv_c = new TextView(theCon);
            tv_c.setId(View.generateViewId());
            tv_c.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * 2 * XSystem.windowScale);
            tv_c.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
            tv_c.setText(d.title);
            tv_c.setGravity(Gravity.CENTER_VERTICAL);
            tv_c.setLineSpacing(0f,1.2f);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            tvlp.leftMargin = marginHeight;
            tvlp.addRule(RelativeLayout.END_OF, img.getId());
            tvlp.addRule(RelativeLayout.BELOW, tv_t.getId());
            tvlp.addRule(RelativeLayout.START_OF, btn.getId());
            tv_c.setLayoutParams(tvlp);
            r.addView(tv_c);

            if (d.tags != null) {
                TextView tv_tag = new TextView(theCon);
                tv_tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * 2 * XSystem.windowScale);
                tv_tag.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
                String s = "";
                // Each tag becomes a font run in its color followed by two non-breaking spaces;
                // tagsColor must be at least as long as tags or the index runs past it.
                for (int i = 0; i < d.tags.length; i++) {
                    s += "<font color=" + d.tagsColor[i] + ">" + d.tags[i] + "</font>&nbsp;&nbsp;" ;
                }
                // Html.fromHtml turns the joined markup into styled text, so each tag shows in its
                // own color.
                tv_tag.setText(Html.fromHtml(s));
                tv_tag.setGravity(Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams tvlp_t =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                tvlp_t.leftMargin = marginHeight;
                // The tag line sits under the note, between the logo and the button, like the note
                // above it.
                tvlp_t.addRule(RelativeLayout.END_OF, img.getId());
                tvlp_t.addRule(RelativeLayout.BELOW, tv_c.getId());
                tvlp_t.addRule(RelativeLayout.START_OF, btn.getId());
                tv_tag.setLayoutParams(tvlp_t);
                r.addView(tv_tag);
            }


            return convertView;
        }
    }
}
