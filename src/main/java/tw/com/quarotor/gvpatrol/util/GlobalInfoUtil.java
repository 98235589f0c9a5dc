package tw.com.quarotor.gvpatrol.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * App-wide facts read from the system: network state and the app's own version.
 */
public class GlobalInfoUtil {
    private static Context mContext = null;

    /**
     * Must run before any other call. Only the application context is kept.
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean haveInternet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The manifest's versionCode.
     */
    public static int appVersionInfo() {
        return getPackageInfo().versionCode;
    }

    /**
     * The manifest's versionName.
     */
    public static String appVerNameInfo() {
        return getPackageInfo().versionName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
