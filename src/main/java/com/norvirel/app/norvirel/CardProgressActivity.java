/*
 * Shows a paged list of card applications fetched from /api/app/applyList, drawing each
 * application as six label and value rows. onCreate builds the nav bar and ListView, attaches a
 * scroll listener and requests the first page. getData posts the page number and size, appends the
 * parsed items to arraylist, then creates or refreshes DataAdapter. The config map is the state
 * shared by the scroll listener and getData: "last" marks that the list is at the bottom,
 * "loading" blocks overlapping requests and "end" stops paging once a short page arrives. The
 * right nav icon switches between all applications and a request filtered by state, restarting
 * from page 1 each time.
 */
package com.norvirel.app.norvirel;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class CardProgressActivity extends Init{
    /**
     * One application as DataAdapter shows it; every field is display text filled from the JSON
     * item in onSuccess, except type, which is fixed text.
     */
    public class DataModel {
        public String name;
        public String bankCardInfo;
        public String applyDate;
        public String type;
        public String getMoney;
        public String result;
    }

    RelativeLayout main;
    /**
     * Spacing unit in pixels, set in onCreate as 26 scaled by windowScale (26 at scale 1.0, 52 at
     * 2.0); the adapter reuses it for margins and for the height of the last separator.
     */
    private int marginHeight = 0;
    DataAdapter adapter; //数据源
    /**
     * Backing list handed to DataAdapter; getData clears it on a fresh load and appends each page,
     * so it must stay the same instance the adapter holds.
     */
    List<DataModel> arraylist = new ArrayList<DataModel>(); //数据
    ListView listview;
    /**
     * String flags "0"/"1" under the keys last, loading and end, written by the scroll listener
     * and getData.
     */
    HashMap<String,String> config = new HashMap<String,String>();
    /**
     * Next page to request; reset to 1 on a fresh load and advanced only after a page has parsed.
     */
    int postPage = 1; //请求数据用
    /**
     * Page size sent to the server; a reply with fewer items than this marks the end of the data.
     */
    int postLength = 10;
    /**
     * Top offset of the first visible child, recorded before each scroll-triggered load.
     */
    int nowScrollY = 0;
    int nowPos = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float windowScale = XSystem.windowScale;
        marginHeight = (int) (26 * windowScale);
        final CardProgressActivity that = this;
        //界面主体部分
        main = new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#f1f1f1"));
        RelativeLayout.LayoutParams mainLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        main.setLayoutParams(mainLP);
        setContentView(main);
        //导航栏组件
        UI.Nav nav =
                new UI.Nav(this,"办卡进度", (int) (120 * windowScale));
        nav.setId(View.generateViewId());
        main.addView(nav);
        int iconSize = (int) (48 * windowScale);
        // The back arrow closes this screen; its left inset is marginHeight / 1.2, e.g. 52 / 1.2 =
        // 43.3, cast to 43 at scale 2.
        nav.leftIcon("icon-arrow-left",iconSize,iconSize, (int) (marginHeight / 1.2), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                that.finish();
            }
        });
        // Held in a one-element array so the click listener can change it and the scroll listener
        // can read it.
        final  int[] showType = {1}; //1 所有  0 进行中
        nav.rightIcon("icon-visible", iconSize, iconSize, marginHeight, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float windowScale = XSystem.windowScale;
                String icon = "icon-visible";
                // The icon is chosen from the state before toggling: while all rows are shown a
                // click switches to icon-invisible and the filtered list, and the next click
                // switches back.
                if (showType[0] == 1) icon = "icon-invisible";
                ImageView img = XSystem.getIcon(that,(int) (48 * windowScale),(int) (48 * windowScale), icon);
                ((ImageView) v).setImageBitmap(((BitmapDrawable)img.getDrawable()).getBitmap());
                showType[0] = showType[0] == 1 ? 0 : 1;
                // A fresh load clears the list and restarts at page 1, because rows fetched under
                // the other filter no longer belong.
                getData(showType[0] == 1,true);
            }
        });
        listview = new ListView(this);
        RelativeLayout.LayoutParams listviewLP =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placing the list under the nav bar is why nav needed a generated id before being added.
        listviewLP.addRule(RelativeLayout.BELOW,nav.getId());
        listviewLP.topMargin = marginHeight;
        listview.setLayoutParams(listviewLP);
        main.addView(listview);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //停止滚动
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Loads only when onScroll last reported the bottom and no request is in
                    // flight.
                    if (config.get("last") == "0") return;
                    if (config.get("loading") == "1") return;
                    View child = listview.getChildAt(0);
                    nowScrollY = child.getTop();
                    // Follow-up pages keep the current filter and are appended rather than
                    // starting a fresh load.
                    getData(showType[0] == 1,false);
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
                    //非底部
                    config.put("last", "0");
                }
            }
        });
        // Initial load: unfiltered, fresh list.
        this.getData(true,true);
    }

    /**
     * all picks the unfiltered request over the state-filtered one; first resets paging before the
     * request.
     */
    public void getData(Boolean all, Boolean first) {
        //初始化数据
        if (first) {
            postPage = 1;
            arraylist.clear();
            // Writing "end" here means the equals check below has a value on the very first call,
            // which onCreate makes with first set.
            config.put("end","0");
        }
        //如果到底部了直接返回
        if (config.get("end").equals("1")) return;
        // Cleared after a page parses or its request fails. After a parse failure it stays "1",
        // and the scroll listener then requests no more pages.
        config.put("loading","1");//阻止重复读
        HashMap<String,Object> params = new HashMap<>();
        params.put("page", String.valueOf(postPage));
        params.put("length", String.valueOf(postLength));
        // Filtered mode adds a state array of "1", "2" and "3"; unfiltered mode sends no state
        // key.
        if (!all) params.put("state",new String[]{"1","2","3"});
        final CardProgressActivity that = this;
        // The returned id is needed to hide this same indicator in either callback.
        int loadingId = XSystem.showLoading(this);
        Common.api(CardProgressActivity.this, "/api/app/applyList", params, new CallBack.Net() {
            @Override
            public void onSuccess(Object result) {
                XSystem.hideLoading(that,loadingId);
                JSONObject json = (JSONObject) result;
                XSystem.print(result);
                try {
                    // The reply must look like {data: {items: [...]}}; a missing key throws
                    // JSONException and nothing from this page is added.
                    json = json.getJSONObject("data");
                    JSONArray items = json.getJSONArray("items");
                    // A short page ends paging: with postLength 10, a reply of 7 items sets end to
                    // "1" and getData returns early until a fresh load. A full page of exactly 10
                    // leaves end at "0", so one more request is made, and an empty reply then sets
                    // it.
                    if (items.length() < postLength) {
                        config.put("end","1");
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        DataModel card = new DataModel();
                        card.name = item.getString("realname");
                        card.bankCardInfo = item.getString("card_name");
                        card.applyDate = item.getString("create_time");
                        card.type = "本人办卡";
                        // The raw state value from the reply is shown as the result text.
                        card.result = item.getString("state");
                        card.getMoney = item.getString("bonus");
                        arraylist.add(card);
                    }
                    // The adapter is built on the first parsed page over arraylist itself; later
                    // pages only notify it, since they were appended to that same list.
                    if (adapter == null) {
                        adapter = new CardProgressActivity.DataAdapter(that, R.layout.listview, arraylist);
                        listview.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    config.put("loading","0"); //结束加载状态
                    // Paging advances only after a page is appended, so a failed request leaves
                    // postPage on the page to ask for again.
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
     * Renders one application as six white rows inside list_item_line of R.layout.listview, each
     * with its label on the left, its value aligned right and a separator view after it.
     */
    public class DataAdapter extends ArrayAdapter {
        private int resourceId;
        public DataAdapter(@NonNull Context context, int resource, @NonNull List<DataModel> list) {
            super(context,resource,list);
            resourceId = resource;
        }

        @NonNull
        @Override
        public View getView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {
            DataModel d = (DataModel) getItem(position);
            // convertView is ignored and a fresh layout is inflated on every call, so rows added
            // below never pile onto a recycled view.
            convertView = LayoutInflater.from(getContext()).inflate(resourceId,null);
            // The three arrays are parallel by index: colors[i] colors the label titles[i] and
            // tvs[i] is its value; only the last label uses a different color.
            String[] colors = new String[]{"#4e4e4e","#4E4E4E","#4E4E4E","#4E4E4E","#4E4E4E","#FF8800"};
            String[] titles = new String[]{"姓名","卡种简介","申请时间","办卡类型","预计佣金","结果"};
            String[] tvs = new String[]{d.name, d.bankCardInfo, d.applyDate,d.type, d.getMoney, d.result};
            LinearLayout line = convertView.findViewById(R.id.list_item_line);
            Context theCon = convertView.getContext();
            for (int i = 0; i < titles.length; i++) {
                RelativeLayout r = new RelativeLayout(theCon);
                r.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
                RelativeLayout.LayoutParams rlp =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (90 * XSystem.windowScale));
                r.setLayoutParams(rlp);
                line.addView(r);

                TextView tv_t = new TextView(theCon);
                // Label text is 16 * 2 * windowScale pixels, e.g. 32 px at scale 1, against 36 px
                // for the value below.
                tv_t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * 2 * XSystem.windowScale);
                tv_t.setTextColor(XSystem.colorIntWithHexString(colors[i]));
                tv_t.setText(titles[i]);
                tv_t.setGravity(Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams tvlp_T =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                tvlp_T.leftMargin = marginHeight;
                tv_t.setLayoutParams(tvlp_T);
                r.addView(tv_t);

                TextView tv_c = new TextView(theCon);
                tv_c.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * 2 * XSystem.windowScale);
                tv_c.setTextColor(XSystem.colorIntWithHexString("#CCCCCC"));
                tv_c.setText(tvs[i]);
                tv_c.setGravity(Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                tvlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tvlp.rightMargin = marginHeight;
                tv_c.setLayoutParams(tvlp);
                r.addView(tv_c);


                View l = new View(theCon);
                l.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));

                // Rows are split by 1 px lines; after the last row the separator is marginHeight
                // tall, which spaces this item from the next one.
                if (i == titles.length - 1) {
                    // 上下边界线
                    RelativeLayout.LayoutParams llp =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, marginHeight);
                    l.setLayoutParams(llp);
                } else {
                    RelativeLayout.LayoutParams llp =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
                    l.setLayoutParams(llp);
                }
                line.addView(l);
            }
            return convertView;
        }
    }

}
