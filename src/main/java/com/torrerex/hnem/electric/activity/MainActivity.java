/*
 * Hosts three bottom tabs and swaps one fragment into the content area per tab, picking the user
 * tab's fragment by whether a non-empty token is saved. On start it registers with the push SDK,
 * restores the saved token into Util, fetches the interface access token when signed in without
 * one, and registers itself with Common so sign-in, order-end and push events can switch tabs or
 * open the sign-in screen. Location, when permitted, is written into Util fields that other
 * screens read; the station tab asks for the permission when no location manager has been set up.
 */
package com.torrerex.hnem.electric.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.torrerex.hnem.electric.fragment.Station;
import com.torrerex.hnem.electric.fragment.User;
import com.torrerex.hnem.electric.utils.Util;

/**
 * 主界面：底部标签 0 充电，1 我的（未登录显示 LogIn，已登录显示 User），2 电站。
 * 有定位权限时，设备位置写入 Util.currentlatitude / currentlongitude。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, Common.OnOrderer, Common.showLoginPage {

    private RadioGroup tabs;
    private RadioButton tabCharge, tabUser, tabStation;
    /**
     * The fragment last shown; push messages are forwarded to it.
     */
    private BaseFragment current;
    /**
     * Matched in onRequestPermissionsResult to retry locate after the station tab's permission
     * prompt.
     */
    private static final int REQUEST_LOCATION = 102;
    /**
     * Assigned only after locate finds the permission granted, so showTab treats null as
     * "permission not yet granted".
     */
    private LocationManager locationManager;
    /**
     * Only position changes matter here; the other callbacks are left empty.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Util.currentlatitude = location.getLatitude();
            Util.currentlongitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Only the access-token request posts to this handler; a reply that cannot be
                // handled shows a toast instead of crashing.
                ObtainSpTokenStatus(msg.obj.toString());
            } catch (Exception e) {
                ToastShow("服务器数据返回错误");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar.setNavigationIcon(null);

        JPushInterface.setDebugMode(true);
        JPushInterface.init(getApplicationContext());
        Util.jpush_registerId = JPushInterface.getRegistrationID(getApplicationContext());
        // 重新启动时恢复保存的登录令牌（Charge 同样从保存的 token 恢复 configBean）
        Util.token = Util.getStringValueFromSharedPreferences(this, "token");
        // 已登录但没有接口访问令牌时先获取（同 LoginActivity）
        if (isLogin() && Util.spAccessToken.equals("")) {
            ObtainSpAccessToken(handler, 0);
        }

        Common.setOnOrderer(this);
        Common.setShowLoginPage(this);

        tabs = (RadioGroup) findViewById(R.id.main_tabs);
        tabCharge = (RadioButton) findViewById(R.id.tab_charge);
        tabUser = (RadioButton) findViewById(R.id.tab_user);
        tabStation = (RadioButton) findViewById(R.id.tab_station);
        tabCharge.setOnClickListener(this);
        tabUser.setOnClickListener(this);
        tabStation.setOnClickListener(this);
        // locate runs before showTab(0), so a last known position is already in Util when the
        // first page is created.
        locate();
        showTab(0);
    }

    /**
     * 有定位权限时：取最近位置并持续更新 Util.currentlatitude / currentlongitude；无权限返回 false
     */
    private boolean locate() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers are tried in turn; when both are on, the GPS fix, read second, overwrites
        // the network one, and both keep sending updates every 10 s or 10 m to the same listener.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    locationListener.onLocationChanged(last);
                }
                locationManager.requestLocationUpdates(provider, 10000, 10, locationListener);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // locate checks the permission itself, so a denied request simply returns false and
            // grantResults need not be read.
            locate();
        }
    }

    @Override
    protected void onDestroy() {
        if (locationManager != null) {
            // Stops the updates registered in locate; the manager stays null when permission was
            // never granted, in which case nothing was registered.
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for push messages on each resume; getCustomMessage then passes them to the
        // current page.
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
            case R.id.tab_station:
                showTab(2);
                break;
        }
    }

    /**
     * 是否已登录：本地保存了非空的 token
     */
    private boolean isLogin() {
        // Reads the saved preference rather than Util.token, so the answer changes as soon as
        // logout saves the empty token.
        return !TextUtils.isEmpty(Util.getStringValueFromSharedPreferences(this, "token"));
    }

    public void showTab(int index) {
        Util.frgmentIndex = index;
        // Any index other than 1 or 2 is treated as the charge tab, e.g. showTab(5) checks the
        // charge button and shows Charge.
        tabs.check(index == 1 ? R.id.tab_user : index == 2 ? R.id.tab_station : R.id.tab_charge);
        tabCharge.setTextColor(index == 0 ? getResources().getColor(R.color.skyblue) : Color.GRAY);
        tabUser.setTextColor(index == 1 ? getResources().getColor(R.color.skyblue) : Color.GRAY);
        tabStation.setTextColor(index == 2 ? getResources().getColor(R.color.skyblue) : Color.GRAY);
        if (index == 1) {
            setTitle("我的");
            // A new fragment is built on every call, so returning to a tab reloads its page.
            current = isLogin() ? new User() : new LogIn();
        } else if (index == 2) {
            setTitle("电站");
            current = new Station();
            // 电站页用到位置：没有定位权限时申请
            if (locationManager == null) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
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
        // Saving an empty token makes isLogin false, so the following showTab(1) picks LogIn.
        Util.saveStringValueToSharedPreferences(this, "token", "");
        Util.configBean = null;
        Util.token = "";
        showTab(1);
    }
}
