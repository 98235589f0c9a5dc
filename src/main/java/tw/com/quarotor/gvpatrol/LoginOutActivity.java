/*
 * Runs a login or logout screen chosen by an integer extra on the launching intent. In login mode
 * it enables NFC foreground dispatch and turns a scanned card into a user index through
 * PatrolDataUtil. In logout mode it shows the current user and clears that user when the logout
 * text is tapped. Both paths persist the change with PatrolDataUtil.saveData, call
 * APIUtils.fireCheckRouteOnlineMode and close with a slide-down transition. mBIsLogin is fixed in
 * onCreate and decides whether onResume and onPause start and stop NFC dispatch, so those calls
 * are paired only in login mode.
 */
package tw.com.quarotor.gvpatrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import tw.com.quarotor.gvpatrol.util.APIUtils;
import tw.com.quarotor.gvpatrol.util.PatrolDataUtil;
import tw.com.quarotor.gvpatrol.util.StringUtil;
import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * 顯示 登入或登出
 */
public class LoginOutActivity extends NFCBaseActivity {
    private static final String TAG = "LoginOutActivity";
    private Toolbar mToolbar;
    private TextView mTvInfo;
    private TextView mTvLoginContent;
    private TextView mTvLogout;
    private ImageView mIvHead;

    /**
     * True only in login mode; it stays false when the intent is null or the request code is
     * neither 1 nor 2, so NFC dispatch is then never started.
     */
    private boolean mBIsLogin;

    @Override
    protected void procNFCIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            Toast.makeText(LoginOutActivity.this, getString(R.string.activity_toast_invalid_card), Toast.LENGTH_LONG).show();
            return;
        }
        byte[] content = getData(tag);
        if (content == null) {
            Toast.makeText(LoginOutActivity.this, getString(R.string.activity_toast_invalid_card), Toast.LENGTH_LONG).show();
            return;
        }
        //嘗試登入
        int  checkResult = PatrolDataUtil.getUserIndexByCardNo(StringUtil.bytesToHexString(content), 26);
        //得到登入結果: 為有效卡號或是無效卡號
        if (checkResult >= 0)
        {
            //登入成功: 更新目前登入使用者index, 存檔
            PatrolDataUtil.setCurUserIndex(checkResult);
            // Persisted right away, before the activity closes; onPause saves again as the screen
            // goes away.
            PatrolDataUtil.saveData();

            APIUtils.fireCheckRouteOnlineMode();

            // RESULT_OK tells the caller a card login happened; the toast below reads the user
            // info that setCurUserIndex has just changed.
            setResult(Activity.RESULT_OK);
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            Toast.makeText(LoginOutActivity.this,
                    String.format(getString(R.string.login_out_msg_login_user_sucess), PatrolDataUtil.getCurUserCardInfo()),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            //登入失敗
            Toast.makeText(LoginOutActivity.this, R.string.login_out_msg_login_user_none, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_out);
        mToolbar = findViewById(R.id.toolbar);
        mIvHead = findViewById(R.id.idIvHead);
        mTvInfo = findViewById(R.id.idTvLoginOutInfo);
        mTvLoginContent = findViewById(R.id.idTvLoginContent);
        mTvLogout = findViewById(R.id.idTvLogout);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if (intent == null)
            return;

        // A missing extra defaults to 1, so a launch without the key opens in login mode; 2
        // selects logout.
        int nActivityRequestCode = intent.getIntExtra("LOG_ACTIVITY_LOGINOUT_REQ_CODE_KEY", 1);

        if (nActivityRequestCode == 1) {
            mBIsLogin = true;
            //登入
            getSupportActionBar().setTitle(R.string.login_out_msg_login_user_title);
            mIvHead.setImageResource(R.drawable.ic_not_login);
            mTvInfo.setText(R.string.login_out_msg_login_info);
            mTvLoginContent.setVisibility(View.VISIBLE);
            mTvLoginContent.setText(R.string.login_out_msg_login_message);
            mTvLogout.setVisibility(View.GONE);
            // Builds the pending intent and filters that doNFCOnResume passes to the adapter, so
            // it must run before onResume, which onCreate always precedes.
            enableNFC();
        }
        //登出
        else if (nActivityRequestCode == 2) {
            mBIsLogin = false;
            getSupportActionBar().setTitle(R.string.login_out_msg_logout_user_title);
            // Without a stored photo the default icon is shown instead of a rounded, bordered
            // image.
            Bitmap bitmap = PatrolDataUtil.getCurUserPhoto();
            if (bitmap != null) {
                RoundedBitmapDrawable roundedImageDrawable = UIUtility.createRoundedBitmapImageDrawableWithBorder(this, bitmap);
                mIvHead.setImageDrawable(roundedImageDrawable);
            } else {
                mIvHead.setImageResource(R.drawable.ic_login_default);
            }
            mTvInfo.setText(PatrolDataUtil.getCurUserCardInfo());
            mTvLoginContent.setVisibility(View.GONE);
            mTvLogout.setVisibility(View.VISIBLE);
            mTvLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index -1 clears the current user; no setResult is made here, so the caller
                    // receives the activity's default result code.
                    PatrolDataUtil.setCurUserIndex(-1);
                    PatrolDataUtil.saveData();

                    APIUtils.fireCheckRouteOnlineMode();

                    Toast.makeText(LoginOutActivity.this, R.string.login_out_msg_logout_user_success, Toast.LENGTH_LONG).show();
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ( mBIsLogin ) doNFCOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved in both modes whenever the screen leaves the foreground.
        PatrolDataUtil.saveData();

        if ( mBIsLogin ) doNFCOnPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            // Up navigation reports RESULT_CANCELED, which sets it apart from a successful card
            // login.
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
