package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/** About and licences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aboutShowsVersionNameAndLicencesLoadBundledPage() throws Exception {
        MainActivity activity = startMain().get();
        MyPreferenceFragment settings = openSettings(activity);

        clickPreference(settings, "setting_about");
        assertEquals("Version 1.0", text(latestDialog(), R.id.idTvMessage));

        clickPreference(settings, "setting_licenses");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicensesPageActivity.class.getName(), started.getComponent().getClassName());
        LicensesPageActivity page = Robolectric.buildActivity(LicensesPageActivity.class, started).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/about/open_source_licenses.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream html = app().getAssets().open("about/open_source_licenses.html")) {
            String body = new String(html.readAllBytes(), "UTF-8");
            assertEquals(true, body.contains("Apache License 2.0"));
        }
    }
}
