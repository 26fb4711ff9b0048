/*
 * Robolectric tests of the personal page and the account settings reached from it. They cover what
 * the page shows after sign-in and which screen each row opens, editing nickname, email and sex,
 * the unsaved-changes question on back, choosing an avatar by picker or camera followed by a crop
 * and upload, and changing the password. Child screens are taken from the started-activity queues,
 * and their results are handed back with returnTo. The camera and crop apps are played by writing
 * PNG files wherever the app's intents ask. Server state is checked by signing in again through
 * post.
 */
package com.torrerex.hnem.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.activity.AboutActivity;
import com.torrerex.hnem.electric.activity.ApplyForBuildChargersActivity;
import com.torrerex.hnem.electric.activity.ConsumptionActivity;
import com.torrerex.hnem.electric.activity.EmailActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.activity.ModifyNameActivity;
import com.torrerex.hnem.electric.activity.ModifyPwdActivity;
import com.torrerex.hnem.electric.activity.RecordActivity;
import com.torrerex.hnem.electric.activity.ShareMyChargersActivity;
import com.torrerex.hnem.electric.activity.UserSettingAcitivy;
import com.torrerex.hnem.electric.utils.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics give real bitmap pixels and PNG encoding, which the avatar assertions read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /**
     * Every test registers this number with its own password before signing in.
     */
    private static final String MOBILE = "13940000001";

    @Test
    public void personalPageShowsAccountAndOpensItsRows() throws Exception {
        registerUser(MOBILE, "pw1234");
        MainActivity main = signIn(MOBILE, "pw1234");
        // A new account shows the default nickname and a balance of 0.0元.
        assertEquals("用户0001", text(main, R.id.mylog_name));
        assertEquals("0.0元", text(main, R.id.jine));
        // Each pair is a row id and the screen it must start. The loop clicks each row and pops
        // the next queued intent to compare class names.
        Object[][] rows = {{R.id.login_set, UserSettingAcitivy.class}, {R.id.login_balance, RecordActivity.class},
                {R.id.detailedlist, ConsumptionActivity.class}, {R.id.login_construction, ApplyForBuildChargersActivity.class},
                {R.id.login_share, ShareMyChargersActivity.class}, {R.id.login_about, AboutActivity.class}};
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        Util.configBean = null;   // signed out while the page shows
        main.findViewById(R.id.detailedlist).performClick();
        assertEquals("您尚未登录，无法使用服务", ShadowToast.getTextOfLatestToast());
        // The signed-out click must leave the started queue empty.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void settingsEditNameEmailSexAndSave() throws Exception {
        registerUser(MOBILE, "pw1234");
        MainActivity main = signIn(MOBILE, "pw1234");
        UserSettingAcitivy set = openSettings(main);
        assertEquals(MOBILE, text(set, R.id.phone));

        set.findViewById(R.id.set_name).performClick();
        ModifyNameActivity nameScreen = next(ModifyNameActivity.class);
        ((EditText) nameScreen.findViewById(R.id.modify_name)).setText("changed");
        // Leaving by the up button returns code 1001 with the old nickname, so the typed text is
        // thrown away.
        shadowOf(nameScreen).clickMenuItem(android.R.id.home);
        assertEquals(1001, shadowOf(nameScreen).getResultCode());
        assertEquals("用户0001", shadowOf(nameScreen).getResultIntent().getStringExtra("name"));
        returnTo(set, nameScreen);
        set.findViewById(R.id.set_name).performClick();
        nameScreen = next(ModifyNameActivity.class);
        ((EditText) nameScreen.findViewById(R.id.modify_name)).setText("小明");
        // Completing returns RESULT_OK, and once that result is handed back, the settings show the
        // new nickname.
        shadowOf(nameScreen).clickMenuItem(R.id.complete);
        assertEquals(Activity.RESULT_OK, shadowOf(nameScreen).getResultCode());
        returnTo(set, nameScreen);
        assertEquals("小明", text(set, R.id.logset_name));

        set.findViewById(R.id.re_email).performClick();
        EmailActivity emailScreen = next(EmailActivity.class);
        ((EditText) emailScreen.findViewById(R.id.modify_email)).setText("ming@");
        // "ming@" fails the email check: a toast appears and the screen stays open.
        shadowOf(emailScreen).clickMenuItem(R.id.set_email_complete);
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        assertFalse(emailScreen.isFinishing());
        ((EditText) emailScreen.findViewById(R.id.modify_email)).setText("ming@example.cn");
        shadowOf(emailScreen).clickMenuItem(R.id.set_email_complete);
        returnTo(set, emailScreen);
        assertEquals("ming@example.cn", text(set, R.id.email));

        ImageView sex = set.findViewById(R.id.switcha);
        sex.performClick();
        // The tap toggles the sex switch to the on image.
        assertEquals(R.mipmap.on_btn, shadowOf(sex.getDrawable()).getCreatedFromResId());

        // Saving finishes the settings, updates the main page's name and stores nickname, email
        // and sex 1 on the server.
        shadowOf(set).clickMenuItem(R.id.complete);
        await("settings saved", set::isFinishing);
        assertEquals("修改用户信息成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", text(main, R.id.mylog_name));
        JSONObject account = post("/api/app/user/signIn", "mobile", MOBILE, "password", "pw1234");
        assertEquals("小明", account.getString("nickname"));
        assertEquals("ming@example.cn", account.getString("email"));
        assertEquals(1, account.getIntValue("sex"));
    }

    @Test
    public void backWithUnsavedChangesAsksToDiscardOrSave() throws Exception {
        registerUser(MOBILE, "pw1234");
        MainActivity main = signIn(MOBILE, "pw1234");
        UserSettingAcitivy set = openSettings(main);
        back(set);
        // With nothing changed, back finishes at once with no question.
        assertTrue(set.isFinishing());   // nothing changed: no question

        set = openSettings(main);
        // Toggling sex is enough to count as an unsaved change.
        set.findViewById(R.id.switcha).performClick();
        back(set);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还有未保存的修改信息，您确定要放弃修改吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // 保存修改: the email is still unset
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请填写邮箱", ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        back(set);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 放弃修改
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(set.isFinishing());
        // Discarding leaves the server's sex at its initial 0.
        assertEquals(0, post("/api/app/user/signIn", "mobile", MOBILE, "password", "pw1234").getIntValue("sex"));
    }

    @Test
    public void avatarFromPickerAndCameraIsUploadedAndShown() throws Exception {
        registerUser(MOBILE, "pw1234");
        // Nickname and email are set on the server first, so saving later is not stopped by the
        // missing-email check the previous test meets.
        post("/api/app/user/modify", "token", post("/api/app/user/signIn", "mobile", MOBILE, "password", "pw1234")
                .getString("token"), "nickname", "小明", "email", "ming@example.cn");
        MainActivity main = signIn(MOBILE, "pw1234");
        UserSettingAcitivy set = openSettings(main);

        popupButton(set, R.id.btn_pick_photo);
        Intent picker = shadowOf(set).getNextStartedActivityForResult().intent;
        // The picker uses ACTION_OPEN_DOCUMENT, and its answer is a blue PNG that the crop must
        // then receive as its source.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File picked = image(new File(set.getCacheDir(), "picked.png"), Color.BLUE);
        shadowOf(set).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        answerCrop(set, Uri.fromFile(picked), Color.BLUE);

        popupButton(set, R.id.btn_take_photo);
        assertEquals(Manifest.permission.CAMERA, shadowOf(set).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 5 is the one the screen handles, since granting with it starts the camera
        // below.
        set.onRequestPermissionsResult(5, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("申请获取打开相机（用于拍照设置头像）权限失败，请手动授权", ShadowToast.getTextOfLatestToast());
        popupButton(set, R.id.btn_take_photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        set.onRequestPermissionsResult(5, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(set).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the EXTRA_OUTPUT uri the app supplies, so the test places a red PNG
        // at that path.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(shot.getPath()), Color.RED);
        shadowOf(set).receiveResult(camera, Activity.RESULT_OK, null);
        answerCrop(set, shot, Color.RED);
        // The avatar is shown round: the centre keeps the crop's colour and the corner is
        // transparent.
        Bitmap round = ((BitmapDrawable) ((ImageView) set.findViewById(R.id.log_set_icon)).getDrawable()).getBitmap();
        assertEquals(Color.RED, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
        // The cropped result is kept as user_photo.png in the cache directory, the file the upload
        // reads.
        File photo = new File(set.getCacheDir(), "user_photo.png");
        assertTrue(photo.exists());

        new FileOutputStream(photo).close();   // an empty upload, which the server refuses
        shadowOf(set).clickMenuItem(R.id.complete);
        // The server refuses the empty file, so a failure toast appears and settings stay open.
        awaitToast("上传头像失败");
        assertFalse(set.isFinishing());
        // Writing a valid image back lets the next save upload and finish.
        image(photo, Color.RED);
        shadowOf(set).clickMenuItem(R.id.complete);
        await("avatar uploaded", set::isFinishing);
        // The avatar id kept in configBean must match the one the server returns on sign-in.
        String imageId = Util.configBean.getAvatarUrl();
        assertEquals(imageId, post("/api/app/user/signIn", "mobile", MOBILE, "password", "pw1234").getString("avatarUrl"));
        ImageView icon = main.findViewById(R.id.individual_icon);
        // The main page's icon loads asynchronously, so the test waits until its drawable is a
        // bitmap whose centre pixel is red.
        await("avatar shown from SHOW_IMG", () -> icon.getDrawable() instanceof BitmapDrawable && Color.RED
                == ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(icon.getDrawable().getIntrinsicWidth() / 2,
                icon.getDrawable().getIntrinsicHeight() / 2));
    }

    @Test
    public void weChatUserCannotChangeAvatar() throws Exception {
        registerUser(MOBILE, "pw1234");
        UserSettingAcitivy set = openSettings(signIn(MOBILE, "pw1234"));
        // With loginType 1, tapping the avatar row gives a toast and opens no popup.
        Util.loginType = 1;
        set.findViewById(R.id.re_icon).performClick();
        assertEquals("微信登录用户暂无法修改头像", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void changePasswordChecksAndSignsInWithTheNewOne() throws Exception {
        registerUser(MOBILE, "pw1234");
        UserSettingAcitivy set = openSettings(signIn(MOBILE, "pw1234"));
        set.findViewById(R.id.setpassword).performClick();
        ModifyPwdActivity pwd = next(ModifyPwdActivity.class);
        shadowOf(pwd).clickMenuItem(android.R.id.home);
        // Leaving the password screen by up returns code 10010.
        assertEquals(10010, shadowOf(pwd).getResultCode());

        set.findViewById(R.id.setpassword).performClick();
        pwd = next(ModifyPwdActivity.class);
        fillPasswords(pwd, "pw1234", "new5678", "new5679");
        // The mismatch toast is read without waiting, so this check runs locally.
        assertEquals("两次输入的新密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        fillPasswords(pwd, "wrong1", "new5678", "new5678");
        // The wrong old password is reported by the server, hence the wait, and the old-password
        // field is then cleared.
        awaitToast("原密码错误");
        assertEquals("", text(pwd, R.id.et_old_pwd));
        fillPasswords(pwd, "pw1234", "new5678", "new5678");
        // On success the password screen finishes, and once its result is handed back the settings
        // screen finishes too.
        await("password changed", pwd::isFinishing);
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        returnTo(set, pwd);
        assertTrue(set.isFinishing());
        // Afterwards only the new password signs in.
        assertFalse(post("/api/app/user/signIn", "mobile", MOBILE, "password", "pw1234").getBooleanValue("success"));
        assertTrue(post("/api/app/user/signIn", "mobile", MOBILE, "password", "new5678").getBooleanValue("success"));
    }

    private static UserSettingAcitivy openSettings(MainActivity main) {
        main.findViewById(R.id.login_set).performClick();
        return next(UserSettingAcitivy.class);
    }

    private static void back(Activity activity) {
        // A key-down and key-up pair makes a full back press, whichever of the two the screen acts
        // on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands a finished screen's result back to the screen that started it, as Android would. */
    private static void returnTo(Activity caller, Activity finished) {
        // Checking isFinishing first makes a screen that never finished fail here instead of
        // delivering a stale result.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static void popupButton(UserSettingAcitivy set, int id) {
        set.findViewById(R.id.re_icon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The avatar row must show the popup, and tapping one of its buttons must dismiss it.
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());
    }

    /** Answers the crop the app asks for: checks its source and writes the cropped image where it asks. */
    private static void answerCrop(UserSettingAcitivy set, Uri source, int color) throws Exception {
        Intent crop = shadowOf(set).getNextStartedActivityForResult().intent;
        // Checks the crop action and its source, then writes the cropped image to the EXTRA_OUTPUT
        // path. The result carries no intent because the output is the file.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(source, crop.getData());
        image(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
        shadowOf(set).receiveResult(crop, Activity.RESULT_OK, null);
    }

    private static File image(File file, int color) throws Exception {
        // Creates missing parent directories, since the camera output path may point into one that
        // does not exist yet.
        file.getParentFile().mkdirs();
        // A 40 × 30 image filled with one colour, saved as PNG at quality 100.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void fillPasswords(ModifyPwdActivity pwd, String old, String first, String second) {
        ((EditText) pwd.findViewById(R.id.et_old_pwd)).setText(old);
        ((EditText) pwd.findViewById(R.id.et_new_pwd)).setText(first);
        ((EditText) pwd.findViewById(R.id.et_confirm_pwd)).setText(second);
        // All three fields are filled before the single submit, so each call tests one combination
        // of old, new and confirmed passwords.
        pwd.findViewById(R.id.btn_modify_pwd).performClick();
    }
}
