// Stand-in for the Pgyer crash reporting SDK (com.pgyersdk.crash.PgyCrashManager): logs what it is given.
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {
    public static void register(Context context) {
        Log.i("PgyCrashManager", "register " + context);
    }

    public static void reportCaughtException(Context context, Exception e) {
        Log.e("PgyCrashManager", "caught exception in " + context, e);
    }
}
