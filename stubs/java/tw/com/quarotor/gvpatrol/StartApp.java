package tw.com.quarotor.gvpatrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import stubserver.AsWebServer;

/**
 * Stand-in for the device: starts the server stand-in (stubs/java/stubserver) on a free port of
 * 127.0.0.1 and types its address and admin account into the app's settings, starts the app the way
 * the launcher does, under Robolectric, on a phone with NFC present and on, saves a screenshot to
 * target/start-screen.png and prints the texts on the screen. Then it taps Settings' sync row, as a
 * user does, and shows that screen too (target/start-settings.png). Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        AsWebServer server = AsWebServer.start(Integer.getInteger("stub.port", 0));
        app.getSharedPreferences("GVPatrol", 0).edit()
                .putString("setting_server_ip", "127.0.0.1")
                .putString("setting_server_port", String.valueOf(server.getPort()))
                .putString("setting_admin_account", server.getAdmin().get("username").getAsString())
                .putString("setting_admin_passwd", server.getAdmin().get("password").getAsString())
                .commit();
        System.out.println("Server stand-in: https://127.0.0.1:" + server.getPort());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "target/start-screen.png");

        activity.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = settings.getView().findViewById(android.R.id.list);
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference("lastSynDataTime")) {
                list.performItemClick(null, i, i);
            }
        }
        for (long end = System.currentTimeMillis() + 30000;
             ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        show(activity, "target/start-settings.png");
        server.stop();
    }

    private static void show(MainActivity activity, String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
