/*
 * Runs UpdateManager against a local HTTP server on a free port. One path serves 20000 bytes whose
 * byte i is the low byte of i. Another sends 1000 bytes and then waits until cancel is pressed,
 * and any other path gets the server's 404. Downloads run off the main thread, so tests poll until
 * the installer intent or an alert with the expected message appears.
 */
package com.lorvevio.chuangqi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.lorvevio.chuangqi.other.SplashActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The game's update: the APK from a local HTTP server, then the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final byte[] apk = new byte[20000];
    /**
     * Holds the slow response until cancel has been pressed; tearDown also counts it down, so the
     * handler is released even when a test fails first.
     */
    private final CountDownLatch cancelPressed = new CountDownLatch(1);
    private HttpServer server;
    private String baseUrl;
    private SplashActivity activity;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            OutputStream body = exchange.getResponseBody();
            body.write(apk, 0, 1000);
            body.flush();
            try {
                cancelPressed.await();
                body.write(apk, 1000, apk.length - 1000);
            } catch (Exception e) {
                // the client is gone
            }
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // The APK is saved under txsc/Update on external storage, so storage must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        cancelPressed.countDown();
        server.stop(0);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each round
        // so posted UI updates run. The final assert turns a timeout into a failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitForAlert(String message) throws InterruptedException {
        waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && message.equals(shadowOf(alert).getMessage().toString());
        });
    }

    @Test
    public void downloadsApkAndStartsInstaller() throws Exception {
        UpdateManager.getInstance().start(activity, baseUrl + "/update.apk");
        // start shows the progress dialog synchronously, before any bytes arrive.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在下载中，请稍候...", shadowOf(progress).getMessage().toString());

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File saved = new File(Environment.getExternalStorageDirectory(), "txsc/Update/update.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        // No context is registered for this path, so the server answers 404.
        UpdateManager.getInstance().start(activity, baseUrl + "/missing.apk");
        waitForAlert("下载失败，请稍后再试");
    }

    @Test
    public void cancelledDownloadSaysUpdateFailed() throws Exception {
        UpdateManager.getInstance().start(activity, baseUrl + "/slow.apk");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Progress above zero shows the first 1000 bytes arrived while the server still holds back
        // the rest.
        waitFor(() -> progress.getProgress() > 0);
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel click, so the download cannot finish before cancel is
        // pressed.
        cancelPressed.countDown();
        waitForAlert("更新失败，即将退出应用");
    }
}
