package com.torrerex.hnem.electric.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.fragment.BaseFragment;
import com.torrerex.hnem.electric.fragment.Charge;
import com.torrerex.hnem.electric.fragment.LogIn;
import com.torrerex.hnem.electric.fragment.User;
import com.torrerex.hnem.electric.utils.Util;

/**
 * 主界面：底部标签 0 充电，1 我的（未登录显示 LogIn，已登录显示 User）。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, Common.OnOrderer, Common.showLoginPage {

    private RadioGroup tabs;
    private RadioButton tabCharge, tabUser;
    private BaseFragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar.setNavigationIcon(null);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(getApplicationContext());
        Util.jpush_registerId = JPushInterface.getRegistrationID(getApplicationContext());

        Common.setOnOrderer(this);
        Common.setShowLoginPage(this);

        tabs = (RadioGroup) findViewById(R.id.main_tabs);
        tabCharge = (RadioButton) findViewById(R.id.tab_charge);
        tabUser = (RadioButton) findViewById(R.id.tab_user);
        tabCharge.setOnClickListener(this);
        tabUser.setOnClickListener(this);
        showTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.setMessageer(this);
    }

    /**
     * 推送的自定义消息交给当前页面（BaseFragment 处理 44、109）
     */
    @Override
    public void getCustomMessage(int code) {
        current.getCustomMessage(code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_charge:
                showTab(0);
                break;
            case R.id.tab_user:
                showTab(1);
                break;
        }
    }

    /**
     * 是否已登录：本地保存了非空的 token
     */
    private boolean isLogin() {
        return !TextUtils.isEmpty(Util.getStringValueFromSharedPreferences(this, "token"));
    }

    public void showTab(int index) {
        Util.frgmentIndex = index;
        tabs.check(index == 1 ? R.id.tab_user : R.id.tab_charge);
        tabCharge.setTextColor(index == 0 ? getResources().getColor(R.color.skyblue) : Color.GRAY);
        tabUser.setTextColor(index == 1 ? getResources().getColor(R.color.skyblue) : Color.GRAY);
        if (index == 1) {
            setTitle("我的");
            current = isLogin() ? new User() : new LogIn();
        } else {
            setTitle("充电");
            current = new Charge();
        }
        // 登录等页面在前台时也会切换，所以允许状态丢失
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, current).commitNowAllowingStateLoss();
    }

    /**
     * 2：登录成功，显示个人页；1：订单结束，显示充电页
     */
    @Override
    public void getOrder(int code) {
        if (code == 2) {
            showTab(1);
        } else if (code == 1) {
            showTab(0);
        }
    }

    @Override
    public void show() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * 退出登录（User 调用）：清除保存的登录信息，个人页显示 LogIn
     */
    public void logout() {
        Util.saveStringValueToSharedPreferences(this, "token", "");
        Util.configBean = null;
        Util.token = "";
        showTab(1);
    }
}
