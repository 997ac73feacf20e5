/*
 * Exposes one JS-callable method under the module name "NativeModule" that dispatches on the map's
 * TYPE: 0 forwards download parameters to MainActivity.downLoand, 1 opens the camera activity for
 * a result, and 2 exits the process. The caller's promise is kept in a static field so
 * MainActivity.onActivityResult can settle it when the camera returns.
 */
package com.android.its.student;

import android.content.Intent;
import android.util.Log;

import com.android.its.student.utils.ApkUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.qxcloud.imageprocess.activity.newCamera.NewTackPhotoActivity;

public class MyNativeModule extends ReactContextBaseJavaModule {
    /**
     * Holds only the latest openBoard promise; each call overwrites it.
     */
    public static Promise promise;

    public MyNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Publishes the context through MainActivity's static field.
        MainActivity.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JS 可以 调用的类名，唯一标记
        return "NativeModule";
    }

    /**
     * RN 与 原生通信实例
     */
    @ReactMethod
    public void openBoard(ReadableMap map, Promise promise) {
        // Stored before dispatch so the static field refers to this call's promise even when it is
        // settled later in MainActivity.
        MyNativeModule.promise = promise;
        try {
            int type = map.getInt("TYPE");
            Log.e("CFH", "Request type:" + type);
            // TYPE 0 and 2 never settle the promise here; TYPE 1 settles it through
            // onActivityResult, and other values do nothing.
            switch (type) {
                case 0:
                    String downLoadPath = map.getString("downLoadPath");
                    String updateLevel = map.getString("updateLevel");
                    String update = map.getString("update");
                    Log.e("CFH", "Request downLoadPath:" + downLoadPath);
                    ((MainActivity) getCurrentActivity()).downLoand(downLoadPath, updateLevel, update);
                    break;
                case 1:
                    MainActivity ctx = (MainActivity) getCurrentActivity();
                    // The request code must match the 10000 checked in
                    // MainActivity.onActivityResult.
                    ctx.startActivityForResult(new Intent(ctx, NewTackPhotoActivity.class),
                            10000);
                    break;
                case 2:
                    // 退出应用
                    ApkUtil.getInstance().exitApp();
                    break;
            }
        } catch (Exception e) {
            Log.e("CFH", "异常:" + e.toString());
            promise.reject(e);
        }
    }
}
