/*
 * Shows one patrol log, passed in the launching intent's extras as a Serializable under "LOG_KEY".
 * All views are filled once in onCreate: time, timing-status icon, buffer periods, controller and
 * door names, upload status, note, and up to two photos. Pressing back or the toolbar's up arrow
 * only finishes the activity.
 */
package tw.com.quarotor.gvpatrol;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.quarotor.gvpatrol.util.FileUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;

public class HistoryDetailActivity extends AppCompatActivity{
    private TextView mTvLogTime;
    private ImageView mIvPTStatus;
    private TextView mTvBufferPeriod;
    private ImageView mIvUploadStatus;
    private TextView mTvController;
    private TextView mTvDoorName;
    private TextView mTvEvent;
    private TextView mTvNotes;
    private ImageView mIvPhoto1;
    private ImageView mIvPhoto2;

    private TextView mTvExtBufferPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_datail_layout);
        Toolbar toolbar = findViewById(R.id.idToolbarHistory);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setTitle(R.string.history_detail_title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTvLogTime = findViewById(R.id.idTvLogTime);
        mIvPTStatus = findViewById(R.id.idIvPTStatus);
        mTvBufferPeriod = findViewById(R.id.idTvBufferPeriod);
        mTvExtBufferPeriod = findViewById(R.id.idTvExtBufferPeriod);
        mIvUploadStatus = findViewById(R.id.idIvUploadStatus);
        mTvController = findViewById(R.id.idTvCtrler);
        mTvDoorName = findViewById(R.id.idTvDoorName);
        // The event row is always hidden
        LinearLayout llEvent = findViewById(R.id.idllayEvent);
        llEvent.setVisibility(View.GONE);
        mTvEvent = findViewById(R.id.idTvEvent);
        mTvNotes = findViewById(R.id.idTvNote);
        mIvPhoto1 = findViewById(R.id.idIvPhoto1);
        mIvPhoto2 = findViewById(R.id.idIvPhoto2);

        // Precondition: the intent carries extras holding a PatrolDataUtil.Log under "LOG_KEY",
        // since neither is checked before use.
        Bundle bundle = getIntent().getExtras();
        PatrolDataUtil.Log log = (PatrolDataUtil.Log)bundle.getSerializable("LOG_KEY");
        // getPatrolTime is epoch milliseconds, shown on a 24-hour clock in the device's default
        // time zone.
        SimpleDateFormat sdfLogTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mTvLogTime.setText(sdfLogTime.format(new Date(log.getPatrolTime())));
        // Any other status keeps the layout's default image.
        switch (log.getPatrolStatus()) {
            case PatrolDataUtil.PatrolTimeObj.PT_STATUS_INTIME:
                mIvPTStatus.setImageResource(R.drawable.img_pass_icon);
                break;
            case PatrolDataUtil.PatrolTimeObj.PT_STATUS_LATE:
                mIvPTStatus.setImageResource(R.drawable.img_late_icon);
                break;
            case PatrolDataUtil.PatrolTimeObj.PT_STATUS_EARLY:
                mIvPTStatus.setImageResource(R.drawable.img_early_icon);
                break;
        }
        // The buffer-period texts and the controller and door names come from the log's patrol
        // point, not from the log itself.
        PatrolDataUtil.PatrolTimeObj patrolTimeObj = log.mPatrolPoint.getPatrolTimeObj();
        mTvBufferPeriod.setText(patrolTimeObj.getBufferPerText());
        mTvExtBufferPeriod.setText(patrolTimeObj.getExtBufferPerText());
        mTvController.setText(log.mPatrolPoint.mControllerName);
        mTvDoorName.setText(log.mPatrolPoint.mDoorName);
        if(log.mBUploaded) {
            mIvUploadStatus.setImageResource(R.drawable.img_data_success);
        } else {
            mIvUploadStatus.setImageResource(R.drawable.img_data_fail);
        }
        mTvNotes.setText(log.getNote());
        // When FileUtil returns null for a path, the image view keeps whatever image the layout
        // set.
        Bitmap bmPhoto1 = FileUtil.getBitmapFromPath(log.mPhotoPath1);
        if(bmPhoto1 != null) {
            mIvPhoto1.setImageBitmap(bmPhoto1);
        }
        Bitmap bmPhoto2 = FileUtil.getBitmapFromPath(log.mPhotoPath2);
        if(bmPhoto2 != null) {
            mIvPhoto2.setImageBitmap(bmPhoto2);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns true for every item, so no menu event passes on to default handling, even when it is
     * not the home arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home){
            onBackPressed();
        }
        return true;
    }
}
