/*
 * Lists charging stations with their distance and their free slow and fast charger counts, and
 * lets the user reserve one by tapping a blinking count. A tap calls appointment, which checks the
 * network, the login and the token, then shows a non-cancellable progress dialog and posts the
 * station id and charge type on a worker thread to a URL built from the token. The handler always
 * dismisses the dialog first and parses the reply. On HTTP 200 with success, it stores the reply
 * in Util.synchronizationBean and opens AboutStopActivity when csno and the station name are
 * present; otherwise it reports a caught exception. A failed reply maps its errorCode to a toast,
 * and any exception during handling is reported, followed by a generic toast.
 */
package com.torrerex.hnem.electric.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.activity.AboutStopActivity;
import com.torrerex.hnem.electric.common.Constants;
import com.torrerex.hnem.electric.bean.PileBean;
import com.torrerex.hnem.electric.bean.SynchronizationBean;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppointmentAdapter extends BaseAdapter {

    Context mContext;
    /**
     * May be null; getCount then returns 0 so the list shows no rows.
     */
    List<PileBean> list;

    private static final String TAG = "AppointmentAdapter";
    /**
     * Bound to the thread that builds the adapter; dialog is declared below but assigned in the
     * constructor, before appointment can post anything.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissing first means every reply path, success or error, clears the waiting
            // dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The try also covers a body that parses to null, where getBooleanValue throws, and a
            // missing or non-numeric extraData in the 1506 case.
            try {
                JSONObject json = JSON.parseObject(msg.obj.toString());
                boolean success = json.getBooleanValue("success");
                if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {

                    if (success) {
                        // The body is parsed a second time, now into SynchronizationBean, and kept
                        // globally for the next screen.
                        Util.synchronizationBean = JSON.parseObject(msg.obj.toString(), SynchronizationBean.class);
                        if (!TextUtils.isEmpty(Util.synchronizationBean.getCsno()) && !TextUtils.isEmpty(Util.synchronizationBean.getStationName())) {
                            mContext.startActivity(new Intent(mContext, AboutStopActivity.class));
                        } else {
                            // configBean was checked non-null in appointment before the request
                            // went out.
                            PgyCrashManager.reportCaughtException(mContext, new Exception("预约成功，但返回预约内容为空。  【user】->" + Util.configBean.getMobile() + ", 当前时间->" + Util.getDateTime()));
                        }

                    } else {
                        int code = json.getIntValue("errorCode");
                        switch (code) {
                            case 1300: // 未登録 请登录
                                Toast.makeText(mContext, "您太久没有登录啦，请重新登陆", Toast.LENGTH_SHORT).show();
                                break;
                            case 1400: // 获取登录信息失败
                                Toast.makeText(mContext, "获取当前用户登录信息失败，请重新登陆", Toast.LENGTH_SHORT).show();
                                break;
                            case 1403: // 无可用电桩
                                Toast.makeText(mContext, "无可用电桩", Toast.LENGTH_SHORT).show();
                                break;
                            case 1405: // 当前电站暂无法预约
                                Toast.makeText(mContext, "当前电站暂无法预约", Toast.LENGTH_SHORT).show();
                                break;
                            case 1409: // 有未完成订单
                                Toast.makeText(mContext, "您当前还有未完成的订单，无法继续操作", Toast.LENGTH_SHORT).show();
                                break;
                            case 1419: // 充电桩暂无响应，请稍候再试
                                Toast.makeText(mContext, "充电桩暂无响应，请稍候再试", Toast.LENGTH_SHORT).show();
                                break;
                            case 1423: // 充电桩已脱机，无法预约
                                Toast.makeText(mContext, "充电桩已离线，无法继续预约", Toast.LENGTH_SHORT).show();
                                break;
                            case 1425: // apiKey校验失败
                                Toast.makeText(mContext, "apiKey校验失败", Toast.LENGTH_SHORT).show();
                                break;
                            case 1424: // 错误的电桩类型
                                Toast.makeText(mContext, "预约电桩类型错误", Toast.LENGTH_SHORT).show();
                                break;
                            case 1432: // 当前电站处于不可用状态，无法预约
                                Toast.makeText(mContext, "当前电站处于不可用状态", Toast.LENGTH_SHORT).show();
                                break;
                            case 1431: // 电费或停车费模版为空
                                Toast.makeText(mContext, "检测到该电站电费或停车费模版ID为空，预约失败", Toast.LENGTH_SHORT).show();
                                break;
                            case 1504: // 预校验失败
                                Toast.makeText(mContext, "预校验失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                break;
                            case 1505: // 服务器走神了
                                Toast.makeText(mContext, "服务器走神了，预约失败", Toast.LENGTH_SHORT).show();
                                break;
                            case 1506: // 余额不够就提示，无法进行预约
                                // extraData is divided by 100 before display: "1500" shows as 15.0
                                // 元.
                                Toast.makeText(mContext, "您的余额不足" + (Float.parseFloat(json.getString("extraData")) / 100f) + "元，无法进行预约", Toast.LENGTH_SHORT).show();
                                break;
                            case 1430: // 充电桩处于锁定超时状态，请联系管理员
                                Toast.makeText(mContext, "充电桩处于锁定超时状态，请联系管理员", Toast.LENGTH_SHORT).show();
                                break;
                            case 1507:
                            case 1508: // 暂不支持预约
                                Toast.makeText(mContext, "暂不支持预约", Toast.LENGTH_SHORT).show();
                                break;
                            case 1437: //无法使用其他运营商的预约服务
                                Toast.makeText(mContext, "无法使用其他运营商的预约服务", Toast.LENGTH_SHORT).show();
                                break;

                            default:
                                Toast.makeText(mContext, "抱歉，服务器目前无法正常为您服务，错误码：" + code, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } else {
                    Toast.makeText(mContext, "服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // The raw body is attached to the report so the failing reply can be seen.
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                Toast.makeText(mContext, "服务器异常，请稍后再试", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        }
    };
    ProgressDialog dialog;

    /**
     * One dialog per adapter, shared by all rows; it cannot be cancelled, so the user waits for
     * the handler to dismiss it.
     */
    public AppointmentAdapter(Context con, List<PileBean> mlist) {
        this.mContext = con;
        this.list = mlist;
        dialog = new ProgressDialog(mContext);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("提示");
        dialog.setMessage("等待充电桩返回请求结果...");
    }

    @Override
    public int getCount() {

        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the boxed value 0 when there is no list.
        return list == null ? 0 : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // View holder pattern: the six views are looked up once per inflated row, then recovered
        // from the tag when the row is recycled.
        initView holder;
        if (convertView == null) {
            holder = new initView();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.appointment_list_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.about_title);
            holder.distance = (TextView) convertView.findViewById(R.id.about_distance);
            holder.address = (TextView) convertView.findViewById(R.id.about_address);
            holder.slow = (TextView) convertView.findViewById(R.id.about_slow);
            holder.quick = (TextView) convertView.findViewById(R.id.about_fast);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (initView) convertView.getTag();
        }
        holder.address.setSelected(true);


        // LonLat is stored as "lon,lat": strings[1] is passed as latitude and strings[0] as
        // longitude, so "113.6,34.7" gives lat 34.7 and lon 113.6.
        String[] strings = list.get(position).getLonLat().split(",");
        final int slowChargerNum = list.get(position).getSlowChargers();
        final int fastChargerNum = list.get(position).getRapidChargers();

        holder.slow.setText(slowChargerNum + "个慢充");
        holder.quick.setText(fastChargerNum + "个快充");
        // The status text switches to "no free charger" only when both counts are zero.
        if (slowChargerNum == 0 && fastChargerNum == 0) {
            holder.status.setText("无空闲电桩");
        } else {
            holder.status.setText("空闲桩数");
        }

        holder.title.setText(list.get(position).getStationName());
        // The gps2m result is divided by 1000.0 and shown with a km suffix, without rounding.
        holder.distance.setText(Util.gps2m(Double.parseDouble(strings[1]), Double.parseDouble(strings[0]), Util.currentlatitude, Util.currentlongitude) / 1000.0 + "km");
        holder.address.setText(list.get(position).getAddr());

        // One animation, fading from opaque to transparent over 800 ms and repeating forever, is
        // shared by both count views and rebuilt on each bind.
        AlphaAnimation malphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        malphaAnimation.setDuration(800);//设置动画持续时间
        malphaAnimation.setRepeatCount(Animation.INFINITE);
        holder.quick.setAnimation(malphaAnimation);
        holder.slow.setAnimation(malphaAnimation);

        // The listener captures position and the counts as they were at bind time, not as they are
        // when tapped.
        holder.slow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null configBean is treated as not logged in.
                if (Util.configBean != null) {
                    if (slowChargerNum == 0) {
                        Toast.makeText(mContext, "没有可用的慢充电桩，无法预约", Toast.LENGTH_SHORT).show();
                    } else {
                        // The station id is turned into a string by concatenation, and the charge
                        // type comes from Constants.
                        appointment(list.get(position).getStationId() + "", Constants.SLOW_CHARGER);
                    }
                } else {
                    Toast.makeText(mContext, "您尚未登录，无法使用服务", Toast.LENGTH_SHORT).show();
                }

            }
        });

        holder.quick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Util.configBean != null) {
                    if (fastChargerNum == 0) {
                        Toast.makeText(mContext, "没有可用的快充电桩，无法预约", Toast.LENGTH_SHORT).show();
                    } else {
                        appointment(list.get(position).getStationId() + "", Constants.FAST_CHARGER);
                    }
                } else {
                    Toast.makeText(mContext, "您尚未登录，无法使用服务", Toast.LENGTH_SHORT).show();
                }
            }
        });


        return convertView;
    }

    public void appointment(final String stationId, final String type) {
        Log.d(TAG, stationId + "  type" + type);
        // The network is checked first; the else branch dismisses the dialog in case one from an
        // earlier request is still showing.
        if (Util.isNetworkAvailable(mContext)) {
            // The token is required because it is formatted into the request URL.
            if (Util.configBean != null && !TextUtils.isEmpty(Util.configBean.getToken())) {
                dialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("stationId", stationId));
                        params.add(new BasicNameValuePair("chargeType", type));

                        // String.format inserts the token into the CHARGERS_APPOINT template.
                        String content = HttpClientUtil.sendPost(String.format(Util.URL.CHARGERS_APPOINT, Util.configBean.getToken()), params, "UTF-8");

                        // what is left at its default; the handler does not switch on it.
                        Message msg = new Message();
                        msg.obj = content;

                        handler.sendMessage(msg);
                    }
                }).start();
            } else {
                Toast.makeText(mContext, "您还没有登录，无法预约哦", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Toast.makeText(mContext, "请检查网络状况", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Holder for one row's six text views, kept as the row's tag.
     */
    public class initView {
        TextView title, distance, address, slow, quick, status;
    }
}
