/*
 * Shows a scrolling strip of news headlines on a ScreenPage and refreshes it every two minutes.
 * run() starts a runnable that reposts itself on the activity's handler. Each pass builds and
 * docks the holder through initView when rlNewsPluginHolder is null, then calls updateNews.
 * updateNews fetches the feed through NewsApi, parses it with Jackson into NewsResponse, joins the
 * titles into one line and sets it on the UI thread; a failed request hides the strip.
 * onActivityPause detaches the views, clears the holder field and cancels the pending pass, so the
 * next run() builds everything again.
 */
package com.lorrirex.fmt.plugin.news;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.activity.ScreenPage;
import com.lorrirex.fmt.plugin.scrollingtext.ScrollTextView;
import com.lorrirex.fmt.util.Screen;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;

import cz.msebera.android.httpclient.Header;

public class NewsWidget {
    /**
     * Holder of the scrolling text; null means initView must run before the next update. initView
     * sets it and onActivityPause clears it.
     */
    private RelativeLayout rlNewsPluginHolder;
    /**
     * True when the activity's layout already held a NewsPluginHolder at the last initView call.
     */
    private boolean isNewsExist;
    /**
     * Used for inflating, for the handler that drives the refresh loop, and for posting to the UI
     * thread.
     */
    private ScreenPage mActivity;

    public NewsWidget(ScreenPage activity) {
        mActivity = activity;
    }
    /**
     * Reuses a NewsPluginHolder already in the layout, or inflates one. It then docks it above the
     * menu ticker, or at the bottom of rlRoot when there is no ticker or the ticker sits
     * elsewhere. A reused holder is first taken out of its parent, as it is added to one on every
     * call.
     */
    public void initView(final ScreenPage activity){
        RelativeLayout.LayoutParams rlLpHolder;
        rlNewsPluginHolder = (RelativeLayout) activity.findViewById(R.id.NewsPluginHolder);
        isNewsExist = (rlNewsPluginHolder!=null);
        if(!isNewsExist){
            rlLpHolder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Inflating with a null parent drops the layout's root parameters, so rlLpHolder is
            // set on the view explicitly on the next line.
            rlNewsPluginHolder = (RelativeLayout) mActivity.getLayoutInflater().inflate(R.layout.plugin_news,null);
            rlNewsPluginHolder.setLayoutParams(rlLpHolder);
            float iconRatio = 1.38F;

            float tickerHeight = Screen.TICKER_SIZE * 1.7F;
            int iconSize = Math.round(tickerHeight * iconRatio);

            ScrollTextView scrollTextView = (ScrollTextView) rlNewsPluginHolder.findViewById(R.id.tvNewsText);
            // COMPLEX_UNIT_PX applies Screen.TICKER_SIZE as raw pixels, with no density scaling.
            scrollTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, Screen.TICKER_SIZE);
        }else{
            // The holder's own params are kept, and the rules added below are applied to them.
            rlLpHolder = (RelativeLayout.LayoutParams) rlNewsPluginHolder.getLayoutParams();
            ((ViewGroup) rlNewsPluginHolder.getParent()).removeView(rlNewsPluginHolder);
        }
        //check existing ticker
        ScrollTextView primaryScrollText = (ScrollTextView) activity.findViewById(R.id.tvTicker);
        boolean isScrollTextExist = (primaryScrollText != null);
        if (isScrollTextExist) {
            RelativeLayout oriScrollTextParent = (RelativeLayout)primaryScrollText.getParent();
            //check with parent id
            if (oriScrollTextParent.getId() == R.id.menu_navigation) {
                // ABOVE can only point at a sibling, which is why the holder goes into the
                // ticker's own parent.
                rlLpHolder.addRule(RelativeLayout.ABOVE, R.id.tvTicker);
                oriScrollTextParent.addView(rlNewsPluginHolder);
            } else {
                //custom ticker
                rlLpHolder.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                // With a custom ticker the strip is docked at the bottom of rlRoot instead. Any
                // non-zero subject turns the rule on.
                RelativeLayout rlRoot = (RelativeLayout) activity.findViewById(R.id.rlRoot);
                rlRoot.addView(rlNewsPluginHolder);
            }
        } else {
            rlLpHolder.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            RelativeLayout rlRoot = (RelativeLayout) activity.findViewById(R.id.rlRoot);
            rlRoot.addView(rlNewsPluginHolder);
        }
    }
    /**
     * Runs one pass at once. The runnable then reposts itself, so a single call keeps the strip
     * refreshing until onActivityPause removes it.
     */
    public void run(){
        reloadWidget.run();
    }

    private Runnable reloadWidget = new Runnable() {
        @Override
        public void run() {
            // The field is null on the first pass and after onActivityPause, and either case
            // rebuilds the view.
            if (rlNewsPluginHolder == null) {
                initView(mActivity);
            }
            // updateNews only sends the request, so the two-minute delay (1000 * 60 * 2 = 120000
            // ms) counts from sending, not from the reply.
            updateNews();

            //Run again in 2 mins
            mActivity.getHandler().postDelayed(reloadWidget, (1000 * 60 * 2));
        }
    };

    /**
     * Requests the feed and updates the strip from the handler's callbacks. A reply that arrives
     * after onActivityPause finds no holder by id and changes nothing.
     */
    public void updateNews() {

        NewsApi.get("", null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {
                ObjectMapper mapper = new ObjectMapper();
                // configure objectMapper
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Properties other than title are ignored. An empty string where an object is
                // expected is read as null instead of failing.
                mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
                try {
                    // The builder is final so the UI runnable below can read it.
                    final StringBuilder sb = new StringBuilder();
                    NewsResponse responses = mapper.readValue(responseByte, NewsResponse.class);
                    // If bernama_news is absent it is null, and the loop throws. The exception is
                    // caught below, so the strip keeps its previous text.
                    for (News news : responses.bernama_news) {
                        // Html.fromHtml decodes entities in the title. Concatenation then keeps
                        // only its plain text, and a run of spaces follows each title as a gap.
                        sb.append(Html.fromHtml("<b>" + news.title + "</b>") + "             ");
                    }
                    // View changes must happen on the UI thread, so they are posted there.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The holder is found by id rather than through the field, so a strip
                            // already detached by onActivityPause is left alone.
                            RelativeLayout rlNewsHolder = (RelativeLayout) mActivity.findViewById(R.id.NewsPluginHolder);
                            if (rlNewsHolder != null) {
                                ScrollTextView scrollTextView = (ScrollTextView) rlNewsHolder.findViewById(R.id.tvNewsText);
                                if (scrollTextView != null) {
                                    rlNewsHolder.setVisibility(View.VISIBLE);
                                    // A feed with zero headlines clears and hides the strip
                                    // instead of scrolling blank text.
                                    if (sb.length() == 0) {
                                        scrollTextView.setText("");
                                        rlNewsHolder.setVisibility(View.GONE);
                                    } else {
                                        // The leading spaces delay the first title when the scroll
                                        // starts.
                                        scrollTextView.setText("                  " + String.valueOf(sb));
                                        rlNewsHolder.setVisibility(View.VISIBLE);
                                    }
                                    // Scrolling restarts even when the strip was just hidden.
                                    scrollTextView.startScroll();
                                }
                            }
                        }
                    });
                } catch (JsonParseException e) {
                    // Parse failures are only logged. The strip keeps whatever it showed before.
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch(Exception e){
                    e.printStackTrace();
                }

            }

            // A failed request stops and hides the strip and empties its text until a later pass
            // succeeds.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable throwable) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout rlNewsHolder = (RelativeLayout)mActivity.findViewById(R.id.NewsPluginHolder);
                        if (rlNewsHolder != null) {
                            ScrollTextView scrollTextView = (ScrollTextView) rlNewsHolder.findViewById(R.id.tvNewsText);
                            if (scrollTextView != null) {
                                scrollTextView.pauseScroll();
                                rlNewsHolder.setVisibility(View.GONE);
                                scrollTextView.setText("");
                            }
                        }
                    }
                });
            }
        });
    }
    /**
     * Removes the text view and its holder, so a later run() builds the holder again through
     * initView(). It also stops the reload loop.
     */
    public void onActivityPause(){
        // The text view is looked up by id, so a second call after the views are gone skips to
        // clearing the field.
        ScrollTextView scrollTextView = (ScrollTextView) mActivity.findViewById(R.id.tvNewsText);
        if(scrollTextView!=null){
            scrollTextView.pauseScroll();
            scrollTextView.setText("");
            RelativeLayout parent = (RelativeLayout) scrollTextView.getParent();
            // Both the text view and its holder are detached. The next initView then finds no
            // NewsPluginHolder and inflates a new one.
            parent.removeView(scrollTextView);
            ((ViewGroup) parent.getParent()).removeView(parent);
        }
        // Cleared even when no view was found, so the next run() always goes through initView.
        rlNewsPluginHolder = null;
        // Stops the pending pass. A request already sent still gets its callback, but that
        // callback finds no holder.
        mActivity.getHandler().removeCallbacks(reloadWidget);
    }

}
