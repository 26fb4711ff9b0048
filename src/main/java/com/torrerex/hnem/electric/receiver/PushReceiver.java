/*
 * Handles JPush broadcasts in two branches. A custom message is trimmed and then read in one of
 * two ways: as a JSON settlement, which opens ConsumptionDetailActivity with its fields as extras,
 * or as an integer status code passed to Common.setCustomMessage. A received notification only
 * calls Common.setAppointment, and other actions are ignored.
 */
package com.torrerex.hnem.electric.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.activity.ConsumptionDetailActivity;
import com.torrerex.hnem.electric.commonInterface.Common;

/**
 * 极光推送：自定义消息交给当前页面，通知触发预约同步，结算消息打开结算清单。
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
            Log.i(TAG, "onReceive: message -> " + message);
            // Empty or missing message text is dropped here, so trim never sees null.
            if (TextUtils.isEmpty(message)) {
                return;
            }
            message = message.trim();
            // 消息内容是 JSON 对象时为订单结算清单，是整数时为状态码
            if (message.startsWith("{")) {
                showSettlement(context, JSON.parseObject(message));
            } else {
                // Text that is neither JSON nor an integer, such as "ok", is logged and discarded.
                try {
                    Common.setCustomMessage(Integer.parseInt(message));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "onReceive: unknown message -> " + message);
                }
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Common.setAppointment();
        }
    }

    private void showSettlement(Context context, JSONObject json) {
        Intent intent = new Intent(context, ConsumptionDetailActivity.class);
        // The receiver's context is not an Activity, so starting an activity from it needs a new
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each listed field is copied as a string extra under the same key, so the detail page
        // must read these exact names; a key absent from the JSON gives a null extra.
        for (String key : new String[]{"finalCost", "promotionFee", "allCost", "uuid", "stationName", "allTimeLen",
                "chargeTimeLen", "parkTimeLen", "chargeCost", "parkCost", "chargeEnergy"}) {
            intent.putExtra(key, json.getString(key));
        }
        context.startActivity(intent);
    }
}
