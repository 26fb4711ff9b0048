/*
 * Robolectric tests of the balance screen, WeChat Pay recharge, pay callbacks, the expense list
 * and detail, and the settlement push, run against the local test server. Every test signs in one
 * fixed account; finishedOrder then drives a charge through the server's order API and settles it,
 * giving the record the screens are compared with. Costs from the server are compared after
 * dividing by 100, energy after dividing by 1000.
 */
package com.torrerex.hnem.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.torrerex.hnem.electric.activity.ConsumptionActivity;
import com.torrerex.hnem.electric.activity.ConsumptionDetailActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.activity.RecordActivity;
import com.torrerex.hnem.electric.utils.Util;
import com.torrerex.hnem.electric.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

public class BalanceTest extends AppTest {

    private static final String MOBILE = "13950000001", PWD = "secret1";

    private static MainActivity signedIn() throws Exception {
        registerUser(MOBILE, PWD);
        return signIn(MOBILE, PWD);
    }

    private static RecordActivity openBalance() throws Exception {
        signedIn().findViewById(R.id.login_balance).performClick();
        RecordActivity record = next(RecordActivity.class);
        // The balance loads asynchronously; a new account shows 0.0元.
        await("balance", () -> "0.0元".equals(text(record, R.id.money)));
        return record;
    }

    /** A finished order of the signed-in user, settled by the server as the pile would; returns its record. */
    private static JSONObject finishedOrder() throws Exception {
        // Uses the token the app stored at sign-in, so the order belongs to the signed-in user.
        String token = Util.configBean.getToken();
        assertTrue(post("/api/app/order/chargeBySn", "token", token, "sn", "HN00010001").getBooleanValue("success"));
        post("/api/app/order/start", "token", token);
        // Pauses between start and stop so the charge runs for a while before it ends.
        Thread.sleep(700);
        post("/api/app/order/stop", "token", token);
        // finishOrder settles the order on the server and returns its record, with fields such as
        // finalCost and stationName.
        return server.finishOrder(MOBILE);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void recharge(RecordActivity record, String amount) {
        record.findViewById(R.id.pay_cz).performClick();
        // The recharge button opens a popup; this reads the popup window Robolectric recorded
        // last.
        android.view.View popup = popup().getContentView();
        ((EditText) popup.findViewById(R.id.ed_money)).setText(amount);
        popup.findViewById(R.id.money_recharge).performClick();
        // Idles the looper so the tap's immediate effects, such as a toast or the order request,
        // get processed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Builds the pay answer as the WeChat SDK would: command type 5 marks a pay response, and a
     * null errCode leaves the error extra out entirely.
     */
    private static WXPayEntryActivity payAnswer(Integer errCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra("_wxapi_command_type", 5);
        if (errCode != null) {
            intent.putExtra("_wxapi_baseresp_errcode", errCode);
        }
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void balanceShowsAndRechargeSendsPayReq() throws Exception {
        WXApiImpl.lastRequest = null;
        RecordActivity record = openBalance();
        recharge(record, "50");
        await("pay request", () -> WXApiImpl.lastRequest instanceof PayReq);
        PayReq req = (PayReq) WXApiImpl.lastRequest;
        // The pay request must carry the app id, the fixed Sign=WXPay package value and a prepay
        // id from the server beginning with wx.
        assertEquals(Util.APP_ID, req.appId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId.startsWith("wx"));
        for (String v : new String[]{req.partnerId, req.nonceStr, req.timeStamp, req.sign}) {
            assertNotNull(v);
        }
        // A successful order closes the amount popup.
        assertFalse(popup().isShowing());

        server.reset();   // the account is gone on the server, which refuses the order
        WXApiImpl.lastRequest = null;
        recharge(record, "50");
        awaitToast("微信订单生成失败");
        // When the order fails, no request reaches WeChat.
        assertEquals(null, WXApiImpl.lastRequest);
    }

    @Test
    public void rechargeAmountChecks() throws Exception {
        WXApiImpl.lastRequest = null;
        RecordActivity record = openBalance();
        // Empty text and a lone dot are both refused as invalid amounts, and 49 as under the 50
        // minimum.
        recharge(record, "");
        awaitToast("请输入正确的充值金额");
        recharge(record, "49");
        awaitToast("输入金额不能小于50元");
        recharge(record, ".");
        awaitToast("请输入正确的充值金额");
        recharge(record, "50.125");   // the field keeps 4 characters: "50.1"
        assertEquals("50.1", ((EditText) popup().getContentView().findViewById(R.id.ed_money)).getText().toString());
        await("pay request", () -> WXApiImpl.lastRequest instanceof PayReq);
        WXApiImpl.lastRequest = null;
        recharge(record, "64.7");   // 64.7f * 100 is 6469.9995
        await("pay request", () -> WXApiImpl.lastRequest instanceof PayReq);
        // The server must receive 6470 cents, so the amount is rounded rather than cut down to
        // 6469.
        assertEquals(6470, server.lastReceived().getIntValue("recharge"));
    }

    @Test
    public void paymentAnswerRefreshesBalanceFromServer() throws Exception {
        RecordActivity record = openBalance();
        // The finished order leaves a debt of finalCost cents, so the refreshed balance reads
        // negative.
        int cost = finishedOrder().getIntValue("finalCost");
        assertTrue(cost > 0);
        // Without an error-code extra the answer is expected to count as a failure.
        payAnswer(null);
        awaitToast("支付失败");
        payAnswer(-2);
        awaitToast("支付已取消");
        // Cancel and failure leave the shown balance as it was.
        assertEquals("0.0元", text(record, R.id.money));
        WXPayEntryActivity paid = payAnswer(0);
        assertTrue(paid.isFinishing());
        // Only the successful answer refreshes the balance from the server: a cost of 150 cents,
        // for example, shows as -1.5元.
        await("refreshed balance", () -> ((-cost / 100f) + "元").equals(text(record, R.id.money)));
    }

    @Test
    public void expensesListOpensDetail() throws Exception {
        MainActivity main = signedIn();
        JSONObject r = finishedOrder();
        main.findViewById(R.id.detailedlist).performClick();
        ConsumptionActivity list = next(ConsumptionActivity.class);
        ListView rows = list.findViewById(R.id.consumptionlist);
        // Waits for the single finished order to load; populateItems then lays out the rows so
        // getChildAt(0) exists.
        await("rows", () -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).populateItems();
        android.view.View row = rows.getChildAt(0);
        assertEquals(r.getString("stationName"), ((TextView) row.findViewById(R.id.xiaofei_dianzhan)).getText().toString());
        assertEquals(r.getIntValue("allTimeLen") + "分钟", ((TextView) row.findViewById(R.id.xiaofeizhonglei)).getText().toString());
        assertEquals(r.getIntValue("finalCost") / 100f + "元", ((TextView) row.findViewById(R.id.xiaofei_qian)).getText().toString());
        // An order made through the app API is labelled as charging and as spent through the app.
        assertEquals("充电", ((TextView) row.findViewById(R.id.xiaofei_type)).getText().toString());
        assertEquals("APP端消费", ((TextView) row.findViewById(R.id.clientType)).getText().toString());
        row.findViewById(R.id.xiaofei).performClick();
        ConsumptionDetailActivity detail = next(ConsumptionDetailActivity.class);
        assertDetail(detail, "清单明细", r);

        registerUser("13950000002", PWD);   // the refresh now answers for an account with no records
        // Swaps the token the app holds for the new account's, so the pull-to-refresh loads that
        // account's empty list.
        Util.configBean.setToken(post("/api/app/user/signIn", "mobile", "13950000002", "password", PWD).getString("token"));
        refresh(list);
        awaitToast("您还没有消费记录数据");
        shadowOf(rows).populateItems();
        // After the empty reload no rows remain.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void noExpensesSaysSo() throws Exception {
        signedIn().findViewById(R.id.detailedlist).performClick();
        next(ConsumptionActivity.class);
        awaitToast("您还没有消费记录数据");
    }

    @Test
    public void settlementPushOpensSettlementList() throws Exception {
        signedIn();
        JSONObject r = finishedOrder();
        // Reset so the push must set it again when it opens the detail screen.
        Util.orderListShowed = false;
        // Sends the push SDK's message broadcast to this package, with the order record as the
        // message body, as a settlement push would arrive.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, r.toJSONString()));
        shadowOf(Looper.getMainLooper()).idle();
        ConsumptionDetailActivity detail = next(ConsumptionDetailActivity.class);
        assertDetail(detail, "结算清单", r);
        assertTrue(Util.orderListShowed);
    }

    /**
     * The title depends on the entry point; costs are divided by 100, energy by 1000, and times
     * are shown in minutes.
     */
    private static void assertDetail(ConsumptionDetailActivity d, String title, JSONObject r) {
        assertEquals(title, d.getTitle().toString());
        assertEquals(r.getString("uuid"), text(d, R.id.tv_detailed_uuid));
        assertEquals(r.getString("stationName"), text(d, R.id.tv_detailed_name));
        assertEquals(r.getIntValue("finalCost") / 100f + "元", text(d, R.id.tv_detailed_final_cost));
        assertEquals(r.getIntValue("allCost") / 100f + "元", text(d, R.id.tv_detailed_all_cost));
        assertEquals(r.getIntValue("chargeCost") / 100f + "元", text(d, R.id.tv_detailed_charge_money));
        assertEquals(r.getIntValue("chargeTimeLen") + "分钟", text(d, R.id.tv_detailed_charge));
        assertEquals(r.getIntValue("chargeEnergy") / 1000f + "度", text(d, R.id.tv_detailed_charge_energy));
    }
}
