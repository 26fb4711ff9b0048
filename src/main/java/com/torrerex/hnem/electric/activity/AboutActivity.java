/*
 * An About screen that opens other screens on tap and runs an in-app update. The version check
 * posts the package name and version code, and the handler parses the reply and offers the update
 * in a dialog. Accepting requests storage permission through MPermissions, whose grant callback
 * starts a background download. That thread streams the file to disk and sends each chunk size
 * back to the handler, which drives the progress dialog. The connection, streams, `canceled` flag
 * and progress counters are shared by the download thread, the main-thread handler and the cancel
 * thread.
 */
package com.torrerex.hnem.electric.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrerex.hnem.electric.R;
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

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutActivity";
    LinearLayout advice;

    LinearLayout about_im;
    LinearLayout about_us;
    LinearLayout check_version;

    /**
     * Extra attempts fetchResult makes after an EOFException: the first attempt plus retries 1 to
     * 3 gives at most four connection openings.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Used both as the MPermissions request code and in the annotations below, so the generated
     * proxy can match results to these methods.
     */
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1001;
    private CustomProgressDialog progressDialog;
    private Thread downloadThread;
    /**
     * Running count of bytes received; with fileSize it gives the percentage shown.
     */
    private float prevProgress = 0;
    /**
     * First set from the server's "fileSize" field, then overwritten in fetchResult with the
     * response's content length.
     */
    private float fileSize;
    private FileOutputStream fos;
    /**
     * Set by cancelDownload and reset at the start of each download; the read loop and the catch
     * block both check it.
     */
    private boolean canceled = false;

    /**
     * Holds the upgrade info from the last version check; requestContactSuccess reads it, so a
     * check must have succeeded first.
     */
    private JSONObject content = null;
    private BufferedInputStream bis;
    private HttpURLConnection urlConnection;
    /**
     * Message `what` codes; every message sent to the handler must carry a non-null obj whose
     * toString() is JSON.
     */
    private final int
            HANDLER_ACTION_GET_UPGRADE_INFO = 1,
            HANDLER_ACTION_UPDATE_PROGRESS = 2,
            HANDLER_ACTION_CHECK_NETSTATUS = 3;


    /**
     * Created during construction on the main thread, so these cases run on the UI thread even
     * when the download thread sends the message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final JSONObject jsonObject = JSON.parseObject(msg.obj.toString());
            // A failed request hands on an empty reply, which parses to null.
            if (jsonObject == null) {
                ToastShow("服务器异常");
                return;
            }
            // Only the upgrade case uses this; progress and network-check messages set "success"
            // themselves.
            boolean success = jsonObject.getBooleanValue("success");
            switch (msg.what) {
                case HANDLER_ACTION_GET_UPGRADE_INFO:
                    // A non-OK status gives the server-error toast; a reply with success false
                    // shows nothing.
                    if (Util.HTTP_STATUS_CODE == HttpURLConnection.HTTP_OK) {
                        if (success) {
                            String str = jsonObject.getString("content");
                            // An empty or "{}" content means no newer version exists.
                            if (TextUtils.isEmpty(str) || "{}".equals(str)) {
                                ToastShow("已经是最新版本了");
                                return;
                            }
                            content = JSON.parseObject(str);
                            fileSize = Float.parseFloat(content.getString("fileSize"));
                            CustomDialog.Builder builder = new CustomDialog.Builder(AboutActivity.this);
                            // Semicolons in upgradeDetail become line breaks, so "fix a;fix b"
                            // shows on two lines.
                            builder.setMessage("最新版本：" + content.getString("versionName") + "\r\n更新内容：" + content.getString("upgradeDetail").replace(";", "\n"))
                                    .setTitle("发现新版本")
                                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The result returns through
                                            // onRequestPermissionsResult, and the proxy then calls
                                            // requestContactSuccess or requestContactFailed.
                                            MPermissions.requestPermissions(AboutActivity.this, MY_PERMISSIONS_REQUEST_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        }
                                    })
                                    .setNegativeButton("以后再说",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create().show();
                        }
                    } else {
                        ToastShow("服务器异常");
                    }
                    break;
                case HANDLER_ACTION_UPDATE_PROGRESS:
                    // Each message carries one chunk's byte count. With fileSize 2048 and two
                    // chunks of 1024, the bar goes to 50 and then 100. The reset message carries 0
                    // and leaves the total unchanged.
                    float progress = Float.parseFloat(jsonObject.getString("progress"));
                    prevProgress += progress;

                    float currentProgress = (prevProgress / fileSize) * 100;
                    progressDialog.setProgress((int) currentProgress);
                    break;
                // Sent through the timer created in download, this stops the download and reports
                // lost connectivity.
                case HANDLER_ACTION_CHECK_NETSTATUS:
                    progressDialog.dismiss();
                    cancelDownload();
                    ToastShow("没有可用的网络连接，下载中断");
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // MPermissions dispatches the result to the @PermissionGrant or @PermissionDenied method
        // for this request code.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @PermissionGrant(MY_PERMISSIONS_REQUEST_STORAGE)
    public void requestContactSuccess() {
        // Both values come from the `content` saved by the last upgrade check.
        download(content.getIntValue("versionCode"), content.getString("fileName"));
    }

    @PermissionDenied(MY_PERMISSIONS_REQUEST_STORAGE)
    public void requestContactFailed() {
        Toast.makeText(this, "申请文件读写权限失败，无法下载，请手动授权", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("关于");
        initView();
    }

    public void initView() {
        advice = (LinearLayout) findViewById(R.id.about_advice);
        about_im = (LinearLayout) findViewById(R.id.about_im);
        about_us = (LinearLayout) findViewById(R.id.about_us);
        check_version = (LinearLayout) findViewById(R.id.check_version);
        initOnClick();
    }

    public void initOnClick() {
        advice.setOnClickListener(this);
        about_im.setOnClickListener(this);
        about_us.setOnClickListener(this);
        check_version.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.about_im:
                startActivity(new Intent(this, AboutImActivity.class));
                break;
            case R.id.about_advice:
                Intent intent = new Intent(this, OpinionAcitvity.class);
                startActivity(intent);
                break;
            case R.id.check_version:
                PackageInfoBean bean = Util.getPackageInfo(mContext);
                List<NameValuePair> packageList = new ArrayList<NameValuePair>();
                packageList.add(new BasicNameValuePair("packageName", bean.getPackageName()));
                packageList.add(new BasicNameValuePair("versionCode", String.valueOf(bean.getVersionCode())));

                Post(Util.URL.GET_LATEST_INFO, packageList, handler, HANDLER_ACTION_GET_UPGRADE_INFO);
                break;
        }
    }

    /**
     * Validates the file name, starts the network timer and builds the progress dialog. It then
     * starts a thread that opens the connection, streams the body into the file and opens it as a
     * package when not canceled.
     */
    private void download(final int versionCode, String fileName) {
        //set download file path
        final File downloadDir = new File(Util.DOWNLOAD_PATH + File.separator);
        final File file = new File(Util.DOWNLOAD_PATH + File.separator + fileName);
        // Rejects an empty name or one such as "../x.apk" whose canonical path falls outside the
        // download directory.
        if (TextUtils.isEmpty(fileName) || !isInsideDir(downloadDir, file)) {
            ToastShow("文件名无效，无法下载");
            return;
        }

        //create a timer to check network status
        Util.createRecycleTimer(AboutActivity.this, handler, HANDLER_ACTION_CHECK_NETSTATUS, 5000);

        Util.checkDownloadDir(fileName);

        // Reset so a cancel from an earlier download does not stop this one at once.
        canceled = false;

        CustomProgressDialog.Builder builder = new CustomProgressDialog.Builder(AboutActivity.this);

        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // DOWNLOAD_FILE is a format pattern filled with the version code.
                    final URL url = new URL(String.format(Util.URL.DOWNLOAD_FILE, versionCode));

                    // On success this leaves a fresh urlConnection and fileSize set to its content
                    // length. If it fails, the getInputStream call below can throw into the catch
                    // block.
                    fetchResult(url);

                    // Sent before prevProgress is zeroed, so the bar restarts from the new total.
                    Message reset_msg = new Message();
                    JSONObject reset_json = new JSONObject();
                    reset_json.put("success", true);
                    reset_json.put("progress", 0);
                    reset_msg.what = HANDLER_ACTION_UPDATE_PROGRESS;
                    reset_msg.obj = reset_json;
                    handler.sendMessage(reset_msg);

                    prevProgress = 0;

                    bis = new BufferedInputStream(urlConnection.getInputStream());
                    fos = new FileOutputStream(file);

                    byte[] buff = new byte[1024];

                    // Any status below 400 is treated as a usable response.
                    if (urlConnection.getResponseCode() < 400) {
                        // Each pass writes up to 1024 bytes and reports that count. It stops at
                        // end of stream (-1) or once `canceled` is set.
                        while (!canceled) {
                            int read = bis.read(buff, 0, buff.length);
                            if (-1 == read) {
                                break;
                            }
                            fos.write(buff, 0, read);

                            Message msg = new Message();
                            JSONObject json = new JSONObject();
                            json.put("success", true);
                            json.put("progress", read);
                            msg.what = HANDLER_ACTION_UPDATE_PROGRESS;
                            msg.obj = json;
                            handler.sendMessage(msg);
                        }
                        progressDialog.dismiss();

                        // A canceled download is never opened, even when the read loop finished.
                        if (!canceled) {
                            openFile(file);
                        }
                    } else {
                        ToastShow("连接超时");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unless the user or the network check cancelled it, a failed download closes
                    // the dialog, says so and leaves no partial file.
                    if (!canceled) {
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
                    // closed these objects on its own thread.
                    try {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The dialog is assigned and shown before the thread starts, so the thread's dismiss and
        // the handler's progress updates always find it.
        progressDialog = builder.setTitle("正在下载")
                .setNegativeButton("取  消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (downloadThread != null) {
                            cancelDownload();
                        }
                    }
                }).create();
        // With back and outside taps disabled, only the cancel button or the network check can
        // stop the download.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        downloadThread.start();
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Appending the separator keeps "/dl"
     * from matching "/dl2/a.apk". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void fetchResult(URL url) {
        // Starts the retry count at zero.
        fetchResult(url, 0);
    }

    /**
     * Retries by recursion only on EOFException, which must be caught before IOException because
     * it is a subclass. Other IOExceptions are reported to the crash manager and not retried.
     */
    private void fetchResult(URL url, int retryCount) {
        try {
            if (urlConnection != null) {
                Log.i(TAG, "fetchResult: urlConnection not null");
                // The old reference is dropped without being disconnected.
                urlConnection = null;
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            if (Build.VERSION.SDK_INT > 13) {
                // The "Connection: close" header turns off keep-alive for this request.
                urlConnection.setRequestProperty("Connection", "close");
            }
            fileSize = urlConnection.getContentLength();
        } catch (EOFException e) {
            if (retryCount < MAX_RETRIES) {
                fetchResult(url, retryCount + 1);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PgyCrashManager.reportCaughtException(AboutActivity.this, e);
        }
    }

    /**
     * Hands the file to whatever handles ACTION_VIEW for the package-archive type, normally the
     * system installer.
     */
    private void openFile(File file) {
        // 跳转到文件打开页面,通过程序进行文件的打开处理
        Intent intent = new Intent();
        // 执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 执行的数据类型
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Sets the flag before closing anything. A read that fails on the closed stream then lands in
     * the catch block with `canceled` true, so no failure toast is shown and the file is kept. The
     * closing runs on a new thread because callers are on the main thread.
     */
    private void cancelDownload() {
        canceled = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancel and the network check may come before the download thread has
                    // opened its connection or streams, so each is closed only if it exists.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    urlConnection = null;
                    if (fos != null) {
                        fos.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                    // Interrupts the download thread once its connection and streams have been
                    // closed.
                    downloadThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
