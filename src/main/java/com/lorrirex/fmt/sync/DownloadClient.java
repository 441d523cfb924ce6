/*
 * Downloads one remote file into a folder, and does it all inside the constructor: each
 * constructor stores the URL, folder and file name and then runs start() on the calling thread.
 * start() drops empty names, names that resolve outside either folder, and files already present.
 * It then asks getContentLength for the remote size and streams into a same-named file under
 * TEMP_PATH, resuming with an HTTP Range header from a partial local or temp file. Finally it
 * moves the temp file into the folder. Progress lines go to a ScreenSplash activity when one is
 * given, steps go to the per-instance Report, and milestones are sent with Report.send through the
 * shared SyncHttpClient.
 */
package com.lorrirex.fmt.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;

import com.lorrirex.fmt.activity.ScreenSplash;
import com.lorrirex.fmt.util.FileIO;
import com.lorrirex.fmt.util.Setting;
import com.loopj.android.http.SyncHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One instance serves one file; its fields hold that download's streams and counters, which
 * cancel() and the timer also use.
 */
public class DownloadClient {

    private static final String LOG_TAG = "DownloadClient";

    /**
     * Per-download step log, created anew in commonConstruct.
     */
    private Report report;

    private HttpURLConnection urlConnection = null;

    private String urlLink;
    private String folderName;
    private String fileName;

    /**
     * Streams of the current transfer are fields so cancel(), called from the timer, can close
     * them.
     */
    private InputStream input;
    private OutputStream output;
    private BufferedOutputStream bout;

    private NetTimeOutTimer timeOut;

    /**
     * totalRetries counts timer-driven restarts of start(); a restart happens only while it is at
     * most maxRetries, so there are at most three.
     */
    private int totalRetries = 0;
    private int maxRetries = 3;

    /**
     * False unless changed; only when true does start() arm a NetTimeOutTimer.
     */
    private boolean retryOnTimeOut = false;

    private String downloadedSize;
    private Integer streamLength;
    private final SyncHttpClient httpClient;

    /**
     * Static, so all instances share it, and every construction sets it again to the hidden folder
     * on external storage.
     */
    private static String TEMP_PATH = "";
    /**
     * The second constructor leaves this null, which makes setMessage do nothing.
     */
    public Activity activity;

    /**
     * When true, an existing non-empty file goes on to the size check instead of ending start().
     */
    boolean fileIntegrityCheck = false;

    /**
     * Counts getContentLength calls over the instance's life and is never reset, so a restarted
     * start() has fewer retries left.
     */
    private int getLengthRetryCount = 0;

    /**
     * Returns only after the download has finished or given up, because start() runs here.
     */
    public DownloadClient(String url, String folder, String file, Activity activity, SyncHttpClient httpClient, String fmtCode) {
        this.activity = activity;
        this.httpClient = httpClient;

        commonConstruct(url, folder, file);

        start();
    }

    /**
     * commonConstruct does not use httpClient, so assigning it afterwards still leaves it set
     * before start() reports.
     */
    public DownloadClient(String url, String folder, String file, SyncHttpClient httpClient, String fmtCode){
        commonConstruct(url, folder, file);
        this.httpClient = httpClient;
        start();
    }

    public void commonConstruct(String url, String folder, String file){
        report = new Report();

        // The temp folder lives on external storage, which may be a different volume from
        // folderName.
        TEMP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.FMT_v3/";

        urlLink = url;
        folderName = folder;
        fileName = file;
    }

    /**
     * Removes Setting.SAVE_PATH from the text so the splash screen shows shorter paths.
     */
    private void setMessage(String message) {
        if (activity != null) {
            if (activity instanceof ScreenSplash) {
                ((ScreenSplash) activity).setLoadMessage(message.replace(Setting.SAVE_PATH, ""));
            }
        }
    }

    void start() {

        //cancel empty file download
        if (fileName.length() == 0 || fileName.equals("null")) {
            Log.i(LOG_TAG, "Download skipped for empty file");
            return;
        }

        // The same name is used under both the target folder and TEMP_PATH, so it must resolve
        // inside each; a name such as ../x fails and nothing is written.
        if (!isWithin(new File(folderName), fileName) || !isWithin(new File(TEMP_PATH), fileName)) {
            Log.w(LOG_TAG, "Download skipped for file outside folder: " + folderName + fileName);
            return;
        }

        Log.d(LOG_TAG, "PRE DOWNLOAD THREAD COUNT: " + DataSync.ThreadCount);
        Log.i(LOG_TAG, "URL: " + urlLink);
        Log.i(LOG_TAG, "SaveTo: " + folderName + fileName);
        setMessage("Checking : " + folderName + fileName);

        File downloaded_file = new File(folderName, fileName);
        report.add("", "START", "DOWNLOADER", folderName, fileName);
        // The size is read before any deletion below and is used later for the resume log.
        Long downloaded_size = downloaded_file.length();

        // A zero-length file counts as missing and is fetched again.
        if (downloaded_file.isFile() && downloaded_file.length() != 0) {
            Log.d(LOG_TAG, "FILE EXIST : " + fileName);
            report.add("EXIST", "FILE EXIST CHECK", "DOWNLOADER", folderName, fileName);

            Report.send(httpClient, Report.DOWNLOAD_FILE_EXIST, folderName, fileName);

            setMessage("Skip : " + folderName + fileName);

            if (!fileIntegrityCheck) {
                report.add("SKIPPED", "DOWNLOAD", "DOWNLOADER", folderName, fileName);
                return;
            }
            report.add("INTEGRITY CHECK", "DOWNLOAD", "DOWNLOADER", folderName, fileName);
        } else {
            report.add("NOT EXIST", "FILE EXIST CHECK", "DOWNLOADER", folderName, fileName);
        }


        File content_path = new File(folderName);

        // mkdir covers one missing level and mkdirs creates the parents as well; only a thrown
        // exception ends start() here.
        if(!content_path.isDirectory()) {
            try {
                if( !content_path.mkdir() ) {
                    if (content_path.mkdirs()) {
                    }
                }
            } catch (Exception e) {
                Log.i(LOG_TAG,"Unable to create folder " + content_path.getAbsolutePath() );

                return;
            }
        }

        File temp_folder = new File(TEMP_PATH);

        if(!temp_folder.isDirectory()) {
            if( !temp_folder.mkdir() ) {
                if (temp_folder.mkdirs()) {}
            }
        }


        // The temp path depends on the file name alone, so equal names in different folders share
        // one temp file.
        File temp_file = new File( temp_folder, fileName);

        Report.send(httpClient, Report.DOWNLOAD_START, folderName, fileName);

        try {
            byte data[] = new byte[1024];
            long total = 0;
            long total_read = 0;
            boolean appendMode = false;

            // getContentLength uses its own connection and returns -404 for not found, -1 for a
            // timeout or for a length the server never gave after its retries, and 0 for any other
            // failure.
            streamLength = getContentLength( urlLink );

            if(streamLength != null) {
                if(streamLength == -404){
                    setMessage("Downloading : " + folderName + fileName + " (Not Found!)");
                    return;
                }

                if(streamLength == -1){
                    setMessage("Downloading : " + folderName + fileName + " (Timeout!)");
                    return;
                }

                if(streamLength == 0){
                    setMessage("Downloading : " + folderName + fileName + " (Unknown error!)");
                    return;
                }
            }


            // This second connection carries the transfer; any Range header must be set before
            // getInputStream sends the request.
            URL url = new URL( urlLink );
            urlConnection =  (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            setMessage("Downloading : " + folderName + fileName + " " + getSize(streamLength));

            if( downloaded_file.isFile() ) {

                Log.d(LOG_TAG,"Check existing file");

                if( !(streamLength <= 1) && !(downloaded_size.equals(streamLength)) ) {

                    report.add("DIFFERENT", "CHECK FILE SIZE","DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath());
                    report.add("RESUME FROM CONTENT", "DOWNLOAD","DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath() + " DOWNLOADED:" + downloaded_size + "/" +streamLength) ;

                    Log.i(LOG_TAG, "File length different. " + downloaded_file.getAbsolutePath());
                    Log.i(LOG_TAG, "Local: " + downloaded_size);
                    Log.i(LOG_TAG, "Remote:" + streamLength);

                    // total starts at the bytes already held. For example, with 4000 local bytes
                    // of 10000 remote, the request asks for bytes=4000- and the first progress
                    // shown is at least 40%.
                    total = downloaded_file.length();
                    urlConnection.setRequestProperty("Range", "bytes=" + downloaded_file.length() + "-");

                    appendMode = true;

                    temp_file.delete();

                    // A local file larger than the remote one is deleted.
                    if(downloaded_file.length() > streamLength){
                        report.add("OVER RESUME","RESUME", "DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath());
                        downloaded_file.delete();
                    }

                } else {
                    Log.i(LOG_TAG, "File length same. " + downloaded_file.getAbsolutePath());

                    report.add("SAME SIZE", "CHECK FILE SIZE","DOWNLOADER", folderName, fileName);
                    report.add("SKIPPED", "DOWNLOAD","DOWNLOADER", folderName, fileName);

                    return;
                }
            } else if ( temp_file.isFile() ){
                Log.d(LOG_TAG,"Check temporary file");

                // The temp file is resumed only when its size differs from a remote length above
                // one byte; a temp of equal size falls through and is fetched again from zero,
                // overwriting it.
                if(streamLength > 1 && temp_file.length() != streamLength) {

                    report.add("RESUME FROM TEMP","DOWNLOAD", "DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath() + " DOWNLOADED:" + temp_file.length() + "/" + streamLength);

                    Log.i(LOG_TAG, "Temp File exist. " + temp_file.getAbsolutePath());
                    Log.i(LOG_TAG,"Temp File length different. " + temp_file.getAbsolutePath());
                    Log.i(LOG_TAG,"Local: " + temp_file.length());
                    Log.i(LOG_TAG,"Remote:" + streamLength);

                    if(temp_file.length() > streamLength) {
                        report.add("OVER RESUME","RESUME", "DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath());
                        temp_file.delete();
                    }

                    // After an oversized temp file is deleted its length reads 0, so the request
                    // becomes bytes=0-. A 3000-byte temp of 8000 instead gives bytes=3000-.
                    total = temp_file.length();
                    urlConnection.setRequestProperty("Range", "bytes=" + temp_file.length() + "-");

                    appendMode = true;
                }
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            input = new BufferedInputStream(urlConnection.getInputStream());

            // A server that ignores the range sends the whole file (200, not 206): start afresh.
            if (appendMode && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                appendMode = false;
                total = 0;
            }

            // Append mode keeps the bytes already in the temp file; otherwise the temp file is
            // truncated.
            output = new FileOutputStream(temp_file.getAbsolutePath(), appendMode);

            bout = new BufferedOutputStream(output, 1024);

            Log.d(LOG_TAG,"path:" + temp_file.getAbsolutePath());

            report.add("STARTING TRANSFER","DOWNLOAD", "DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath());

            report.saveToFile();

            // startTime covers this pass only, and together with total_read it keeps resumed bytes
            // out of the speed.
            Long startTime = Calendar.getInstance().getTimeInMillis();
            Long rightNow = 0L;
            Double speed = 0d;
            int count;

            // The first chunk gets 30 seconds before the timer fires.
            if(retryOnTimeOut) {
                timeOut = new NetTimeOutTimer(30000, 1000, urlLink, folderName, fileName);
                timeOut.start();
            }

            while ((count = input.read(data, 0, 1024)) >= 0) {
                // Any chunk that arrives stops the pending timer before a fresh one is armed
                // below.
                if(timeOut != null) {
                    timeOut.cancel();
                }

                total += count;
                total_read += count;

                bout.write(data, 0, count);

                rightNow = Calendar.getInstance().getTimeInMillis();

                // total includes any resumed bytes, so 4096 of 8192 shows 50. The multiplication
                // happens in long before the int cast.
                Integer progress = (int) ((total * 100) / streamLength) ;

                long elapsedMillis = (rightNow - startTime);
                speed = 0d;

                if(elapsedMillis > 0) {
                    // Kilobytes come from integer division and are then divided by seconds. For
                    // example, 204800 bytes in 2000 ms gives 200 / 2.0 = 100.0 Kb/s.
                    speed = Math.floor( (total_read/1024) / (elapsedMillis / 1000f) );
                }

                setMessage("Downloading : " + folderName + fileName + " " + getSize(streamLength) + " " + progress + "% " + speed + "Kb/s");

                // After each chunk the watchdog drops to one second, so a longer gap before the
                // next chunk triggers onFinish.
                if(retryOnTimeOut) {
                    timeOut = new NetTimeOutTimer(1000, 0, urlLink, folderName, fileName);
                    timeOut.start();
                }
            }

            // Closing bout first pushes its buffered bytes into output before output is closed.
            bout.close();
            output.flush();
            output.close();
            input.close();


            setMessage("Download complete : " + folderName + fileName);

            // The old copy is removed before the temp file takes its place.
            if( downloaded_file.isFile() ) {
                downloaded_file.delete();
            }

            // renameTo can fail, for example across storage volumes; the bytes are then copied and
            // the temp file is removed.
            if( !temp_file.renameTo(downloaded_file) ) {
                FileIO.CopyStream(temp_file.getAbsolutePath(), downloaded_file.getAbsolutePath());
                temp_file.delete();
            }

            Log.d(LOG_TAG,"ENDING DOWNLOAD : " + fileName + " " + time());

            // Raises the shared DataSync flag after every completed file.
            DataSync.databaseReloadRequired = true;

            report.add("ENDING TRANSFER", "DOWNLOAD", "DOWNLOADER", folderName, fileName, downloaded_file.getAbsolutePath());

            Report.send(httpClient, Report.DOWNLOAD_FINISH, folderName, fileName);
        } catch(SocketTimeoutException e) {
            report.add("TIMEOUT ERROR", "DOWNLOAD","DOWNLOADER", folderName, fileName, e.getMessage() + " " + e.getStackTrace());
            Report.send(httpClient, Report.DOWNLOAD_ERROR, folderName, fileName,
                    e.getMessage() + " [3]");

            setMessage("Download : " + folderName + fileName + " (timeout)");
        } catch (Exception e) {
            e.printStackTrace();

            report.add("ERROR", "DOWNLOAD","DOWNLOADER", folderName, fileName, e.getMessage() + " " + e.getStackTrace());
            Report.send(httpClient, Report.DOWNLOAD_ERROR, folderName, fileName,
                    e.getMessage() + " [4]");
            setMessage("Download : " + folderName + fileName + " - exception occured ! " + e.getMessage());
        }

    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The separator added
     * to basePath keeps /data/app from matching /data/apple/x. An IOException counts as outside.
     */
    private static boolean isWithin(File base, String name) {
        try {
            String basePath = new File(base, ".").getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Above 1 MiB the size is shown in whole MB, otherwise in whole KB, truncated. For example,
     * 1572864 gives 1MB and exactly 1048576 gives 1024KB.
     */
    private String getSize(Integer length){
        String size = "";
        if (length > (1024*1024) ) {
            size = length/1024/1024 + "MB";
        } else {
            size = length/1024 + "KB";
        }
        return size;
    }

    /**
     * Called by the timer to break a stalled read; closing input makes the blocked read in start()
     * fail into its catch.
     */
    public void cancel() {
        try {
            input.close();
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * connection.getContentLength returns -1 when no length header comes; the value is then
     * retried like any other length below 1.
     */
    public Integer getContentLength(String url_link){
        getLengthRetryCount++;

        Integer length = 0;

        try {
            URL url = new URL(url_link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            length = connection.getContentLength();
            connection.disconnect();
        } catch (FileNotFoundException e){
            report.add("FILE NOT FOUND", "GET CONTENT LENGTH","DOWNLOADER", url_link, "", e.getMessage());
            Log.w(LOG_TAG,"Not found:" + url_link);

            setMessage("Downloading :" + url_link.replace(Setting.HOST + Setting.CMS_PATH, "").replace("/"+Setting.FMT_CODE, "") + " Not found");

            return -404;
        } catch(SocketTimeoutException e) {
            e.printStackTrace();

            report.add("TIMEOUT ERROR", "GET CONTENT LENGTH","DOWNLOADER", url_link, "", e.getMessage());
            Report.send(httpClient, Report.DOWNLOAD_ERROR, folderName, fileName,
                    e.getMessage() + " [1]");

            return -1;
        } catch (Exception e) {
            e.printStackTrace();

            report.add("ERROR", "GET CONTENT LENGTH","DOWNLOADER", url_link, "", e.getMessage());
            Report.send(httpClient, Report.DOWNLOAD_ERROR, folderName, fileName,
                    e.getMessage() + " [2]");
        }

        // Each recursive call increments the counter first, so a fresh instance makes at most four
        // attempts: calls 1 to 3 retry, and call 4 returns what it got.
        if( length < 1 ){
            Log.i(LOG_TAG, "File length error. LENGTH:" + length + " " + urlLink);
            report.add("CONTENT LENGTH ERROR", "DOWNLOAD","DOWNLOADER", folderName, fileName, urlLink + " LENGTH:" + length);

            if(getLengthRetryCount <= 3){ //Must put retry count to avoid infinite loop
                length = getContentLength(urlLink);
            }
        }

        return length;
    }

    /**
     * Used only to stamp the final log line.
     */
    @SuppressLint("SimpleDateFormat")
    private String time(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Watchdog: only onFinish acts, and onTick is left empty.
     */
    public class NetTimeOutTimer extends CountDownTimer {

        String url;
        String folder;
        String filename;

        public NetTimeOutTimer(long startTime, long interval, String url, String folder, String filename) {
            super(startTime, interval);
            Log.i(LOG_TAG,"Timer start");

            this.url = url;
            this.folder = folder;
            this.filename = filename;
        }

        @Override
        public void onFinish() {
            Log.d(LOG_TAG,"Timeout!");
            totalRetries++;

            report.add("TIMEOUT", "DOWNLOAD","DOWNLOADER", folder, filename);

            DownloadClient.this.cancel();

            report.add("CLOSED","DOWNLOAD", "DOWNLOADER", folder, filename);

            if( totalRetries <= maxRetries ) {
                DownloadClient.this.start();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
