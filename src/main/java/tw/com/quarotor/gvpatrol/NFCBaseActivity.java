/*
 * Provides NFC card reading for subclasses through foreground dispatch. enableNFC builds the
 * pending intent and filters, doNFCOnResume and doNFCOnPause start and stop dispatch, and
 * onNewIntent forwards tag, tech or NDEF discoveries to the abstract procNFCIntent. getData
 * converts a tag id into an 8-byte array. A 4-byte id is Wiegand 26 encoded into the last four
 * bytes, an 8-byte id is byte-reversed, and any other length yields eight zero bytes.
 */
package tw.com.quarotor.gvpatrol;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.quarotor.gvpatrol.util.UIUtility;

/**
 * NFC base activity
 * 負責 NFC 讀卡工作
 */
public abstract class NFCBaseActivity extends AppCompatActivity {
    private PendingIntent mNfcPendingIntent = null;
    private IntentFilter[] mNdefExchangeFilters = null;
    /**
     * One inner array means the four listed technologies are required together for a match by
     * technology.
     */
    private final String[][] TechList = new String[][] {
            new String[] {
                    MifareClassic.class.getName(),
                    NfcA.class.getName(),
                    Ndef.class.getName(),
                    MifareUltralight.class.getName()
            }
    };

    protected void startNfcSettingsActivity() {
        // ACTION_NFC_SETTINGS exists from Jelly Bean on; older devices get the general wireless
        // settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
    /**
     * wiegand 26 編碼: 取 data 前 3 byte (24 bit) 加上前後 12 bit 的檢查碼, 輸出 4 byte
     */
    protected byte[] wiegand26_Coding(byte[] data)
    {
        // parityEven starts at 1 and parityOdd at 0. After the bit count, parityEven is 1 when the
        // low 12 bits hold an even number of ones, and parityOdd is 1 when the high 12 bits hold
        // an odd number.
        long data_temp = 0;
        int parityEven = 1;
        int parityOdd = 0;
        //組合成 long, 將前 3 byte 放到 long 的低 24 bit
        data_temp |= (data[0] & 0xff);
        data_temp |= ((data[1] & 0xff) << 8);
        data_temp |= ((data[2] & 0xff) << 16);
        //低 12 bit 算 parityEven, 高 12 bit 算 parityOdd
        for (int i = 0; i < 24; i++) {
            long nCardNumber = data_temp % 2;
            data_temp /= 2;
            if (1 == nCardNumber) {
                if (i < 12)
                    parityEven = parityEven ^ 1;
                else
                    parityOdd = parityOdd ^ 1;
            }
        }
        long savevalue = 0;
        savevalue |= ((data[0] & 0xff));
        savevalue |= ((data[1] & 0xff) << 8);
        savevalue |= ((data[2] & 0xff) << 16);

        // The 24 data bits move to bits 1 to 24, leaving bit 0 for the low parity and bit 25 for
        // the high one. Example: data {0x01,0x00,0x00} has one set bit in the low half, so
        // parityEven ends at 0 and parityOdd at 0, giving 2 and the output {0,0,0,2}.
        data_temp = (savevalue << 1);
        if (0 != parityEven) data_temp = data_temp | (1 << 0);
        if (0 != parityOdd) data_temp = data_temp | (1 << 25);

        // The 26-bit result is split most significant byte first.
        long lBigMost = ( data_temp & 0xFF000000) >> 24;
        long lHMost = ( data_temp & 0x00FF0000) >> 16;
        long lLMost = ( data_temp & 0x0000FF00) >> 8;
        long lLeastMost = ( data_temp & 0x000000FF);

        return new byte[]{(byte)lBigMost, (byte)lHMost,
                (byte)lLMost, (byte)lLeastMost};


    }
    /**
     * 8 byte 卡號, 反轉 byte 順序. data 長度固定為 8
     */
    protected byte[] geo26_Coding(byte[] data)
    {
        // Requires at least 8 bytes and reverses their order, so data[7] becomes the first output
        // byte.
        return new byte[] {(byte)(data[7] & 0xff), (byte)(data[6] & 0xff),
                (byte)(data[5] & 0xff), (byte)(data[4] & 0xff),
                (byte)(data[3] & 0xff), (byte)(data[2] & 0xff),
                (byte)(data[1] & 0xff), (byte)(data[0] & 0xff)};

    }
    /**
     * format 化的 contentn 轉 Wiegand format
     */
    protected byte[] contentToWiegand(byte[] converted_content)
    {
        // Starts as eight zero bytes, which is exactly what a null id or an id of any length other
        // than 4 or 8 returns.
        byte[] ret = new byte[] {00, 00, 00, 00, 00, 00, 00, 00};
        if(converted_content!=null) {
            // 4 bytes
            if (converted_content.length == 4) {
                byte[] code = wiegand26_Coding(converted_content);
                //前四 byte 為 0
                ret[4] = code[0];
                ret[5] = code[1];
                ret[6] = code[2];
                ret[7] = code[3];
            }
            // 8 bytes
            else if (converted_content.length == 8) {
                byte[] code = geo26_Coding(converted_content);
                //整組填入
                for (int i = 0; i < ret.length; i++) {
                    ret[i] = code[i];
                }
            }
        }
        return ret;
    }

    protected byte[] getData(Tag tag) {
        // The tag's id bytes go through contentToWiegand, which always returns an 8-byte array.
        return contentToWiegand(tag.getId());
    }

    public void enableNFC()
    {
        // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag intent reach this running instance
        // through onNewIntent. This must be called before doNFCOnResume, which hands these fields
        // to enableForegroundDispatch.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        mNdefExchangeFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };

    }
    protected void doNFCOnResume() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A device without NFC cannot read cards here, so the activity shows a toast and finishes.
        if (nfcAdapter == null) {
            Toast.makeText(this, getString(R.string.device_not_sup_nfc),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // When NFC is switched off no dispatch is set up; the user is offered the NFC settings
        // page instead, and coming back runs onResume again, which retries.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mNdefExchangeFilters, TechList);
        } else {
            //NFC 未開啟, 詢問是否開啟設定頁
            UIUtility.doYesNoDialog( this, -1,
                    R.string.utility_turn_on_title,
                    R.string.utility_turn_on_nfc,
                    R.string.utility_btn_ok,
                    R.string.utility_btn_cancel,
                    new UIUtility.OnYesNoListener() {
                        @Override
                        public void onOK() {
                            startNfcSettingsActivity();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }
    protected void doNFCOnPause() {
        // stop NFC
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            return;
        }
        // Mirrors doNFCOnResume: dispatch is stopped only when an adapter exists and is enabled,
        // before the activity pauses.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    protected abstract void procNFCIntent(Intent intent);

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();

        // Only the three discovery actions reach procNFCIntent; other new intents are ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            procNFCIntent(intent);
        }
    }
}
