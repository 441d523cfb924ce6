package com.lorrirex.fmt.activity;

import android.content.Intent;
import android.util.Log;

import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.source.DataSourcePage;

/**
 * Runnable that replaces the activity with the next ad page. When the page has many ads, the page
 * after the current one comes from DataSourcePage; otherwise the current page id is reused. The
 * new ScreenPage gets the advertisement flag, the activity's orientation and previous slot and
 * content ids of -3.
 */
public class TimerToPageIdle implements Runnable{

	private static final String LOG_TAG = "TimerToNextAdsPage";
	private ScreenPage mActivity;
	private Long mCurrentPageId;
	/**
	 * Set only when many ads exist, and kept after run returns.
	 */
	private Page nextPage;
	
	public TimerToPageIdle(ScreenPage activity, Long currentPageId) {
		mActivity = activity;
		mCurrentPageId = currentPageId;
	}
	
	@Override
	public void run() {
		Log.i(LOG_TAG, "ads idle is done. launching next ads");
	
    	Long nextPageId;
    	
    	if(mActivity.getPageInfo().hasManyAds()){
    		DataSourcePage dsPage = new DataSourcePage(mActivity);
    		nextPage =  dsPage.getNextAds(mCurrentPageId);
    		nextPageId = nextPage.id;
    	}else{
    		nextPageId = mCurrentPageId;
    	}
    	
		Intent intent = new Intent(mActivity,ScreenPage.class);
		intent.putExtra("id",nextPageId);
		intent.putExtra("orientation",mActivity.getOrientation());
		intent.putExtra("prev_slot_id",-3L);
		intent.putExtra("prev_content_id",-3L);
		intent.putExtra("AS_ADVERTISEMENT", true);
        
		mActivity.startActivity(intent);
		mActivity.finish();
		
	}

}
