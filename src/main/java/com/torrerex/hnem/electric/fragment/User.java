/*
 * Shows the user's profile, with nickname, balance and avatar, plus entries to the account screens
 * and a logout button. It registers with Common in onCreate, so a config update calls getCofing,
 * which refreshes the profile, and a balance update calls GetindividualerMoneyer, which sets the
 * amount text. All profile data comes from the shared Util.configBean. onResume rebuilds it from
 * the stored token when it is null, and logout clears it along with the other login fields in
 * Util.
 */
package com.torrerex.hnem.electric.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.activity.AboutActivity;
import com.torrerex.hnem.electric.activity.ApplyForBuildChargersActivity;
import com.torrerex.hnem.electric.activity.ConsumptionActivity;
import com.torrerex.hnem.electric.activity.MainActivity;
import com.torrerex.hnem.electric.activity.RecordActivity;
import com.torrerex.hnem.electric.activity.ShareMyChargersActivity;
import com.torrerex.hnem.electric.activity.UserSettingAcitivy;
import com.torrerex.hnem.electric.bean.ConfigBean;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.BitmapUtils;
import com.torrerex.hnem.electric.utils.Util;

public class User extends BaseFragment implements View.OnClickListener, Common.LogCofinger, Common.OnIndividualerMoneyer {

    RelativeLayout set, balance,construction,share,detailedlist;

    RelativeLayout about;

    TextView name,money;
    ImageView icon;

    Button tuichu;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View view = inflater.inflate(R.layout.fragment_user, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers before the view exists; both callbacks write to views that initView finds.
        Common.setCofinger(this);
        Common.setIndividualerMoneyer(this);
    }

    public void initView() {


        about = (RelativeLayout) getView().findViewById(R.id.login_about);
        detailedlist = (RelativeLayout) getView().findViewById(R.id.detailedlist);

        set = (RelativeLayout) getView().findViewById(R.id.login_set);
        balance = (RelativeLayout) getView().findViewById(R.id.login_balance);

        name = (TextView) getView().findViewById(R.id.mylog_name);
        icon = (ImageView) getView().findViewById(R.id.individual_icon);

        construction = (RelativeLayout) getView().findViewById(R.id.login_construction);
        share = (RelativeLayout) getView().findViewById(R.id.login_share);
        tuichu = (Button) getView().findViewById(R.id.logout);
        money = (TextView) getView().findViewById(R.id.jine);

        about.setOnClickListener(this);
        set.setOnClickListener(this);
        balance.setOnClickListener(this);
        construction.setOnClickListener(this);
        share.setOnClickListener(this);
        tuichu.setOnClickListener(this);

        detailedlist.setOnClickListener(this);

    }
    /**
     * Refreshes from Util.configBean and skips an empty nickname or balance so the current text
     * stays. The balance is a string in hundredths: "1250" parses to 1250, and divided by 100 it
     * shows as "12.5元".
     */
    public void updateUserInfo(){

        if(Util.configBean!=null){
            if(!TextUtils.isEmpty(Util.configBean.getNickname())){
                name.setText(Util.configBean.getNickname());
            }

            if(!TextUtils.isEmpty(Util.configBean.getBalance())){
                String userMoney = Util.configBean.getBalance();
                float yuan = Float.parseFloat(userMoney) / 100;
                money.setText(yuan + "元");
            }
            // Here the avatar is loaded from the server image built from SHOW_IMG and the avatar
            // URL, whatever the login type, and the default picture shows while loading and on
            // error.
            Glide.with(this).load(String.format(Util.URL.SHOW_IMG,Util.configBean.getAvatarUrl())).asBitmap().centerCrop().placeholder(R.mipmap.default_userinfo_photo_bg).error(R.mipmap.default_userinfo_photo_bg).dontAnimate().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    icon.setImageBitmap(resource);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();
        switch (v.getId()) {

            case R.id.login_set:
                //个人设置
                startActivity(new Intent(getActivity(), UserSettingAcitivy.class));
                break;

            case R.id.login_balance:
                startActivity(new Intent(getActivity(), RecordActivity.class));
                break;

            case R.id.detailedlist:
                // The consumption screen opens only with a non-empty token; the bean that onResume
                // restores carries just the token, which is enough for this check.
                if(Util.configBean!=null&&!TextUtils.isEmpty(Util.configBean.getToken())){
                    startActivity(new Intent(getActivity(), ConsumptionActivity.class));
                }else {
                    ToastShow("您尚未登录，无法使用服务");
                }


                break;

            case R.id.login_construction:
                //充电桩申报
                startActivity(new Intent(getActivity(), ApplyForBuildChargersActivity.class));
                break;
            case R.id.login_share:
                //分享充电桩
                startActivity(new Intent(getActivity(), ShareMyChargersActivity.class));
                break;

            case R.id.login_about:
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.logout:
                // Clears the login fields held in Util, saves the cleared state, then asks the
                // host to log out; the cast requires the host activity to be MainActivity.
                Util.password = "";
                Util.unionId = "";
                Util.configBean = null;
                Util.token = "";
                Util.loginType = -1;
                Util.saveLoginInfo(getActivity());
                ((MainActivity)mContext).logout();
                break;
        }
        }

    @Override
    public void getCofing() {
        updateUserInfo();
    }

    @Override
    public void GetindividualerMoneyer(String money) {
        this.money.setText(money);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees Glide's memory cache on the UI thread; the disk cache is cleared on a new thread
        // because Glide requires clearDiskCache to run off the main thread.
        Glide.get(mContext).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(mContext).clearDiskCache();
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        /*Util.configBean为空时从本地存储恢复token*/
        if(Util.configBean == null) {
            String token = Util.getStringValueFromSharedPreferences(mContext, "token");
            if(token != null) {
                ConfigBean bean = new ConfigBean();
                bean.setToken(token);
                Util.configBean = bean;
            }
        }

        if(Util.configBean!=null){
            if(!TextUtils.isEmpty(Util.configBean.getNickname())){
                name.setText(Util.configBean.getNickname());
            }
            if(!TextUtils.isEmpty(Util.configBean.getBalance())){
                String userMoney = Util.configBean.getBalance();
                float yuan = Float.parseFloat(userMoney) / 100;
                money.setText(yuan + "元");
            }
        }

        // Login type 0 loads the server avatar as updateUserInfo does; type 1 loads the WeChat
        // head image at 100x100 and crops it round; any other type keeps the current image.
        if(Util.loginType == 0 && Util.configBean != null) {
            Glide.with(this).load(String.format(Util.URL.SHOW_IMG,Util.configBean.getAvatarUrl())).asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.mipmap.default_userinfo_photo_bg)
                    .error(R.mipmap.default_userinfo_photo_bg)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            icon.setImageBitmap(resource);
                        }
                    });
        }else if(Util.loginType == 1 && Util.configBean != null){
            Glide.with(this).load(Util.configBean.getWeChatHeadImgUrl()).asBitmap()
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.mipmap.default_userinfo_photo_bg)
                    .error(R.mipmap.default_userinfo_photo_bg)
                    .into(new SimpleTarget<Bitmap>(100, 100) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            icon.setImageBitmap(BitmapUtils.toRoundBitmap(resource));
                        }
                    });
        }

        // Sets the balance in yuan as above, so "300" shows as "3.0元".
        if(Util.configBean!=null &&!TextUtils.isEmpty(Util.configBean.getBalance())){
            String userMoney = Util.configBean.getBalance();
            float yuan = Float.parseFloat(userMoney) / 100;
            money.setText(yuan + "元");
        }
    }
}
