package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import stubserver.AsWebServer;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;

/** Upload of logs to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private AsWebServer server;

    @Before
    public void startServer() throws Exception {
        server = AsWebServer.start(0);
        pointAt(server);
        loginWithRouteDueNow(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An HTTPS server on the port, with the stand-in's key, that answers every request with a web page. */
    private static HttpsServer webPage(int port) throws Exception {
        HttpsServer page = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        page.setHttpsConfigurator(new HttpsConfigurator(AsWebServer.sslContext()));
        page.createContext("/", exchange -> {
            byte[] body = "<html>Service unavailable</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        return page;
    }

    private static String notification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(99634);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the bottom bar's upload button and confirms in the sheet; returns the upload's last toast. */
    private static String uploadFromBottomBar(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.idllUpload).performClick();
        assertEquals("Upload all logs that are not uploaded yet?", text(latestDialog(), R.id.idTvMessage));
        String last = awaitToasts(2, () -> latestDialog().findViewById(R.id.idRlOK).performClick());
        assertTrue(ShadowToast.showedToast("Uploading the logs"));
        return last;
    }

    @Test
    public void uploadButtonSendsLogsWithPhotosAndMarksThemUploaded() throws Exception {
        PatrolDataUtil.Log log = storeLog(1, 0);
        File photo = photo("photo1.jpg");
        log.setNote("門已鎖 door locked");
        log.setPhotos(photo.getPath(), "");
        PatrolDataUtil.saveData();
        MainActivity activity = startMain().get();
        assertEquals("1", ((TextView) activity.findViewById(R.id.idTvLogsNum)).getText().toString());

        assertEquals("Logs uploaded", uploadFromBottomBar(activity));
        assertEquals("Logs uploaded", notification());
        Map<String, String> sent = server.getUploads().get(0);
        assertEquals("0x0000000002664422", sent.get("c_int_no"));
        assertEquals("1", sent.get("ctrl_id"));
        assertEquals("1", sent.get("dr_id"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(new Date(log.getPatrolTime())), sent.get("pl_time"));
        assertEquals("門已鎖 door locked", sent.get("pl_notes"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(sent.get("pl_snapshot_1")).toPath()));

        assertTrue(PatrolDataUtil.getLogByPP(log.mPatrolPoint).mBUploaded);
        assertFalse(PatrolDataUtil.hasUnuploadLogs());
        assertEquals("Last upload: " + PatrolDataUtil.loadLastUploadLogTime(),
                ((TextView) activity.findViewById(R.id.idTvUPDate)).getText().toString());
        assertEquals("There are no logs to upload", awaitToast(() -> activity.findViewById(R.id.idllUpload).performClick()));

        // A server that answers with a web page: the upload fails and says so.
        storeLog(2, 0);
        server.stop();
        HttpsServer page = webPage(server.getPort());
        try {
            assertTrue(uploadFromBottomBar(activity).startsWith("Upload failed: "));
        } finally {
            page.stop(0);
        }
        assertTrue(PatrolDataUtil.hasUnuploadLogs());
    }

    @Test
    public void failedUploadKeepsLogsAndSaysWhy() throws Exception {
        storeLog(1, 0);
        MainActivity activity = startMain().get();
        server.stop();
        assertTrue(uploadFromBottomBar(activity).startsWith("Upload failed: "));
        assertEquals("Upload failed", notification());
        assertTrue(PatrolDataUtil.hasUnuploadLogs());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("No network: the logs are saved in the cache", uploadFromBottomBar(activity));
        assertTrue(PatrolDataUtil.hasUnuploadLogs());
    }

    @Test
    public void regainedNetworkAndTheMinuteTimerUploadOnAnOnlineRoute() throws Exception {
        storeLog(1, 0);
        ActivityController<MainActivity> main = startMain();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals("Logs uploaded", awaitToasts(2, () -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
        }));
        assertTrue(ShadowToast.showedToast("Uploading the logs"));

        storeLog(2, 0);
        assertEquals("Logs uploaded", awaitToast(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))));
        assertEquals(2, server.getUploads().size());

        // A closed screen leaves neither its network callback nor its timer behind.
        main.pause().stop().destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        storeLog(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
