/*
 * A lazily created process-wide singleton. It offers an install helper that opens an APK through a
 * plain file URI and an exit helper that ends the process with System.exit(0).
 */
package com.android.its.student.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkUtil {

    private List<Activity> activityList = new ArrayList<>();
    private static ApkUtil apkUtil;

    /**
     * Double-checked lazy creation; the first caller builds the shared instance.
     */
    public static ApkUtil getInstance() {
        if (apkUtil == null) {
            synchronized (ApkUtil.class) {
                if (apkUtil == null) {
                    apkUtil = new ApkUtil();
                }
            }
        }
        return apkUtil;
    }

    /**
     * 安装App
     *
     * @param context     上下文
     * @param apkFileName apk文件绝对路径
     */
    public void installApk(Activity context, String apkFileName) {
        // A null or empty path does nothing.
        if (TextUtils.isEmpty(apkFileName)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses a file URI without FileProvider; MainActivity.installApk covers the Android N and
        // later path.
        intent.setDataAndType(Uri.fromFile(new File(apkFileName)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    /**
     * 关闭应用程序
     */
    public void exitApp(){
        try {
            // Ends the JVM process with status 0.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
