package tw.com.quarotor.gvpatrol;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.quarotor.gvpatrol.util.APIUtils;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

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

    /**
     * Fetches all cards, each card's routes and photo off the main thread, because the API calls
     * wait for Volley to deliver on the main thread. The new data replaces the old only when every
     * call succeeded; otherwise the old data stay and a toast gives the reason.
     */
    @Override
    protected void onClick() {
        final Activity activity = (Activity) getContext();
        UIUtility.showProgressDlg(activity, true, R.string.setting_sync_now);
        new Thread(() -> {
            PatrolDataUtil.CardListWrapper cards = null;
            String reason = null;
            try {
                cards = PatrolDataUtil.convertFrom(APIUtils.doGetAllCards(), PatrolDataUtil.CardListWrapper.class);
                for (PatrolDataUtil.Card card : cards.mCardList) {
                    card.mPatrolTourList = PatrolDataUtil.convertFrom(APIUtils.doGetPatrolByCard(card),
                            PatrolDataUtil.PatrolTourList.class);
                    APIUtils.doGetImageToCard(card);
                }
            } catch (ApiException | RuntimeException e) {
                Throwable cause = (e instanceof ApiException || e.getCause() == null) ? e : e.getCause();
                reason = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
            }
            final PatrolDataUtil.CardListWrapper synced = cards;
            final String failure = reason;
            activity.runOnUiThread(() -> {
                UIUtility.showProgressDlg(activity, false, R.string.setting_sync_now);
                if (failure != null) {
                    Toast.makeText(activity, String.format(activity.getString(R.string.setting_sync_fail), failure),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String syncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                PatrolDataUtil.setPatrolDataUtil(synced);
                PatrolDataUtil.saveData();
                PatrolDataUtil.saveLastSyncTime(syncTime);
                setmSyncTime(syncTime);
                Toast.makeText(activity, R.string.setting_sync_done, Toast.LENGTH_LONG).show();
            });
        }).start();
    }
}
