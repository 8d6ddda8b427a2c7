/*
 * Shows the signed-in user's consumption records as a paged list. When the view is created it
 * sends a signed GET for page 1, and the request animates a progress bar until onResponse arrives.
 * On success, onResponse parses the page on the UI thread and appends its rows to the list that
 * backs the SimpleAdapter. When scrolling comes to rest away from the top and no footer is
 * attached, the next page is requested with the loading footer shown, until pageIndex*pageSize
 * exceeds the server's rowCount. Most failures show an error and send the host activity back.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTPConsumeRecordFragment extends ListFragment implements HttpResponseHandler,AbsListView.OnScrollListener {
    private MTPLog log = MTPLog.getInstance();
    /**
     * Host activity, cast in onCreate and used for dialogs, navigation and the user's lk; if the
     * cast or earlier setup fails, root stays null and the catch blocks throw RuntimeException
     * instead of going back.
     */
    private MTPUsercenterRootAty root;
    private SimpleAdapter simpleAdapter;
    private ImageView ivEmpty;
    private LinearLayout consumeContainer;
    /**
     * Rows shared with the SimpleAdapter; pages are only appended here, so later pages add below
     * earlier ones.
     */
    private List<HashMap<String,Object>> list;
    private ListView lvConsume;
    private View footerView;
    private TextView tvFooter;
    private Handler handler;
    private ProgressBar pbConsume;
    /**
     * Latest first visible position reported by onScroll, read when scrolling goes idle.
     */
    private int firstVisibleItem;
    /**
     * Progress value out of 1000; consumeLoading raises it every tick and onResponse sets it to
     * 1000, which ends the ticking chain.
     */
    private int  recLen = 0;
    /**
     * One-based page requested next by getConsumeData; pageSize rows per page.
     */
    int pageIndex = 1;
    int pageSize = 15;
    /**
     * Total row count from the server, still 0 until a response with a positive rowCount arrives.
     */
    private  int rowCount = 0;
    @Override

    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            log.d("onCreate");
            root = (MTPUsercenterRootAty) getActivity();
            handler  = new Handler();
            list = new ArrayList<HashMap<String,Object>>();
        }
        catch (Exception e){
            e.printStackTrace();
            if (root == null) throw new RuntimeException();
            root.goBack();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            log.d("onCreateView");
            View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_consume_record"), container,false);
            // The footer is inflated without a parent and stays detached until addFooterView
            // attaches it during a page load.
            footerView = inflater.inflate(ResUtil.getLayout("mtp_module_list_view_footer"),null,false);
            initView(view);

            // The first request goes out here, before onActivityCreated assigns lvConsume, so it
            // does not depend on the list view.
            initData();

            initEvent();

            return view;
        }
        catch (Exception e){
            e.printStackTrace();
            if (root == null) throw new RuntimeException();
            root.goBack();
        }
        // Only reached after the catch block has sent the activity back.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll listener and both footer helpers use lvConsume, so they rely on this having
        // run.
        lvConsume = getListView();
        lvConsume.setOnScrollListener(this);
        lvConsume.setFooterDividersEnabled(false);

    }

    private void initView(View view){
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout rl = (RelativeLayout) view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        rl.addView(root.setBoxTitle("mtp_content_title_user_center_charge_record",view.getContext()));

        ivEmpty   = (ImageView) view.findViewById(ResUtil.getId("iv_empty"));
        consumeContainer = (LinearLayout)view.findViewById(ResUtil.getId("ll_consume_box"));
        pbConsume = (ProgressBar) view.findViewById(ResUtil.getId("pb_loading"));
        tvFooter  = (TextView) footerView.findViewById(ResUtil.getId("footerText"));

        // Each row map's keys item_name, item_date and item_value fill the matching views; the
        // extra "type" key is not bound.
        simpleAdapter = new SimpleAdapter(getActivity(), list, ResUtil.getLayout("mtp_module_list_consume_row"),
                new String[]{"item_name", "item_date","item_value"},
                new int[]{ResUtil.getId("item_name"), ResUtil.getId("item_date"),ResUtil.getId("item_value")});

        setListAdapter(simpleAdapter);

        view.findViewById(ResUtil.getId("but_back")).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId("but_close")).setOnClickListener(onCloseEvt);


    }
    protected void initEvent(){

    }

    @Override
    public void onPause() {
        super.onPause();
        log.d("onPause");
    }


    protected void initData() {
        getConsumeData();

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            // firstVisibleItem != 0 keeps an idle stop at the very top of the list from triggering
            // a load; the loading footer marks a page still on its way.
            if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem != 0 && lvConsume.getFooterViewsCount() == 0){
                // With pageSize 15 and rowCount 40, idle scrolls load page 2 (15 ≤ 40) and page 3
                // (30 ≤ 40), then 45 > 40 shows "no more". If rowCount is still 0, 15 > 0 stops at
                // once.
                if (pageIndex*pageSize > rowCount){
                    tvFooter.setText(getString(ResUtil.getString("mtp_user_center_consume_list_no_more")));
                    return;
                }
                log.i("reload data...");
                // Incremented before the request because getConsumeData reads pageIndex when
                // building the parameters.
                pageIndex++;
                getConsumeData();
                //Set footer
                addFooterView();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) throw new RuntimeException();
            HandleException.showWrong(root, e.toString());
            root.goBack();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            this.firstVisibleItem = firstVisibleItem;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) throw new RuntimeException();
            HandleException.showWrong(root, e.toString());
            root.goBack();
        }
    }

    private void removeFooterView(){
        try {
            // The guard avoids removing a footer that was never attached.
            if (lvConsume.getFooterViewsCount() > 0) lvConsume.removeFooterView(footerView);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void addFooterView(){
        // Removing first keeps at most one copy of the footer attached.
        if (lvConsume.getFooterViewsCount() > 0) lvConsume.removeFooterView(footerView);
        lvConsume.addFooterView(footerView);
    }
    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        try {
            log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
            // Setting recLen to 1000 makes the next consumeLoading tick see a value ≥ 990 and stop
            // rescheduling.
            pbConsume.setProgress(1000);
            pbConsume.setVisibility(View.GONE);
            recLen = 1000;
            if (httpCode == 200) {
                // A body that is not valid JSON, or lacks "code", throws into the outer catch,
                // which shows the error and goes back.
                final JSONObject json = new JSONObject(response);


                if (json.getInt("code") == 0) {
                    // The list update runs on the UI thread; any JSON or other error inside it is
                    // only logged, and rows already appended stay.
                    root.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateListView(json.getJSONObject("data"));
                            }catch (JSONException e){
                                log.e(e);
                            }catch (Exception e){
                                log.e(e);
                            }
                        }
                    });

                } else {
                    // A non-zero code switches to the empty image and shows the server's msg when
                    // one is present.
                    ivEmpty.setVisibility(View.VISIBLE);
                    consumeContainer.setVisibility(View.GONE);
                    try {
                        if (!TextUtils.isEmpty(json.getString("msg"))) {
                            root.showMTDialog("", json.getString("msg"), "", null);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                log.d("network::connect failure.");
                // A non-200 reply only shows a dialog, leaving the rows and pageIndex unchanged.
                root.showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
            // Detaching the footer on every path that reaches here is what lets the next idle
            // scroll start another load.
            removeFooterView();
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) throw new RuntimeException();
            HandleException.showWrong(root, e.toString());
            root.goBack();
        }
    }
    /**
     * Back returns through the host activity, while close finishes the whole activity.
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if(root == null) return;
            root.goBack();
        }
    };

    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if(root == null) return;
            root.finish();
        }
    };

    private void getConsumeData(){
        String url = HttpContants.getBillingUrl(HttpContants.USER_CONSUME_RECORD);
        log.d("onClick::get_consume_record->url: " + url);
        JSONObject paramObject = new JSONObject();
        try {
            // If putting a value fails, the error is only logged and the request is still signed
            // and sent with the parameters added so far.
            paramObject.put("lk",root.getUserInfo().getLk());
            paramObject.put("pageIndex",pageIndex);
            paramObject.put("pageSize",pageSize);
        }catch (JSONException e){
            log.d(e);
        }
        url = SignMaker.getSignUrl(paramObject,url,2);
        log.i("network::send " + url);
        // This fragment is the response handler, so the reply comes back through onResponse.
        HttpUtil.get(url, this);
        // recLen is not reset here, so after a response has set it to 1000 a new chain stops at
        // its first tick.
        handler.postDelayed(consumeLoading,10);
    }
    private void updateListView(JSONObject data) throws JSONException {
        // A missing or non-positive rowCount shows the empty image and keeps the old rowCount.
        if (data.optInt("rowCount") > 0) {
            rowCount = data.optInt("rowCount");
            JSONArray consumeList = data.getJSONArray("list");
            // An empty page with a positive rowCount only sets the "no more" text and appends
            // nothing.
            if (consumeList.length() == 0){
                tvFooter.setText(getString(ResUtil.getString("mtp_user_center_consume_list_no_more")));
                return;
            }
            for (int i = 0; i < consumeList.length(); i++) {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                JSONObject item = consumeList.getJSONObject(i);

                // A type equal to this literal shows "+" and the charge amount, and any other type
                // shows "-" and Pay, so charge 50 gives "+50" and Pay 30 gives "-30". optInt gives
                // 0 for a missing field, so that case shows "+0" or "-0".
                if (item.optString("type").equals("存入")){
                    hashMap.put("item_value","+"+item.optInt("charge"));
                }
                else {
                    hashMap.put("item_value","-"+item.optInt("Pay"));
                }
                hashMap.put("type",item.optString("type"));
                hashMap.put("item_name", item.optString("Remark"));
                hashMap.put("item_date", formatDate(item.optString("Createtime")));
                list.add(hashMap);
            }
            // SimpleAdapter reads the shared list directly, so notifying is enough to show the new
            // rows.
            simpleAdapter.notifyDataSetChanged();
        }
        else{
            ivEmpty.setVisibility(View.VISIBLE);
            consumeContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Ticks every 10 ms, so a chain starting from 0 reaches 990 after about 9.9 seconds and then
     * holds there until onResponse fills the bar.
     */
    private Runnable consumeLoading =  new Runnable() {
        @Override
        public void run() {
            recLen++;
            if (recLen >= 990) {
                pbConsume.setProgress(recLen);
                return;
            } else {
                Log.d("TAG", "RecLen:" + recLen);
                pbConsume.setProgress(recLen);
                handler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Null or empty gives "". Otherwise the text between the first "(" and the first ")" is parsed
     * as epoch milliseconds and formatted as yyyy.MM.dd in the default time zone. Missing
     * parentheses or a non-numeric value throws into updateListView's caller.
     */
    private String formatDate(String data) {

        if (data != null && !data.equals("")) {
            // Timestamp is wrapped in parentheses, e.g. "/Date(1234567890000)/"
            long date = Long.parseLong(data.substring(data.indexOf("(") + 1, data.indexOf(")")));
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
            return format.format(new Date(date));
        } else {
            return "";
        }
    }

}
