/*
 * Static UI helpers for the patrol app's activities. They open the login or logout screen
 * depending on login state and show bottom-sheet, info, progress and user-selection dialogs built
 * from layout resources. The progress dialog and the user-selection dialog are each kept in a
 * static field, so at most one of each is tracked. Show and dismiss calls for these two must come
 * in matching pairs. It also crops bitmaps into a round icon and turns strings and numbers into
 * display text.
 */
package tw.com.quarotor.gvpatrol.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import tw.com.quarotor.gvpatrol.LoginOutActivity;
import tw.com.quarotor.gvpatrol.R;

public class UIUtility {
    /**
     * Both branches open the same screen and differ only in the request code passed as an extra: 1
     * when no one is logged in (login), 2 otherwise (logout).
     */
    public static void procLoginOut(Activity activity) {
        Intent intent;
        if( PatrolDataUtil.isLogin() == false ) {
            intent = new Intent(activity, LoginOutActivity.class);
            //mActivity req code "0x00000001" from LoginOutAct.: login
            intent.putExtra("LOG_ACTIVITY_LOGINOUT_REQ_CODE_KEY", 0x00000001);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
        else{
            intent = new Intent(activity, LoginOutActivity.class);
            //mActivity req code "0x00000002" from LoginOutAct.: logout
            intent.putExtra("LOG_ACTIVITY_LOGINOUT_REQ_CODE_KEY", 0x00000002);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }
    public interface OnYesNoListener {
        void onOK();
        void onCancel();
    }

    /**
     * A negative icon id keeps the icon set in the layout. With a null listener, neither button
     * dismisses the sheet; it can only be closed the way a bottom sheet normally closes.
     */
    public static void doYesNoDialog(Context context,
                                     int iIconDrawRes, int iTitleTxtRes, int iMessageTxtRes,
                                     int iOKBtnTxtRes, int iCancelBtnTxtRes, OnYesNoListener listener) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View bottomSheetLayout = LayoutInflater.from(context)
                .inflate(R.layout.bottom_sheet, null);

        ImageView ivIcon = bottomSheetLayout.findViewById(R.id.idIvIcon);
        if (iIconDrawRes >= 0)
            ivIcon.setImageResource(iIconDrawRes);
        TextView tvTitle = bottomSheetLayout.findViewById(R.id.idTvTitle);
        tvTitle.setText(iTitleTxtRes);
        TextView tvMessage = bottomSheetLayout.findViewById(R.id.idTvMessage);
        tvMessage.setText(iMessageTxtRes);
        TextView tvOK = bottomSheetLayout.findViewById(R.id.idTvOK);
        tvOK.setText(iOKBtnTxtRes);
        TextView tvNo = bottomSheetLayout.findViewById(R.id.idTvNo);
        tvNo.setText(iCancelBtnTxtRes);

        RelativeLayout rlayOK = bottomSheetLayout.findViewById(R.id.idRlOK);
        rlayOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The sheet is dismissed before the callback, so a callback that opens another
                    // dialog does not stack it under this one.
                    bottomSheetDialog.dismiss();
                    listener.onOK();
                }
            }
        });
        RelativeLayout rlayNo = bottomSheetLayout.findViewById(R.id.idRlNo);
        rlayNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    bottomSheetDialog.dismiss();
                    listener.onCancel();
                }
            }
        });

        bottomSheetDialog.setContentView(bottomSheetLayout);
        bottomSheetDialog.show();
    }//end of function.

    /**
     * No buttons are added, so the dialog closes only through the default cancel behaviour of
     * AlertDialog, such as back or an outside touch.
     */
    public static void doInfoDialog(Context context,
                                     int iIconDrawRes, int iTitleTxtRes, String strMessage){

        View infoView = LayoutInflater.from(context).inflate(R.layout.info_dlg_layout, null);

        ImageView ivIcon = infoView.findViewById(R.id.idIvIcon);
        TextView tvTitle = infoView.findViewById(R.id.idTvTitle);
        TextView tvMessage = infoView.findViewById(R.id.idTvMessage);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(infoView);

        if( iIconDrawRes >= 0 )
            ivIcon.setImageResource(iIconDrawRes);
        tvTitle.setText(iTitleTxtRes);
        tvMessage.setText(strMessage);

        final AlertDialog dialog = builder.create();
        dialog.show();

    }//end of function.

    private static Point mPrgDlgSize = new Point();

    private static ProgressDialog mPDialog;
    private static boolean mBShow;
    /**
     * A show call while a dialog is already up is ignored, keeping the first message. A hide call
     * always resets the flag, even with no dialog.
     */
    public static void showProgressDlg(Context context, boolean bShow, int iResId)
    {
        if( bShow )
        {
            if( !mBShow )
            {
                //progress dlg.
                mPDialog = new ProgressDialog(context);
                // Not cancelable, so only a later showProgressDlg(..., false, ...) call removes
                // it.
                mPDialog.setCancelable(false);
                mPDialog.setMessage( context.getText(iResId) );
                mPDialog.show();
                mBShow = true;
            }
        }
        else
        {
            if( mPDialog != null )
            {
                mPDialog.dismiss();
                mPDialog = null;
            }
            mBShow = false;
        }
    }//end of function.

    public static interface SelUserDialogListener{
        public void onEnd();
        public void onLogout();
    }
    private static AlertDialog mSelUserDlg = null;
    public static boolean isSelUserDialogShowing(){
        return ((mSelUserDlg != null)?mSelUserDlg.isShowing():false);
    }
    /**
     * Not cancelable, so the only ways out are the confirm area or the logout icon. Both call the
     * listener without a null check, so callers must pass one. A second call replaces the tracked
     * dialog without dismissing the earlier one.
     */
    public static void doSelUserDialog(Context context,
                                       int iIconDrawRes, int iTitleTxtRes, int iMessageTxtRes,
                                       int iConfirmTxtRes, boolean bShowLogout,
                                       SelUserDialogListener listener) {

        //inflate reference view.
        View cusSelUserView = LayoutInflater.from(context).inflate(R.layout.seluser_dlg_layout, null);
        ImageView ivIcon = cusSelUserView.findViewById(R.id.idIvIcon);
        RelativeLayout rlayConfirm = cusSelUserView.findViewById(R.id.idRlayConfirm);
        ImageView ivLogout = cusSelUserView.findViewById(R.id.idIvLogout);
        TextView tvTitle = cusSelUserView.findViewById(R.id.idTvTitle);
        TextView tvMessage = cusSelUserView.findViewById(R.id.idTvMessage);
        TextView tvConfirm = cusSelUserView.findViewById(R.id.idTvConfirm);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(cusSelUserView).setCancelable(false);// avoid to return key

        if( iIconDrawRes >= 0 )
            ivIcon.setImageResource(iIconDrawRes);
        rlayConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSelUserDialog();
                listener.onEnd();
            }
        });
        if( bShowLogout )
            ivLogout.setVisibility(View.VISIBLE);
        else
            ivLogout.setVisibility(View.GONE);
        // The click handler is set even when the icon is GONE; a hidden view cannot be tapped.
        ivLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSelUserDialog();
                listener.onLogout();
            }
        });
        tvTitle.setText(iTitleTxtRes);
        tvMessage.setText(iMessageTxtRes);
        tvConfirm.setText(iConfirmTxtRes);

        mSelUserDlg = builder.create();
        mSelUserDlg.show();

    }//end of function.
    /**
     * Clearing the field makes isSelUserDialogShowing report false and lets a repeat call do
     * nothing.
     */
    public static void dismissSelUserDialog(){

        if( mSelUserDlg != null ){
            mSelUserDlg.dismiss();
            mSelUserDlg = null;
        }

    }//end of function.

    /**
     * Crops the largest centered square and scales it into a 200x200 bitmap. A corner radius of
     * half the side then makes it a circle. For example, a 400x300 input gives diameter 300 and
     * left 50, top 0, so source rect (50,0,350,300) is drawn into (0,0,200,200).
     */
    public static RoundedBitmapDrawable createRoundedBitmapImageDrawableWithBorder(Context context, Bitmap bitmap){
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        int diameter = Math.min(imgWidth, imgHeight);
        // 所要建立的圓角圖輪廓
        int radius = 100;
        int bitmapWidth = radius*2;
        int bitmapHeight = radius*2;
        Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // 從中間裁減取出一個正方形
        int left = (imgWidth-diameter)/2; //消去左邊寬(left = right)
        int top = (imgHeight-diameter)/2;  //消去上邊高(top = bottom)
        canvas.drawBitmap(bitmap, new Rect(left, top, left+diameter, diameter+top), new Rect(0, 0, bitmapWidth, bitmapHeight), null);
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), output);
        roundedBitmapDrawable.setCornerRadius(radius);
        roundedBitmapDrawable.setAntiAlias(true);
        return roundedBitmapDrawable;
    }

    /**
     * Returns one '*' per character, so only the length shows; null gives an empty string.
     */
    public static String getNumStar(String strPwd) {
        StringBuilder retSB = new StringBuilder();
        if (strPwd != null) {
            for (int i = 0; i < strPwd.length(); i++) {
                retSB.append('*');
            }
            return retSB.toString();
        } else {
            return "";
        }
    }

    /**
     * A null element becomes the text "null" through String.valueOf. A null or empty input gives
     * an empty array, never null.
     */
    public static String[]  convertToStringArr(Long[] LArr){
        if( LArr != null && LArr.length > 0) {
            String[] sArr = new String[LArr.length];
            for (int i = 0; i < LArr.length; i++)
                sArr[i] = String.valueOf(LArr[i]);
            return sArr;
        }
        else
            return new String[0];
    }


}//end of class.
