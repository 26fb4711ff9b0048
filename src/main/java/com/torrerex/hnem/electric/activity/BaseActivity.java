/*
 * Base screen that the other activities extend. It wraps each layout in a toolbar, shares one
 * progress dialog and short toasts, and runs HTTP calls on background threads. Each request helper
 * checks connectivity, starts a new thread for the call, and sends the response string to the
 * caller's Handler, with the caller's code in Message.what. mContext and dialog are set in
 * onCreate, so subclasses must call super.onCreate before using any helper. setContentView must
 * run before setTitle, because setTitle writes through mToolBarHelper.
 */
package com.torrerex.hnem.electric.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.common.Constants;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.HttpClientUtil;
import com.torrerex.hnem.electric.utils.ToolBarHelper;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseActivity extends AppCompatActivity implements Common.OnCustomMessageer {

    private static final String TAG = "BaseActivity";
    /**
     * Single dialog reused by ShowDialog and dismissDialog. It is created in onCreate, so calling
     * either method before super.onCreate dereferences null.
     */
    ProgressDialog dialog;
    public Toolbar toolbar;
    public TextView mTitle;
    private ToolBarHelper mToolBarHelper;
    /**
     * Refers to this activity once onCreate has run; the network check, toasts, the finishing test
     * in ShowDialog and subclass crash reports all go through it.
     */
    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PgyCrashManager.register(this);
        dialog = new ProgressDialog(this);
        mContext = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout id is handed to ToolBarHelper, and the view it builds is installed in place
        // of the raw layout. mToolBarHelper is assigned only here, so setTitle needs this override
        // to have run first.
        mToolBarHelper = new ToolBarHelper(this, layoutResID);
        toolbar = mToolBarHelper.getToolBar();
        // The toolbar's own title is blanked; setTitle forwards every title to mToolBarHelper
        // instead.
        toolbar.setTitle("");
        // This calls the View overload of setContentView, not this int override, so there is no
        // recursion.
        setContentView(mToolBarHelper.getContentView());
        /*把 toolbar 设置到Activity 中*/
        setSupportActionBar(toolbar);
        /*自定义的一些操作*/
        onCreateCustomToolBar(toolbar);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Appending "" turns a null title into the text "null" rather than failing.
        mToolBarHelper.setmTitle(title + "");
    }

    /**
     * Runs after setSupportActionBar, so subclasses can override it to adjust the installed
     * toolbar; the default removes the relative content insets.
     */
    public void onCreateCustomToolBar(Toolbar toolBar) {
        toolBar.setContentInsetsRelative(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here. The current screen is identified by
        // getLocalClassName, the name relative to the app package (for example
        // "activity.EmailActivity"), and each branch returns the result code its caller waits for.
        if (item.getItemId() == android.R.id.home) {
            Log.d(TAG, getLocalClassName());
            if (getLocalClassName().equals("activity.ModifyPwdActivity")) {
                Intent intent = new Intent();
                // Up from the password screen returns an empty password with result code 10010.
                intent.putExtra("password", "");
                setResult(10010, intent);
                finish();
            } else if (getLocalClassName().equals("activity.EmailActivity")) {
                Intent intent = new Intent();
                // Returns the unchanged email that came in the launching Intent, with code 10086,
                // the same reply EmailActivity.onKeyDown gives for Back.
                intent.putExtra("email", getIntent().getStringExtra("email"));
                setResult(10086, intent);
                finish();
            } else if (getLocalClassName().equals("activity.ModifyNameActivity")) {
                Intent intent = new Intent();
                intent.putExtra("name", getIntent().getStringExtra("name"));
                setResult(1001, intent);
                finish();
            } else if (getLocalClassName().equals("activity.RecordActivity")) {
                // The stored balance is divided by 100 before it is pushed to Common; a balance of
                // "2550" is sent as "25.5". An empty balance skips the update and the screen
                // simply finishes.
                if (!TextUtils.isEmpty(Util.configBean.getBalance())) {
                    String balance = Util.configBean.getBalance();
                    float yuan = Float.parseFloat(balance);
                    yuan = yuan / 100;
                    Common.SetIndividualerMoneyer(yuan + "");
                }
                finish();
            } else {
                finish();
            }
        } else {
            // Items other than Up use the default handling; the Up path always reports the event
            // as consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * 显示dialog
     *
     * @param msg 显示的提示内容
     */
    public void ShowDialog(String msg) {
        // The dialog is not shown for an activity that is already finishing.
        if (!((Activity) mContext).isFinishing()) {
            dialog.setTitle("提示");
            dialog.setMessage(msg);
            // Neither Back nor an outside tap can close the dialog, so every request path must end
            // in dismissDialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);// 点击外围不能取消对话框
            dialog.show();
        }
    }

    /**
     * 关闭dialog
     */
    public void dismissDialog() {
        // Does nothing when the dialog is not showing, so error paths can call it unconditionally.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * @param url     地址
     * @param params  参数
     * @param handler 接受数据
     * @param code    处理标识
     */
    public void Post(final String url, final List<NameValuePair> params,
                     final Handler handler, final int code) {
        // When offline, no thread starts and the Handler never receives a message; the dialog is
        // dismissed and a toast is shown instead.
        if (Util.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the worker thread. The response string goes in obj and the caller's
                    // code in what, so one Handler can tell several requests apart.
                    String str = HttpClientUtil.sendPost(url, params, "UTF-8");
                    Message msg = new Message();
                    msg.obj = str;
                    msg.what = code;
                    // Delivery happens on the Handler's own thread, which is where callers update
                    // views, not on this worker.
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            dismissDialog();
            ToastShow("请检查你的网络状况...");
        }

    }

    /**
     * Same flow as Post, but the body is a prebuilt nameAndValues string passed to sendUploadPost.
     */
    public void uploadPost(final String url, final String nameAndValues, final Handler handler, final int code) {
        if (Util.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = HttpClientUtil.sendUploadPost(url, nameAndValues, "UTF-8");
                    Message msg = new Message();
                    msg.obj = result;
                    msg.what = code;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            dismissDialog();
            ToastShow("请检查你的网络状况...");
        }
    }

    /**
     * Overload that posts with no form parameters.
     */
    public void Post(final String url, final Handler handler, final int code) {
        if (Util.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String str = HttpClientUtil.sendPost(url, "UTF-8");
                    Message msg = new Message();
                    msg.obj = str;
                    msg.what = code;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            dismissDialog();
            ToastShow("请检查你的网络状况...");
        }

    }


    /**
     * GET counterpart of Post with the same offline handling and message format.
     */
    public void Get(final String url, final Handler handler, final int code) {
        if (Util.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String str = HttpClientUtil.sendGet(url, "UTF-8");
                    Message msg = new Message();
                    msg.obj = str;
                    msg.what = code;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            dismissDialog();
            ToastShow("请检查你的网络状况...");
        }

    }

    /**
     * 提示信息
     *
     * @param msg 信息内容
     */
    public void ToastShow(String msg) {
        // Uses mContext, so it only works after onCreate.
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取SpAccesstoken
     *
     * @param handler
     * @param code
     */
    public void ObtainSpAccessToken(final Handler handler, final int code) {
        // Posts the apiKey constant to the access-token endpoint. The offline branch shows a toast
        // but, unlike the other helpers, does not dismiss the dialog.
        if (Util.isNetworkAvailable(mContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("apiKey", Constants.SP_API_KEY));
                    String result = HttpClientUtil.sendPost(Util.URL.API_ACCESSTOKEN, params, "UTF-8");

                    Message msg = new Message();
                    msg.what = code;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        } else {
            ToastShow("请检查你的网络状况");
        }
    }

    /**
     * 处理获取SpAccessToken的结果
     *
     * @param json
     */
    public int ObtainSpTokenStatus(String json) {
        // Returns 1 when the response reports success, otherwise 0. On success the token is stored
        // globally with a "Basic " prefix, so "abc" becomes "Basic abc". Only errorCode 1400
        // produces a toast; other failures are silent.
        int status = 0;
        JSONObject obj = JSON.parseObject(json);
        if (obj.getBooleanValue("success")) {
            // 获取ASCII码的Basic + 空格
            Util.spAccessToken = "Basic " + obj.getString("accessToken");
            status = 1;
        } else {
            int code = obj.getIntValue("errorCode");
            if (code == 1400) {
                ToastShow("请求的令牌不存在");
            }
        }
        return status;
    }

    /**
     * 自定义通信
     *
     * @param order
     */
    @Override
    public void getCustomMessage(int order) {
        // Called through Common.OnCustomMessageer. Order 44 shows an alert that a reserved order
        // was cancelled automatically because charging did not start in time; every other order is
        // ignored.
        switch (order) {
            case 44:
                Log.i(TAG, "getCustomMessage -> " + 44);
                new AlertDialog.Builder(BaseActivity.this)
                        .setMessage("您在预约订单的保留时间内未进行充电操作，已自动取消订单。")
                        .setTitle("提示")
                        .setNegativeButton("知道了", null)
                        .create()
                        .show();
                break;
            default:

                break;
        }
    }
}
