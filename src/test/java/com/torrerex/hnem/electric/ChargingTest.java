/*
 * Robolectric tests of the app's charging flows, run against the test server in the shared base
 * class. They cover starting an order by typed SN or scanned QR code, the reservation station
 * list, the reservation hold countdown, the charging screen's start, stop and periodic sync, and
 * push broadcasts that move the user between screens. Most tests begin with chargeTab, then create
 * or finish orders straight through post and server calls, so the screens meet orders they did not
 * make. The static Util fields (token, configBean, synchronizationBean) are app state that the
 * tests read, patch or clear to imitate a fresh process. Screens are followed through the
 * application's started-activity queue, and click, scan and push stand in for the wall-clock
 * debounce, the camera and the push SDK.
 */
package com.torrerex.hnem.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.torrerex.hnem.electric.activity.AboutAppointmentActivity;
import com.torrerex.hnem.electric.activity.AboutArriveActivity;
import com.torrerex.hnem.electric.activity.AboutHomeActivity;
import com.torrerex.hnem.electric.activity.AboutStopActivity;
import com.torrerex.hnem.electric.activity.CaptureActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.activity.OpinionAcitvity;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import cn.jpush.android.api.JPushInterface;

/** Charging by SN and QR code, the charging screen, the reservation hold and push messages. */
public class ChargingTest extends AppTest {

    @Test
    public void chargeBySnShowsTheOrder() throws Exception {
        MainActivity main = chargeTab("13920000001");
        main.findViewById(R.id.btn_sn).performClick();
        // The SN entry panel appears only after the click has been handled, so the test waits for
        // it to become visible before typing.
        await("SN panel", () -> main.findViewById(R.id.sn).getVisibility() == View.VISIBLE);
        ((EditText) main.findViewById(R.id.ed_bianhao)).setText("hn00010001");
        // The SN was typed in lower case, yet the order below shows that pile's station and alias,
        // so the app accepts it in that form.
        main.findViewById(R.id.btn_sn_ok).performClick();
        AboutStopActivity stop = awaitNext(AboutStopActivity.class);
        await("order shown", () -> "长沙火车站充电站".equals(text(stop, R.id.arestationName)));
        assertEquals("1号桩", text(stop, R.id.arealias));
        // An order made by SN starts as a reservation, and the status text quotes the hold time.
        assertEquals("已预约(保留时间15分钟)", text(stop, R.id.tv_zt));
        // Once the order exists, the main screen also shows the booked-charger marker.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_book_charger).getVisibility());
    }

    @Test
    public void chargeBySnAfterRestartWithSavedSignIn() throws Exception {
        chargeTab("13920000009");
        // Clearing these three statics leaves only what was saved in preferences, so the
        // relaunched MainActivity has to rebuild its session from the saved sign-in.
        Util.spAccessToken = "";   // a new process holds only the stored preferences
        Util.configBean = null;
        Util.token = null;
        MainActivity main = launch().get();
        // The SN flow is driven only after the relaunch has filled the access token again.
        await("access token", () -> !Util.spAccessToken.isEmpty());
        main.findViewById(R.id.btn_sn).performClick();
        await("SN panel", () -> main.findViewById(R.id.sn).getVisibility() == View.VISIBLE);
        ((EditText) main.findViewById(R.id.ed_bianhao)).setText("HN00010002");
        main.findViewById(R.id.btn_sn_ok).performClick();
        awaitNext(AboutStopActivity.class);
    }

    @Test
    public void chargingScreenRecreatedAfterProcessDeathTakesAnEarly109() throws Exception {
        chargeTab("13920000011");
        order("HN00030001");   // a parking pile: 109 keeps its screen open
        Util.configBean = null;   // a new process holds only the stored preferences
        Util.synchronizationBean = null;
        // Only create() runs here, so onCreate sees null configBean and synchronizationBean, just
        // as a screen restored after process death would.
        ActivityController<AboutStopActivity> recreated = Robolectric.buildActivity(AboutStopActivity.class).create();
        Common.setCustomMessage(109);   // the push receiver's hand-on, before the first sync answers
        // The 109 is set between create and start, so the screen gets it before any sync reply. It
        // must then show the parking-space alias and stay open.
        AboutStopActivity stop = recreated.start().resume().visible().get();
        await("order shown", () -> "A1车位".equals(text(stop, R.id.arealias)));
        assertFalse(stop.isFinishing());
    }

    @Test
    public void snChargeRefusesSignedOutBadSnAndOpenOrder() throws Exception {
        // Signed out: the SN button refuses at once with the not-signed-in toast.
        MainActivity out = launch().get();
        out.findViewById(R.id.btn_sn).performClick();
        assertEquals("您尚未登录，无法使用服务", ShadowToast.getTextOfLatestToast());

        MainActivity main = chargeTab("13920000002");
        main.findViewById(R.id.btn_sn).performClick();
        await("SN panel", () -> main.findViewById(R.id.sn).getVisibility() == View.VISIBLE);
        ((EditText) main.findViewById(R.id.ed_bianhao)).setText("HN-1");
        // The toast is read with no wait, so the app rejects "HN-1" by a local format check before
        // any request.
        main.findViewById(R.id.btn_sn_ok).performClick();
        assertEquals("您输入的SN不正确，请重新输入", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btn_sn_cancel).performClick();
        // The order is made behind the UI's back, so the next SN click has to learn about it from
        // the server.
        order("HN00010002");
        main.findViewById(R.id.btn_sn).performClick();
        // The refusal arrives asynchronously, hence awaitToast, and the SN panel stays hidden.
        awaitToast("您当前已有未完成的订单，无法继续操作");
        assertEquals(View.GONE, main.findViewById(R.id.sn).getVisibility());
    }

    @Test
    public void chargeByQrCodeAfterCameraPermission() throws Exception {
        MainActivity main = chargeTab("13920000003");
        main.findViewById(R.id.btn_qrcode).performClick();
        // The QR button asks for the camera permission first. The recorded request is then
        // answered by hand with a denial, which must give the manual-grant toast.
        await("camera asked", () -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("申请获取打开相机（用于扫码）权限失败，请手动授权", ShadowToast.getTextOfLatestToast());
        // Clearing the application's started queue means the awaitNext calls below see only
        // activities started after this point.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, scan goes straight to the scanner; the content is the app's
        // claim URL prefix followed by an SN.
        scan(main, Util.URL.NORMAL_CLAIM_QRCODE_URL_PREFIX + "HN00010003");
        AboutStopActivity stop = awaitNext(AboutStopActivity.class);
        await("order shown", () -> "3号桩".equals(text(stop, R.id.arealias)));

        // Finishing the first order on the server frees the user to start a second one.
        server.finishOrder("13920000003");
        // A URL on another host that ends in an SN. The sync below shows the order was made for
        // HN00020001, the SN at the end of the URL.
        scan(main, "https://pile.example/c/HN00020001");
        awaitNext(AboutStopActivity.class);
        assertEquals("HN00020001", sync().getString("csno"));
    }

    @Test
    public void reservationListReservesAndCancels() throws Exception {
        MainActivity main = chargeTab("13920000008");
        // A favourite is added through the API, so the favourites tab later has exactly one row.
        post("/api/app/user/favorite/add", "token", Util.token, "stationId", "2");
        main.findViewById(R.id.about_yue).performClick();
        AboutAppointmentActivity page = awaitNext(AboutAppointmentActivity.class);
        ListView list = page.findViewById(R.id.about_list);
        // Signed in, the list loads four stations; the wait checks both that the adapter exists
        // and that it holds all of them.
        await("stations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        View yuelu = row(list, "岳麓山大学城充电站");
        assertEquals("1个慢充", text(yuelu, R.id.about_slow));
        assertEquals("0个快充", text(yuelu, R.id.about_fast));
        assertTrue(text(yuelu, R.id.about_distance).endsWith("km"));
        // The station has zero fast piles, so tapping fast must refuse with a toast and open
        // nothing.
        yuelu.findViewById(R.id.about_fast).performClick();
        assertEquals("没有可用的快充电桩，无法预约", ShadowToast.getTextOfLatestToast());

        page.findViewById(R.id.about_txt_collection).performClick();
        await("favourites", () -> list.getAdapter().getCount() == 1 && row(list, "五一广场充电站") != null);
        page.findViewById(R.id.about_txt_recently).performClick();
        // Switching back to the recent tab restores all four rows.
        await("stations again", () -> list.getAdapter().getCount() == 4 && list.getAdapter() != null);

        // A second user takes HN00040001. After refresh, the station's slow count goes from 1 to
        // 0, which ties that pile to the station.
        registerUser("13920000009", "pass0009");
        String other = post("/api/app/user/signIn", "mobile", "13920000009", "password", "pass0009").getString("token");
        post("/api/app/order/chargeBySn", "token", other, "sn", "HN00040001");
        refresh(page);
        await("reloaded", () -> "0个慢充".equals(text(row(list, "岳麓山大学城充电站"), R.id.about_slow)));

        // Reserving a slow pile at the station opens the charging screen in the reserved state,
        // and the sync shows that HN00010001 was the pile picked.
        row(list, "长沙火车站充电站").findViewById(R.id.about_slow).performClick();
        AboutStopActivity stop = awaitNext(AboutStopActivity.class);
        await("reserved", () -> text(stop, R.id.tv_zt).startsWith("已预约("));
        assertEquals("HN00010001", sync().getString("csno"));
        // The delete item is visible for a reservation. Performing it cancels the order, finishes
        // the screen and leaves the sync info empty.
        MenuItem cancel = stop.toolbar.getMenu().findItem(R.id.del);
        assertTrue(cancel.isVisible());
        stop.toolbar.getMenu().performIdentifierAction(R.id.del, 0);
        await("cancelled", stop::isFinishing);
        assertTrue(sync().isEmpty());
    }

    @Test
    public void reservationListRefusesSignedOut() {
        MainActivity main = launch().get();
        main.findViewById(R.id.about_yue).performClick();
        // next is used without waiting, so the list screen is expected to be queued as soon as the
        // click returns.
        AboutAppointmentActivity page = next(AboutAppointmentActivity.class);
        ListView list = page.findViewById(R.id.about_list);
        // The station list loads even when signed out; only reserving and favourites need a
        // sign-in.
        await("stations", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        row(list, "长沙火车站充电站").findViewById(R.id.about_slow).performClick();
        assertEquals("您尚未登录，无法使用服务", ShadowToast.getTextOfLatestToast());
        // The reset keeps the second assertion from passing on the first toast.
        ShadowToast.reset();
        page.findViewById(R.id.about_txt_collection).performClick();
        assertEquals("您尚未登录，无法使用服务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appointmentButtonRoutesByOpenOrder() throws Exception {
        MainActivity main = chargeTab("13920000004");
        // A reservation on a parking pile sends the appointment button to the hold screen.
        order("HN00030001");
        main.findViewById(R.id.about_yue).performClick();
        awaitNext(AboutHomeActivity.class);

        // Once the order is started through the API, the same button leads to the charging screen.
        post("/api/app/order/start", "token", Util.token);
        main.findViewById(R.id.about_yue).performClick();
        awaitNext(AboutStopActivity.class);

        server.finishOrder("13920000004");
        // A reservation on a numbered pile, rather than a parking space, also goes straight to the
        // charging screen.
        order("HN00010001");
        main.findViewById(R.id.about_yue).performClick();
        awaitNext(AboutStopActivity.class);
    }

    @Test
    public void chargingScreenStartsStopsSyncsAndClosesOn1405() throws Exception {
        MainActivity main = chargeTab("13920000005");
        order("HN00010003");
        main.findViewById(R.id.about_yue).performClick();
        AboutStopActivity stop = awaitNext(AboutStopActivity.class);
        await("reserved", () -> text(stop, R.id.tv_zt).startsWith("已预约("));
        // Charging has not begun, so the charge time reads 0分钟.
        assertEquals("0分钟", text(stop, R.id.cdtime));

        // The first click starts charging: the status, the button label and the title all switch.
        click(stop, R.id.stop_charge);
        await("charging", () -> "充电".equals(text(stop, R.id.tv_zt)));
        assertEquals("点击停止充电", text(stop, R.id.stop_charge));
        assertEquals("充电", stop.getTitle().toString());
        // The second click stops charging, which puts the order in the parked state and restores
        // the start label.
        click(stop, R.id.stop_charge);
        await("stopped", () -> "停车".equals(text(stop, R.id.tv_zt)));
        assertEquals("点击开始充电", text(stop, R.id.stop_charge));

        // Advancing the main looper 30 seconds fires the screen's periodic sync, after which the
        // charge time reads 1分钟.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("30-second sync", () -> "1分钟".equals(text(stop, R.id.cdtime)));
        JSONObject info = sync();
        assertTrue(info.getIntValue("elecFee") > 0);
        // The fee shown is elecFee divided by 100 as a float plus 元 (150 gives "1.5元"); energy is
        // chargeEnergy divided by 1000.0 plus 度 (2500 gives "2.5度").
        assertEquals(info.getIntValue("elecFee") / 100f + "元", text(stop, R.id.charge_money));
        assertEquals(info.getIntValue("chargeEnergy") / 1000.0 + "度", text(stop, R.id.charg_energy));
        assertEquals("0分钟", text(stop, R.id.tctime));

        // With the order finished on the server, the next start click is refused with a toast and
        // the screen finishes.
        server.finishOrder("13920000005");
        click(stop, R.id.stop_charge);
        awaitToast("您还没有预约哦，无法直接充电");
        assertTrue(stop.isFinishing());
    }

    @Test
    public void reservationHoldCountsDownParksSharesAndCancels() throws Exception {
        MainActivity main = chargeTab("13920000006");
        order("HN00030002");
        main.findViewById(R.id.about_yue).performClick();
        AboutHomeActivity home = awaitNext(AboutHomeActivity.class);
        assertEquals("A2车位", text(home, R.id.retainalias));
        // The regex accepts 14 or 15 minutes left, since a second of the 15-minute hold may pass
        // before the first render.
        await("count-down", () -> text(home, R.id.yue_time).matches("00:1[45]:\\d\\d"));

        // Sharing from the hold menu must send a timeline-scene request; the SDK stub keeps the
        // last request in lastRequest.
        home.toolbar.getMenu().performIdentifierAction(R.id.shar, 0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXApiImpl.lastRequest).scene);

        // Confirming arrival opens the arrival screen, which shows a 180-second count and the
        // station name.
        home.findViewById(R.id.yd_determine).performClick();
        AboutArriveActivity arrive = awaitNext(AboutArriveActivity.class);
        assertEquals("180s", text(arrive, R.id.backlock));
        assertEquals("橘子洲停车场充电站", text(arrive, R.id.arestationName));
        arrive.findViewById(R.id.feedback).performClick();
        next(OpinionAcitvity.class);

        home.findViewById(R.id.yd_cancellation).performClick();
        // The hold closes only after a delayed sync, so each poll advances the looper by
        // Util.COUNTDOWN before checking.
        await("hold closed after the delayed sync", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.COUNTDOWN));
            return home.isFinishing();
        });
        assertTrue(sync().isEmpty());
    }

    @Test
    public void holdCountsDownAcrossTheHourRefusedParkStaysAndLeavingStopsIt() throws Exception {
        MainActivity main = chargeTab("13920000010");
        order("HN00030001");
        // Start 10:00:00, now 10:01:00 and 61 retained minutes leave 61 − 1 = 60 minutes.
        AboutHomeActivity home = hold(main, "10:01:00", "61").get();   // 1:00:00 left
        // The first tick must borrow from the hour: 1:00:00 minus one second is 00:59:59.
        await("an hour borrowed", () -> "00:59:59".equals(text(home, R.id.yue_time)));

        server.finishOrder("13920000010");
        // With the order already finished, confirming arrival is refused with the 1405 error
        // toast, and no arrival screen is queued.
        home.findViewById(R.id.yd_determine).performClick();
        awaitToast("抱歉，服务器目前无法正常为您服务，错误码：1405");
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        order("HN00030001");
        // Start 10:00:00, now 10:00:59 and 1 retained minute leave one second. The activity is
        // destroyed right after setup.
        hold(main, "10:00:59", "1").pause().stop().destroy();   // 1 s left, and the user leaves at once
        ShadowToast.reset();
        // The test waits in real time as well as idling the looper, so work timed on the wall
        // clock also falls due. The destroyed screen must raise no toast.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessagesDriveTheOpenScreens() throws Exception {
        MainActivity main = chargeTab("13920000007");
        main.findViewById(R.id.about_yue).performClick();
        await("list", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The list is built by hand from its queued intent, so the test controls its lifecycle.
        ActivityController<AboutAppointmentActivity> left = Robolectric.buildActivity(AboutAppointmentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        order("HN00030001");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
        // A notification push with no message; the list then goes away before its delayed status
        // check runs.
        left.pause().stop().destroy();   // the user leaves before the status poll
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.COUNTDOWN));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may be started on behalf of the destroyed list, and the order is then cancelled
        // to reset the state.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        post("/api/app/order/cancel", "token", Util.token);

        main.findViewById(R.id.about_yue).performClick();
        AboutAppointmentActivity list = awaitNext(AboutAppointmentActivity.class);
        order("HN00030001");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
        // With the list still open, the notification leads to the hold screen after the COUNTDOWN
        // delay, and the list finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Util.COUNTDOWN));
        AboutHomeActivity home = awaitNext(AboutHomeActivity.class);
        assertTrue(list.isFinishing());

        home.findViewById(R.id.yd_determine).performClick();
        AboutArriveActivity arrive = awaitNext(AboutArriveActivity.class);
        // Custom message 107 on the arrival screen opens the charging screen and finishes the
        // arrival screen.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "107");
        AboutStopActivity stop = awaitNext(AboutStopActivity.class);
        assertTrue(arrive.isFinishing());

        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "3");
        // Message 3 is applied during the push helper's idle, so the charging state is visible at
        // once.
        assertEquals("充电", text(stop, R.id.tv_zt));
        assertEquals("点击停止充电", text(stop, R.id.stop_charge));

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(stop, AboutStopActivity.class);
        // The activity manager is made to report the charging screen as the top task before
        // message 44 is sent.
        shadowOf((ActivityManager) stop.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "44");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您在预约订单的保留时间内未进行充电操作，已自动取消订单。", shadowOf(dialog).getMessage().toString());
        // Dismissing the auto-cancel dialog with its negative button finishes the charging screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stop.isFinishing());
    }

    // ---- helpers ----

    private static MainActivity chargeTab(String mobile) throws Exception {
        // The password is "pass" plus the number from index 7, so an 11-digit "13920000001" gives
        // "pass0001".
        registerUser(mobile, "pass" + mobile.substring(7));
        MainActivity main = signIn(mobile, "pass" + mobile.substring(7));
        main.findViewById(R.id.tab_charge).performClick();
        // Idling lets the tab switch's posted work finish before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the reservation hold of the open order, started at 10:00:00 and held for retain minutes, as seen at now. */
    private static ActivityController<AboutHomeActivity> hold(MainActivity main, String now, String retain) {
        main.findViewById(R.id.about_yue).performClick();
        await("hold", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The synchronization data is patched after the start intent is queued but before the
        // activity is built, so the screen computes its remaining time from these values.
        Util.synchronizationBean.setStartTime("2026-12-17 10:00:00");
        Util.synchronizationBean.setNowTime("2026-12-17 " + now);
        Util.synchronizationBean.setRetain(retain);
        // setup() runs through create, start, resume and visible, and the controller is returned
        // so callers can pause, stop or destroy it.
        return Robolectric.buildActivity(AboutHomeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** The signed-in user takes the pile, as at the pile itself. */
    private static void order(String sn) throws Exception {
        // Asserting success makes an unexpected refusal fail here rather than later in the UI.
        assertTrue(post("/api/app/order/chargeBySn", "token", Util.token, "sn", sn).getBooleanValue("success"));
    }

    private static JSONObject sync() {
        try {
            // Checked exceptions become AssertionError so lambdas can call this. Tests treat an
            // empty info object as no open order.
            return post("/api/app/user/sync", "token", Util.token).getJSONObject("info");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The row the list's adapter makes for the named station, or null. */
    private static View row(ListView list, String station) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row each time. The first
            // row whose title matches is returned.
            View row = list.getAdapter().getView(i, null, list);
            if (station.equals(text(row, R.id.about_title))) {
                return row;
            }
        }
        return null;
    }

    private static <T extends Activity> T awaitNext(Class<T> type) {
        // Waits until something is queued, then takes it as the expected type.
        await(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(type);
    }

    private static String text(Activity activity, int id) {
        // Searches the whole decor view, so views outside the content layout, such as the
        // toolbar's, are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A click that Util.isFastClick (on the wall clock) lets through: over a second after the one before. */
    private static void click(Activity activity, int id) throws InterruptedException {
        // A real 1001 ms sleep, because the debounce reads the wall clock and the looper clock
        // does not advance it.
        Thread.sleep(1001);
        activity.findViewById(id).performClick();
    }

    /** What the push SDK hands the app: a broadcast to its receiver. */
    private static void push(String action, String message) {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers, as the SDK would.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (message != null) {
            intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        }
        app.sendBroadcast(intent);
        // Idling runs the receiver's posted work, so callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps 扫码 and lets the scanner see a QR code holding the content; its result goes back to Charge. */
    private static void scan(MainActivity main, String content) throws Exception {
        main.findViewById(R.id.btn_qrcode).performClick();
        await("scanner", () -> shadowOf(main).peekNextStartedActivityForResult() != null   // the newest start, not the charging screen's
                && CaptureActivity.class.getName().equals(shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        // Takes the scanner start from the activity's for-result queue.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // Also pops the scanner start from the application queue, so later awaitNext calls do not
        // take it for the next screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // A blank frame of the same size holds no code, so decodeFrame reports false and the
        // scanner stays open.
        assertFalse(capture.decodeFrame(new byte[240 * 240 * 3 / 2], 240, 240));
        // A frame is width × height luma plus half as much chroma: 240 × 240 × 3 / 2 = 86400
        // bytes.
        assertTrue(capture.decodeFrame(qrFrame(content, 240), 240, 240));
        assertTrue(capture.isFinishing());
        // Hands the scanner's result code and intent back to MainActivity, as Android would on
        // finish.
        shadowOf(main).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** An NV21 camera frame of a QR code: black and white luminance, neutral chroma. */
    private static byte[] qrFrame(String content, int size) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // The luma plane is row-major; set modules become 0 (black) and the rest 255
                // (white).
                frame[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        // Setting every chroma byte after the luma plane to 128 makes the frame grey, so only the
        // luma carries the code.
        java.util.Arrays.fill(frame, size * size, frame.length, (byte) 128);
        return frame;
    }
}
