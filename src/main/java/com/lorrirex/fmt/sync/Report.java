/*
 * Collects sync activity in two ways: add builds timestamped, tab-separated lines in a static
 * buffer that saveToFile appends to logs.txt under Setting.SAVE_PATH, and send posts one action
 * record per file to reportV10.php on a background thread. The buffer is shared by all instances,
 * so lines added through separate Report objects land in the same file; callers add lines and
 * later call saveToFile, which empties the buffer after writing. Posting needs a Report built with
 * an AsyncHttpClient, which the static send helpers supply; the no-argument constructor gives a
 * client-less report for logging only.
 */
package com.lorrirex.fmt.sync;

import android.util.Log;

import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.Setting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

public class Report {

    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_FINISH = 2;
    public static final int DOWNLOAD_FILE_EXIST = 3;
    /**
     * Static, so lines added through any Report instance share one buffer; saveToFile clears it
     * once the lines are written.
     */
    private static ArrayList<String> logs = new ArrayList<>();
    /**
     * Name of the file saveToFile creates or appends to inside Setting.SAVE_PATH.
     */
    private static final String log_file = "logs.txt";
    private AsyncHttpClient client;
    private List<SyncLog> syncLogs = new ArrayList<>();

    public Report(AsyncHttpClient client) {
        this.client = client;
    }

    /** A report used only to buffer and save log lines. */
    public Report() {
        this(null);
    }

    /** Posts one per-file report through the caller's client. */
    public static void send(AsyncHttpClient client, int action, String folderName, String fileName) {
        new Report(client).send(action, folderName, fileName, null);
    }

    /**
     * Same as the four-argument helper but also posts result as parameter r; percent is passed as
     * null.
     */
    public static void send(AsyncHttpClient client, int action, String folderName, String fileName, String result) {
        new Report(client).send(action, folderName, fileName, null, result);
    }

    /**
     * Builds one line as ISO timestamp, RESULT, ACTION, RESOURCE_LEVEL, RESOURCE_NAME, RESOURCE_ID
     * and MESSAGE joined by tabs, then appends it to the shared buffer; a null argument appears as
     * the text "null".
     */
    public void add(String RESULT,
                    String ACTION,
                    String RESOURCE_LEVEL,
                    String RESOURCE_NAME,
                    String RESOURCE_ID,
                    String MESSAGE) {
        // Newlines become <br/> so a multi-line message stays on one line of the file, e.g.
        // "disk\nfull" is stored as "disk<br/>full"; a message shorter than two characters is left
        // as is.
        if(MESSAGE != null && MESSAGE.length() > 1) {
            MESSAGE = MESSAGE.replaceAll("(\r\n|\n)", "<br/>");
        }
        String LOG = DateUtil.getIsoFormatted(DateUtil.getTimeInMilis())
                + "\t" + RESULT
                + "\t" + ACTION
                + "\t" + RESOURCE_LEVEL
                + "\t" + RESOURCE_NAME
                + "\t" + RESOURCE_ID
                + "\t" + MESSAGE;
        logs.add(LOG);
    }

    public void add(String RESULT,
                    String ACTION,
                    String RESOURCE_LEVEL,
                    String RESOURCE_NAME,
                    String RESOURCE_ID) {
        // The shorter forms fill the missing fields with empty strings, so every line keeps seven
        // tab-separated columns.
        add(RESULT, ACTION, RESOURCE_LEVEL, RESOURCE_NAME, RESOURCE_ID, "");
    }

    public void add(String RESULT,
                    String ACTION,
                    String RESOURCE_LEVEL) {
        add(RESULT, ACTION, RESOURCE_LEVEL, "", "", "");
    }

    /**
     * Writes every buffered line to logcat at debug level without clearing the buffer.
     */
    void dump() {
        Log.d("LOG", "dumping");
        int x = 0;
        while(x < logs.size()) {
            Log.d("LOG", logs.get(x));
            x++;
        }
    }

    /**
     * Appends the buffered lines to logs.txt under Setting.SAVE_PATH and clears the buffer, so each
     * line is written once.
     */
    public void saveToFile() {
        Log.i("Report", "saving to file");
        File logFile;
        FileWriter writer;
        try {
            File root = new File(Setting.SAVE_PATH);
            if(!root.exists()) {
                root.mkdirs();
            }
            logFile = new File(root, log_file);
            // Opened in append mode, so each save adds after the lines of earlier saves.
            writer = new FileWriter(logFile, true);
            // Once the existing file passes the limit it is deleted and a new writer is opened on
            // the same path, so the file restarts empty instead of growing further.
            if(logFile.length() > 1073741824) { // 1G (1024^3) max = 1073741824
                logFile.delete();
                logFile = new File(root, log_file);
                writer.flush();
                writer.close();

                writer = new FileWriter(logFile, true);
            }
            for(String log : logs) {
                writer.append(log);
                writer.append("\n");
            }

            writer.flush();
            writer.close();
            // Cleared only after the write succeeded; on an IOException the lines stay buffered
            // and go out with the next saveToFile.
            logs.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void send(final int action, final String folderName, final String fileName, final Integer percent) {
        send(action, folderName, fileName, percent, "");
    }

    /**
     * Runs on a new thread that URL-encodes fileName as UTF-8 and posts device identifiers, the
     * FMT code, the action, the folder relative to SAVE_PATH, the file name, result and the
     * current time; folderName and fileName must be non-null, and client must have been set in the
     * constructor.
     */
    public void send(final int action, final String folderName, final String fileName, final Integer percent, final String result) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    String fileNameEncoded = URLEncoder.encode(fileName, "UTF-8");

                    RequestParams data = new RequestParams();
                    data.put("m", Setting.PERMISSION_SETTING.MAC_ADDRESS);
                    data.put("d", Setting.PERMISSION_SETTING.ANDROID_ID);
                    data.put("f", Setting.FMT_CODE);
                    data.put("a", action);
                    // Strips SAVE_PATH so the server gets a relative path: with SAVE_PATH
                    // "/sdcard/fmt", "/sdcard/fmt/media" is sent as "/media".
                    data.put("p1", folderName.replace(Setting.SAVE_PATH, ""));
                    data.put("p2", fileNameEncoded);
                    data.put("r", result);
                    data.put("t", DateUtil.getTimeInMilis());

                    // The reply is only logged; a failed post is neither retried nor buffered.
                    client.post(Setting.HOST + Setting.API_PATH + "reportV10.php", data, new TextHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            Log.d("Report", "Report.send() " + Setting.HOST + Setting.API_PATH + "reportV10.php?" + data.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            Log.e("Report", "Report.send() failed, Error Code:" + statusCode);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            Log.e("Report", "Report.send() done: " + response);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
    /**
     * Holds one action record's action, p1, p2, result and time, the same values send posts.
     */
    private class SyncLog {
        public int action;
        public String p1;
        public String p2;
        public String result;
        public Long time;

        public SyncLog(int _action, String _p1, String _p2, String _result, long _time) {
            this.action = _action;
            this.p1 = _p1;
            this.p2 = _p2;
            this.result = _result;
            this.time = _time;
        }
    }
}
