/*
 * Plays a slot's video file inside the slot's page view and ties playback to the pager and to the
 * activity's idle and ads timers. The constructor stores its inputs and renders at once. Rendering
 * stops the pager's slot timer, builds a video view sized to the slot, and registers it with the
 * pager adapter as the current video. The touch listener relaunches the activity in ads mode or
 * passes a short tap to clickable content. On completion, the page switches to ads, moves to the
 * next ad or restarts pager auto-scroll.
 */
package com.lorrirex.fmt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.lorrirex.fmt.data.PageInfo;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.ResizeableVideoView;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.Calendar;

@SuppressWarnings(value = {"unchecked","rawtypes"})
public class SlotVideoPlayer {
	
	private static final String LOG_TAG = "SlotVideoPlayer";
	private ScreenPage activity;
	private JazzyViewPager pager;
	private SlotPagerAdapter adapter;
	private View currentView;
	private RelativeLayout rlVideoHolder;
	private ResizeableVideoView videoView;
	private Content content;
	private Slot slot;
	private Handler replayAfterPauseHandler;
	private int videoPausePosition;
	private int replayAfterLastPosition;
	private Runnable replayAfterPauseRunnable;
	
	// Rendering runs inside the constructor, so every field it reads is assigned first;
	// currentView must be a RelativeLayout, because render casts it to one.
	public SlotVideoPlayer(ScreenPage activity,JazzyViewPager pager, View currentView, Content content, Slot slot){
			
			this.activity = activity;
			this.pager = pager;
			this.currentView = currentView;
			this.content = content;
			this.slot = slot;
			render();
			
	}
	
	@SuppressLint("ClickableViewAccessibility") 
	private void render(){
		adapter = (SlotPagerAdapter) pager.getAdapter();
		// Clears any video the adapter still tracks before this one is registered with
		// setVideoInstance below.
		adapter.resetVideoInstance();
		
		//Stop the timer to the next slot.
		if(pager.getTimer() != null){
			// Keeps the pager from moving to the next slot while the video plays; the completion
			// handler turns scrolling back on with setAutoScroll(0).
			pager.getTimer().cancel();
		}
		
		
		rlVideoHolder = (RelativeLayout) currentView;
		videoView = new ResizeableVideoView(activity);
		videoView.setVideoSize(slot.slot_width,slot.slot_height);
		// The file path is SAVE_PATH joined directly to the content file name, with no separator
		// added between them.
		videoView.setVideoPath(Setting.SAVE_PATH+content.content_file);
		rlVideoHolder.addView(videoView);
		adapter.setVideoInstance(videoView);
        
        replayAfterPauseHandler = new Handler();
        
        videoView.setOnTouchListener(new View.OnTouchListener() {
            private long startClickTime;
          
            // Milliseconds between DOWN and UP below which a touch counts as a click: an UP 150 ms
            // after DOWN is a click, one at 250 ms is not.
            private long MAX_CLICK_DURATION = 200;

			@Override 
            public boolean onTouch(View v, MotionEvent event) {
				// Only a DOWN that reaches the end of its case returns true, which claims the
				// gesture so the matching UP is sent to this listener; UP itself returns false.
				boolean handled = false;
				long clickDuration = 0;
                switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN: {
                    Log.i(LOG_TAG,"video touch DOWN occured");
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    
					//Reset Ads Timer. 
					if(!activity.isRunAsAds() && !content.content_type_original.equals(Content.ContentTypeOriginal.GIF)){
						if(videoView.isPlaying()){
							activity.resetPageIdleTimeout(Setting.TIMEOUT_TO_ADS);	
						}
						else{
							//Stop video timer. video is not playing
							activity.cancelAdsTimer();
							break;
						}
					}
					handled = true;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                	// startClickTime starts at 0, so an UP with no DOWN recorded gives a huge
                	// duration and never counts as a click.
                	clickDuration = Calendar.getInstance().getTimeInMillis()-startClickTime;
                	Log.i(LOG_TAG,"video touch UP occured. duration="+clickDuration);
                	
					// In ads mode any UP, short or long, stops the video and restarts ScreenPage
					// with this slot and content as the previous ones.
					if(activity.isRunAsAds()){
						Log.i(LOG_TAG,"video ads touch down occured ");
						videoView.stopPlayback();
						adapter.resetVideoInstance();
						
	                	//Do Restart
	                	Intent intent = new Intent(activity, ScreenPage.class);
						intent.putExtra("prev_slot_id",slot.id);
						intent.putExtra("prev_content_id",content.id);
						activity.startActivity(intent);
						activity.finish();
					}
					else{
	                	if(clickDuration<MAX_CLICK_DURATION){
	                		Log.i(LOG_TAG,"video slot mode is interactive");
		                	//We only interactive for content which has action.
	                     	if(content.isClickAble()){
	                     		// The adapter drops its video reference before the content handles
	                     		// the click.
	                     		adapter.resetVideoInstance();
	                     		content.onClick(activity,event);
	                     	}
	                	} 
	                }

                    break;
                }
                }
                return handled;
            }	

        });
                
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				
				//Cancel Ads timer unless this page rotates through many ads.
				PageInfo pageInfo = activity.getPageInfo();

				// The ads timer is kept only when the activity runs as ads on a page with many
				// ads, so those ads keep rotating during playback.
				if(!activity.isRunAsAds() || !pageInfo.hasManyAds()){
					activity.cancelAdsTimer();
				}
					
				Log.i(LOG_TAG,"Starting video playback :" + content.content_file);
				// setVideoPath only prepares the media; playback starts here once preparation is
				// done.
				mp.start();
			}
	
		});
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    @Override
		    public void onCompletion(MediaPlayer mp) {

		    	Log.i(LOG_TAG,"Finishing video playback : " + content.content_file);
		    	videoView.setVisibility(View.GONE);
		    	adapter.resetVideoInstance();
		    	
		    	PageInfo pageInfo = activity.getPageInfo();
		    	
				// Three cases. A non-ads page with an advertisement, running longer than
				// TIMEOUT_TO_ADS times 1000 ms, gets a timeout of 1 so ads launch. An ads page
				// with many ads moves on once run time passes the slot's max display time and
				// otherwise resumes scrolling. Any other page resumes scrolling.
				if(activity.getActivityRunMilis() > (Setting.TIMEOUT_TO_ADS*1000L) && pageInfo.getPage().ads_status == false && pageInfo.hasAdvertisement() ){
					activity.resetPageIdleTimeout(1);
					Log.i(LOG_TAG,"Video finished. Launch default ads");
				}

				else if(activity.isRunAsAds() && pageInfo.hasManyAds()){
					Log.i(LOG_TAG,"Video finished in page with many ads");
					if(activity.getActivityRunMilis() > pageInfo.getSlotMaxDisplayTime()){
						activity.resetPageIdleTimeout(0L);
					}
					else{
						pager.setAutoScroll(0);
					}
				}
				else{
					pager.setAutoScroll(0);
					Log.i(LOG_TAG,"Video finished. Restart video.");
				}
				
		    }
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			  @Override
			  public boolean onError(MediaPlayer mp, int what, int extra) {
			    Log.e(LOG_TAG,"Video Error: what:"+what+"extra:"+extra);
			    // Returning false leaves the error unhandled, so the video view's default error
			    // handling runs.
			    return false;
			  }
			}); 
		
	}
	
	// Runnable that stops playback of the video it was given; a null video is ignored.
	private class VideoOnPauseCallback implements Runnable {
	    private VideoView video;
	    public VideoOnPauseCallback(VideoView video ) {
	        this.video = video;
	    }
	
	    @Override
	    public void run() {
	    	Log.i(LOG_TAG,"Stopping video callback");
	        if(this.video != null) {
	            this.video.stopPlayback();
	        }
	    }
	}
	
	// Runnable that seeks the given video to lastPosition and starts it; lastPosition is unboxed
	// for seekTo, so it must not be null.
	private class VideoResumeCallback implements Runnable {
	    private VideoView video;
	    private Integer lastPosition;
	    public VideoResumeCallback(VideoView video,Integer lastPosition) {
	        this.video = video;
	        this.lastPosition = lastPosition;
	    }
	
	    @Override
	    public void run() {
	        if(this.video != null) {
	            this.video.seekTo(this.lastPosition);
	            this.video.start();
	        }
	    }
	}
}
