package tw.com.quarotor.gvpatrol.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

public class DisplayUtil {
    Context context;

    public DisplayUtil(Context context) {
        this.context = context;
    }

    /**
     * Sets the size, in sp, on every TextView under v, walking containers depth-first. ImageViews
     * and any other view that is not a ViewGroup are skipped.
     */
    public void setFontSize(View v, float iSize) {
        if (v instanceof TextView) {
            ((TextView) v).setTextSize(iSize);
        } else if (v instanceof EditText) {
            ((EditText) v).setTextSize(iSize);
        } else if (v instanceof Button) {
            ((Button)v).setTextSize(iSize);
        }else if(v instanceof ImageView) {
        }
        else if(v instanceof ViewGroup){
            int i, j;
            ViewGroup vg = (ViewGroup) v;
            j= vg.getChildCount();
            for(i=0; i<j; i++)
                setFontSize(vg.getChildAt(i), iSize);
        }
    } //end of function.
    /**
     * Same walk as setFontSize, setting the text color instead. Views that are neither text, image
     * nor container are skipped the same way.
     */
    public void setFontColor(View v, @ColorInt int iColor){
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(iColor);
        } else if (v instanceof EditText) {
            ((EditText) v).setTextColor(iColor);
        } else if (v instanceof Button) {
            ((Button)v).setTextColor(iColor);
        }else if(v instanceof ImageView) {
        }
        else if(v instanceof ViewGroup){
            int i, j;
            ViewGroup vg = (ViewGroup) v;
            j= vg.getChildCount();
            for(i=0; i<j; i++)
                setFontColor(vg.getChildAt(i), iColor);
        }
    } //end of function.
} //end of class.
