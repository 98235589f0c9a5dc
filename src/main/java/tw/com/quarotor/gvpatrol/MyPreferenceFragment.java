/*
 * Shows the settings screen stored in the shared preferences file named GVPatrol and keeps it
 * consistent with PatrolDataUtil. onCreate looks up the preferences by key and attaches click
 * handlers for login/logout, the about dialog and the licenses page. onResume pulls patrol data
 * into the widgets with syncUIFromPatrolData, refreshes summaries and listens for preference
 * changes until onPause. A change to the selected route is written back to PatrolDataUtil and
 * triggers an online-mode check, after which the whole screen is re-synced.
 */
package tw.com.quarotor.gvpatrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import tw.com.quarotor.gvpatrol.util.APIUtils;
import tw.com.quarotor.gvpatrol.util.GlobalInfoUtil;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * Represent setting screen
 */
public class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference mEDPrefIP, mEDPrefPort, mEDPrefAccount, mEDPrefPwd;
    private SyncPreference mSPrfSyncData;
    private ListPreference mLstPrfPatrolId;
    private Preference mPrfPatrolUser,mPrefAbout, mPrefLicenses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before addPreferencesFromResource so the inflated preferences read and persist
        // their values in this named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("GVPatrol");
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref);

        // Each key has to exist in R.xml.pref with the matching type, or the cast or the later
        // method calls on the result fail.
        mEDPrefIP = (EditTextPreference)findPreference("setting_server_ip");
        setOKCancelBtnText(mEDPrefIP);

        mEDPrefPort = (EditTextPreference)findPreference("setting_server_port");
        setOKCancelBtnText(mEDPrefPort);

        mEDPrefAccount = (EditTextPreference)findPreference("setting_admin_account");
        setOKCancelBtnText(mEDPrefAccount);

        mEDPrefPwd = (EditTextPreference)findPreference("setting_admin_passwd");
        setOKCancelBtnText(mEDPrefPwd);

        // 上次同步時間
        mSPrfSyncData = (SyncPreference)findPreference("lastSynDataTime");

        //巡更人員
        mPrfPatrolUser = findPreference("setting_user_id");
        mPrfPatrolUser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Login or logout is delegated to UIUtility; returning false reports the click as
                // not consumed.
                UIUtility.procLoginOut(getActivity());
                return false;
            }
        } );

        //巡更route id
        mLstPrfPatrolId = (ListPreference)findPreference("setting_select_patrol_id");

        mPrefAbout = findPreference(getString(R.string.setting_about_pref_key));
        mPrefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The app version name is inserted into the about message through String.format.
                String szAPKVersionName = GlobalInfoUtil.appVerNameInfo();

                UIUtility.doInfoDialog(getActivity(),
                        R.drawable.ic_launcher,
                        R.string.setting_about_title_dlg,
                        String.format(getActivity().getString(R.string.setting_about_message_dlg), szAPKVersionName));
                return false;
            }
        });

        mPrefLicenses = findPreference(getString(R.string.setting_licenses_pref_key));
        mPrefLicenses.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), LicensesPageActivity.class);
                startActivity(intent);
                return false;
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();

        syncUIFromPatrolData();

        updateAllSummary(getPreferenceScreen());

        // Listening lasts from here until onPause; syncUIFromPatrolData also registers this same
        // listener at its end.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered so no change callbacks arrive while the fragment is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the route selection is written back to PatrolDataUtil. The list's entry values are
        // route ids converted to strings, so Long.valueOf reverses that conversion, e.g. "42"
        // becomes 42L.
        if ( key.compareTo( "setting_select_patrol_id") == 0) {
            //存入 select route id
            PatrolDataUtil.setCurPatrolRouteID( Long.valueOf( mLstPrfPatrolId.getValue() ));
            //local route's online mode <-> server's route's online mode
            APIUtils.fireCheckRouteOnlineMode();
        }

        // Every other key, such as the server settings, only refreshes enabled states and
        // summaries.
        syncUIFromPatrolData();
        updateAllSummary(getPreferenceScreen());
    }

    /**
     * Walks the preference tree depth first; groups recurse into their children and only leaves
     * reach updatePrefSummary.
     */
    private void updateAllSummary(Preference p) {
        if (p instanceof PreferenceGroup)
        {
            PreferenceGroup pGrp = (PreferenceGroup) p;

            for (int i = 0; i < pGrp.getPreferenceCount(); ++i) {
                updateAllSummary(pGrp.getPreference(i));
            }
        }
        else {
            updatePrefSummary(p);
        }
    }

    /**
     * A list shows the label of its selected entry, and an edit text shows its text. The admin
     * password is the exception: its text is replaced by UIUtility.getNumStar. Other preference
     * types keep their existing summary.
     */
    public void updatePrefSummary(Preference p) {

        if ( p instanceof ListPreference ) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary( listPref.getEntry() );
        }
        else if ( p instanceof EditTextPreference ) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary( editTextPref.getText() );

            if ( p.getKey().compareTo("setting_admin_passwd") == 0) {
                p.setSummary( UIUtility.getNumStar( editTextPref.getText() ) );
            }
            else p.setSummary( editTextPref.getText() );
        }
    }

    private void syncUIFromPatrolData() {
        // Listening is suspended for the whole sync because setValue below persists the route id.
        // Otherwise that write would call onSharedPreferenceChanged, which calls this method
        // again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        //Client IP
        String szIP = mEDPrefIP.getText();

        //Port
        String szPort = mEDPrefPort.getText();

        //Admin Account
        String szAccount = mEDPrefAccount.getText();

        //Admin pwd
        String szPwd = mEDPrefPwd.getText();

        // Syncing is allowed only when server IP, port, admin account and password are all filled
        // and nobody is logged in; a fully filled form with a current user still disables it.
        if ( TextUtils.isEmpty( szIP ) || TextUtils.isEmpty( szPort ) ||
                TextUtils.isEmpty( szAccount ) || TextUtils.isEmpty( szPwd ) ||
                PatrolDataUtil.isLogin() )
        {
            //false => disabled, 會擋住click(down)事件
            mSPrfSyncData.setEnabled(false);
        }
        else
        {
            mSPrfSyncData.setEnabled(true);
        }
        //Server IP
        mEDPrefIP.setSummary(mEDPrefIP.getText());

        //sync time
        mSPrfSyncData.setmSyncTime(PatrolDataUtil.loadLastSyncTime());

        //patrol user
        if ( PatrolDataUtil.hasCards())
        {
            // With cards present the user entry is enabled and shows the current card info, and
            // the route list is enabled only if a user is also logged in and hasTours is true.
            // Without cards both are disabled.
            mPrfPatrolUser.setSummary( PatrolDataUtil.getCurUserCardInfo() );
            mPrfPatrolUser.setEnabled(true);

            //route
            if ( PatrolDataUtil.isLogin() &&PatrolDataUtil.hasTours() )

            {
                mLstPrfPatrolId.setEnabled(true);
            }
            else
            {
                mLstPrfPatrolId.setEnabled(false);
            }
        }
        else
        {
            mPrfPatrolUser.setEnabled(false);
            mLstPrfPatrolId.setEnabled(false);
        }

        //route
        mLstPrfPatrolId.setEntries( PatrolDataUtil.getPatrolTourNamesByCurUser() );
        // Entries are the names and values the ids of the current user's tours, so the choices
        // follow whoever is logged in; the stored current route id is then selected.
        mLstPrfPatrolId.setEntryValues(UIUtility.convertToStringArr( PatrolDataUtil.getPatrolTourIDsByCurUser() ) );

        //select route id
        mLstPrfPatrolId.setValue( String.valueOf( PatrolDataUtil.getCurPatrolRouteID() ));

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Gives each edit dialog the app's own OK and Cancel labels.
     */
    private void setOKCancelBtnText(DialogPreference dlpref) {
        dlpref.setNegativeButtonText(R.string.utility_btn_cancel);
        dlpref.setPositiveButtonText(R.string.utility_btn_ok);
    }
}
