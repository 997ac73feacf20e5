/*
 * Tests openBoard's photo case (TYPE 1) and exit case (TYPE 2). For the photo, MainActivity starts
 * NewTackPhotoActivity for a result, and the test plays both the camera and the system: it writes
 * the bytes into the camera's output URI and passes each result back by hand, ending at the JS
 * promise. For exit, a temporary security manager catches System.exit and records its status.
 */
package com.android.its.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.JavaOnlyMap;
import com.qxcloud.imageprocess.activity.newCamera.NewTackPhotoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndExitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Records the promise calls of the current test, as "resolve:value" or "reject:code".
     */
    private final List<String> promise = new ArrayList<>();

    /** Takes a photo through openBoard; the test plays the camera, which writes jpeg unless it is null. */
    private void takePhoto(byte[] jpeg) throws Exception {
        AppHost host = new AppHost(tmp, true);
        host.module.openBoard(JavaOnlyMap.of("TYPE", 1), AppHost.recordingPromise(promise));
        // MainActivity starts the photo activity with request code 10000.
        ShadowActivity.IntentForResult takePhoto = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(10000, takePhoto.requestCode);
        // The photo activity is built from the exact intent MainActivity sent, and setup runs its
        // onCreate, which starts the camera.
        NewTackPhotoActivity photo = Robolectric.buildActivity(NewTackPhotoActivity.class, takePhoto.intent).setup().get();

        ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        if (jpeg != null) {
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Writing through the content resolver to the FileProvider URI fills the temporary
            // file, as a camera app would.
            try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
                out.write(jpeg);
            }
        }
        // The data intent is null, because a camera given EXTRA_OUTPUT returns its photo in the
        // file and not in the intent.
        shadowOf(photo).receiveResult(camera.intent, jpeg != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Hands the photo activity's final result to MainActivity, which settles the promise.
        shadowOf(host.activity).receiveResult(takePhoto.intent, shadowOf(photo).getResultCode(),
                shadowOf(photo).getResultIntent());
    }

    @Test
    public void photoTakenResolvesWithItsPath() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        takePhoto(jpeg);
        assertEquals(1, promise.size());
        // Drops the "resolve:" prefix to get the path, then checks that the file holds exactly the
        // bytes the camera wrote.
        assertArrayEquals(jpeg, Files.readAllBytes(Paths.get(promise.get(0).substring("resolve:".length()))));
    }

    @Test
    public void cameraCancelledRejects() throws Exception {
        takePhoto(null);
        // Exactly one call is recorded, a rejection, and nothing is resolved.
        assertEquals(Collections.singletonList("reject:"), promise);
    }

    @Test
    public void exitEndsTheProcessWithStatusZero() throws Exception {
        AppHost host = new AppHost(tmp, true);
        final List<Integer> exits = new ArrayList<>();
        // checkPermission allows everything else, so the test keeps running. checkExit records the
        // status and throws, which stops System.exit from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("the test JVM stays");
            }
        });
        try {
            host.module.openBoard(JavaOnlyMap.of("TYPE", 2), AppHost.recordingPromise(promise));
        } finally {
            // Removes the manager even if openBoard throws, so later tests run without it.
            System.setSecurityManager(null);
        }
        // One exit call, with status 0.
        assertEquals(Collections.singletonList(0), exits);
    }
}
