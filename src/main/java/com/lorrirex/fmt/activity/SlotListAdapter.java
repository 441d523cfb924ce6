/*
 * Adapts the contents of one slot, held in a LongSparseArray, to list rows sized to the slot.
 * getView builds each row once, as an image with centred text over it, and stores a ViewHolder in
 * the row's tag. On every call it has the holder rebind the row to the content at that position,
 * covering background colour, image, text and touch handling.
 */
package com.lorrirex.fmt.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.ContentOnTouchListener;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.Setting;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SlotListAdapter extends BaseAdapter{

	private Context context;
	/**
	 * The caller's array is kept by reference, so clear() empties it for the caller as well.
	 */
	private LongSparseArray<Content> slotContents;
	private ScreenPage activity;
	private Slot slot;
	
	
    public SlotListAdapter(ScreenPage activity, Context context, LongSparseArray<Content> slotContents, Slot slot){
    	this.context = context;
    	this.slotContents = slotContents;
    	this.activity = activity;
    	this.slot = slot;
    }

    public int getCount() {       
        return slotContents.size();
    }

    /**
     * we must do on the fly model creation for the getItem
     */
    public Content getItem(int position) {  
    	// Positions index the array's keys in ascending order: with keys 5, 9 and 12, position 1
    	// returns the content stored under key 9.
    	return slotContents.get(slotContents.keyAt(position));
    }

    public long getItemId(int position) {        
        return 0;
    }
	
	/**
	 * This function will create row on demand
	 */
	public View getView(int position, View convertView, ViewGroup listView) {
		
		final Content content = getItem(position);
		
		ViewHolder vh;
		
		// if there is no child for this position then build it
		if(convertView == null){

			//create basically three view. root -> rl, before image and text over image
			
			RelativeLayout rl = new RelativeLayout(context);
			// The row and its image both take the slot's width and height, so every row has the
			// same size and the text is centred over the full image.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(slot.slot_width.intValue(), slot.slot_height.intValue());

			rl.setLayoutParams(lp);

			ImageView iv = new ImageView(context);

			RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(slot.slot_width.intValue(), slot.slot_height.intValue());

			iv.setLayoutParams(ivLp);

			TextView tv = new TextView(context);
			tv.setTextColor(Color.rgb(159, 182, 205));
			tv.setTextSize(11);
			tv.setGravity(Gravity.CENTER);

			RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvLp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
			tv.setLayoutParams(tvLp);

			rl.addView(iv);
			rl.addView(tv);


			vh = new ViewHolder(rl, iv, tv, activity);
			convertView = rl;

			// The holder is kept in the tag so that a recycled row skips building views and only
			// rebinds.
			convertView.setTag(vh);
			
		}
		else{
			//get the available view and update based on the current var values
			vh = (ViewHolder) convertView.getTag();			
		}		
		
		vh.setContent(content, position);
		
		return convertView;
	}

	
	
	public void clear(){
		slotContents.clear();
		// Notifying after clearing makes the list drop all rows, since getCount then returns 0.
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		RelativeLayout rl;
		ImageView iv;
		TextView tv;
		private ScreenPage activity;

		public ViewHolder(RelativeLayout rl,  ImageView iv, TextView tv, ScreenPage activity) {
			this.rl = rl;
			this.iv = iv;
			this.tv = tv;
			this.activity = activity;
		}

		public void setContent(Content content, int position) {
			
			// Only 6-digit hex such as "1A2B3C" is applied; other values leave the row without a
			// colour.
			rl.setBackground(null);
			if (content.background_color != null && content.background_color.length() == 6) {
				try {
					rl.setBackgroundColor(Color.parseColor("#" + content.background_color));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			
			// The literal string "null" counts as no file; otherwise the image is loaded from the
			// local save folder through the shared ImageLoader with the app's display options.
			if (content.content_file != null && content.content_file.length() > 0 && !content.content_file.equals("null") ) {
				
				// recycled rows may have hidden the image before
				iv.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage("file://"+ Setting.SAVE_PATH + content.content_file, iv, Setting.getDisplayImageOptions());
				
			} else {
				iv.setVisibility(View.GONE);
			}
			
			// Text is rendered as HTML and hidden when empty, so a row can show an image, text,
			// both or neither.
			if (content.content_text != null && content.content_text.length() > 0) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(Html.fromHtml(content.content_text));
			} else {
				tv.setVisibility(View.GONE);
			}
			
			// Non-clickable content clears the listeners, so a recycled row acts on no earlier
			// content.
			if (content.isClickAble()) {
				iv.setTag(R.string.tag_content_data, content);
				// Both the image and the row get a listener labelled with the row position, so a
				// touch on either one reaches the same content.
				iv.setOnTouchListener(new ContentOnTouchListener(content, activity, "list item "+ position));
				rl.setOnTouchListener(new ContentOnTouchListener(content, activity, "list image "+ position));
			} else {
				iv.setOnTouchListener(null);
				rl.setOnTouchListener(null);
			}

		}
	}

	
	private class WorkerTask extends AsyncTask<Object, Object, Object> {
		
		public WorkerTask(ViewHolder vh) {
			
		}

		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}	
}
