/*
 * Loads the scrolling ticker text off the UI thread and shows it on the page. doInBackground, when
 * the network is up, asks DataSourceScrollText for entries active in the next minute and joins
 * their descriptions, each followed by four spaces. onPostExecute restarts the scroll only when
 * the trimmed text differs from what the ticker already shows, and hides the ticker when the text
 * is empty.
 */
package com.lorrirex.fmt.plugin.scrollingtext;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.data.ScrollText;
import com.lorrirex.fmt.data.source.DataSourceScrollText;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.NetIO;
import com.lorrirex.fmt.util.Screen;

import java.util.List;

public class DisplayScrollTextTask extends AsyncTask<String, Void, StringBuilder> {

	private static final String LOG = "ScrollText";
	private ScreenPage context;
	private ScrollTextView tvTicker;
	private Handler h;

	public DisplayScrollTextTask(ScreenPage c) {
		context = c;
	}

	@Override
	protected StringBuilder doInBackground(String... params) {
		StringBuilder text = new StringBuilder("");

		// Without a network the empty builder is returned, and onPostExecute then hides the
		// ticker.
		if (NetIO.NetworkAvailable(context))
		{
			Log.i(LOG, "Loading scroll text");
			DataSourceScrollText ds = null;
			try {
				ds = new DataSourceScrollText(context);
				Long start_date = System.currentTimeMillis();
				// The window runs from now to 60000 ms later.
				Long end_date = start_date + 60000; // 1 Minutes Later

				Log.d(LOG, "Start: " + start_date + " End: " + end_date);
				Log.d(LOG, "Start: " + DateUtil.getIsoFormatted((start_date)) + " End: " + DateUtil.getIsoFormatted((end_date)));

				List<ScrollText> textList = ds.getActiveTicker(start_date, end_date);
				ds.close();

				if(textList.size() > 0) {

					for (ScrollText t : textList) {
						text.append(t.description);
						text.append("    ");
					}

				}
				Log.i(LOG, "scroll text = " + text.toString());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (ds != null) {
					ds.close();
				}
			}
		}

		return text;
	}

	@Override
	protected void onPostExecute(StringBuilder text) {
		super.onPostExecute(text);
		tvTicker = context.getScrollTextView();
		if (tvTicker != null && text.length() > 0) {
			String currentText = tvTicker.getText().toString();
			// Both sides are trimmed, so the leading padding added on the last update does not
			// count as a change.
			if (currentText.trim().equals(text.toString().trim()))
				Log.i(LOG, "No change in scroll text");
			else {
				Log.i(LOG, "Scroll text changed");
				// The placeholder is set first so getScrollingLen measures it; counted =
				// floor(SCREEN_WIDTH / width), so 1080 / 60 gives 18 groups of five spaces before
				// the real text.
				tvTicker.setText("_____");
				int width = tvTicker.getScrollingLen();
				StringBuilder sb = new StringBuilder();
				int counted = (int) Math.floor((double)Screen.SCREEN_WIDTH / (double)width);
				for (int i=0; i < counted; i++) {
					sb.append("     ");
				}
				tvTicker.setText(sb.toString() + text.toString());
				tvTicker.setVisibility(View.VISIBLE);
				tvTicker.startScroll();
			}
		} else if (tvTicker != null) {
			tvTicker.setVisibility(View.INVISIBLE);
		}

	}

}
