/*
 * Binds a list of PileBean stations to rows that show the name, the distance from the current
 * location, the address and the slow and fast charger counts. Row buttons start a reservation, add
 * a favorite or start drive navigation. Reservation and favorite both depend on the static
 * Util.configBean login state. Each one runs an HTTP POST on its own thread and sends the response
 * text to the handler, with what set to 2 or 1. The handler runs on its looper, closes the shared
 * dialog, parses the JSON and shows a toast or opens AboutStopActivity. Navigation uses the static
 * Util.currentlatitude and Util.currentlongitude.
 */
package com.torrerex.hnem.electric.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.activity.AboutStopActivity;
import com.torrerex.hnem.electric.common.Constants;
import com.torrerex.hnem.electric.bean.PileBean;
import com.torrerex.hnem.electric.bean.SynchronizationBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 电站列表：预约、收藏、导航
 */
public class PileAdapter  extends BaseAdapter{
	List<PileBean> list;
	Context mContext;
	/**
	 * The caller supplies this one dialog, and reservation and navigation share it; each sets its
	 * own message before showing it.
	 */
	ProgressDialog dialog;
	AMapNavi aMapNavi;
	
	/**
	 * Makes the caller's dialog impossible to cancel with back or an outside touch, so only code
	 * closes it, as the handler does when a request result arrives.
	 */
	public PileAdapter(Context mContext, List<PileBean> datas, ProgressDialog dialog) {
		this.list = datas;
		this.mContext = mContext;
		this.dialog = dialog;
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("提示");
		dialog.setMessage("等待充电桩返回请求结果...");
		aMapNavi = AMapNavi.getInstance(mContext);
	}

	@Override
	public int getCount() {
		
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list==null?0:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A row is inflated only when there is none to reuse; a recycled row gets its holder back
		// from the view tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.pile_list_item, null);
			holder.title =  (TextView) convertView.findViewById(R.id.pile_title);
			holder.distance =  (TextView) convertView.findViewById(R.id.pile_distance);
			holder.address =  (TextView) convertView.findViewById(R.id.pile_address);
			holder.slow =  (TextView) convertView.findViewById(R.id.pile_slow);
			holder.quick =  (TextView) convertView.findViewById(R.id.pile_quick);
			holder.navigation = (LinearLayout) convertView.findViewById(R.id.pile_item_navigation);
			holder.collection = (LinearLayout) convertView.findViewById(R.id.pile_item_collection);
			holder.status = (TextView) convertView.findViewById(R.id.tx_status);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The counts are read at bind time and captured by the listeners, so a count of zero
		// blocks a reservation with a toast and no request is sent.
		final int slowChargerCount = list.get(position).getSlowChargers();
		final int quickChargerCount = list.get(position).getRapidChargers();

		/**
		 * 点击预约慢充按钮
		 */
		holder.slow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 判断用户是否已经登录
				 */
				if (Util.configBean!=null){
					if (slowChargerCount != 0) {
						// The station id is turned into a string by concatenation and sent with
						// the SLOW_CHARGER constant as the charge type.
						appointment(""+list.get(position).getStationId(), Constants.SLOW_CHARGER);
					}else {
						Toast.makeText(mContext,"没有可用的慢充电桩，无法预约",Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(mContext,"您尚未登录，无法使用服务",Toast.LENGTH_SHORT).show();
				}

			}
		});
		/**
		 * 点击预约快充按钮
		 */
		holder.quick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 判断用户是否已经登录
				 */
				if (Util.configBean!=null){
					if (quickChargerCount != 0) {
						appointment(""+list.get(position).getStationId(),Constants.FAST_CHARGER);
					}else {
						Toast.makeText(mContext,"没有可用的快充电桩，无法预约",Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(mContext,"您尚未登录，无法使用服务",Toast.LENGTH_SHORT).show();
				}

			}
		});
		//收藏
		holder.collection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**
				 * 判断用户是否登录
				 */
				if (Util.configBean!=null){
					if (Util.isNetworkAvailable(mContext)){
						// The POST blocks, so it runs on a new thread; the URL is COLLECT_FAVORITE
						// formatted with the token, and the response goes to the handler with what
						// 1, which marks it as a favorite result.
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<NameValuePair> nameValuePairs = new ArrayList<>();
								nameValuePairs.add(new BasicNameValuePair("stationId",""+list.get(position).getStationId()));
								String content = HttpClientUtil.sendPost(String.format(Util.URL.COLLECT_FAVORITE,Util.configBean.getToken()), nameValuePairs, "UTF-8");
								Message message  =  new Message();
								message.obj = content;
								message.what = 1;
								handler.sendMessage(message);
							}
						}).start();
					}
				} else {
					Toast.makeText(mContext,"您尚未登录，无法使用服务",Toast.LENGTH_LONG).show();
				}

			}
		});
		//导航
		holder.navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A latitude or longitude of exactly 0.0 counts as having no location fix, and
				// navigation is refused.
				if (Util.currentlatitude!=0.0&&Util.currentlongitude!=0.0){
					// getLonLat holds the longitude, a comma, then the latitude, so index 1
					// becomes the latitude: "113.2,23.1" gives an end point at latitude 23.1,
					// longitude 113.2.
					String loas[] = list.get(position).getLonLat().split(",");
					NaviLatLng mNaviStart = new NaviLatLng(Util.currentlatitude,Util.currentlongitude);
					NaviLatLng mNaviEnd = new NaviLatLng(Double.parseDouble(loas[1]),Double.parseDouble(loas[0]));
					List<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
					List<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
					mStartPoints.add(mNaviStart);
					mEndPoints.add(mNaviEnd);
					// The drive route is requested with one start point, one end point and no
					// waypoints; the dialog then shows a map-loading message.
					aMapNavi.calculateDriveRoute(mStartPoints, mEndPoints, null, 0);
					dialog.setMessage("地图正在加载中");
					dialog.show();
				}else {
					Toast.makeText(mContext,"定位失败，无法导航",Toast.LENGTH_LONG).show();
				}
			}
		});

		holder.address.setSelected(true);

		// One animation is shared by both buttons. It fades from opaque to transparent over 800
		// ms, and repeats indefinitely.
		AlphaAnimation malphaAnimation  = new AlphaAnimation(1, 0);
		malphaAnimation.setDuration(800);
		malphaAnimation.setRepeatCount(Animation.INFINITE);


		holder.quick.setAnimation(malphaAnimation);
		holder.slow.setAnimation(malphaAnimation);


		// The coordinate string is split again here for the distance; a value with no comma makes
		// loas[1] throw when the row is bound.
		String loas[] = list.get(position).getLonLat().split(",");
		//显示数据
		holder.title.setText(list.get(position).getStationName());
		// Util.gps2m gets the station's latitude and longitude, then the current ones; its result
		// is divided by 1000 and shown with a km suffix.
		holder.distance.setText(Util.gps2m(Double.parseDouble(loas[1]),Double.parseDouble(loas[0]) , Util.currentlatitude, Util.currentlongitude)/1000+"km");
		holder.address.setText(list.get(position).getAddr());
		holder.slow.setText(slowChargerCount+"个慢充");
		holder.quick.setText(quickChargerCount+"个快充");
		// The status reads no idle charger only when both counts are zero.
		if (slowChargerCount==0&&quickChargerCount==0){
			holder.status.setText("无空闲电桩");
		}else{
			holder.status.setText("空闲桩数");
		}
		return convertView;
	}
	
	/**
	 * Holds one row's views; it is created once for each inflated row and reused through the view
	 * tag.
	 */
	public class  ViewHolder{
    	 private TextView title;
         private  TextView distance;
         private TextView address;
         private  TextView slow;
         private   TextView quick;
		private LinearLayout navigation,collection;
		private TextView status;
    }
	/**
	 * 预约操作
	 * @param id
	 * @param type SLOW  FAST
	 */
	public  void  appointment(final  String  id,final String  type){
		if(Util.isNetworkAvailable(mContext)){
			if(Util.configBean !=null && !TextUtils.isEmpty(Util.configBean.getToken())){
				// The dialog is shown before the request thread starts, and the handler closes it.
				// Navigation may have left its own message in the shared dialog.
				dialog.setMessage("等待充电桩返回请求结果...");
				dialog.show();
				// The request thread sends the response body to the handler with what 2, which
				// marks it as a reservation result.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<NameValuePair> nameValuePairs = new ArrayList<>();
						nameValuePairs.add(new BasicNameValuePair("stationId",id));
						nameValuePairs.add(new BasicNameValuePair("chargeType",type));
						String content = HttpClientUtil.sendPost(String.format(Util.URL.CHARGERS_APPOINT,Util.configBean.getToken()),nameValuePairs,"UTF-8");
						Message message  = new Message();
						message.what = 2;
						message.obj  = content;
						handler.sendMessage(message);
					}
				}).start();
			}else{
				Toast.makeText(mContext,"您还没有登录，无法预约哦",Toast.LENGTH_SHORT).show();
			}
		}else{
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			Toast.makeText(mContext,"请检查网络状况",Toast.LENGTH_SHORT).show();
		}
	}
//----------------------------------handler------------------------------------------
	Handler  handler  =  new Handler(){
		public void  handleMessage(Message msg){
			//关闭对话框
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			/**
			 * 将返回的数据 解析为  JSONObject
			 */
			try {

				// A body that is not JSON makes parseObject throw and falls to the catch below;
				// getBooleanValue gives false when success is missing.
				JSONObject  jb  = JSON.parseObject(msg.obj.toString());
				boolean success = jb.getBooleanValue("success");
				switch (msg.what) {
					case 1:
						// 收藏结果
						if(Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK){
							if (success){
								Toast.makeText(mContext,"收藏成功" ,Toast.LENGTH_SHORT).show();
							}else {
								int errorCode = jb.getIntValue("errorCode");
								switch (errorCode){
									// Only in the favorite branch do codes 1300 and 1400 also call
									// Common.setShowLoginPage; the reservation branch shows the
									// same toasts without that call.
									case 1300:
										Toast.makeText(mContext,"您太久没有登录啦，请重新登陆" ,Toast.LENGTH_SHORT).show();
										Common.setShowLoginPage();
										break;
									case 1400:
										Toast.makeText(mContext,"获取当前用户登录信息失败，请重新登陆" ,Toast.LENGTH_SHORT).show();
										Common.setShowLoginPage();
										break;
									case 1413:
											Toast.makeText(mContext,"电站可收藏数已达最大数",Toast.LENGTH_SHORT).show();
											break;
									case 1421:
											Toast.makeText(mContext,"您已经收藏过啦",Toast.LENGTH_SHORT).show();
											break;
									default:
										Toast.makeText(mContext,"收藏失败" ,Toast.LENGTH_SHORT).show();
										break;
								}
							}
						}else{
							Toast.makeText(mContext,"服务器异常" ,Toast.LENGTH_SHORT).show();
						}
						break;
					case 2:
						// 预约结果
						if(Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK){
							if(success){
								// On success the same body is parsed a second time, as a
								// SynchronizationBean, and stored in the static
								// Util.synchronizationBean before the activity starts.
								Util.synchronizationBean = JSON.parseObject(msg.obj.toString(),SynchronizationBean.class);
								// The activity opens only when both csno and stationName are
								// non-empty; otherwise the case goes to the crash manager with the
								// user's mobile and the current time, and the user sees no toast.
								if(!TextUtils.isEmpty(Util.synchronizationBean.getCsno())&&!TextUtils.isEmpty(Util.synchronizationBean.getStationName())){
									mContext.startActivity(new Intent(mContext, AboutStopActivity.class));
								}else{
									PgyCrashManager.reportCaughtException(mContext, new Exception("预约成功，但返回预约内容为空。  【user】->"+ Util.configBean.getMobile()+", 当前时间->"+Util.getDateTime()));
								}
							}else{
								int errorCode = jb.getIntValue("errorCode");
								switch (errorCode) {
									case 1300:
										Toast.makeText(mContext, "您太久没有登录啦，请重新登陆", Toast.LENGTH_SHORT).show();
										break;
									case 1400:
										Toast.makeText(mContext, "获取当前用户登录信息失败，请重新登陆", Toast.LENGTH_SHORT).show();
										break;
									case 1431:
										Toast.makeText(mContext, "检测到该电站电费或停车费模版ID为空，预约失败", Toast.LENGTH_SHORT).show();
										break;
									case 1432:
										Toast.makeText(mContext, "当前电站处于不可用状态", Toast.LENGTH_SHORT).show();
										break;
									case 1403:
										Toast.makeText(mContext, "没有可用充电桩", Toast.LENGTH_SHORT).show();
										break;
									case 1409:
										Toast.makeText(mContext, "您当前还有未完成的订单，无法继续操作", Toast.LENGTH_SHORT).show();
										break;
									case 1423:
										Toast.makeText(mContext, "充电桩已离线，无法继续预约", Toast.LENGTH_SHORT).show();
										break;
									case 1425:
										Toast.makeText(mContext, "apiKey校验失败", Toast.LENGTH_SHORT).show();
										break;
									case 1430:
										Toast.makeText(mContext, "充电桩处于锁定超时状态，请联系管理员", Toast.LENGTH_SHORT).show();
										break;
									case 1405:
										Toast.makeText(mContext, "当前电站暂无法预约", Toast.LENGTH_SHORT).show();
										break;
									case 1424:
										Toast.makeText(mContext, "预约电桩类型错误", Toast.LENGTH_SHORT).show();
										break;
									case 1437:
										Toast.makeText(mContext, "无法使用其他运营商的预约服务", Toast.LENGTH_SHORT).show();
										break;
									case 1504:
										Toast.makeText(mContext, "预校验失败，请稍后再试", Toast.LENGTH_SHORT).show();
										break;
									case 1506:
										// extraData is read as hundredths of a yuan, so "500" is
										// shown as 5.0元.
										Toast.makeText(mContext, "您的余额不足" + Float.parseFloat(jb.getString("extraData")) / 100 + "元，无法进行预约", Toast.LENGTH_SHORT).show();
										break;
									case 1505:
										Toast.makeText(mContext, "服务器走神了，预约失败", Toast.LENGTH_SHORT).show();
										break;
									case 1419:
										Toast.makeText(mContext, "充电桩暂无响应，请稍候再试", Toast.LENGTH_SHORT).show();
										break;
									// Codes 1507 and 1508 share one message.
									case 1507:
									case 1508:
										Toast.makeText(mContext, "暂不支持预约", Toast.LENGTH_SHORT).show();
										break;
									default:
										// A code not listed above is shown to the user as the raw
										// error code.
										Toast.makeText(mContext, "抱歉，服务器目前无法正常为您服务，错误码：" + errorCode, Toast.LENGTH_SHORT).show();
										break;
								}
							}
						}else{
							Toast.makeText(mContext,"服务器异常",Toast.LENGTH_SHORT).show();
						}
						break;
				}
			} catch (Exception e) {
				// Parse failures and other exceptions are reported with the raw body attached, and
				// then a retry toast is shown.
				PgyCrashManager.reportCaughtException(mContext,new Exception("obj->"+msg.obj.toString(),e));
				Toast.makeText(mContext,"服务器异常,请稍后重试",Toast.LENGTH_SHORT ).show();
				dialog.dismiss();
			}
		}
	};
}
