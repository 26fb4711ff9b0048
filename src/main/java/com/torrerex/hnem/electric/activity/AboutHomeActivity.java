/*
 * Shows the user's current charging-station reservation and counts down how long it is held.
 * Labels are filled from Util.synchronizationBean. The hold end is computed from the start time
 * plus the retain minutes. A background thread ticks the hours/minutes/seconds fields once a
 * second and posts the formatted text to the shared handler as what 10001. The confirm button
 * calls Park, whose reply (case 3) opens AboutArriveActivity. The cancel button calls Cancel,
 * whose reply (case 1) schedules a delayed user sync (case 2) that decides whether to close the
 * page. Codes pushed through Common arrive in getCustomMessage.
 */
package com.torrerex.hnem.electric.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 预约保留页面
@SuppressLint("NewApi")
public class AboutHomeActivity extends BaseActivity implements View.OnClickListener,
		Common.OnCustomMessageer {
	// 日志标志
	private static final String TAG = "AboutHomeActivity";
	private int hours; // 剩余时间小时数
	private int minutes;// 剩余时间分钟数
	private int seconds;// 剩余时间秒数
	private int carrySeconds;// 换算的秒数
	private String hoursS;
	private String minutesS;
	private String secondsS;
	private TextView yue_time;
	private CountDownTimer countDownTimer = null;
	// 界面提示ui
	private TextView retainaddress;
	private TextView retaindesc;
	private TextView retainalias;
	private TextView retaintitle;
	private TextView retaintype;

	private String addr;
	private String title;
	private String alias;
	private String type;
	private String desc;
	/**
	 * Loop flag of the countdown thread; it turns false when the count reaches 0:00:00, and the
	 * tick sent in that pass carries "0" instead of a time.
	 */
	private boolean timeIf = true;
	/** Runs the countdown; interrupted when the page is destroyed. */
	private Thread timerThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abouthome);
		setTitle("预约");
		// Registers this page as the receiver of Common's custom codes, handled in
		// getCustomMessage.
		Common.setMessageer(this);
		initView();
		initData();

	}

	@SuppressLint("NewApi")
	public void initView() {
		// 设置监听

		findViewById(R.id.yd_determine).setOnClickListener(this);
		findViewById(R.id.yd_cancellation).setOnClickListener(this);

		yue_time = (TextView) findViewById(R.id.yue_time);
		retainaddress = (TextView) findViewById(R.id.retainaddress);
		retaindesc = (TextView) findViewById(R.id.retaindesc);
		retaintype = (TextView) findViewById(R.id.retaintype);
		retaintitle = (TextView) findViewById(R.id.retaintitle);
		retainalias = (TextView) findViewById(R.id.retainalias);
		// 填提示信息
		addr = Util.synchronizationBean.getAddr();
		title = Util.synchronizationBean.getStationName();
		alias = Util.synchronizationBean.getAlias();
		type = Util.synchronizationBean.getType();
		desc = Util.synchronizationBean.getDesc();

		// Each getter must return a non-null string, because isEmpty is called on it; an empty
		// value leaves the layout's default text in place.
		if (!addr.isEmpty()) {
			retainaddress.setText(addr);
		}
		if (!desc.isEmpty()) {
			retaindesc.setText(desc);
		}
		if (!alias.isEmpty()) {
			retainalias.setText(alias);
		}
		if (!title.isEmpty()) {
			retaintitle.setText(title);
		}
		if (!type.isEmpty()) {
			retaintype.setText(Util.initType(type));
		}
		retainaddress.setSelected(true);
		retaindesc.setSelected(true);

	}

	public void initData() {
		// 电桩预约时间
		String yuandian;
		String yuandianT;
		String[] split = null;
		String[] split1 = null;
		// startTime is read as "date time" with a colon-separated time. Retain minutes are added
		// to the minute part and carried into hours. For example, "d 10:50:00" with retain 20
		// gives m = 70, then h = 11 and m = 10, so the result is "d 11:10:0", with no zero
		// padding.
		if (!Util.synchronizationBean.getStartTime().isEmpty()) {
			yuandian = Util.synchronizationBean.getStartTime();
			split = yuandian.split(" ");
			yuandian = split[0];
			yuandianT = split[1];
			split1 = yuandianT.split(":");
			int h = Integer.parseInt(split1[0]);
			int m = Integer.parseInt(split1[1])
					+ Integer.parseInt(Util.synchronizationBean.getRetain());
			int s = Integer.parseInt(split1[2]);
			boolean ifM = true;
			while (ifM) {
				if (m > 60) {
					h = h + 1;
					m = m - 60;
				} else {
					ifM = false;
				}
			}
			yuandianT = h + ":" + m + ":" + s;
			yuandian = yuandian + " " + yuandianT;
			// 计算剩余的时、分、秒
			long[] time = Util.getDistanceTime(
					Util.synchronizationBean.getNowTime(), yuandian);
			hours = (int) time[0];
			minutes = (int) time[1];
			seconds = (int) time[2];
			// 时间
			timerThread = new Thread(runnable);
			timerThread.start();
		}

	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			try {
				while (timeIf) {
					// Each pass sleeps one second, then decrements with borrowing. For example,
					// 1:00:00 becomes 0:59:59 and 0:01:00 becomes 0:00:59. Once 0:00:00 is
					// reached, the next pass clears timeIf.
					Thread.sleep(1000);
					if (seconds > 0) {
						seconds = seconds - 1;
					} else {
						if (minutes > 0) {
							minutes = minutes - 1;
							if (carrySeconds < 0) {
								seconds = carrySeconds + 59;
								carrySeconds = 0;
							} else {
								seconds = 59 - carrySeconds;
								carrySeconds = 0;
							}
						} else {
							if (hours == 0) {
								timeIf = false;
							} else {
								hours = hours - 1;
								minutes = 59;
								seconds = 59;
							}
						}
					}
					Message message = new Message();
					// 单位小时前拼0
					if ((hours + "").length() < 2) {
						hoursS = "0" + hours;
					} else {
						hoursS = hours + "";
					}
					// 前拼0
					if ((seconds + "").length() < 2) {
						secondsS = "0" + seconds;
					} else {
						secondsS = seconds + "";
					}
					// 单位分前拼0
					if ((minutes + "").length() < 2) {
						minutesS = "0" + minutes;
					} else {
						minutesS = minutes + "";
					}
					if (timeIf) {
						message.obj = hoursS + ":" + minutesS + ":" + secondsS;
					} else {
						message.obj = "0";
					}

					message.what = 10001;
					// The handler was created on the UI thread, so the label is updated there
					// rather than on this worker thread.
					handler.sendMessage(message);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				// Timer ticks (10001) carry the time text, not JSON.
				JSONObject obj = msg.what == 10001 ? null : JSON.parseObject(msg.obj.toString());
				// success is false for timer ticks and for replies whose "success" field is
				// missing or false.
				boolean success = obj != null && obj.getBooleanValue("success");
				switch (msg.what) {
				case 1:// 取消预约请求结束时回调
					// A status below 400 starts a wait of Util.COUNTDOWN ms and then the user
					// sync. The break skips dismissDialog, so the waiting dialog stays up until
					// case 2 closes it.
					if (Util.HTTP_STATUS_CODE < 400) {
						countDownTimer = new CountDownTimer(Util.COUNTDOWN, 1000) {

							@Override
							public void onTick(long millisUntilFinished) {

							}

							@Override
							public void onFinish() {
								// 用户同步接口
								Post(String.format(Util.URL.USERS_SYNC,
										Util.configBean.getToken()), null,
										handler, 2);
							}
						}.start();
						break;
					}
					dismissDialog();
					break;
				case 2: // 用户同步回调
					// Only HTTP 200 with success reads info. Info with status 2 or higher means
					// the cancel did not take effect. Empty info, or a lower status, closes the
					// page.
					if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) { // 同步请求成功
						if (success) {
							JSONObject info = obj.getJSONObject("info"); // 同步请求的info字段

							boolean cancelFailed = info.size() > 0
									&& info.getIntValue("status") >= 2;
							if (cancelFailed) {
								ToastShow("取消预约失败");
							} else {
								finish();
							}
						} else {
							ToastShow("预约失败");
						}
					} else {
						Log.e(TAG, "handleMessage: what->2 服务器异常");
						ToastShow("服务器异常");
					}
					dismissDialog();
					break;
				case 3: // 停车请求结束回调

					Log.e("msg", msg.obj.toString());

					// On success the arrive page gets the station details, sta "1" and the
					// server's autoCloseTime; a refused park shows the error code. This page stays
					// open.
					if (Util.HTTP_STATUS_CODE < 400 && success) {
						// 跳转至到达页面
						Intent intent = new Intent(AboutHomeActivity.this,
								AboutArriveActivity.class);
						intent.putExtra("addr",
								Util.synchronizationBean.getAddr());
						intent.putExtra("stationName",
								Util.synchronizationBean.getStationName());
						intent.putExtra("alias",
								Util.synchronizationBean.getAlias());
						intent.putExtra("type",
								Util.synchronizationBean.getType());
						intent.putExtra("desc",
								Util.synchronizationBean.getDesc());
						intent.putExtra("csno",
								Util.synchronizationBean.getCsno());
						intent.putExtra("sta", "1");
						intent.putExtra("autoCloseTime",
								obj.getString("autoCloseTime"));
						startActivity(intent);
					} else if (Util.HTTP_STATUS_CODE < 400) {
						ToastShow("抱歉，服务器目前无法正常为您服务，错误码：" + obj.getIntValue("errorCode"));
					}
					dismissDialog();
					break;
				case 10001: // 更新保留时间回调
					// The final tick's "0" means the hold ran out, so the page closes.
					if (msg.obj.toString().equals("0")) {
						ToastShow("充电桩暂无响应，请稍后再试");
						finish();
					} else {
						yue_time.setText(msg.obj.toString());
					}
					break;
				}
			} catch (Exception e) {
				dismissDialog();
				PgyCrashManager.reportCaughtException(mContext, e);
				ToastShow("服务器数据返回错误");
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Neither the countdown nor a pending cancel check may act on the closed page.
		if (timerThread != null) {
			timerThread.interrupt();
		}
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	public void Cancel() {
		ShowDialog("等待充电桩返回请求结果...");
		Post(String.format(Util.URL.CHARGERS_APPOINT_CANCEL,
				Util.configBean.getToken()), handler,
				1);
	}

	@Override
	public void getCustomMessage(int code) {
		dismissDialog();
		switch (code) {
		case 6: // 预约结束
			// The pending user sync is cancelled so it cannot post for a closed page.
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
			finish();
			break;
		case 44:
			Log.i(TAG, "getCustomMessage -> 44");
			new AlertDialog.Builder(this)
			.setMessage("您在预约订单的保留时间内未进行充电操作，已自动取消订单。")
			.setTitle("提示")
			.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			})
			.create()
			.show();
			break;
		case 109:
			// Code 109 only records order 1 through Common; the page stays open.
			Common.setOrder(1);
			break;
		}
	}

	public void Park() {
		ShowDialog("正在加载中");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The park request sends the token, the reserved charger's csno as chargerId, and
		// serviceType "2"; its reply is handled as case 3.
		params.add(new BasicNameValuePair("token", Util.configBean
				.getToken()));
		params.add(new BasicNameValuePair("chargerId",
				Util.synchronizationBean.getCsno()));
		params.add(new BasicNameValuePair("serviceType", "2"));
		Post(Util.URL.PARK, params, handler, 3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_shar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The shar item shares through Util.share2weixin with argument 1; any other item goes to
		// the base class.
		if (item.getItemId() == R.id.shar) {
			Util.share2weixin(mContext, 1);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.yd_determine: // 确定按钮
			Park();
			break;
		case R.id.yd_cancellation: // 取消预约按钮
			Cancel();
			break;
		}
	}
}
