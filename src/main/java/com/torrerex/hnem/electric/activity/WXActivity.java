/*
 * Binds a mobile number to a WeChat login. The user first asks for an SMS code: verificationCode
 * starts a 59-second countdown and posts the mobile number on a worker thread. The user then
 * submits the phone and code, together with the unionid and openid from Util.WXLOGINS, through
 * Post. Both replies reach one handler, which tells them apart by msg.what, checks
 * Util.HTTP_STATUS_CODE and the body's success flag, and on a successful binding stores the token,
 * sets fragment index 1, returns RESULT_OK and finishes. The countdown field also acts as a lock:
 * while it is nonzero, new code requests are ignored.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 微信登录，绑定手机号
 */
public class WXActivity extends BaseActivity implements View.OnClickListener {
    EditText phone;
    EditText code;
    TextView verifyCodeView;// 发送验证码

    Button registered;
    /**
     * Seconds left on the resend timer; zero means a new code may be requested.
     */
    int countdown = 0;
    /**
     * Null while no countdown runs; onFinish clears it and onDestroy cancels it.
     */
    CountDownTimer countDownTimer;

    /**
     * Both constants are used as msg.what so the single handler can tell a binding reply from a
     * code reply.
     */
    private final int HANDLER_ACTION_BINDING_MOBILE_NUM = 1; // 绑定手机号
    private final int HANDLER_ACTION_VERIFYCODE = 2; // 获取验证码
    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, and
     * the worker thread's sendMessage lands the UI updates there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = JSON.parseObject(msg.obj.toString());
            // A failed request hands on an empty reply, which parses to null.
            if (json == null) {
                dismissDialog();
                ToastShow("服务器异常");
                return;
            }
            // getBooleanValue reads a missing "success" key as false, so such a reply takes the
            // error branch.
            boolean success = json.getBooleanValue("success");

            switch (msg.what) {
                case HANDLER_ACTION_BINDING_MOBILE_NUM: // 登录
                    dismissDialog();
                    // The status code is checked before the success flag; any status other than
                    // 200 shows the generic error even if the body says success.
                    if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                        if (success) {
                            Util.token = json.getString("token");
                            Util.frgmentIndex = 1;
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Only 1407, 1406 and 1409 show a message; any other code just closes
                            // the dialog.
                            int errorcode = json.getIntValue("errorCode");
                            switch (errorcode) {
                                case 1407: // 短信验证码错误
                                    ToastShow("短信验证码错误");
                                    break;
                                case 1406: // 短信验证码超时
                                    ToastShow("短信验证码超时");
                                    break;
                                case 1409: // 该手机号绑定过其他微信号，请输入其他手机号
                                    ToastShow("该手机号已经绑定过其他微信号，请重新输入");
                                    break;
                            }
                        }
                    } else {
                        ToastShow("服务器异常");
                    }
                    break;
                case HANDLER_ACTION_VERIFYCODE: // 获取注册验证码
                    dismissDialog();
                    if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                        if (success) {
                            ToastShow("获取短信验证码成功");
                        } else {
                            // Codes 1410 and 1501 get specific text, and every other code is shown
                            // as a number in the fallback message.
                            if (json.getIntValue("errorCode") == 1410) {
                                ToastShow("请求频率过快，请稍后再试");
                            } else if (json.getIntValue("errorCode") == 1501) {
                                ToastShow("获取短信验证码异常");
                            } else {
                                ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + json.getIntValue("errorCode"));
                            }
                        }
                    } else {
                        ToastShow("服务器异常");
                    }
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixinactivty);
        setTitle("绑定手机号");
        initView();

    }

    public void initView() {
        phone = (EditText) findViewById(R.id.registered_phone);
        code = (EditText) findViewById(R.id.verification);
        verifyCodeView = (TextView) findViewById(R.id.code);
        registered = (Button) findViewById(R.id.registered_zc);
        registered.setOnClickListener(this);
        verifyCodeView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registered_zc:
                // The empty-phone check runs before the dialog is shown, so this early return has
                // nothing to dismiss.
                if (phone.getText().toString().equals("")) {
                    ToastShow("手机号码不能为空");
                    return;
                }
                ShowDialog("正在请求，请稍等...");
                // The dialog is already showing here, so the empty-code branch must dismiss it
                // itself.
                if (!code.getText().toString().equals("")) {
                    // **** 封装请求参数 ****
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("unionid", Util.WXLOGINS.get("unionid")));
                    params.add(new BasicNameValuePair("openid", Util.WXLOGINS.get("openid")));
                    params.add(new BasicNameValuePair("mobile", phone.getText()
                            .toString()));
                    params.add(new BasicNameValuePair("verifyCode", code
                            .getText().toString()));
                    // The reply comes back to the handler tagged with the binding action.
                    Post(Util.URL.WX_SIGNUP, params, handler,
                            HANDLER_ACTION_BINDING_MOBILE_NUM);

                } else {
                    dismissDialog();
                    ToastShow("验证码不能为空");
                }

                break;
            case R.id.code:
                verificationCode();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown must not keep updating the closed screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void onTimeCounDown() {
        // Runs 59 s in total with a tick each second; integer division truncates, so 58,990 ms
        // left shows as 58.
        countDownTimer = new CountDownTimer(59 * 1000, 1 * 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                countdown = (int) (millisUntilFinished / 1000);
                verifyCodeView.setText(countdown + "");
            }

            @Override
            public void onFinish() {
                // Restoring the label, zeroing countdown and dropping the timer together reopen
                // verificationCode for a new request.
                verifyCodeView.setText("获取验证码");
                countdown = 0;
                countDownTimer = null;

            }
        }.start();
    }

    public void verificationCode() {
        // A running countdown silently swallows repeated taps.
        if (countdown != 0) {
            return;
        }
        if (phone.getText().toString().equals("")) { // 手机号码不能为空
            ToastShow("手机号码不能为空");
        } else {
            if (Util.isMobileNO(phone.getText().toString())) { // 验证手机号码正确性
                // The countdown starts before the request is sent, so it runs even if the request
                // fails.
                onTimeCounDown();
                ShowDialog("正在请求，请稍等...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("mobile", phone.getText()
                                .toString().trim()));

                        // sendPost blocks until the reply arrives, which is why this runs off the
                        // UI thread; its result is forwarded to the handler as a message.
                        String content = HttpClientUtil.sendPost(Util.URL.VERIFYCODE, params, "UTF-8");

                        Message msg = new Message();
                        msg.obj = content;
                        msg.what = HANDLER_ACTION_VERIFYCODE;
                        handler.sendMessage(msg);

                    }
                }).start();
            } else {
                ToastShow("手机号码错误");
            }
        }
    }


}
