package tw.com.quarotor.gvpatrol;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * The settings row that syncs the patrol data from the server and shows when that last happened.
 */
public class SyncPreference extends Preference {

    public SyncPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the last sync time as the summary; an empty time shows none.
     */
    public void setmSyncTime(String syncTime) {
        setSummary(TextUtils.isEmpty(syncTime) ? null
                : String.format(getContext().getString(R.string.setting_sync_summary), syncTime));
    }
}
