/*
 * Shows a paged list of account money movements: onCreate builds a nav bar and a ListView, then
 * getData asks the /api/app/bonusLog endpoint for one page through Common.api. Each returned item
 * becomes a DataModel whose label, icon and colour depend on its type code. The item is appended
 * to the shared arraylist and drawn by DataAdapter as a card row. The scroll listener and getData
 * coordinate through string flags in config: "last" marks that the bottom is visible, "loading"
 * blocks overlapping requests, and "end" stops paging after a short page. postPage advances only
 * after a page is parsed, so a failed request asks for the same page again.
 */
package com.norvirel.app.norvirel;

import android.content.Context;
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

public class AssetActivity extends Init {
    /**
     * 全局变量
     */
    RelativeLayout main;
    ListView listview;

    // 存储数据
    public class DataModel {
        /**
         * Holds display-ready strings filled in getData: amount already divided by 100 and signed,
         * name as an HTML snippet, and iconColor as a hex string that also colours the amount
         * text.
         */
        public String amount;
        public String name;
        public String iconName;
        public String iconColor;
        public String time;
    }
    /**
     * resourceId is the row layout given by getData (R.layout.listview), which must contain a
     * LinearLayout with id list_item_line, because getView adds the card and divider into it.
     */
    public class DataAdapter extends ArrayAdapter {
        private int resourceId;
        public DataAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<DataModel> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            DataModel dataModel = (DataModel) getItem(position);

            // Each call inflates a new row from resourceId and builds its card views in code.
            View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

            LinearLayout line = view.findViewById(R.id.list_item_line);

            Context ctx = view.getContext();
            // ws scales every pixel size below; with ws = 1.5 the 64 px icon becomes 96 px and the
            // 32 px name text becomes 48 px.
            float ws = XSystem.windowScale;

            // 卡片
            RelativeLayout card = new RelativeLayout(ctx);
            // marginHeight is the activity's field, set in onCreate before getData can create this
            // adapter, so it is already scaled here.
            card.setPadding(marginHeight, marginHeight, marginHeight, marginHeight);
            card.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
            card.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            line.addView(card);

            // 图标
            int iconWidth = (int)(64 * ws);
            int iconHeight = (int)(64 * ws);
            ImageView icon = XSystem.getIcon(ctx, iconWidth, iconHeight, dataModel.iconName, dataModel.iconColor);
            // The generated id lets the name and time views place themselves with END_OF and BELOW
            // relative to the icon.
            icon.setId(View.generateViewId());
            // Reuses the params XSystem.getIcon attached, so the cast only succeeds if those are
            // RelativeLayout.LayoutParams.
            RelativeLayout.LayoutParams iconStyle = (RelativeLayout.LayoutParams)icon.getLayoutParams();
            iconStyle.addRule(RelativeLayout.CENTER_VERTICAL);
            icon.setLayoutParams(iconStyle);
            card.addView(icon);


            // 第一条内容
            TextView name = new TextView(ctx);
            // Needs an id because the time view is placed BELOW it.
            name.setId(View.generateViewId());
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * ws);
            name.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
            name.setText(Html.fromHtml(dataModel.name));
            name.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams nameStyle = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            nameStyle.leftMargin = marginHeight;
            nameStyle.addRule(RelativeLayout.END_OF, icon.getId());
            name.setLayoutParams(nameStyle);
            card.addView(name);

            // 第二条内容
            TextView time = new TextView(ctx);
            time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * ws);
            time.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
            time.setText(dataModel.time);
            time.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams timeStyle = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            timeStyle.leftMargin = marginHeight;
            timeStyle.topMargin = marginHeight / 2;
            // The time sits under the name and to the right of the icon with half a margin between
            // them, e.g. marginHeight 39 gives a 19 px gap.
            timeStyle.addRule(RelativeLayout.BELOW, name.getId());
            timeStyle.addRule(RelativeLayout.END_OF, icon.getId());
            time.setLayoutParams(timeStyle);
            card.addView(time);


            // 右边金额
            TextView amount = new TextView(ctx);
            amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * ws);
            // Uses the icon's colour, so the type branch in getData colours both the icon and the
            // amount.
            amount.setTextColor(XSystem.colorIntWithHexString(dataModel.iconColor));
            amount.setText(dataModel.amount);
            amount.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams amountStyle = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // Pinned to the card's right edge and centred vertically, independent of the icon and
            // texts.
            amountStyle.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            amountStyle.addRule(RelativeLayout.CENTER_VERTICAL);
            amount.setLayoutParams(amountStyle);
            card.addView(amount);

            // 画线
            View hr = new View(ctx);
            hr.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
            // A one-pixel divider added to the row container after the card, not inside the card.
            hr.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
            line.addView(hr);

            return view;
        }
    }
    /**
     * Backing list handed to the adapter; getData only appends to it and then notifies the
     * adapter.
     */
    List<DataModel> arraylist = new ArrayList<>();
    DataAdapter adapter;
    // 配置数据
    HashMap<String,String> config = new HashMap<String, String>();
    /**
     * Next page to request; starts at 1 and increases only after a page parses.
     */
    int postPage = 1;
    /**
     * Sent as "length" and also the threshold for spotting the last page.
     */
    int postLength = 10;
    int nowScrollY = 0;
    int nowPos = 0;
    // 边距
    private int marginHeight;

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
        UI.Nav nav = new UI.Nav(this, "资金流水", (int) (120 * ws));
        // The nav needs an id so the ListView can be placed BELOW it.
        nav.setId(View.generateViewId());
        main.addView(nav);

        final Init that = this;
        int navIconSize = (int) (48 * ws);
        // Back arrow 48*ws square with left offset marginHeight/1.2 (39 / 1.2 → 32 px when ws =
        // 1.5); tapping it finishes the activity.
        nav.leftIcon("icon-arrow-left", navIconSize, navIconSize, (int) (marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                that.finish();
            }
        });

        // 列表
        listview = new ListView(this);
        RelativeLayout.LayoutParams listviewStyle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listviewStyle.addRule(RelativeLayout.BELOW, nav.getId());
        listviewStyle.topMargin = marginHeight;
        listview.setLayoutParams(listviewStyle);
        main.addView(listview);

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
                // Acts only when scrolling comes to rest (state 0), so a fling past the bottom
                // loads once, when it stops.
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
            // Runs on every scroll step and keeps "last" current, e.g. first visible 5 plus 5
            // visible equals 10 total, so the bottom is reached and "last" becomes "1".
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

        // Loads the first page; later pages are started by the scroll listener.
        getData();




    }

    /**
     * 更新数据
     */
    public void getData() {

        //如果数据已经加载完毕全部，就就不继续加载了.
        if (config.get("end") == "1") {
            // Once a short page has set "end", this activity makes no more requests.
            return;
        }

        // Set before the request so the scroll listener starts no second one; it is reset after a
        // parsed page and in onError.
        config.put("loading", "1");
        HashMap<String, String> params = new HashMap<>();
        // Sends the 1-based page and its size, e.g. page "3" and length "10" for the third batch.
        params.put("page", String.valueOf(postPage));
        params.put("length", String.valueOf(postLength));

        final Init that = this;
        // loadingId names this indicator, so both callbacks hide the one shown here.
        int loadingId = XSystem.showLoading(this);
        Common.api(AssetActivity.this, "/api/app/bonusLog", params, new CallBack.Net() {
            @Override
            public void onSuccess(Object response) {
                XSystem.hideLoading(that, loadingId);

                // 解析
                JSONObject res = (JSONObject) response;
                XSystem.print(response);

                try {
                    // Expects the response shaped as data.items[]; a missing key throws
                    // JSONException, caught below, and postPage stays unchanged.
                    JSONObject data = res.getJSONObject("data");
                    JSONArray itemsJSONArray = data.getJSONArray("items");
                    // 如果数据没有传满数量，说明到底了.
                    if (itemsJSONArray.length() < postLength) {
                        // E.g. 7 items with postLength 10 marks the end; a full last page of 10
                        // needs one more request that returns fewer.
                        config.put("end", "1");
                    }
                    int itemsLength =  itemsJSONArray.length();
                    for(int i = 0; i < itemsLength; i++) {
                        JSONObject item = itemsJSONArray.getJSONObject(i);
                        DataModel data2 = new DataModel();
                        // The type code picks label, icon and colour: "0" and "1" blue, "2"
                        // orange, "3" dark grey, and any other code a grey unknown entry.
                        data2.time = item.getString("create_time");

                        // 判断不同的类型
                        if (item.getString("type").equals("0")) {
                            // 办卡佣金
                            data2.name = "<font>办卡佣金</font>";
                            data2.iconName = "icon-card";
                            data2.iconColor = "#0095f9";
                        } else if (item.getString("type").equals("1")) {
                            // 其他记录
                            data2.name = "<font>其他记录</font>";
                            data2.iconName = "icon-integral";
                            data2.iconColor = "#0095f9";
                        } else if (item.getString("type").equals("2")) {
                            // 购买会员
                            data2.name = "<font>购买会员</font>";
                            data2.iconName = "icon-crown";
                            data2.iconColor = "#ff8800";
                        } else if (item.getString("type").equals("3")) {
                            // 余额提现
                            data2.name = "<font>余额提现</font>";
                            data2.iconName = "icon-integral";
                            data2.iconColor = "#4E4E4E";
                        } else {
                            data2.name = "<font>未知</font>";
                            data2.iconName = "icon-invisible";
                            data2.iconColor = "#CCCCCC";
                        }
                        // 判断金额正负
                        data2.amount = (item.getDouble("amount") > 0 ? "+":"") + String.valueOf(Double.parseDouble(item.getString("amount")) / 100);

                        // The amount above is the raw value divided by 100, with "+" only when
                        // positive: "1250" becomes "+12.5", "-300" becomes "-3.0", and "0" becomes
                        // "0.0".
                        arraylist.add(data2);
                    }

                    // The first parsed page creates the adapter over arraylist; later pages notify
                    // the existing adapter so the appended rows appear.
                    if (adapter == null) {
                        adapter = new DataAdapter(that, R.layout.listview, arraylist);
                        listview.setAdapter(adapter);
                    } else {
                        // 改变数组，列表刷新
                        adapter.notifyDataSetChanged();
                    }

                    // Cleared only after parsing, then the page counter advances, so the next idle
                    // stop at the bottom requests the following page.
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
