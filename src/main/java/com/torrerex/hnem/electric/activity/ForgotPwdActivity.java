/*
 * Android screen for resetting a forgotten password with an SMS code. Tapping the code label
 * checks the network and requests a service token first when Util.spAccessToken is empty; a good
 * token reply leads to verificationCode. verificationCode starts a 59-second countdown and posts
 * the phone number on a worker thread. The submit button checks the fields and sends the phone
 * number, new password and code. Every server reply comes back as a Message to the one handler,
 * whose what value picks the branch, and the countdown field stops repeat code requests while it
 * is above zero.
 */
package com.torrerex.hnem.electric.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is its own click listener, so both the submit button and the code label are routed
 * through onClick by view id.
 */
public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_phone_num;
    private EditText verification;
    private EditText et_pwd;
    private EditText et_repeat_pwd;

    private Button btn_submit;
    private TextView code;
    /**
     * Seconds left before another code may be requested, also shown on the code label; 0 means no
     * countdown is running.
     */
    private int countdown = 0;
    /**
     * Holds the running timer and is cleared in onFinish.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        setTitle("忘记密码");
        initView();
    }

    private void initView() {
        et_phone_num = (EditText) findViewById(R.id.et_phone_num);
        verification = (EditText) findViewById(R.id.verification);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_repeat_pwd = (EditText) findViewById(R.id.et_repeat_pwd);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        code = (TextView) findViewById(R.id.code);

        btn_submit.setOnClickListener(this);
        code.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.code:
                //获取验证码
                if (Util.isNetworkAvailable(ForgotPwdActivity.this)) {
                    // Without a token, the code request waits for the token reply; the
                    // HANDLER_ACTION_OBTAIN_TOKEN branch calls verificationCode once the token
                    // status is 1.
                    if (Util.spAccessToken.equals("")) {
                        ObtainSpAccessToken(handler, HANDLER_ACTION_OBTAIN_TOKEN);
                    } else {
                        verificationCode();
                    }
                } else {
                    ToastShow("请检查网络");
                }
                break;
            case R.id.btn_submit:
                //提交
                if (!TextUtils.isEmpty(et_phone_num.getText()) && !TextUtils.isEmpty(verification.getText())
                        && !TextUtils.isEmpty(et_pwd.getText()) && !TextUtils.isEmpty(et_repeat_pwd.getText())) {
                    //判断新密码和再次输入密码
                    if (et_pwd.getText().toString().trim().equals(et_repeat_pwd.getText().toString().trim())) {
                        // Both passwords are compared after trim, and the trimmed values are what
                        // get sent, so leading or trailing spaces never reach the server.
                        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                        pairList.add(new BasicNameValuePair("mobile", et_phone_num.getText().toString().trim()));
                        pairList.add(new BasicNameValuePair("newPwd", et_pwd.getText().toString().trim()));
                        pairList.add(new BasicNameValuePair("verificationCode", verification.getText().toString().trim()));
                        // The reply is tagged HANDLER_ACTION_UPDATE_PWD, the handler case that
                        // reads the reset result.
                        Post(Util.URL.RESETTING_PWD, pairList, handler, HANDLER_ACTION_UPDATE_PWD);
                    } else {
                        ToastShow("两次输入的新密码不一致，请重新输入");
                        // Both password fields are cleared so the user must type the pair again.
                        et_pwd.setText("");
                        et_repeat_pwd.setText("");
                    }
                } else {
                    ToastShow("请将信息填写完整");
                }
                break;
        }
    }

    /**
     * These codes go in msg.what and tell the handler which request a reply answers.
     */
    private final int HANDLER_ACTION_OBTAIN_TOKEN = 3;
    public final int HANDLER_ACTION_SEND_MSG = 1;
    public final int HANDLER_ACTION_UPDATE_PWD = 2;
    /**
     * A Handler built without a Looper binds to the thread that creates it, here the main thread,
     * so the UI calls in handleMessage run on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Every reply, including the token reply, is parsed as JSON first, so a body that
                // is not JSON goes to the catch block.
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                // fastjson's getBooleanValue gives false when "success" is missing, so a missing
                // flag counts as failure.
                boolean isSuccess = jsonObject.getBooleanValue("success");
                switch (msg.what) {
                    case HANDLER_ACTION_SEND_MSG:
                        if (isSuccess) {
                            ToastShow("获取短信验证码成功");
                        } else {
                            // Error 1410 is only logged and 1501 gets a toast; any other failure
                            // code shows nothing.
                            if (jsonObject.getIntValue("errorCode") == 1410) {
                                Log.e(TAG, "handleMessage: 距离上次发送短信验证码不超过1分钟");
                            } else if (jsonObject.getIntValue("errorCode") == 1501) {
                                ToastShow("获取短信验证码异常");
                            }
                        }
                        // Runs for every send-code reply, success or failure.
                        dismissDialog();
                        break;
                    case HANDLER_ACTION_UPDATE_PWD: {
                        dismissDialog();
                        if (isSuccess) {
                            //软件盘关闭
                            InputMethodManager imm = (InputMethodManager) ForgotPwdActivity.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Toggles the soft keyboard before the screen closes.
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            ToastShow("重设密码成功，请登录");
                            finish();
                        } else {
                            // getIntValue gives 0 when errorCode is missing, so such a reply falls
                            // to the generic message and shows code 0.
                            int errorCode = jsonObject.getIntValue("errorCode");
                            if (errorCode == 1407) {
                                ToastShow("短信验证码错误");
                            } else if (errorCode == 1406) {
                                ToastShow("验证码过期");
                            } else if (errorCode == 1400) {
                                ToastShow("该手机号对应的用户不存在，请重新输入");
                            } else if (errorCode == 1405) {
                                ToastShow("该手机号对应的用户不存在，请重新输入");
                            } else {
                                ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                            }
                        }
                    }
                    break;
                    case HANDLER_ACTION_OBTAIN_TOKEN:
                        // Only a status of 1 goes on to request the code; otherwise the progress
                        // dialog is closed and nothing is sent.
                        if (ObtainSpTokenStatus(msg.obj.toString()) == 1) {
                            verificationCode();
                        } else {
                            dismissDialog();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any parse or handling error closes the dialog, reports the raw reply to the
                // crash manager and shows a generic error toast.
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }

        }
    };

    public void verificationCode() {
        // A tap during the countdown is ignored with no message.
        if (countdown == 0) {
            if (!TextUtils.isEmpty(et_phone_num.getText().toString())) {
                if (Util.isMobileNO(et_phone_num.getText().toString())) {
                    // The timer starts before the request, so even a failed request blocks another
                    // try until the countdown ends.
                    onTimeCountDown();
                    ShowDialog("加载中...");
                    // The HTTP post runs off the main thread, and its reply is handed back to
                    // handler as a HANDLER_ACTION_SEND_MSG message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                            pairList.add(new BasicNameValuePair("mobile", et_phone_num.getText().toString().trim()));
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

    //倒计时方法
    public void onTimeCountDown() {
        // Runs 59000 ms with a tick each 1000 ms; integer division truncates, e.g. 58400 ms left
        // shows 58.
        countDownTimer = new CountDownTimer(59000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {// 计时过程
                countdown = (int) (millisUntilFinished / 1000);
                code.setText("" + countdown);
            }

            @Override
            public void onFinish() {// 计时完毕时触发
                code.setText("获取验证码");
                // Setting countdown back to 0 lets verificationCode send again.
                countdown = 0;
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Tag used by the Log.e call in the send-code branch.
     */
    private static final String TAG = "ForgotPwdActivity";


}
