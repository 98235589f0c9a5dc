/*
 * Runs the patrol app's main screen. A drawer menu swaps three fragments into content_frame.
 * Scanned NFC cards are checked against the patrol point due now and opened in
 * SubmitPatrolDataActivity to add or edit a log. Unuploaded logs are uploaded from three paths:
 * connectivity broadcasts, a successful online-mode submit, and a 60-second loop started by
 * ONLINEMODE_CHECK_ACT. Every upload ends in mUploadLogsListener, which refreshes the visible
 * fragment, clears mIsUploading and saves data. onCreate initializes the utility classes and
 * registers the receivers, listener and network callback, and onDestroy releases them.
 */
package tw.com.quarotor.gvpatrol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tw.com.quarotor.gvpatrol.util.APIUtils;
import tw.com.quarotor.gvpatrol.util.FileUtil;
import tw.com.quarotor.gvpatrol.util.GlobalInfoUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.SharedPrefUtil;
import tw.com.quarotor.gvpatrol.util.StringUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * NFC setup and reading come from NFCBaseActivity: enableNFC, doNFCOnResume, doNFCOnPause and
 * getData. procNFCIntent overrides its hook for handling a scanned tag.
 */
public class MainActivity extends NFCBaseActivity implements MyBaseFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";
    /**
     * onCreate registers mSchedUploadLogsRcvr for this action and then calls
     * APIUtils.fireCheckRouteOnlineMode(). Each time the action is received, the upload loop is
     * stopped and then restarted only if the current route is in online mode.
     */
    public static final String ONLINEMODE_CHECK_ACT = "ONLINEMODE_CHECK_ACT";
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mLeftMenu;
    private ListView mLeftMenuListView;

    private ImageView mIvHeadSmall;
    private TextView mTvPatrolman;

    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private List<LeftMenuAdapter.LeftMenuItem> mLeftMenuItems;
    /**
     * Created with the activity on the main thread, so its runnables run there. The upload loop is
     * the only thing posted to it, which is why removeCallbacksAndMessages(null) can safely clear
     * everything on it.
     */
    private Handler mUISchdlUploadLogs = new Handler();
    /**
     * performUploadLogs sets this to true only when an upload really starts, and the listener sets
     * it back to false. onResume passes it to showProgressDlg, so the progress dialog reappears
     * while an upload is still running.
     */
    private boolean mIsUploading = false;
    /**
     * A private action for broadcasts relayed from the network callback. One receiver can then
     * handle both these and the system CONNECTIVITY_ACTION.
     */
    private static final String MY_CONNECTIVITY_CHANGE = "MY_CONNECTIVITY_CHANGE";
    /**
     * Kept so onDestroy can unregister the callback. It stays null below API 21, where no callback
     * is registered.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Fills the drawer header from the login state. When logged in, it shows the user's photo with
     * rounded corners and a border (or a default icon if there is no photo) and the card info.
     * When logged out, it shows the not-logged-in icon and message. It does nothing until onCreate
     * has bound mIvHeadSmall.
     */
    private void updateUIStatus() {
        if (mIvHeadSmall != null) {
            if (PatrolDataUtil.isLogin()) {
                // 登入取得使用者大頭貼.
                Bitmap bmp = PatrolDataUtil.getCurUserPhoto();
                if (bmp != null) {
                    RoundedBitmapDrawable roundDrawable = UIUtility.createRoundedBitmapImageDrawableWithBorder(this, bmp);
                    mIvHeadSmall.setImageDrawable(roundDrawable);
                } else {
                    mIvHeadSmall.setImageResource(R.drawable.ic_login_default_small);
                }

                // 登入顯示姓名.
                mTvPatrolman.setText(PatrolDataUtil.getCurUserCardInfo());
            } else {
                mIvHeadSmall.setImageResource(R.drawable.ic_not_login_small);
                mTvPatrolman.setText(R.string.login_out_msg_login_info);
            }
        }
    }

    /**
     * Copies the shape of the system connectivity broadcast. false means a network became
     * available, and true means one was lost. mConnectivityReceiver reads both the same way.
     */
    private Intent getConnectivityIntent(boolean noConnectivity) {
        Intent intent = new Intent();
        intent.setAction(MY_CONNECTIVITY_CHANGE);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity);
        return intent;
    }

    @SuppressLint("NewApi")
    private void registerConnectivityNetworkMonitorForAPI21AndUp() {
        // On older devices only the system CONNECTIVITY_ACTION registered in onCreate reports
        // changes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // An empty NetworkRequest.Builder asks for the default network capabilities. Each
        // onAvailable or onLost is re-sent as a MY_CONNECTIVITY_CHANGE broadcast, so all upload
        // decisions run in mConnectivityReceiver. The callback is stored in mNetworkCallback
        // inside the call so onDestroy can unregister it.
        connectivityManager.registerNetworkCallback(
                (new NetworkRequest.Builder()).build(),
                mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        sendBroadcast(getConnectivityIntent(false));
                    }

                    @Override
                    public void onLost(Network network) {
                        sendBroadcast(getConnectivityIntent(true));
                    }
                }
        );
    }

    /**
     * Starts or stops the periodic upload loop whenever ONLINEMODE_CHECK_ACT arrives.
     */
    private BroadcastReceiver mSchedUploadLogsRcvr = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().compareTo(ONLINEMODE_CHECK_ACT) == 0) {
                // Clearing the handler first means repeated broadcasts never stack two loops. A
                // broadcast that finds the route offline also leaves no loop running.
                mUISchdlUploadLogs.removeCallbacksAndMessages(null);
                Long tourID = PatrolDataUtil.getCurPatrolRouteID();
                // An offline-mode value of 0 means online. Any other value leaves the loop
                // stopped.
                boolean bOnlineMode = (0 == PatrolDataUtil.getPatrolTourOfflineModeByCurUser(tourID));
                Log.i(TAG, String.format("onReceive(ONLINEMODE_CHECK_ACT), bOnlineMode = %b", bOnlineMode));
                if (bOnlineMode) {
                    // The first run fires 60 s after the broadcast, and every run reposts itself
                    // for another 60 s whatever the outcome. Offline mode is not rechecked inside
                    // the loop; only the next ONLINEMODE_CHECK_ACT or onDestroy can stop it.
                    mUISchdlUploadLogs.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, String.format("run background upload task.."));
                            // The route ID is read again on every run, so the loop follows
                            // whatever route is current at that moment.
                            ArrayList<PatrolDataUtil.Log> arrUnuploadLogs = PatrolDataUtil.getUnuploadLogsByTourId(PatrolDataUtil.getCurPatrolRouteID());
                            // An upload is tried only when there is at least one unuploaded log
                            // for the route and GlobalInfoUtil reports internet.
                            if (arrUnuploadLogs.size() > 0 && GlobalInfoUtil.haveInternet()) {
                                // Unlike performUploadLogs, this path only logs the result. It
                                // never sets mIsUploading or shows a dialog, so a loop-started
                                // upload is seen only when the listener reports it.
                                if (APIUtils.startUploadLogs(arrUnuploadLogs)) {
                                    Log.i(TAG, String.format("start upload task ok !"));
                                } else {
                                    Log.i(TAG, String.format("upload task already ran~~"));
                                }
                            } else {
                                Log.i(TAG, String.format("no logs need to upload or network un-available"));
                            }

                            mUISchdlUploadLogs.postDelayed(this, 60 * 1000);
                        }
                    }, 60 * 1000);
                }
            }
        }
    };

    /**
     * Uploads pending logs when a network becomes available, but only in online mode. It handles
     * both the system broadcast and the relayed MY_CONNECTIVITY_CHANGE.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((ConnectivityManager.CONNECTIVITY_ACTION).equals(intent.getAction()) || MY_CONNECTIVITY_CHANGE.equals(intent.getAction())) {
                // A missing extra defaults to false, so a broadcast without it is treated as
                // connected.
                boolean bNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!bNoConnectivity) {
                    if (0 == PatrolDataUtil.getPatrolTourOfflineModeByCurUser(PatrolDataUtil.getCurPatrolRouteID())) {
                        // The system broadcast and the relayed one may both arrive for the same
                        // change. A second call returns early inside the task when
                        // APIUtils.isUploadingLogs() reports an upload in progress.
                        performUploadLogs();
                    }
                }

                Log.i(TAG, String.format("onReceive(ConnectivityManager.CONNECTIVITY_ACTION), network available = %b", !bNoConnectivity));
            }
        }
    };

    /** listen for 提交log */
    private APIUtils.UploadLogsListener mUploadLogsListener = new APIUtils.UploadLogsListener() {
        // Both branches refresh the fragment in content_frame the same way, clear mIsUploading and
        // update the progress dialog. Success also records the upload time and shows a completion
        // toast. Failure turns the status into a message.
        @Override
        public void onFinish(ArrayList<PatrolDataUtil.Log> arrSubmit, APIUtils.UploadLogsStatus status, String msg) {
            if (APIUtils.UploadLogsStatus.SUCCESS == status) {
                Calendar cal = Calendar.getInstance();
                // The time is saved as local time with this pattern, such as a string of the form
                // year-month-day hours:minutes:seconds.
                SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String strLastUpdTm = dfmt.format(new Date(cal.getTimeInMillis()));
                PatrolDataUtil.saveLastUploadLogTime(strLastUpdTm);

                // Only the fragment now in content_frame is refreshed. The settings fragment gets
                // no refresh.
                Fragment curFragment = getFragmentManager().findFragmentById(R.id.content_frame);
                if( curFragment instanceof AllRouteFragment ) {     // 更新所有勤務異動清單.
                    AllRouteFragment allRouteFrg = (AllRouteFragment)curFragment;
                    allRouteFrg.updateLog();
                    allRouteFrg.updateBottomBar();
                } else if( curFragment instanceof HistRouteFragment) {    // 更新歷史勤務異動清單.
                    HistRouteFragment histRouteFrg = (HistRouteFragment)curFragment;
                    histRouteFrg.updateBottomBar();
                } else if( curFragment instanceof MyPreferenceFragment ) {  // 設定頁.

                }

                mIsUploading = false;
                UIUtility.showProgressDlg(MainActivity.this, mIsUploading, R.string.notification_bar_upload_file_complete);
                Toast.makeText(MainActivity.this, R.string.notification_bar_upload_file_complete, Toast.LENGTH_LONG).show();
            } else {
                Fragment curFragment = getFragmentManager().findFragmentById(R.id.content_frame);
                if( curFragment instanceof AllRouteFragment ) {     // 更新所有勤務異動清單.
                    AllRouteFragment allRouteFrg = (AllRouteFragment)curFragment;
                    allRouteFrg.updateLog();
                    allRouteFrg.updateBottomBar();
                } else if( curFragment instanceof HistRouteFragment) {    // 更新歷史勤務異動清單.
                    HistRouteFragment histRouteFrg = (HistRouteFragment)curFragment;
                    histRouteFrg.updateBottomBar();
                } else if( curFragment instanceof MyPreferenceFragment ) {  // 設定頁.

                }

                mIsUploading = false;
                UIUtility.showProgressDlg(MainActivity.this, mIsUploading, R.string.notification_bar_upload_file_fail);
                // It stays empty for any status without a case below, and the toast then shows no
                // text.
                String strMsg = "";
                switch (status) {
                    case JSON_READ_FAIL:
                        strMsg = String.format(MainActivity.this.getString(R.string.submit_dlg_submit_fails_message_json), msg);
                        break;
                    case NO_FILE_FAIL:
                        strMsg = String.format(MainActivity.this.getString(R.string.submit_dlg_submit_fails_message_no_file), msg);
                        break;
                    case INTERNAL_FAIL:
                        strMsg = String.format(MainActivity.this.getString(R.string.submit_dlg_submit_fails_message_internal), msg);
                        break;
                    case INTERNET_FAIL:
                        // A network failure shows only the saved-in-cache notice, without msg.
                        strMsg = MainActivity.this.getString(R.string.activity_toast_result_save_in_cache);
                        break;
                }
                Toast.makeText(MainActivity.this, strMsg, Toast.LENGTH_LONG).show();
            }

            //save to file
            PatrolDataUtil.saveData();
        }
    };

    /**
     * Switches content_frame to the fragment for a drawer position and marks that row checked. The
     * position is compared with the LeftMenuItem constants, so the order of items added in
     * onCreate must match them. Any other position only checks the row and closes the drawer.
     */
    public void selectMenuItem(int position) {
        mLeftMenuListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mLeftMenu);
        switch (position) {
            case LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_ALL_ROUTE:
                AllRouteFragment frgAllRoute = getFragment(AllRouteFragment.class);
                commitFrgToActivity(frgAllRoute);
                break;
            case LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_HIST_ROUTE:
                HistRouteFragment frgHistRoute = getFragment(HistRouteFragment.class);
                commitFrgToActivity(frgHistRoute);
                break;
            case LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_SETTINGS:
                MyPreferenceFragment frgMyPreferenceFragment = getFragment(MyPreferenceFragment.class);
                commitFrgToActivity(frgMyPreferenceFragment);
                break;
        }
    }

    /**
     * Posts the work to a Handler on the calling thread's looper, so it runs after the current
     * callback returns. The calls here come from the main thread. It uploads all unuploaded logs,
     * not only the current route's as the loop does.
     */
    public void performUploadLogs() {
        Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                ArrayList<PatrolDataUtil.Log> arrSubmit = PatrolDataUtil.getUnuploadLogs();
                // An empty list, or an upload already in progress, ends the task quietly with no
                // dialog or toast.
                if (arrSubmit.size() <= 0) {
                    return;
                }

                if (APIUtils.isUploadingLogs()) {
                    return;
                }

                // true sets mIsUploading and shows the uploading dialog. false shows the
                // upload-in-progress message and leaves mIsUploading false.
                if (APIUtils.startUploadLogs(arrSubmit)) {
                    mIsUploading = true;
                    UIUtility.showProgressDlg(MainActivity.this, mIsUploading, R.string.notification_bar_upload_file_now);
                    Toast.makeText(MainActivity.this, R.string.notification_bar_upload_file_now, Toast.LENGTH_LONG).show();
                } else {
                    mIsUploading = false;
                    UIUtility.showProgressDlg(MainActivity.this, mIsUploading, R.string.activity_toast_upload_logs_ing);
                    Toast.makeText(MainActivity.this, R.string.activity_toast_upload_logs_ing, Toast.LENGTH_LONG).show();
                }
            }
        };
        new Handler().post(uploadTask);
    }

    //載入Tag的ID string
    @Override
    protected void procNFCIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] byteID;
        int iIdType;
        String strCardUniIDInHex;

        if (tag == null) {
            Toast.makeText(this, getString(R.string.activity_toast_invalid_card), Toast.LENGTH_LONG).show();
            return;
        }

        byteID = tag.getId();
        // The tag ID's length in bytes is used as the card type.
        iIdType = byteID.length;

        // getData from NFCBaseActivity reads the card payload. A null result rejects the card in
        // the same way as a missing tag.
        byte[] data = getData(tag);
        if (data == null) {
            Toast.makeText(this, getString(R.string.activity_toast_invalid_card), Toast.LENGTH_LONG).show();
            return;
        }

        // A 4-byte ID maps to 26 and an 8-byte ID to 64. Any other length also maps to 26, so a
        // 7-byte ID becomes 26.
        if (iIdType == 4) {
            iIdType = 26;
        } else if (iIdType == 8) {
            iIdType = 64;
        } else {
            iIdType = 26;
        }

        strCardUniIDInHex = "";
        // iIdType is always 26 or 64 by now, so this branch always runs. The hex string is built
        // from the payload data, not from the tag ID.
        if (iIdType == 26 || iIdType == 64) {
            strCardUniIDInHex = StringUtil.bytesToHexString(data);
        }

        // 檢查路線與巡邏點的時間是否合法.
        Calendar cal = Calendar.getInstance();
        // Picks the point whose schedule matches the current time. null means no point is due now.
        PatrolDataUtil.PatrolPoint patrolPoint = PatrolDataUtil.getPatrolPointByTiming(cal);

        if (patrolPoint == null) {
            Toast.makeText(this, getString(R.string.activity_toast_no_patrol_points), Toast.LENGTH_LONG).show();
            return;
        }

        // 檢查巡邏卡號是否正確.
        if (!PatrolDataUtil.checkPatrol(strCardUniIDInHex, iIdType, patrolPoint)) {
            Toast.makeText(this, getString(R.string.activity_toast_patrol_not_intime), Toast.LENGTH_LONG).show();
            return;
        }

        // Whether a log already exists for this point decides between adding and editing.
        PatrolDataUtil.Log log = PatrolDataUtil.getLogByPP(patrolPoint);
        PatrolDataUtil.Card cur_card = PatrolDataUtil.getCurUser();

        if (log == null) {
            // If no user card is current, nothing happens and no message is shown.
            if (patrolPoint != null && cur_card != null) {
                // 新增巡邏.
                log = new PatrolDataUtil.Log(
                        String.valueOf(cur_card.mCardIUniNo),
                        String.valueOf(cur_card.mCodeValue),
                        String.valueOf(cur_card.mCardType),
                        String.valueOf(cur_card.mCardholderID),
                        PatrolDataUtil.getCurPatrolRouteID(),
                        patrolPoint,
                        cal.getTimeInMillis());

                // The log travels as a Serializable under "LOG_KEY". The action string tells
                // SubmitPatrolDataActivity whether to add or edit. Request code 1 is handled in
                // onActivityResult.
                Bundle bundle = new Bundle();
                bundle.putSerializable("LOG_KEY", log);
                Intent intent2Sub = new Intent(this, SubmitPatrolDataActivity.class);
                intent2Sub.setClass(MainActivity.this, SubmitPatrolDataActivity.class);
                intent2Sub.setAction("SUBMIT_ACTION_ADD");
                intent2Sub.putExtras(bundle);
                startActivityForResult(intent2Sub, 1);
            }
        } else {
            // For an existing log, in-time and late logs are refused. An early log can be edited
            // only while the point's timing is early or in time. Any other status does nothing and
            // shows no message.
            switch (log.getPatrolStatus()) {
                case PatrolDataUtil.PatrolTimeObj.PT_STATUS_INTIME:
                case PatrolDataUtil.PatrolTimeObj.PT_STATUS_LATE:
                    // 不能修改.
                    Toast.makeText(this, getString(R.string.activity_toast_patrol_cant_modify), Toast.LENGTH_LONG).show();
                    break;
                case PatrolDataUtil.PatrolTimeObj.PT_STATUS_EARLY:
                    // This is the point's status at the current time, which can differ from the
                    // status stored in the log.
                    int iStatusTiming = patrolPoint.getPatrolTimeObj().getPatrolStatus(cal);
                    if (iStatusTiming == PatrolDataUtil.PatrolTimeObj.PT_STATUS_EARLY ||
                            iStatusTiming == PatrolDataUtil.PatrolTimeObj.PT_STATUS_INTIME) {
                        // 編輯現有巡邏.
                        PatrolDataUtil.Log createLog = null;
                        try {
                            // The clone is updated and sent, so the stored log object itself is
                            // not changed here.
                            createLog = (PatrolDataUtil.Log) log.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        createLog.updatePatrolAndStatus(patrolPoint, cal.getTimeInMillis());

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("LOG_KEY", createLog);
                        Intent intent2Sub = new Intent(this, SubmitPatrolDataActivity.class);
                        intent2Sub.setClass(MainActivity.this, SubmitPatrolDataActivity.class);
                        intent2Sub.setAction("SUBMIT_ACTION_EDIT");
                        intent2Sub.putExtras(bundle);
                        startActivityForResult(intent2Sub, 1);
                    } else {
                        // 不能修改.
                        Toast.makeText(this, getString(R.string.activity_toast_patrol_cant_modify), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void doCheckAutoSetTimeAndTimeZone() {
        boolean bAutoDate = true, bAutoTimeZone = true;

        try {
            // Settings.Global needs API 17, which matches the TargetApi annotation.
            bAutoDate = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) > 0;
            bAutoTimeZone = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE) > 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        if (!bAutoDate) {
            UIUtility.doYesNoDialog(this,
                    -1, R.string.utility_turn_on_auto_time_title,
                    R.string.utility_turn_on_auto_time_message,
                    R.string.utility_btn_ok, R.string.utility_btn_cancel,
                    new UIUtility.OnYesNoListener() {
                        @Override
                        public void onOK() {
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        }

                        @Override
                        public void onCancel() {
                            MainActivity.this.finish();
                        }
                    });
        } else if (!bAutoTimeZone) {
            UIUtility.doYesNoDialog(this,
                    -1, R.string.utility_turn_on_auto_timezone_title,
                    R.string.utility_turn_on_auto_timezone_message,
                    R.string.utility_btn_ok, R.string.utility_btn_cancel,
                    new UIUtility.OnYesNoListener() {
                        @Override
                        public void onOK() {
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        }

                        @Override
                        public void onCancel() {
                            MainActivity.this.finish();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                int iOfflineMode = PatrolDataUtil.getPatrolTourOfflineModeByCurUser(PatrolDataUtil.getCurPatrolRouteID());
                if (1 == iOfflineMode) {
                    Fragment curFragment = getFragmentManager().findFragmentById(R.id.content_frame);
                    if( curFragment instanceof AllRouteFragment ) {
                        AllRouteFragment allRouteFrg = (AllRouteFragment)curFragment;
                        allRouteFrg.updateLog();
                        allRouteFrg.updateBottomBar();
                    } else if( curFragment instanceof HistRouteFragment) {
                        HistRouteFragment histRouteFrg = (HistRouteFragment)curFragment;
                        histRouteFrg.updateBottomBar();
                    } else if( curFragment instanceof MyPreferenceFragment ) {

                    }
                    PatrolDataUtil.saveData();
                    Toast.makeText(this, R.string.activity_toast_submit_in_cache, Toast.LENGTH_LONG).show();
                } else {
                    performUploadLogs();
                }
            }
        } else if (requestCode == 2) {
            checkPermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        checkSdCard();

        GlobalInfoUtil.init(this);
        PatrolDataUtil.init(this);
        SharedPrefUtil.init(this.getApplication());
        
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mIvHeadSmall = findViewById(R.id.idIvHeadSmall);
        mIvHeadSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //登入/登出.
                if (!PatrolDataUtil.hasCards()) {
                    Toast.makeText(MainActivity.this, R.string.left_menu_msg_no_user, Toast.LENGTH_LONG).show();
                } else {
                    UIUtility.procLoginOut(MainActivity.this);
                }
            }
        });

        mTvPatrolman = findViewById(R.id.idTvPatrolman);
        mLeftMenu = findViewById(R.id.left_menu);
        mLeftMenuListView = findViewById(R.id.left_menu_list_view);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);

        mLeftMenuItems = new ArrayList<>();
        mLeftMenuItems.add(new LeftMenuAdapter.LeftMenuItem(R.drawable.ic_siderbar_allroute, getString(R.string.all_tour)));
        mLeftMenuItems.add(new LeftMenuAdapter.LeftMenuItem(R.drawable.ic_siderbar_history, getString(R.string.history)));
        mLeftMenuItems.add(new LeftMenuAdapter.LeftMenuItem(R.drawable.ic_siderbar_setting, getString(R.string.setting)));

        mLeftMenuListView.setAdapter(new LeftMenuAdapter(this, mLeftMenuItems));
        mLeftMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectMenuItem(position);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(MainActivity.this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        // Makes the toolbar's drawer icon match the drawer's current state.
        mDrawerToggle.syncState();

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Shows the all-route list on start. Because getFragment reuses a fragment found by its
        // tag, a fragment the manager still holds is used again rather than recreated.
        selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_ALL_ROUTE);      // show all route list

        // Permits all operations that StrictMode would otherwise flag on this main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        enableNFC();

        // The receiver is registered before the network callback, so the first relayed broadcast
        // already has a listener.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(MY_CONNECTIVITY_CHANGE);
        registerReceiver(mConnectivityReceiver, filter);

        registerConnectivityNetworkMonitorForAPI21AndUp();

        APIUtils.init(this);
        // The listener is registered before any upload can start, so no result is missed.
        APIUtils.regUploadListener(mUploadLogsListener);

        // The receiver is registered before fireCheckRouteOnlineMode, so an ONLINEMODE_CHECK_ACT
        // sent in response reaches it.
        registerReceiver(mSchedUploadLogsRcvr, new IntentFilter(ONLINEMODE_CHECK_ACT));
        APIUtils.fireCheckRouteOnlineMode();

        checkPermission();
    }

    @Override
    protected void onResume() {
        // Reapplies the progress dialog from mIsUploading, so it shows again after returning while
        // an upload is still running.
        super.onResume();

        doNFCOnResume();
        doCheckAutoSetTimeAndTimeZone();
        updateUIStatus();
        UIUtility.showProgressDlg(this, mIsUploading, R.string.notification_bar_upload_file_now);
    }

    @Override
    protected void onPause() {
        // Saves patrol data every time the screen leaves the foreground.
        super.onPause();

        PatrolDataUtil.saveData();
        doNFCOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This releases the listener, both receivers and the network callback registered in
        // onCreate, and stops the 60-second upload loop.
        APIUtils.unregUploadListener(mUploadLogsListener);
        unregisterReceiver(mConnectivityReceiver);
        unregisterReceiver(mSchedUploadLogsRcvr);
        if (mNetworkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
        }
        mUISchdlUploadLogs.removeCallbacksAndMessages(null);
    }

    /**
     * When external storage is mounted, it creates the GVPatrol photo backup folder under the
     * storage root. Otherwise it shows a plain text toast.
     */
    private void checkSdCard() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            FileUtil.mkDirs(Environment.getExternalStorageDirectory() + "/GVPatrol/photo/backup");
        } else {
            Toast.makeText(this, "no_sdcard", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the fragment up by its class name, which is the same tag commitFrgToActivity uses. A
     * fragment the manager still holds is reused. Otherwise a new one is made through its
     * no-argument constructor, and if that reflection fails, null is returned.
     */
    protected <TypeName extends Fragment> TypeName getFragment(Class<TypeName> fragmentClass) {
        // if the fragment exists, show it.
        Fragment retFrg = getFragmentManager().findFragmentByTag(fragmentClass.getName());
        // if the fragment does not exist, create a new instance.
        if (retFrg == null) {
            try {
                retFrg = fragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return (TypeName) retFrg;
    }

    /**
     * replace removes whatever is in content_frame. The class-name tag lets getFragment find this
     * fragment later. commit is applied asynchronously.
     */
    protected void commitFrgToActivity(Fragment frg) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, frg, frg.getClass().getName());
        ft.commit();
    }

    /**
     * Required by MyBaseFragment.OnFragmentInteractionListener. Fragment interactions are ignored.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Every permission in the request must be granted.
                boolean bAllGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    bAllGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (bAllGranted) {
                    //NO OP

                } else {
                    // The dialog can't be dismissed. Its only button opens the app's settings page
                    // with request code 2, and onActivityResult then runs checkPermission again.
                    // This repeats until every permission is granted.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setMessage(R.string.device_permission_msg)
                            .setPositiveButton(R.string.device_permission_dlg_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    startActivityForResult(intent, 2);
                                }
                            })
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            break;
        }
    }

    /**
     * Requests camera and external-storage write permission only if they are missing. The names
     * are joined with commas and split again. If both are missing, the request gets a two-element
     * array with CAMERA first. If neither is missing, nothing is requested.
     */
    public void checkPermission(){
        StringBuilder sb = new StringBuilder();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            sb.append(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(sb.length() > 0){
            ActivityCompat.requestPermissions(this, sb.toString().split(",") , 1);

        }
    }

}
