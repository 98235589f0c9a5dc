/*
 * Robolectric tests of patrolling. They cover the All routes list, with each point's date, window,
 * place and state colour and the bottom bar for logs not yet uploaded. They cover NFC scans on
 * MainActivity that either open SubmitPatrolDataActivity to add or edit a log or say by toast why
 * not. They also cover the submit screen's note, photos, leave prompt and storage. Photos come
 * from a camera app registered on Robolectric's package manager, and takePhoto answers its capture
 * intent. The tests log in through TestUtil on a route due now, with argument 1 where a submitted
 * log stays in the cache and 0 where it uploads at once.
 */
package tw.com.quarotor.gvpatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.quarotor.gvpatrol.TestUtil.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import tw.com.quarotor.gvpatrol.util.FileUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;

/** All-routes screen, patrol scan and submit screen, logged in on a route due now. */
@RunWith(RobolectricTestRunner.class)
public class PatrolTest {

    /**
     * The item's background is a ColorDrawable whose colour shows the point's state.
     */
    private static int colour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.idRlPatrolLstItem).getBackground()).getColor();
    }

    @Test
    public void allRoutesShowsPointsTheirStatesAndTheBottomBar() {
        loginWithRouteDueNow(1);
        // Point 1 gets a log with offset 0 and point 2 one with -10, while point 0 has none, so
        // the rows read absent, pass and late-or-early.
        storeLog(1, 0);
        storeLog(2, -10);
        MainActivity activity = startMain().get();

        assertEquals("Round", ((TextView) activity.findViewById(R.id.idTvPatrolTour)).getText().toString());
        ListView list = activity.findViewById(R.id.list_patrol_point);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is the point due now.
        View due = list.getAdapter().getView(1, null, list);
        Calendar now = Calendar.getInstance();
        // The weekday uses Locale.US abbreviations and the day is two digits, both for today.
        assertEquals(new SimpleDateFormat("EEE", Locale.US).format(now.getTime()), rowText(due, R.id.idTvWeek));
        assertEquals(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)), rowText(due, R.id.idTvDate));
        // The window texts come from the point's own PatrolTimeObj, so the check holds whatever
        // times the route sets.
        PatrolDataUtil.PatrolTimeObj window = PatrolDataUtil.getCurPatrolPointList().get(1).getPatrolTimeObj();
        assertEquals(window.getBufferPerText(), rowText(due, R.id.idTvBufferPeriod));
        assertEquals(window.getExtBufferPerText(), rowText(due, R.id.idTvExtBufferPeriod));
        assertEquals("Place 1", rowText(due, R.id.idTvPlace));
        assertEquals("Door 1", rowText(due, R.id.idTvDoor));
        int[] colours = {R.color.patrol_point_list_color_absence, R.color.patrol_point_list_color_pass,
                R.color.patrol_point_list_color_late_early};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(activity.getColor(colours[i]), colour(row));
            // Only the row due now gets a border background.
            assertEquals(i == 1, row.findViewById(R.id.idRlBorder).getBackground() != null);
        }

        // The drawer header also shows today's day of month as two digits.
        assertEquals(String.format("%02d", now.get(Calendar.DAY_OF_MONTH)),
                ((TextView) activity.findViewById(R.id.idTvMenuToday)).getText().toString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.idrlASMgrMode).getVisibility());
        // Both stored logs count as not uploaded, so the bar shows 2 and offers Upload, and the
        // upload-date text stays hidden.
        assertEquals("2", ((TextView) activity.findViewById(R.id.idTvLogsNum)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idTvUpload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.idTvUPDate).getVisibility());
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void scansOpenTheSubmitScreenOrSayWhyNot() {
        loginWithRouteDueNow(1);
        ActivityController<MainActivity> main = startMain();
        ShadowActivity shadow = shadowOf(main.get());

        // A tag intent that carries no tag is an invalid card.
        main.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        assertEquals("Invalid card", ShadowToast.getTextOfLatestToast());
        // Point 0's tag is known but is not the point due now.
        main.newIntent(tagIntent(POINT_TAGS[0]));
        assertEquals("This card is not the patrol point due now", ShadowToast.getTextOfLatestToast());

        main.newIntent(tagIntent(POINT_TAGS[1]));
        Intent add = shadow.getNextStartedActivity();
        assertEquals("SUBMIT_ACTION_ADD", add.getAction());
        // A new log travels in the intent as a Serializable, already timed inside its window.
        PatrolDataUtil.Log newLog = (PatrolDataUtil.Log) add.getSerializableExtra("LOG_KEY");
        assertEquals("Place 1", newLog.mPatrolPoint.mControllerName);
        assertEquals(PatrolDataUtil.PatrolTimeObj.PT_STATUS_INTIME, newLog.getPatrolStatus());

        // An early log on the due point may be redone: the edit gets a copy stamped with the new
        // scan, so it is in time, while the stored log stays early.
        PatrolDataUtil.Log early = storeLog(1, -10);
        main.newIntent(tagIntent(POINT_TAGS[1]));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals("SUBMIT_ACTION_EDIT", edit.getAction());
        PatrolDataUtil.Log copy = (PatrolDataUtil.Log) edit.getSerializableExtra("LOG_KEY");
        assertNotSame(early, copy);
        assertEquals(PatrolDataUtil.PatrolTimeObj.PT_STATUS_INTIME, copy.getPatrolStatus());
        assertEquals(PatrolDataUtil.PatrolTimeObj.PT_STATUS_EARLY, early.getPatrolStatus());

        // Once an in-time log for the point is stored, a further scan is refused and nothing is
        // started.
        storeLog(1, 0);
        main.newIntent(tagIntent(POINT_TAGS[1]));
        assertEquals("This patrol log can't be modified", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // Route id -1 gives no points, so a scan says there are none.
        PatrolDataUtil.setCurPatrolRouteID(-1L);
        main.newIntent(tagIntent(POINT_TAGS[1]));
        assertEquals("No patrol points now", ShadowToast.getTextOfLatestToast());

        // A submitted log on an offline route stays in the cache.
        PatrolDataUtil.setCurPatrolRouteID(11L);
        // The route is restored first; the add intent's result then reaches MainActivity as if the
        // submit screen had returned OK.
        shadow.receiveResult(add, Activity.RESULT_OK, null);
        assertEquals("Patrol log saved in the cache", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the camera app's capture intent: a JPEG written to the given uri, RESULT_OK. */
    private static void takePhoto(SubmitPatrolDataActivity submit, int button, int requestCode) throws Exception {
        // The button must start a capture with its own request code and an output uri from the
        // app's FileProvider authority.
        submit.findViewById(button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals(requestCode, capture.requestCode);
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("tw.com.quarotor.gvpatrol.fileprovider", uri.getAuthority());
        // Writes the file the camera would have saved, named after the uri's last segment.
        File capturedFull = photo(uri.getLastPathSegment());
        shadowOf(submit).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // After the result the captured file is gone; the stored log later points at a file under
        // the photo root instead.
        assertFalse(capturedFull.exists());
    }

    /** Gives the device a camera app that answers the capture intent. */
    private static void installCameraApp() {
        // FileProvider keeps the folders of the test that used it first; each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Any component works; it only has to answer ACTION_IMAGE_CAPTURE in the default category
        // so the screen finds a camera app.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @Test
    public void submitScreenKeepsNoteAndPhotosAndStoresTheLog() throws Exception {
        // With argument 0 the upload bar is hidden and the stored log is uploaded at once.
        loginWithRouteDueNow(0);
        ActivityController<MainActivity> main = startMain();
        assertEquals(View.GONE, main.get().findViewById(R.id.idrlASMgrMode).getVisibility());
        main.newIntent(tagIntent(POINT_TAGS[1]));
        Intent add = shadowOf(main.get()).getNextStartedActivity();
        SubmitPatrolDataActivity submit = Robolectric.buildActivity(SubmitPatrolDataActivity.class, add).setup().get();

        assertEquals("Place 1", ((TextView) submit.findViewById(R.id.idTvPlace)).getText().toString());
        assertEquals("Door 1", ((TextView) submit.findViewById(R.id.idTvDoorName)).getText().toString());
        PatrolDataUtil.Log log = (PatrolDataUtil.Log) add.getSerializableExtra("LOG_KEY");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(log.getPatrolTime())),
                ((TextView) submit.findViewById(R.id.idTvTime)).getText().toString());
        assertEquals(R.drawable.img_pass_icon, shadowOf(((ImageView) submit.findViewById(R.id.idIvPTStatus))
                .getDrawable()).getCreatedFromResId());
        // Without the flash feature the light control is hidden; it appears once
        // FEATURE_CAMERA_FLASH is set further down.
        assertEquals(View.GONE, submit.findViewById(R.id.lilLayLight).getVisibility());

        installCameraApp();
        // Photo buttons 1 and 2 start their captures with request codes 999 and 998.
        takePhoto(submit, R.id.idIvAddPhoto1, 999);
        takePhoto(submit, R.id.idIvAddPhoto2, 998);
        assertEquals(View.VISIBLE, submit.findViewById(R.id.idIvRevPhoto1).getVisibility());
        // Removing photo 2 hides its remove button, leaving only photo 1.
        submit.findViewById(R.id.idIvRevPhoto2).performClick();
        assertEquals(View.GONE, submit.findViewById(R.id.idIvRevPhoto2).getVisibility());
        ((EditText) submit.findViewById(R.id.idEdtNote)).setText("Door locked");

        // Leaving before submitting asks first; No keeps the screen open.
        submit.onBackPressed();
        assertEquals("The patrol log is not submitted. Leave anyway?", text(latestDialog(), R.id.idTvMessage));
        latestDialog().findViewById(R.id.idRlNo).performClick();
        assertFalse(submit.isFinishing());

        // Submit stores one log not yet uploaded, with the note, photo 1 under the photo root and
        // an empty path for photo 2, and returns RESULT_OK.
        submit.findViewById(R.id.lilLaySubmit).performClick();
        assertTrue(submit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());
        ArrayList<PatrolDataUtil.Log> stored = PatrolDataUtil.getUnuploadLogs();
        assertEquals(1, stored.size());
        assertEquals("Door locked", stored.get(0).getNote());
        assertTrue(new File(stored.get(0).mPhotoPath1).isFile());
        assertEquals(FileUtil.getPhotoRootPath(app()), new File(stored.get(0).mPhotoPath1).getParent());
        assertEquals("", stored.get(0).mPhotoPath2);

        // On an online route the stored log is uploaded at once.
        awaitToasts(2, () -> shadowOf(main.get()).receiveResult(add, Activity.RESULT_OK, null));
        // Two toasts follow the result, one of them the upload notice.
        assertTrue(ShadowToast.showedToast("Uploading the logs"));

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        submit = Robolectric.buildActivity(SubmitPatrolDataActivity.class, add).setup().get();
        // A new screen built from the same intent now shows the light control.
        assertEquals(View.VISIBLE, submit.findViewById(R.id.lilLayLight).getVisibility());

        // The screen's cache of collected data grows by one entry a call.
        JSONObject entry = new JSONObject().put("note", "Door locked");
        // Each call appends its entry to a JSON array under patroldata, so two calls leave two
        // entries rather than one overwritten.
        submit.saveInSharedPreferences("patrol-cache", entry);
        submit.saveInSharedPreferences("patrol-cache", entry);
        assertEquals(2, new JSONArray(app().getSharedPreferences("patrol-cache", 0).getString("patroldata", "")).length());
    }

    @Test
    public void editKeepsTheStoredPhotoUntilSubmittedAndSurvivesRecreation() throws Exception {
        loginWithRouteDueNow(1);
        // An early log with a stored photo makes the scan open the screen in edit mode.
        PatrolDataUtil.Log early = storeLog(1, -10);
        File stored = photo("stored.jpg");
        early.setPhotos(stored.getPath(), "");
        PatrolDataUtil.saveData();
        ActivityController<MainActivity> main = startMain();
        main.newIntent(tagIntent(POINT_TAGS[1]));
        Intent edit = shadowOf(main.get()).getNextStartedActivity();

        // Removing the stored photo and leaving without submitting keeps it.
        SubmitPatrolDataActivity left = Robolectric.buildActivity(SubmitPatrolDataActivity.class, edit).setup().get();
        assertEquals(View.VISIBLE, left.findViewById(R.id.idIvRevPhoto1).getVisibility());
        // Removing the stored photo only marks it; leaving with OK keeps the file on disk.
        left.findViewById(R.id.idIvRevPhoto1).performClick();
        left.onBackPressed();
        latestDialog().findViewById(R.id.idRlOK).performClick();
        assertTrue(left.isFinishing());
        assertTrue(stored.exists());

        // A removal and a photo being taken outlive the screen's recreation.
        ActivityController<SubmitPatrolDataActivity> editing = Robolectric.buildActivity(SubmitPatrolDataActivity.class, edit).setup();
        // The removal is kept across recreate, so its remove button stays hidden afterwards.
        editing.get().findViewById(R.id.idIvRevPhoto1).performClick();
        editing.recreate();
        assertEquals(View.GONE, editing.get().findViewById(R.id.idIvRevPhoto1).getVisibility());
        installCameraApp();
        editing.get().findViewById(R.id.idIvAddPhoto1).performClick();
        Uri uri = shadowOf(editing.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Recreating between the capture and its result checks that the pending photo's uri
        // survives; the result is then delivered by hand with request code 999.
        editing.recreate();
        File capturedFull = photo(uri.getLastPathSegment());
        editing.get().onActivityResult(999, Activity.RESULT_OK, null);
        assertFalse(capturedFull.exists());
        assertEquals(View.VISIBLE, editing.get().findViewById(R.id.idIvRevPhoto1).getVisibility());

        // Submitting the edit drops the removed photo and keeps the new one.
        editing.get().findViewById(R.id.lilLaySubmit).performClick();
        // Only the submit deletes the removed stored photo, and the log's first photo is now the
        // new capture.
        assertFalse(stored.exists());
        String newPhoto = PatrolDataUtil.getLogByPP(early.mPatrolPoint).mPhotoPath1;
        assertTrue(new File(newPhoto).isFile());
    }
}
