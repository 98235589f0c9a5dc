package tw.com.quarotor.gvpatrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import stubserver.AsWebServer;
import tw.com.quarotor.gvpatrol.util.GlobalInfoUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.SharedPrefUtil;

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
    static ActivityController<MainActivity> startMain() {
        nfc(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(main.get()).clearNextStartedActivities();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as a device does, until a background job shows its toast. */
    static String awaitToast(Runnable action) throws InterruptedException {
        return awaitToasts(1, action);
    }

    /**
     * Runs the main looper until the given number of toasts more were shown; returns the last. It
     * waits longer than the app's 30-second request timeout.
     */
    static String awaitToasts(int count, Runnable action) throws InterruptedException {
        int shown = ShadowToast.shownToastCount() + count;
        action.run();
        for (long end = System.currentTimeMillis() + 45000; ShadowToast.shownToastCount() < shown; Thread.sleep(5)) {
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

    static final String GUARD_TAG = "11223300";
    static final String[] POINT_TAGS = {"a1000100", "a2000100", "a3000100"};
    private static final String[] POINT_CARDS = {"0x0000000002020142", "0x0000000002020144", "0x0000000002020147"};

    /**
     * Puts a synced guard (tag GUARD_TAG) in place and logs him in, as the sync and the login do,
     * with one route of three points: the first was due 20 minutes ago, the second is due now and
     * the third is due in 20 minutes (tolerances 5 and 10 minutes).
     */
    static void loginWithRouteDueNow(int offline) {
        GlobalInfoUtil.init(app());
        SharedPrefUtil.init(app());
        PatrolDataUtil.init(app());
        PatrolDataUtil.loadData();
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            Calendar centre = Calendar.getInstance();
            centre.add(Calendar.MINUTE, 20 * (i - 1));
            points.append(i == 0 ? "" : ",").append(String.format(Locale.US, "{\"pp_id\":%d,\"pm_id\":0,"
                    + "\"ctrl_id\":%d,\"ctrl_name\":\"Place %d\",\"dr_id\":%d,\"dr_name\":\"Door %d\","
                    + "\"day_id\":%d,\"pp_hour\":%d,\"pp_minute\":%d,\"pp_tolerance1\":5,\"pp_tolerance2\":10,"
                    + "\"c_int_no\":\"%s\",\"c_no\":\"C-%d\",\"code_value\":26}", i, i, i, i, i,
                    centre.get(Calendar.DAY_OF_WEEK) - 1, centre.get(Calendar.HOUR_OF_DAY), centre.get(Calendar.MINUTE),
                    POINT_CARDS[i], i));
        }
        PatrolDataUtil.setPatrolDataUtil(PatrolDataUtil.convertFrom("{\"card\":[{\"ch_id\":1,\"ch_name\":\"Guard\","
                + "\"c_no\":\"G-001\",\"c_int_no\":\"0x0000000002664422\",\"code_value\":26,\"c_type\":1,"
                + "\"mPatrolTourList\":{\"success\":true,\"total\":1,\"data\":[{\"pt_id\":11,\"pt_name\":\"Round\","
                + "\"pt_offline\":" + offline + ",\"pt_status\":1,\"points\":[" + points + "]}]}}]}",
                PatrolDataUtil.CardListWrapper.class));
        PatrolDataUtil.setCurUserIndex(0);
        PatrolDataUtil.saveData();
    }

    /** Stores a log of the logged-in guard on a point, as a submit does, taken minutes from its centre. */
    static PatrolDataUtil.Log storeLog(int point, int minutesFromCentre) {
        PatrolDataUtil.PatrolPoint pp = PatrolDataUtil.getCurPatrolPointList().get(point);
        PatrolDataUtil.Log log = new PatrolDataUtil.Log("0x0000000002664422", "26", "1", "1", 11L, pp,
                pp.getPatrolTimeObj().mCenter.getTimeInMillis() + minutesFromCentre * 60000L);
        log.setNote("");
        log.setPhotos("", "");
        ArrayList<PatrolDataUtil.Log> logs = new ArrayList<>();
        logs.add(log);
        PatrolDataUtil.putLogs(logs);
        PatrolDataUtil.saveData();
        return log;
    }

    /** A JPEG photo in the app's pictures folder, where the camera app writes them. */
    static File photo(String name) throws Exception {
        File photo = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** Types the stand-in's address and admin account into the settings. */
    static void pointAt(AsWebServer server) {
        app().getSharedPreferences("GVPatrol", 0).edit()
                .putString("setting_server_ip", "127.0.0.1")
                .putString("setting_server_port", String.valueOf(server.getPort()))
                .putString("setting_admin_account", server.getAdmin().get("username").getAsString())
                .putString("setting_admin_passwd", server.getAdmin().get("password").getAsString())
                .commit();
    }

    /** An NFC tag with the given id, as the system hands it to the foreground activity. */
    static Intent tagIntent(String hexId) {
        byte[] id = new byte[hexId.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        }
        Tag tag = Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /** Opens the Settings screen from the drawer. */
    static MyPreferenceFragment openSettings(MainActivity activity) {
        activity.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_SETTINGS);
        idle();
        return (MyPreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }
}
