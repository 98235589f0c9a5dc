package tw.com.quarotor.gvpatrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
