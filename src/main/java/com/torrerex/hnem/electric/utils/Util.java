/*
 * Holds app-wide mutable static state that any class reads and writes: the signed-in user, the
 * current order, tokens, location and the last HTTP status. It also provides validators, date and
 * distance helpers, WeChat sharing and a network watchdog timer. SharedPreferences access goes to
 * one private file, and URL holds the server endpoint templates, which are filled with
 * String.format before use.
 */
package com.torrerex.hnem.electric.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.torrerex.hnem.electric.activity.APP;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.bean.PackageInfoBean;
import com.torrerex.hnem.electric.bean.SynchronizationBean;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared state, constants, addresses and small helpers used across the app.
 */
public class Util {

    /** 微信开放平台 AppID 与 AppSecret（占位，发布时填写） */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String App_Secret = "YOUR_WX_APP_SECRET";
    /** 收到推送或取消预约后，等待这么多毫秒再同步订单状态 */
    public static final long COUNTDOWN = 3000;
    /** 新版本安装包的下载目录 */
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "TorreRex" + File.separator + "download";

    private static final String PREFERENCES_NAME = "hnem_config";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static ConfigBean configBean;    // 当前登录用户
    public static SynchronizationBean synchronizationBean;  // 当前订单
    public static String token;
    public static String spAccessToken = "";    // 接口访问令牌，"Basic ..."
    public static String jpush_registerId = "";
    public static String unionId;
    public static String phoneNum;
    public static String password;
    public static int loginType = -1;   // 0 手机号登录, 1 微信登录, -1 未登录
    public static int frgmentIndex;     // 1 个人页
    public static int sharindex;        // 1 微信分享, 2 微信登录
    public static HashMap<String, String> WXLOGINS;
    public static String wxHeadImg;
    public static String wxName;
    public static double currentlatitude;
    public static double currentlongitude;
    public static boolean orderListShowed;
    public static int HTTP_STATUS_CODE;  // 最近一次请求的 HTTP 状态码

    /**
     * Shared by every caller of isFastClick, so a tap on one control counts against the next tap
     * on any other.
     */
    private static long lastClickTime;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 中国大陆手机号：1 开头的 11 位数字 */
    public static boolean isMobileNO(String mobile) {
        // The second digit must be 3 to 9, so a number beginning with 12 fails; null gives false.
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    /** 电桩 SN：6 到 20 位大写字母或数字 */
    public static boolean isSnNo(String sn) {
        // Lowercase letters fail, so input such as "ab1234" is rejected unless upper-cased first.
        return sn != null && sn.matches("^[A-Z0-9]{6,20}$");
    }

    /** 两点间的球面距离，单位米（取整） */
    public static double gps2m(double latA, double lngA, double latB, double lngB) {
        // Haversine formula on a sphere of radius 6378137 m: h is the haversine of the central
        // angle and the distance is 2R·asin(√h). One degree of latitude gives 2 × 6378137 ×
        // 0.0087266 ≈ 111319 m.
        double radLatA = Math.toRadians(latA);
        double radLatB = Math.toRadians(latB);
        double a = Math.sin((radLatB - radLatA) / 2);
        double b = Math.sin(Math.toRadians(lngB - lngA) / 2);
        double h = a * a + Math.cos(radLatA) * Math.cos(radLatB) * b * b;
        // Math.round yields a whole number, which widens back to double.
        return Math.round(2 * 6378137.0 * Math.asin(Math.sqrt(h)));
    }

    /** 从 now 到 end 剩余的时、分、秒；已过或无法解析时为 0 */
    public static long[] getDistanceTime(String now, String end) {
        long diff = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
            // Gives the difference in whole seconds, clamped to 0 when end has already passed; if
            // either string fails to parse, diff stays 0.
            diff = Math.max(0, (format.parse(end).getTime() - format.parse(now).getTime()) / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Splits the seconds into hours, minutes and seconds: 3725 gives {1, 2, 5}.
        return new long[]{diff / 3600, diff % 3600 / 60, diff % 60};
    }

    public static String initType(String typeCode) {
        String content = "";
        // Codes not listed return the empty string.
        switch (typeCode) {
            case "1": content = "标准 AC 单相智能充电桩"; break;
            case "2": content = "标准 AC 三相智能充电桩"; break;
            case "3": content = "标准 DC 智能充电桩"; break;
            case "11": content = "高级 AC 单相智能充电桩(有锁)"; break;
            case "12": content = "高级 AC 三相智能充电桩(有锁)"; break;
            case "13": content = "高级 DC 智能充电桩(有锁)"; break;
            default:
                break;
        }
        return content;
    }

    public static PackageInfoBean getPackageInfo(Context context) {
        PackageInfoBean bean = new PackageInfoBean();
        bean.setPackageName(context.getPackageName());
        try {
            // If the lookup fails, the bean keeps its default version code, although the package
            // name is already set.
            bean.setVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bean;
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An empty string signals that the version name could not be read.
            return "";
        }
    }

    /** 每 period 毫秒检查一次网络，网络断开时向 handler 发送一次 what 并停止 */
    public static Timer createRecycleTimer(final Context context, final Handler handler, final int what, long period) {
        // A daemon timer does not keep the process alive; the first check runs after one period,
        // not at once.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isNetworkAvailable(context)) {
                    // The download pages' handlers read every message's obj as JSON.
                    handler.obtainMessage(what, "{}").sendToTarget();
                    // Cancelling inside run stops further checks, so at most one message is sent;
                    // the caller can cancel the returned Timer earlier.
                    timer.cancel();
                }
            }
        }, period, period);
        return timer;
    }

    /** 建好下载目录，并删除同名的旧文件 */
    public static void checkDownloadDir(String fileName) {
        File dir = new File(DOWNLOAD_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Removing an old file with the same name lets a new download start from an empty file.
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /** 微信令牌是否仍在有效期内（expires 为秒） */
    public static boolean checkWxTokenState(long expires) {
        // expires is in epoch seconds; the token counts as valid until that second has passed.
        return expires > System.currentTimeMillis() / 1000;
    }

    /** 一秒内的重复点击 */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // The first call compares with 0 and is not fast. lastClickTime is updated even on a fast
        // click, so taps 900 ms apart keep returning true.
        boolean fast = time - lastClickTime < 1000;
        lastClickTime = time;
        return fast;
    }

    public static boolean isForeground(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is read, and its top activity's fully qualified class name must equal
        // className exactly.
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }

    public static String getDateTime() {
        // Uses the same pattern that getDistanceTime parses, so the result can be fed back into
        // it.
        return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date());
    }

    /** 分享到微信：flag 0 好友会话，1 朋友圈 */
    public static void share2weixin(Context context, int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = URL.API_URL_PREFIX + "/api/app/user/hnem/aboutUs";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "充电";
        // Falls back to a generic description when there is no current order or it has no station
        // name.
        msg.description = synchronizationBean != null && synchronizationBean.getStationName() != null
                ? "我在" + synchronizationBean.getStationName() + "预约了充电桩" : "电动汽车充电桩预约与充电";
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction string gives each request its own id.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        // Marks the pending WeChat request as a share (1), as opposed to a login (2).
        sharindex = 1;
        APP.api.sendReq(req);
    }

    /** 保存登录信息：手机号、密码、微信 unionId、令牌（"token"）与登录方式 */
    public static void saveLoginInfo(Context context) {
        // apply writes in the background. The values are the current static fields, so they must
        // be set before this call.
        getPreferences(context).edit()
                .putString("phoneNum", phoneNum)
                .putString("password", password)
                .putString("unionId", unionId)
                .putString("token", token)
                .putInt("loginType", loginType)
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveStringValueToSharedPreferences(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /** 没有保存过时返回 null */
    public static String getStringValueFromSharedPreferences(Context context, String key) {
        // A missing key gives null here, whereas getLongValueFromSharedPreferences gives 0.
        return getPreferences(context).getString(key, null);
    }

    public static void saveBooleanValueToSharedPreferences(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void saveLongValueToSharedPrefrences(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLongValueFromSharedPreferences(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    /**
     * Server addresses. The two bases are settings (system properties "hnem.api.url" and
     * "hnem.wx.url"); every run and test points them at the stand-in server on this machine.
     */
    public static class URL {
        /**
         * Both bases are read once, when URL is first loaded, so the system properties must be set
         * before any endpoint constant is used; WX_API_PREFIX falls back to API_URL_PREFIX when
         * its property is unset.
         */
        public static final String API_URL_PREFIX = System.getProperty("hnem.api.url", "http://localhost:8088");
        public static final String WX_API_PREFIX = System.getProperty("hnem.wx.url", API_URL_PREFIX);

        private static final String USER = API_URL_PREFIX + "/api/app/user";
        private static final String ORDER = API_URL_PREFIX + "/api/app/order";

        public static final String API_ACCESSTOKEN = API_URL_PREFIX + "/api/app/accessToken";
        public static final String VERIFYCODE = USER + "/verifyCode";
        public static final String SIGNUP = USER + "/signUp";
        public static final String SIGNIN = USER + "/signIn";
        public static final String RESETTING_PWD = USER + "/resetPwd";
        public static final String BINDING = USER + "/bindPush";
        public static final String WX_OAUTH = USER + "/wxOauth";
        public static final String WX_SIGNUP = USER + "/wxSignUp";
        /**
         * Templates with %s are filled by String.format, here with the login token.
         */
        public static final String GET_USER_INFO = USER + "/info?token=%s";
        public static final String MODIFY_USER_INFO = USER + "/modify?token=%s";
        public static final String MODIFY_PWD = USER + "/modifyPwd?token=%s";
        public static final String AVATAR = USER + "/avatar?token=%s";
        public static final String SHOW_IMG = API_URL_PREFIX + "/api/app/image?id=%s";
        public static final String USERS_SYNC = USER + "/sync?token=%s";
        public static final String EXPENSES = USER + "/expenses";
        public static final String ADVICE = USER + "/advice";
        public static final String COMMIT_APPLICATION_FORM = USER + "/application";

        public static final String GET_STATIONS_LIST = API_URL_PREFIX + "/api/app/stations";
        public static final String COLLECT_FAVORITE = USER + "/favorite/add?token=%s";
        public static final String LIST_FAVORITE = USER + "/favorite/list?token=%s";
        public static final String CANCEL_FAVORITE = USER + "/favorite/cancel?token=%s";

        public static final String CHARGERS_APPOINT = ORDER + "/appoint?token=%s";
        public static final String CHARGERS_APPOINT_CANCEL = ORDER + "/cancel?token=%s";
        public static final String START = ORDER + "/start?token=%s";
        public static final String STOP = ORDER + "/stop?token=%s";
        public static final String PARK = ORDER + "/park";
        public static final String CSON = ORDER + "/chargeBySn?token=%s&sn=%s";
        public static final String BOOK_BY_QRCODE_URL = ORDER + "/chargeByQrcode?token=%s&code=%s";
        /** Content of the charging piles' own QR codes: the SN and plug number follow the last slash. */
        public static final String NORMAL_CLAIM_QRCODE_URL_PREFIX = API_URL_PREFIX + "/qr/";
        public static final String WX_PAY = ORDER + "/wxPay";

        public static final String GET_LATEST_INFO = API_URL_PREFIX + "/api/app/version/latest";
        /**
         * %d needs an integer version code, not a string.
         */
        public static final String DOWNLOAD_FILE = API_URL_PREFIX + "/api/app/version/file?versionCode=%d";

        /**
         * The placeholders take, in order, the app id, the secret and the authorization code.
         */
        public static final String WX_OAUTH_ACCESS_TOKEN = WX_API_PREFIX
                + "/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
        public static final String WX_REFRESH_TOKEN = WX_API_PREFIX
                + "/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s";
        public static final String WX_GET_USER_INFO = WX_API_PREFIX + "/sns/userinfo?access_token=%s&openid=%s";
    }
}
