/*
 * Application subclass that sets up, once per process, crash reporting, the shared static IWXAPI
 * instance registered under Util.APP_ID, and a default handler for uncaught exceptions.
 */
package com.torrerex.hnem.electric.activity;

import android.app.Application;

import com.torrerex.hnem.electric.exception.SimpleUncaughtExceptionHandler;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class APP extends Application{
    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static IWXAPI api;
    @Override
    public void onCreate() {
        super.onCreate();
        //蒲公英注册
        PgyCrashManager.register(this);
        api = WXAPIFactory.createWXAPI(this, Util.APP_ID, true);
        api.registerApp(Util.APP_ID);
        // Installed last, so this handler replaces any default handler set by the calls above.
        Thread.setDefaultUncaughtExceptionHandler( new SimpleUncaughtExceptionHandler());
    }
}
