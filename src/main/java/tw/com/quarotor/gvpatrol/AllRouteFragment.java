/*
 * Shows the current user's patrol points for their route in a list, or a prompt panel when no card
 * data has been synced or no user is logged in. onCreate reloads patrol data through
 * PatrolDataUtil, and onCreateView binds the views. On every onResume, updateAllRouteView picks
 * one of the three states. In the content state it rebuilds the list only when PatrolDataUtil's
 * dirty flag is set, scrolls to the point for the current time after a second, and starts a
 * minute-by-minute refresh on mUIHandler, which onPause cancels. The options menu's custom "today"
 * view shows the day of the month, and tapping it scrolls the list the same way.
 */
package tw.com.quarotor.gvpatrol;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import tw.com.quarotor.gvpatrol.myadapter.MainAdapter;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * A simple {@link Fragment} subclass.
 */
public class AllRouteFragment extends MyBaseFragment{
    /**
     * Static, so it is shared by every instance of this fragment and is overwritten each time
     * loadPatrolData runs.
     */
    public static String USERID = "";
    private TextView mTvNoPData;
    private ListView mPatrolPointLv;
    private TextView mTvToday;
    private ImageView mIvInfo;
    private TextView mTvInfo;
    private RelativeLayout mRlInfo;
    private RelativeLayout mRlContent;
    private TextView mPatrolTourName;
    /**
     * Created in onCreate; it carries the self-reposting refresh runnable, so onPause can cancel
     * that chain with removeCallbacksAndMessages(null).
     */
    private Handler mUIHandler = null;
    public AllRouteFragment() {
        // Required empty public constructor
    }

    /**
     * Reloads the patrol data first, then copies the current user's card key into the shared
     * USERID field.
     */
    private void loadPatrolData() {
        PatrolDataUtil.loadData();
        USERID = PatrolDataUtil.getCurUserCardUniqKey();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is bound to the thread running onCreate, the main thread, so runnables
        // posted to it may update views.
        mUIHandler = new Handler();
        loadPatrolData();
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_all_route, container, false);
        baseFindView(rootView);
        mRlInfo = rootView.findViewById(R.id.idRlInfo);
        mIvInfo = rootView.findViewById(R.id.idIvInfo);
        // With no cards, a tap switches MainActivity to the settings entry and shows a sync hint.
        // Otherwise, in the not-logged-in state the panel shows, it runs the login/logout flow.
        mIvInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PatrolDataUtil.hasCards()) {
                    MainActivity mainAct = (MainActivity)getActivity();
                    if(mainAct == null) return;
                    mainAct.selectMenuItem(LeftMenuAdapter.LeftMenuItem.L_MENU_ITEM_SETTINGS);
                    Toast.makeText(getActivity(), R.string.fragment_toast_patrol_data_sync_notify, Toast.LENGTH_LONG).show();
                } else {
                    UIUtility.procLoginOut(getActivity());
                }
            }
        });

        mTvInfo = rootView.findViewById(R.id.idTvInfo);
        mRlContent = rootView.findViewById(R.id.idRlContent);
        mPatrolTourName = rootView.findViewById(R.id.idTvPatrolTour);
        updateBottomBar();
        mPatrolPointLv = rootView.findViewById(R.id.list_patrol_point);
        mTvNoPData = rootView.findViewById(R.id.idTvNoPatrolData);
        return rootView;
    }

    /**
     * Builds a new adapter from the current point list and log map, with the present time
     * highlighted. A null list leaves any earlier adapter in place. A null or empty list hides the
     * list and shows the no-data text.
     */
    private void updatePatrolPointListView() {
        ArrayList<PatrolDataUtil.PatrolPoint> patrolPoints = PatrolDataUtil.getCurPatrolPointList();
        Map<String, PatrolDataUtil.Log> logMap = PatrolDataUtil.getLogMap();
        if(patrolPoints != null) {
            MainAdapter mainAdapter = new MainAdapter(getActivity(), patrolPoints, logMap);
            mainAdapter.setHighlightTime(Calendar.getInstance());
            mPatrolPointLv.setVerticalScrollBarEnabled(true);
            mPatrolPointLv.setAdapter(mainAdapter);
        }
        if(patrolPoints == null || patrolPoints.size() <= 0) {
            mTvNoPData.setVisibility(View.VISIBLE);
            mPatrolPointLv.setVisibility(View.GONE);

        } else {
            mTvNoPData.setVisibility(View.GONE);
            mPatrolPointLv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the two-digit day of the month, so a calendar on the 7th gives "07". It does
     * nothing until onPrepareOptionsMenu has bound mTvToday.
     */
    private void setToday(Calendar calendar) {
        if(mTvToday != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            mTvToday.setText(sdf.format(new Date(calendar.getTimeInMillis())));
        }
    }

    /**
     * Scrolls so the point PatrolDataUtil matches to the current time sits 10 px below the top,
     * over 100 ms. A negative index means no match, and the list stays where it is. The null guard
     * covers calls made before onCreateView.
     */
    public void moveToToday() {
        if (mPatrolPointLv == null) { return; }
        int idx = PatrolDataUtil.getPatrolPointIdxByTiming(Calendar.getInstance());
        if(idx >= 0) {
            mPatrolPointLv.smoothScrollToPositionFromTop(idx, 10, 100);
        }
    }

    /**
     * Swaps fresh logs into the existing adapter instead of rebuilding the list. Precondition: the
     * list already holds a MainAdapter set by updatePatrolPointListView.
     */
    public void updateLog() {
        if (mPatrolPointLv == null) { return; }
        Map<String, PatrolDataUtil.Log> logMap = PatrolDataUtil.getLogMap();
        MainAdapter mainAdapter = (MainAdapter)mPatrolPointLv.getAdapter();
        mainAdapter.setLog(logMap);
        mainAdapter.notifyDataSetChanged();
    }

    /**
     * Order of checks: no cards gives the sync prompt, cards without a login give the select-user
     * prompt, and only both passing shows the route content.
     */
    public void updateAllRouteView() {
        if(!PatrolDataUtil.hasCards()) {
            mRlInfo.setVisibility(View.VISIBLE);
            mIvInfo.setImageResource(R.drawable.ic_sync_data);
            mTvInfo.setText(R.string.history_dialog_sync_data);
            mRlContent.setVisibility(View.GONE);
        } else if(!PatrolDataUtil.isLogin()) {
            mRlInfo.setVisibility(View.VISIBLE);
            mIvInfo.setImageResource(R.drawable.ic_sel_user);
            mTvInfo.setText(R.string.history_dialog_sel_user);
            mRlContent.setVisibility(View.GONE);
        } else {
            mRlInfo.setVisibility(View.GONE);
            mRlContent.setVisibility(View.VISIBLE);
            mPatrolTourName.setText(PatrolDataUtil.getPatrolTourNameByCurUser(PatrolDataUtil.getCurPatrolRouteID()));
            // Rebuilding only when dirty keeps the existing adapter, and its scroll state, when
            // the data has not changed. The flag is cleared only after the rebuild.
            if(PatrolDataUtil.isDirty()) {
                updatePatrolPointListView();
                PatrolDataUtil.setDirty(false);
            }
            // Runs on its own new Handler, not mUIHandler, so onPause's removeCallbacksAndMessages
            // does not cancel this pending scroll.
            delayMoveToToday(1000);
            // Refresh the highlighted time and the date once a minute
            mUIHandler.post(new Runnable(){
                @Override
                public void run() {
                    Calendar c = Calendar.getInstance();
                    if(mPatrolPointLv != null && mPatrolPointLv.getAdapter() != null) {
                        MainAdapter mainAdapter = (MainAdapter) mPatrolPointLv.getAdapter();
                        mainAdapter.setHighlightTime(c);
                        mainAdapter.notifyDataSetChanged();
                    }
                    setToday(c);
                    mUIHandler.postDelayed(this, 60000);
                }
            });
        }
    }

    private void delayMoveToToday(int msec) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveToToday();
            }
        }, msec);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAllRouteView();
    }

    @Override
    public void onPause() {
        super.onPause();
        mUIHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds the today item's custom action view each time the menu is prepared and sets the day
     * text at once. Taps on its frame are forwarded to onOptionsItemSelected, because a custom
     * action view does not route clicks through the menu item on its own.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem itemToday = menu.findItem(R.id.idToday);
        FrameLayout todayFrame = (FrameLayout) itemToday.getActionView();
        mTvToday = todayFrame.findViewById(R.id.idTvMenuToday);
        Calendar c = Calendar.getInstance();
        setToday(c);
        todayFrame.findViewById(R.id.idFlToday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(itemToday);
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.all_patrols_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only idToday is handled. Any other item returns false, so the host may process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.idToday:
                moveToToday();
                result = true;
                break;
        }
        return result;
    }
}
