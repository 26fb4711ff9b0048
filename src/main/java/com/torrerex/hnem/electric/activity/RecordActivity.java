/*
 * Shows the user's balance, which Util.configBean holds in hundredths of a yuan and the screen
 * shows in yuan, and refetches it on every resume or when Common calls GetIndividual. Tapping
 * pay_cz opens a full-screen popup for an amount of up to four characters. money_recharge checks
 * that amount, converts it to hundredths and, if the WeChat app can pay, calls pay. pay requests
 * an order on a worker thread and copies its fields into resultunifiedorder; genPayReq then fills
 * the shared PayReq and sendPayReq hands it to APP.api. Back closes the popup, passes the balance
 * to Common and finishes.
 */
package com.torrerex.hnem.electric.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的余额
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener, Common.OnIndividualer {
	private static final String TAG = "RecordActivity";
	ProgressDialog dialog;
	LinearLayout pay_cz;
	View view;
	RelativeLayout layout;
	LinearLayout layout2;
	PopupWindow popupWindow;
	Button tijiao;
	EditText money;
	TextView moneya;
	/**
	 * Created once in onCreate and refilled by genPayReq for each order.
	 */
	PayReq req;
	/**
	 * Written by the pay thread just before genPayReq reads it on that same thread.
	 */
	HashMap<String, String> resultunifiedorder;
	private final String SPBILL_CREATE_IP="203.0.113.76";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consumptionactivity);
		initView();
		setTitle("我的余额");
		Common.setIndividualer(this);
		req = new PayReq();
	}
    protected void onResume() {
    	super.onResume();
    	getUserInfo();
    }

	public void initView() {
		dialog = new ProgressDialog(this);
		pay_cz = (LinearLayout) findViewById(R.id.pay_cz);
		view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.recharge_money, null);
		layout = (RelativeLayout) view.findViewById(R.id.bg);
		layout2 = (LinearLayout) view.findViewById(R.id.bg_2);
		tijiao = (Button) view.findViewById(R.id.money_recharge);
		money = (EditText) view.findViewById(R.id.ed_money);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		moneya = (TextView) findViewById(R.id.money);
		// The stored balance is a string in hundredths; e.g. "12345" is shown as 123.45元.
		if (!TextUtils.isEmpty(Util.configBean.getBalance())) {
			String balance = Util.configBean.getBalance();
			balance = "" + Float.parseFloat(balance) / 100f;
			moneya.setText(balance + "元");
		}
		initOnClick();
	}

	public void initOnClick() {
		money.addTextChangedListener(textWatcher);
		pay_cz.setOnClickListener(this);
		layout.setOnClickListener(this);
		layout2.setOnClickListener(this);
		tijiao.setOnClickListener(this);

	}
	/** 0:consumptionactivity 1:recharge_money*/
	int index=0;
	/**
	 * When the text grows past four characters it is cut to the first four and the cursor moves to
	 * the end. The setText call re-enters onTextChanged with length 4, which stops there.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() > 4) {//最多只能输入4个字符
				money.setText(money.getText().toString().substring(0, 4));
				money.setSelection(money.getText().toString().length());
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	public void onClick(View v) {
		switch (v.getId()) {

		// Clears the last amount before showing the popup centred over the tapped view.
		case R.id.pay_cz:
			money.setText("");
			popupWindow.showAtLocation(v,  Gravity.CENTER, 0, 0);
			index=1;
			break;
		case R.id.bg:		
			index=0;
			popupWindow.dismiss();
			break;
		case R.id.money_recharge:
		
			String moneyStr = money.getText().toString();
			// Blank input and input that starts with a dot are rejected before any parsing.
			if(!moneyStr.equals("")&&!moneyStr.startsWith(".")){
				float moneyFloat;
				if(moneyStr.contains(".")){
					int len = moneyStr.length();
					if(len==1){
						ToastShow("请输入正确的充值金额");
						break;
					}
					int dotIndex = money.getText().toString().lastIndexOf(".");
					// This counts the digits after the last dot: "12.345" gives 6-2-1 = 3 and is
					// refused, while "12.34" gives 2 and passes.
					if((len-dotIndex-1)>2){
						ToastShow("充值金额最小单位只能到分");
						break;
					}
					moneyFloat = Float.parseFloat(moneyStr) * 100;
				}else{
					moneyFloat = Float.parseFloat(moneyStr) * 100;
				}
			    // 5000 hundredths is the 50 yuan minimum; four characters allow at most 9999 yuan.
			    if(moneyFloat >= 5000){
			    	// Rounded to the nearest whole cent for total_fee: 64.7f*100 is 6469.9995.
			    	String strMoney = String.valueOf(Math.round(moneyFloat));
			    	// Payment starts only when checkWeixinAppState passes; otherwise it has
			    	// already shown the reason and the popup stays open.
			    	if (checkWeixinAppState()) {
			    		pay(strMoney);
			    		popupWindow.dismiss();
			    	}
			    } else {
			    	ToastShow("输入金额不能小于50元");
			    }
			}else{
				ToastShow("请输入正确的充值金额");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The progress dialog stays up until sendPayReq or the failure branch below dismisses it.
	 */
	public void pay(final String money) {
		ShowDialog("微信订单生成中");
			new Thread() {
				public void run() {
					List<NameValuePair> pairList = new ArrayList<NameValuePair>();
					pairList.add(new BasicNameValuePair("token", Util.configBean.getToken()));
					pairList.add(new BasicNameValuePair("body", "APP端用户充值"));
					pairList.add(new BasicNameValuePair("total_fee", money));
					pairList.add(new BasicNameValuePair("spbill_create_ip", SPBILL_CREATE_IP));
					pairList.add(new BasicNameValuePair("trade_type", "APP"));
					// A blocking request, which is why it runs on this worker thread.
					String content = HttpClientUtil.sendPost(Util.URL.WX_PAY, pairList, "UTF-8");
					JSONObject jsonObject = JSON.parseObject(content);
					// A failed request gives an empty body, and a refused order has no prepayid.
					if (jsonObject == null || !jsonObject.getBooleanValue("success")) {
						// Dialog and toast changes are posted back to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								dismissDialog();
								ToastShow("微信订单生成失败");
							}
						});
						return;
					}
					// The server's names are stored under the keys genPayReq reads: "prepayid"
					// becomes prepay_id and "timestamp" becomes timeStamp.
					resultunifiedorder= new HashMap< String,String>();
					resultunifiedorder.put("prepay_id", jsonObject.getString("prepayid"));
					resultunifiedorder.put("partnerid", jsonObject.getString("partnerid"));
					resultunifiedorder.put("sign", jsonObject.getString("sign"));
					resultunifiedorder.put("noncestr", jsonObject.getString("noncestr"));
					resultunifiedorder.put("timeStamp", jsonObject.getString("timestamp"));
					resultunifiedorder.put("sign", jsonObject.getString("sign"));
					// Runs on this worker thread, right after the map is filled.
					genPayReq();
				}
			}.start();
			
			
		
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. It closes the popup if open, passes the balance in yuan to
		// Common and finishes. Other keys return false without calling super.
		boolean flag=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(index==1){
				popupWindow.dismiss(); 
				index=0;	
			}
			if (!TextUtils.isEmpty(Util.configBean.getBalance())) {
				String balance = Util.configBean.getBalance();
				Common.SetIndividualerMoneyer(Float.parseFloat(balance) / 100f + "元");
			}
			flag = true;
			finish();
		}return flag; 
	}
	
	private void sendPayReq() {
		APP.api.sendReq(req);
		dismissDialog();
	}

	private void genPayReq() {
		if (checkWeixinAppState()) {
			req.appId 		= Util.APP_ID;
			req.partnerId = resultunifiedorder.get("partnerid");
			req.prepayId	= resultunifiedorder.get("prepay_id");
			// A fixed value; every other field comes from the server's order reply.
			req.packageValue = "Sign=WXPay";
			req.nonceStr 	= resultunifiedorder.get("noncestr");
			req.timeStamp 	= resultunifiedorder.get("timeStamp");
			req.sign 		= resultunifiedorder.get("sign");
			sendPayReq();
		}

	}

	/**
	 * Returns true only when the app is installed and supports the API. Otherwise it shows a toast
	 * naming the check that failed.
	 */
	public boolean checkWeixinAppState() {
		boolean flag = false;
		if (!APP.api.isWXAppInstalled()) {
			ToastShow("没有安装微信，无法使用微信支付功能");
		} else if (!APP.api.isWXAppSupportAPI()) {
			ToastShow("当前微信版本不支持支付功能，请先升级微信并再次尝试");
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void GetIndividual(String money) {
		ShowDialog("刷新信息中");
		getUserInfo();
	}

	/**
	 * Puts the token into the URL template and sends the request on a worker thread, then hands
	 * the raw body to handler as msg.obj with what left at 0.
	 */
	public void getUserInfo(){
		new Thread(){
			public void run() {
				String content = HttpClientUtil.sendPost(String.format(Util.URL.GET_USER_INFO,Util.configBean.getToken()), "UTF-8");
				Message message = new Message();
				message.obj = content;
				handler.sendMessage(message);
			}
		}.start();
	}
	// 获取当前用户信息接口返回信息判断
	Handler handler = new Handler() {
		// A status of 400 or above means the body carries an error msg to show. Otherwise a
		// non-empty body replaces the shared Util.configBean, and the dialog is dismissed only
		// when a balance is present.
		public void handleMessage(Message msg) {
			try{
				if(Util.HTTP_STATUS_CODE>=400){
					JSONObject jsonObject=JSON.parseObject(msg.obj.toString());
					ToastShow(jsonObject.getString("msg"));
				}else{
					if (!msg.obj.toString().isEmpty()) {
						Util.configBean = JSON.parseObject(msg.obj.toString(),
								ConfigBean.class);
					}
					if (!TextUtils.isEmpty(Util.configBean.getBalance())) {
						String balance = Util.configBean.getBalance();
						balance = "" + Float.parseFloat(balance) / 100f;
						moneya.setText(balance + "元");
						dismissDialog();
					}
				}
			}catch(Exception e){
				// A parse error or a missing body dismisses the dialog, reports the raw body with
				// its cause and shows a server data error toast.
				RecordActivity.this.dismissDialog();
				PgyCrashManager.reportCaughtException(mContext,
						new Exception("obj->"+msg.obj.toString(), e));
				ToastShow("服务器数据返回错误");
			}

		}
	};


}
