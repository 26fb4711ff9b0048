/*
 * Collects feedback text, refuses blank input on the UI thread, and otherwise posts it with type 1
 * and the stored token from a background thread through the inherited Post helper, handing over
 * handler and what value 1. The handler then parses the JSON reply on the main thread. With HTTP
 * 200 and success it thanks the user and closes the screen; otherwise it maps errorCode to a
 * toast, and codes 1300 and 1400 also ask Common to show the login page.
 */
package com.torrerex.hnem.electric.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OpinionAcitvity extends BaseActivity implements View.OnClickListener {

	Button  submit;
EditText content;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion);
		setTitle("投诉建议");
		initView();
	}

	public void initView() {
		dialog = new ProgressDialog(mContext);
		submit = (Button) findViewById(R.id.opinion_submit);

		content= (EditText) findViewById(R.id.opinion_content);

		initOnClick();
	}

	public void initOnClick() {

		submit.setOnClickListener(this);

	}
	
	
	/**
	 * Created in a field initializer while the activity is built, so it is bound to the main
	 * looper and its toasts and finish run on the UI thread even though Post is called from a
	 * worker.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			try{
				// Only what 1 is handled; submitAdvice passes 1 with this handler to Post.
				if (what == 1) {
					JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
					boolean success = jsonObject.getBooleanValue("success");
					// The status is read from the shared Util field, not from the message, and any
					// value other than 200 wins over whatever the body says.
					if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
						if (!success) {
							try {
								int errorCode = jsonObject.getIntValue("errorCode");
								// 1401 and 1405 show the same empty-content toast; any other code
								// is shown with its number.
								switch (errorCode) {
									case 1300:
										ToastShow("您太久没有登录啦，请重新登陆");
										Common.setShowLoginPage();
										break;
									case 1400:
										ToastShow("获取当前用户登录信息失败，请重新登陆");
										Common.setShowLoginPage();
										break;
									case 1401:
										ToastShow("反馈意见内容不能为空");
										break;
									case 1405:
										ToastShow("反馈意见内容不能为空");
										break;
									default:
										ToastShow("抱歉，服务器目前无法正常为您服务，错误码："+errorCode);
								}
							}catch (JSONException e){
								e.printStackTrace();
							}
						}else{
							ToastShow("感谢你提出的意见");
							finish();
						}
					}else{
						ToastShow("提交意见反馈失败");
					}

				}
			}catch (Exception e){
				OpinionAcitvity.this.dismissDialog();
				PgyCrashManager.reportCaughtException(mContext,
						new Exception("obj->"+msg.obj.toString(), e));
				ToastShow("服务器异常");
			}

		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.opinion_submit:
			submitAdvice();
			break;
		default:
			break;
		}
	}

	public void submitAdvice() {
		// Whitespace-only text counts as empty, which matches the trimmed value sent below.
		if(content.getText().toString().trim().equals("")){
			Toast.makeText(this, "请填写内容", Toast.LENGTH_LONG).show();
		}else{
			// The text is read again inside the thread, so the value sent is whatever the field
			// holds when the thread runs.
			new Thread(){
				@Override
				public void run() {
					List<NameValuePair> pairList = new ArrayList<NameValuePair>();
					pairList.add(new BasicNameValuePair("type", "1"));
					pairList.add(new BasicNameValuePair("content",content.getText().toString().trim()));
					pairList.add(new BasicNameValuePair("token", Util.configBean.getToken()));
					Post(Util.URL.ADVICE,pairList,handler,1);
				}
			}.start();
		}
	}
	/**
	 * Accepts 3-3-4 or 2-4-4 digit groups, each with an optional parenthesised first group and an
	 * optional dash or space between groups; e.g. "123-456-7890" matches the first form and "(01)
	 * 2345-6789" the second.
	 */
	public static boolean isPhoneNumberValid(String phoneNumber)  
    {  
       boolean isValid = false;  
        String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";  
        String expression2 = "^\\(?(\\d{2})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";  
       CharSequence inputStr = phoneNumber;  
        /* 
           * 创建Pattern对象 
           */  
        Pattern pattern = Pattern.compile(expression);  
        /* 
           * 判断用户输入是否电话格式 
           */  
        Matcher matcher = pattern.matcher(inputStr);  
        Pattern pattern2 = Pattern.compile(expression2);  
        Matcher matcher2 = pattern2.matcher(inputStr);  
        if (matcher.matches() || matcher2.matches())  
        {  
            isValid = true;  
        }  
        return isValid;  
    }  



}
