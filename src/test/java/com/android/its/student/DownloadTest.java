/*
 * Robolectric tests of the update download that openBoard starts with TYPE 0. A local HTTP server
 * serves random bytes as app.apk and counts its requests. FileDownloader's service is bound by
 * hand, and the main looper is idled until MainActivity asks to view the saved APK. The tests
 * check the saved bytes, the install intent, the progress dialog, refusal of a file name that
 * leaves the save root, and that the download waits for the storage grant.
 */
package com.android.its.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import com.android.its.student.view.DownLoadProgreeDialogView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 48 KiB of content, filled with fresh random bytes before each test, so a file saved by
     * another test cannot match.
     */
    private final byte[] apk = new byte[48 * 1024];
    /**
     * Counts requests that reach the server; a count of zero proves no download was started.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void serveApk() throws Exception {
        new Random().nextBytes(apk);
        // Port 0 lets the system pick a free port, and the real port is read back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.incrementAndGet();
            // A fixed length lets the downloader know the total size, which it needs to show
            // percent progress.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @After
    public void stop() {
        // FileDownloader keeps its service connection in statics, which outlive the test's application
        FileDownloader.getImpl().unBindService();
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds the app and then connects FileDownloader to its service. This must happen before
     * openBoard, because the download uses the service.
     */
    private AppHost start(boolean storageGranted) throws Exception {
        AppHost host = new AppHost(tmp, storageGranted);
        // Robolectric binds no service by itself: hand FileDownloader its service's binder
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class)
                .create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, FileDownloadService.SeparateProcessService.class), service.onBind(new Intent()));
        // the service, built in this process, took over the callbacks that are the app's side's
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        return host;
    }

    /**
     * TYPE 0 with a download URL, update level and update name; the promise's calls are recorded
     * in a throwaway list.
     */
    private void openBoard(AppHost host, String updateLevel, String update) {
        host.module.openBoard(JavaOnlyMap.of("TYPE", 0, "downLoadPath", url, "updateLevel", updateLevel,
                "update", update), AppHost.recordingPromise(new ArrayList<>()));
    }

    /** Idles the main looper until the install screen is asked for, or the rounds (of 50 ms each) have passed. */
    private Intent awaitInstall(AppHost host, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // idleFor moves the looper's clock ahead by 100 ms and runs the messages that fall
            // due. The real 50 ms sleep below gives the downloader's background threads time to
            // work between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drains every activity started so far and skips those that are not ACTION_VIEW.
            for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(started.getAction())) {
                    return started;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void assertInstalls(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.android.its.student.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private byte[] saved(String update) throws IOException {
        // The file sits in the save root under the update name joined to "app.apk", for example
        // update "v2" gives "v2app.apk".
        return Files.readAllBytes(new File(FileDownloadUtils.getDefaultSaveRootPath(), update + "app.apk").toPath());
    }

    @Test
    public void forcedUpdateDownloadsShowsProgressAndInstalls() throws Exception {
        AppHost host = start(true);
        // Update level "2" is the case this test's name calls a forced update, which shows the
        // progress dialog.
        openBoard(host, "2", "v2");
        Intent install = awaitInstall(host, 100);
        assertInstalls(install);
        assertArrayEquals(apk, saved("v2"));

        // The dialog is a singleton, so its window can be read after the download has ended.
        Window dialog = DownLoadProgreeDialogView.getInstance().alertDialog.getWindow();
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());
        assertTrue(dialog.findViewById(R.id.dialog_btn_right).isEnabled());
        // Clicking the enabled right button starts the install again, with the same APK URI.
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(install.getData(), shadowOf(host.activity).getNextStartedActivity().getData());
    }

    @Test
    public void updateLeavingTheSaveRootIsRefused() throws Exception {
        AppHost host = start(true);
        // "../x" would put the file at "xapp.apk" in the parent of the save root.
        openBoard(host, "1", "../x");
        assertNull(awaitInstall(host, 10));
        // No request means the name was refused before any download started.
        assertEquals(0, requests.get());
    }

    @Test
    public void downloadWaitsForTheStorageGrant() throws Exception {
        // Storage is not granted, so the download must be held back.
        AppHost host = start(false);
        openBoard(host, "1", "v3");
        assertNull(awaitInstall(host, 10));
        assertEquals(0, requests.get());

        String[] storage = host.activity.getPermissions();
        // The grant is given first, so a later permission check also passes.
        shadowOf(host.app).grantPermissions(storage);
        // 1000 is the storage request code, as StartTest shows; with both permissions granted, the
        // held download starts.
        host.activity.onRequestPermissionsResult(1000, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertInstalls(awaitInstall(host, 100));
        assertArrayEquals(apk, saved("v3"));
    }
}
