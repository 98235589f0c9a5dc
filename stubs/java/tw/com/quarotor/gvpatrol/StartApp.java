package tw.com.quarotor.gvpatrol;

import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        AsWebServer server = AsWebServer.start(Integer.getInteger("stub.port", 0));
        pointAt(server);
        System.out.println("Server stand-in: https://127.0.0.1:" + server.getPort());

        MainActivity activity = startMain().get();
        show(activity, "target/start-screen.png");

        MyPreferenceFragment settings = openSettings(activity);
        System.out.println("Toast: " + awaitToast(() -> clickPreference(settings, "lastSynDataTime")));
        show(activity, "target/start-settings.png");
        server.stop();
    }

    private static void show(MainActivity activity, String file) throws Exception {
        idle();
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
