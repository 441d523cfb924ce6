/*
 * Crosswalk counterpart of the slot web view: loads one URL on construction after clearing and
 * enabling cookies, attaches resource and UI clients, and resets the activity's idle timeout to
 * 120 on every touch. With a null URL nothing is set up.
 */
package com.lorrirex.fmt.activity;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lorrirex.fmt.view.crosswalk.XWalkResourceClient;
import com.lorrirex.fmt.view.crosswalk.XWalkUIClient;
import com.lorrirex.fmt.view.crosswalk.XWalkView;

public class SlotXWalkView extends XWalkView{
	
	private static final String LOG_TAG = "SlotXWalkView";
	private ScreenPage activity;
	private String url;
	
	public SlotXWalkView(String url, ScreenPage activity) {
		super(activity);
		this.url = url;
		this.activity = activity;
		render();
	}
	

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void render(){
		if(url != null)
		{

			Log.i(LOG_TAG,"Loading ontouch_plugin_data: " + url);
			
			CookieSyncManager.createInstance(activity);
			CookieManager cookieManager = CookieManager.getInstance();
			// CookieManager is app-wide, so this clears cookies for every web view in the app.
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(true);
		    
		    this.setResourceClient(new XWalkResourceClient(this));
		    this.setUIClient(new XWalkUIClient(this) {
		    	
		    });

			this.load(url, null);

			this.setOnTouchListener(new View.OnTouchListener() {
        
		            @Override 
		            public boolean onTouch(View v, MotionEvent event) {
		            	activity.resetPageIdleTimeout(120);
		            	// Returning false passes the touch on to the view, so the page still
		            	// scrolls and receives clicks.
		            	return false; //false will continue the touch activity.
		            }	
	        });
					
	        
		}
	}

}
