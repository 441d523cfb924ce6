package com.lorrirex.fmt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RelaunchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("LOG", "Relaunch");

		// Starts this app's own launcher activity again. CLEAR_TOP removes any activities above an
		// existing instance; NEW_TASK is needed as a receiver's context is not an Activity.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launchIntent.setAction(Intent.ACTION_VIEW);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launchIntent);

	}

}
