/*
 * Lets the signed-in user edit nickname, email, sex and avatar, then submits the changes to the
 * server. Edits come back from child screens through onActivityResult or from the sex toggle, and
 * they set isChange for text and sex or photoChanged for the avatar. The avatar goes through
 * camera or gallery, then a crop, and ends as a rounded bitmap saved in the cache dir. Submitting
 * uploads the avatar first when photoChanged is set. When isChange is also set, the handler chains
 * into updateUserInfo, and the screen finishes after the last success. Leaving with unsaved
 * changes shows a confirm dialog.
 */
package com.torrerex.hnem.electric.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.common.Constants;
import com.torrerex.hnem.electric.commonInterface.Common;
import com.torrerex.hnem.electric.utils.BitmapUtils;
import com.torrerex.hnem.electric.utils.SelectPicPopupWindow;
import com.torrerex.hnem.electric.utils.Util;
import com.pgyersdk.crash.PgyCrashManager;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserSettingAcitivy extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserSettingAcitivy";
    /**
     * This screen finishes only when the password screen returns this result code; any other
     * result from it is ignored.
     */
    private final int MODIFY_PWD_RESULT = 3;
    private final int MODIFY_PWD_REQUEST = 3001;
    RelativeLayout reName;
    RelativeLayout setIcon;
    TextView name;
    SelectPicPopupWindow selectPicPopupWindow;
    ImageView switchsex;
    /**
     * Sex value sent to the server. The toggle flips between 1 (on image) and 2 (off image), and
     * it stays at 2 when the stored sex is 0.
     */
    int sexIndex = 2;
    TextView email;
    TextView phone;
    RelativeLayout re_email;
    RelativeLayout setpassword;
    ImageView icon;
    private static final int REQUEST_CODE_FOR_NAME = 1000;
    private static final int REQUEST_CODE_FOR_EMAIL = 1001;
    private static final int REQUEST_CODE_FOR_HEADIMG_CAMERA = 1003;
    private static final int REQUEST_CODE_FOR_HEADIMG_PIC = 1004;
    private static final int REQUEST_CODE_FOR_HEADIMG_PIC_KITKAT = 1005;
    private static final int REQUEST_CODE_FOR_CROP_PIC = 1006;
    private static final int HANDLE_ACTION_UPDATE_HEADIMG = 2002;
    private static final int HANDLE_ACTION_MODIFY_USER_INFO = 2003;
    /**
     * Must match the code the permission proxy switches on, so that a grant or a denial reaches
     * requestCameraSuccess or requestCameraFailed.
     */
    private static final int MY_PERMISSIONS_CAMERA_REQUEST_CODE = 5;
    /**
     * isChange tracks nickname, email or sex edits, and photoChanged tracks a new avatar saved to
     * the cache. Either one enables the complete menu action and the back-key confirm dialog.
     */
    private boolean isChange = false;
    private boolean photoChanged = false;
    /**
     * Full display size in pixels, filled by initData and used to shrink the crop output below the
     * icon size.
     */
    private int mWidth;
    private int mHeight;
    private boolean isKitKat;
    // 用户拍照上传的图片
    private File filePhoto;
    /**
     * File name inside getCacheDir() where the rounded avatar is written and later read back by
     * updateAvatar; every writer and the reader build the same path from it.
     */
    private String userPhoto = "user_photo.png";
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_set);
        setTitle("个人设置");
        //必须在主线程中调用clearMemory
        Glide.get(mContext).clearMemory();
        // Clearing Glide's disk cache does file I/O and must not run on the main thread, so it
        // runs on a plain background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //在子线程中执行clearDiskCache
                Glide.get(mContext).clearDiskCache();
            }
        }).start();
        // initView must run before initData, because initData writes into the views that initView
        // looks up.
        initView();
        initData();
    }

    public void initView() {
        dialog = new ProgressDialog(this);
        this.setIcon = (RelativeLayout) findViewById(R.id.re_icon);
        this.switchsex = (ImageView) findViewById(R.id.switcha);
        this.reName = (RelativeLayout) findViewById(R.id.set_name);
        this.name = (TextView) findViewById(R.id.logset_name);
        this.phone = (TextView) findViewById(R.id.phone);
        this.email = (TextView) findViewById(R.id.email);
        this.icon = (ImageView) findViewById(R.id.log_set_icon);
        this.re_email = (RelativeLayout) findViewById(R.id.re_email);
        this.setpassword = (RelativeLayout) findViewById(R.id.setpassword);
        this.setIcon.setOnClickListener(this);
        this.switchsex.setOnClickListener(this);
        this.reName.setOnClickListener(this);
        this.re_email.setOnClickListener(this);
        setpassword.setOnClickListener(this);
    }

    public void initData() {
        // Util.configBean holds the cached profile. When it is null, the fields keep their layout
        // text and only the screen size is measured.
        if (Util.configBean != null) {
            if (!TextUtils.isEmpty(Util.configBean.getNickname())) {
                name.setText(Util.configBean.getNickname());
            }
            if (!TextUtils.isEmpty(Util.configBean.getMobile())) {
                phone.setText(Util.configBean.getMobile());
            }
            if (!TextUtils.isEmpty(Util.configBean.getEmail())) {
                email.setText(Util.configBean.getEmail());
            }
            // A sex of 0 leaves the toggle and sexIndex at their defaults. A value of 2 shows the
            // off image, and any other non-zero value, e.g. 1 or 3, shows the on image and sets
            // sexIndex to 1.
            if (Util.configBean.getSex() != 0) {
                if (Util.configBean.getSex() == 2) {
                    switchsex.setImageResource(R.mipmap.off_btn);
                    sexIndex = 2;
                } else {
                    switchsex.setImageResource(R.mipmap.on_btn);
                    sexIndex = 1;
                }
            }

            // loginType 0 formats the stored avatar id into SHOW_IMG and shows the image
            // center-cropped. loginType 1 loads getWeChatHeadImgUrl at 100x100 and rounds it with
            // toRoundBitmap. Any other type loads nothing.
            if (Util.loginType == 0 && Util.configBean != null) {
                // 自己用户使用Glide展示处理
                Glide.with(this).load(String.format(Util.URL.SHOW_IMG, Util.configBean.getAvatarUrl()))
                        .asBitmap()
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(R.mipmap.default_userinfo_photo_bg_gray)
                        .error(R.mipmap.default_userinfo_photo_bg_gray)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                icon.setImageBitmap(resource);
                            }
                        });
            } else if(Util.loginType == 1 && Util.configBean != null){
                // 微信用户使用Glide展示处理
                Glide.with(this).load(Util.configBean.getWeChatHeadImgUrl())
                        .asBitmap()
                        .centerCrop()
                        .dontAnimate()
                        .placeholder(R.mipmap.default_userinfo_photo_bg_gray)
                        .error(R.mipmap.default_userinfo_photo_bg_gray)
                        .into(new SimpleTarget<Bitmap>(100,100) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                icon.setImageBitmap(BitmapUtils.toRoundBitmap(resource));
                            }
                        });
            }
        }


        // getRealSize, from API 17 on, reports the full display including system bars; older
        // releases fall back to DisplayMetrics, which can exclude them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point point = new Point();
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealSize(point);
            mWidth = point.x;
            mHeight = point.y;
        } else {
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            mWidth = metric.widthPixels;  // 屏幕宽度（像素）
            mHeight = metric.heightPixels;  // 屏幕高度（像素）
        }
        // pickPhoto reads this to choose between pick-then-crop in two steps (KitKat and up) and
        // the single crop intent.
        isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    //创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user_set_ok, menu);
        return true;
    }

    //菜单中item选项点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // Amounts to: the complete item was tapped and there is at least one unsaved change. Any
        // other case, including the home button, goes to the base class.
        if ((isChange && item.getItemId() == R.id.complete) || (photoChanged && item.getItemId() == R.id.complete)) {
            // Checks run in order: nickname present, email present, email format. The first
            // failure shows a toast and returns false without submitting, and the placeholder
            // texts count as empty.
            if (name.getText().toString().isEmpty() || name.getText().toString().equals("请设置昵称")) {
                ToastShow("请填写昵称");
            } else if (email.getText().toString().isEmpty() || email.getText().toString().equals("请填写邮箱")) {
                ToastShow("请填写邮箱");
            } else {
                if (!Util.isEmail(email.getText().toString())) {
                    ToastShow("请填写正确的邮箱地址");
                } else {
                    flag = true;
                    ShowDialog("正在提交数据");
                    // The avatar goes first. Its handler reply calls updateUserInfo while isChange
                    // is still set, so text edits are sent after the upload rather than alongside
                    // it.
                    if (photoChanged) {
                        updateAvatar(getCacheDir() + "/" + userPhoto);
                    } else if (isChange) {
                        updateUserInfo();
                    }
                }
            }
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    private void saveUserInfoData() {
        // The positive button clears both flags and finishes. The negative button repeats the same
        // checks and submit sequence as the complete menu item, and the screen stays open until
        // the handler finishes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您还有未保存的修改信息，您确定要放弃修改吗？")
                .setTitle("提示")
                .setPositiveButton("放弃修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        isChange = false;
                        photoChanged = false;
                        finish();
                    }
                })
                .setNegativeButton("保存修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (name.getText().toString().isEmpty() || name.getText().toString().equals("请设置昵称")) {
                            ToastShow("请填写昵称");
                        } else if (email.getText().toString().isEmpty() || email.getText().toString().equals("请填写邮箱")) {
                            ToastShow("请填写邮箱");
                        } else {
                            if (!Util.isEmail(email.getText().toString())) {
                                ToastShow("请填写正确的邮箱地址");
                            } else {
                                ShowDialog("正在提交数据");
                                if (photoChanged) {
                                    updateAvatar(getCacheDir() + "/" + userPhoto);
                                } else if (isChange) {
                                    updateUserInfo();
                                }
                            }
                        }
                    }
                }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only the first back press, with no key repeat, and only with pending changes opens the
        // dialog; the base back handling is skipped, so the screen stays open. Every other key
        // goes to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && (isChange || photoChanged)) {
            saveUserInfoData();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    // 【申请权限】打开照相机，然后拍照
    @PermissionGrant(MY_PERMISSIONS_CAMERA_REQUEST_CODE)
    public void requestCameraSuccess() {
        // The camera writes the full photo to IMG_PATH/IMAGE_FILE_NAME, and the
        // REQUEST_CODE_FOR_HEADIMG_CAMERA branch of onActivityResult crops that same file.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constants.IMG_PATH, Constants.IMAGE_FILE_NAME)));
        startActivityForResult(intent, REQUEST_CODE_FOR_HEADIMG_CAMERA);
    }

    @PermissionDenied(MY_PERMISSIONS_CAMERA_REQUEST_CODE)
    public void requestCameraFailed() {
        ToastShow("申请获取打开相机（用于拍照设置头像）权限失败，请手动授权");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lets the permission library dispatch through the generated proxy to requestCameraSuccess
        // or requestCameraFailed for code 5.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 选择本地图片
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void pickPhoto() {
        // On KitKat and up, the picker returns a content URI under code 1005, which
        // onActivityResult resolves to a path and then crops. Older releases crop in the same
        // intent, write to IMAGE_FILE_NAME and return under code 1004.
        if (isKitKat) {
            BitmapUtils.selectImageUriAfterKitkat(this, REQUEST_CODE_FOR_HEADIMG_PIC_KITKAT);
        } else {
            BitmapUtils.cropImageUri(this, icon.getWidth(), icon.getHeight(), REQUEST_CODE_FOR_HEADIMG_PIC, Constants.IMG_PATH, Constants.IMAGE_FILE_NAME);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.re_icon: // 头像设置点击事件
                // loginType 1 cannot change its avatar, which matches initData loading that avatar
                // from a direct URL instead of a server image id.
                if (Util.loginType == 1) {
                    ToastShow("微信登录用户暂无法修改头像");
                } else {
                    // 实例化 popupwindow
                    selectPicPopupWindow = new SelectPicPopupWindow(this, itemsOnClick);
                    selectPicPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    selectPicPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    // 显示窗口
                    selectPicPopupWindow.showAtLocation((View) findViewById(R.id.logsethome), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
                break;
            case R.id.set_name: // 昵称设置
                intent = new Intent(UserSettingAcitivy.this, ModifyNameActivity.class);
                intent.putExtra("name", name.getText().toString());
                startActivityForResult(intent, REQUEST_CODE_FOR_NAME);
                break;
            case R.id.switcha: // 性别切换
                // Only the values 1 and 2 toggle. Each flip sets isChange, so the menu action and
                // the back dialog see an unsaved change.
                if (sexIndex == 1) {
                    switchsex.setImageResource(R.mipmap.off_btn);
                    sexIndex = 2;
                    isChange = true;
                } else if (sexIndex == 2) {
                    switchsex.setImageResource(R.mipmap.on_btn);
                    sexIndex = 1;
                    isChange = true;
                }
                break;
            case R.id.re_email:  // 邮箱设置
                intent = new Intent(this, EmailActivity.class);
                intent.putExtra("email", email.getText().toString());
                startActivityForResult(intent, REQUEST_CODE_FOR_EMAIL);
                break;
            case R.id.setpassword: // 修改密码点击事件
                intent = new Intent(UserSettingAcitivy.this, ModifyPwdActivity.class);
                // The result is handled at the end of onActivityResult, where MODIFY_PWD_RESULT
                // finishes this screen as well.
                startActivityForResult(intent, MODIFY_PWD_REQUEST);
                break;
        }
    }

    // 拍照图片及选择图片（裁剪） 获取返回值
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 只获取有处理信息的返回值
        Bitmap bitmap;
        // Each branch requires RESULT_OK, so a cancelled child screen leaves fields and flags as
        // they were. An empty returned nickname is also ignored, while the email is taken exactly
        // as returned.
        if (requestCode == REQUEST_CODE_FOR_NAME && resultCode == Activity.RESULT_OK) { // 用户昵称
            String nameStr = intent.getStringExtra("name");
            if (!TextUtils.isEmpty(nameStr)) {
                name.setText(nameStr);
                isChange = true;
            }
        } else if (requestCode == REQUEST_CODE_FOR_EMAIL && resultCode == Activity.RESULT_OK) { // 邮箱
            email.setText(intent.getStringExtra("email"));
            isChange = true;
        } else if (requestCode == REQUEST_CODE_FOR_HEADIMG_CAMERA && resultCode == Activity.RESULT_OK) { // 拍照获取图片（需要裁剪）
            // The crop size is the icon size minus a margin scaled from the screen. With a 200x200
            // icon on a 1080x1920 screen, width = 200 - 1080*15/1024 = 200 - 15 = 185 and height =
            // 200 - 1920*15/600 = 200 - 48 = 152, with integer division truncating.
            BitmapUtils.cropImageUriAfterKitkat(this, Uri.fromFile(new File(Constants.IMG_PATH, Constants.IMAGE_FILE_NAME)), icon.getWidth() - mWidth * 15 / 1024, icon.getHeight() - mHeight * 15 / 600, REQUEST_CODE_FOR_CROP_PIC, Constants.IMG_PATH, Constants.IMAGE_CROP);
        } else if (requestCode == REQUEST_CODE_FOR_CROP_PIC && resultCode == Activity.RESULT_OK) { // 裁剪图片（完成）
            bitmap = BitmapUtils.decodeUriAsBitmap(this, Uri.fromFile(new File(Constants.IMG_PATH, Constants.IMAGE_CROP)));
            // A null bitmap leaves the icon, the cache file and photoChanged untouched.
            if (bitmap != null) {
                photoChanged = true;
                // The rounded bitmap is both shown and saved to the cache path that updateAvatar
                // uploads from.
                Bitmap photoBm = BitmapUtils.toRoundBitmap(bitmap); // 转为圆形图片
                // 设置标签内容
                icon.setImageBitmap(photoBm);
                // 文件保存到本地
                filePhoto = BitmapUtils.saveBitmap(this, photoBm, getCacheDir() + "/" + userPhoto);
            }
        } else if (requestCode == REQUEST_CODE_FOR_HEADIMG_PIC && resultCode == Activity.RESULT_OK) { // 4.4以下获取本地图片并裁剪后保存
            bitmap = BitmapUtils.decodeUriAsBitmap(this, Uri.fromFile(new File(Constants.IMG_PATH, Constants.IMAGE_FILE_NAME)));
            photoChanged = true;
            // Before KitKat, the cropped file is scaled to the icon size with smallBm, then
            // rounded, shown and saved to the same cache path as the other crop branch.
            Bitmap ret = BitmapUtils.smallBm(bitmap, icon.getWidth(), icon.getHeight());
            Bitmap photoBm = BitmapUtils.toRoundBitmap(ret); // 转为圆形图片
            // 设置标签内容
            icon.setImageBitmap(photoBm);
            filePhoto = BitmapUtils.saveBitmap(this, photoBm, getCacheDir() + "/" + userPhoto);
        } else if (requestCode == REQUEST_CODE_FOR_HEADIMG_PIC_KITKAT && resultCode == Activity.RESULT_OK) { // 4.4以上获取本地图片并裁剪后保存
            // getPath turns the picker's content URI into a file path the crop intent can read.
            // The crop result comes back under REQUEST_CODE_FOR_CROP_PIC, the same as the camera
            // path.
            String mAlbumPicturePath = BitmapUtils.getPath(this.getApplicationContext(), intent.getData());
            BitmapUtils.cropImageUriAfterKitkat(this, Uri.fromFile(new File(mAlbumPicturePath)), icon.getWidth() - mWidth * 15 / 1024, icon.getHeight() - mHeight * 15 / 600, REQUEST_CODE_FOR_CROP_PIC, Constants.IMG_PATH, Constants.IMAGE_CROP);
        } else if (requestCode == MODIFY_PWD_REQUEST && resultCode == MODIFY_PWD_RESULT) {
            finish();
        }
    }

    // 修改用户头像的监听器
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The popup is dismissed first, whatever was tapped. Taking a photo goes through the
            // camera permission request, and the camera starts only when that permission is
            // granted.
            selectPicPopupWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_take_photo:
                    MPermissions.requestPermissions(UserSettingAcitivy.this, MY_PERMISSIONS_CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
                    break;
                case R.id.btn_pick_photo:
                    pickPhoto();
                    break;
            }
        }
    };

    // 上传用户头像
    public void updateAvatar(String path) {
        // The token is formatted into the AVATAR URL, and HANDLE_ACTION_UPDATE_HEADIMG is passed
        // so the handler can tell this reply apart.
        uploadPost(String.format(Util.URL.AVATAR, Util.configBean.getToken()), path, handler,
                HANDLE_ACTION_UPDATE_HEADIMG);
    }

    // 修改用户信息
    public void updateUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the form body: nickname and email as displayed, and sex as the string "1"
                // or "2" from sexIndex. It posts to MODIFY_USER_INFO with the token, and the reply
                // comes back under HANDLE_ACTION_MODIFY_USER_INFO.
                List<NameValuePair> pairList = new ArrayList<NameValuePair>();
                pairList.add(new BasicNameValuePair("nickname", name.getText().toString()));
                pairList.add(new BasicNameValuePair("sex", "" + sexIndex));
                pairList.add(new BasicNameValuePair("email", email.getText().toString()));
                Post(String.format(Util.URL.MODIFY_USER_INFO, Util.configBean.getToken()), pairList, handler,
                        HANDLE_ACTION_MODIFY_USER_INFO);
            }
        }).start();

    }

    // 修改用户信息，修改用户头像handler处理
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // Every reply is parsed as JSON and its success flag read before the switch, so a
                // null or non-JSON msg.obj falls into the catch block, which closes the progress
                // dialog.
                JSONObject json = JSON.parseObject(msg.obj.toString());
                boolean success = json.getBooleanValue("success");
                switch (msg.what) {
                    case HANDLE_ACTION_UPDATE_HEADIMG:
                        // The avatar reply also requires Util.HTTP_STATUS_CODE to be 200. Either
                        // failure closes the dialog and leaves photoChanged set, so a later submit
                        // uploads the avatar again.
                        if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                            if (success) {
                                photoChanged = false;
                                if (Util.configBean != null) {
                                    // The server's imageId becomes the avatar id that initData
                                    // formats into SHOW_IMG next time.
                                    Util.configBean.setAvatarUrl(json.getString("imageId"));
                                }

                                // When text edits are also pending, the dialog stays open and
                                // updateUserInfo continues the chain; its reply is the one that
                                // finishes the screen.
                                if (isChange) {
                                    updateUserInfo();
                                } else {
                                    ToastShow("修改用户信息成功");
                                    dismissDialog();
                                    // 调用头像接口后需要调用个人信息，刷新更新本地存储数据
                                    Common.setgetCofing();
                                    finish();
                                }
                            } else {
                                dismissDialog();
                                ToastShow("上传头像失败");
                            }
                        } else {
                            dismissDialog();
                            ToastShow("上传头像失败");
                        }
                        break;
                    case HANDLE_ACTION_MODIFY_USER_INFO:
                        // On success, the displayed values are copied into the cached profile
                        // before Common.setgetCofing refreshes it, and the screen finishes. On
                        // failure isChange stays set, so the user can submit again.
                        if (success) {
                            isChange = false;
                            ToastShow("修改用户信息成功");
                            if (Util.configBean != null) {
                                Util.configBean.setNickname(name.getText().toString());
                                Util.configBean.setSex(sexIndex);
                                Util.configBean.setEmail(email.getText().toString());
                            }
                            dismissDialog();
                            // 刷新更新本地存储数据
                            Common.setgetCofing();
                            finish();
                        } else {
                            dismissDialog();
                            ToastShow("修改用户信息失败");
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                dismissDialog();
                // The raw reply text is attached to the reported exception so the failing payload
                // can be seen.
                PgyCrashManager.reportCaughtException(mContext, new Exception("obj->" + msg.obj.toString(), e)); // 如果捕获到异常 上传到蒲公英
                Log.e(TAG, "handleMessage 服务器数据返回错误 : " + e.getMessage());
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing memory and the bitmap pool stays on the main thread. The disk clear uses the
        // application context because the activity is being destroyed.
        super.onDestroy();
        //退出 activity 的时候回收内存
        Glide.get(this).clearMemory();
        Glide.get(this).getBitmapPool().clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //在子线程中执行clearDiskCache
                Glide.get(getApplicationContext()).clearDiskCache();
            }
        }).start();
    }
}
