/*
 * Robolectric tests that drive the About screen, the update check, feedback and the two charger
 * application forms through the app's own views, against the local test server. Most tests
 * register and sign in a mobile number first; one stays signed out and uses the check button on
 * the LogIn fragment. The update helpers build on each other: updateAndInstall and downloadFails
 * both go through clickUpdate, which waits for a new CustomDialog, taps its update button and
 * answers the storage permission request. Before each tap on the check button, the test sets the
 * version the server offers.
 */
package com.torrerex.hnem.electric;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.torrerex.hnem.electric.activity.AboutActivity;
import com.torrerex.hnem.electric.activity.AboutImActivity;
import com.torrerex.hnem.electric.activity.AboutUsActivity;
import com.torrerex.hnem.electric.activity.ApplyForBuildChargersActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.activity.OpinionAcitvity;
import com.torrerex.hnem.electric.activity.ShareMyChargersActivity;
import com.torrerex.hnem.electric.fragment.LogIn;
import com.torrerex.hnem.electric.utils.Util;
import com.torrerex.hnem.electric.widget.CustomDialog;
import com.torrerex.hnem.electric.widget.CustomProgressDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class AboutTest extends AppTest {

    /**
     * Registers the number with a fixed password, signs in through the login screen, taps the
     * About row on the signed-in personal tab and builds the AboutActivity that was started.
     */
    private static AboutActivity openAbout(String mobile) throws Exception {
        registerUser(mobile, "secret1");
        MainActivity main = signIn(mobile, "secret1");
        main.findViewById(R.id.login_about).performClick();
        return next(AboutActivity.class);
    }

    @Test
    public void aboutRowsOpenAboutUsVersionAndFeedback() throws Exception {
        AboutActivity about = openAbout("13960000001");
        about.findViewById(R.id.about_us).performClick();
        // Only the class of the started activity is checked here.
        next(AboutUsActivity.class);
        about.findViewById(R.id.about_im).performClick();
        AboutImActivity im = next(AboutImActivity.class);
        assertEquals("版本号: 1.0", ((TextView) im.findViewById(R.id.banbenhao)).getText().toString());
        about.findViewById(R.id.about_advice).performClick();
        next(OpinionAcitvity.class);
    }

    @Test
    public void aboutChecksForUpdatesDownloadsAndRefusesAFileOutsideTheFolder() throws Exception {
        AboutActivity about = openAbout("13960000002");
        // Version code 1 named 1.0 is not newer, so the check ends in the already-up-to-date toast
        // instead of an offer.
        server.setLatestVersion(1, "1.0", "无");
        about.findViewById(R.id.check_version).performClick();
        awaitToast("已经是最新版本了");

        // Code 2 is newer: updateAndInstall expects the offer to name 1.1 and the downloaded file
        // to be hnem-electric-1.1.apk.
        server.setLatestVersion(2, "1.1", "优化充电流程;修复已知问题");
        updateAndInstall(about, about.findViewById(R.id.check_version), "1.1");

        // Traced through the naming rule used in updateAndInstall, this name would give
        // DOWNLOAD_PATH/hnem-electric-/../../escape.apk, which resolves to escape.apk in the
        // parent of the download folder; the app must refuse it with a toast and write no such
        // file.
        server.setLatestVersion(3, "/../../escape", "x");
        // Clears earlier toasts so the latest toast seen comes from this attempt.
        ShadowToast.reset();
        about.findViewById(R.id.check_version).performClick();
        clickUpdate(about);
        awaitToast("文件名无效，无法下载");
        assertFalse(new File(new File(Util.DOWNLOAD_PATH).getParentFile(), "escape.apk").exists());

        // Ends with a download that fails because the server moves on just before the tap.
        downloadFails(about, about.findViewById(R.id.check_version));
    }

    @Test
    public void signedOutPersonalTabChecksForUpdatesDownloadsAndRefusesAFileOutsideTheFolder() {
        // No sign-in here: the personal tab shows the LogIn fragment, which carries its own check
        // button.
        MainActivity main = launch().get();
        main.findViewById(R.id.tab_user).performClick();
        // await idles the main looper between checks, so the tab switch takes effect before the
        // check button is looked up.
        await("LogIn", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof LogIn);
        server.setLatestVersion(1, "1.0", "无");
        main.findViewById(R.id.check_version).performClick();
        awaitToast("已经是最新版本了");

        // Code 4 named 1.3 takes the same path of offer, permission, download and installer as on
        // the About screen.
        server.setLatestVersion(4, "1.3", "新增预约提醒");
        updateAndInstall(main, main.findViewById(R.id.check_version), "1.3");

        server.setLatestVersion(5, "/../../escape", "x");
        ShadowToast.reset();
        main.findViewById(R.id.check_version).performClick();
        clickUpdate(main);
        // From this tab the same escaping name ends in the server-error toast rather than the
        // invalid-name one, yet still no file may appear outside the download folder.
        awaitToast("服务器异常");
        assertFalse(new File(new File(Util.DOWNLOAD_PATH).getParentFile(), "escape.apk").exists());

        downloadFails(main, main.findViewById(R.id.check_version));
    }

    /** The server has moved on to a newer version when the offered one is fetched: it answers 404. */
    private static void downloadFails(Activity host, android.view.View check) {
        // Offers code 6; clickUpdate's hook then moves the server to code 7 after the dialog shows
        // and before the tap, so fetching the offered 1.5 fails.
        server.setLatestVersion(6, "1.5", "x");
        check.performClick();
        clickUpdate(host, () -> server.setLatestVersion(7, "1.6", "x"));
        awaitToast("下载失败");
        // After the failure the latest dialog must no longer be showing, so neither progress nor
        // offer stays on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Newer version: the dialog, storage asked and granted, the download with progress, the installer. */
    private static void updateAndInstall(Activity host, android.view.View check, String name) {
        check.performClick();
        CustomDialog offer = clickUpdate(host);
        assertTrue(((TextView) offer.findViewById(R.id.custom_dialog_message)).getText().toString()
                .startsWith("最新版本：" + name + "\r\n更新内容："));
        // The expected file is hnem-electric-<version name>.apk inside Util.DOWNLOAD_PATH.
        File apk = new File(Util.DOWNLOAD_PATH, "hnem-electric-" + name + ".apk");
        // A one-element array lets the lambda below record the intent, because locals captured by
        // a lambda must be effectively final.
        Intent[] install = new Intent[1];
        await("installer", () -> {
            // Drains every started-activity intent on each poll and keeps the last ACTION_VIEW
            // one; other starts in between are skipped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) {
                    install[0] = i;
                }
            }
            return install[0] != null;
        });
        assertEquals(Uri.fromFile(apk), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // Exactly 4096 bytes are expected on disk, so a partial write fails the test.
        assertEquals(4096, apk.length());
        // Taken after the installer appears, the latest dialog is expected to be the download's
        // progress dialog, which closes on its own and last shows 100%.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog);
        await("progress closed", () -> !progress.isShowing());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.custom_progress_percent)).getText().toString());
    }

    /** Waits for the update dialog, taps "立即更新" and grants the storage permission the app asks for. */
    private static CustomDialog clickUpdate(Activity host) {
        return clickUpdate(host, () -> { });
    }

    private static CustomDialog clickUpdate(Activity host, Runnable beforeTap) {
        // Remembers the dialog already recorded, so a dialog left from an earlier check is not
        // mistaken for the new offer.
        Dialog before = ShadowDialog.getLatestDialog();
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        CustomDialog offer = (CustomDialog) ShadowDialog.getLatestDialog();
        TextView update = offer.findViewById(R.id.custom_dialog_positive);
        assertEquals("立即更新", update.getText().toString());
        // Runs after the offer is shown and before the download starts, a point where a test can
        // change server state; the one-argument overload passes a no-op.
        beforeTap.run();
        update.performClick();
        // Tapping update is expected to request write storage first; the test grants it and
        // delivers the result by calling onRequestPermissionsResult directly with the recorded
        // request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Granting in the shadow application as well keeps later permission checks consistent with
        // the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        return offer;
    }

    @Test
    public void feedbackNeedsTextThenIsSent() throws Exception {
        AboutActivity about = openAbout("13960000003");
        about.findViewById(R.id.about_advice).performClick();
        OpinionAcitvity opinion = next(OpinionAcitvity.class);
        ((EditText) opinion.findViewById(R.id.opinion_content)).setText("   ");
        opinion.findViewById(R.id.opinion_submit).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        ((EditText) opinion.findViewById(R.id.opinion_content)).setText("希望增加更多快充桩");
        opinion.findViewById(R.id.opinion_submit).performClick();
        // The accepted submission shows the thank-you toast and closes the screen.
        awaitToast("感谢你提出的意见");
        assertTrue(opinion.isFinishing());
    }

    @Test
    public void buildingApplicationChecksInOrderThenSubmits() throws Exception {
        registerUser("13960000004", "secret1");
        MainActivity main = signIn("13960000004", "secret1");
        main.findViewById(R.id.login_construction).performClick();
        Activity form = next(ApplyForBuildChargersActivity.class);
        // The building form checks its purpose field first, then the contact checks it shares with
        // the sharing form.
        submitExpecting(form, "建桩用途不能为空");
        fill(form, R.id.et_apply_purpose, "小区充电");
        checkContactAndSubmit(form);
    }

    @Test
    public void sharingApplicationChecksInOrderThenSubmits() throws Exception {
        registerUser("13960000005", "secret1");
        MainActivity main = signIn("13960000005", "secret1");
        main.findViewById(R.id.login_share).performClick();
        // The sharing form has no purpose step, so it goes straight to the shared contact checks.
        checkContactAndSubmit(next(ShareMyChargersActivity.class));
    }

    /**
     * Each submit fails on the first empty or invalid field, in this order: address, phone
     * present, phone format; 0731123 is refused as a mobile number, while 13960000099 passes.
     */
    private static void checkContactAndSubmit(Activity form) {
        submitExpecting(form, "联系地址不能为空");
        fill(form, R.id.et_apply_address, "长沙市岳麓区");
        submitExpecting(form, "联系电话不能为空");
        fill(form, R.id.et_apply_phone, "0731123");
        submitExpecting(form, "请输正确的手机号码");
        fill(form, R.id.et_apply_phone, "13960000099");
        // Only a fully valid form reaches the server, so this toast is awaited while the earlier
        // ones were read at once.
        form.findViewById(R.id.btn_commit).performClick();
        awaitToast("申请单提交成功");
        assertTrue(form.isFinishing());
    }

    private static void fill(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Reads the latest toast right after the click, so it relies on validation failures being
     * reported synchronously.
     */
    private static void submitExpecting(Activity form, String toast) {
        form.findViewById(R.id.btn_commit).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
