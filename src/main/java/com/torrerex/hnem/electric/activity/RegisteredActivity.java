/*
 * Phone-number sign-up screen that, on success, signs in with the same number and password, stores
 * the session and binds the push registration id before closing. Clicks and worker threads report
 * to a single handler keyed by msg.what. The SMS code request, the sign-up post, the auto sign-in
 * and the push bind each reply there, and the handler starts the next step. When
 * Util.spAccessToken is empty, the code request and the sign-up first fetch it under tags 402 and
 * 401, and they are replayed when the fetch status is 1. A 59-second timer blocks repeat code
 * requests.
 */
package com.torrerex.hnem.electric.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisteredActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegisteredActivity";
    private TextView verificationButton;
    private EditText phone;
    private EditText verification;
    private EditText password;
    private Button registered;
    private TextView tx_user_agreement;
    /**
     * Holds the running code timer: set in onTimeCountDown, cleared in onFinish.
     */
    private CountDownTimer countDownTimer;

    /**
     * Whole seconds left on the code timer. verificationCode only sends while this is 0, and
     * onFinish sets it back to 0.
     */
    private int countdown = 0;

    /**
     * Reply tags for handler's msg.what. They are final with constant values so they can serve as
     * case labels, and the token-fetch tags 401 and 402 stay apart from them.
     */
    public final int HANDLER_ACTION_SEND_MSG = 1;
    public final int HANDLER_ACTION_REGISTER = 2;
    public final int HANDLER_ACTION_LOGIN = 3;
    public final int HANDLE_ACTION_BIND_JPUSHDATA = 4;
    /**
     * Must stay equal to the case 5 the permission proxy checks and to the annotation values
     * below, or grants and denials will not reach their methods.
     */
    private final int MY_WRITE_STORAGE_REQUEST_CODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registeredactivity);
        setTitle("注册");
        // Must run after setContentView, since it looks the views up in that layout.
        initView();
    }


    public void initView() {
        // The inherited progress dialog is created here, before any click can call ShowDialog or
        // dismissDialog.
        dialog = new ProgressDialog(mContext);
        verificationButton = (TextView) findViewById(R.id.code);
        phone = (EditText) findViewById(R.id.registered_phone);
        verification = (EditText) findViewById(R.id.verification);
        password = (EditText) findViewById(R.id.registered_password);
        registered = (Button) findViewById(R.id.registered_zc);
        tx_user_agreement = (TextView) findViewById(R.id.tx_user_agreement);

        verificationButton.setOnClickListener(this);
        registered.setOnClickListener(this);
        tx_user_agreement.setOnClickListener(this);
    }

    @Override
    public void finish() {
        //隐藏软键盘  
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the keyboard with the password field's window token before the window goes. The
        // login menu, a failed auto sign-in, the bind reply and a permission denial all leave
        // through here.
        inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
        super.finish();
    }

    //菜单资源转化为菜单实例
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The login menu item swaps to LoginActivity and closes this screen.
        if (item.getItemId() == R.id.login) {
            startActivity(new Intent(mContext, LoginActivity.class));
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code:
                if (Util.isNetworkAvailable(this)) {
                    // Without a token the code request is deferred: the fetch replies under 402,
                    // and the handler calls verificationCode when its status is 1.
                    if(Util.spAccessToken.equals("")) {
                        ObtainSpAccessToken(handler,402);
                    }else {
                        verificationCode();
                    }
                }else{
                    ToastShow("请检查网络");
                }
                break;
            case R.id.tx_user_agreement:
                startActivity(new Intent(mContext, UserAgreementActivity.class));
                break;
            case R.id.registered_zc:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(verification.getWindowToken(), 0);
                validateAndPostRegistInfo();
                break;
        }
    }

    public void validateAndPostRegistInfo() {

        // Checks run in order: an empty field is reported first, then password length, so an empty
        // password gets the first message, not the length one.
        if (TextUtils.isEmpty(verification.getText()) ||
                TextUtils.isEmpty(password.getText()) ||
                TextUtils.isEmpty(phone.getText())) {
            ToastShow("请检查手机号码、密码、验证码是否输入正确");
        } else if (password.getText().toString().length() <= 5 || password.getText().toString().length() >= 16) {
            ToastShow("密码不能小于6，不能大于15位");
        } else {
            // The dialog is also shown before a token fetch, so it stays up during the 401 round
            // trip; the replayed call shows it again.
            ShowDialog("加载中...");
            if(Util.spAccessToken.equals("")) {
                // After a fetch with status 1 the handler re-enters this method, so the fields are
                // read again at that point; any other status only closes the dialog.
                ObtainSpAccessToken(handler,401);
            }else {
                List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                pairList.add(new BasicNameValuePair("mobile", phone.getText().toString()));
                pairList.add(new BasicNameValuePair("password", password.getText().toString()));
                pairList.add(new BasicNameValuePair("verifyCode", verification.getText().toString()));
                // Post sends the pairs through the base class, and the reply comes back to handler
                // under HANDLER_ACTION_REGISTER.
                Post(Util.URL.SIGNUP,pairList,handler,HANDLER_ACTION_REGISTER);
            }
        }
    }

    /**
     * Built on the thread that creates the activity, the main thread. The worker threads below
     * post their replies here, so all view work happens in handleMessage.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                // Every reply, token fetches included, is parsed as a JSON object before the
                // switch, and one that does not parse drops into the catch. A missing "success"
                // reads as false.
                JSONObject jsonObject= JSON.parseObject(msg.obj.toString());
                boolean success=jsonObject.getBooleanValue("success");
                switch (msg.what){
                    case HANDLER_ACTION_SEND_MSG:
                        if (success) {
                            ToastShow("获取短信验证码成功");
                        }else{
                            // Code 1410 is only logged, with no toast; 1501 and every other code
                            // show a message.
                            if(jsonObject.getIntValue("errorCode")==1410){
                                Log.e(TAG, "handleMessage: 距离上次发送短信验证码不超过1分钟");
                            }else if(jsonObject.getIntValue("errorCode")==1501){
                                ToastShow("获取短信验证码异常");
                            }else{
                                ToastShow("抱歉，服务器目前无法正常为您服务，错误码："+jsonObject.getIntValue("errorCode"));
                            }
                        }
                        // Runs for success and failure alike, closing the dialog verificationCode
                        // opened.
                        dismissDialog();
                        break;
                    case 401:
                        // Status 1 replays the sign-up, which checks the token again; any other
                        // status just closes the dialog opened by validateAndPostRegistInfo.
                        int status_401=ObtainSpTokenStatus(msg.obj.toString());
                        if(status_401==1){
                            validateAndPostRegistInfo();
                        }else{
                            dismissDialog();
                        }
                        break;
                    case 402:
                        // Same as 401 but replays the code request, and verificationCode's
                        // countdown check still applies.
                        int status_402=ObtainSpTokenStatus(msg.obj.toString());
                        if(status_402==1){
                            verificationCode();
                        }else{
                            dismissDialog();
                        }
                        break;
                    case HANDLER_ACTION_REGISTER:
                        // Closed first because each branch either ends here or opens a new dialog
                        // in logInForRegistered.
                        dismissDialog();
                        if (success) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(password.getWindowToken(), 0);
                            ToastShow("注册成功");
                            // Signs in with the texts still in the fields, the ones just
                            // registered.
                            logInForRegistered(phone.getText().toString(), password.getText().toString());
                        }else{
                            int errorCode=jsonObject.getIntValue("errorCode");
                            // Only 1409, 1407 and 1406 have a message; other error codes close the
                            // dialog without one.
                            if(errorCode==1409){
                                ToastShow("该手机号码已经注册过，请重新输入");
                            }else if(errorCode==1407){
                                ToastShow("短信验证码错误");
                            }else if(errorCode==1406){
                                ToastShow("验证码过期");
                            }
                        }
                        break;
                    case HANDLER_ACTION_LOGIN:
                        // A failed auto sign-in sends the user to the login screen and closes this
                        // one; the account already exists by then.
                        if (!success) {
                            dismissDialog();
                            Intent intent = new Intent(RegisteredActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }else{

                            // The whole reply is mapped onto ConfigBean, and the session globals
                            // are saved by saveLoginInfo before the push bind, so the sign-in
                            // stands even if the bind never finishes.
                            Util.configBean = JSONObject.parseObject(msg.obj.toString(), ConfigBean.class);
                            Util.phoneNum = phone.getText().toString();
                            Util.password = password.getText().toString();
                            Util.token = jsonObject.getString("token");
                            Util.unionId = "";
                            Util.loginType = 0;
                            Util.saveLoginInfo(mContext);
                            Util.frgmentIndex = 1;
                            Common.setOrder(2);
                            bindUserIdForJPush();
                        }
                        break;
                    case HANDLE_ACTION_BIND_JPUSHDATA:
                        // Closes the screen whatever the bind reply says; success is not checked
                        // here.
                        dismissDialog();
                        finish();
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                dismissDialog();              
                PgyCrashManager.reportCaughtException(mContext,new Exception("obj->"+msg.obj.toString(),e));
                ToastShow("服务器数据返回错误");
            }
        }
    };

    public void verificationCode() {
        // Three guards run in order: timer idle, phone not empty, phone passes Util.isMobileNO.
        // Failing the last two shows a toast, while a running timer is ignored without a message.
        if (countdown == 0) {
            if (!TextUtils.isEmpty(phone.getText().toString())) {
                if (Util.isMobileNO(phone.getText().toString())) {
                    // The timer starts before the request is sent, so even a failed send blocks a
                    // new request until the timer ends.
                    onTimeCountDown();
                    ShowDialog("加载中...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                            // The number is trimmed for the request, though the checks above test
                            // it untrimmed.
                            pairList.add(new BasicNameValuePair("mobile", phone.getText().toString().trim()));
                            // The blocking post runs off the main thread, and its reply text goes
                            // to handler under HANDLER_ACTION_SEND_MSG.
                            String content = HttpClientUtil.sendPost(Util.URL.VERIFYCODE, pairList, "UTF-8");
                            Message message = new Message();
                            message.what = HANDLER_ACTION_SEND_MSG;
                            message.obj = content;
                            handler.sendMessage(message);
                        }
                    }).start();
                } else {
                    ToastShow("请输入正确的手机号码!");
                }
            } else {
                ToastShow("请输入手机号");
            }
        }
    }

    public void onTimeCountDown() {
        // Runs 59000 ms with 1000 ms ticks, and each tick shows whole seconds left; for example,
        // 42700 ms left shows 42.
        countDownTimer = new CountDownTimer(59000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdown = (int) (millisUntilFinished / 1000);
                verificationButton.setText("" + countdown);

            }

            @Override
            public void onFinish() {
                verificationButton.setText("获取验证码");
                countdown = 0;
                // Setting countdown back to 0 is what lets verificationCode send again.
                countDownTimer = null;
            }
        }.start();
    }

    private void logInForRegistered(final String phoneNum, final String pwd) {
        ShowDialog("正在自动登录...");
        // With no network the dialog closes at once and the user stays on this screen, already
        // registered.
        if (Util.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {
                public void run() {
                    List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                    pairList.add(new BasicNameValuePair("mobile", phoneNum));
                    pairList.add(new BasicNameValuePair("password", pwd));
                    // Posts the same number and password to the sign-in URL off the main thread;
                    // the reply is handled under HANDLER_ACTION_LOGIN.
                    String content = HttpClientUtil.sendPost(Util.URL.SIGNIN, pairList, "UTF-8");
                    Message message = new Message();
                    message.obj = content;
                    message.what = HANDLER_ACTION_LOGIN;
                    handler.sendMessage(message);
                }
            }).start();
        } else {
            dismissDialog();
            ToastShow("请检查你的网络状况...");
        }
    }

    /**
     * Sends the push registration id together with the login token. Without an id the storage
     * permission is asked for; requestWriteStorageSuccess fills the id in and calls this again, so
     * the bind is posted only once it is non-empty.
     */
    public void bindUserIdForJPush() {
        if (Util.jpush_registerId.equals("")) {
            MPermissions.requestPermissions(this, MY_WRITE_STORAGE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
        pairList.add(new BasicNameValuePair("token", Util.token));
        pairList.add(new BasicNameValuePair("registId", Util.jpush_registerId));
        pairList.add(new BasicNameValuePair("type", "ANDROID"));
        // The bind reply comes back under HANDLE_ACTION_BIND_JPUSHDATA, which closes the screen.
        Post(Util.URL.BINDING,pairList,handler,HANDLE_ACTION_BIND_JPUSHDATA);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // MPermissions matches the code through the proxy and calls requestWriteStorageSuccess or
        // requestWriteStorageFailed for code 5.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @PermissionGrant(MY_WRITE_STORAGE_REQUEST_CODE)
    public void requestWriteStorageSuccess() {
        // JPush is initialised here, after the grant, and its registration id is read right after
        // init.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        Util.jpush_registerId = JPushInterface.getRegistrationID(mContext);
        // Re-enters the bind, which skips the permission request once the id is non-empty.
        bindUserIdForJPush();
    }

    /** Signed in all the same, only without push; the flow ends as after the bind reply. */
    @PermissionDenied(MY_WRITE_STORAGE_REQUEST_CODE)
    public void requestWriteStorageFailed() {
        Toast.makeText(this, "申请获取文件读写权限失败，请手动授权", Toast.LENGTH_SHORT).show();
        // Closes the dialog still open from the auto sign-in step, whose success branch leaves it
        // showing.
        dismissDialog();
        finish();
    }
}
