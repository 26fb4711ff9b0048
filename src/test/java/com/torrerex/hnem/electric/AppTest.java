package com.torrerex.hnem.electric;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torrerex.hnem.electric.activity.MainActivity;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
}
