/*
 * Lets the user browse charging stations for a reservation, on either a nearby-stations tab or a
 * favourites tab, and follows up once a reservation has been made. Each request replies through
 * the shared handler, and the message's what code says which case handles it: 1 is the nearby
 * list, 2 is favourites, 3 is the status poll, and 401/402 are token fetches. When the access
 * token is empty, a token is fetched first and the same list request is retried. sortorCollection
 * is shared between the tab clicks, swipe-refresh and the handler, so it decides which list is
 * reloaded and which tab is highlighted. getAppointment waits Util.COUNTDOWN and then polls the
 * user's status, and case 3 moves to the next page and closes this one.
 */
package com.torrerex.hnem.electric.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.adapter.AppointmentAdapter;
import com.torrerex.hnem.electric.bean.PileBean;
import com.torrerex.hnem.electric.bean.SynchronizationBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 预约页
 */
public class AboutAppointmentActivity extends BaseActivity implements View.OnClickListener, Common.OnAppointmenter, Common.OnCustomMessageer {
    private static final String TAG = "AboutAppointment";

    private ListView about_list;
    private TextView about_txt_recently, about_txt_collection;

    /**
     * 0 means the nearby-stations tab and 1 means the favourites tab; it starts at 0, which
     * matches the first load in onCreate.
     */
    private int sortorCollection = 0;

    /**
     * Replaced as a whole on each successful list reply, whether case 1 or case 2.
     */
    private List<PileBean> pileBeanList;

    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Stays null until getAppointment runs; the field exists so onDestroy can cancel the timer.
     */
    private CountDownTimer countDownTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_appointment_acitivy);
        setTitle("预约");
        // Registers this page with Common so that getAppointment and getCustomMessage are called
        // on it.
        Common.setOnAppointmenter(this);
        Common.setMessageer(this);
        initView();
        ElectricPileList();
    }


    public void initView() {
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefresh);

        about_list = (ListView) findViewById(R.id.about_list);

        about_txt_recently = (TextView) findViewById(R.id.about_txt_recently);
        about_txt_recently.setOnClickListener(this);
        about_txt_collection = (TextView) findViewById(R.id.about_txt_collection);
        about_txt_collection.setOnClickListener(this);

        mSwipeRefresh.setColorSchemeColors(getResources().getColor(R.color.skyblue));
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh reloads whichever tab is active; favourites need a logged-in
                // Util.configBean because the request URL is formatted with its token.
                if (sortorCollection == 1) {
                    if (Util.configBean != null) {
                        ElectricCollection();
                    } else {
                        ToastShow("您尚未登录，无法使用服务");
                    }
                } else {
                    ElectricPileList();
                }
            }
        });
    }

    /**
     * 获取电站列表
     */
    public void ElectricPileList() {
        // With no access token, the token is requested with reply code 401; the handler's case 401
        // calls this method again once the token status is 1.
        if (!Util.spAccessToken.equals("")) {
            if (Util.isNetworkAvailable(mContext)) {
                ShowDialog("正在加载数据");
                // The POST runs on a worker thread, and the reply is passed to the main thread as
                // a handler message with what 1, so views are only touched on the UI thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<NameValuePair> params = new ArrayList<>();
                        // Both coordinates travel in one parameter, as "longitude,latitude".
                        params.add(new BasicNameValuePair("lonLat", Util.currentlongitude + "," + Util.currentlatitude));
                        params.add(new BasicNameValuePair("type", "3"));
                        String response = HttpClientUtil.sendPost(Util.URL.GET_STATIONS_LIST,
                                params, "UTF-8");
                        Message message = new Message();
                        message.what = 1;
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                }).start();
            } else {
                // No reply will arrive to clear them, so the spinner and dialog are cleared here.
                mSwipeRefresh.setRefreshing(false);
                dismissDialog();
                ToastShow("请检查网络状况");
            }
        } else {
            ObtainSpAccessToken(handler, 401);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Every reply is parsed as JSON before the switch, including token replies; a
                // reply that does not parse lands in the catch, which clears the spinner and
                // dialog, reports the payload and shows an error toast.
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                // getBooleanValue yields false when "success" is absent; case 1 never reads it.
                boolean isSuccess = jsonObject.getBooleanValue("success");
                switch (msg.what) {
                    case 1: // 获取电站列表
                        // The nearby list checks only the shared Util.HTTP_STATUS_CODE being below
                        // 400, and content is parsed as a JSON array of PileBean.
                        if (Util.HTTP_STATUS_CODE < 400) {
                            String content = jsonObject.getString("content");
                            pileBeanList = JSON.parseArray(content, PileBean.class);
                            // An empty list leaves the previous adapter on screen and only shows a
                            // toast.
                            if (pileBeanList.size() > 0) {
                                AppointmentAdapter appointmentAdapter = new AppointmentAdapter(
                                        AboutAppointmentActivity.this, pileBeanList);
                                about_list.setAdapter(appointmentAdapter);
                            } else {
                                ToastShow("暂时没有电桩数据...");
                            }
                        }
                        mSwipeRefresh.setRefreshing(false);
                        dismissDialog();
                        break;
                    // Reply to the token fetch for the nearby list: status 1 retries
                    // ElectricPileList; any other status just closes the dialog. Case 402 does the
                    // same for favourites.
                    case 401:
                        mSwipeRefresh.setRefreshing(false);
                        int status = ObtainSpTokenStatus(msg.obj.toString());
                        if (status == 1) {
                            ElectricPileList();
                        } else {
                            dismissDialog();
                        }
                        break;
                    case 402:
                        mSwipeRefresh.setRefreshing(false);
                        int tokenStatus = ObtainSpTokenStatus(msg.obj.toString());
                        if (tokenStatus == 1) {
                            ElectricCollection();
                        } else {
                            dismissDialog();
                        }
                        break;
                    case 2: // 获取收藏电站信息
                        // Favourites need both HTTP 200 and success true before content is parsed.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (isSuccess) {
                                pileBeanList = JSON.parseObject(jsonObject.getString("content"), new TypeReference<List<PileBean>>() {
                                });
                                if (pileBeanList.size() > 0) {
                                    AppointmentAdapter appointmentAdapter = new AppointmentAdapter(
                                            AboutAppointmentActivity.this, pileBeanList);
                                    about_list.setAdapter(appointmentAdapter);
                                } else {
                                    // With no favourites, the tab state and colours fall back to
                                    // the nearby tab, but the list is not reloaded, so the list
                                    // view keeps its current adapter.
                                    sortorCollection = 0;
                                    about_txt_recently.setBackgroundColor(getResources().getColor(
                                            R.color.skyblue));
                                    about_txt_recently.setTextColor(getResources().getColor(
                                            R.color.white));
                                    about_txt_collection.setBackgroundColor(getResources().getColor(
                                            R.color.white));
                                    about_txt_collection.setTextColor(getResources().getColor(
                                            R.color.skyblue));
                                    ToastShow("没有收藏电站");
                                }
                            } else {
                                ToastShow("获取收藏信息失败");
                            }
                        } else {
                            Log.e(TAG, "handleMessage what->2 : 服务器异常");
                            ToastShow("服务器异常");
                        }
                        mSwipeRefresh.setRefreshing(false);
                        dismissDialog();
                        break;
                    // Reply to the status poll started by getAppointment. A status of 2 or more
                    // stores the info as Util.synchronizationBean and opens a page chosen by type:
                    // for example, 12 opens AboutStopActivity and 17 opens AboutHomeActivity.
                    case 3:
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (isSuccess) {
                                JSONObject info = jsonObject.getJSONObject("info");
                                if (info != null && info.getIntValue("status") >= 2) {
                                    Util.synchronizationBean = JSON.parseObject(info.toString(), SynchronizationBean.class);
                                    if (info.getIntValue("type") < 17) {
                                        startActivity(new Intent(mContext, AboutStopActivity.class));
                                    } else {
                                        startActivity(new Intent(mContext, AboutHomeActivity.class));
                                    }
                                    // This page is closed so that Back does not return to the
                                    // station list after the hand-off.
                                    finish();
                                } else {
                                    ToastShow("预约失败");
                                }
                            } else {
                                // When success is false, errorCode 1300 and 1400 both send the
                                // user back to the login page; any other code is shown in the
                                // toast.
                                int errorCode = jsonObject.getIntValue("errorCode");
                                switch (errorCode) {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage(); //唤回登录页面
                                        break;
                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage(); //唤回登录页面
                                        break;
                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }
                        } else { // 服务器异常
                            Log.e(TAG, "handleMessage what->3 : 服务器异常");
                            ToastShow("服务器异常");
                        }
                        mSwipeRefresh.setRefreshing(false);
                        dismissDialog();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // The handler clears its own UI state here, because an exception skips the
                // per-case cleanup.
                mSwipeRefresh.setRefreshing(false);
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }
        }
    };

    /**
     * 获取电站收藏
     */
    public void ElectricCollection() {
        // The favourites URL is formatted with Util.configBean's token; onClick and the refresh
        // listener check that configBean is non-null before calling this method.
        if (!Util.spAccessToken.equals("")) {
            if (Util.isNetworkAvailable(mContext)) {
                ShowDialog("正在加载数据");
                // The reply arrives at the handler as message 2.
                Post(String.format(Util.URL.LIST_FAVORITE, Util.configBean.getToken()), handler, 2);
            } else {
                mSwipeRefresh.setRefreshing(false);
                ToastShow("请检查网络状况");
            }
        } else {
            // The token reply comes back as 402, and the handler's case 402 calls this method
            // again when the status is 1.
            ObtainSpAccessToken(handler, 402);
        }
    }

    @Override
    public void onClick(View v) {
        // A tab click acts only when it changes tabs; clicking the tab that is already active does
        // nothing.
        switch (v.getId()) {
            case R.id.about_txt_recently:
                // Switching to the nearby tab resets the state, swaps the highlight colours and
                // reloads the nearby list.
                if (sortorCollection == 1) {
                    mSwipeRefresh.setRefreshing(false);
                    sortorCollection = 0;
                    about_txt_recently.setBackgroundColor(getResources().getColor(
                            R.color.skyblue));
                    about_txt_recently.setTextColor(getResources().getColor(
                            R.color.white));
                    about_txt_collection.setBackgroundColor(getResources().getColor(
                            R.color.white));
                    about_txt_collection.setTextColor(getResources().getColor(
                            R.color.skyblue));
                    ElectricPileList();
                }
                break;
            case R.id.about_txt_collection:
                if (sortorCollection == 0) {
                    // The favourites tab is only entered when logged in; otherwise the tab stays
                    // as it is and a toast is shown.
                    if (Util.configBean != null) {
                        mSwipeRefresh.setRefreshing(false);
                        sortorCollection = 1;
                        about_txt_recently.setBackgroundColor(getResources().getColor(
                                R.color.white));
                        about_txt_recently.setTextColor(getResources().getColor(
                                R.color.skyblue));
                        about_txt_collection.setBackgroundColor(getResources().getColor(
                                R.color.skyblue));
                        about_txt_collection.setTextColor(getResources().getColor(
                                R.color.white));
                        ElectricCollection();
                    } else {
                        ToastShow("您尚未登录，无法使用服务");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void getAppointment() {
        // One poll is made after Util.COUNTDOWN milliseconds, and the one-second ticks do nothing;
        // the reply is handled as message 3, and a new call replaces the timer stored in the
        // field.
        countDownTimer = new CountDownTimer(Util.COUNTDOWN, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ShowDialog("正在查询你当前状态");
                // The status endpoint is formatted with the logged-in user's token, like the
                // favourites URL.
                Post(String.format(Util.URL.USERS_SYNC, Util.configBean.getToken()), handler, 3);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending status poll must not fire on the closed page.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void getCustomMessage(int msg) {
        // Only code 109 is handled on this page; any other code is ignored.
        switch (msg) {
            //标记预约状态字
            case 109:
                Common.setOrder(1);
                break;
        }
    }
}
