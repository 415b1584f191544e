/*
 * Shows a paged list of agents fetched from "/api/app/myagent", each row with an avatar, a name
 * and level, and an amount. onCreate builds a nav bar, a blue header strip and a ListView, then
 * requests the first page; after that the scroll listener calls getData for the next page whenever
 * scrolling stops with the last item visible. getData and the listener coordinate through string
 * flags in config: "last" marks that the end of the list is visible, "loading" blocks overlapping
 * requests and "end" stops paging once a short page arrives. Parsed rows accumulate in arraylist,
 * which DataAdapter renders by building each row's views in code.
 */
package com.norvirel.app.norvirel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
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

public class AgentActivity extends Init{

    /**
     * Grows with every parsed page and is the adapter's backing list, so rows are appended and
     * never replaced.
     */
    List<DataModel> arraylist=new ArrayList<AgentActivity.DataModel>();
    DataAdapter adapter;
    ListView listview;
    /**
     * String flags shared by getData and the scroll listener, each holding "0" or "1".
     */
    HashMap<String,String> config=new HashMap<>();

    private RelativeLayout main;
    private int marginHeight=0;
    /**
     * Next page number to request; starts at 1 and advances only after a page has been parsed.
     */
    int postPage=1;
    /**
     * Page size sent to the server and also the threshold for detecting the last page.
     */
    int postLength=10;

    /**
     * Record the first child's top offset and the first visible position around the time a new
     * page is requested.
     */
    int nowScrollY=0;
    int nowPos=0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main=new RelativeLayout(this);
        main.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
        setContentView(main);



        // With rate 2, navHeight is 240 pixels, marginHeight 52 and iconHeight 96.
        float rate= XSystem.windowScale;int navHeight=(int)(120*rate);this.marginHeight=(int)(26*rate);
        int iconHeight=(int)(48*rate);

        AgentActivity that=this;

        UI.Nav nav=new UI.Nav(this,"我的代理",navHeight);
        nav.setId(View.generateViewId());
        main.addView(nav);

        nav.leftIcon("icon-arrow-left",iconHeight,iconHeight,(int)(marginHeight/1.2),0,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                that.finish();
            }
        });


        RelativeLayout title=new RelativeLayout(this);
        title.setId(View.generateViewId());
        title.setBackgroundColor(XSystem.colorIntWithHexString("#0095f9"));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navHeight);
        titleParams.addRule(RelativeLayout.BELOW, nav.getId());
        // The marginHeight top margin leaves a strip of grey background between the nav bar and
        // the header.
        titleParams.topMargin=marginHeight;
        title.setLayoutParams(titleParams);
        main.addView(title);

        //标题文字
        TextView titleText=new TextView(this);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,36*rate);
        titleText.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        titleText.setText("代理商");
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setPadding(marginHeight,0,0,0);
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        titleText.setLayoutParams(titleTextParams);
        title.addView(titleText);

        TextView titleTextRight=new TextView(this);
        titleTextRight.setTextSize(TypedValue.COMPLEX_UNIT_PX,36*rate);
        titleTextRight.setTextColor(XSystem.colorIntWithHexString("#FFFFFF"));
        titleTextRight.setText("贡献佣金");
        titleTextRight.setGravity(Gravity.CENTER_VERTICAL);
        titleTextRight.setPadding(0,0,marginHeight,0);
        RelativeLayout.LayoutParams titleTextRightParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Right column heading aligned to the header's right edge, above where each row's amount
        // sits.
        titleTextRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleTextRight.setLayoutParams(titleTextRightParams);
        title.addView(titleTextRight);

        listview = new ListView(this);
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        listViewParams.addRule(RelativeLayout.BELOW, title.getId());
        listview.setLayoutParams(listViewParams);
        main.addView(listview);




        //实现listview的滚动
        listview.setOnScrollListener(new AbsListView.OnScrollListener() { //listview滚动监听事件，滚动停止且处于底部时加载下一页
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Acts only when scrolling comes to rest, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //判断是滚动停止了
                    if(config.get("last").equals("0") || config.get("loading").equals("1")){
                        //说明，该页面不处于底部，不执行任何业务逻辑
                    }else{
                        //说明，该页面处于底部，要执行业务逻辑
                        nowScrollY=listview.getChildAt(0).getTop();
                        // Requests the next page only when the end is visible and no request is in
                        // flight.
                        getData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last item is visible when the first visible index plus the visible count
                // reaches the total, e.g. 5 + 5 == 10 for a full first page.
                if(firstVisibleItem+visibleItemCount==totalItemCount){
                    XSystem.print("到底了");
                    nowPos = firstVisibleItem;
                    // Each onScroll call rewrites "last", so the idle check reads the state of the
                    // latest scroll position.
                    config.put("last", "1");
                }else{
                    config.put("last", "0");
                }
            }
        });
        // Loads page 1 right away; the adapter is created when that page arrives.
        getData();

    }

    public void getData(){
        // Once a short page has set "end", no further requests are sent.
        if(config.get("end")=="1"){
            return;
        }
        // Blocks further page requests from the scroll listener until this page has been parsed
        // or has failed, and the flag is set back to "0".
        config.put("loading", "1");
        // Query parameters for the page, e.g. page=2 and length=10 on the second call.
        HashMap<String,String> where=new HashMap<>();
        where.put("page",String.valueOf(postPage));
        where.put("length",String.valueOf(postLength));


        AgentActivity that=this;
        // The loading id is captured so both callbacks hide the same indicator.
        int loadingId= XSystem.showLoading(this);
        Common.api(this, "/api/app/myagent", where, new CallBack.Net() {
            @Override
            public void onSuccess(Object json) {
                XSystem.hideLoading(that,loadingId);
                JSONObject data=(JSONObject)json;
                XSystem.print(json);
                try {
                    JSONObject res=data.getJSONObject("data");
                    JSONArray items = res.getJSONArray("items");
                    // A page shorter than postLength is taken as the last; with length 10, a page
                    // of 7 sets "end" while a full page of 10 lets page 2 be requested next.
                    if(items.length()<postLength){
                        config.put("end", "1");
                    }
                    for(int i=0;i<items.length();i++){
                        JSONObject item=items.getJSONObject(i);
                        DataModel model=new DataModel();
                        // Username and level name are HTML-escaped before being wrapped in font
                        // tags, so their text shows literally; the br puts them on two lines in
                        // getView.
                        model.phone="<font color=#0095F9>"+TextUtils.htmlEncode(item.getString("username"))+"</font><br><font color=#CCCCCC>"+TextUtils.htmlEncode(item.getString("level_name"))+"</font>";


                            // Stored as the server's string and shown unchanged at the right of
                            // the row.
                            model.amount=item.getString("retial_amount");


                        // Removes all spaces; a URL that was empty or only spaces becomes "" and
                        // the row falls back to the launcher icon.
                        model.avatarUrl=item.getString("avatar").replaceAll(" ","");
                        arraylist.add(model);
                    }
                    // The first successful page creates the adapter over arraylist; later pages
                    // only notify, since the adapter already wraps the same list.
                    if(adapter==null){
                        adapter = new DataAdapter(that,R.layout.listview,arraylist);
                        listview.setAdapter(adapter);
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                    // The flag is cleared and the page advanced only after every item has been
                    // parsed.
                    config.put("loading","0");
                    postPage++;

                } catch (JSONException e) {
                    // On a parse failure the page number is not advanced.
                    XSystem.print(e);
                }
            }

            @Override
            public void onError(Object msg) {
                XSystem.hideLoading(that,loadingId);
                // The next scroll to the end asks for the failed page again.
                config.put("loading","0");
            }
        });
    }
    /**
     * One row's display data; phone holds HTML markup rather than a plain number.
     */
    public class DataModel{
        public String phone;
        public String amount;
        public Bitmap avatar;
        public String avatarUrl;
    }
    /**
     * Builds every row view in code on top of the inflated layout; resourceId is the layout passed
     * in, R.layout.listview here.
     */
    public class DataAdapter extends ArrayAdapter{
        private int resourceId;
        public  DataAdapter(@NonNull Context context,int resource,@NonNull List<DataModel> objects) {
            super(context, resource,objects);
            resourceId=resource;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final DataModel item = (DataModel) getItem(position); //获取当前的子项
            // Inflates a new view on every call and adds this row's children to its list_item_line
            // container.
            View view = LayoutInflater.from(getContext()).inflate(resourceId,null);//加载指定布局
            LinearLayout line=view.findViewById(R.id.list_item_line);

            Context myContext=view.getContext();

            RelativeLayout content=new RelativeLayout(myContext);
            content.setPadding(marginHeight,marginHeight,marginHeight,marginHeight);
            content.setBackgroundColor(XSystem.colorIntWithHexString("#FFFFFF"));
            content.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            line.addView(content);

            float rate= XSystem.windowScale;

            //显示图像的ImageView视图
            final ImageView avatar=new ImageView(myContext);
            avatar.setId(View.generateViewId());
            avatar.setScaleType(ImageView.ScaleType.FIT_XY); //填充方式
            // The avatar is a square of 100*rate pixels, 200 at rate 2, stretched to fill by
            // FIT_XY.
            RelativeLayout.LayoutParams headImageParams = new RelativeLayout.LayoutParams((int)(100*rate), (int)(100*rate));
            headImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            avatar.setLayoutParams(headImageParams);
            content.addView(avatar);
            // An empty URL shows the launcher icon at once; otherwise the image loads
            // asynchronously and the same icon is used if loading fails.
            if(item.avatarUrl.equals("")){
                avatar.setImageResource(R.mipmap.ic_launcher_round);
            }else{
                new UI.XImage(item.avatarUrl, new CallBack.NetImage() {
                    @Override
                    public void onSuccess(Bitmap bit) {
                        avatar.setImageBitmap(bit);
                    }

                    @Override
                    public void onError(String msg) {
                        avatar.setImageResource(R.mipmap.ic_launcher_round);
                    }
                });
            }


            TextView phone=new TextView(myContext);
            phone.setTextSize(TypedValue.COMPLEX_UNIT_PX,32*rate);
            phone.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));
            // Html.fromHtml turns the markup from getData into a blue name line over a grey level
            // line.
            phone.setText(Html.fromHtml(item.phone));
            phone.setGravity(Gravity.CENTER_VERTICAL);
            phone.setLineSpacing(10*rate,1);
            RelativeLayout.LayoutParams phoneParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
            phoneParams.leftMargin=marginHeight;
            // END_OF the avatar places the text after the image, with marginHeight between them.
            phoneParams.addRule(RelativeLayout.END_OF,avatar.getId());
            phone.setLayoutParams(phoneParams);
            content.addView(phone);




            TextView amount=new TextView(myContext);
            amount.setTextSize(TypedValue.COMPLEX_UNIT_PX,36*rate);
            amount.setTextColor(XSystem.colorIntWithHexString("#4E4E4E"));


                amount.setText(item.amount);

            amount.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams amountParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
            // Right-aligned so amounts fall under the header's right-hand column title.
            amountParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            amountParams.addRule(RelativeLayout.CENTER_VERTICAL);
            amount.setLayoutParams(amountParams);
            content.addView(amount);


            View splitLine=new View(myContext);
            splitLine.setBackgroundColor(XSystem.colorIntWithHexString("#F1F1F1"));
            // One-pixel separator appended beneath the content in the same container.
            splitLine.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            line.addView(splitLine);
            return view;
        }


    }
}
