/*
 * Runs one content update off the main thread: it loads JSON from the API through DataSync, and
 * only if the JSON checks out does it save it, update files, reload the database when required,
 * report the last update and start HouseKeeping. The static running flag lets only one run proceed
 * at a time and is reset in finally even after an error. context must be set before execute, and
 * the first parameter is a label used only in log lines.
 */
package com.lorrirex.fmt.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrirex.fmt.data.helper.CommonDbHelper;
import com.lorrirex.fmt.data.helper.DatabaseManager;

public class UpdateTask extends AsyncTask<String, Void, String> {

    public static boolean running = false;
    private static final String LOG_TAG = "SERV";
    public Context context;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(LOG_TAG, "UpdateTask(){}.onPreExecute()");
    }

    @Override
    protected String doInBackground(String... params) {
        String svc_id = params[0];
        // Done on every run, even one that is then skipped by the running check.
        DatabaseManager.initializeInstance(new CommonDbHelper(context));

        Log.i(LOG_TAG, String.format("UpdateTask(%s){}.doInBackground()", svc_id));
        if(running) {
            Log.i(LOG_TAG, String.format("UpdateTask(%s){}.doInBackground() SKIPPED due to previous task is running.", svc_id));
        } else {
            Log.i(LOG_TAG, String.format("UpdateTask(%s){}.doInBackground() PROCEED.", svc_id));
            try {
                running = true;
                DataSync dataSync = new DataSync(context);
                Log.d(LOG_TAG, "Load json data from API");
                dataSync.load_json();
                if(dataSync.jsonCorrect()) {
                    dataSync.jsonFileSave();
                    dataSync.updateFiles();
                    // Reloads when DataSync's static flag is set or when its own check asks for
                    // it.
                    if (DataSync.databaseReloadRequired || dataSync.databaseReloadRequired()) {
                        dataSync.updateDatabase(dataSync.json);
                    } else {
                        Log.i(LOG_TAG, "Not update database");
                    }
                    dataSync.reportLastUpdate();

                    HouseKeeping hkTask = new HouseKeeping(context);
                    hkTask.execute();
                } else {
                    Log.i(LOG_TAG, "Json from server incorrect");
                }
            } catch (Throwable t) {
                t.printStackTrace();
                Log.i(LOG_TAG, String.format("UpdateTask(%s){}.doInBackground() ERROR OCCURED.", svc_id));
            } finally {
                // Reset even after an exception, so a failed run doesn't block later ones.
                running = false;
                Log.i(LOG_TAG, String.format("UpdateTask(%s){}.doInBackground() FINISHED.", svc_id));
            }
        }
        // Always an empty string, so callers can't tell a skipped or failed run from a successful
        // one by the result.
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
