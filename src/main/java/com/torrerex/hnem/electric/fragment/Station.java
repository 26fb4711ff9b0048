/*
 * Shows one list that switches between nearby stations and the user's favourite stations, each
 * fetched by POST and parsed from the reply's "content" array. Both loaders first check for an
 * interface access token; without one they request it, and once the handler sees a good token
 * reply they call themselves again. Every reply arrives on one Handler keyed by message code: 1
 * and 2 bind the list to the matching adapter, while 401 and 402 retry. The fragment also listens
 * for navigation route results, only to close the waiting dialog.
 */
package com.torrerex.hnem.electric.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.pgyersdk.crash.PgyCrashManager;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.adapter.PileAdapter;
import com.torrerex.hnem.electric.adapter.SearchAdapter;
import com.torrerex.hnem.electric.bean.PileBean;
import com.torrerex.hnem.electric.utils.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 电站页：附近电站（PileAdapter：预约、收藏、导航）与收藏电站（SearchAdapter：点击取消收藏）
 */
public class Station extends BaseFragment implements View.OnClickListener, AMapNaviListener {
    private ListView station_list;
    /**
     * The two tab labels; selectTab swaps their colours so the chosen one is highlighted.
     */
    private TextView station_txt_nearby, station_txt_collection;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_station, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        station_list = rootView.findViewById(R.id.station_list);
        station_txt_nearby = rootView.findViewById(R.id.station_txt_nearby);
        station_txt_nearby.setOnClickListener(this);
        station_txt_collection = rootView.findViewById(R.id.station_txt_collection);
        station_txt_collection.setOnClickListener(this);
        // 导航路线算好后关闭 PileAdapter 显示的等待框
        AMapNavi.getInstance(mContext).addAMapNaviListener(this);
        // Nearby stations are the default view when the fragment appears.
        ElectricPileList();
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onActivityCreated so the shared navigation instance stops
        // calling this fragment.
        AMapNavi.getInstance(mContext).removeAMapNaviListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.station_txt_nearby:
                selectTab(station_txt_nearby, station_txt_collection);
                ElectricPileList();
                break;
            case R.id.station_txt_collection:
                // Favourites need a signed-in user because the request URL includes configBean's
                // token.
                if (Util.configBean != null) {
                    selectTab(station_txt_collection, station_txt_nearby);
                    ElectricCollection();
                } else {
                    ToastShow("您尚未登录，无法使用服务");
                }
                break;
            default:
                break;
        }
    }

    private void selectTab(TextView on, TextView off) {
        on.setBackgroundColor(getResources().getColor(R.color.skyblue));
        on.setTextColor(getResources().getColor(R.color.white));
        off.setBackgroundColor(getResources().getColor(R.color.white));
        off.setTextColor(getResources().getColor(R.color.skyblue));
    }

    /**
     * 获取电站列表（按当前位置 "经度,纬度"）
     */
    public void ElectricPileList() {
        if (!Util.spAccessToken.equals("")) {
            ShowDialog("正在加载数据");
            List<NameValuePair> params = new ArrayList<>();
            // Longitude comes first, e.g. longitude 113.6 and latitude 34.7 send "113.6,34.7".
            params.add(new BasicNameValuePair("lonLat", Util.currentlongitude + "," + Util.currentlatitude));
            params.add(new BasicNameValuePair("type", "3"));
            Post(Util.URL.GET_STATIONS_LIST, params, handler, 1);
        } else {
            // 401 tags the token reply so the handler retries this list; 402 does the same for
            // favourites.
            ObtainAccessToken(handler, 401);
        }
    }

    /**
     * 获取收藏电站
     */
    public void ElectricCollection() {
        if (!Util.spAccessToken.equals("")) {
            ShowDialog("正在加载数据");
            Post(String.format(Util.URL.LIST_FAVORITE, Util.configBean.getToken()), handler, 2);
        } else {
            ObtainAccessToken(handler, 402);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                boolean isSuccess = jsonObject.getBooleanValue("success");
                switch (msg.what) {
                    case 1: // 电站列表
                        dismissDialog();
                        // The static HTTP status in Util must be 200 and the body's success flag
                        // true; either failing shows the error toast.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK && isSuccess) {
                            List<PileBean> list = JSON.parseArray(jsonObject.getString("content"), PileBean.class);
                            // The fragment's dialog is passed on so the adapter can reuse it as
                            // its waiting dialog.
                            station_list.setAdapter(new PileAdapter(mContext, list, dialog));
                        } else {
                            ToastShow("获取电站信息失败");
                        }
                        break;
                    case 2: // 收藏电站
                        dismissDialog();
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK && isSuccess) {
                            List<PileBean> list = JSON.parseArray(jsonObject.getString("content"), PileBean.class);
                            station_list.setAdapter(new SearchAdapter(mContext, list));
                            // An empty favourites list still binds an empty adapter, replacing the
                            // previous list, and also shows a toast.
                            if (list.size() == 0) {
                                ToastShow("没有收藏电站");
                            }
                        } else {
                            ToastShow("获取收藏信息失败");
                        }
                        break;
                    case 401:
                        // Retries only when the token status is 1; any other status leaves the
                        // list as it was.
                        if (ObtainSpTokenStatus(msg.obj.toString()) == 1) {
                            ElectricPileList();
                        }
                        break;
                    case 402:
                        if (ObtainSpTokenStatus(msg.obj.toString()) == 1) {
                            ElectricCollection();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A reply that fails to parse, whatever its code, closes the dialog and reports
                // the raw reply.
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj, e));
                ToastShow("服务器数据返回错误");
            }
        }
    };

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        // Both route outcomes do nothing but close the waiting dialog.
        dismissDialog();
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {
        dismissDialog();
    }
}
