package com.android.its.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.content.FileProvider;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/** Starts the app as Android would and reaches its native module as the React Native bridge would. */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final MyNativeModule module;

    AppHost(TemporaryFolder tmp, boolean storageGranted) throws Exception {
        // SoLoader, which React Native starts, needs a native library folder
        app.getApplicationInfo().nativeLibraryDir = tmp.newFolder("lib").getAbsolutePath();
        // FileProvider caches its roots in a static that outlives each test's application and its folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        if (storageGranted) {
            shadowOf(app).grantPermissions(new MainActivity().getPermissions());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(activity);
        module = (MyNativeModule) appPackage().createNativeModules(context).get(0);
    }

    /** A promise that JS would hand in: it records "resolve:value" or "reject:code". */
    static Promise recordingPromise(final List<String> calls) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> calls.add(method.getName() + ":" + args[0]));
    }

    /** The app's own package, as the host lists it to the bridge. */
    private MyReactPackage appPackage() throws Exception {
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (Object reactPackage : (List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())) {
            if (reactPackage instanceof MyReactPackage) {
                return (MyReactPackage) reactPackage;
            }
        }
        throw new AssertionError("MyReactPackage is not registered");
    }
}
