/*
 * Lets a signed-in user change the password. The button checks that all three fields are filled
 * and that the trimmed new and confirm values match, then posts the trimmed old and new values to
 * the password endpoint formatted with the current user's token. The handler parses the JSON
 * reply: success finishes with result code 3, while known error codes either clear the
 * old-password field or send the user to sign in.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Changes the password with the old one. On success it returns result code 3, which closes the
 * settings screen; Up returns 10010 through BaseActivity.
 */
public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result code the caller receives when the change succeeds.
     */
    private static final int MODIFY_PWD_RESULT = 3;
    private EditText et_old_pwd;
    private EditText et_new_pwd;
    private EditText et_confirm_pwd;
    private Button btn_modify_pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd);
        setTitle("修改密码");
        initView();
    }

    private void initView() {
        et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
        et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
        et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
        btn_modify_pwd = (Button) findViewById(R.id.btn_modify_pwd);

        btn_modify_pwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_modify_pwd:
                // Emptiness is checked on the untrimmed text, so a field of only spaces passes
                // here and is sent as an empty string after trim.
                if (!TextUtils.isEmpty(et_old_pwd.getText()) && !TextUtils.isEmpty(et_new_pwd.getText())
                        && !TextUtils.isEmpty(et_confirm_pwd.getText())) {
                    //判断新密码和再次输入密码
                    if (et_new_pwd.getText().toString().trim().equals(et_confirm_pwd.getText().toString().trim())) {
                        ShowDialog("正在提交数据");
                        List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                        pairList.add(new BasicNameValuePair("oldPwd", et_old_pwd.getText().toString().trim()));
                        pairList.add(new BasicNameValuePair("newPwd", et_new_pwd.getText().toString().trim()));
                        // The reply comes back to handler with what set to
                        // HANDLER_ACTION_MODIFY_PWD.
                        Post(String.format(Util.URL.MODIFY_PWD, Util.configBean.getToken()), pairList, handler,
                                HANDLER_ACTION_MODIFY_PWD);
                    } else {
                        // A mismatch clears both new-password fields but keeps the old one.
                        ToastShow("两次输入的新密码不一致，请重新输入");
                        et_new_pwd.setText("");
                        et_confirm_pwd.setText("");
                    }
                } else {
                    ToastShow("请将信息填写完整");
                }
                break;
        }
    }

    /**
     * The message code that lets handleMessage recognise the password reply.
     */
    private final int HANDLER_ACTION_MODIFY_PWD = 1;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                // getBooleanValue gives false when "success" is absent, so such a reply is handled
                // as a failure.
                boolean isSuccess = jsonObject.getBooleanValue("success");
                switch (msg.what) {
                    case HANDLER_ACTION_MODIFY_PWD:
                        dismissDialog();
                        if (isSuccess) {
                            ToastShow("修改密码成功");
                            setResult(MODIFY_PWD_RESULT);
                            finish();
                        } else {
                            // Likewise a missing errorCode reads as 0 and falls through to the
                            // generic message.
                            int errorCode = jsonObject.getIntValue("errorCode");
                            // 1411 only clears the old field, while 1300 and 1400 both open the
                            // sign-in screen through Common.
                            if (errorCode == 1411) {
                                ToastShow("原密码错误");
                                et_old_pwd.setText("");
                            } else if (errorCode == 1300) {
                                ToastShow("您太久没有登录啦，请重新登陆");
                                Common.setShowLoginPage();
                            } else if (errorCode == 1400) {
                                ToastShow("获取当前用户登录信息失败，请重新登陆");
                                Common.setShowLoginPage();
                            } else {
                                ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Also dismissed here because a parse failure skips the dismiss inside the switch;
                // the raw reply goes into the crash report.
                dismissDialog();
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }
        }
    };
}
