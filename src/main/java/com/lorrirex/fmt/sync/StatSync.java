/*
 * Uploads locally recorded statistics of three kinds, content clicks, content displays and page
 * displays, and removes them once the server accepts them. start stamps one batch id from the
 * current time and launches one StatSyncTask per record class; each task tags all untagged rows
 * with that batch, turns them into CSV text and posts it with device details to a PHP endpoint
 * named after the class's table. An "OK" reply deletes the batch's rows, while any other reply or
 * a failure clears their batch so the next run tags and sends them again.
 */
package com.lorrirex.fmt.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.stat.ContentClick;
import com.lorrirex.fmt.data.orm.stat.ContentDisplay;
import com.lorrirex.fmt.data.orm.stat.PageDisplay;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.Setting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orm.SugarRecord;
import com.orm.util.NamingHelper;

import java.util.Iterator;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

public class StatSync {
    private static final String LOG_TAG = "StatSync";
    private Context context;
    /**
     * A 14-digit yyyyMMddHHmmss string shared by the three tasks of one start call.
     */
    private String batch;

    public StatSync(Context context) {
        this.context = context;
    }

    public void start() {
        // Set before the tasks are created; being a field of StatSync, it is the one value every
        // task reads in doInBackground and in its callbacks.
        this.batch = DateUtil.getFormatted("yyyyMMddHHmmss", DateUtil.getTimeInMilis());

        StatSyncTask<ContentClick> task1 = new StatSyncTask<ContentClick>(ContentClick.class) {
            @Override
            protected StringBuilder getStatData(Iterator<ContentClick> it) {
                // One line per row: id, page, slot, content, click type, click id, time and x/y
                // position, comma-separated with no trailing comma.
                StringBuilder data = new StringBuilder();
                while (it.hasNext()) {
                    ContentClick row = it.next();
                    data
                            .append(row.id)
                            .append(",")
                            .append(row.clicked_page_id)
                            .append(",")
                            .append(row.clicked_slot_id)
                            .append(",")
                            .append(row.clicked_content_id)
                            .append(",")
                            .append(row.click_type)
                            .append(",")
                            .append(row.click_id)
                            .append(",")
                            .append(row.time)
                            .append(",")
                            .append(row.pos_x)
                            .append(",")
                            .append(row.pos_y)
                            .append("\n");
                }
                return data;
            }
        };
        // execute uses AsyncTask's default serial executor, so the three tasks' background steps
        // run one after another.
        task1.execute();

        StatSyncTask<ContentDisplay> task2 = new StatSyncTask<ContentDisplay>(ContentDisplay.class) {
            @Override
            protected StringBuilder getStatData(Iterator<ContentDisplay> it) {
                StringBuilder data = new StringBuilder();
                while (it.hasNext()) {
                    ContentDisplay row = it.next();
                    // Display rows end with a comma before the newline, e.g.
                    // "5,2,3,7,1000,2000,\n", unlike click rows.
                    data
                            .append(row.id)
                            .append(",")
                            .append(row.page_id)
                            .append(",")
                            .append(row.slot_id)
                            .append(",")
                            .append(row.content_id)
                            .append(",")
                            .append(row.time_start)
                            .append(",")
                            .append(row.time_end)
                            .append(",")
                            .append("\n");
                }
                return data;
            }
        };
        task2.execute();

        StatSyncTask<PageDisplay> task3 = new StatSyncTask<PageDisplay>(PageDisplay.class) {
            @Override
            protected StringBuilder getStatData(Iterator<PageDisplay> it) {
                StringBuilder data = new StringBuilder();
                while (it.hasNext()) {
                    PageDisplay row = it.next();
                    data
                            .append(row.id)
                            .append(",")
                            .append(row.page_id)
                            .append(",")
                            .append(row.from_page_id)
                            .append(",")
                            .append(row.from_slot_id)
                            .append(",")
                            .append(row.from_content_id)
                            .append(",")
                            .append(row.time_start)
                            .append(",")
                            .append(row.time_end)
                            .append(",")
                            .append("\n");
                }
                return data;
            }
        };
        task3.execute();
    }

    /**
     * The background step tags and reads the rows and builds the request; onPostExecute, on the
     * main thread, posts it and moves database clean-up onto new threads. Subclasses supply only
     * getStatData.
     */
    private abstract class StatSyncTask<T> extends AsyncTask<Object, Object, RequestParams> {
        private Class<T> statClass;
        private String table;

        public StatSyncTask(Class<T> statClass) {
            this.statClass = statClass;
            // Table name Sugar ORM derives from the class; used both in the SQL below and to name
            // the upload endpoint.
            this.table = NamingHelper.toSQLName(statClass);
        }

        @Override
        protected RequestParams doInBackground(Object... args) {
            Log.i("StatSync", "upload " + statClass.getName() + " stat start. batch=" + batch);
            // rows reset to an empty batch after a failed upload are picked up again here
            SugarRecord.executeQuery("UPDATE " + table + " SET BATCH=? WHERE BATCH IS NULL OR BATCH=''", batch);
            // Reads only this batch's rows, including ones whose batch was cleared after an
            // earlier failed upload and re-tagged just above.
            Iterator<T> it = SugarRecord.findAsIterator(statClass, "BATCH=?", batch);
            StringBuilder data = getStatData(it);

            RequestParams params = null;
            // Fewer than four characters counts as no data, so with no rows params stays null and
            // onPostExecute skips the post.
            if (data.length() > 3) {
                params = new RequestParams();
                params.put("client", Setting.CLIENT_CODE);
                params.put("fmt", FMT.getFMT(context).id);
                params.put("device", Setting.ANDROID_ID);
                params.put("mac_address", Setting.PERMISSION_SETTING.MAC_ADDRESS);
                params.put("batch", batch);
                params.put("data", data.toString());
            }
            return params;
        }

        @Override
        protected void onPostExecute(RequestParams params) {
            super.onPostExecute(params);
            if (params != null) {
                AsyncHttpClient client = new AsyncHttpClient();
                // Endpoint is the lowercased table name plus .php; Locale.US keeps the lowercasing
                // independent of the device language.
                String url = Setting.HOST + Setting.API_PATH + table.toLowerCase(Locale.US) + ".php";
                client.post(url, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = new String(responseBody);
                            // Only the exact body "OK" counts as success; any other body, even
                            // with status 200, is treated as rejected.
                            if(response.equals("OK")) {
                                Log.i("StatSync", "upload " + statClass.getName() + " stat success!");
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Deletes only rows of this batch, so rows recorded after
                                        // the tagging UPDATE keep a null batch and wait for the
                                        // next run.
                                        SugarRecord.deleteAll(statClass, "BATCH=?", batch);
                                    }
                                });
                                t.start();
                            } else {
                                Log.i("StatSync", "upload " + statClass.getName() + " stat NOT ok! " + response);
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Setting BATCH to '' returns the rows to the untagged
                                        // pool, which the UPDATE in doInBackground matches on the
                                        // next run.
                                        SugarRecord.executeQuery("UPDATE " + table + " SET BATCH=? WHERE BATCH=?", "", batch);
                                    }
                                });
                                t.start();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Log.e("StatSync", "upload " + statClass.getName() + " stat failed! " + statusCode + " " + error.getMessage());
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same reset as for a rejected reply, so network errors also
                                    // leave the rows for the next run.
                                    SugarRecord.executeQuery("UPDATE " + table + " SET BATCH=? WHERE BATCH=?", "", batch);
                                }
                            });
                            t.start();
                        }
                });
            } else {
                Log.i("StatSync", "upload " + statClass.getName() + " stat skipped.");
            }
        }

        /**
         * Must consume the iterator and return one CSV line per row; the length check in
         * doInBackground decides from this text whether to upload.
         */
        protected abstract StringBuilder getStatData(Iterator<T> it);
    }
}
