/*
 * Shows the user's current charging-pile order and drives it through the reserved, queued,
 * charging, parked and finished states. A users-sync request goes out once from initData and then
 * every 30 seconds from a CountDownTimer that restarts itself. The JSON reply to that sync, and
 * the replies to start, stop and cancel requests, all come back through one Handler, which tells
 * them apart by their what code. A successful sync replaces the shared Util.synchronizationBean,
 * and ReservationSynchronization maps its status onto the title, status text, action button and
 * cancel menu item. Push codes from Common reach getCustomMessage and apply the same state changes
 * without a network call.
 */
package com.torrerex.hnem.electric.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.bean.SynchronizationBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;

/**
 * Implements the click listener for the feedback and action buttons, and Common's message
 * callback, which delivers the numeric push codes handled in getCustomMessage.
 */
public class AboutStopActivity extends BaseActivity implements View.OnClickListener, Common.OnCustomMessageer {

    private TextView arestationName, areaddr, arealias, aretype, balance, tctime;
    private TextView tv_zt, cdtime, charg_energy, charge_money, park_money;
    private String stationNames, address, types, functions, lockStatus, chargerNames, chargerId;
    /**
     * Set to 1 only when a sync reports status 5 (reserved). onCreateOptionsMenu shows the
     * cancel-reservation item only while it is non-zero. Each place that changes it also calls
     * supportInvalidateOptionsMenu so the menu is rebuilt.
     */
    private int details = 0;
    /**
     * Null whenever no sync loop runs. cancelAllTimer sets it back to null so that onResume knows
     * to build a new timer.
     */
    private CountDownTimer syncChargerStatusTimer = null;
    private static final String TAG = "AboutStopActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_stop);
        setTitle("预约");
        // Registers this activity as the receiver of Common's push codes, which are delivered to
        // getCustomMessage.
        Common.setMessageer(this);
        initView();
        initData();
        // This text shows until the sync started in initData is answered through the handler. That
        // reply either closes the screen when there is no order or calls
        // ReservationSynchronization, which replaces the text with the server's status.
        tv_zt.setText("已预约");     /*****************刚进入即为预约状态*******************/
        setTitle("已预约");
    }

    public void initView() {
        arestationName = (TextView) findViewById(R.id.arestationName);
        tv_zt = (TextView) findViewById(R.id.tv_zt);
        cdtime = (TextView) findViewById(R.id.cdtime);
        tctime = (TextView) findViewById(R.id.tctime);
        charg_energy = (TextView) findViewById(R.id.charg_energy);
        charge_money = (TextView) findViewById(R.id.charge_money);
        park_money = (TextView) findViewById(R.id.tx_parkfee);
        balance = (TextView) findViewById(R.id.balance);
        areaddr = (TextView) findViewById(R.id.areaddr);
        aretype = (TextView) findViewById(R.id.aretype);
        arealias = (TextView) findViewById(R.id.arealias);
        stop_charge = (Button) findViewById(R.id.stop_charge);
        findViewById(R.id.feedback).setOnClickListener(this);
        stop_charge.setOnClickListener(this);
        // setSelected(true) is what starts marquee scrolling, if the layout gives these views
        // marquee ellipsizing.
        areaddr.setSelected(true);
        aretype.setSelected(true);
        arealias.setSelected(true);
    }

    /**
     * Counts down 30 seconds, ticking every second with the ticks ignored. On finish it posts a
     * users-sync request tagged HANDLER_ACTION_SYNC_USER_INFO, so one sync goes out about every 30
     * seconds until cancelAllTimer stops the loop.
     */
    private void createNewSyncTimer()
    {
        syncChargerStatusTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Post(String.format(Util.URL.USERS_SYNC, Util.configBean.getToken()), null, handler, HANDLER_ACTION_SYNC_USER_INFO);
                // Restarting the same timer from onFinish is what makes the loop repeat. A
                // cancelled CountDownTimer never reaches onFinish, so cancelling ends the loop.
                syncChargerStatusTimer.start();
            }
        }.start();
    }

    /**
     * The what codes 1 to 7 tag each Post so handleMessage can tell responses apart, so they must
     * stay distinct.
     */
    private final int HANDLER_ACTION_SYNC_USER_INFO = 1;
    private final int HANDLER_ACTION_START_CHARGING = 4;
    private final int HANDLER_ACTION_STOP_CHARGING = 6;
    /**
     * Built during field initialisation with no explicit Looper, so it runs on the main thread and
     * may touch views directly. Each reply body is first parsed as JSON and its success flag read,
     * then the what code picks the branch. Any exception, including a body that is not JSON or a
     * missing info object, ends in the catch at the bottom.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                boolean success = jsonObject.getBooleanValue("success");

                switch (msg.what) {
                    case HANDLER_ACTION_SYNC_USER_INFO:
                        dismissDialog();
                        // The HTTP status comes from the static Util.HTTP_STATUS_CODE rather than
                        // from the message, so it is whatever that field holds when this reply is
                        // handled.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if(success) {

                                JSONObject info = jsonObject.getJSONObject("info");
                                // A non-empty info object means an order exists: it replaces the
                                // shared bean and the screen is refreshed. An empty one means
                                // there is no order, so the sync loop stops and the screen closes.
                                if (info.size() > 0) {
                                    Util.synchronizationBean = JSON.parseObject(info.toString(), SynchronizationBean.class);
                                    ReservationSynchronization();
                                    Log.i(TAG, "handleMessage: 预约保留时长-》" + Util.synchronizationBean.getRetain());
                                } else {
                                    Common.setOrder(1);
                                    cancelAllTimer();
                                    finish();
                                }

                            }
                            else
                            {
                                // Codes 1300 and 1400 are login-session failures and open the
                                // login page. Any other code is shown to the user with its number.
                                int errorCode = jsonObject.getIntValue("errorCode");

                                switch (errorCode)
                                {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }

                        } else {
                            Log.e(TAG, "handleMessage: what->1服务器异常");
                            ToastShow("服务器异常");
                        }
                        break;

                    case HANDLER_ACTION_STOP_CHARGING:
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {

                                // The "isCharge" flag in shared preferences is written false after
                                // a stop and true after a start, matching what the push-code paths
                                // write.
                                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", false);

                                // Hides the cancel item, shows the parked state and sets
                                // chargeindex to 0, so the next button press sends a start
                                // request.
                                details = 0;
                                supportInvalidateOptionsMenu();
                                tv_zt.setText("停车");
                                setTitle("停车");
                                stop_charge.setText("点击开始充电");
                                chargeindex = 0;
                            } else {
                                int errorCode = jsonObject.getIntValue("errorCode");

                                switch (errorCode)
                                {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    // For a stop request, 1405 means no charging order exists, so
                                    // the screen closes rather than keep showing a stale state.
                                    case 1405:
                                        ToastShow("您还没有充电订单，无法发送停止充电请求");
                                        finish();
                                        break;

                                    case 1419:
                                        ToastShow("充电桩未响应");
                                        break;

                                    case 1423:
                                        ToastShow("充电桩已离线，无法继续操作");
                                        break;

                                    case 1504:
                                        ToastShow("预校验失败，请稍后再试");
                                        break;

                                    case 1505:
                                        ToastShow("充电桩异常，请稍后再试");
                                        break;

                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }
                        } else {
                            ToastShow("服务器异常");
                        }

                        // Dismissed after either branch so the wait dialog opened by StopCharge
                        // does not stay up.
                        dismissDialog();
                        break;

                    case HANDLER_ACTION_START_CHARGING:
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                ToastShow("开始充电");

                                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", true);

                                details = 0;
                                supportInvalidateOptionsMenu();
                                tv_zt.setText("充电");
                                setTitle("充电");
                                stop_charge.setText("点击停止充电");
                                // chargeindex 1 makes the next press of the action button send a
                                // stop request.
                                chargeindex = 1;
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

                                    // For a start request, 1405 means there is no reservation, so
                                    // the screen closes.
                                    case 1405:
                                        ToastShow("您还没有预约哦，无法直接充电");
                                        finish();
                                        break;

                                    case 1408:
                                        ToastShow("充电枪未插入，请先插枪");
                                        break;

                                    case 1419:
                                        ToastShow("充电桩暂无响应，请稍后再试");
                                        break;

                                    case 1423:
                                        ToastShow("充电桩已离线，无法继续操作");
                                        break;

                                    case 1504:
                                        ToastShow("预校验失败，请稍后再试");
                                        break;

                                    case 1505:
                                        ToastShow("请检查充电枪是否插入，并再次尝试");
                                        break;

                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }
                        } else {
                            ToastShow("服务器异常");
                        }

                        dismissDialog();
                        break;

                    // Reply to Cancel. Success closes the screen, while a failure keeps it open
                    // and shows a message for the error code.
                    case HANDLER_ACTION_CANCEL:
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                finish();
                            } else {

                                int errorCode = jsonObject.getIntValue("errorCode");
                                switch (errorCode)
                                {
                                    case 1300:
                                        ToastShow("您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    case 1400:
                                        ToastShow("获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;

                                    case 1419:
                                        ToastShow("取消预约超时，请稍后再试");

                                        break;

                                    case 1420:
                                        ToastShow("取消预约失败");
                                        break;

                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }
                        } else {
                            ToastShow("服务器异常");
                        }
                        dismissDialog();
                        break;

                    case HANDLER_ACTION_GET_STATUS:
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK)
                        {
                            JSONObject info = jsonObject.getJSONObject("info");
                            if (info.size() > 0 && info.getIntValue("status") > 2)
                                    ToastShow("取消预约失败");
                            else if(info.size() == 0)
                                ToastShow("取消预约失败");
                            else
                                finish();

                        }
                        else {
                            Log.e(TAG, "handleMessage: what->3 服务器异常");
                            ToastShow("服务器异常");
                        }

                        dismissDialog();
                        break;

                    case HANDLER_ACTION_GET_CHARGING_STATUS:
                        Log.d(TAG, "msg.obj : " + msg.obj.toString() + ", no : " + Util.synchronizationBean.getCsno());
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            JSONObject info = jsonObject.getJSONObject("info");
                            if(info.size() > 0 && info.getIntValue("status") == 3)
                            {
                                tv_zt.setText("充电");
                                setTitle("充电");
                                stop_charge.setText("点击停止充电");
                                chargeindex = 1;
                                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", true);
                            }
                            else
                                ToastShow("充电失败");
                        } else {
                            dismissDialog();
                        }
                        break;

                    case HANDLER_ACTION_STOP:
                        if (Util.HTTP_STATUS_CODE < 400)
                        {
                            JSONObject info = jsonObject.getJSONObject("info");
                            if(info.size() > 0 && info.getIntValue("status") == 4)
                            {
                                tv_zt.setText("停车");
                                setTitle("停车");
                                stop_charge.setText("点击开始充电");
                                chargeindex = 0;
                                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", false);
                            }
                            else
                                ToastShow("停止充电失败");
                        }
                        dismissDialog();
                        break;
                }

            } catch (Exception e) {
                // Any parse or field error lands here. The dialog is closed, the raw body is
                // reported through PgyCrashManager wrapped around the original exception, and a
                // generic data-error message is shown.
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }
        }


    };

    /**
     * These what codes are declared after the handler. As final fields with constant initialisers
     * they are still constant expressions, so the switch above can use them as case labels.
     */
    private final int HANDLER_ACTION_CANCEL = 2;
    private final int HANDLER_ACTION_GET_STATUS = 3;
    private final int HANDLER_ACTION_GET_CHARGING_STATUS = 5;
    private final int HANDLER_ACTION_STOP = 7;

    //开始充电
    public void StartCharge()
    {
        // The wait dialog stays up until the reply reaches the HANDLER_ACTION_START_CHARGING
        // branch, or until a push code reaches getCustomMessage, which also dismisses it.
        ShowDialog("等待充电桩返回请求结果...");
        Post(String.format(Util.URL.START, Util.configBean.getToken()), handler, HANDLER_ACTION_START_CHARGING);
    }

    /**
     * Follows the same pattern as StartCharge, with the reply handled under
     * HANDLER_ACTION_STOP_CHARGING.
     */
    public void StopCharge()
    {
        ShowDialog("等待充电桩返回请求结果...");
        Post(String.format(Util.URL.STOP, Util.configBean.getToken()), handler, HANDLER_ACTION_STOP_CHARGING);
    }

    public void initData() {
        // Clears the shared orderListShowed flag each time this screen loads its data.
        if (Util.orderListShowed){
            Util.orderListShowed = false;
        }
        // The loading dialog is closed by the sync branch of the handler, or by its catch if the
        // reply cannot be read.
        ShowDialog("加载数据中");
        // Recreated after process death, the shared config is still null here; onResume rebuilds it
        // from the same stored token before this sync answers.
        String token = Util.configBean != null ? Util.configBean.getToken() : Util.getStringValueFromSharedPreferences(this, "token");
        Post(String.format(Util.URL.USERS_SYNC, token), null, handler, HANDLER_ACTION_SYNC_USER_INFO);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_stop, menu);
        // Runs again after each supportInvalidateOptionsMenu call, so the item follows details:
        // hidden at 0, titled as cancel reservation otherwise.
        MenuItem actionSettings = menu.findItem(R.id.del);
        if (details == 0) {
            actionSettings.setVisible(false);
        } else {
            actionSettings.setTitle("取消预约");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The cancel item sends a request only while details is non-zero, and the selection is
        // consumed either way. Every other item closes the screen before the default handling
        // runs.
        if (id == R.id.del) {
            if (details != 0) {
                Cancel();
            }
            return true;
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 取消预约
     */
    public void Cancel() {


        // The reply is handled under HANDLER_ACTION_CANCEL, which closes the screen on success.
        ShowDialog("等待充电桩返回请求结果...");
        Post(String.format(Util.URL.CHARGERS_APPOINT_CANCEL, Util.configBean.getToken()), handler, HANDLER_ACTION_CANCEL);
    }

    /**
     * 0 makes the action button send a start request and 1 a stop request. The state changes set
     * it alongside the button label, except the reserved state (status 5), which leaves it
     * unchanged.
     */
    private int chargeindex = 0;

    /**
     * Reads the shared Util.synchronizationBean filled in by the sync reply and maps it onto the
     * screen. The status string picks the title, status text, button label and enabled state,
     * chargeindex and details; a status outside 2 to 6 changes none of these. Fees, balance,
     * energy and times are filled in afterwards regardless of status.
     */
    public void ReservationSynchronization() {
        stationNames = Util.synchronizationBean.getStationName();
        address = Util.synchronizationBean.getAddr();
        types = Util.synchronizationBean.getType();
        functions = Util.synchronizationBean.getDesc();
        lockStatus = String.valueOf(Util.synchronizationBean.getLockStatus());
        chargerNames = Util.synchronizationBean.getAlias();
        chargerId = Util.synchronizationBean.getCsno();

        //2：充电排队中
        //3：充电中
        //4：充电完成-未拔枪
        //5：已预约
        //6：充电完成

        Log.i(TAG, "ReservationSynchronization: status->" + Util.synchronizationBean.getStatus());

        switch (Util.synchronizationBean.getStatus()) {
            // Queued: the button is disabled because charging starts on its own once the car ahead
            // finishes. details keeps its value.
            case "2":
                supportInvalidateOptionsMenu();
                tv_zt.setText("充电排队中");
                setTitle("充电排队中");
                stop_charge.setText("前车完成充电后将自动开始充电");
                stop_charge.setEnabled(false);
                chargeindex = 0;
                break;

            case "3":
                details = 0;
                supportInvalidateOptionsMenu();
                tv_zt.setText("充电");
                setTitle("充电");
                stop_charge.setText("点击停止充电");
                stop_charge.setEnabled(true);
                chargeindex = 1;
                break;
            // Status 4 splits on the finish flag. Finished shows the unplug prompt with the button
            // disabled; unfinished is the parked state, where charging can be started again.
            case "4":
                if(Util.synchronizationBean.isFinish())
                {
                    supportInvalidateOptionsMenu();
                    tv_zt.setText("充电完成");
                    setTitle("充电完成");
                    stop_charge.setText("请拔枪，结束充电");
                    stop_charge.setEnabled(false);
                    chargeindex = 0;
                }
                else
                {
                    details = 0;
                    supportInvalidateOptionsMenu();
                    tv_zt.setText("停车");
                    setTitle("停车");
                    stop_charge.setText("点击开始充电");
                    stop_charge.setEnabled(true);
                    chargeindex = 0;
                }
                break;
            // Reserved is the only state that sets details to 1, which shows the cancel item; the
            // status text includes the retain time in minutes. chargeindex is left as it was,
            // which is 0 on a fresh screen.
            case "5":
                details = 1;
                supportInvalidateOptionsMenu();
                tv_zt.setText("已预约(保留时间" + Util.synchronizationBean.getRetain() + "分钟)");
                setTitle("已预约");
                stop_charge.setEnabled(true);
                stop_charge.setText("点击开始充电");
                break;
            case "6":
                supportInvalidateOptionsMenu();
                tv_zt.setText("充电完成");
                setTitle("充电完成");
                stop_charge.setText("请拔枪，结束充电");
                stop_charge.setEnabled(false);
                chargeindex = 0;
                break;
        }

        // Each fee is divided by 100 for display in yuan. For example, an elecFee of 1250 shows as
        // 12.5元. A zero fee leaves the view's previous text in place.
        if (Util.synchronizationBean.getElecFee() != 0) {
            String elec = Util.synchronizationBean.getElecFee() + "";
            float charge = Float.parseFloat(elec) / 100;
            charge_money.setText(charge + "元");

        }
        if (Util.synchronizationBean.getParkFee() != 0) {
            String park = Util.synchronizationBean.getParkFee() + "";
            float charge = Float.parseFloat(park) / 100;
            park_money.setText(charge + "元");
        }

        // The balance string is skipped when null or empty. Otherwise it is divided by 100, so
        // "3000" shows as 30.0元.
        if (!TextUtils.isEmpty(Util.configBean.getBalance())) {
            String money = Util.configBean.getBalance();
            float moe = Float.parseFloat(money) / 100;
            balance.setText(moe + "元");
        }


        aretype.setText(Util.initType(types));
        // Energy is divided by 1000 for display in 度 (kilowatt-hours), so 1500 shows as 1.5度.
        String energy = (Util.synchronizationBean.getChargeEnergy()) + "";
        double ener = Double.parseDouble(energy) / 1000;
        charg_energy.setText(ener + "度");
        cdtime.setText(Util.synchronizationBean.getChargeTimeLen() + "分钟");
        tctime.setText(Util.synchronizationBean.getParkTimeLen() + "分钟");

        // An empty address, station name or alias keeps whatever the view already shows.
        if (!TextUtils.isEmpty(address)) {
            areaddr.setText(address);
        }
        if (!TextUtils.isEmpty(stationNames)) {
            arestationName.setText(stationNames);
        }
        if (!TextUtils.isEmpty(chargerNames)) {
            arealias.setText(chargerNames);

        }
    }

    private Button stop_charge;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback:
                startActivity(new Intent(mContext, OpinionAcitvity.class));
                break;
            case R.id.stop_charge:
                // chargeindex picks start or stop, and the request is sent only when
                // Util.isFastClick returns false.
                if (chargeindex == 0) {
                    if (!Util.isFastClick()) {
                        StartCharge();
                    }
                } else if (!Util.isFastClick()) {
                    StopCharge();
                }
                break;

        }

    }

    /**
     * Stopping the timer here means no syncs run while the screen is not visible; onResume starts
     * a new loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        cancelAllTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // If the shared config is gone, a config holding only the stored token is set, so the
        // timer's sync and the start, stop and cancel requests can still build their URLs.
        if(Util.configBean == null)
        {
            String token = Util.getStringValueFromSharedPreferences(this, "token");
            if(token != null)
            {
                ConfigBean bean = new ConfigBean();
                bean.setToken(token);
                Util.configBean = bean;
            }
        }

        // Creates a loop only if none is running, so repeated resumes do not stack timers. The
        // loop's first sync goes out 30 seconds after it is created.
        if(syncChargerStatusTimer == null) {
            createNewSyncTimer();
        }
    }

    @Override
    public void getCustomMessage(int code) {
        Log.i(TAG, "getCustomMessage coming");
        dismissDialog();

        switch (code)
        {
            // Start succeeded: this applies the same updates as a successful start reply,
            // including storing the isCharge flag.
            case 3:/* 开始充电成功 */
            {
                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", true);

                details = 0;
                supportInvalidateOptionsMenu();
                tv_zt.setText("充电");
                setTitle("充电");
                stop_charge.setText("点击停止充电");
                chargeindex = 1;
                break;
            }

            case 4:/* 停止充电成功 */
            {
                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", false);

                details = 0;
                supportInvalidateOptionsMenu();
                tv_zt.setText("停车");
                setTitle("停车");
                stop_charge.setText("点击开始充电");
                chargeindex = 0;
                break;
            }

            // Code 6 stops the sync loop and closes the screen.
            case 6:
            {
                dismissDialog();

                cancelAllTimer();
                finish();

                break;
            }

            case 19:/* 开始充电失败 */
            {
                ToastShow("开始充电失败");
                break;
            }

            // Reservation time expired: the sync loop stops. When this screen is in the
            // foreground, an ordinary dialog is shown and closes the screen when its button is
            // pressed.
            case 44:/* 预约保留时间结束 */
            {
                Log.i(TAG, "getCustomMessage -> 44");
                cancelAllTimer();

                if (Util.isForeground(this, AboutStopActivity.class.getName())) {
                    new AlertDialog.Builder(AboutStopActivity.this).setMessage("您在预约订单的保留时间内未进行充电操作，已自动取消订单。").setTitle("提示").setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
                } else {
                    // When not in the foreground, the dialog is built on mContext and its window
                    // is given an overlay type (TYPE_APPLICATION_OVERLAY from Android O,
                    // TYPE_SYSTEM_ALERT before), so it can appear outside this activity; Android
                    // requires the overlay permission for that. Its button does not close this
                    // screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("您在预约订单的保留时间内未进行充电操作，已自动取消订单。").setTitle("提示").setNegativeButton("知道了", null).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    // 设置弹出框类型
                    dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    // With cancelable off and no outside-touch cancel, only the button dismisses
                    // it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();


                }
                break;
            }

            // Charging finished with the gun still in: the button stays disabled until a later
            // state change. details and the stored isCharge flag are left as they were.
            case 103: {
                tv_zt.setText("停车");
                setTitle("充电完成");
                stop_charge.setText("请拔枪，结束充电");
                stop_charge.setEnabled(false);
                chargeindex = 0;

                break;
            }

            case 109:
            {
                Util.saveBooleanValueToSharedPreferences(mContext, "isCharge", false);
                // types is set only by a completed sync. Before the first one answers it is null,
                // and the parked state is shown until that sync closes the screen or fills it in.
                // Below 17 the order ends and the screen closes; 17 or above returns to the parked
                // state.
                if (!TextUtils.isEmpty(types) && Integer.parseInt(types) < 17) {
                    // These three calls repeat the no-order path of the sync reply: the order is
                    // reported through Common.setOrder(1), the loop stops and the screen closes.
                    Common.setOrder(1);
                    cancelAllTimer();
                    finish();
                } else {
                    tv_zt.setText("停车");
                    setTitle("停车");
                    stop_charge.setText("点击开始充电");
                    chargeindex = 0;
                }
                break;
            }
        }
    }

    /**
     * Cancels the timer and sets the field to null. Once the field is null, another call does
     * nothing.
     */
    private void cancelAllTimer()
    {
        if(syncChargerStatusTimer != null)
        {
            syncChargerStatusTimer.cancel();
            syncChargerStatusTimer = null;
        }
    }
}
