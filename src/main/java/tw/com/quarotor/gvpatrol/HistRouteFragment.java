/*
 * Shows the patrol log history for the current user's route, or the same sync and select-user
 * prompt panel as the route list. onCreateView binds the views and the prompt icon's click
 * handler. Each onStart calls updateHistoryView, which builds a fresh LogAdapter from
 * PatrolDataUtil.getLogMapByCurUserRoute and switches between the list and a no-logs message.
 * newInstance packs two strings into the fragment's arguments, and onCreate reads them back into
 * mParam1 and mParam2.
 */
package tw.com.quarotor.gvpatrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import tw.com.quarotor.gvpatrol.myadapter.LogAdapter;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HistRouteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistRouteFragment extends MyBaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ImageView mIvInfo;
    private TextView mTvInfo;
    private RelativeLayout mRlInfo;
    private RelativeLayout mRlContent;
    private ListView mLvLogs;
    private TextView mTvNoLogs;

    public HistRouteFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HistRouteFragment.
     */
    public static HistRouteFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle because the framework keeps them when it re-creates the
        // fragment; constructor parameters would be lost.
        HistRouteFragment fragment = new HistRouteFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The state order matches the route list: no cards, then no login, then content. Here the
     * adapter is rebuilt on every call, with no dirty check. A null or empty log map hides the
     * list and shows the no-logs text.
     */
    public void updateHistoryView() {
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
            Map<String, PatrolDataUtil.Log> logMap = PatrolDataUtil.getLogMapByCurUserRoute();
            if(mLvLogs != null) {
                LogAdapter logAdapter = new LogAdapter(getActivity(), logMap);
                mLvLogs.setAdapter(logAdapter);
            }
            if(logMap == null || logMap.size() <= 0){
                mTvNoLogs.setVisibility(View.VISIBLE);
                mLvLogs.setVisibility(View.GONE);
            } else {
                mTvNoLogs.setVisibility(View.GONE);
                mLvLogs.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_hist_route, container, false);
        baseFindView(rootView);
        mRlInfo = rootView.findViewById(R.id.idRlInfo);
        mIvInfo = rootView.findViewById(R.id.idIvInfo);
        // With no cards, a tap opens the settings entry in MainActivity and shows a sync hint.
        // Otherwise it runs the login/logout flow.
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
        mLvLogs = rootView.findViewById(R.id.idLvLogs);
        mTvNoLogs = rootView.findViewById(R.id.idTvNoLogData);
        updateBottomBar();
        return rootView;
    }

    /**
     * Refreshing on every start means that returning from an activity that fully covered this one
     * shows logs added meanwhile.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateHistoryView();
    }

}
