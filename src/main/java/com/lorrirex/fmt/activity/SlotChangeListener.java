/*
 * Reacts to page changes of a slot's JazzyViewPager. Dragging counts as user activity and resets
 * the page's idle timeout to ads. Selecting a page records the shown content for tracking. It then
 * either starts a SlotVideoPlayer for video content or resets the adapter's video instance, and
 * forwards the selection to an enclosing plugin.
 */
package com.lorrirex.fmt.activity;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.FMTapp;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.SlotHolderLayout;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

public class SlotChangeListener implements ViewPager.OnPageChangeListener{

	private ScreenPage screenPage;
	private FMTapp app;
	private JazzyViewPager pager;
	
	public SlotChangeListener(ScreenPage screenPage, JazzyViewPager pager){
		this.screenPage = screenPage;
		this.app = (FMTapp) screenPage.getApplication();
		this.pager = pager;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
		switch(state){
		case ViewPager.SCROLL_STATE_DRAGGING:
			Log.i("ScreenPage", "Pager scroll state -> dragging" + pager.getCurrentItem() );
			
			// Only dragging restarts the timers; the settling and idle states are logged and
			// otherwise ignored.
			screenPage.resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS.intValue());
			screenPage.resetActivityRunMilis();
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			Log.i("ScreenPage", "Pager scroll state-> settling" + pager.getCurrentItem() );
			break;
		case ViewPager.SCROLL_STATE_IDLE:
			Log.i("ScreenPage", "Pager scroll state -> idle" + pager.getCurrentItem() );
			break;
		}
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		
		Log.i("ScreenPage", "Pager scroll state -> onPageSelected" + position );
		
		
		// The view is looked up for the pager's current item rather than for the position
		// argument; its tags carry the Content and Slot it shows.
		View currentView = pager.findViewFromObject(pager.getCurrentItem());
		
		/**
		 * run video player instance for running the video on background asynchronously. every time paging video will be fully control by the instance
		 */
		if(currentView != null){

			Content content = (Content) currentView.getTag(R.string.tag_content_data);
			Slot slot = (Slot) currentView.getTag(R.string.tag_content_slot);
			
			
			SlotPagerAdapter adapter = (SlotPagerAdapter) pager.getAdapter();
			
			if(content != null ){
				app.setTrackingContentDisplay(content);
			}
			
			// A video plays only when its view is a RelativeLayout; a null content also falls to
			// the else branch and resets the video instance.
			if( content != null && content.content_type == Content.ContentType.VIDEO){
								
				if(currentView instanceof RelativeLayout){
					Log.i("ScreenPage", "onPageSelected Pre run video playback (on idle): " +content.content_file );										
					new SlotVideoPlayer(screenPage, pager, currentView, content, slot);		
				}
					
			}else{
				
				adapter.resetVideoInstance();//reset the instance for next video
				
				Log.i("ScreenPage", "onPageSelected displaying other than video " +content);
			}
			
		}else{
			Log.i("ScreenPage", "onPageSelected current view null");
		}
		
		/**
		 * Call plugin interface page selected method which is inside SlotHolderLayout
		 */
		if( pager.getParent() instanceof SlotHolderLayout &&  pager.getParent().getParent() instanceof PluginInterface ){
			
			SlotHolderLayout rlSlotHolder = (SlotHolderLayout) pager.getParent();
			PluginInterface plugin = (PluginInterface) rlSlotHolder.getParent();
			plugin.onPageSelected(rlSlotHolder.getSlot(), currentView,  position);			
		}
		
		
	}
}
