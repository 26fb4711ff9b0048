/*
 * Form that submits a request to share a charging pile. The click handler validates address and
 * phone, builds the form with the session token and posts it, and the handler turns the reply into
 * a toast. The purpose row is hidden and its field is never read. A success closes the screen, and
 * the login errors call Common.setShowLoginPage.
 */
package com.torrerex.hnem.electric.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * 提交申请单
 * 用于申请分享充电桩
 */
public class ShareMyChargersActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag under which the submit reply reaches handler.
     */
    private final int HANDLER_ACTION_SHARE_COMMIT = 1; //提交申请单

    private RadioButton rbtn_private, rbtn_public;
    private EditText et_apply_address,et_apply_remark,et_apply_phone,et_apply_purpose;
    private Button btn_commit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_build);
        setTitle("建桩共享");
        LinearLayout lay_purpose = (LinearLayout) findViewById(R.id.lay_purpose);
        // The purpose row is hidden; et_apply_purpose is looked up but never sent.
        lay_purpose.setVisibility(View.GONE);

        // init must run before the listener line, which would otherwise use a null btn_commit.
        init();
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void finish() {
        //隐藏软键盘  
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard with the remark field's window token before closing.
        inputManager.hideSoftInputFromWindow(et_apply_remark.getWindowToken(), 0);
        super.finish();
    }

    private void init() {
        rbtn_private = (RadioButton) findViewById(R.id.rbtn_private);
        rbtn_public = (RadioButton) findViewById(R.id.rbtn_public);
        et_apply_purpose = (EditText) findViewById(R.id.et_apply_purpose);
        et_apply_address = (EditText) findViewById(R.id.et_apply_address);
        et_apply_phone = (EditText) findViewById(R.id.et_apply_phone);
        et_apply_remark = (EditText) findViewById(R.id.et_apply_remark);
        btn_commit = (Button) findViewById(R.id.btn_commit);
    }

    /**
     * Created on the main thread, so handleMessage can touch views and close the dialog.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                // The body is parsed before the status check, so a body that is not a JSON object
                // goes to the catch even when the status is not OK.
                JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
                boolean success = jsonObject.getBooleanValue("success");
                switch (msg.what) {
                    case HANDLER_ACTION_SHARE_COMMIT:
                        // Util.HTTP_STATUS_CODE is shared static state, not part of msg; the body
                        // only counts when it equals 200.
                        if(Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                ToastShow("申请单提交成功");
                                finish();
                                dismissDialog();
                            } else {
                                dismissDialog();
                                int errorCode = jsonObject.getIntValue("errorCode");
                                switch (errorCode) {
                                    // 1300 and 1400 both send the user to the login page, 1401 and
                                    // 1405 share one message, and any other code is shown as a
                                    // number.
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
                        }else{
                            dismissDialog();
                            ToastShow("服务器异常");
                        }

                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                // Reports the raw reply text together with the cause, then closes the dialog and
                // shows a generic error.
                PgyCrashManager.reportCaughtException(ShareMyChargersActivity.this,new Exception("obj->"+msg.obj.toString(),e));
                dismissDialog();
                ToastShow("服务器数据返回错误");
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_commit:
                // Address and phone are required, and the phone must also pass Util.isMobileNO;
                // remark may be empty and is sent as is.
                String address = et_apply_address.getText().toString();
                String phone = et_apply_phone.getText().toString();
                String remark = et_apply_remark.getText().toString();
                if (TextUtils.isEmpty(address)) {
                    ToastShow("联系地址不能为空");
                    return;
                } else if (TextUtils.isEmpty(phone)) {
                    ToastShow("联系电话不能为空");
                    return;
                } else if (!Util.isMobileNO(phone)) {
                    ToastShow("请输正确的手机号码");
                    return;
                }
                String carportType;
                // The type is private only when its button is checked; otherwise public is sent,
                // even when neither button is checked.
                if (rbtn_private.isChecked()) {
                    carportType = Constants.CARPORT_TYPE_PRIVATE;
                } else {
                    carportType = Constants.CARPORT_TYPE_PUBLIC;
                }
                ShowDialog("正在提交数据");
                List<NameValuePair> pairList=new ArrayList<NameValuePair>();
                // Util.configBean must already be set at sign-in, since its token is read here.
                pairList.add(new BasicNameValuePair("token", Util.configBean.getToken()));
                pairList.add(new BasicNameValuePair("applicationType", Constants.APPLICATION_TYPE_SHARE));
                pairList.add(new BasicNameValuePair("carportType", carportType));
                pairList.add(new BasicNameValuePair("mobile", phone));
                pairList.add(new BasicNameValuePair("address", address));
                pairList.add(new BasicNameValuePair("remark", remark));
                // The reply comes back to handler under HANDLER_ACTION_SHARE_COMMIT.
                Post(Util.URL.COMMIT_APPLICATION_FORM,pairList,handler,HANDLER_ACTION_SHARE_COMMIT);
                break;
            default:
                break;
        }
    }
}
