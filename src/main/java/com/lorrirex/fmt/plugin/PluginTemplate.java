package com.lorrirex.fmt.plugin;

import android.view.View;

import com.lorrirex.fmt.data.orm.Content;

/**
 * Plugin callbacks. onViewAdded is called when a content is being created, it will specify to the user which view is added so they can modified or perform requred changes 
 *
 */
public interface PluginTemplate {
	
	/**
	 * The view passed here belongs to content c. Changes made to it apply to that content's
	 * display.
	 */
	public void onViewAdded(Content c, View view);
	
	/**
	 * Receives the Content that was clicked, not its View. Use onViewAdded to keep a reference to
	 * the view if it is needed.
	 */
	public void onClickContent(Content c);
	
	/**
	 * Will be called before anything is define, create any store or temp objects here
	 */
	public void onLoad();
	
	/**
	 * This will be called after all contents has been loaded in the manager
	 */
	public void onLoadFinished();
	
}
