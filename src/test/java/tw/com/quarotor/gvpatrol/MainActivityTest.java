/*
 * Robolectric tests of how MainActivity starts and of its drawer. On a start through startMain the
 * first screen asks for a sync, hides its content and requests the camera and storage permissions.
 * An activity built directly, without startMain, finds no NFC and closes with a toast. With NFC
 * off, automatic date and time off, or automatic time zone off, a sheet appears whose OK opens the
 * matching system settings. Each drawer row swaps in its fragment, checks the row and closes the
 * drawer.
 */
package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Start and drawer navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallShowsMainScreenAndAsksPermissions() {
        MainActivity activity = startMain().get();

        assertEquals("GV Patrol", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ListView menu = activity.findViewById(R.id.left_menu_list_view);
        assertEquals(3, menu.getAdapter().getCount());
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = ((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.title)).getText().toString();
        }
        assertArrayEquals(new String[]{"All routes", "History", "Settings"}, rows);
        // With no data synced yet, the info text asks for a sync and the content area stays
        // hidden.
        assertEquals("Tap to sync the patrol data", ((TextView) activity.findViewById(R.id.idTvInfo)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.idRlContent).getVisibility());
        // Camera and storage permissions are requested together in one request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNfcHardwareTheAppCloses() {
        // Built directly rather than through startMain, the device reports no NFC and the activity
        // finishes at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("This device has no NFC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfcOffOrManualTimeOffersTheirSettings() {
        // Each case builds a new activity; the settings changed just before each build decide
        // which sheet appears.
        nfc(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSheetOpens(activity, "NFC is off. Open the NFC settings?", Settings.ACTION_NFC_SETTINGS);

        // AUTO_TIME 0 means manual date and time; NFC is turned back on so only the time check
        // fails.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        nfc(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSheetOpens(activity, "Please turn on automatic date and time", Settings.ACTION_DATE_SETTINGS);

        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // With automatic time restored, turning off only the automatic time zone also leads to the
        // date settings.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSheetOpens(activity, "Please turn on automatic time zone", Settings.ACTION_DATE_SETTINGS);
    }

    /**
     * Runs the posted work so the sheet shows, presses OK, and checks that the sheet closes and
     * that the given settings action is started.
     */
    private static void assertSheetOpens(MainActivity activity, String message, String action) {
        idle();
        Dialog sheet = latestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(message, text(sheet, R.id.idTvMessage));
        sheet.findViewById(R.id.idRlOK).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerRowsShowTheirScreens() {
        MainActivity activity = startMain().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View leftMenu = activity.findViewById(R.id.left_menu);
        ListView menu = activity.findViewById(R.id.left_menu_list_view);
        Class<?>[] screens = {AllRouteFragment.class, HistRouteFragment.class, MyPreferenceFragment.class};
        // Rows are visited as 2, 1, 0, so each click replaces the fragment the previous click
        // showed.
        for (int position : new int[]{2, 1, 0}) {
            drawer.openDrawer(leftMenu);
            idle();
            // The position doubles as the row id; a null view is allowed for a ListView item
            // click.
            menu.performItemClick(null, position, position);
            idle();
            Fragment shown = activity.getFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position], shown.getClass());
            assertEquals(position, menu.getCheckedItemPosition());
            // Picking a row also closes the drawer.
            assertFalse(drawer.isDrawerOpen(leftMenu));
        }
    }
}
