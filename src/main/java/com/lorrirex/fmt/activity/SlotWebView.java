/*
 * A WebView for a slot that loads one URL, set up at construction. Cookies are cleared, JavaScript
 * and the app cache are turned on, and each touch resets the activity's idle timeout. With a null
 * URL nothing is configured or loaded.
 */
package com.lorrirex.fmt.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorrirex.fmt.util.Setting;

public class SlotWebView extends WebView{
	
	private static final String LOG_TAG = "SlotWebView";
	private ScreenPage activity;
	private String url;
	
	public SlotWebView(String url,ScreenPage activity) {
		// Built on the activity, so the default chrome client can show a page's script dialogs in
		// its window; the activity also serves timers and cookies.
		super(activity);
		this.url = url;
		this.activity = activity;
		render();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void render(){
		if(url != null)
		{

			Log.i(LOG_TAG,"Loading ontouch_plugin_data: " + url);
			
			// Older platforms need CookieSyncManager created before CookieManager is used.
			// CookieManager is shared across the app, so clearing it removes cookies for every
			// WebView, not just this one.
			CookieSyncManager.createInstance(activity);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(true);
	
			WebSettings webViewSettings = this.getSettings();
			webViewSettings.setJavaScriptEnabled(true);
			// 100 * 1024 * 1024 = 104,857,600 bytes.
			webViewSettings.setAppCacheMaxSize(100*1024*1024); //100MB
			webViewSettings.setAppCacheEnabled(true);
			// A cached copy is used even when expired; the network is used only when no copy
			// exists.
			webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webViewSettings.setAppCachePath(Setting.CACHE_PATH);
			this.clearFormData();
			webViewSettings.setSavePassword(false);
			webViewSettings.setSaveFormData(false);
			
			this.loadUrl(url);
			this.setWebChromeClient(new WebChromeClient());
		    // Lets page media autoplay without a user tap.
		    this.getSettings().setMediaPlaybackRequiresUserGesture(false);
			
	        // Plugins are set only on API levels 8 through 17; JELLY_BEAN_MR2 is 18, so the upper
	        // bound excludes it.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO  &&  Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { 
	        	this.getSettings().setPluginState(WebSettings.PluginState.ON); 
	        }

			this.setWebViewClient(new WebViewClient() {
				@SuppressLint("NewApi")
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false keeps every navigation inside this view instead of handing
					// it to another app.
					return false;
				} 
				
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					super.onPageFinished(view, url);
				}
	        });
			

			this.setOnTouchListener(new View.OnTouchListener() {
			    
	            @Override 
	            public boolean onTouch(View v, MotionEvent event) {
	            	// Every touch event, including moves, resets the idle timeout to 120;
	            	// returning false lets the page still scroll and receive clicks.
	            	activity.resetPageIdleTimeout(120);
	            	return false; //false will continue the touch activity.
	            }	
			 });
	        
		}
	}
}
