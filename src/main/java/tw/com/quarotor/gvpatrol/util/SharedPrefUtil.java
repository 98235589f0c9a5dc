/*
 * Holds one app-wide SharedPreferences file, named by _NAME and opened in private mode, in a
 * static field. init must run before getSP or putStringSet, which writes synchronously with
 * commit.
 */
package tw.com.quarotor.gvpatrol.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.Set;

public class SharedPrefUtil {
  public static final String _NAME = "GVPatrol";

  private static SharedPreferences mSp = null;

  public static void init(Context context) {
    mSp = context.getSharedPreferences(_NAME, Context.MODE_PRIVATE);
  }

  public static SharedPreferences getSP() {
    return mSp;
  }

  public static void putStringSet(String strKey, @Nullable Set<String> value) {
    SharedPreferences.Editor editor = mSp.edit();
    editor.putStringSet(strKey, value);
    editor.commit();
  }

}
