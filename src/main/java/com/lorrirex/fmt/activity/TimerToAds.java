/*
 * Countdown that, when it runs out, replaces the current activity with ScreenPage in advertisement
 * mode, keeping the given orientation. Each tick stores the milliseconds still left, which
 * getRemainingTicks returns.
 */
package com.lorrirex.fmt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

public class TimerToAds extends CountDownTimer{
	
	private static final String LOG_TAG = "TimerToAds";
	
	private Activity activity;
	/**
	 * Milliseconds left, not a tick count. It starts at the full duration and is updated on each
	 * tick.
	 */
	private long remainingTicks;
	private int orientation;
	
	public TimerToAds(Activity activity, int orientation, long millisInFuture, long countDownInterval){
		super(millisInFuture,countDownInterval);
		this.activity = activity;
		this.orientation = orientation;
		Log.i(LOG_TAG, "idle is until. remaining="+(millisInFuture/1000));
		remainingTicks = millisInFuture;
		
	}

	@Override
	public void onFinish() {
		Log.i(LOG_TAG, "idle is done. launching ads");
		Intent intent = new Intent(activity,ScreenPage.class);
		// Page id -1 and previous slot and content ids of -3 are passed with the advertisement
		// flag set.
		intent.putExtra("id",-1L);
		intent.putExtra("orientation",orientation);
		intent.putExtra("prev_slot_id",-3L);
		intent.putExtra("prev_content_id",-3L);
		intent.putExtra("AS_ADVERTISEMENT", true);
		activity.startActivity(intent);
		activity.finish();
		
	}

	@Override
	public void onTick(long millisUntilFinished) {
		Log.i(LOG_TAG, "idle is ticking. remaining="+(millisUntilFinished/1000));
		remainingTicks = millisUntilFinished;
	}

	public long getRemainingTicks() {
		return remainingTicks;
	}

}
