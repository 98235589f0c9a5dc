/*
 * Shows the bundled open-source license notices by loading an HTML page from the app's assets into
 * a WebView.
 */
package tw.com.quarotor.gvpatrol;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class LicensesPageActivity extends AppCompatActivity {
    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licenses_page_activity);

        WebView webview = findViewById(R.id.webview);
        webview.loadUrl("file:///android_asset/about/open_source_licenses.html");
    }
}
