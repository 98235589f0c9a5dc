/*
 * Static string helpers: inserting separators into a compact date-time string, hex-encoding bytes
 * and formatting a millisecond timestamp in UTC.
 */
package tw.com.quarotor.gvpatrol.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StringUtil {
    Context context;

    public StringUtil(Context context) {
        this.context = context;
    }
    public StringUtil(){}
    // yyyyMMddHHmmss  -> yyyy/MM/dd HH:mm:ss
    static public String dateTimeFormat(String strSrcDate) {
        if ((strSrcDate == null) || strSrcDate.equals("")) {
            return strSrcDate;
        }

        StringBuffer sb = new StringBuffer(strSrcDate);
        try {
            // Each offset counts the separators already inserted: 7 follows "yyyy/MM", 10 follows
            // "yyyy/MM/dd" and 16 follows "HH:mm". A shorter input such as "yyyyMMdd" takes the
            // first three inserts, then index 13 runs past its 11 characters. That throws and
            // returns the input unchanged.
            sb.insert(4, "/");
            sb.insert(7, "/");
            sb.insert(10, " ");  //yyyy/MM/dd HH:mm:ss
            sb.insert(13, ":");
            sb.insert(16, ":");

        } catch (Exception e) {
            e.printStackTrace();
            return strSrcDate;
        }
        return sb.toString();
    }

    // 將 byte[] 轉為以 "0x" 開頭的十六進位字串
    static public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }
        char[] buffer = new char[2]; //每個byte 用2個char 表示
        for (int i = 0; i < src.length; i++) {
            //取高4位元與低4位元，各轉成一個16進制字
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            System.out.println(buffer);
            stringBuilder.append(buffer);
        }
        return stringBuilder.toString();
    }

    static public String getFormattedUTCTime(long timeStamp) {
        // A new formatter is made per call and forced to UTC, so the text does not depend on the
        // device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(timeStamp));
    }

}
