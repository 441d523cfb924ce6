/*
 * Relaunches the app after the device boots. On BOOT_COMPLETED, onReceive saves the context and
 * posts a RelaunchRunnable for 10 seconds later. The runnable reads Setting and starts
 * ScreenSplash if FMT_CODE is set; otherwise it posts a new runnable for another 10 seconds, and
 * repeats until the code is present.
 */
package com.lorrirex.fmt.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorrirex.fmt.util.Setting;

import java.util.List;

public class OnReboot extends BroadcastReceiver {

    private String TAG = "FMT REBOOT";

    /**
     * Saved by onReceive so the RelaunchRunnable instances posted later can read settings and
     * start the activity.
     */
    private Context context;

    @Override
    public void onReceive(Context c, Intent intent) {

        Log.i(TAG, "Receiving broadcast");

        context = c;

        // Other actions are only logged.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Handler h = new Handler();
            h.postDelayed(new RelaunchRunnable(), 10000);
            Log.i(TAG, "Launching in ten seconds");
        }
    }

    private void launchFMT(Context context){

        Intent i= new Intent();
        i.setClassName("com.lorrirex.fmt", "com.lorrirex.fmt.activity.ScreenSplash");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // Without this the Activity never gets created because Context is not an Activity
        context.startActivity(i);

    }

    /**
     * Inner (non-static) class, so it reads the receiver's context field and calls launchFMT.
     */
    class RelaunchRunnable implements Runnable{

        public void run(){
            Setting s = new Setting(context, null);
            Log.i(TAG, "Check for FMT process");

            if(s.FMT_CODE != null)
            {
                Log.i(TAG, "launch FMT process");
                launchFMT(context);
            }

            // FMT_CODE is checked twice, so exactly one branch runs: launch once it is set, or
            // retry after 10 seconds.
            if(s.FMT_CODE == null) {
                Handler h = new Handler();
                h.postDelayed(new RelaunchRunnable(), 10000);
            }
        }
    }

    /**
     * Scans the running processes for one named com.lorrirex.fmt, shows a toast with the outcome,
     * and returns true only when none matches.
     */
    private boolean notRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int t=0; t < procInfos.size(); t++) {
            if (procInfos.get(t).processName.equals("com.lorrirex.fmt")) {
                Toast.makeText(context.getApplicationContext(), "FMT is running", Toast.LENGTH_LONG).show();
                Log.i(TAG, "FMT is running");
                return false;
            }
        }
        Toast.makeText(context.getApplicationContext(), "FMT NOT running", Toast.LENGTH_LONG).show();
        Log.i(TAG, "FMT NOT running");
        return true;

    }

}
