package tw.com.quarotor.gvpatrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: the device's part (NFC, the main looper) and a user's taps. */
final class TestUtil {
    private TestUtil() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device NFC hardware, on or off. */
    static void nfc(boolean enabled) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app())).setEnabled(enabled);
    }

    /** Starts the launcher activity on a device with NFC on. */
    static MainActivity startMain() {
        nfc(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as a device does, until a background job shows its toast. */
    static String awaitToast(Runnable action) throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        action.run();
        for (long end = System.currentTimeMillis() + 30000; ShadowToast.shownToastCount() == shown; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no toast");
            }
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the server settings into the Settings screen, as the user does. */
    static void serverSettings(MyPreferenceFragment settings, int port, String account, String password) {
        String[][] values = {{"setting_server_ip", "127.0.0.1"}, {"setting_server_port", String.valueOf(port)},
                {"setting_admin_account", account}, {"setting_admin_passwd", password}};
        for (String[] value : values) {
            ((EditTextPreference) settings.findPreference(value[0])).setText(value[1]);
        }
        idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a settings row as the user does, through the settings list. */
    static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Opens the Settings screen from the drawer. */
    static MyPreferenceFragment openSettings(MainActivity activity) {
        activity.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_SETTINGS);
        idle();
        return (MyPreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
