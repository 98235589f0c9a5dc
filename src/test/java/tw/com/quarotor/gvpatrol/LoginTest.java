/*
 * Robolectric tests of logging a guard in and out by NFC card and of choosing the current route.
 * Before each test an AsWebServer starts on a free port, MainActivity is set up, the settings are
 * pointed at that server with a user and password, and the sync row is clicked until the synced
 * toast appears; after each test the server stops. The helpers then open LoginOutActivity from the
 * intent MainActivity last started. scanGuard expects an unknown tag to be refused while the
 * screen stays open, and a known tag to log in and finish it. MainActivity is then paused and
 * resumed so it shows the result.
 */
package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.AsWebServer;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;

/** Log in by card, log out and route choice, on data synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Serves the data the sync reads; started before each test and stopped after it.
     */
    private AsWebServer server;
    /**
     * The one MainActivity the helpers act on; a login or logout appears in it only after a pause
     * and resume.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void syncFromStandIn() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort for the settings.
        server = AsWebServer.start(0);
        main = startMain();
        MyPreferenceFragment settings = openSettings(main.get());
        serverSettings(settings, server.getPort(), "admin", "patrol123");
        // The sync runs on its own thread, so awaitToast waits for its toast; a failure toast
        // would carry another text and stop the test here.
        assertEquals("Patrol data synced", awaitToast(() -> clickPreference(settings, "lastSynDataTime")));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens LoginOutActivity as the last tap asked, checking the mode it was asked in. */
    private ActivityController<LoginOutActivity> loginOut(int mode) {
        // Takes the next intent the main activity started; a null here means the last tap started
        // nothing.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginOutActivity.class.getName(), intent.getComponent().getClassName());
        // These tests ask for mode 1 to log in and mode 2 to log out; 0 is what a missing extra
        // reads as.
        assertEquals(mode, intent.getIntExtra("LOG_ACTIVITY_LOGINOUT_REQ_CODE_KEY", 0));
        return Robolectric.buildActivity(LoginOutActivity.class, intent).setup();
    }

    private void login() {
        // The user row in settings starts the login.
        clickPreference(openSettings(main.get()), "setting_user_id");
        scanGuard(loginOut(1), GUARD_TAG);
    }

    private void scanGuard(ActivityController<LoginOutActivity> login, String tag) {
        // An unknown tag is refused with a toast, and the screen stays open for another scan.
        login.newIntent(tagIntent("deadbe00"));
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        assertFalse(login.get().isFinishing());

        login.newIntent(tagIntent(tag));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Logged in: "));
        assertTrue(login.get().isFinishing());
        // Pausing the login screen and cycling the main one lets MainActivity pick up the new user
        // on resume; idle then runs the work it posted.
        login.pause();
        main.pause().resume();
        idle();
    }

    @Test
    public void cardScanLogsInAndLogoutRowLogsOut() {
        login();
        // The user is shown as name(card number).
        assertEquals("Logged in: 陳大文(G-001)", ShadowToast.getTextOfLatestToast());
        assertEquals(Long.valueOf(11), PatrolDataUtil.getCurPatrolRouteID());
        assertEquals("陳大文(G-001)", ((TextView) main.get().findViewById(R.id.idTvPatrolman)).getText().toString());
        ImageView head = main.get().findViewById(R.id.idIvHeadSmall);
        assertTrue(head.getDrawable() instanceof RoundedBitmapDrawable);

        head.performClick();
        ActivityController<LoginOutActivity> logout = loginOut(2);
        logout.get().findViewById(R.id.idTvLogout).performClick();
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertTrue(logout.get().isFinishing());
        // Logging out stores -1 as the user id in the GVPatrol preferences.
        assertEquals("-1", app().getSharedPreferences("GVPatrol", 0).getString("setting_user_id", null));
        main.pause().resume();

        // With no one logged in, both screens ask for a user, and tapping the info icon opens the
        // login screen.
        for (int screen : new int[]{LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_ALL_ROUTE,
                LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_HIST_ROUTE}) {
            main.get().selectMenuItem(screen);
            idle();
            assertEquals("Tap to select the patrol user",
                    ((TextView) main.get().findViewById(R.id.idTvInfo)).getText().toString());
            main.get().findViewById(R.id.idIvInfo).performClick();
            loginOut(1);
        }

        // Guards taking turns on the All-routes screen each see their own route's points.
        main.get().selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_ALL_ROUTE);
        idle();
        main.get().findViewById(R.id.idIvInfo).performClick();
        scanGuard(loginOut(1), GUARD_TAG);
        assertEquals(6, ((ListView) main.get().findViewById(R.id.list_patrol_point)).getAdapter().getCount());
        head.performClick();
        loginOut(2).get().findViewById(R.id.idTvLogout).performClick();
        main.pause().resume();
        main.get().findViewById(R.id.idIvInfo).performClick();
        // A second guard logs in with tag 44556600 and sees the Day round with 4 points, where the
        // first guard's route listed 6.
        scanGuard(loginOut(1), "44556600");
        assertEquals("Day round", ((TextView) main.get().findViewById(R.id.idTvPatrolTour)).getText().toString());
        assertEquals(4, ((ListView) main.get().findViewById(R.id.list_patrol_point)).getAdapter().getCount());
    }

    @Test
    public void routeListOffersActiveRoutesAndTheChoiceBecomesCurrent() {
        login();
        MyPreferenceFragment settings = openSettings(main.get());
        // Only active routes are offered; the values are route ids, so 12 selects the Night round.
        ListPreference routes = (ListPreference) settings.findPreference("setting_select_patrol_id");
        assertTrue(routes.isEnabled());
        assertArrayEquals(new CharSequence[]{"Lobby round", "Night round"}, routes.getEntries());
        assertEquals("Lobby round", routes.getSummary());

        // Earlier broadcasts are cleared, so index 0 below is the one this change sent.
        shadowOf(app()).clearBroadcastIntents();
        routes.setValue("12");
        idle();
        assertEquals(Long.valueOf(12), PatrolDataUtil.getCurPatrolRouteID());
        assertEquals("Night round", routes.getSummary());
        assertEquals("12", app().getSharedPreferences("GVPatrol", 0).getString("setting_select_patrol_id", null));
        // A route change also broadcasts ONLINEMODE_CHECK_ACT.
        assertEquals(MainActivity.ONLINEMODE_CHECK_ACT, shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }
}
