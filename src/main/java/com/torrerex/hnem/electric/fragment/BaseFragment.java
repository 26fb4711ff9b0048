/*
 * Base fragment that gives subclasses a shared progress dialog, a toast helper and background HTTP
 * calls. Post, Get and ObtainAccessToken check the network, then run the request on a new thread.
 * They hand the reply string to the caller's handler as Message.obj, with Message.what set to the
 * caller's code so one handler can tell replies apart. ObtainSpTokenStatus then reads a token
 * reply on the handler's side.
 */
package com.torrerex.hnem.electric.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.common.Constants;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 基类
 * */
public class BaseFragment extends Fragment implements Common.OnCustomMessageer{
	private static final String TAG = "BaseFragment";
    /**
     * Created in onCreate, so ShowDialog and dismissDialog must not run before it. The one dialog
     * is reused for every message.
     */
    ProgressDialog dialog;
    Activity mContext;
	View rootView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = new ProgressDialog(getActivity());
		mContext = getActivity();
	}
    // 显示
    public void ShowDialog(String message) {
        // Closing the dialog first lets a second call swap the message on the same dialog rather
        // than calling show on one that is already up.
        dismissDialog();
        dialog.setTitle("提示");
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    // 隐藏
    public void dismissDialog(){
        if(dialog.isShowing()){
        	dialog.dismiss();
        }
    }
    /**
     * With no network it closes the progress dialog, toasts and sends nothing. The other Post and
     * Get do the same.
     */
    public void Post(final String url,final List<NameValuePair> paramList,final Handler handler,final int code){
    	if(Util.isNetworkAvailable(mContext)){
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					String result = HttpClientUtil.sendPost(url, paramList, "UTF-8");
					Message message = new Message();
					message.obj = result;
					message.what = code;
					handler.sendMessage(message);
				}
			}).start();
    	}else{
    		dismissDialog();
    		ToastShow("请检查你的网络状况...");
    	}
    }
    public void Post(final String url,final Handler handler,final int code){
    	if(Util.isNetworkAvailable(mContext)){
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					String result = HttpClientUtil.sendPost(url, "UTF-8");
					Message message = new Message();
					message.obj = result;
					message.what = code;
					handler.sendMessage(message);
				}
			}).start();
    	}else{
    		dismissDialog();
    		ToastShow("请检查你的网络状况...");
    	}
    }
    public void Get(final String url,final Handler handler,final int code){
    	if(Util.isNetworkAvailable(mContext)){
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					String result = HttpClientUtil.sendGet(url, "UTF-8");
					Message message = new Message();
					message.obj = result;
					message.what = code;
					handler.sendMessage(message);
				}
			}).start();
    	}else{
    		dismissDialog();
    		ToastShow("请检查你的网络状况...");
    	}
    }
    public void ToastShow(String msg){
    	Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
    //获取访问令牌
	public void ObtainAccessToken( final Handler handler, final int code){
		// Sends Constants.SP_API_KEY as the apiKey form field. Unlike Post and Get, the no-network
		// branch leaves the progress dialog as it is.
		if (Util.isNetworkAvailable(mContext)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("apiKey", Constants.SP_API_KEY));
					String result = HttpClientUtil.sendPost(Util.URL.API_ACCESSTOKEN, paramList, "UTF-8");
					Message message = new Message();
					message.what = code;
					message.obj = result;
					handler.sendMessage(message);
				}
			}).start();
		} else {
			ToastShow("请检查你的网络状况");
		}
	}
	//解析访问令牌的返回值，成功返回1，失败返回0
	public int ObtainSpTokenStatus(String msg){
		int code = 0;
		//解析返回值
		JSONObject jsonObject = JSON.parseObject(msg);
		// Shows toasts, so it belongs on a looper thread such as the handler that got the reply.
		// {"success":true,"accessToken":"abc"} stores "Basic abc" in memory and in shared
		// preferences under spAccessToken, and returns 1. {"success":false,"errorCode":1400}
		// toasts the missing-token message and returns 0.
		boolean success = jsonObject.getBooleanValue("success");
		if(success){
			Util.spAccessToken = "Basic " + jsonObject.getString("accessToken");
			Util.saveStringValueToSharedPreferences(mContext, "spAccessToken", Util.spAccessToken);
			code = 1 ;
		}else{
			int errorCode = jsonObject.getIntValue("errorCode");
			if(errorCode == 1400){
				ToastShow("请求的令牌不存在");
			}else{
				ToastShow("抱歉，服务器目前无法正常为您服务，错误码："+jsonObject.getInteger("errorCode"));
			}
		}
		return code;
	}

	/**
	 * Code 44 shows an alert, built on getActivity(), saying a reserved order was cancelled
	 * because no charging began in time. Code 109 is passed on as Common.setOrder(1). Other codes
	 * are ignored.
	 */
	@Override
	public void getCustomMessage(int code) {
		switch (code) {
		case 44:
			Log.i(TAG, "getCustomMessage -> 44");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("您在预约订单的保留时间内未进行充电操作，已自动取消订单。")
                    .setTitle("提示")
                    .setNegativeButton("知道了", null)
                    .create().show();
			break;
		case 109:
			Common.setOrder(1);
			break;
		default:
			break;
		}
	}

}
