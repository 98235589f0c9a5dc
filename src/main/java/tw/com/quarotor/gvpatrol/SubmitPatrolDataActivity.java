/*
 * Shows one patrol log for review and lets the user attach a note and up to two photos, light the
 * torch, and submit the log to the list of logs waiting for upload. onCreate takes the log and its
 * add-or-edit mode from the launching intent, or from the saved bundle after recreation, and
 * onResume draws each photo slot from its path. Each slot's camera button has the system camera
 * write into a temp file in app storage; onActivityResult resizes that image into the slot's final
 * JPEG and records its path. Submitting saves the note and photo paths into the log, appends it to
 * the stored list and finishes with RESULT_OK.
 */
package tw.com.quarotor.gvpatrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.quarotor.gvpatrol.common.InstantAutoComplete;
import tw.com.quarotor.gvpatrol.util.APIUtils;
import tw.com.quarotor.gvpatrol.util.FileUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.SharedPrefUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

public class SubmitPatrolDataActivity extends AppCompatActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores the log, the mode, both photo paths and
     * the camera temp path, and under which onCreate reads them back.
     */
    private static String LOG_STATE = "LOG_STATE";
    private static String LOG_MODE_STATE = "LOG_MODE_STATE";
    private static String PHOTO1_STATE = "PHOTO1_STATE";
    private static String PHOTO2_STATE = "PHOTO2_STATE";
    private static String PHOTO_TEMP_STATE = "PHOTO_TEMP_STATE";

    /**
     * Request codes for the two photo slots; onActivityResult uses them to pick the slot, and they
     * are also passed to FileUtil.genPhotoFilePath when the saved photo is named.
     */
    private static final int RQC_CAMERA_1 = 999;
    private static final int RQC_CAMERA_2 = 998;
    /**
     * Legacy camera handle used only for the torch on the older path; it is opened when the torch
     * is lit, and released and set back to null when the torch is turned off.
     */
    private Camera mCamera = null;
    private boolean mBAddLog = false; // true: add mode, false: edit mode
    private File mPhotoFileTemp = null;
    /**
     * Absolute path of the file the camera app writes into. getImageFile sets it before the
     * capture starts, and it is saved in the bundle so onActivityResult can still find the file if
     * the activity is recreated while the camera app is in front.
     */
    private String mPhotoFileTempPath = "";
    /**
     * Final photo paths of slot 1 and slot 2. An empty string means the slot is empty; the photo
     * views and the visibility of each remove icon follow from this.
     */
    private String mPhoto1Path = "",mPhoto2Path = "";

    /**
     * Torch state as last set by enableLight; the light button flips it.
     */
    private boolean mbLight = false;

    /**
     *  Basic Info : Place, Time, Status
     */
    private TextView mTvPlace;
    private TextView mTvTime;
    private TextView mTvDoorName;
    private ImageView mIvPTStatus;


    /**
     *  Events
     */
    private InstantAutoComplete mACTVEvents;

    /**
     *  Note
     */
    private EditText mEdtNote;

    /**
     *  Photo1, Photo2, Light
     */

    private ImageView mIvAddPhoto1;
    private ImageView mIvRevPhoto1;
    private ImageView mIvAddPhoto2;
    private ImageView mIvRevPhoto2;
    private ImageView mIvLight;


    /**
     *  Light, Submit Buttons
     */
    private LinearLayout mLayLight;
    private LinearLayout mLaySubmit;

    /**
     * Log being added or edited. It comes from the intent extra LOG_KEY or from the saved bundle,
     * and submit writes the note and photo paths into it.
     */
    private PatrolDataUtil.Log mLog;

    /**
     * Builds the screen from mLog. The photo slots are not drawn here: onResume does that from
     * mPhoto1Path and mPhoto2Path, which covers both first launch and recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_patrol_data_layout);


        // A first launch takes the log and mode from the intent. After recreation the log, mode,
        // both photo paths and the camera's temp file come from the saved bundle, so photos
        // already taken, or being taken, survive rotation.
        if(savedInstanceState == null) {
            // The extras must hold a Serializable log under LOG_KEY, since mLog is read without a
            // null check further down.
            Intent it = getIntent();
            String strAction = it.getAction();
            Bundle bd = it.getExtras();
            mLog = (PatrolDataUtil.Log) bd.getSerializable("LOG_KEY");
            // SUBMIT_ACTION_ADD selects add mode; SUBMIT_ACTION_EDIT, or any other action, leaves
            // mBAddLog false, which is edit mode.
            if(strAction.compareTo("SUBMIT_ACTION_ADD") == 0){
                mBAddLog = true;
            } else if(strAction.compareTo("SUBMIT_ACTION_EDIT") == 0){
                mBAddLog = false;
            }

            mPhoto1Path = "";
            mPhoto2Path = "";
        } else {
            mLog = (PatrolDataUtil.Log) savedInstanceState.getSerializable(LOG_STATE);
            mBAddLog = savedInstanceState.getBoolean(LOG_MODE_STATE);
            mPhoto1Path = savedInstanceState.getString(PHOTO1_STATE);
            mPhoto2Path = savedInstanceState.getString(PHOTO2_STATE);
            mPhotoFileTempPath = savedInstanceState.getString(PHOTO_TEMP_STATE);
        }
        findViews();
        setListener();

        mTvPlace.setText(mLog.mPatrolPoint.mControllerName);
        mTvDoorName.setText(mLog.mPatrolPoint.mDoorName);
        // The patrol time is read as milliseconds since the epoch and shown in the device's
        // default time zone on a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(mLog.getPatrolTime());
        mTvTime.setText(sdf.format(date));


        // Any other status leaves the icon as the layout defines it.
        switch(mLog.getPatrolStatus()) {
            case PatrolDataUtil.PatrolTimeObj.PT_STATUS_LATE:
                mIvPTStatus.setImageResource(R.drawable.img_late_icon);
                break;
            case PatrolDataUtil.PatrolTimeObj.PT_STATUS_INTIME:
                mIvPTStatus.setImageResource(R.drawable.img_pass_icon);
                break;
            case PatrolDataUtil.PatrolTimeObj.PT_STATUS_EARLY:
                mIvPTStatus.setImageResource(R.drawable.img_early_icon);
                break;
        }

        // Fills the event suggestions from stored history, even though findViews hides the event
        // input.
        updateACArray(mACTVEvents);
        // Runs on the first onCreate only: after recreation the restored photo paths and the
        // EditText's own restored text stand.
        if(!mBAddLog && savedInstanceState == null){
            mEdtNote.setText(mLog.getNote());

            if(mLog.mPhotoPath1.length() > 0)
                mPhoto1Path = mLog.mPhotoPath1;

            if(mLog.mPhotoPath2.length() > 0)
                mPhoto2Path = mLog.mPhotoPath2;

        }

    }

    /**
     * Keeps what onCreate restores. The temp path matters most, because the camera app can run
     * while this activity is destroyed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LOG_STATE, mLog);
        outState.putBoolean(LOG_MODE_STATE, mBAddLog);
        outState.putString(PHOTO1_STATE, mPhoto1Path);
        outState.putString(PHOTO2_STATE, mPhoto2Path);
        outState.putString(PHOTO_TEMP_STATE, mPhotoFileTempPath);
    }

    /**
     * Redraws both photo slots each time the screen returns, including after the camera app, so
     * the slots match the current paths.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updatePhoto1View(mPhoto1Path);
        updatePhoto2View(mPhoto2Path);

    }

    /**
     * Turns the torch off whenever the screen leaves the foreground; on the legacy path this also
     * releases the camera handle.
     */
    @Override
    protected void onPause() {
        super.onPause();
        enableLight(false);
    }

    /**
     * An empty path shows the camera placeholder and hides the remove icon; any other path is
     * decoded into the slot and the remove icon is shown. The add buttons use that icon's
     * visibility to tell an empty slot from a filled one.
     */
    private void updatePhoto1View(String pathPhoto1){
        if(pathPhoto1.isEmpty()) {
            mIvAddPhoto1.setImageResource(R.drawable.img_camera);
            mIvRevPhoto1.setVisibility(View.GONE);
        } else {
            mIvAddPhoto1.setImageBitmap(FileUtil.getBitmapFromPath(pathPhoto1));
            mIvRevPhoto1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as updatePhoto1View, applied to slot 2.
     */
    private void updatePhoto2View(String pathPhoto2){
        if(pathPhoto2.isEmpty()) {
            mIvAddPhoto2.setImageResource(R.drawable.img_camera);
            mIvRevPhoto2.setVisibility(View.GONE);
        } else {
            mIvAddPhoto2.setImageBitmap(FileUtil.getBitmapFromPath(pathPhoto2));
            mIvRevPhoto2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the event history string set from shared preferences and attaches it as the dropdown
     * list. A null view or missing history leaves the field without an adapter; the order shown is
     * the set's iteration order.
     */
    private void updateACArray(AutoCompleteTextView autoCompleteTextView) {
        if(autoCompleteTextView != null) {
            SharedPreferences prefs = SharedPrefUtil.getSP();
            String[] spEvents = null;
            Set<String> setEventHistory = prefs.getStringSet("SHAREDPREFERENCES_KEY_EVENTS_HISTORY", null);
            if(setEventHistory != null) {
                spEvents = new String[setEventHistory.size()];
                spEvents = setEventHistory.toArray(spEvents);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, spEvents);
                autoCompleteTextView.setAdapter(adapter);
            }
        }
    }

    /**
     * Back asks for confirmation first. OK finishes without setting a result, so the caller gets
     * RESULT_CANCELED and the log is not added to the list; cancel keeps the user on the screen.
     */
    @Override
    public void onBackPressed() {
        UIUtility.doYesNoDialog(
                this,
                R.drawable.ic_delete_file,
                R.string.submit_dlg_msg_exit_title,
                R.string.submit_dlg_msg_exit_message,
                R.string.submit_dlg_msg_exit_confirm,
                R.string.submit_dlg_cancel,
                new UIUtility.OnYesNoListener() {
                    @Override
                    public void onOK() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );

    }

    /**
     * The toolbar's up arrow goes through the same confirmation as back. The method returns true
     * for every item, so no menu item reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    /**
     * Turns a finished capture into the slot's photo. The temp image is resized, written as a JPEG
     * to a path FileUtil derives from the log and request code, and that path becomes the slot's
     * path. Other request codes and non-OK results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both photo slots share this path. A cancelled capture leaves the current photo as it was
        // and keeps the temp file on disk; a successful one deletes it once the photo is saved.
        if(((requestCode == RQC_CAMERA_1) || (requestCode == RQC_CAMERA_2)) && resultCode == RESULT_OK) {
            // Gen Bitmap first
            Bitmap bitmap = FileUtil.getResizedBitmap(mPhotoFileTempPath);

            // Gen Photo File
            String photoPath = FileUtil.genPhotoFilePath(mLog, requestCode, this);
            File photoFile = new File(photoPath);
            try {
                FileOutputStream fOut = new FileOutputStream(photoFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fOut); // saving the Bitmap to a file compressed as a JPEG with quality 50
                fOut.close();
                // The temp file is deleted only after the JPEG is written and closed; if writing
                // throws, it stays on disk.
                FileUtil.delFile(mPhotoFileTempPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The request code picks the slot: for example, 998 fills slot 2 and redraws only that
            // slot.
            if(requestCode == RQC_CAMERA_1) {
                mPhoto1Path = photoFile.getAbsolutePath();
                updatePhoto1View(mPhoto1Path);
            }
            else if(requestCode == RQC_CAMERA_2) {
                mPhoto2Path = photoFile.getAbsolutePath();
                updatePhoto2View(mPhoto2Path);
            }

            mPhotoFileTemp = null;
        }
    }

    /**
     * Binds every view this activity uses and sets the toolbar as the action bar. It must run
     * before setListener and before onCreate fills in the texts.
     */
    private void findViews() {

        mTvPlace = findViewById(R.id.idTvPlace);
        mTvDoorName = findViewById(R.id.idTvDoorName);
        mTvTime = findViewById(R.id.idTvTime);
        mIvPTStatus = findViewById(R.id.idIvPTStatus);

        LinearLayout llayEvent = findViewById(R.id.idllayEvent);
        llayEvent.setVisibility(View.GONE); // Events input is hidden
        mACTVEvents = findViewById(R.id.idACTVEvents);
        mEdtNote = findViewById(R.id.idEdtNote);

        mIvAddPhoto1 = findViewById(R.id.idIvAddPhoto1);
        mIvRevPhoto1 = findViewById(R.id.idIvRevPhoto1);
        mIvAddPhoto2 = findViewById(R.id.idIvAddPhoto2);
        mIvRevPhoto2 = findViewById(R.id.idIvRevPhoto2);
        mIvLight = findViewById(R.id.idIvLight);
        mLayLight = findViewById(R.id.lilLayLight);
        mLaySubmit = findViewById(R.id.lilLaySubmit);

        // The up arrow enabled here is handled in onOptionsItemSelected.
        Toolbar myToolbar = findViewById(R.id.idToolbarSubmit);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Turns the back camera's torch on or off and updates the light icon. On API 24 and above it
     * uses camera2 torch mode; below that it drives the flash through the legacy Camera during a
     * preview. mbLight is set at the end even when no camera matched, but not when the legacy
     * camera cannot be opened.
     */
    private void enableLight(boolean bEnable) {

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                CameraManager cm = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                // Every camera that has a flash unit and a back-facing lens gets the same torch
                // state. Front cameras and cameras without a flash are skipped, and for those the
                // icon is not touched.
                for(String id: cm.getCameraIdList()) {
                    CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                    Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer facing = cc.get(CameraCharacteristics.LENS_FACING);

                    if ((flash != null) && (flash == true) && (facing != null) && (facing == CameraCharacteristics.LENS_FACING_BACK)) {
                        cm.setTorchMode(id, bEnable);

                        if(bEnable)
                            mIvLight.setImageResource(R.drawable.light_on);
                        else
                            mIvLight.setImageResource(R.drawable.light_off);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            // SDK 23 and under
            if(mCamera == null)
                mCamera = Camera.open();
            if(mCamera == null)
                return; // no back camera
            // The legacy torch needs flash mode TORCH and a running preview. The handle stays open
            // so the light stays on.
            if(bEnable) {
                mIvLight.setImageResource(R.drawable.light_on);
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                mCamera.startPreview();

                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });

            } else {
                // Turning the torch off stops the preview and releases the camera, so the handle
                // is free again and a later call opens a fresh one.
                mIvLight.setImageResource(R.drawable.light_off);

                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
        mbLight = bEnable;
    }

    /**
     * Starts the system camera for one slot and asks it to write the full image into a new temp
     * file exposed through this app's FileProvider. If the temp file cannot be made, nothing
     * starts and the slot stays empty.
     */
    private void openCameraIntent(int requestCode) {

        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go


        File photoFile = getImageFile();

        if (photoFile == null) {
            return;
        }
        // A content URI from the provider authority is passed instead of a plain file URI, since
        // API 24 and above refuse file URIs handed to other apps.
        Uri photoUri = FileProvider.getUriForFile(this, "tw.com.quarotor.gvpatrol.fileprovider",photoFile);
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // With no app able to capture images, nothing starts and the temp file just created
        // remains.
        if(pictureIntent.resolveActivity(getPackageManager())!= null){
            startActivityForResult(pictureIntent,requestCode);
        }
    }

    /**
     * Creates an empty .jpg in the app's external Pictures folder, named with a prefix of six date
     * digits and an underscore, and records its path in mPhotoFileTempPath for onActivityResult.
     * Returns null if the file cannot be created.
     */
    private File getImageFile() {
        String timeStamp = new SimpleDateFormat("yyMMdd").format(new Date());
        String imageFileName = timeStamp +"_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            // createTempFile adds a random number after the prefix, so two captures on the same
            // day get different names.
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
            mPhotoFileTempPath = imageFile.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
        return imageFile;

    }

    /**
     * Wires the photo, light and submit buttons; findViews must already have bound the views.
     */
    private void setListener() {
        mIvAddPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button opens the camera only while the slot is empty; a filled slot has
                // to be cleared with the remove icon first.
                if(mIvRevPhoto1.getVisibility() == View.GONE) {
                    openCameraIntent(RQC_CAMERA_1);
                }

            }
        });

        mIvRevPhoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mIvRevPhoto1.getVisibility() == View.VISIBLE) {
                    // This deletes the file itself, unless it is the photo the stored log points
                    // to: that one goes only when the edit is submitted.
                    if(!mPhoto1Path.equals(mLog.mPhotoPath1))
                        FileUtil.delFile(mPhoto1Path);

                    mPhoto1Path = "";
                    updatePhoto1View(mPhoto1Path);
                }
            }
        });

        mIvAddPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIvRevPhoto2.getVisibility() == View.GONE) {
                    openCameraIntent(RQC_CAMERA_2);
                }
            }
        });

        mIvRevPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIvRevPhoto2.getVisibility() == View.VISIBLE) {
                    // Slot 2 clears its views inline rather than through updatePhoto2View; the
                    // outcome is the same.
                    mIvAddPhoto2.setImageResource(R.drawable.img_camera);
                    mIvRevPhoto2.setVisibility(View.GONE);

                    // As with slot 1, the photo the log already points to is kept until submit
                    // decides what to do with it.
                    if(!mPhoto2Path.equals(mLog.mPhotoPath2))
                        FileUtil.delFile(mPhoto2Path);

                    mPhoto2Path = "";
                }
            }
        });



        // Without a flash, the light button is hidden and gets no listener.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mLayLight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button flips the torch based on mbLight, so that flag must track the
                    // real torch state.
                    if(mbLight)
                        enableLight(false);
                    else
                        enableLight(true);
                }
            });
        } else {
            mLayLight.setVisibility(View.GONE);
        }



        mLaySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While logs are being uploaded, submit only shows a toast and the screen stays
                // open.
                if(APIUtils.isUploadingLogs()) {
                    Toast.makeText(SubmitPatrolDataActivity.this, R.string.activity_toast_upload_logs_ing, Toast.LENGTH_LONG).show();
                    return;
                }

                // With no current user, the button does nothing.
                if (PatrolDataUtil.getCurUser() != null) {

                    // Put Events History
                    if(mACTVEvents.getText().length() > 0) {
                        // Keeps at most three recent events, newest first. For example, with
                        // history a, b, c and new entry d, the list drops its last element and d
                        // goes in front, leaving d and two old entries. If the new text equals a
                        // stored one, the LinkedHashSet drops the repeat, so the set can shrink.
                        SharedPreferences sp = SharedPrefUtil.getSP();
                        Set<String> setString = sp.getStringSet("SHAREDPREFERENCES_KEY_EVENTS_HISTORY", null);
                        ArrayList<String> listString = new ArrayList<>();
                        if (setString != null)
                            listString.addAll(setString);

                        if (listString.size() >= 3)
                            listString.remove(listString.size() - 1);

                        listString.add(0, String.valueOf(mACTVEvents.getText()));
                        Set<String> hs = new LinkedHashSet<>();
                        hs.addAll(listString);

                        SharedPrefUtil.putStringSet("SHAREDPREFERENCES_KEY_EVENTS_HISTORY", hs);
                    }

                    // The log is appended to the current list of logs not yet uploaded, and
                    // putLogs then writes the whole list back.
                    ArrayList<PatrolDataUtil.Log> alLogs = PatrolDataUtil.getUnuploadLogs();
                    // Update mLog; an edit drops the stored photos that were removed or replaced
                    if(!mBAddLog) {
                        if(!mLog.mPhotoPath1.equals(mPhoto1Path))
                            FileUtil.delFile(mLog.mPhotoPath1);
                        if(!mLog.mPhotoPath2.equals(mPhoto2Path))
                            FileUtil.delFile(mLog.mPhotoPath2);
                    }
                    mLog.setNote(String.valueOf(mEdtNote.getText()));
                    mLog.setPhotos(mPhoto1Path, mPhoto2Path);
                    // Add mLog to list
                    mLog.mBUploaded = false;
                    // mBUploaded is set to false so the stored log counts as not yet uploaded.
                    alLogs.add(mLog);

                    PatrolDataUtil.putLogs(alLogs);
                    // RESULT_OK tells the caller a log was stored; back and up finish without it.
                    SubmitPatrolDataActivity.this.setResult(RESULT_OK);
                    SubmitPatrolDataActivity.this.finish();
                }
            }
        });

    }

    /**
     * a method to save all the collected the data in a sharedPreferences
     */
    public void saveInSharedPreferences(String name, JSONObject temp) {
        /* Following code saves data in sharedPreferences */
        if(temp != null){
            // Appends a JSON object to a JSON array kept as a string under patroldata, in the
            // preference file named by name; a null object writes nothing. commit writes
            // synchronously before the toast is shown.
            SharedPreferences pref = getSharedPreferences(name, MODE_PRIVATE);
            String userdata = pref.getString("patroldata", "");

            // A missing or empty value starts a new array holding temp. Otherwise temp is appended
            // to the stored array, and invalid JSON shows an error toast and leaves the stored
            // value untouched.
            if(userdata == null || userdata.equals("")){
                JSONArray data = new JSONArray();
                data.put(temp);
                SharedPreferences.Editor editor = pref.edit();

                editor.putString("patroldata", data.toString()); // Storing string
                editor.commit(); // commit changes
                Toast.makeText(this,  getString(R.string.activity_toast_result_save_in_cache), Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    // For example, a stored [{"a":1}] plus temp {"b":2} is written back as
                    // [{"a":1},{"b":2}].
                    JSONArray data = new JSONArray(userdata);
                    data.put(temp);
                    String tempUserData = data.toString();
                    SharedPreferences.Editor editor = pref.edit();

                    editor.putString("patroldata", tempUserData); // Storing string
                    editor.commit(); // commit changes
                    Toast.makeText(this,  getString(R.string.activity_toast_result_save_in_cache), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(this,  getString(R.string.submit_toast_exception), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
