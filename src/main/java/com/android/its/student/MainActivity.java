/*
 * Hosts the React Native UI, starts push, asks for storage permissions and carries out app updates
 * requested from JS. downLoand checks and stores the target path, update level and URL, then asks
 * for permissions again. The permission success callback starts a FileDownloader task on a
 * background thread. For update level "2" the listener drives the progress dialog singleton. On
 * completion the APK path goes through handler to installApk, which opens the system package
 * installer. It also settles the promise that MyNativeModule stores statically when the camera
 * activity returns with request code 10000.
 */
package com.android.its.student;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.its.student.utils.ApkUtil;
import com.android.its.student.view.AlertDialogInterface;
import com.android.its.student.view.DownLoadProgreeDialogView;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.getui.reactnativegetui.GetuiModule;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.qxcloud.imageprocess.utils.Logger;
import com.qxcloud.imageprocess.utils.permission.PermissionHelper;
import com.qxcloud.imageprocess.utils.permission.PermissionInterface;

import java.io.File;
import java.io.IOException;

public class MainActivity extends ReactActivity implements PermissionInterface {
    // 全局上下文使用
    public static ReactContext reactContext;
    /**
     * Static handle to the current instance, used as the context for the progress dialog, installs
     * and the permission-failure toast.
     */
    public static Activity activity;
    /**
     * Handed to PermissionHelper through getPermissionsRequestCode.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 1000; // ...任意请求代码

    private PermissionHelper mPermissionHelper;
    /**
     * Path reported by the finished download, set in handler; the dialog's right button installs
     * from it, so it stays null until a download completes.
     */
    private String mApkPath;
    // 保存下载 apk 的路径
    private String m_saveApkPath = "";
    // 更新的级别
    private String mUpdatelevel;
    // 下载的url
    private String mDownLoadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the static reference is already non-null for the rest
        // of creation.
        activity = this;
        super.onCreate(savedInstanceState);

        GetuiModule.initPush(this);
        mPermissionHelper = new PermissionHelper(this, this);
        // At startup no URL has been stored yet, so a successful grant starts no download here.
        mPermissionHelper.requestPermissions();
    }

    /**
     * JS 调用 原生下载方法
     *
     * @param downLoadUrl 下载的地址
     */
    public void downLoand(String downLoadUrl, String updatelevel, String update) {
        Log.e("CFH", "downLoadUrl:" + downLoadUrl);
        Log.e("CFH", "updatelevel:" + updatelevel);
        // 设置下载的apk路径和名字
        String saveRootPath = FileDownloadUtils.getDefaultSaveRootPath();
        // For example root "/r" and update "3" give "/r/3app.apk".
        String saveApkPath = saveRootPath + File.separator + update + "app.apk";
        // An update value that climbs out of the root, such as "../", resolves outside it; the
        // call then returns without storing anything or downloading.
        if (!isInsideDirectory(new File(saveRootPath), new File(saveApkPath))) {
            Log.e("CFH", "invalid apk path:" + saveApkPath);
            return;
        }
        // The three fields are written only after the path check passes, so a rejected call leaves
        // earlier values in place.
        m_saveApkPath = saveApkPath;
        mUpdatelevel = updatelevel;
        mDownLoadUrl = downLoadUrl;
        Log.e("CFH", "m_saveApkPath:" + m_saveApkPath);

        // The download starts from requestPermissionsSuccess, not here; if permission is denied
        // only the toast appears.
        mPermissionHelper.requestPermissions();
    }

    /**
     * Compares canonical paths and adds a trailing separator to the base, so a sibling such as
     * "/r2/x" is not taken as inside "/r"; an IOException while resolving either path counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 下载 apk
     *
     * 使用 FileDownloader 文件下载模块下载 apk
     *
     */
    private void startDownLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the URL and path fields when the thread runs, so they must be set by
                // downLoand first.
                FileDownloader.getImpl().create(mDownLoadUrl)
                        .setPath(m_saveApkPath)
                        .setListener(fileDownloadListener).start();
            }
        }).start();
    }

    /**
     * 下载监听
     */
    FileDownloadListener fileDownloadListener = new FileDownloadListener() {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // 强制更新时弹出下载进度对话框
            if (!TextUtils.isEmpty(mUpdatelevel) && mUpdatelevel.equals("2")) {
                DownLoadProgreeDialogView.getInstance().showDownLoadProgreeDialog(activity, null,
                        new AlertDialogInterface() {
                            @Override
                            public void onLeftClickListener(String positionStr, Object object) {
                                // The left button ends the whole process through exitApp.
                                ApkUtil.getInstance().exitApp();
                            }

                            @Override
                            public void onRightClickListener(String positionStr, Object object) {
                                // The right button retries the install from mApkPath; setProgress
                                // enables it only once the percentage reaches 100.
                                installApk(activity, mApkPath);
                            }
                        });
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.e("CFH", "下载进度：" + soFarBytes + "/" + totalBytes);
            // 显示下载进度条
            DownLoadProgreeDialogView.getInstance().setProgress(soFarBytes, totalBytes);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // 下载完毕后进行安装
            String apkPath = task.getTargetFilePath();
            // Forcing 100/100 enables the right button even when the last progress callback
            // stopped short of the total.
            DownLoadProgreeDialogView.getInstance().setProgress(100, 100);
            Message message = new Message();
            message.what = 0;
            message.obj = apkPath;
            // Hands off to handler so the install runs on the handler's looper; what 0 is the only
            // code handleMessage acts on.
            handler.sendMessage(message);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Log.e("CFH", "暂停");
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.e("CFH", "下载异常" + e.toString());
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            Log.e("CFH", "下载错误");
        }
    };
    /**
     * Built with the no-argument constructor while the activity is constructed, so it binds to
     * that thread's looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String apkpath = (String) msg.obj;
                Log.e("CFH", "apkPath:" + apkpath);
                // Kept so the dialog's right button can run the install again.
                mApkPath = apkpath;
                // 安装
                installApk(activity, apkpath);
            }
        }
    };

    /**
     * 安装App
     *
     * @param context     上下文
     * @param apkFileName apk文件绝对路径
     */
    public void installApk(Activity context, String apkFileName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 版本在7.0以上是不能直接通过uri访问的
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(apkFileName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
                Uri apkUri = FileProvider.getUriForFile(context, "com.android.its.student.fileprovider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // Below N a plain file URI is used, and NEW_TASK is not set.
                intent.setDataAndType(Uri.fromFile(new File(apkFileName)), "application/vnd.android.package-archive");
            }
            // Any failure, such as getUriForFile rejecting a path outside the provider's
            // configured roots, is caught and only logged.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CFH", "*******************：" + e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000 is the code MyNativeModule uses to open the camera for TYPE 1; this result settles
        // the promise that call stored.
        if (requestCode == 10000) {
            if (data != null) {
                String url = data.getStringExtra("PATH");
                Logger.e("PATH********************************：" + url);
                // A missing or empty PATH extra rejects with an empty message, and so does a
                // result with no data intent.
                if (TextUtils.isEmpty(url)) {
                    MyNativeModule.promise.reject("");
                } else {
                    MyNativeModule.promise.resolve(url);
                }
            } else {
                MyNativeModule.promise.reject("");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionHelper can route the outcome to requestPermissionsSuccess or
        // requestPermissionsFail.
        mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 实现接口方法
    @Override
    public String[] getPermissions() {
        // Requested at startup and again before each download.
        return new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    }

    // 实现接口方法
    @Override
    public int getPermissionsRequestCode() {
        return MY_PERMISSION_REQUEST_CODE;
    }

    // 实现接口方法
    @Override
    public void requestPermissionsSuccess() {
        // 下载apk
        if (!TextUtils.isEmpty(mDownLoadUrl)) {
            // Needs a URL stored by downLoand; the startup request reaches here with none.
            startDownLoad();
        }
    }

    // 实现接口方法
    @Override
    public void requestPermissionsFail() {
        Toast.makeText(activity, "授权失败,请前往[设置]手动开启权限", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JS side.
        return "StudentITS";
    }
}
