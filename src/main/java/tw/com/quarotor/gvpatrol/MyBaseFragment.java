/*
 * Supplies the bottom bar shared by the main page fragments. baseFindView binds its views and the
 * upload click handler, and updateBottomBar, run on every onResume, shows one of two states. With
 * pending logs it shows their count and an upload button; otherwise it shows the last upload time.
 * It also shows an auto-mode row depending on the current route's offline mode. Uploading is
 * confirmed in a dialog and then handed to the hosting MainActivity. Subclasses must call
 * baseFindView before the first onResume, because updateBottomBar uses the bound views without
 * null checks.
 */
package tw.com.quarotor.gvpatrol;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * 各個主頁面的基礎fragment
 */
public class MyBaseFragment extends Fragment {
    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    protected RelativeLayout mRlLogsNum, mRlAsMode;
    protected TextView mTvLogsNum, mTvUpload, mTvLastUploadDate;

    private LinearLayout mllUpload;

    protected LinearLayout mllUploadBK;


    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every return to the foreground so the bar matches PatrolDataUtil's state at
        // that moment.
        updateBottomBar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // throws a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * 更新 bottom bar
     */
    protected void updateBottomBar(){
        //如果點鐘為 non-Auto/offline
        int nOfflineMode = PatrolDataUtil.getPatrolTourOfflineModeByCurUser( PatrolDataUtil.getCurPatrolRouteID());
        // Offline mode 0, looked up for the current user and current route id, hides the auto-mode
        // row; any other value shows it.
        if (nOfflineMode == 0) {
            mRlAsMode.setVisibility(View.GONE);
        } else {
            mRlAsMode.setVisibility(View.VISIBLE);
        }

        //判斷是否有未上傳的Log
        if (PatrolDataUtil.hasUnuploadLogs()) {
            // With pending logs the last-upload text is hidden and the count, upload button and
            // upload background are shown; the else branch inverts all four.
            mTvLastUploadDate.setVisibility(View.GONE);
            int nUnuploadLogCount = PatrolDataUtil.getNumUnuploadLogs();
            String szUnuploadLogCount = String.valueOf(nUnuploadLogCount);
            mTvLogsNum.setText(szUnuploadLogCount);

            mRlLogsNum.setVisibility(View.VISIBLE);
            mTvUpload.setVisibility(View.VISIBLE);
            mllUploadBK.setVisibility(View.VISIBLE);
        } else {
            mRlLogsNum.setVisibility(View.GONE);
            mTvUpload.setVisibility(View.GONE);
            mllUploadBK.setVisibility(View.GONE);

            //no unupload logs, show the last upload time
            String szLastUploadTime = PatrolDataUtil.loadLastUploadLogTime();
            // The status format combines a fixed label string with the stored last-upload time
            // string.
            String noUploadText = String.format(getActivity().getString(R.string.fragment_upload_status_format),
                    getActivity().getString(R.string.fragment_upload_status_text),szLastUploadTime);
            mTvLastUploadDate.setText(noUploadText);
            mTvLastUploadDate.setVisibility(View.VISIBLE);
        }

    }
    /*
    主頁面 fragment 的 bottom bar 相同，抽出來在這裡實作
     */
    protected void baseFindView(View rootView) {
        //RL auto mode
        mRlAsMode = rootView.findViewById(R.id.idrlASMgrMode);

        //資料上傳
        mRlLogsNum = rootView.findViewById(R.id.idRlLogsNum);
        //未上傳資料量
        mTvLogsNum = rootView.findViewById(R.id.idTvLogsNum);
        //上傳按紐
        mTvUpload = rootView.findViewById(R.id.idTvUpload);
        //上次上傳時間
        mTvLastUploadDate = rootView.findViewById(R.id.idTvUPDate);

        //在未上傳檔案筆數依項目顯示，上傳資料圖與下面已上傳訊息應該一起消失
        mllUploadBK = rootView.findViewById(R.id.idllUploadBK);

        //on click listener for upload log
        mllUpload = rootView.findViewById(R.id.idllUpload);
        mllUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //has no upload logs
                if (!(PatrolDataUtil.getUnuploadLogs().size() > 0)) {
                    Toast.makeText(getActivity(), R.string.fragment_toast_upload_log_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                //do upload
                UIUtility.doYesNoDialog(getActivity(), R.drawable.ic_upload_log,
                        R.string.submit_dlg_senddata_title,
                        R.string.submit_dlg_senddata,
                        R.string.submit_dlg_senddata_contirm,
                        R.string.submit_dlg_senddata_cancel,
                        new UIUtility.OnYesNoListener() {
                            @Override
                            public void onOK() {
                                //call main to upload data
                                MainActivity mainActivity = (MainActivity) getActivity();
                                if (mainActivity != null) {
                                    mainActivity.performUploadLogs();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
