package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.content.SharedPreferences;
import android.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubserver.AsWebServer;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;

/** Server settings and sync against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private AsWebServer server;

    @Before
    public void startServer() throws Exception {
        server = AsWebServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void serverSettingsShowAsSummariesAndGateSync() {
        MyPreferenceFragment settings = openSettings(startMain().get());
        Preference sync = settings.findPreference("lastSynDataTime");
        serverSettings(settings, 8443, "admin", "");
        assertFalse(sync.isEnabled());

        serverSettings(settings, 8443, "admin", "secret");
        SharedPreferences prefs = app().getSharedPreferences("GVPatrol", 0);
        assertEquals("8443", prefs.getString("setting_server_port", null));
        assertEquals("127.0.0.1", settings.findPreference("setting_server_ip").getSummary());
        assertEquals("admin", settings.findPreference("setting_admin_account").getSummary());
        assertEquals("******", settings.findPreference("setting_admin_passwd").getSummary());
        assertTrue(sync.isEnabled());

        PatrolDataUtil.setPatrolDataUtil(PatrolDataUtil.convertFrom(
                "{\"card\":[{\"c_int_no\":\"0x01\",\"code_value\":26}]}", PatrolDataUtil.CardListWrapper.class));
        PatrolDataUtil.setCurUserIndex(0);
        serverSettings(settings, 8444, "admin", "secret");
        assertFalse(sync.isEnabled());
    }

    @Test
    public void syncLoadsCardsRoutesAndPhotosAndKeepsOldDataOnFailure() throws Exception {
        MyPreferenceFragment settings = openSettings(startMain().get());
        serverSettings(settings, server.getPort(), "admin", "patrol123");

        assertEquals("Patrol data synced", awaitToast(() -> clickPreference(settings, "lastSynDataTime")));
        PatrolDataUtil.loadData();
        PatrolDataUtil.setCurUserIndex(0);
        PatrolDataUtil.Card guard = PatrolDataUtil.getCurUser();
        assertEquals("陳大文", guard.mCardholderName);
        assertArrayEquals(new Long[]{11L, 12L}, guard.mPatrolTourList.getPatrolIds());
        assertEquals(6, guard.mPatrolTourList.getPatrolTourByPTId(11).getPatrolPointList().size());
        assertNotNull(guard.getPhoto());
        // While one edit of the photo's cache entry is open, another can't be had.
        assertNotNull(guard.getOutputStream());
        assertNull(guard.getOutputStream());
        String syncTime = PatrolDataUtil.loadLastSyncTime();
        assertEquals("Last sync: " + syncTime, settings.findPreference("lastSynDataTime").getSummary());
        PatrolDataUtil.setCurUserIndex(-1);

        serverSettings(settings, server.getPort(), "admin", "wrong");
        assertEquals("Sync failed: Incorrect username or password",
                awaitToast(() -> clickPreference(settings, "lastSynDataTime")));
        server.stop();
        serverSettings(settings, server.getPort(), "admin", "patrol123");
        assertTrue(awaitToast(() -> clickPreference(settings, "lastSynDataTime")).startsWith("Sync failed: "));
        PatrolDataUtil.loadData();
        assertTrue(PatrolDataUtil.hasCards());
        assertEquals(syncTime, PatrolDataUtil.loadLastSyncTime());
    }

    @Test
    public void syncGivesUpOnAServerThatNeverAnswers() throws Exception {
        MyPreferenceFragment settings = openSettings(startMain().get());
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            serverSettings(settings, silent.getLocalPort(), "admin", "patrol123");
            assertTrue(awaitToast(() -> clickPreference(settings, "lastSynDataTime")).startsWith("Sync failed: "));
        }
    }
}
