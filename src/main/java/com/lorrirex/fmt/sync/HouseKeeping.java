/*
 * Deletes files in the content save folder that no stored Content row refers to, while always
 * keeping four fixed names. execute runs doInBackground on the calling thread. doInBackground
 * first fills the skip list from two literal names and the FMT home and back button names. It then
 * checks each file against the skip list and queries Content for a row whose CONTENTFILE equals
 * the file name.
 */
package com.lorrirex.fmt.sync;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.util.Setting;
import com.orm.SugarRecord;

import java.io.File;
import java.util.List;

public class HouseKeeping {
    private static final String LOG_TAG = "HouseKeeping";
    private Context context;
    private Activity activity;
    public boolean isRunning = false;
    /**
     * Names here are compared exactly and case-sensitively with bare file names. The array is
     * refilled on every run, so changed button names take effect the next time.
     */
    private String [] skipFile = new String[4];
    public HouseKeeping(Context c) {
        context = c;
    }
    protected Boolean doInBackground(String ... params) {

        FMT fmt = FMT.getFMT(context);
        skipFile[0] = "data.json";
        skipFile[1] = fmt.home_button;
        skipFile[2] = fmt.back_button;
        skipFile[3] = "logs.txt";

        File contentFolder = new File(Setting.SAVE_PATH);
        if(contentFolder.isDirectory()) {
            File[] files = contentFolder.listFiles();
            // listFiles returns null when the folder cannot be read, and then nothing is deleted.
            if(files!=null) {
                List<Content> result;
                for (File file : files) {
                    // files on the skip list are always kept
                    boolean skipped = false;
                    for (int i = 0; i < skipFile.length; i++) {
                        if(file.getName().equals(skipFile[i])) {
                            skipped = true;
                        }
                    }

                    result = SugarRecord.find(Content.class, "CONTENTFILE=?", file.getName());
                    // A file is removed only if it is not skipped and the query returns an empty
                    // list. For example, "a.jpg" is deleted when no Content row has CONTENTFILE
                    // "a.jpg".
                    if (!skipped && result!=null && result.size() == 0) {
                        file.delete();

                        Log.d(LOG_TAG, "Delete: " + file.getName());
                    } else {
                        Log.d(LOG_TAG, "Keep: " + file.getName());
                    }
                }
            }
        }
        return true;
    }
    protected void onProgressUpdate(String ... progress) {

    }
    protected void onPostExecute(Boolean result) {
        isRunning = false;
    }
    /**
     * Blocks the caller for the whole scan and passes no params.
     */
    public void execute() {
        doInBackground();
    }
}
