/*
 * Started service that, on each start command while the device is online, asks check_status.php
 * whether content for this FMT channel changed since its stored last_update and, if the reply's
 * status is UPDATED, runs UpdateTask on the thread pool and broadcasts BROADCAST_ACTION with an
 * UPDATED_SLOTS list once it finishes. A new check is skipped while UpdateTask.running is set.
 * Statistics upload through StatSync starts on every online start, whether or not a check was
 * made. runId counts start commands across the process and labels both the log lines and the task.
 */
package com.lorrirex.fmt.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.lorrirex.fmt.data.source.DataSourceFMT;
import com.lorrirex.fmt.util.NetIO;
import com.lorrirex.fmt.util.Setting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

    public final static String UPDATED_SLOTS = "UPDATED_SLOTS";
    /**
     * Static, so it keeps counting across service instances in one process; passed to UpdateTask
     * as its log label.
     */
    public static Integer runId = 0;
    public static String BROADCAST_ACTION = "com.lorrirex.fmt.broadcast.CONTENT_UPDATED";

    public UpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service must be started rather than bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.i("SERV", "Service Created");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("SERV", "Service " + runId + " Ended");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runId++;

        if (NetIO.isOnline(this.getApplicationContext())) {

            Log.i("SERV", "UpdateService{} " + runId + " STARTED");

            // First guard against overlapping updates; UpdateTask checks running again in
            // doInBackground, because the flag is set only once a task begins its work.
            if(!UpdateTask.running){
                try {


                    AsyncHttpClient client = new AsyncHttpClient();
                    // Connect timeout 60000 ms, response timeout 30000 ms, and up to 3 retries
                    // with a 30000 ms retry timeout.
                    client.setConnectTimeout(60000);
                    client.setResponseTimeout(30000);
                    client.setMaxRetriesAndTimeout(3, 30000);

                    final RequestParams params = new RequestParams();
                    params.put("channel", Setting.FMT_CODE);

                    DataSourceFMT dsFMT = new DataSourceFMT(this.getApplicationContext());
                    // If no FMT record matches the code, this dereference throws and the outer
                    // catch logs a warning without sending the check.
                    params.put("last_update", dsFMT.getByCode(Setting.FMT_CODE).last_update);

                    params.put("android_id", Setting.PERMISSION_SETTING.ANDROID_ID);
                    params.put("mac_address", Setting.PERMISSION_SETTING.MAC_ADDRESS);
                    client.get(Setting.HOST + Setting.API_PATH + "check_status.php", params, new TextHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            Log.i("SERV", "Checking for status: " + Setting.HOST + Setting.API_PATH + "check_status.php?" + params.toString());
                        }

                        @Override
                        public void onFailure(int i, Header[] headers, String s, Throwable t) {
                            t.printStackTrace();
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, String response) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // A reply without a status key throws JSONException, logged below;
                                // any status other than UPDATED means no update.
                                if(json.getString("status").equals("UPDATED")) {



                                    UpdateTask task = new UpdateTask(){
                                        @Override
                                        protected void onPostExecute(String result) {
                                            super.onPostExecute(result);

                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.setAction(BROADCAST_ACTION);



                                            ArrayList<String> updatedSlots = new ArrayList<String>();
                                            updatedSlots.add("AB");
                                            updatedSlots.add("CD");
                                            updatedSlots.add("EF");

                                            broadcastIntent.putStringArrayListExtra(UPDATED_SLOTS, updatedSlots);

                                            sendBroadcast(broadcastIntent);
                                        }
                                    };
                                    task.context = getApplicationContext();
                                    // The thread-pool executor keeps the update from queuing
                                    // behind other AsyncTasks on the default serial executor, such
                                    // as those StatSync starts.
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, runId.toString());
                                    Log.i("SERV", "Checking for status: UPDATED");
                                } else {
                                    // NO UPDATE
                                    Log.i("SERV", "Checking for status: NO UPDATE");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("SERV", "Checking for status: JSON Exception Error");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("SERV", "Checking for status: Exception!");
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.w("UPDATE SERVICE", "Unable to execute Updatetask()" + e.getMessage());
                }
            } else {
                Log.i("SERV", "Service " + runId + " Skipped");
            }

            // Runs even when the update check was skipped because a task was already running.
            StatSync statSync = new StatSync(getApplicationContext());
            statSync.start();
        } else {
            Log.i("SERV", "UpdateService{} " + runId + " No Network");
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
