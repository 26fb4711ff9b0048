/*
 * Collects a charging-pile build application and posts it to the server. The commit click first
 * validates purpose, address and phone in that order. It then maps the radio choice to a carport
 * type and posts the form with HANDLER_ACTION_COMMIT_FORM. The handler turns the JSON reply into a
 * success toast and close, or into an error message chosen by HTTP status and server error code.
 * finish is overridden so the soft keyboard is hidden whenever the page closes.
 */
package com.torrerex.hnem.electric.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.common.Constants;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 建桩申请
 */
public class ApplyForBuildChargersActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to Post and matched in handleMessage, linking the form reply to its
     * case.
     */
    private final int HANDLER_ACTION_COMMIT_FORM = 1;

    private EditText et_apply_address;
    private EditText et_apply_phone;
    private EditText et_apply_remark;
    private EditText et_apply_purpose;
    private Button btn_commit;
    private RadioButton rbtn_private;
    private RadioButton rbtn_public;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_build);
        setTitle("申请建桩");
        init();
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void finish() {
        // The remark field's window token is used to hide the keyboard. This runs on every close,
        // including the one after a successful submit.
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(et_apply_remark.getWindowToken(), 0);
        super.finish();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is closed before any parsing, so it goes away even when the
            // reply is malformed.
            dismissDialog();
            try {
                // A reply that is not JSON throws here and ends in the catch block.
                JSONObject json = JSON.parseObject(msg.obj.toString());
                boolean success = json.getBooleanValue("success");
                switch (msg.what) {
                    case HANDLER_ACTION_COMMIT_FORM:
                        // Only HTTP 200 is inspected further. Any other status shows a generic
                        // server error.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                ToastShow("申请单提交成功");
                                finish();
                                dismissDialog();
                            } else {
                                dismissDialog();
                                int errorCode = json.getIntValue("errorCode");
                                switch (errorCode) {
                                    // Codes 1300 and 1400 are treated as a lost login and open the
                                    // login page through Common. 1401 and 1405 both mean
                                    // incomplete content. Any other code is shown as a number.
                                    case 1300:
                                        ToastShow("提交失败：您太久没有登录啦，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                    case 1400:
                                        ToastShow("提交失败：获取当前用户登录信息失败，请重新登陆");
                                        Common.setShowLoginPage();
                                        break;
                                    case 1401:
                                        ToastShow("提交失败：内容不完整");
                                        break;
                                    case 1405:
                                        ToastShow("提交失败：内容不完整");
                                        break;
                                    default:
                                        ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + errorCode);
                                        break;
                                }
                            }
                        } else {
                            dismissDialog();
                            ToastShow("服务器异常");
                        }
                        break;
                }
            } catch (Exception e) {
                dismissDialog();
                PgyCrashManager.reportCaughtException(
                  ApplyForBuildChargersActivity.this,
                  new Exception("obj->"+ msg.obj.toString(), e));
                ToastShow("服务器数据返回错误");
            }
        }
    };

    private void init() {
        rbtn_private = (RadioButton) findViewById(R.id.rbtn_private);
        rbtn_public = (RadioButton) findViewById(R.id.rbtn_public);
        et_apply_purpose = ((EditText) findViewById(R.id.et_apply_purpose));
        et_apply_address = ((EditText) findViewById(R.id.et_apply_address));
        et_apply_phone = ((EditText) findViewById(R.id.et_apply_phone));
        et_apply_remark = (EditText) findViewById(R.id.et_apply_remark);
        btn_commit = ((Button) findViewById(R.id.btn_commit));
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_commit:
                String address = et_apply_address.getText().toString();
                String purpose = et_apply_purpose.getText().toString();
                String phone = et_apply_phone.getText().toString();
                String remark = et_apply_remark.getText().toString();

                String carportType = null;

                // Checks run in order and the first failure toasts and returns without sending
                // anything. The remark is optional and may be sent as an empty string.
                if (TextUtils.isEmpty(purpose)) {
                    ToastShow("建桩用途不能为空");
                    return;
                }

                if (TextUtils.isEmpty(address)) {
                    ToastShow("联系地址不能为空");
                    return;
                }

                if (TextUtils.isEmpty(phone)) {
                    ToastShow("联系电话不能为空");
                    return;
                }

                // Besides being non-empty, the phone must also pass Util.isMobileNO.
                if (!Util.isMobileNO(phone)) {
                    ToastShow("请输正确的手机号码");
                    return;
                }

                // Anything other than the private button being checked, including neither button
                // checked, is sent as the public type.
                if (rbtn_private.isChecked()) {
                    carportType = Constants.CARPORT_TYPE_PRIVATE;
                } else {
                    carportType = Constants.CARPORT_TYPE_PUBLIC;
                }

                // The dialog shown here is closed by the handler when the reply arrives.
                ShowDialog("正在提交数据");
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("token", Util.configBean.getToken()));
                params.add(new BasicNameValuePair("applicationType", Constants.APPLICATION_TYPE_BUILD));
                params.add(new BasicNameValuePair("carportType", carportType));
                params.add(new BasicNameValuePair("usages", purpose));
                params.add(new BasicNameValuePair("mobile", phone));
                params.add(new BasicNameValuePair("address", address));
                params.add(new BasicNameValuePair("remark", remark));


                Post(Util.URL.COMMIT_APPLICATION_FORM, params, handler, HANDLER_ACTION_COMMIT_FORM);

                break;
        }
    }
}
