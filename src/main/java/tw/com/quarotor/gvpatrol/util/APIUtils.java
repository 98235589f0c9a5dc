/*
 * Acts as a static client for an HTTPS web service whose host and port come from shared
 * preferences. It logs in for a token, fetches patrol cards and per-card patrol data with blocking
 * Volley GETs, downloads card photos, and uploads patrol logs as multipart POSTs on a worker
 * thread. init must run before anything else, because it sets the context, request queue,
 * notification objects and listener set that the other methods use, and it starts a first login.
 * The token and the settings it was issued for are cached in static fields guarded by mLockToken;
 * callApiWithRetry logs in again when getToken returns empty or the server reports an expired
 * token. Upload progress goes to one notification, and the final result is posted through
 * mUIHandler to every registered listener.
 */
package tw.com.quarotor.gvpatrol.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.quarotor.gvpatrol.ApiException;
import tw.com.quarotor.gvpatrol.R;

public class APIUtils {

    /**
     * Every fireNotification call posts under this one id, so each update replaces the previous
     * upload notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 99634;

    /**
     * The three keys are written by fireMessageToUiThread and read back by mUIHandler, so both
     * sides must keep using these same constants.
     */
    private static final String MSG_INFO_KEY = "info";
    private static final String MSG_STATUS_KEY = "status";
    private static final String MSG_LOGS_KEY = "MSG_LOGS_KEY";

    /**
     * Set by startUploadLogs and cleared by mUIHandler only after the listeners have run, so it
     * also covers the time until the result is delivered.
     */
    private static boolean mBLogsUploading;
    private static NotificationManager mNotificationMgr;
    /**
     * One builder is reused for every notification, so a title or icon set by an earlier call
     * stays in place until a later call overwrites it.
     */
    private static NotificationCompat.Builder mNotifBuilder;
    /**
     * A HashSet, so registering the same listener twice keeps a single entry; it is null until
     * init creates it.
     */
    private static Set<UploadLogsListener> mUploadLogsLsnerSet;

    /**
     * Shared Volley queue used by doGet; it is null until init has run.
     */
    private static RequestQueue mRequestQueue;
    /**
     * getToken and doGetTokenAndSetGlobalVar both synchronize on this, so reading the token waits
     * while a login request is in flight.
     */
    private static final Object mLockToken = new Object();

    // 連線記錄，連線後紀錄IP與Port, 下次使用與同一IP與Port判斷是否不需要重連
    private static String mConnectToken = "";
    /**
     * Server settings the cached token was issued for; getToken compares them with the current
     * preferences to decide whether the token still applies.
     */
    private static String mConnectIP = "";
    private static String mConnectPort = "";
    private static String mConnectAccount = "";
    private static String mConnectPwd = "";

    /**
     * API version returned by the last successful login and sent with each uploaded log; it is
     * empty until a login succeeds.
     */
    private static String mVersion = "";
    /**
     * Context given to init, used for strings, drawables, notifications and broadcasts.
     */
    private static Context mContext = null;
    private static String[] VERIFY_HOST_NAME_ARRAY = {
    };

    public static final HostnameVerifier createInsecureHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                if (!TextUtils.isEmpty(hostname)) {
                    return !Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname);
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Travels through the message Bundle as its ordinal and is rebuilt with values(), so the
     * sender and mUIHandler must use this same enum.
     */
    public enum UploadLogsStatus{
        JSON_READ_FAIL, NO_FILE_FAIL, INTERNAL_FAIL, INTERNET_FAIL, SUCCESS
    }

    /**
     * Receives the full list that was passed to startUploadLogs, where each log's mBUploaded shows
     * whether it reached the server, together with the status and any collected error text (empty
     * on success or when there is no network).
     */
    public interface UploadLogsListener{
        void onFinish(ArrayList<PatrolDataUtil.Log> logList, UploadLogsStatus uploadLogStatus, String strExceptionMsg);
    }

    /**
     * Selects which server endpoint getURL builds; getASWebType picks it from the request action.
     */
    private enum ASWebType{
        ASW_TYPE_WEBSERVICE, ASW_TYPE_ASWEB, ASW_TYPE_WEB_GETIMG
    }

    /**
     * Created with no explicit Looper, so it binds to the looper of the thread that loads this
     * class, and listeners run on that thread.
     */
    private static Handler mUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle msgBundle = msg.getData();
            String info = msgBundle.getString(MSG_INFO_KEY);
            // Rebuilds the status from the ordinal stored by fireMessageToUiThread.
            UploadLogsStatus uploadLogsStatus = UploadLogsStatus.values()[msgBundle.getInt(MSG_STATUS_KEY)];
            ArrayList<PatrolDataUtil.Log> logList = (ArrayList<PatrolDataUtil.Log>)msgBundle.getSerializable(MSG_LOGS_KEY);
            for(UploadLogsListener lsner:mUploadLogsLsnerSet){
                lsner.onFinish(logList, uploadLogsStatus, info);
            }
            // Reset only after every listener has been told, so startUploadLogs keeps refusing new
            // uploads until this point.
            mBLogsUploading = false;
        }
    };

    /**
     * Must be called before any other method here, since the queue, notification manager, builder
     * and listener set are all created here.
     */
    public static void init(Context context){
        mContext = context;

        // initialize the request queue
        mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        mNotificationMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifBuilder = new NotificationCompat.Builder(mContext);
        mUploadLogsLsnerSet = new HashSet<>();

        HttpsURLConnection.setDefaultHostnameVerifier(createInsecureHostnameVerifier());
        try {
            SSLSocketFactory factory = getSocketFactory();
            if (factory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //取得token
        new Thread(()->{
            try {
                doGetTokenAndSetGlobalVar();
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Only static members are used; the private constructor stops instances from being created.
     */
    private APIUtils(){
        // can not instantiate this class
    }
    private static SSLSocketFactory getSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Create a trust manager that does not validate certificate chains
        X509TrustManager[] trustAllCerts = new X509TrustManager[]{
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[]{};
                    }

                    public void checkClientTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                    }
                }
        };

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustAllCerts, new SecureRandom());
        return ctx.getSocketFactory();
    }

    private static String getURL(ASWebType type){
        String strReqURL = "https://"+ SharedPrefUtil.getSP().getString("setting_server_ip", "")+":"+
                SharedPrefUtil.getSP().getString("setting_server_port", "")+"/ASWeb/WebService.srf?";
        switch(type){
            case ASW_TYPE_ASWEB:
                strReqURL = "https://"+ SharedPrefUtil.getSP().getString("setting_server_ip", "")+":"+
                        SharedPrefUtil.getSP().getString("setting_server_port", "")+"/ASWeb/bin/ASWebCommon.srf?";
                break;
            case ASW_TYPE_WEB_GETIMG:
                strReqURL = "https://"+ SharedPrefUtil.getSP().getString("setting_server_ip", "")+":"+
                        SharedPrefUtil.getSP().getString("setting_server_port", "")+"/ASWeb/bin/GetImage.srf?";
                break;
            case ASW_TYPE_WEBSERVICE:
                strReqURL = "https://"+ SharedPrefUtil.getSP().getString("setting_server_ip", "")+":"+
                        SharedPrefUtil.getSP().getString("setting_server_port", "")+"/ASWeb/WebService.srf?";
                break;
        }
        return strReqURL;
    }

    /**
     * Only PT_GET_PATROL_BY_CARD and REQ_GET_IMAGE leave the default. Actions such as LOGIN,
     * UPLOAD_PATROL_LOGS and GET_ALL_PATROL_CARDS map to WebService.srf, and a null action throws
     * NullPointerException.
     */
    private static ASWebType getASWebType(String requestAction){
        return requestAction.equals("PT_GET_PATROL_BY_CARD")? ASWebType.ASW_TYPE_ASWEB:
                requestAction.equals("REQ_GET_IMAGE")?ASWebType.ASW_TYPE_WEB_GETIMG:
                        ASWebType.ASW_TYPE_WEBSERVICE;

    }

    /**
     * @throws ApiException.VolleyErrorException
     */
    @Nullable
    private static String doGet(String strReqBaseURL, List<NameValuePair> params)
            throws ApiException.VolleyErrorException {
        // Without a network connection this returns the literal text EXCEPTION without contacting
        // the server; throwIfNotSuccess then raises InvalidResponseException for it because it is
        // not JSON.
        if (!GlobalInfoUtil.haveInternet()) {
            return "EXCEPTION";
        }

        // Appends the URL-encoded params; for example, action=LOGIN and username "a b" produce
        // "…WebService.srf?action=LOGIN&username=a+b".
        String strReqURL = strReqBaseURL + URLEncodedUtils.format(params, "utf-8");

        RequestFuture<String> syncReq = RequestFuture.newFuture();
        // The future serves as both the success and the error listener, so get() either returns
        // the body or throws an ExecutionException that wraps the VolleyError. Because Volley
        // delivers replies on the main thread, this blocking wait has to run on another thread.
        StringRequest stringRequest = new StringRequest(strReqURL, syncReq, syncReq);
        // Add the request to the RequestQueue.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Each attempt may take up to 30 s, and retry rethrows the error, so Volley gives
                // up after the first failure.
                return 30000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 30000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        mRequestQueue.add(stringRequest);
        String result = "";
        try {
            result = syncReq.get();
        } catch (InterruptedException e) {

        } catch (ExecutionException e) {
            // Passes the underlying VolleyError to callers, not the ExecutionException wrapper.
            throw new ApiException.VolleyErrorException(((VolleyError) e.getCause()));
        }
        return result;
    }

    /**
     * Joins the lines with no separators between them, which leaves JSON bodies intact, and closes
     * the stream even when reading fails.
     */
    private static String readFullyToString(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuffer buffer = new StringBuffer();
        String inputLine;

        try {
            while ((inputLine = reader.readLine()) != null) {
                buffer.append(inputLine);
            }
        } finally {
            reader.close();
        }

        return buffer.toString();
    }

    /**
     * Checks if the response says that the API call is successful.
     * @param response The response string
     * @throws ApiException.InvalidResponseException if the response does not contain valid JSON
     * @throws ApiException.NotSuccessException if the response says "not successful"
     */
    private static void throwIfNotSuccess(String response)
            throws ApiException.InvalidResponseException, ApiException.NotSuccessException {
        // Accepts "success" as either a boolean or an integer, and only true or 1 passes. For
        // example, {"success":0,"errcode":5,"errmsg":"x"} throws NotSuccessException(5, "x").
        // Non-JSON input or a missing "success", "errcode" or "errmsg" key becomes
        // InvalidResponseException.
        try {
            final JSONObject json = new JSONObject(response);
            final Object v = json.get("success");
            if (v instanceof Boolean) {
                if (!((Boolean) v)) {
                    throw new ApiException.NotSuccessException(json.getInt("errcode"), json.getString("errmsg"));
                }
            } else {
                final int value = (Integer) v;
                if (value != 1) {
                    throw new ApiException.NotSuccessException(json.getInt("errcode"), json.getString("errmsg"));
                }
            }
        } catch (JSONException e) {
            throw new ApiException.InvalidResponseException(response);
        }
    }

    /**
     * Returns the cached token only while the server IP, port, account and password in preferences
     * still match the ones used at login. Otherwise it clears the whole cache and returns "",
     * which callApiWithRetry treats as a signal to log in first.
     */
    private static String getToken() {
        synchronized (mLockToken) {
            String serverIp = SharedPrefUtil.getSP().getString("setting_server_ip", "");
            String serverPort = SharedPrefUtil.getSP().getString("setting_server_port", "");
            String adminAccount = SharedPrefUtil.getSP().getString("setting_admin_account", "");
            String adminPwd = SharedPrefUtil.getSP().getString("setting_admin_passwd", "");
            if (!serverIp.contentEquals(mConnectIP)
                    || !serverPort.contentEquals(mConnectPort)
                    || !adminAccount.contentEquals(mConnectAccount)
                    || !adminPwd.contentEquals(mConnectPwd)){
                mConnectToken = "";
                mConnectIP = "";
                mConnectPort = "";
                mConnectAccount = "";
                mConnectPwd = "";
            }
            return mConnectToken;
        }
    }

    /**
     * Adds the parameters every API call sends. The module is "Patrol" only for
     * PT_GET_PATROL_BY_CARD, the same action getASWebType routes to ASWebCommon.srf.
     */
    private static List<NameValuePair> getBasicNameValues(String requestAction) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", getToken()));
        params.add(new BasicNameValuePair("action", requestAction));
        if(requestAction.compareTo("PT_GET_PATROL_BY_CARD")==0){
            params.add(new BasicNameValuePair("module", "Patrol"));
        }else{
            params.add(new BasicNameValuePair("module", "monitor"));
        }
        return params;
    }

    public static void regUploadListener(UploadLogsListener uploadListener){
        mUploadLogsLsnerSet.add(uploadListener);
    }

    public static void unregUploadListener(UploadLogsListener uploadListener){
        mUploadLogsLsnerSet.remove(uploadListener);
    }

    /**
     * Posts one log as a multipart/form-data body: the text fields first, then up to two photos.
     * Progress is reported from progressStartPoint to progressEndPoint. I/O failures are mapped to
     * statuses, and their message is appended to errorMsg. Server rejections and unreadable
     * replies are thrown as ApiException, so callApiWithRetry can log in again on an expired
     * token.
     */
    private static UploadLogsStatus apiUploadLog(PatrolDataUtil.Log log, double progressStartPoint, double progressEndPoint, StringBuilder errorMsg) throws ApiException {
        // Cleared first, so any failure path leaves the log marked as not uploaded.
        log.mBUploaded = false;
        List<NameValuePair> params = getBasicNameValues("UPLOAD_PATROL_LOGS");
        params.add(new BasicNameValuePair("client_guid", ""));
        params.add(new BasicNameValuePair("code_value", String.valueOf(log.mCodeValue)));
        params.add(new BasicNameValuePair("c_int_no", log.mCardIUniNo));
        params.add(new BasicNameValuePair("c_type", String.valueOf(log.mCardType)));
        params.add(new BasicNameValuePair("ch_id", String.valueOf(log.mCardholderID)));
        params.add(new BasicNameValuePair("ctrl_id", String.valueOf(log.mPatrolPoint.mControllerID)));
        params.add(new BasicNameValuePair("dr_id", String.valueOf(log.mPatrolPoint.mDoorID)));
        params.add(new BasicNameValuePair("pl_dir", "1"));
        String strFormattedUTCTime = StringUtil.getFormattedUTCTime(log.mPatrolTimeUTC);
        params.add(new BasicNameValuePair("pl_time", strFormattedUTCTime));
        params.add(new BasicNameValuePair("version", mVersion));
        try {
            // Stores the note's UTF-8 bytes as one char per byte, so that
            // DataOutputStream.writeBytes, which writes only the low byte of each char, sends the
            // original UTF-8 bytes.
            params.add(new BasicNameValuePair("pl_notes", new String(String.valueOf(log.mPatrolNote).getBytes("UTF-8"), "ISO-8859-1")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<File> photoList = new ArrayList<>();
        File pl_photo1 = new File(log.mPhotoPath1);
        File pl_photo2 = new File(log.mPhotoPath2);
        // A photo is attached only if its path names an existing regular file, so a log carries
        // zero, one or two pl_snapshot parts.
        if(pl_photo1.isFile() && pl_photo1.exists()){
            photoList.add(pl_photo1);
        }
        if(pl_photo2.isFile() && pl_photo2.exists()){
            photoList.add(pl_photo2);
        }
        // The width of this log's slice of the overall 0–100 notification progress.
        double percentRatio = progressEndPoint-progressStartPoint;
        HttpsURLConnection con = null;
        try {
            URL uploadURL = new URL(getURL(getASWebType("UPLOAD_PATROL_LOGS")));
            con = (HttpsURLConnection) uploadURL.openConnection();
            con.setRequestMethod("POST");
            con.setReadTimeout(10*1000);
            con.setConnectTimeout(10*1000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cache-Control", "no-cache");
            // The boundary declared here is written below with two extra leading dashes before
            // each part and two trailing dashes after the last, following the multipart format.
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");
            con.connect();
            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            StringBuilder sb = new StringBuilder();
            // Each text field becomes its own part: a delimiter, a Content-Disposition line naming
            // the field, a blank line, then the value.
            for(NameValuePair param:params) {
                sb.append("------WebKitFormBoundary7MA4YWxkTrZu0gW\r\n");
                sb.append("Content-Disposition: form-data; name=\""+param.getName()+"\"");
                sb.append("\r\n");
                sb.append("\r\n");
                sb.append(param.getValue());
                sb.append("\r\n");
            }

            dos.writeBytes(sb.toString());
            long allFileSize = 0;
            long sendFileSize = 0;
            int count = 1;
            for(File photo:photoList){
                // Total photo bytes, used as the denominator of the progress; with no photos the
                // sending loop never runs, so no division by zero occurs.
                allFileSize+=photo.length();
            }
            for(File photo:photoList){
                dos.writeBytes("------WebKitFormBoundary7MA4YWxkTrZu0gW\r\n");
                // Parts are named pl_snapshot_1 and pl_snapshot_2 in the order the photos were
                // added.
                String strPlSnapshot = String.format("Content-Disposition: form-data; name=\"pl_snapshot_%d\"; filename=\"%s\"", count, photo.getName());
                dos.writeBytes(strPlSnapshot+"\r\n");
                dos.writeBytes("Content-Type: image/png\r\n\r\n");
                FileInputStream fis = new FileInputStream(photo);

                // Reads chunks of at most 1024 bytes, sized by available(). For a local file that
                // is the number of bytes left, so at the end the size drops to 0, read returns 0
                // and the loop stops.
                int bufferSize = Math.min(fis.available(), 1024);
                byte[] buffer = new byte[bufferSize];
                int read = fis.read(buffer, 0, bufferSize);
                while (read > 0) {
                    dos.write(buffer, 0, read);
                    sendFileSize+=read;
                    // Progress is updated after every chunk. For example, with start 50, end 100
                    // and 2000 total bytes, after 1024 bytes it is (int)(50 + 1024*50/2000) = 75.
                    fireNotification("", mContext.getString(R.string.notification_bar_upload_file_now),
                            null, -1, (int)(progressStartPoint+(sendFileSize*percentRatio/allFileSize)));
                    bufferSize = Math.min(fis.available(), 1024);
                    read = fis.read(buffer, 0, bufferSize);
                }
                fis.close();
                // The CRLF ends the file data before the next delimiter.
                dos.writeBytes("\r\n");
                count++;
            }
            // The closing delimiter, with trailing dashes, marks the end of the body.
            dos.writeBytes("------WebKitFormBoundary7MA4YWxkTrZu0gW--\r\n");
            dos.flush();
            dos.close();
            // Reading the input stream completes the request. With HttpURLConnection, a 404 reply
            // surfaces here as FileNotFoundException and so also ends in NO_FILE_FAIL.
            String response = readFullyToString(con.getInputStream());
            con.disconnect();
            throwIfNotSuccess(response);
            log.mBUploaded = true;

            return UploadLogsStatus.SUCCESS;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorMsg.append(e.getMessage());
            return UploadLogsStatus.NO_FILE_FAIL;
        } catch (ProtocolException e) {
            e.printStackTrace();
            errorMsg.append(e.getMessage());
            return UploadLogsStatus.INTERNAL_FAIL;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errorMsg.append(e.getMessage());
            return UploadLogsStatus.INTERNAL_FAIL;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            errorMsg.append(e.getMessage());
            return UploadLogsStatus.INTERNAL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            errorMsg.append(e.getMessage());
            return UploadLogsStatus.INTERNAL_FAIL;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Runs on the thread started by startUploadLogs and uploads the logs in order, stopping at the
     * first failure. Each log gets an equal slice of the progress; for example, 4 logs give the
     * slices 0–25, 25–50, 50–75 and 75–100. With an empty list the step is infinite, the loop
     * never runs and SUCCESS is reported.
     */
    private static void doUploadLogs(ArrayList<PatrolDataUtil.Log> logList){
        //判斷有無網路,無網路先直接回傳
        if(!GlobalInfoUtil.haveInternet()){
            fireNotification("", mContext.getString(R.string.notification_bar_upload_file_fail),
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_upload_log_fail_notification_large),
                    R.drawable.ic_upload_log_fail_notification_small, -1);
            fireMessageToUiThread(logList, UploadLogsStatus.INTERNET_FAIL, "");
            return;
        }

        UploadLogsStatus uploadStatus = UploadLogsStatus.SUCCESS;
        double progressNow = 0;
        double progressStep = 100.0/logList.size();
        StringBuilder errorMsgBuilder = new StringBuilder();
        for(PatrolDataUtil.Log log:logList){
            double progressStartPoint = progressNow;
            // Math.min keeps rounding in the accumulated steps from pushing the last end point
            // past 100.
            progressNow = Math.min(progressNow + progressStep, 100);
            double progressEndPoint = progressNow;
            try {
                // callApiWithRetry logs in first when no valid token is cached and retries once on
                // an expired token. The same error builder is shared by every log.
                uploadStatus = callApiWithRetry(() ->apiUploadLog(log, progressStartPoint, progressEndPoint, errorMsgBuilder));
            } catch (ApiException e) {
                // A login failure, a server rejection or an unreadable reply all become
                // INTERNAL_FAIL, and no text is added to the error message for them.
                uploadStatus = UploadLogsStatus.INTERNAL_FAIL;
            }
            if(uploadStatus != UploadLogsStatus.SUCCESS){
                fireNotification("", mContext.getString(R.string.notification_bar_upload_file_fail),
                        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_upload_log_fail_notification_large),
                        R.drawable.ic_upload_log_fail_notification_small, -1);
                // Logs after the failing one are not attempted; the listeners get the whole list
                // and can tell which logs went through from mBUploaded.
                fireMessageToUiThread(logList, uploadStatus, errorMsgBuilder.toString());
                return;
            }
        }
        fireNotification("", mContext.getString(R.string.notification_bar_upload_file_complete),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_upload_log_done_notification_large),
                R.drawable.ic_upload_log_done_notification_small, -1);
        fireMessageToUiThread(logList, uploadStatus,"");
    }

    /**
     * Packs the result into a Bundle for mUIHandler. The list goes in as a Serializable, so its
     * elements must be serializable too.
     */
    private static void fireMessageToUiThread(ArrayList<PatrolDataUtil.Log> logList, UploadLogsStatus uploadStatus, String errorMsg){
        Bundle msgBundle = new Bundle();
        msgBundle.putString(MSG_INFO_KEY, errorMsg);
        msgBundle.putInt(MSG_STATUS_KEY, uploadStatus.ordinal());
        msgBundle.putSerializable(MSG_LOGS_KEY, logList);

        Message msg = mUIHandler.obtainMessage();
        msg.setData(msgBundle);
        mUIHandler.sendMessage(msg);
    }

    /**
     * An empty string, a null icon or a negative smallIcon leaves the builder's previous value
     * unchanged. A progress of 0 or more shows a bar out of 100, -1 removes the bar, and other
     * negative values, such as the -2 passed by startUploadLogs, leave the bar as it was.
     */
    private static void fireNotification(String title, String content, Bitmap largeIcon, int smallIcon, int progress){
        if(!title.isEmpty()){
            mNotifBuilder.setContentTitle(title);
        }
        if(!content.isEmpty()){
            mNotifBuilder.setContentText(content);
        }
        if(largeIcon!=null){
            mNotifBuilder.setLargeIcon(largeIcon);
        }
        if(smallIcon>=0){
            mNotifBuilder.setSmallIcon(smallIcon);
        }
        if(progress>=0){
            mNotifBuilder.setProgress(100, progress, false);
        }else if(progress==-1){
            mNotifBuilder.setProgress(0, 0, false);
        }
        mNotificationMgr.notify(NOTIFICATION_ID, mNotifBuilder.build());
    }

    public static boolean isUploadingLogs(){
        return mBLogsUploading;
    }

    /**
     * Returns false without doing anything while an upload is still running or its result has not
     * yet been delivered. Otherwise it shows the ready notification, starts the upload on a new
     * thread and returns true.
     */
    public static boolean startUploadLogs(ArrayList<PatrolDataUtil.Log> logList){
        if(mBLogsUploading){
            return false;
        }
        fireNotification(mContext.getString(R.string.app_name), mContext.getString(R.string.notification_bar_ready_to_upload),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_upload_log_notification_large),
                R.drawable.ic_upload_log_notification_small, -2);
        new Thread(() -> APIUtils.doUploadLogs(logList)).start();

        mBLogsUploading = true;
        return true;
    }

    //一些常用的action寫在外面staitc吧, 
    public static void fireCheckRouteOnlineMode(){
       // Sends an app-wide broadcast with this action through the context given to init.
       mContext.sendBroadcast(new Intent("ONLINEMODE_CHECK_ACT"));
    }

    /**
     * Logs in with the admin credentials from preferences and caches the token, the settings it
     * belongs to and the API version. The lock is held for the whole blocking request, so
     * concurrent getToken calls wait for it. On any failure it throws before touching the cache,
     * leaving the earlier values in place.
     */
    public static void doGetTokenAndSetGlobalVar() throws ApiException {
        synchronized (mLockToken) {
            String strReqURL = getURL(ASWebType.ASW_TYPE_WEBSERVICE);
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("action", "LOGIN"));
            String adminAccount = SharedPrefUtil.getSP().getString("setting_admin_account", "");
            String adminPwd = SharedPrefUtil.getSP().getString("setting_admin_passwd", "");
            params.add(new BasicNameValuePair("username", adminAccount));
            params.add(new BasicNameValuePair("password", adminPwd));
            String response = doGet(strReqURL, params);
            throwIfNotSuccess(response);
            final String token;
            final String apiVersion;
            try {
                final JSONObject json = new JSONObject(response);
                // A reply without "token" or "version" is treated as invalid, so the cache is
                // never half-updated.
                token = json.getString("token");
                apiVersion = json.getString("version");
            } catch (JSONException e) {
                throw new ApiException.InvalidResponseException(response);
            }
            mConnectToken = token;
            mConnectIP = SharedPrefUtil.getSP().getString("setting_server_ip", "");
            mConnectPort = SharedPrefUtil.getSP().getString("setting_server_port", "");
            mConnectAccount = adminAccount;
            mConnectPwd = adminPwd;
            mVersion = apiVersion;
        }
    }

    /**
     * 取得所有巡更卡
     * @throws ApiException
     */
    public static String doGetAllCards() throws ApiException {
        // Returns the server's JSON text after transcodeResponse, once throwIfNotSuccess has
        // accepted it.
        return callApiWithRetry(APIUtils::apiGetAllCards);
    }

    /**
     * 根據個人巡更卡取得所有腳位與地點資訊
     * @throws ApiException
     */
    public static String doGetPatrolByCard(PatrolDataUtil.Card card) throws ApiException {
        // Returns the card's patrol JSON text, going through the same login and retry handling as
        // doGetAllCards.
        return callApiWithRetry(() -> apiGetPatrolByCard(card));
    }

    /**
     * Logs in before the call only when getToken finds no usable cached token.
     */
    private static <R> R callApiWithRetry(Callable<R> callable) throws ApiException {
        return callApiWithRetry(
                callable,
                getToken().isEmpty(),
                true
        );
    }

    /**
     * The retry passes allowRetry false, so the callable runs at most twice and an expired token
     * on the second attempt is thrown. Unchecked and other non-ApiException exceptions from the
     * callable come out wrapped in RuntimeException.
     */
    private static <R> R callApiWithRetry(Callable<R> callable,
                                          boolean needToken,
                                          boolean allowRetry) throws ApiException {
        if (needToken) {
            doGetTokenAndSetGlobalVar();
        }

        try {
            return callable.call();
        } catch (ApiException.NotSuccessException e) {
            if (e.code == ApiException.NotSuccessException.TOKEN_EXPIRED && allowRetry) {
                return callApiWithRetry(callable, true, false);
            } else {
                throw e;
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // TODO: Handle unchecked exceptions
            throw new RuntimeException(e);
        }
    }

    /**
     * Transcodes response from ISO-8859-1 to UTF-8
     */
    private static String transcodeResponse(@Nullable String response)
            throws ApiException.ResponseDecodeException {
        // Volley's StringRequest decodes bodies as ISO-8859-1 when the reply names no charset, so
        // turning the text back into those bytes and decoding them as UTF-8 restores the
        // characters. For example, the bytes C3 A9 arrive as two chars and become "é".
        if (response == null) {
            throw new ApiException.ResponseDecodeException(null);
        }

        try {
            return new String(response.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ApiException.ResponseDecodeException(response);
        }
    }

    /**
     * 根據個人巡更卡取得所有腳位與地點資訊
     * @throws ApiException
     */
    private static String apiGetPatrolByCard(PatrolDataUtil.Card card) throws ApiException {
        // Sends the card's number and code value to ASWebCommon.srf with module Patrol, then
        // transcodes and checks the reply.
        String strReqURL = getURL(getASWebType("PT_GET_PATROL_BY_CARD"));
        List<NameValuePair> params = getBasicNameValues("PT_GET_PATROL_BY_CARD");
        params.add(new BasicNameValuePair("c_int_no", String.valueOf(card.mCardIUniNo)));
        params.add(new BasicNameValuePair("code_value", String.valueOf(card.mCodeValue)));
        String response = doGet(strReqURL, params);
        response = transcodeResponse(response);
        throwIfNotSuccess(response);
        return response;
    }

    /**
     * Requests every patrol card from WebService.srf with module monitor, then transcodes and
     * checks the reply.
     */
    private static String apiGetAllCards() throws ApiException {
        List<NameValuePair> params = getBasicNameValues("GET_ALL_PATROL_CARDS");
        String response = doGet(getURL(getASWebType("GET_ALL_PATROL_CARDS")), params);
        response = transcodeResponse(response);
        throwIfNotSuccess(response);
        return response;
    }

    /**
     * Downloads a card's photo on the calling thread and writes it into the card's output stream.
     * It returns early when the card has no photo name or no output stream. The full request URL,
     * token included, is set as the card's cache key before the download starts.
     */
    public static void doGetImageToCard(PatrolDataUtil.Card card){
        String strPicURL = card.getPhotoName();
        if(strPicURL.isEmpty()){
            return;
        }
        String strReqURL = getURL(ASWebType.ASW_TYPE_WEB_GETIMG);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("From", "Photo"));
        params.add(new BasicNameValuePair("Filename", strPicURL));
        params.add(new BasicNameValuePair("token", getToken()));
        String strURL = strReqURL + URLEncodedUtils.format(params, "utf-8");
        card.setPhotoURLAsKey(strURL);
        OutputStream output = card.getOutputStream();
        if(output==null){
            return;
        }

        HttpsURLConnection con = null;
        BufferedInputStream input = null;
        BufferedOutputStream bos = null;

        try {
            URL uriURL = new URL(strURL);
            con = (HttpsURLConnection) uriURL.openConnection();
            input = new BufferedInputStream(con.getInputStream());
            bos = new BufferedOutputStream(output);

            int inByte;
            // Copies one byte at a time; the buffered streams on both sides limit how often the
            // underlying streams are accessed.
            while((inByte = input.read()) != -1) {
                bos.write(inByte);
            }


            card.commitToCache();
        } catch (Exception e) {
            // Any failure, including opening the connection, aborts the cache entry rather than
            // committing a partial image.
            card.abortToCache();
            e.printStackTrace();
        } finally{

            if (con!=null){
                con.disconnect();
            }
            // Closing bos also flushes any bytes still buffered into the card's output stream.
            try {
                if (bos!=null){
                    bos.close();
                }
                if (input!=null){
                    input.close();
                }

            } catch (IOException ignored) {
            }

        }
    }

}
