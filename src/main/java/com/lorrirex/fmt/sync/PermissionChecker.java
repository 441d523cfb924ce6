/*
 * Decides whether this device may run, using a JSON record cached in a file on external storage
 * and, when asked, a blocking HTTP check against a remote server. The constructor loads the file
 * into the setting field. isAllowToRun judges that field, and acquirePermission replaces it from
 * the server's answer and rewrites the file. The util Setting.IS_VERSION_5 flag selects one of two
 * modes. In one mode only device identifiers matter and any loaded record allows running. In the
 * other, the record also needs a product key, device id, end date and a SHA-1 check value built
 * from the other fields. Helper methods gather the serial number and MAC addresses that callers
 * pass in.
 */
package com.lorrirex.fmt.sync;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.FileIO;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionChecker {
    /**
     * Read once by the constructor and overwritten by saveVerified; the same seven JSON keys are
     * used in both directions.
     */
    private final File permissionFile = new File(Environment.getExternalStorageDirectory(), ".FMT-API-KEY");
    /**
     * Null when no file exists or its content is not valid JSON; reassigned inside the
     * acquirePermission callbacks.
     */
    private Setting setting;

    public Setting getSetting() {
        return setting;
    }

    /**
     * Until a record exists on disk or acquirePermission succeeds, setting is null and
     * isAllowToRun returns false.
     */
    public PermissionChecker(Context activity) {
        if (permissionFile.isFile()) {
            setting = getSavedSetting(activity);
        } else {
            setting = null;
        }
    }

    /**
     * Any missing key becomes "", and a JSONException leaves the result null. In version-5 mode
     * the MAC value is read live from the device rather than from the file, and the last four
     * fields are "".
     */
    private Setting getSavedSetting(Context activity) {
        Setting setting = null;
        JSONObject data;
        String input;
        input = FileIO.read(permissionFile.getAbsolutePath());
        try {
            data = new JSONObject(input);
            if(com.lorrirex.fmt.util.Setting.IS_VERSION_5) {
                setting = new Setting(
                        data.has("ANDROID_ID") ? data.getString("ANDROID_ID") : "",
                        data.has("SERIAL_NO") ? data.getString("SERIAL_NO") : "",
                        getAllMacAddresses(activity),
                        "",
                        "",
                        "",
                        ""
                );
            }else{
                setting = new Setting(
                        data.has("ANDROID_ID") ? data.getString("ANDROID_ID") : "",
                        data.has("SERIAL_NO") ? data.getString("SERIAL_NO") : "",
                        data.has("MAC_ADDRESS") ? data.getString("MAC_ADDRESS") : "",
                        data.has("PRODUCT_KEY") ? data.getString("PRODUCT_KEY") : "",
                        data.has("DEVICE_ID") ? data.getString("DEVICE_ID") : "",
                        data.has("END_DATE") ? data.getString("END_DATE") : "",
                        data.has("REMOTE_KEY") ? data.getString("REMOTE_KEY") : ""
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return setting;
    }

    /**
     * In version-5 mode a loaded record is enough. Otherwise every stored field except ANDROID_ID
     * must be non-empty, the end date must not be before today, and REMOTE_KEY must equal the
     * recomputed hash.
     */
    public boolean isAllowToRun() {
        if(com.lorrirex.fmt.util.Setting.IS_VERSION_5){
            if(setting==null){
                return false;
            }else{
                return true;
            }
        }else {
            if (setting == null) {
                return false;
            } else if (setting.DEVICE_ID.equals("") ||
                    setting.SERIAL_NO.equals("") ||
                    setting.MAC_ADDRESS.equals("") ||
                    setting.PRODUCT_KEY.equals("") ||
                    setting.DEVICE_ID.equals("") ||
                    setting.END_DATE.equals("") ||
                    setting.REMOTE_KEY.equals("")) {
                return false;
            } else {
                // The concatenation order here (product key, MAC, android id, device id, end date)
                // must match the order acquirePermission uses when it builds REMOTE_KEY, or every
                // saved record fails the check.
                String validate = makeSHA1Hash(setting.PRODUCT_KEY + setting.MAC_ADDRESS + setting.ANDROID_ID + setting.DEVICE_ID + setting.END_DATE);

                if(!setting.END_DATE.equals("")) {
                    long endDate = 0, today;
                    try {
                        // The pattern has no zone, so the date is read in the device's default
                        // time zone. If parsing fails, endDate stays 0, which is below today, so
                        // the device is refused.
                        endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(setting.END_DATE).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    today = DateUtil.getTodayStartMilis();
                    // The end date is compared with the start of today, so an end time at 08:00
                    // today still passes for the rest of the day, while any time yesterday fails.
                    if (endDate < today) {
                        return false;
                    }
                }
                if (!validate.equals(setting.REMOTE_KEY)) {
                    Log.w("PermissionChecker", "Remote Key is invalid");
                    return false;
                }
            }
            return true;
        }
    }


    /**
     * Pairs the final status with whatever setting the checker holds when the request finishes;
     * that may be the old record when the server did not confirm.
     */
    public class RemoteValidationResult {
        public final RemoteValidationStatus result;
        public final Setting setting;

        public RemoteValidationResult(RemoteValidationStatus result, Setting setting) {
            this.result = result;
            this.setting = setting;
        }
    }

    /**
     * Written from the response callbacks. Because SyncHttpClient handles the response before get
     * returns, this field holds the outcome when acquirePermission builds its result.
     */
    private RemoteValidationStatus validationStatus;

    /**
     * Performs a blocking network request on the calling thread. On VALID, and in reseller mode
     * also on EXPIRED, it replaces setting and saves it to the permission file. Any other outcome
     * leaves both unchanged.
     */
    public RemoteValidationResult acquirePermission(final String androidId, final String serialNumber, final String macAddress) {
        if(com.lorrirex.fmt.util.Setting.IS_VERSION_5){

            // Stays SERVER_FAILURE if the reply has no "status" key, because the resulting
            // JSONException sets nothing.
            validationStatus = RemoteValidationStatus.SERVER_FAILURE;

            SyncHttpClient client = new SyncHttpClient();
            final String get = String.format("%s%sserial_no.php?android_id=%s&serial_id=%s&mac_address=%s", com.lorrirex.fmt.util.Setting.HOST, com.lorrirex.fmt.util.Setting.API_PATH, androidId, serialNumber, macAddress);
            Log.d("Permission", "GET  " + get);
            client.get(get, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, JSONObject jsonObject) {
                    super.onSuccess(i, headers, jsonObject);

                    Log.d("Permission", "Verify " + jsonObject.toString());
                    try {
                        // Only status "1" is accepted. The saved record then carries just the
                        // three identifiers, which is all that version-5 checks need.
                        if (jsonObject.getString("status").equals("1")) {

                            validationStatus = RemoteValidationStatus.VALID;

                            setting = new Setting(androidId, serialNumber, macAddress, "", "", "", "");
                            saveVerified(setting);

                        } else {
                            validationStatus = RemoteValidationStatus.INVALID;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    throwable.printStackTrace();
                    // Status code 0 means no HTTP response arrived at all, so the failure is
                    // reported as a network problem rather than a server problem.
                    if (statusCode == 0) {
                        validationStatus = RemoteValidationStatus.NETWORK_FAILURE;
                    } else {
                        validationStatus = RemoteValidationStatus.SERVER_FAILURE;
                    }

                }
            });


            return new RemoteValidationResult(validationStatus, setting);

        }else {
            validationStatus = null;

            SyncHttpClient client = new SyncHttpClient();
            // Reseller mode sends a device check with parameters instead of embedding identifiers
            // in the path.
            final String get = String.format("%s%sdevices/check", com.lorrirex.fmt.util.Setting.HOST, com.lorrirex.fmt.util.Setting.API_RESELLER_PATH);
            RequestParams data = new RequestParams();
            // When a cached record has a product key, the product key and device id are sent with
            // the MAC; otherwise only the MAC is sent.
            if (setting != null && setting.PRODUCT_KEY != null) {
                data.put("mac_address", macAddress);
                data.put("product_key", setting.PRODUCT_KEY);
                data.put("device_id", setting.DEVICE_ID);
            } else {
                data.put("mac_address", macAddress);
            }
            // The request time is formatted with a numeric zone offset in the default locale, then
            // URL-encoded before it is added.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            try {
                data.put("request_time", URLEncoder.encode(df.format(new Date()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("Permission", "AcquirePermission GET " + get + "?" + data.toString());

            // This is the default outcome, so a "SUBSCRIPTION NOT ACTIVE" reply, or a reply with
            // no recognised code, ends as SERVER_FAILURE.
            validationStatus = RemoteValidationStatus.SERVER_FAILURE;
            client.get(get, data, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s, Throwable throwable) {
                    throwable.printStackTrace();
                    if (statusCode == 0) {
                        validationStatus = RemoteValidationStatus.NETWORK_FAILURE;
                    } else {
                        validationStatus = RemoteValidationStatus.SERVER_FAILURE;
                    }
                    Log.e("PermissionChecker", "onFailure status code:" + statusCode + " " + get + "?" + data.toString());
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String s) {
                    JSONObject jsObject;

                    Log.d("Permission", "Verify " + s.toString());
                    try {
                        jsObject = new JSONObject(s);

                        // Codes "1" and "2" both count as valid. A reply without "code" throws
                        // here and falls to the catch, which reports SERVER_FAILURE.
                        if (jsObject.getString("code").equals("1") || jsObject.getString("code").equals("2")) {

                            validationStatus = RemoteValidationStatus.VALID;
                            JSONObject device = jsObject.getJSONObject("device");
                            JSONObject productKey ;
                            productKey = device.getJSONObject("product_key");
                            // endDate ends up as the "end" of the last subscription in array
                            // order. It stays "" when there is no client or subscription list, and
                            // isAllowToRun then refuses the record for its empty END_DATE.
                            String endDate = "";
                            if(device.has("client")){
                                if(device.getJSONObject("client").has("client_subscriptions")){
                                    JSONArray subscriptions = device.getJSONObject("client").getJSONArray("client_subscriptions");
                                    for(int i=0 ; i<subscriptions.length() ; i++){
                                        JSONObject jsSubscription = subscriptions.getJSONObject(i);
                                        endDate = jsSubscription.getString("end");
                                    }
                                }
                            }


                            // REMOTE_KEY is the SHA-1 of the same five values in the order
                            // isAllowToRun recomputes, so a record saved here validates later as
                            // long as the date has not passed.
                            setting = new Setting(
                                    androidId,
                                    serialNumber,
                                    macAddress,
                                    productKey.getString("product_key"),
                                    device.getString("id"),
                                    endDate,
                                    makeSHA1Hash(productKey.getString("product_key") + macAddress + androidId + device.getString("id") + endDate)
                            );

                            saveVerified(setting);
                        } else if (jsObject.getString("status").equals("SUBSCRIPTION HAS EXPIRED")) {

                            validationStatus = RemoteValidationStatus.EXPIRED;
                            JSONObject device = jsObject.getJSONObject("device");
                            JSONObject productKey;
                            productKey = device.getJSONObject("product_key");

                            String endDate = "";
                            if(device.has("client")){
                                if(device.getJSONObject("client").has("client_subscriptions")){
                                    JSONArray subscriptions = device.getJSONObject("client").getJSONArray("client_subscriptions");
                                    for(int i=0 ; i<subscriptions.length() ; i++){
                                        JSONObject jsSubscription = subscriptions.getJSONObject(i);
                                        endDate = jsSubscription.getString("end");
                                    }
                                }
                            }
                            Log.d("IN ELSE",endDate);

                            setting = new Setting(
                                    androidId,
                                    serialNumber,
                                    macAddress,
                                    productKey.getString("product_key"),
                                    device.getString("id"),
                                    endDate,
                                    makeSHA1Hash(productKey.getString("product_key") + macAddress + androidId + device.getString("id") + endDate)
                            );

                            saveVerified(setting);

                            Log.d("PermissionChecker", "Subscription is expired! " + jsObject.getString("status"));
                        }else if(jsObject.getString("status").equals("SUBSCRIPTION NOT ACTIVE")){
                            // status stays SERVER_FAILURE
                        }else {
                            // Any other status is a definite refusal. The cached record and the
                            // file are kept as they were.
                            validationStatus = RemoteValidationStatus.INVALID;
                            Log.d("PermissionChecker", jsObject.getString("status"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // setting is only assigned after every field has been read. A malformed
                        // reply therefore overrides an earlier VALID here without leaving a
                        // half-built record behind.
                        validationStatus = RemoteValidationStatus.SERVER_FAILURE;
                        Log.e("PermissionChecker", "JSON Exception occured");
                    }
                }
            });


            return new RemoteValidationResult(validationStatus, setting);

        }
    }

    /**
     * Overwrites the whole file with all seven fields. With org.json, putting a null value drops
     * that key, and getSavedSetting then reads it back as "".
     */
    private void saveVerified(Setting setting) {
        try {
            final JSONObject output = new JSONObject();
            output.put("ANDROID_ID", setting.ANDROID_ID);
            output.put("SERIAL_NO", setting.SERIAL_NO);
            output.put("MAC_ADDRESS", setting.MAC_ADDRESS);
            output.put("PRODUCT_KEY", setting.PRODUCT_KEY);
            output.put("DEVICE_ID", setting.DEVICE_ID);
            output.put("END_DATE", setting.END_DATE);
            output.put("REMOTE_KEY", setting.REMOTE_KEY);
            FileIO.write(permissionFile.getParentFile().getAbsolutePath(), permissionFile.getName(), output.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from Build.SERIAL. If that is Build.UNKNOWN, it asks SystemProperties, through
     * reflection, for three property names in turn and stops at the first one that is not unknown.
     * An unknown result at the end is returned as "".
     */
    public String getDeviceSerialNumber() {
        String serialNumber;

        serialNumber = android.os.Build.SERIAL;

        if (serialNumber.equals(Build.UNKNOWN)) {
            Log.w("Serial", "Serial is UNKNOWN");
            Method method=null;
            try {
                // Try Class.forName("android.os.SystemProperties")
                Class<?> c = Class.forName("android.os.SystemProperties");
                try {
                    method = c.getMethod("get", String.class, String.class);

                    serialNumber = (String) method.invoke(c, "ril.serialnumber", Build.UNKNOWN);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                try {
                    if (serialNumber.equals(Build.UNKNOWN)) {
                        serialNumber = (String) method.invoke(c, "ro.boot.serialno", Build.UNKNOWN);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                try {
                    if (serialNumber.equals(Build.UNKNOWN)) {
                        serialNumber = (String) method.invoke(c, "sys.serialnumber", Build.UNKNOWN);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
        if (serialNumber.equals(Build.UNKNOWN)) {
            serialNumber = "";
        }

        return serialNumber;
    }

    /**
     * Returns 40 lowercase hex digits, or "1" if hashing throws. Adding 0x100 keeps leading zeros:
     * byte 0x0a gives 266, which is "10a" in hex, and substring(1) leaves "0a".
     */
    public String makeSHA1Hash(String source) {
        String msg = "1";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            byte[] buffer = source.getBytes("UTF-8");
            md.update(buffer);
            byte[] digest = md.digest();
            String hexStr = "";
            for (int i = 0; i < digest.length; i++) {
                hexStr += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }
            msg = hexStr;
        } catch (Exception e) {

        }
        return msg;
    }
    /**
     * Reads the whole file in 1024-char chunks using the platform default charset; returns "" if
     * the path is not a regular file.
     */
    public static String loadFileAsString(String filePath) throws java.io.IOException{
        File file = new File(filePath);
        if(file.isFile()) {
            StringBuffer fileData = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            char[] buf = new char[1024];
            int numRead = 0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            reader.close();
            return fileData.toString();
        }else {
            return "";
        }
    }
    /**
     * Takes the eth0 address from sysfs in upper case. The first 17 characters are six two-digit
     * hex groups and five colons, which drops the trailing newline. Returns "" when the file is
     * absent or unreadable.
     */
    public String getLanMacAddress(){
        String result="";
        try {
            String macAddress = loadFileAsString("/sys/class/net/eth0/address");
            if(macAddress!="null" && macAddress.length()>0) {
                result = macAddress.toUpperCase().substring(0, 17);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Uses the MAC reported for the current Wi-Fi connection info.
     */
    public String getWifiMacAddress(Context activity) {
        WifiManager wifiMan = (WifiManager) activity.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();

        return wifiInf.getMacAddress();
    }

    /**
     * Yields "wifi/lan" when an Ethernet MAC exists and the Wi-Fi MAC alone otherwise. The
     * version-5 record stores this combined string as MAC_ADDRESS.
     */
    public String getAllMacAddresses(Context activity){
        String result="";
        String lan = getLanMacAddress();
        if(lan!=null && !lan.equals("null") && !lan.equals("")) {
            result = getWifiMacAddress(activity) + "/" + getLanMacAddress();
        }else{
            result = getWifiMacAddress(activity);
        }
        return result;
    }

    /**
     * NETWORK_FAILURE means no HTTP response was received; SERVER_FAILURE covers error statuses,
     * unparseable replies and unrecognised answers.
     */
    public enum RemoteValidationStatus {
        SERVER_FAILURE, NETWORK_FAILURE, VALID, EXPIRED, INVALID
    }

    /**
     * An immutable record of the cached permission. Empty strings, not nulls, mark absent fields
     * when it is built from the file or in version-5 mode.
     */
    public static class Setting {
        public final String ANDROID_ID;
        public final String SERIAL_NO;
        public final String MAC_ADDRESS;
        public final String PRODUCT_KEY;
        public final String DEVICE_ID;
        public final String END_DATE;
        public final String REMOTE_KEY;

        public Setting(String androidId, String serialNumber, String macAddress, String productKey, String deviceId, String endDate, String remoteKey) {
            ANDROID_ID = androidId;
            SERIAL_NO = serialNumber;
            MAC_ADDRESS = macAddress;
            PRODUCT_KEY = productKey;
            DEVICE_ID = deviceId;
            END_DATE = endDate;
            REMOTE_KEY = remoteKey;
        }
    }
}
