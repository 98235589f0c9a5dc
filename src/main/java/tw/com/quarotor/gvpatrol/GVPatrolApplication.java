/*
 * Starts Flurry analytics once per process, with logging enabled and a 10 ms window for continuing
 * a session.
 */
package tw.com.quarotor.gvpatrol;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class GVPatrolApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withContinueSessionMillis(10)
                .build(this, "YOUR_FLURRY_API_KEY");
    }
}
