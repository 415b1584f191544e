/*
 * Shows a paged list of banks from /api/app/banks, each row with a remotely loaded logo, the name,
 * a grey note and a button label; tapping a row opens CardsActivity for that bank. onCreate builds
 * the nav bar and a wrapper layout holding the ListView, then getData requests pages through
 * Common.api, appends Bank entries to arraylist and refreshes dataAdapter. Paging uses the same
 * config flags as the scroll listener: "last" while the bottom is visible, "loading" while a
 * request runs, "end" after a short page. Downloaded logos are stored on their Bank, so later row
 * builds reuse the bitmap.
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

public class BanksActivity extends Init {
    /**
     * 全局变量
     */
    RelativeLayout main;
    ListView listview;

    // 存储数据
    public class Bank {
        /**
         * id and name go to CardsActivity on tap; title holds the item's "note", logoUrl its
         * "photo", and logo the downloaded bitmap, which stays null until it arrives.
         */
        public String id;
        public String name;
        public String title;
        public String logoUrl;
        public Bitmap logo;
    }
    /**
     * Builds each row in code inside the list_item_line container of the given layout;
     * marginHeight is read from the activity.
     */
    public class dataAdapter extends ArrayAdapter {
        private int resourceId;
        public dataAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<Bank> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final Bank dataModel = (Bank) getItem(position);

            // Each call inflates a new row, so the logo is re-set from the Bank's cached bitmap
            // when there is one.
            View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

            LinearLayout line = view.findViewById(R.id.list_item_line);

            Context ctx = view.getContext();

            // 卡片
            RelativeLayout card = new RelativeLayout(ctx);
            card.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
            card.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
            card.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            line.addView(card);

            // 图标
            final ImageView logo = new ImageView(ctx);
            logo.setId(View.generateViewId());
            // The launcher icon is a placeholder shown until the logo arrives, and it stays if the
            // download fails.
            logo.setImageResource(R.mipmap.ic_launcher_round);
            logo.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams iconStyle = new RelativeLayout.LayoutParams(
                    (int)(100 * XSystem.windowScale),
                    (int)(100 * XSystem.windowScale)
            );
            iconStyle.addRule(RelativeLayout.CENTER_VERTICAL);
            logo.setLayoutParams(iconStyle);
            card.addView(logo);
            // Downloads only while no bitmap is cached on the Bank; the callback stores it on the
            // model, so rows built later set it directly.
            if (dataModel.logo == null) {
                new UI.XImage(dataModel.logoUrl, new CallBack.NetImage() {
                    @Override
                    public void onSuccess(Bitmap message) {
                        dataModel.logo = message;
                        // Sets the bitmap on the ImageView captured when this row was built.
                        logo.setImageBitmap(dataModel.logo);
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            } else {
                logo.setImageBitmap(dataModel.logo);
            }


            // 文字
            TextView name = new TextView(ctx);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * XSystem.windowScale);
            name.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
            // Two lines in one TextView: the bank name, a line break, then the note in grey, with
            // 10*ws extra spacing between them.
            name.setText(Html.fromHtml(dataModel.name + "<br>" + "<font color=#CCCCCC>" + dataModel.title + "</font>"));
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setLineSpacing(10 * XSystem.windowScale, 1);
            RelativeLayout.LayoutParams nameStyle = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            nameStyle.leftMargin = marginHeight;
            // The text sits right of the logo with one margin of space.
            nameStyle.addRule(RelativeLayout.END_OF, logo.getId());
            name.setLayoutParams(nameStyle);
            card.addView(name);

            // 按钮
            TextView btn = new TextView(ctx);
            // The label has no listener of its own; taps reach the row listener set below.
            btn.setText("马上办卡");
            btn.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
            btn.setBackgroundResource(R.drawable.button0095f9);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * XSystem.windowScale);
            // Half-margin vertical padding, e.g. 13 px above and below when marginHeight is 26.
            btn.setPadding(marginHeight, marginHeight / 2, marginHeight, marginHeight / 2);
            RelativeLayout.LayoutParams btnStyle = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            btnStyle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            btn.setLayoutParams(btnStyle);
            card.addView(btn);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the bank name first and its id second.
                    XSystem.pushActivity(getContext(), new CardsActivity(), new String[]{dataModel.name, dataModel.id});
                }
            });

            return view;
        }
    }
    List<Bank> arraylist = new ArrayList<>();
    dataAdapter adapter;
    // 配置数据
    HashMap<String,String> config = new HashMap<String, String>();
    int postPage = 1;
    int postLength = 10;
    int nowScrollY = 0;
    int nowPos = 0;
    // 边距
    private int marginHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 主布局
        main = new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        setContentView(main);

        // 缩放
        final float ws = XSystem.windowScale;

        // Base spacing in pixels, e.g. 39 when ws = 1.5; set before getData so rows read the
        // scaled value.
        marginHeight = (int)(26 * ws);


        // header
        UI.Nav nav = new UI.Nav(this, "全部银行", (int) (120 * ws));
        // The id lets the list wrapper be placed BELOW the nav.
        nav.setId(View.generateViewId());
        main.addView(nav);

        final Init that = this;
        int navIconSize = (int) (48 * ws);
        nav.leftIcon("icon-arrow-left", navIconSize, navIconSize, (int) (marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                that.finish();
            }
        });

        // The wrapper carries the position below the nav and the top margin; the ListView inside
        // only fills its width.
        RelativeLayout listviewLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams listviewLayoutStyle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        listviewLayoutStyle.addRule(RelativeLayout.BELOW, nav.getId());
        listviewLayoutStyle.topMargin = marginHeight;
        listviewLayout.setLayoutParams(listviewLayoutStyle);
        main.addView(listviewLayout);

        // 列表
        listview = new ListView(this);
        RelativeLayout.LayoutParams listviewStyle = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        listview.setLayoutParams(listviewStyle);
        listviewLayout.addView(listview);

        /**
         * 滚动事件
         *   @int scrollState 状态值：
         *          SCROLL_STATE_IDLE 0           静止，没有滚动
         *          SCROLL_STATE_TOUCH_SCROLL 1   正在被触摸、滚屏
         *          SCROLL_STATE_FLING 2          手指快速滑动离开后因惯性滚动
         */
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only when scrolling comes to rest (state 0), and only if the bottom was
                // visible and no request is running.
                if (scrollState == 0) {
                    //到底了，并且数据还没有加载完
                    if (config.get("last") == "0" || config.get("loading") == "1"){
                        return;
                    }
                    View child = listview.getChildAt(0);  //获取第0项
                    nowScrollY = child.getTop(); // 当前要在list上面的Top

                    getData();
                }
            }
            // Keeps "last" current on every scroll step, e.g. first visible 5 plus 5 visible
            // equals 10 total means the bottom is shown.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //如果firstVisibleItem+visibleItemCount等于totalItemCount说明到底
                if(firstVisibleItem+visibleItemCount == totalItemCount ){
                    XSystem.print("到底了");
                    nowPos = firstVisibleItem;  // 当前顶部在第几个
                    config.put("last", "1");
                }else {
                    config.put("last", "0");
                }

            }
        });

        // Loads the first page; the scroll listener asks for the rest.
        getData();




    }

    /**
     * 更新数据
     */
    public void getData() {

        //如果数据已经加载完毕全部，就就不继续加载了.
        if (config.get("end") == "1") {
            // After a short page has set "end", no further requests are made.
            return;
        }

        // Returns to "0" after a page has been parsed or its request has failed.
        config.put("loading", "1");
        HashMap<String, String> params = new HashMap<>();
        // Sends the 1-based page and its size, e.g. page "2" and length "10".
        params.put("page", String.valueOf(postPage));
        params.put("length", String.valueOf(postLength));

        final Init that = this;
        // The returned id lets both callbacks hide this indicator.
        int loadingId = XSystem.showLoading(this);
        Common.api(BanksActivity.this, "/api/app/banks", params, new CallBack.Net() {
            @Override
            public void onSuccess(Object response) {
                XSystem.hideLoading(that, loadingId);

                // 解析
                JSONObject res = (JSONObject) response;
                XSystem.print(response);

                try {
                    // Expects data.items[]; a parse failure is caught below and postPage stays
                    // unchanged.
                    JSONObject data = res.getJSONObject("data");
                    JSONArray itemsJSONArray = data.getJSONArray("items");
                    // 如果数据没有传满数量，说明到底了.
                    if (itemsJSONArray.length() < postLength) {
                        // E.g. 4 banks with postLength 10 marks the end; an exact multiple of 10
                        // needs one more request that returns fewer.
                        config.put("end", "1");
                    }
                    int itemsLength =  itemsJSONArray.length();
                    for(int i = 0; i < itemsLength; i++) {
                        JSONObject item = itemsJSONArray.getJSONObject(i);
                        Bank bank = new Bank();
                        // Every item needs id, name, note and photo; getString throws for a
                        // missing key and stops the loop.
                        bank.id = item.getString("id");
                        bank.name = item.getString("name");
                        bank.title = item.getString("note");
                        // Only the URL is stored here; the bitmap is fetched when the row is first
                        // built.
                        bank.logoUrl = item.getString("photo");
                        arraylist.add(bank);
                    }

                    // The first parsed page attaches the adapter; later pages notify it so
                    // appended banks appear.
                    if (adapter == null) {
                        adapter = new dataAdapter(that, R.layout.listview, arraylist);
                        listview.setAdapter(adapter);
                    } else {
                        // 改变数组，列表刷新
                        adapter.notifyDataSetChanged();
                    }

                    // Cleared after parsing, then the page advances, so the next idle stop at the
                    // bottom requests the following page.
                    config.put("loading", "0");
                    postPage += 1;
                } catch (JSONException e) {
                    XSystem.print(e);
                }
            }
            @Override
            public void onError(Object response) {
                XSystem.hideLoading(that, loadingId);
                // The next scroll to the end asks for the failed page again.
                config.put("loading", "0");
            }
        });

    }

}
