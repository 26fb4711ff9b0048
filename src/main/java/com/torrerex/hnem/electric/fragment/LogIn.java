/*
 * Shows the personal screen and runs the in-app upgrade. A click on the version entry asks the
 * server for the latest release, first fetching an access token if none is held. The handler
 * receives every server reply and download event on the UI thread, offers the upgrade in a dialog
 * and keeps the parsed reply in content. Accepting asks for storage permission; once it is
 * granted, download streams the package on a background thread, reports byte counts back through
 * the handler to a progress dialog and hands the finished file to the installer. The Cancel button
 * and the network check both stop it through cancelDownload and the shared canceled flag.
 */
package com.torrerex.hnem.electric.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
import com.torrerex.hnem.electric.activity.AboutImActivity;
import com.torrerex.hnem.electric.activity.AboutUsActivity;
import com.torrerex.hnem.electric.activity.LoginActivity;
import com.torrerex.hnem.electric.activity.RegisteredActivity;
import com.torrerex.hnem.electric.bean.PackageInfoBean;
import com.torrerex.hnem.electric.utils.Util;
import com.torrerex.hnem.electric.widget.CustomDialog;
import com.torrerex.hnem.electric.widget.CustomProgressDialog;
import com.pgyersdk.crash.PgyCrashManager;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 个人界面
public class LogIn extends BaseFragment implements View.OnClickListener {

    TextView landing,registered;
    RelativeLayout set,log_set,construction,share;
    LinearLayout check_version,about;

    /**
     * Bytes written so far in the current download; reset to 0 at each start and summed from each
     * progress message to compute the percentage.
     */
    private float prevProgress = 0;

    private CustomProgressDialog progressDialog;

    private Thread downloadThread;

    private BufferedInputStream bis;

    private FileOutputStream fos;

    /**
     * Expected size in bytes, first taken from the upgrade info and then overwritten with the HTTP
     * content length once the download connection opens; it is the divisor for the progress
     * percentage.
     */
    private float fileSize;

    /**
     * Shared by the UI thread and the download thread: cancelDownload sets it, the copy loop
     * checks it after every chunk, and it marks exceptions from the closed streams as expected so
     * no error toast or file removal follows.
     */
    private boolean canceled = false;

    /**
     * Upgrade info parsed from the last server reply; requestContactSuccess reads versionCode and
     * fileName from it, so it is set only after a newer version has been offered.
     */
    private JSONObject content = null;

    private static final String TAG = "LogIn";

    /**
     * One connection shared by fetchResult, which opens it, the download thread, which reads and
     * disconnects it, and cancelDownload, which disconnects and clears it.
     */
    private HttpURLConnection urlConnection;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login,null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because initView looks views up through getView(),
        // which is set only once onCreateView has returned.
        initView();
    }

    /**
     * Values of msg.what that the handler switches on; each sender picks the one for the reply it
     * posts.
     */
    private final int HANDLER_ACTION_GET_UPGRADE_INFO = 1;
    private final int HANDLER_ACTION_UPDATE_PROGRESS = 2;
    private final int HANDLER_ACTION_CHECK_NETSTATUS = 3;
    private final int HANDLER_ACTION_GET_SPACCESSTOKEN = 4;

    /**
     * Runs on the thread that created the fragment, so server replies and download events reach
     * the UI here. Every msg.obj is turned to a string and parsed as JSON before the switch,
     * including the JSONObjects the download thread posts.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json = JSON.parseObject(msg.obj.toString());
            // A failed request hands on an empty reply, which parses to null.
            if(json == null) {
                ToastShow("服务器异常");
                return;
            }
            boolean success = json.getBooleanValue("success");
            switch (msg.what) {
                case HANDLER_ACTION_GET_UPGRADE_INFO:
                    // Reads the status code Util keeps for the last request, not one carried in
                    // the message; any code other than 200 shows the server-error toast.
                    if(Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                        if(success) {
                            String str = json.getString("content");
                            // An empty or "{}" content means there is nothing newer, which shows
                            // the up-to-date toast instead of the dialog.
                            if(!TextUtils.isEmpty(str) && !"{}".equals(str)) {
                                // Kept for requestContactSuccess, which runs later, once storage
                                // permission is granted.
                                content = JSON.parseObject(str);
                                fileSize = Float.parseFloat(content.getString("fileSize"));
                                CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                                // The upgrade detail separates changes with ';' and each is put on
                                // its own line, so "a;b" shows as two lines.
                                builder.setMessage("最新版本："+ content.getString("versionName")
                                        +"\r\n更新内容："+ content.getString("upgradeDetail").replace(";", "\n"))
                                        .setTitle("发现新版本")
                                        .setPositiveButton("立即更新", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                // The result comes back through
                                                // onRequestPermissionsResult and MPermissions, which
                                                // call requestContactSuccess or requestContactFailed
                                                // for code 101.
                                                MPermissions.requestPermissions(LogIn.this, MY_PERMISSIONS_REQUEST_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            }
                                        })
                                        .setNegativeButton("以后再说", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create().show();
                            } else {
                                ToastShow("已经是最新版本了");
                            }
                        }
                    } else {
                        ToastShow("服务器异常");
                    }
                    break;
                case HANDLER_ACTION_UPDATE_PROGRESS:
                    // Each message carries the size of one chunk, so the running total over
                    // fileSize gives the percentage: with fileSize 4096 and reads of 1024, 1024
                    // and 2048, the bar shows 25, 50, then 100.
                    float progress = Float.parseFloat(json.getString("progress"));
                    prevProgress += progress;
                    float currentProgress = prevProgress/fileSize*100;
                    progressDialog.setProgress((int) currentProgress);
                    break;
                case HANDLER_ACTION_CHECK_NETSTATUS:
                    // Handles what the recurring timer started in download posts under this code:
                    // it closes the dialog and cancels the transfer.
                    progressDialog.dismiss();
                    cancelDownload();
                    ToastShow("没有可用的网络连接，下载中断");
                    break;
                case HANDLER_ACTION_GET_SPACCESSTOKEN:
                    // A status of 1 means the token was obtained, so the version request the click
                    // could not yet send goes out now with the same parameters; any other status
                    // is reported to the crash manager.
                    int tokenStatus = ObtainSpTokenStatus(msg.obj.toString());
                    if(tokenStatus ==1){
                        PackageInfoBean packageInfo = Util.getPackageInfo(mContext);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("packageName",packageInfo.getPackageName()));
                        params.add(new BasicNameValuePair("versionCode", String.valueOf(packageInfo.getVersionCode())));
                        Post(Util.URL.GET_LATEST_INFO, params, handler, HANDLER_ACTION_GET_UPGRADE_INFO);
                    }else {
                        PgyCrashManager.reportCaughtException(mContext,new Exception("获取SpAccessToken失败"));
                    }
                    break;
            }
        }
    };

    /**
     * Must match the 101 that LogIn$$PermissionProxy switches on.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 101;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //申请文件读写的申请结果回调
        MPermissions.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @PermissionGrant(MY_PERMISSIONS_REQUEST_STORAGE)
    public void requestContactSuccess()
    {
        // Relies on content having been set by the upgrade dialog before permission was asked for.
        download(content.getIntValue("versionCode"), content.getString("fileName"));
    }
    @PermissionDenied(MY_PERMISSIONS_REQUEST_STORAGE)
    public void requestContactFailed()
    {
        Toast.makeText(getActivity(), "申请文件读写权限失败，无法下载，请手动授权", Toast.LENGTH_SHORT).show();
    }

    public void initView() {

        landing = (TextView) getView().findViewById(R.id.personal_landing);
        registered = (TextView) getView().findViewById(R.id.personal_registered);
        log_set = (RelativeLayout) getView().findViewById(R.id.log_set);
        check_version = (LinearLayout) getView().findViewById(R.id.check_version);
        about = (LinearLayout) getView().findViewById(R.id.about_im);

        landing.setOnClickListener(this);
        registered.setOnClickListener(this);
        log_set.setOnClickListener(this);
        check_version.setOnClickListener(this);
        about.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_landing:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.personal_registered:
                startActivity(new Intent(getActivity(), RegisteredActivity.class));
                break;
            case R.id.log_set:
                startActivity(new Intent(getActivity(), AboutUsActivity.class));
                break;
            case R.id.check_version:
                // Without an access token, the token is fetched first and the handler sends the
                // version request when it arrives; otherwise the request goes out at once with the
                // package name and version code.
                if(TextUtils.isEmpty(Util.spAccessToken)){
                    ObtainAccessToken(handler,HANDLER_ACTION_GET_SPACCESSTOKEN);
                }else{
                    PackageInfoBean packageInfo = Util.getPackageInfo(mContext);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("packageName",packageInfo.getPackageName()));
                    params.add(new BasicNameValuePair("versionCode", String.valueOf(packageInfo.getVersionCode())));
                    Post(Util.URL.GET_LATEST_INFO, params, handler, HANDLER_ACTION_GET_UPGRADE_INFO);
                }
                break;
            case R.id.about_im:
                startActivity(new Intent(getActivity(),AboutImActivity.class));
                break;
        }
    }

    /**
     * Number of extra attempts fetchResult makes after an EOFException.
     */
    private static final int MAX_RETRIES = 3; // 最大重试次数
    private void download(final int versionCode, final String fileName) {
        // The file name comes from the server reply, so the resolved path is checked to stay
        // inside the download directory before anything starts.
        final File file = new File(Util.DOWNLOAD_PATH + File.separator + fileName);
        if(!isInsideDir(new File(Util.DOWNLOAD_PATH + File.separator), file)) {
            ToastShow("服务器异常");
            return;
        }

        // Starts a recurring timer, period 5*1000 ms, that reports to the handler under
        // HANDLER_ACTION_CHECK_NETSTATUS.
        Util.createRecycleTimer(getActivity(), handler, HANDLER_ACTION_CHECK_NETSTATUS, 5*1000);

        Util.checkDownloadDir(fileName);

        // Reset before the thread starts so a cancel from an earlier download does not stop this
        // one at its first read.
        canceled = false;
        CustomProgressDialog.Builder builder = new CustomProgressDialog.Builder(getActivity());
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(String.format(Util.URL.DOWNLOAD_FILE, versionCode));

                    fetchResult(url);

                    // A zero-byte progress message goes out before any data, so the bar is
                    // refreshed as the transfer begins.
                    Message msg = new Message();
                    JSONObject json = new JSONObject();
                    json.put("success", true);
                    json.put("progress", 0);
                    msg.what = HANDLER_ACTION_UPDATE_PROGRESS;
                    msg.obj = json;
                    handler.sendMessage(msg);
                    prevProgress = 0;

                    bis = new BufferedInputStream(urlConnection.getInputStream());
                    fos = new FileOutputStream(file);

                    int read;
                    byte[] buff = new byte[1024];
                    // Codes of 400 and above skip the copy and show the timeout toast.
                    if(urlConnection.getResponseCode() < 400) {
                        // Copies in 1024-byte chunks until end of stream or until canceled is set,
                        // sending the size of each chunk to the handler.
                        while(!canceled && (-1 != (read = bis.read(buff, 0, buff.length)))) {
                            fos.write(buff, 0, read);
                            msg = new Message();
                            json = new JSONObject();
                            json.put("success", true);
                            json.put("progress", read);
                            msg.what = HANDLER_ACTION_UPDATE_PROGRESS;
                            msg.obj = json;
                            handler.sendMessage(msg);
                        }
                        progressDialog.dismiss();

                        // A cancelled download is not handed to the installer.
                        if(!canceled) {
                            openFile(file);
                        }
                    }else{
                        ToastShow("连接超时");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unless the user or the network check cancelled it, a failed download closes
                    // the dialog, says so and leaves no partial file.
                    if(!canceled) {
                        file.delete();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                ToastShow("下载失败");
                            }
                        });
                    }
                } finally {
                    // Runs after success, failure or cancel. cancelDownload may already have
                    // closed these streams, and closing a closed stream again has no effect.
                    try {
                        if(urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if(fos != null) {
                            fos.close();
                        }
                        if(bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The dialog is created and shown before the thread starts, so progressDialog already
        // points to it when the thread and the handler use it.
        progressDialog = builder.setTitle("正在下载")
                .setNegativeButton("取  消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(downloadThread != null)
                            cancelDownload();
                    }
                }).create();
        // Back presses and outside taps do not close it, so leaving it goes through the Cancel
        // button and cancelDownload.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        downloadThread.start();
    }

    private void fetchResult(URL url){
        // Starts with no retries used.
        fetchResult(url, 0);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and adds a separator to the
     * base so a sibling such as /data/dl2 is not taken as inside /data/dl. Example: base /data/dl
     * and file /data/dl/../x.apk give /data/x.apk, which fails; any IOException also counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /*打开连接，遇到EOFException时最多重试MAX_RETRIES次*/
    private void fetchResult(URL url, int retryCount){
        try{
            if(urlConnection != null){
                Log.i(TAG, "fetchResult: urlConnection not null");
                urlConnection = null;
            }
            // openConnection does not send the request yet; getContentLength below connects and
            // reads the headers, which is where an EOFException can arise.
            urlConnection = (HttpURLConnection) url.openConnection();
            if (Build.VERSION.SDK_INT > 13) {
                // Asks the server to close the connection after this response, so a retry does not
                // reuse a kept-alive connection.
                urlConnection.setRequestProperty("Connection", "close");
            }
            // Replaces the size from the upgrade info with the length the server reports for this
            // download.
            fileSize = urlConnection.getContentLength();
        }catch (EOFException e){
            // Each retry counts one more attempt: with MAX_RETRIES 3, calls run with counts 0 to
            // 3, four attempts in all, and then it gives up silently.
            if(retryCount<MAX_RETRIES)
                fetchResult(url, retryCount+1);
        }catch (IOException e){
            e.printStackTrace();
            // Other I/O errors are reported to the crash manager and not retried.
            PgyCrashManager.reportCaughtException(getActivity(), e);
        }
    }

    private void openFile(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the file with the Android package MIME type in a new task, which starts the
        // installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void cancelDownload() {
        // Set first, so the copy loop stops at its next read and errors caused by closing the
        // streams under it are not shown as a failure.
        canceled = true;
        // The closing runs on a fresh thread, not on the UI thread that the Cancel button and the
        // handler call this from.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancel and the network check may come before the download thread has
                    // opened its connection or streams, so each is closed only if it exists.
                    if(urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    urlConnection = null;
                    if(fos != null) {
                        fos.close();
                    }
                    if(bis != null) {
                        bis.close();
                    }
                    // Interrupts the download thread once its connection and streams are closed.
                    downloadThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
