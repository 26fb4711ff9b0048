/*
 * Robolectric tests of phone sign-in, registration, password reset, WeChat sign-in with phone
 * binding, sign-out and session expiry, each driven through the app's screens against the local
 * test server. Helpers read view text, fetch the fragment in the main content area and open the
 * signed-out personal tab at one of its rows. Two tests blank Util.jpush_registerId to force the
 * path where the app asks for storage before push binding, and they answer that permission request
 * by hand. WeChat answers are simulated by setting up WXEntryActivity with the intent extras the
 * WeChat SDK reads.
 */
package com.torrerex.hnem.electric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.torrerex.hnem.electric.activity.AboutUsActivity;
import com.torrerex.hnem.electric.activity.ForgotPwdActivity;
import com.torrerex.hnem.electric.activity.LoginActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.activity.RegisteredActivity;
import com.torrerex.hnem.electric.activity.UserAgreementActivity;
import com.torrerex.hnem.electric.activity.WXActivity;
import com.torrerex.hnem.electric.fragment.LogIn;
import com.torrerex.hnem.electric.fragment.User;
import com.torrerex.hnem.electric.utils.Util;
import com.torrerex.hnem.electric.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AccountsTest extends AppTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns whatever fragment sits in the main content container; tests tell signed-out from
     * signed-in by whether it is LogIn or User.
     */
    private static Object page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Opens the personal tab of a fresh app and taps one of LogIn's rows. */
    private static MainActivity personalTab(int row) {
        MainActivity main = launch().get();
        main.findViewById(R.id.tab_user).performClick();
        // Idles the main looper so the LogIn fragment and its rows exist before the row is looked
        // up by id.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(row).performClick();
        return main;
    }

    private static String loadedUrl(Activity a, int id) {
        // Reads the last URL the shadow WebView was asked to load, with no real page fetched.
        return shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void signInShowsNicknameAndBalance() throws Exception {
        registerUser("13910000001", "secret1");
        MainActivity main = signIn("13910000001", "secret1");
        // A new account gets a nickname built from the last four digits of its number, here 0001,
        // and a zero balance; phone sign-in leaves loginType at 0, while WeChat sign-in gives 1.
        assertEquals("用户0001", text(main, R.id.mylog_name));
        assertEquals("0.0元", text(main, R.id.jine));
        assertEquals(0, Util.loginType);
    }

    @Test
    public void signInWithoutPushIdAsksForStorageThenBinds() throws Exception {
        registerUser("13910000010", "secret1");
        MainActivity main = personalTab(R.id.personal_landing);
        LoginActivity login = next(LoginActivity.class);
        Util.jpush_registerId = "";   // push not initialised yet
        type(login, R.id.landing_phone, "13910000010");
        type(login, R.id.landing_password, "secret1");
        login.findViewById(R.id.landing_d).performClick();
        // With no push id, sign-in first requests a permission; the test polls for that request
        // rather than expecting it at once.
        await("storage asked", () -> shadowOf(login).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(login).getLastRequestedPermission();
        // Grants storage both in the shadow application and through the callback, after which
        // sign-in completes and a push id has been filled in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await("signed in", () -> login.isFinishing() && page(main) instanceof User);
        assertFalse(Util.jpush_registerId.isEmpty());
    }

    @Test
    public void signInErrors() throws Exception {
        registerUser("13910000002", "secret1");
        personalTab(R.id.personal_landing);
        LoginActivity login = next(LoginActivity.class);
        // Errors come in order: an empty account, an unknown number, then a wrong password for a
        // registered number.
        login.findViewById(R.id.landing_d).performClick();
        awaitToast("账号不能为空");
        type(login, R.id.landing_phone, "13910000009");
        type(login, R.id.landing_password, "secret1");
        login.findViewById(R.id.landing_d).performClick();
        awaitToast("手机账号未注册");
        type(login, R.id.landing_phone, "13910000002");
        type(login, R.id.landing_password, "wrong1");
        login.findViewById(R.id.landing_d).performClick();
        awaitToast("密码错误");
        // No error closes the login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void registrationSignsIn() {
        MainActivity main = personalTab(R.id.personal_registered);
        RegisteredActivity reg = next(RegisteredActivity.class);
        type(reg, R.id.registered_phone, "13910000003");
        // Requesting a code starts a countdown on the button: right after the code arrives, its
        // text must be a two-digit number from 50 to 59.
        reg.findViewById(R.id.code).performClick();
        awaitToast("获取短信验证码成功");
        assertTrue(text(reg, R.id.code).matches("5\\d"));
        // server.smsCode returns the code the server issued for that number, so the test types the
        // real code.
        type(reg, R.id.verification, server.smsCode("13910000003"));
        type(reg, R.id.registered_password, "secret1");
        Util.jpush_registerId = "";   // push not initialised, and the storage it needs is refused
        reg.findViewById(R.id.registered_zc).performClick();
        await("storage asked", () -> shadowOf(reg).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest ask = shadowOf(reg).getLastRequestedPermission();
        // Refusing storage does not block registration: the account is still created and signed
        // in.
        reg.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        await("registered and signed in", () -> reg.isFinishing() && page(main) instanceof User);
        assertEquals("用户0003", text(main, R.id.mylog_name));
        assertEquals(0, Util.loginType);
    }

    @Test
    public void registrationFromLoginMenuErrorsAndAgreement() throws Exception {
        registerUser("13910000004", "secret1");
        personalTab(R.id.personal_landing);
        LoginActivity login = next(LoginActivity.class);
        // The register entry is also in the options menu of the login screen.
        shadowOf(login).clickMenuItem(R.id.registered);
        RegisteredActivity reg = next(RegisteredActivity.class);
        type(reg, R.id.registered_phone, "13910000004");
        type(reg, R.id.verification, "123456");
        // 12345 has five characters, below the allowed six to fifteen.
        type(reg, R.id.registered_password, "12345");
        reg.findViewById(R.id.registered_zc).performClick();
        awaitToast("密码不能小于6，不能大于15位");
        type(reg, R.id.registered_password, "secret1");
        reg.findViewById(R.id.registered_zc).performClick();
        // With a valid password the already-registered number is refused, and the screen stays
        // open.
        awaitToast("该手机号码已经注册过，请重新输入");
        assertFalse(reg.isFinishing());

        reg.findViewById(R.id.tx_user_agreement).performClick();
        UserAgreementActivity agreement = next(UserAgreementActivity.class);
        // The agreement screen's WebView loads the agreement path on the configured server base
        // URL.
        assertEquals(server.getUrl() + "/api/app/user/hnem/agreement", loadedUrl(agreement, R.id.tx_agreement_content));
    }

    @Test
    public void passwordResetThenSignInWithNewPassword() throws Exception {
        registerUser("13910000005", "secret1");
        MainActivity main = personalTab(R.id.personal_landing);
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.tx_forgot_pwd).performClick();
        ForgotPwdActivity forgot = next(ForgotPwdActivity.class);
        type(forgot, R.id.et_phone_num, "13910000005");
        forgot.findViewById(R.id.code).performClick();
        awaitToast("获取短信验证码成功");
        type(forgot, R.id.verification, server.smsCode("13910000005"));
        type(forgot, R.id.et_pwd, "newpass1");
        type(forgot, R.id.et_repeat_pwd, "newpass2");
        forgot.findViewById(R.id.btn_submit).performClick();
        // Mismatched new passwords are refused and both fields are cleared, which the empty
        // concatenation checks.
        awaitToast("两次输入的新密码不一致，请重新输入");
        assertEquals("", text(forgot, R.id.et_pwd) + text(forgot, R.id.et_repeat_pwd));
        type(forgot, R.id.et_pwd, "newpass1");
        type(forgot, R.id.et_repeat_pwd, "newpass1");
        forgot.findViewById(R.id.btn_submit).performClick();
        // A successful reset only closes its screen; the login screen underneath is reused with
        // the new password.
        await("reset", forgot::isFinishing);

        type(login, R.id.landing_phone, "13910000005");
        type(login, R.id.landing_password, "newpass1");
        login.findViewById(R.id.landing_d).performClick();
        await("signed in", () -> login.isFinishing() && page(main) instanceof User);
    }

    /** WeChat answers the sign-in request as the WeChat app would: an intent to WXEntryActivity. */
    private static void wechatConfirms(String openid, String nickname) {
        // Requires that the login tap sent a WeChat authorization request before the answer is
        // built.
        assertTrue(WXApiImpl.lastRequest instanceof SendAuth.Req);
        // Command type 1 marks an auth response and error code 0 a success; the token is a code
        // the server ties to this openid and nickname.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", server.issueWxCode(openid, nickname));
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void wechatSignInBindsPhoneThenSignsInAtOnce() {
        MainActivity main = personalTab(R.id.personal_landing);
        LoginActivity login = next(LoginActivity.class);
        // Cleared so that the check in wechatConfirms only sees the request from this tap.
        WXApiImpl.lastRequest = null;
        login.findViewById(R.id.weinxindl).performClick();
        wechatConfirms("wx_1391", "微信小王");
        // The new WeChat identity has no phone bound yet, so the app is expected to start the bind
        // screen.
        await("bind screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        WXActivity bind = next(WXActivity.class);
        type(bind, R.id.registered_phone, "13910000006");
        bind.findViewById(R.id.code).performClick();
        awaitToast("获取短信验证码成功");
        bind.findViewById(R.id.code).performClick();   // while the countdown runs: no second SMS
        // The second tap must leave no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(bind, R.id.verification, server.smsCode("13910000006"));
        bind.findViewById(R.id.registered_zc).performClick();
        await("bound", bind::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // The bind screen's OK result is handed to the login screen by hand, as Android would
        // return it.
        shadowOf(login).receiveResult(bind.getIntent(), Activity.RESULT_OK, null);
        await("signed in", () -> login.isFinishing() && page(main) instanceof User);
        // loginType 1 marks the WeChat sign-in, and the nickname comes from the WeChat identity.
        assertEquals(1, Util.loginType);
        assertEquals("微信小王", text(main, R.id.mylog_name));

        // signed out, the bound identity signs in again at once, without the bind screen
        main.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.personal_landing).performClick();
        LoginActivity again = next(LoginActivity.class);
        again.findViewById(R.id.weinxindl).performClick();
        await("signed in again", () -> again.isFinishing() && page(main) instanceof User);
        // No further activity was started, in particular no bind screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("微信小王", text(main, R.id.mylog_name));
    }

    @Test
    public void cancelledWechatSignInLeavesPhoneSignIn() throws Exception {
        registerUser("13910000008", "secret1");
        MainActivity main = personalTab(R.id.personal_landing);
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.weinxindl).performClick();
        // Error code -2 is the SDK's user-cancel code.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", -2)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancel leaves no dialog showing, and phone sign-in still works on the same screen.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        type(login, R.id.landing_phone, "13910000008");
        type(login, R.id.landing_password, "secret1");
        login.findViewById(R.id.landing_d).performClick();
        await("signed in", () -> login.isFinishing() && page(main) instanceof User);
    }

    @Test
    public void signOutShowsLogIn() throws Exception {
        registerUser("13910000007", "secret1");
        MainActivity main = signIn("13910000007", "secret1");
        main.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(main) instanceof LogIn);
        // Sign-out sets the stored token to an empty string.
        assertEquals("", Util.getStringValueFromSharedPreferences(main, "token"));
    }

    @Test
    public void expiredSessionOpensLogin() {
        // A token the server does not accept is stored before launch, so the app starts as if a
        // session existed.
        Util.saveStringValueToSharedPreferences(RuntimeEnvironment.getApplication(), "token", "expired");
        MainActivity main = launch().get();
        // Tapping btn_sn sends a request with that token; its failure shows the re-login toast and
        // opens the login screen.
        main.findViewById(R.id.btn_sn).performClick();
        awaitToast("获取当前用户登录信息失败，请重新登陆");
        next(LoginActivity.class);
    }

    @Test
    public void aboutUsLoadsServerPage() {
        // The log_set row on the signed-out tab opens About Us, whose WebView loads the server's
        // aboutUs page.
        personalTab(R.id.log_set);
        AboutUsActivity about = next(AboutUsActivity.class);
        assertEquals(server.getUrl() + "/api/app/user/hnem/aboutUs", loadedUrl(about, R.id.tx_content));
    }
}
