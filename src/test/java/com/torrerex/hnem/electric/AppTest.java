package com.torrerex.hnem.electric;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.activity.LoginActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.fragment.User;
import com.torrerex.hnem.electric.utils.Util;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Base of the jobs' tests: one stand-in server on a free local port, with the app's URL settings
 * pointed at it before the app's classes load, and the app started from its launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final StandInServer server = StandInServer.start(0);

    static {
        System.setProperty("hnem.api.url", server.getUrl());
        System.setProperty("hnem.wx.url", server.getUrl());
    }

    /** Each test starts from a fresh server and an app that nobody has signed in to. */
    @Before
    public void freshStart() {
        server.reset();
        Util.configBean = null;
        Util.synchronizationBean = null;
        Util.token = null;
        Util.spAccessToken = "";
        Util.unionId = null;
        Util.loginType = -1;
    }

    /** Starts the app as the launcher does. */
    protected static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, while the app's worker threads talk to the server. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for a toast with the given text. */
    protected static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the activity the app asked for last, as Android would, and checks its class. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the pull-down gesture on the list ends in: the refresh layout's listener. */
    protected static void refresh(Activity page) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(page.findViewById(R.id.mSwipeRefresh))).onRefresh();
    }

    /** Posts a form to the stand-in server as the app would, with an access token. */
    protected static JSONObject post(String path, String... namesAndValues) throws Exception {
        String token = JSON.parseObject(send("/api/app/accessToken", null, "apiKey", "YOUR_API_KEY")).getString("accessToken");
        return JSON.parseObject(send(path, "Basic " + token, namesAndValues));
    }

    private static String send(String path, String authorization, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        conn.setDoOutput(true);
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An account on the server, made through its sign-up API. */
    protected static void registerUser(String mobile, String password) throws Exception {
        post("/api/app/user/verifyCode", "mobile", mobile);
        JSONObject reply = post("/api/app/user/signUp", "mobile", mobile, "password", password,
                "verifyCode", server.smsCode(mobile));
        if (!reply.getBooleanValue("success")) {
            fail("sign-up failed: " + reply);
        }
    }

    /** Starts the app and signs in through its own screens; returns once the personal tab shows User. */
    protected static MainActivity signIn(String mobile, String password) {
        MainActivity main = launch().get();
        main.findViewById(R.id.tab_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.personal_landing).performClick();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.landing_phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.landing_password)).setText(password);
        login.findViewById(R.id.landing_d).performClick();
        await("signed in", () -> login.isFinishing()
                && main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof User);
        return main;
    }
}
