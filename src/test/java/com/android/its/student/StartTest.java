/*
 * Checks what MainActivity does when it starts without storage permission. It reaches RESUMED and
 * starts the push service. It asks for write and read external storage with request code 1000, and
 * it shows a toast when the user refuses.
 */
package com.android.its.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.Lifecycle;
import android.content.pm.PackageManager;

import com.getui.reactnativegetui.PushService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsPushAndAsksForStorageThenToastsRefusal() throws Exception {
        // false leaves storage ungranted, so the activity has to ask for it.
        AppHost host = new AppHost(tmp, false);
        assertEquals(Lifecycle.State.RESUMED, host.activity.getLifecycle().getCurrentState());
        assertEquals(PushService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        // The last permission request shows which permissions the activity asked for and with
        // which code.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"}, request.requestedPermissions);

        // One refusal out of two is enough to fail, since every permission must be granted.
        host.activity.onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Compares the exact text of the most recent toast.
        assertEquals("授权失败,请前往[设置]手动开启权限", ShadowToast.getTextOfLatestToast());
    }
}
