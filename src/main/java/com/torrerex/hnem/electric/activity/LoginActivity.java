/*
 * Runs two login paths, phone/password and WeChat OAuth, through one main-thread Handler that
 * switches on the message codes 10001 to 10009. Each network step sends its response string back
 * to the handler. The matching case parses it with fastjson and starts the next step, writing
 * results into static fields of Util and into shared preferences. Both paths end by fetching user
 * info and then binding a JPush registration id, which first asks for the write-storage permission
 * when no id is known. Any exception inside the handler closes the progress dialog and reports the
 * response body to the crash manager.
 */
package com.torrerex.hnem.electric.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnWeiXinCode so that getWeiXinCode receives the WeChat authorization result. onClick
 * handles the login button, the WeChat row and the forgot-password link.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, Common.OnWeiXinCode {
    ProgressDialog dialog;
    Button landing;
    EditText phone;
    EditText password;
    RelativeLayout weiXin;
    TextView tx_forgot_pwd;
    /**
     * Holds the WeChat profile fields filled in HANDLE_ACTION_WX_GET_USER_INFO. It stays null
     * until that response arrives, and weixinLogin falls back to Util.unionId when it is null or
     * has an empty unionid.
     */
    HashMap<String, String> wxLoginInfo;

    private static final String TAG = "LoginActivity";
    /**
     * Each network call is tagged with one of these codes, so its response lands in the matching
     * case of the handler switch. The values only need to differ from each other.
     */
    private static final int HANDLE_ACTION_LOGINSP = 10001;
    private static final int HANDLE_ACTION_GET_SPACCESSTOKEN = 10002;
    private static final int HANDLE_ACTION_BIND_JPUSHDATA = 10003;
    private static final int HANDLE_ACTION_GET_USERINFO = 10004;
    private static final int HANDLE_ACTION_WX_LOGIN = 10005;
    private static final int HANDLE_ACTION_OBTAIN_ACCESSTOKEN = 10006;
    private static final int HANDLE_ACTION_WX_API_OAUTH2 = 10007;
    private static final int HANDLE_ACTION_WX_GET_USER_INFO = 10008;
    private static final int HANDLE_ACTION_WX_REFRESH_TOKEN = 10009;

    /**
     * Must equal the 1 written into LoginActivity$$PermissionProxy, which maps this code back to
     * requestWriteStorageSuccess and requestWriteStorageFailed.
     */
    private static final int MY_WRITE_STORAGE_REQUEST_CODE = 1;
    /**
     * Used to launch WXActivity when the server rejects a WeChat login. onActivityResult retries
     * weixinLogin only for this code together with RESULT_OK.
     */
    private static final int WX_LOGIN_REQUEST_CODE = 2001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登陆");
        // Registers this activity with Common as the receiver of WeChat authorization codes, which
        // arrive in getWeiXinCode.
        Common.setWeiXinCode(this);
        initView();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. The worker threads below send their responses here, so each case runs where
     * views and dialogs may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String openid = "";
                // Every response is parsed as JSON and its success flag read up front, even in
                // cases that parse msg.obj again. A body that is not JSON throws here and goes to
                // the outer catch.
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                boolean success = jsonObject.getBooleanValue("success");
                switch (msg.what) {
                    case HANDLE_ACTION_LOGINSP:
                        // On success the whole body is also mapped into ConfigBean, and the typed
                        // phone and password are stored in Util. They are persisted by
                        // saveLoginInfo with loginType 0, and then user info is fetched with the
                        // returned token.
                        if (success) {
                            Util.configBean = JSONObject.parseObject(msg.obj.toString(), ConfigBean.class);
                            Util.phoneNum = phone.getText().toString();
                            Util.password = password.getText().toString();
                            Util.token = jsonObject.getString("token");
                            // Clears unionId, the fallback that weixinLogin reads, so a phone
                            // login leaves no WeChat id behind.
                            Util.unionId = "";
                            Util.loginType = 0;
                            Util.saveLoginInfo(mContext);
                            getUserInfoForWx(jsonObject.getString("token"));
                        } else {
                            // Error code 1400 shows an unregistered-account toast and 1411 a
                            // wrong-password toast. Any other code shows a generic server-error
                            // toast with the code appended. Every branch closes the dialog because
                            // the flow stops here.
                            if (jsonObject.getIntValue("errorCode") == 1400) {
                                dismissDialog();
                                ToastShow("手机账号未注册");
                            } else if (jsonObject.getIntValue("errorCode") == 1411) {
                                dismissDialog();
                                ToastShow("密码错误");
                            } else {
                                dismissDialog();
                                ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + jsonObject.getIntValue
                                    ("errorCode"));
                            }
                        }
                        break;
                    case HANDLE_ACTION_GET_SPACCESSTOKEN:
                        // Status 1 resumes the phone login through checkDataAndLogin, which posts
                        // the credentials once Util.spAccessToken is non-empty. Any other status
                        // only closes the dialog.
                        int status = ObtainSpTokenStatus(msg.obj.toString());
                        if (status == 1) {
                            checkDataAndLogin();
                        } else {
                            dismissDialog();
                        }
                        break;
                    case HANDLE_ACTION_BIND_JPUSHDATA:
                        // A failed bind is only logged. The user is already logged in at this
                        // point, so the dialog closes and the activity finishes either way.
                        if (!success) {
                            Log.e(TAG, "handleMessage: bind jpush registerId failed");
                        }
                        dismissDialog();
                        finish();
                        break;
                    case HANDLE_ACTION_GET_USERINFO:
                        // Fills the ConfigBean set at an earlier step: HANDLE_ACTION_LOGINSP on
                        // the phone path, or HANDLE_ACTION_WX_GET_USER_INFO on the WeChat path.
                        // Balance is read with getIntValue, so a missing field is stored as "0".
                        Util.configBean.setBalance(String.valueOf(jsonObject.getIntValue("balance")));
                        Util.configBean.setMobile(jsonObject.getString("mobile"));
                        Util.configBean.setEmail(jsonObject.getString("email"));
                        Util.configBean.setAvatarUrl(jsonObject.getString("avatarUrl"));
                        // Util.wxHeadImg is set in this file only by
                        // HANDLE_ACTION_WX_GET_USER_INFO, so after a phone login it keeps whatever
                        // value it already had.
                        Util.configBean.setWeChatHeadImgUrl(Util.wxHeadImg);
                        Util.frgmentIndex = 1;
                        Common.setOrder(2);
                        // From here the flow ends either in the bind response or in the permission
                        // callbacks, and each of them finishes the activity.
                        bindJPushUserID();
                        break;
                    case HANDLE_ACTION_WX_LOGIN:
                        Log.i(TAG, "handleMessage: success = " + success);
                        dismissDialog();
                        // On success the token is stored in Util, in the ConfigBean and in shared
                        // preferences under "token", and then user info is fetched. loginType 1 is
                        // set here, against 0 on the phone path, before saveLoginInfo.
                        if (success) {
                            Util.token = jsonObject.getString("token");
                            Util.configBean.setToken(jsonObject.getString("token"));
                            Util.saveStringValueToSharedPreferences(mContext, "token", jsonObject.getString
                                ("token"));
                            getUserInfoForWx(jsonObject.getString("token"));
                            Util.loginType = 1;
                            Util.saveLoginInfo(mContext);
                        } else {
                            // A rejected unionid opens WXActivity for a result. Returning with
                            // RESULT_OK retries weixinLogin through onActivityResult.
                            startActivityForResult(new Intent(LoginActivity.this, WXActivity.class),
                                WX_LOGIN_REQUEST_CODE);
                        }
                        break;
                    case HANDLE_ACTION_OBTAIN_ACCESSTOKEN:
                        status = ObtainSpTokenStatus(msg.obj.toString());
                        if (status == 1) {
                            weixinLogin();
                        } else {
                            dismissDialog();
                        }
                        break;
                    case HANDLE_ACTION_WX_API_OAUTH2:
                        // The OAuth body is parsed only when Util.HTTP_STATUS_CODE is 200. Any
                        // other status ends the flow with an authorization-failed toast.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            try {
                                JSONObject oauthJsonObject = JSON.parseObject(msg.obj.toString());
                                String access_token = oauthJsonObject.getString("access_token");
                                String refresh_token = oauthJsonObject.getString("refresh_token");
                                // Expiries are stored as epoch seconds. For the access token,
                                // expires_in minus 600 is added to the current time: with
                                // expires_in 7200 at now = 1000000, the stored value is 1006600,
                                // so the token counts as expired 600 seconds early. The refresh
                                // token always gets a fixed 2505600 seconds from now.
                                long accessTokenExpires = System.currentTimeMillis() / 1000 + Long
                                    .parseLong(oauthJsonObject.getString
                                        ("expires_in")) - 600;
                                long refreshTokenExpires = System.currentTimeMillis() / 1000 + 2505600;
                                Util.saveStringValueToSharedPreferences(LoginActivity.this, "wxAccessToken",
                                    access_token);
                                Util.saveStringValueToSharedPreferences(LoginActivity.this, "wxRefreshToken",
                                    refresh_token);
                                Util.saveLongValueToSharedPrefrences(LoginActivity.this,
                                    "wxAccessTokenExpires",
                                    accessTokenExpires);
                                Util.saveLongValueToSharedPrefrences(LoginActivity.this,
                                    "wxRefreshTokenExpires", refreshTokenExpires);
                                Log.i(TAG, "onClick: wxAccessTokenExpires -> " + accessTokenExpires
                                    + ",wxRefreshTokenExpires -> " + refreshTokenExpires);
                                // The access token and openid fill WX_GET_USER_INFO in that order,
                                // and the profile response comes back as
                                // HANDLE_ACTION_WX_GET_USER_INFO.
                                openid = oauthJsonObject.getString("openid");
                                String expires = oauthJsonObject.getString("expires_in");
                                Log.i(TAG, "weixin api:oauth2, openid -> " + openid + ", expires ->" + expires);
                                String getUserInfoUrl = String.format(Util.URL.WX_GET_USER_INFO, access_token,
                                    openid);
                                Get(getUserInfoUrl, handler, HANDLE_ACTION_WX_GET_USER_INFO);
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                dismissDialog();
                            }
                        } else {
                            dismissDialog();
                            ToastShow("获取微信登陆授权失败");
                        }
                        break;
                    case HANDLE_ACTION_WX_GET_USER_INFO:
                        Log.i(TAG, "weixin api:userinfo, return : " + msg.obj.toString());
                        // The profile is copied into Util fields, into a new ConfigBean that
                        // replaces Util.configBean, and into wxLoginInfo, which is where
                        // weixinLogin reads the unionid from.
                        JSONObject userInfo = JSON.parseObject(msg.obj.toString());
                        String nickname = userInfo.getString("nickname");
                        String sex = userInfo.getString("sex");
                        String language = userInfo.getString("language");
                        String city = userInfo.getString("city");
                        String province = userInfo.getString("province");
                        String country = userInfo.getString("country");
                        String headimgurl = userInfo.getString("headimgurl");
                        String unionid = userInfo.getString("unionid");
                        Util.unionId = unionid;
                        Util.wxHeadImg = headimgurl;
                        Util.wxName = nickname;
                        ConfigBean config = new ConfigBean();
                        config.setAvatarUrl(userInfo.getString("headimgurl"));
                        config.setNickname(userInfo.getString("nickname"));
                        // In wxLoginInfo sex is kept as the raw string, but here it is read as an
                        // int, and getIntValue gives 0 when the field is absent.
                        config.setSex(userInfo.getIntValue("sex"));

                        wxLoginInfo = new HashMap<String, String>();
                        wxLoginInfo.put("openid", userInfo.getString("openid"));
                        wxLoginInfo.put("nickname", nickname);
                        wxLoginInfo.put("sex", sex);
                        wxLoginInfo.put("language", language);
                        wxLoginInfo.put("city", city);
                        wxLoginInfo.put("province", province);
                        wxLoginInfo.put("country", country);
                        wxLoginInfo.put("headimgurl", headimgurl);
                        wxLoginInfo.put("unionid", unionid);

                        Util.WXLOGINS = wxLoginInfo;
                        Util.configBean = config;
                        // When a stored access token exists, the unionid login starts at once.
                        // Otherwise the token is fetched first, and
                        // HANDLE_ACTION_OBTAIN_ACCESSTOKEN calls weixinLogin when the status is 1.
                        if (!Util.spAccessToken.equals("")) {
                            weixinLogin();
                        } else {
                            ObtainSpAccessToken(handler, HANDLE_ACTION_OBTAIN_ACCESSTOKEN);
                        }
                        break;
                    case HANDLE_ACTION_WX_REFRESH_TOKEN:
                        // Only the access-token expiry is recomputed here, as expires_in minus
                        // 600. wxRefreshTokenExpires keeps its stored value and is only logged.
                        // The profile is then fetched exactly as after a fresh OAuth exchange.
                        JSONObject tokenInfo = JSON.parseObject(msg.obj.toString());
                        long accessTokenExpires = System.currentTimeMillis() / 1000 + Long.parseLong(tokenInfo
                                .getString("expires_in")) - 600;
                        String access_token = tokenInfo.getString("access_token");
                        String refresh_token = tokenInfo.getString("refresh_token");
                        openid = tokenInfo.getString("openid");
                        Util.saveStringValueToSharedPreferences(LoginActivity.this, "wxAccessToken",
                                access_token);
                        Util.saveStringValueToSharedPreferences(LoginActivity.this, "wxRefreshToken",
                                refresh_token);
                        Util.saveLongValueToSharedPrefrences(LoginActivity.this,
                                "wxAccessTokenExpires",
                                accessTokenExpires);
                        Log.i(TAG, "onClick: wxAccessTokenExpires -> " + accessTokenExpires + "," +
                                "wxRefreshTokenExpires -> " + Util.getLongValueFromSharedPreferences(LoginActivity.this, "wxRefreshTokenExpires"));
                        String getUserInfoUrl = String.format(Util.URL.WX_GET_USER_INFO, access_token, openid);
                        Get(getUserInfoUrl, handler, HANDLE_ACTION_WX_GET_USER_INFO);
                        break;
                }
            } catch (Exception e) {
                // Any exception in a case closes the dialog, reports the raw body to the crash
                // manager and shows a data-error toast. This includes parse errors and nulls from
                // missing fields.
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }
        }
    };

    /**
     * Binds the views and routes their clicks to onClick. It must run after setContentView, as it
     * does in onCreate.
     */
    public void initView() {
        dialog = new ProgressDialog(this);
        landing = (Button) findViewById(R.id.landing_d);//登陆按钮
        phone = (EditText) findViewById(R.id.landing_phone);//请输入你的手机号码
        password = (EditText) findViewById(R.id.landing_password);//输入你的密码
        weiXin = (RelativeLayout) findViewById(R.id.weinxindl);//微信一行
        tx_forgot_pwd = (TextView) findViewById(R.id.tx_forgot_pwd);//忘记密码

        landing.setOnClickListener(this);
        weiXin.setOnClickListener(this);
        tx_forgot_pwd.setOnClickListener(this);

    }


    /**
     * Checks run in order: empty phone, phone format by Util.isMobileNO, then empty password. The
     * first failure shows a toast and stops, before any dialog is shown.
     */
    private void checkDataAndLogin() {
        String phoneNum = phone.getText().toString();
        String pwd = password.getText().toString();

        if (phoneNum.equals("")) {
            ToastShow("账号不能为空");
        } else if (!Util.isMobileNO(phoneNum)) {
            ToastShow("你输入的手机号码不正确");
        } else if (pwd.equals("")) {
            ToastShow("密码不能为空");
        } else {// 进度条 -登录中..
            ShowDialog("正在登陆中...");

            // Without an access token the credentials are not sent yet.
            // HANDLE_ACTION_GET_SPACCESSTOKEN calls this method again after the token fetch, and
            // that second pass posts them.
            if (Util.spAccessToken.equals("")) {
                // 获取accesstoken
                ObtainSpAccessToken(handler, HANDLE_ACTION_GET_SPACCESSTOKEN);
            } else {
                //网络请求,开始登录
                List<NameValuePair> pairList = new ArrayList<>();
                pairList.add(new BasicNameValuePair("mobile", phone.getText().toString()));
                pairList.add(new BasicNameValuePair("password", password.getText().toString()));
                // The response is handled as HANDLE_ACTION_LOGINSP.
                Post(Util.URL.SIGNIN, pairList, handler, HANDLE_ACTION_LOGINSP);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from WXActivity retries the login. Any other result leaves the
        // user on this screen with the dialog already closed.
        if (requestCode == WX_LOGIN_REQUEST_CODE && resultCode == RESULT_OK) {
            weixinLogin();
        }
    }

    /**
     * Binds the push registration id to the logged-in token, and the response arrives as
     * HANDLE_ACTION_BIND_JPUSHDATA. With no id yet, it requests the write-storage permission and
     * returns. The grant callback then initializes JPush, reads the id and calls this method
     * again.
     */
    public void bindJPushUserID() {
        // 动态请求写文件权限：没有推送注册 id 时先申请，授权回调取得 id 后再来绑定
        if (Util.jpush_registerId.equals("")) {
            Log.i(TAG, "bindJPushUserID: request write storage permissions");
            MPermissions.requestPermissions(this, MY_WRITE_STORAGE_REQUEST_CODE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        List<NameValuePair> pairList = new ArrayList<>();
        pairList.add(new BasicNameValuePair("token", Util.token));
        pairList.add(new BasicNameValuePair("registId", Util.jpush_registerId));
        pairList.add(new BasicNameValuePair("type", "ANDROID"));
        Post(Util.URL.BINDING, pairList, handler, HANDLE_ACTION_BIND_JPUSHDATA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // MPermissions dispatches through the generated LoginActivity$$PermissionProxy to the
        // annotated methods below.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * JPush is initialized only once the permission is granted. Then bindJPushUserID runs again,
     * and it requests the permission anew if the id read here is empty.
     */
    @PermissionGrant(MY_WRITE_STORAGE_REQUEST_CODE)
    public void requestWriteStorageSuccess() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(getApplicationContext());
        Util.jpush_registerId = JPushInterface.getRegistrationID(getApplicationContext());
        Log.i(TAG, "requestWriteStorageSuccess: " + Util.jpush_registerId);
        bindJPushUserID();
    }

    @PermissionDenied(MY_WRITE_STORAGE_REQUEST_CODE)
    public void requestWriteStorageFailed() {
        // The dialog opened for the login is closed here because no bind request is sent.
        Toast.makeText(this, "申请获取文件读写权限失败，请手动授权", Toast.LENGTH_SHORT).show();
        // 已登录，只是没有绑定推送
        dismissDialog();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registered, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.registered) {
            // Opening registration finishes this screen, so going back from registration does not
            // return here.
            startActivity(new Intent(mContext, RegisteredActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //销毁Activity时隐藏弹出的软键盘
    @Override
    public void finish() {

        // Uses the password field's window token, so initView must have run. Every finish path
        // goes through here, including the menu, push-bind and permission-denied paths.
        InputMethodManager inputManager =
            (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);

        super.finish();


    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        boolean wxAppInstalledAndSupported = false;
        switch (v.getId()) {
            case R.id.tx_forgot_pwd:
                startActivity(new Intent(mContext, ForgotPwdActivity.class));
                break;
            case R.id.landing_d:// 登录 - 点击事件
                InputMethodManager inputManager =
                    (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
                // 每次使用都要判断再拿accessToken
                if (Util.spAccessToken.equals("")) {
                    ObtainSpAccessToken(handler, HANDLE_ACTION_GET_SPACCESSTOKEN);
                } else {
                    checkDataAndLogin();
                }
                break;

            case R.id.weinxindl:
                // isWXAppInstalled and isWXAppSupportAPI must both be true. Otherwise only a toast
                // is shown and nothing is requested.
                wxAppInstalledAndSupported = APP.api.isWXAppInstalled() && APP.api.isWXAppSupportAPI();
                if (!wxAppInstalledAndSupported) {
                    Toast.makeText(this, "微信客户端未安装，请确认", Toast.LENGTH_LONG).show();
                } else {
                    // 根据保存的微信令牌及其有效期决定刷新令牌还是重新授权登陆
                    final String wxAccessToken = Util.getStringValueFromSharedPreferences(this, "wxAccessToken");
                    long wxAccessTokenExpires = Util.getLongValueFromSharedPreferences(this, "wxAccessTokenExpires");
                    long wxRefreshTokenExpires = Util.getLongValueFromSharedPreferences(this, "wxRefreshTokenExpires");
                    final String wxRefreshToken = Util.getStringValueFromSharedPreferences(this, "wxRefreshToken");
                    Log.i(TAG, "onClick: wxAccessTokenExpires -> " + wxAccessTokenExpires
                            + ",wxRefreshTokenExpires -> " + wxRefreshTokenExpires);
                    // The log lines treat a false checkWxTokenState result as out of date. With a
                    // stored but expired access token, the code refreshes if a stored refresh
                    // token is still valid and otherwise asks for a new authorization. With a
                    // valid access token it refreshes too. With none stored it asks for a new
                    // authorization.
                    if (!TextUtils.isEmpty(wxAccessToken) && !Util.checkWxTokenState(wxAccessTokenExpires)) {
                        if (!TextUtils.isEmpty(wxRefreshToken) && Util.checkWxTokenState(wxRefreshTokenExpires)) {
                            Log.i(TAG, "onClick: wxAccessToken out of date, refresh access token");
                            // The refresh URL is built from APP_ID and the stored refresh token
                            // and requested on a worker thread. HANDLE_ACTION_WX_REFRESH_TOKEN
                            // then stores the new tokens and fetches the profile.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String refreshTokenUrl = String.format(Util.URL.WX_REFRESH_TOKEN,
                                            Util.APP_ID, wxRefreshToken);
                                    Get(refreshTokenUrl, handler, HANDLE_ACTION_WX_REFRESH_TOKEN);
                                }
                            }).start();
                        } else {
                            Log.i(TAG, "onClick: refreshToken out of date");
                            // Util.sharindex is set to 2 before the authorization request is sent
                            // with its scope and state. The returned code is expected in
                            // getWeiXinCode, the OnWeiXinCode callback registered in onCreate.
                            Util.sharindex = 2;
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "carjob_wx_login";
                            APP.api.sendReq(req);
                        }
                    } else if (!TextUtils.isEmpty(wxAccessToken) && Util.checkWxTokenState
                            (wxAccessTokenExpires)) {
                        Log.i(TAG, "onClick: wxAccessToken not out of date");
                        // A still-valid access token is refreshed too, not reused, so both
                        // valid-token branches end in HANDLE_ACTION_WX_REFRESH_TOKEN.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String refreshTokenUrl = String.format(Util.URL.WX_REFRESH_TOKEN,
                                        Util.APP_ID, wxRefreshToken);
                                Get(refreshTokenUrl, handler, HANDLE_ACTION_WX_REFRESH_TOKEN);
                            }
                        }).start();
                    } else {
                        Log.i(TAG, "onClick: refreshToken out of date");
                        // No stored access token: the same fresh authorization request as in the
                        // branch above.
                        Util.sharindex = 2;
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "carjob_wx_login";
                        APP.api.sendReq(req);
                    }
                }
                break;
        }
    }

    @Override
    public void getWeiXinCode(final String code, int err) {
        // Any error code other than ERR_OK is ignored without a dialog or a toast.
        if (err == BaseResp.ErrCode.ERR_OK) {
            ShowDialog("正在验证中...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Exchanges the code for tokens using APP_ID and App_Secret. The response is
                    // handled in HANDLE_ACTION_WX_API_OAUTH2, which checks the HTTP status first.
                    String wxOauthUrl = String.format(Util.URL.WX_OAUTH_ACCESS_TOKEN, Util.APP_ID,
                        Util.App_Secret, code);
                    Get(wxOauthUrl, handler, HANDLE_ACTION_WX_API_OAUTH2);
                }
            }).start();
        }
    }

    /**
     * Posts a unionid to WX_OAUTH on a worker thread and passes the raw body to the handler as
     * HANDLE_ACTION_WX_LOGIN. It prefers the unionid in wxLoginInfo and falls back to Util.unionId
     * when wxLoginInfo is null or holds none, as when it is called from onActivityResult before a
     * profile was loaded on this screen.
     */
    public void weixinLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> pairList = new ArrayList<>();

                String unionid;
                if (wxLoginInfo != null && !TextUtils.isEmpty(wxLoginInfo.get("unionid"))) {
                    unionid = wxLoginInfo.get("unionid");
                } else {
                    unionid = Util.unionId;
                }
                pairList.add(new BasicNameValuePair("unionid", unionid));

                // sendPost runs synchronously on this worker thread, so the handler gets the body
                // only after the request completes.
                String content = HttpClientUtil.sendPost(Util.URL.WX_OAUTH, pairList, "UTF-8");
                Message message = new Message();
                message.obj = content;
                message.what = HANDLE_ACTION_WX_LOGIN;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Fetches the profile for a server token on a worker thread. The token is formatted into
     * GET_USER_INFO and the response arrives as HANDLE_ACTION_GET_USERINFO. Both the phone and the
     * WeChat success cases call it.
     */
    private void getUserInfoForWx(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = HttpClientUtil.sendPost(String.format(Util.URL.GET_USER_INFO, token), "UTF-8");
                Message msg = new Message();
                msg.obj = content;
                msg.what = HANDLE_ACTION_GET_USERINFO;
                handler.sendMessage(msg);
            }
        }).start();
    }
}
