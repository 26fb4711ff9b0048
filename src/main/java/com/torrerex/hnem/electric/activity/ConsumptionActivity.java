/*
 * Shows the user's consumption records in a pull-to-refresh list. onCreate wires the views, binds
 * the adapter to baseslist and then calls record, which posts the token for page 0 with 20 rows to
 * the expenses endpoint. The reply reaches handler with code 1, which replaces the list contents
 * and refreshes the adapter. initView must run before initData, because initData uses listView.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.adapter.ConsumptionAdapter;
import com.torrerex.hnem.electric.bean.ConsumpBean;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConsumptionActivity extends BaseActivity {
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared with the adapter. The handler changes it in place with clear and addAll,
     * so the adapter sees the new rows after notifyDataSetChanged.
     */
    List<ConsumpBean> baseslist;
    ConsumptionAdapter adapter;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consumption);
        setTitle("消费清单");
        initView();
        // Runs before record, so the adapter exists before any response can arrive.
        initData();
        record();
    }

    public void initView() {
        listView = (ListView) findViewById(R.id.consumptionlist);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefresh);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.skyblue));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                record();
            }
        });
    }

    public void initData() {
        baseslist = new ArrayList<ConsumpBean>();
        adapter = new ConsumptionAdapter(this, baseslist);
        listView.setAdapter(adapter);
    }

    public void record() {
        ShowDialog("正在加载中...");
        // The swipe spinner is stopped at once; the modal dialog shows loading instead.
        swipeRefreshLayout.setRefreshing(false);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", Util.configBean.getToken()));
        // Only the first page of 20 records is requested, and a refresh reloads that same page.
        params.add(new BasicNameValuePair("page", "0"));
        params.add(new BasicNameValuePair("pageSize", "20"));
        Post(Util.URL.EXPENSES, params, handler, 1);
    }

    /**
     * The Handler is created when the activity is constructed on the main thread, so handleMessage
     * can touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        dismissDialog();
                        // Success is judged by the shared Util.HTTP_STATUS_CODE, not by anything
                        // carried in the message.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            JSONObject obj = JSON.parseObject(msg.obj.toString());
                            boolean success = obj.getBooleanValue("success");
                            if (success) {
                                // The list is cleared before parsing "content". An empty array
                                // still notifies the adapter, so old rows disappear and a toast
                                // explains the empty list.
                                baseslist.clear();
                                List<ConsumpBean> list = JSON.parseArray(obj.getString("content"), ConsumpBean.class);
                                if (list.size() > 0) {
                                    baseslist.addAll(list);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter.notifyDataSetChanged();
                                    ToastShow("您还没有消费记录数据");
                                }
                            } else {
                                ToastShow("查询消费记录失败");
                            }
                        } else {
                            ToastShow("服务器异常");
                        }
                        break;
                }
            } catch (Exception e) {
                // Any parse failure lands here. The dialog is closed and the raw response is
                // attached to the crash report.
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }
        }
    };

}
