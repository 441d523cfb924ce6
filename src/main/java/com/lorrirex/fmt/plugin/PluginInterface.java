/*
 * Declares the callbacks a plugin receives while a screen loads: slots and content views added,
 * content clicked, a page selected and loading finished.
 */
package com.lorrirex.fmt.plugin;

import android.view.View;

import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.view.SlotHolderLayout;

public interface PluginInterface {

	public void onLoad();
	public void onSlotAdded(SlotHolderLayout layoutPage, Slot slot);
	public void onContentAdded(Content content, View contentView);
	public void onClickContent(Content content);
	
	public void onPageSelected(Slot slot, View contentView, int contentSize);
	
	public void onLoadFinished();
	
	
}
