/*
 * Charging entry screen where the user starts charging by scanning a QR code or typing an SN, or
 * opens the appointment flow. Each button first checks the login token, then calls Post with a
 * what code that the handler switches on: 2 syncs the user before scanning or SN entry, 3 syncs
 * before the appointment flow, and 4 is the reply to the charge or booking request. qrcodeOrSN is
 * set by the click before the code-2 sync and is read only when that reply arrives, choosing
 * between the camera permission request and the SN input panel. Scan results come back through
 * onActivityResult, which posts a code-4 request.
 */
package com.torrerex.hnem.electric.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.activity.AboutAppointmentActivity;
import com.torrerex.hnem.electric.activity.AboutHomeActivity;
import com.torrerex.hnem.electric.activity.AboutStopActivity;
import com.torrerex.hnem.electric.activity.CaptureActivity;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.bean.SynchronizationBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.net.HttpURLConnection;

public class Charge extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "Charge";
    /**
     * Shown and hidden opposite to sn: wherever this class makes one of the two visible, it sets
     * the other to GONE.
     */
    private RelativeLayout rLayoutBookCharger;
    private LinearLayout sn;

    /**
     * Cleared on cancel and after a successful code-4 reply, so the SN panel always reopens empty.
     */
    private EditText snSearch;
    private final int MY_PERMISSIONS_CAMERA_REQUEST_CODE = 101;
    /**
     * Set just before ScanSynchronous and read only when the what-2 reply arrives; any other value
     * makes a successful reply do nothing.
     */
    private int qrcodeOrSN;// 0:扫描二维码 1:输入sn号

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent into the inherited rootView, which initView searches later, so
        // initView must run after this.
        rootView = inflater.inflate(R.layout.fragment_charge, null);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView is already set when the views are looked up.
        initView();
    }

    /**
     * 初始化页面
     */
    public void initView() {
        rLayoutBookCharger = rootView.findViewById(R.id.iv_book_charger);
        sn = rootView.findViewById(R.id.sn);

        rootView.findViewById(R.id.btn_qrcode).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sn).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_sn_ok).setOnClickListener(this);
        rootView.findViewById(R.id.about_yue).setOnClickListener(this);

        snSearch = rootView.findViewById(R.id.ed_bianhao);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the static config is null, a token saved in SharedPreferences is wrapped in a new
        // ConfigBean; only the token is set here.
        if (Util.configBean == null) {
            String token = Util.getStringValueFromSharedPreferences(mContext, "token");
            if (token != null) {
                ConfigBean bean = new ConfigBean();
                bean.setToken(token);
                Util.configBean = bean;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_yue:
                // With no config at all, the appointment screen opens directly without any sync;
                // with a config, a non-empty token is required.
                if (Util.configBean == null) {
                    startActivity(new Intent(mContext, AboutAppointmentActivity.class));
                } else {
                    if (!TextUtils.isEmpty(Util.configBean.getToken())) {
                        ShowDialog("正在同步用户信息");
                        // The reply arrives as what 3 and decides which appointment screen opens.
                        Post(String.format(Util.URL.USERS_SYNC, Util.configBean.getToken()), handler, 3);
                    } else {
                        ToastShow("您尚未登录，无法使用服务");
                    }
                }
                break;
            case R.id.btn_sn_cancel:
                //点击取消按钮
                rLayoutBookCharger.setVisibility(View.VISIBLE);
                // Reverses what the what-2 reply does for qrcodeOrSN 1, bringing back the choice
                // panel.
                sn.setVisibility(View.GONE);

                snSearch.setText("");
                //隐藏键盘
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(snSearch.getWindowToken(), 0);
                break;
            case R.id.btn_sn_ok:
                //点击搜索按钮
                if (Util.configBean != null && !TextUtils.isEmpty(Util.configBean.getToken()) && !TextUtils.isEmpty(Util.token)) {
                    // Both tokens are checked because the sync uses the config token while the
                    // request below puts Util.token in its URL; the SN is uppercased before it is
                    // validated and before it is sent.
                    if (Util.isSnNo(snSearch.getText().toString().toUpperCase())) {
                        //隐藏键盘
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(snSearch.getWindowToken(), 0);
                        ShowDialog("正在加载中");
                        //TODO 未做时间戳签名
                        Post(String.format(Util.URL.CSON, Util.token, snSearch.getText().toString().toUpperCase().trim()), handler, 4);
                    } else {
                        ToastShow("您输入的SN不正确，请重新输入");
                    }
                } else {
                    //未登陆
                    ToastShow("您尚未登录，无法使用服务");
                }
                break;
            case R.id.btn_qrcode:
                //点击扫码充电
                qrcodeOrSN = 0;

                // The camera starts only after the what-2 sync confirms that there is no
                // unfinished order.
                ScanSynchronous();
                break;
            case R.id.btn_sn:
                // 点击SN充电
                qrcodeOrSN = 1;

                // Same sync as scanning; with qrcodeOrSN 1 the reply shows the SN panel instead of
                // the camera.
                ScanSynchronous();
                break;
            default:
                break;
        }
    }

    /**
     * 扫描与同步
     */
    public void ScanSynchronous() {
        // Shared by the scan and SN buttons; which one called is carried only in qrcodeOrSN, so
        // the caller must set it first.
        if (Util.configBean != null && !TextUtils.isEmpty(Util.configBean.getToken())) {
            // The what-2 branch of the handler closes this dialog.
            ShowDialog("正在加载中...");
            //TODO 未做时间戳签名
            Post(String.format(Util.URL.USERS_SYNC, Util.configBean.getToken()), handler, 2);
        } else {
            ToastShow("您尚未登录，无法使用服务");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Lets MPermissions route the result through the proxy to requestCameraSuccess or
        // requestCameraFailed for code 101.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //申请打开相机权限成功
    @PermissionGrant(MY_PERMISSIONS_CAMERA_REQUEST_CODE)
    public void requestCameraSuccess() {
        // 扫描二维码/条码回传
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        // Request code 0; onActivityResult never checks it and treats any RESULT_OK as a scan
        // result.
        startActivityForResult(intent, 0);
    }

    //申请打开相机权限失败
    @PermissionDenied(MY_PERMISSIONS_CAMERA_REQUEST_CODE)
    public void requestCameraFailed() {
        ToastShow("申请获取打开相机（用于扫码）权限失败，请手动授权");
    }

    /**
     * 再次进入页面同步，按订单状态跳转
     */
    public void ReservationSynchronization() {
        // Reads synchronizationBean, which the what-3 reply has just filled. Status and type
        // arrive as numeric strings. A non-numeric value throws into the handler's catch, because
        // this runs inside handleMessage. Statuses 2, 3 and 4 open AboutStopActivity, and any
        // status other than 2 to 5 opens nothing.
        switch (Integer.parseInt(Util.synchronizationBean.getStatus())) {
            case 2:
                startActivity(new Intent(mContext, AboutStopActivity.class));
                break;
            case 3:
                startActivity(new Intent(mContext, AboutStopActivity.class));
                break;
            case 4:
                startActivity(new Intent(mContext, AboutStopActivity.class));
                break;
            case 5:
                // Type "18" opens AboutHomeActivity and type "16" opens AboutStopActivity.
                if (Integer.parseInt(Util.synchronizationBean.getType()) >= 17) {
                    startActivity(new Intent(mContext, AboutHomeActivity.class));
                } else {
                    startActivity(new Intent(mContext, AboutStopActivity.class));
                }
                break;
        }
    }

    // handler
    Handler handler = new Handler() {
        // One callback serves all three requests: msg.what is the code given to Post and msg.obj
        // is the reply body. Invalid JSON or a missing field throws into the catch below.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                // getBooleanValue gives false when success is absent, so such replies take the
                // error-code branches.
                boolean success = jsonObject.getBooleanValue("success");

                switch (msg.what) {
                    case 2:
                        // The HTTP status is read from the static Util.HTTP_STATUS_CODE rather
                        // than from the message; a non-200 status skips the body entirely.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                JSONObject info = jsonObject.getJSONObject("info");
                                // An empty info, or a status below 2, lets the user proceed. For
                                // example, status 3 blocks and status 1 proceeds, and a missing
                                // status reads as 0 and proceeds.
                                if (info.size() > 0 && info.getIntValue("status") >= 2) {
                                    //用户有未完成的订单
                                    ToastShow("您当前已有未完成的订单，无法继续操作");
                                } else {
                                    if (qrcodeOrSN == 0) {
                                        //申请相机权限后跳转扫码界面
                                        MPermissions.requestPermissions(Charge.this, MY_PERMISSIONS_CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
                                    } else if (qrcodeOrSN == 1) {
                                        //输入SN号
                                        rLayoutBookCharger.setVisibility(View.GONE);
                                        sn.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                // Only 1300 and 1400 react, with a toast and the login page; other
                                // codes just close the dialog.
                                int errorCode = jsonObject.getIntValue("errorCode");
                                switch (errorCode) {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                }
                            }
                            dismissDialog();
                        } else {
                            ToastShow("服务器异常");
                            Log.e(TAG, "what -> " + 2 + " ,HTTP_STATUS_CODE : " + Util.HTTP_STATUS_CODE);
                        }
                        dismissDialog();
                        break;
                    case 3:
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                JSONObject info = jsonObject.getJSONObject("info");
                                // A non-empty info is stored globally and routed by its status; an
                                // empty one means there is no order, so the appointment screen
                                // opens.
                                if (info.size() > 0) {
                                    Util.synchronizationBean = JSON.parseObject(info.toString(), SynchronizationBean.class);
                                    ReservationSynchronization();
                                } else {
                                    startActivity(new Intent(mContext, AboutAppointmentActivity.class));
                                }
                            } else {
                                int errorCode = jsonObject.getIntValue("errorCode");
                                switch (errorCode) {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                }
                            }
                        } else {
                            ToastShow("服务器异常");
                        }
                        dismissDialog();
                        break;
                    case 4:
                        // Dismissed before any branch, so success, error codes and a non-200
                        // status all close the dialog.
                        dismissDialog();
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                // On success, switches back to the choice panel and clears the
                                // input before opening AboutStopActivity.
                                rLayoutBookCharger.setVisibility(View.VISIBLE);
                                sn.setVisibility(View.GONE);
                                snSearch.setText("");

                                Intent intent = new Intent();
                                intent.setClass(getActivity(), AboutStopActivity.class);
                                startActivity(intent);
                            } else {
                                int errorCode = jsonObject.getIntValue("errorCode");
                                switch (errorCode) {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    case 1403:
                                        ToastShow("当前电桩已经有人预约了");
                                        break;

                                    case 1405:
                                        ToastShow("该充电桩已被其他用户预约了，请预约其他充电桩");
                                        break;

                                    case 1409:
                                        ToastShow("您当前已有未完成的订单，无法继续操作");
                                        break;

                                    case 1419:
                                        ToastShow("充电桩暂无响应，请稍后再试");
                                        break;

                                    case 1422:
                                        ToastShow("SN或二维码内容错误，请重新输入或扫描");
                                        break;

                                    case 1423:
                                        ToastShow("充电桩已离线，无法继续操作");
                                        break;

                                    case 1425:
                                        ToastShow("apikey校验失败");
                                        break;
                                    case 1427:
                                        ToastShow("充电桩状态不为空闲");
                                        break;
                                    case 1429:
                                        ToastShow("充电枪类型错误，暂不支持对多枪类型的电桩操作");
                                        break;
                                    case 1430:
                                        ToastShow("充电桩处于锁定超时状态，请联系管理员");
                                        break;
                                    case 1431:
                                        ToastShow("检测到该电站电费或停车费模版ID为空，预约失败");
                                        break;
                                    case 1437:
                                        ToastShow("无法使用其他运营商的预约服务");
                                        break;
                                    case 1504:
                                        ToastShow("预校验失败，请稍后再试");
                                        break;
                                    case 1505:
                                        ToastShow("充电桩异常，请稍后再试");
                                        break;
                                    case 1506:
                                        // extraData is divided by 100, so "1250" is shown as 12.5;
                                        // a missing or non-numeric value throws into the catch.
                                        ToastShow("您的余额不足" + Float.parseFloat(jsonObject.getString("extraData")) / 100 + "，无法进行预约");
                                        break;

                                    case 1507:
                                    case 1508:
                                        ToastShow("暂不支持预约");
                                        break;

                                    // Any code not listed is shown with its number.
                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }
                        } else {
                            ToastShow("服务器异常，请求失败");
                        }
                        break;
                }

            } catch (Exception e) {
                // Wraps the raw reply body so the crash report shows what failed to parse.
                PgyCrashManager.reportCaughtException(mContext, new Exception("jsonObject->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
                dismissDialog();
            }
        }
    };


    //处理扫码结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled scan does nothing.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("result");
            if (TextUtils.isEmpty(scanResult)) {
                ToastShow("未能识别的二维码");
            } else if (scanResult.startsWith(Util.URL.NORMAL_CLAIM_QRCODE_URL_PREFIX)) {
                // Keeps the text after the last '/', so a URL with the prefix that ends in
                // "/ABC01" gives "ABC01"; a trailing '/' leaves it empty and no request is sent.
                String snAndPlugNum = scanResult.substring(scanResult.lastIndexOf("/") + 1);
                Log.i(TAG, "onActivityResult: sn -> " + snAndPlugNum);
                if (!TextUtils.isEmpty(snAndPlugNum)) {
                    //TODO 未做时间戳签名
                    Post(String.format(Util.URL.CSON, Util.token, snAndPlugNum), handler, 4);
                }
            } else {

                //其他二维码，取最后一段
                String[] codes = scanResult.split("/");
                // split drops trailing empty strings, so "a/b/" yields "b", and a result with no
                // '/' is used whole.
                String code = codes[codes.length - 1];
                // Uses the QR-code booking URL instead of CSON, but the reply still arrives as
                // what 4.
                Post(String.format(Util.URL.BOOK_BY_QRCODE_URL, Util.token, code), handler, 4);
            }
        }
    }
}
