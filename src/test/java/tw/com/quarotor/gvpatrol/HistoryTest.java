/*
 * Robolectric tests of the History screen and of what stays stored across a restart. The first
 * test stores one log with a note and a photo, then follows it from its History row into
 * HistoryDetailActivity and compares each shown field with the log. The second saves three logs of
 * different age and upload state, clears the in-memory data with setPatrolDataUtil(null) and
 * starts MainActivity again. It then checks that the login, route and points reload, and that an
 * uploaded log 31 days old is dropped together with its photo. Both tests lean on the TestUtil
 * helpers imported statically for login, logs, photos and idling.
 */
package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;

/** History and detail, and data kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reads the text of a TextView under the given view; a ClassCastException here means that id
     * is not a TextView in the layout.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTheGuardsLogsAndOpensTheDetail() throws Exception {
        loginWithRouteDueNow(1);
        MainActivity activity = startMain().get();
        activity.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_HIST_ROUTE);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idTvNoLogData).getVisibility());

        // The -8 offset gives a log that the detail screen later shows with the early icon, as
        // asserted below.
        PatrolDataUtil.Log log = storeLog(1, -8);
        log.setNote("Window open");
        log.setPhotos(photo("p1.jpg").getPath(), "");
        // saveData persists the note and photo; switching to another screen and back makes the
        // History list rebuild from the data.
        PatrolDataUtil.saveData();
        activity.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_ALL_ROUTE);
        idle();
        activity.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_HIST_ROUTE);
        idle();
        ListView logs = activity.findViewById(R.id.idLvLogs);
        assertEquals(1, logs.getAdapter().getCount());
        View row = logs.getAdapter().getView(0, null, logs);
        // The row and the detail both show the patrol time as yyyy-MM-dd HH:mm:ss in the default
        // time zone, so the expected text is built the same way.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(log.getPatrolTime()));
        assertEquals(time, text(row, R.id.idTvUpdateTime));
        assertEquals("Place 1", text(row, R.id.idTvCtrler));
        assertEquals("Door 1", text(row, R.id.idTvDoor));
        // The log was never uploaded, so the row's upload icon must be img_data_fail.
        assertEquals(R.drawable.img_data_fail,
                shadowOf(((ImageView) row.findViewById(R.id.idTvUploadStatus)).getDrawable()).getCreatedFromResId());

        row.performClick();
        // The click only records the start intent; the detail activity is then built from that
        // intent by hand.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        HistoryDetailActivity screen = Robolectric.buildActivity(HistoryDetailActivity.class, detail).setup().get();
        View root = screen.getWindow().getDecorView();
        assertEquals(time, text(root, R.id.idTvLogTime));
        // The buffer texts come from the log's own patrol point, so the check holds whatever
        // window the route gives it.
        PatrolDataUtil.PatrolTimeObj window = log.mPatrolPoint.getPatrolTimeObj();
        assertEquals(window.getBufferPerText(), text(root, R.id.idTvBufferPeriod));
        assertEquals(window.getExtBufferPerText(), text(root, R.id.idTvExtBufferPeriod));
        assertEquals("Place 1", text(root, R.id.idTvCtrler));
        assertEquals("Door 1", text(root, R.id.idTvDoorName));
        assertEquals("Window open", text(root, R.id.idTvNote));
        assertEquals(R.drawable.img_early_icon,
                shadowOf(((ImageView) screen.findViewById(R.id.idIvPTStatus)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.img_data_fail,
                shadowOf(((ImageView) screen.findViewById(R.id.idIvUploadStatus)).getDrawable()).getCreatedFromResId());
        BitmapDrawable photo1 = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.idIvPhoto1)).getDrawable();
        // Robolectric's shadow bitmap remembers the file it was decoded from, which shows photo 1
        // is loaded from mPhotoPath1.
        assertEquals(log.mPhotoPath1, shadowOf(photo1.getBitmap()).getCreatedFromPath());
    }

    @Test
    public void dataComeBackAfterRestartAndOldUploadedLogsAreDropped() throws Exception {
        loginWithRouteDueNow(0);
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        PatrolDataUtil.Log old = storeLog(0, 0);
        File oldPhoto = photo("old.jpg");
        old.setPhotos(oldPhoto.getPath(), "");
        // Uploaded and 31 days back: this log and its photo must be gone after the restart.
        old.mPatrolTimeUTC = System.currentTimeMillis() - 31 * day;
        old.mBUploaded = true;
        PatrolDataUtil.Log recent = storeLog(1, 0);
        // Uploaded and 29 days back: it must survive, so the cutoff lies between 29 and 31 days.
        recent.mPatrolTimeUTC = System.currentTimeMillis() - 29 * day;
        recent.mBUploaded = true;
        PatrolDataUtil.Log pending = storeLog(2, 0);
        // Also 31 days old but not uploaded, so it must be kept and still marked as not uploaded.
        pending.mPatrolTimeUTC = System.currentTimeMillis() - 31 * day;
        PatrolDataUtil.saveData();

        // A restart: the process's memory is gone, the stored data stay.
        PatrolDataUtil.setPatrolDataUtil(null);
        // With memory cleared, everything checked below can only come from storage.
        startMain();

        // The user, route 11 and its three points all come back.
        assertEquals("Guard(G-001)", PatrolDataUtil.getCurUserCardInfo());
        assertEquals(Long.valueOf(11), PatrolDataUtil.getCurPatrolRouteID());
        assertEquals(3, PatrolDataUtil.getCurPatrolPointList().size());
        assertNull(PatrolDataUtil.getLogByPP(old.mPatrolPoint));
        assertNotNull(PatrolDataUtil.getLogByPP(recent.mPatrolPoint));
        assertFalse(PatrolDataUtil.getLogByPP(pending.mPatrolPoint).mBUploaded);
        // The photo's deletion may finish after startMain returns, so this polls every 10 ms for
        // up to 5 s before the final assert.
        for (long end = System.currentTimeMillis() + 5000; oldPhoto.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertFalse(oldPhoto.exists());
    }
}
