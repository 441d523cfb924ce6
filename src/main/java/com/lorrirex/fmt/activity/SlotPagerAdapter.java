/*
 * Turns one slot's content list into JazzyViewPager pages: instantiateItem picks a view by content
 * type, sizes it to the slot and tags it with its content, type and display duration, while
 * destroyItem removes it through the pager's position map. reQuery fetches fresh content off the
 * main thread with RequeryContentTask, covering the next ten minutes of this slot's schedule. A
 * changed result is kept in nextContents rather than shown at once. reloadContentIfRequired later
 * swaps that result in, and because getItemPosition always reports POSITION_NONE, every page is
 * then rebuilt. An empty result restarts ScreenPage instead, and destroy cancels pending work and
 * leaves the adapter with no contents.
 */
package com.lorrirex.fmt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.lorrirex.fmt.R;
import com.lorrirex.fmt.data.ContentOnTouchListener;
import com.lorrirex.fmt.data.FMT;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Page;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.data.source.DataSourceContent;
import com.lorrirex.fmt.plugin.PluginInterface;
import com.lorrirex.fmt.util.DateUtil;
import com.lorrirex.fmt.util.EqualsUtil;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.DynamicTextView;
import com.lorrirex.fmt.view.ResizeableVideoView;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SlotPagerAdapter extends PagerAdapter {

    /**
     * Slot whose size every page takes and whose id selects the content in each requery.
     */
    private final Slot slot;
    /**
     * Hosting screen; supplies the context, orientation and pause callbacks, and is finished and
     * restarted when content runs out or an ad image is clicked.
     */
    private final ScreenPage activity;
    /**
     * Current pages keyed by content id; a page position is an index into the ascending keys, so
     * keys 7 and 3 put key 3 at position 0.
     */
    private LongSparseArray<Content> contents;
    private JazzyViewPager pager;
    private Page page;
    private Handler handler;
    /**
     * destroy removes this same instance from the handler's queue.
     */
    private RequeryRunnable requeryRunnable = new RequeryRunnable();
    /**
     * At most one requery task is live; starting another cancels this one.
     */
    private RequeryContentTask requery;
    /**
     * Supplied through setVideoInstance; this adapter only stops or detaches it.
     */
    private ResizeableVideoView video;
    /**
     * When false, video content falls through to the blank one-second placeholder.
     */
    private boolean displayVideo;
    private boolean isInteractive;
    /**
     * Changed content waiting to be shown; null means nothing is pending.
     */
    private LongSparseArray<Content> nextContents;

    public void setVideoInstance(ResizeableVideoView video) {
        this.video = video;
    }

    /**
     * Swaps in a no-op completion listener before detaching, so a completion after removal runs no
     * earlier handler; the view's parent must be a RelativeLayout for the cast to hold.
     */
    public void resetVideoInstance() {
        if (video instanceof ResizeableVideoView && video != null) {
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                }
            });
            ((RelativeLayout) video.getParent()).removeView(video);
            video = null;
            Log.i("ScreenPage", "Removing video");
        }
    }

    public SlotPagerAdapter(ScreenPage activity, Handler handler, JazzyViewPager pager, Page page, LongSparseArray<Content> contents, Slot slot, boolean displayVideo, boolean isInteractive) {
        this.activity = activity;
        this.contents = contents;
        this.pager = pager;
        this.page = page;
        this.slot = slot;
        this.displayVideo = displayVideo;
        this.isInteractive = isInteractive;
        this.handler = handler;
    }

    /**
     * Runs on the calling thread only to start the AsyncTask; runnable is called after the result
     * has been queued or has triggered a restart, but not when a newer requery cancels this one,
     * since a cancelled AsyncTask skips onPostExecute.
     */
    public void reQuery(Runnable runnable) {
        requeryRunnable.setOnFinish(runnable);
        requeryRunnable.run();

    }

    /**
     * Returns null when the loaded list equals the current one, so onPostExecute can tell
     * unchanged (null), emptied (size 0) and changed (size above 0) apart.
     */
    private class RequeryContentTask extends AsyncTask<String, Integer, LongSparseArray<Content>> {

        private static final String LOG_TAG = "RequeryContentTask";

        @Override
        protected LongSparseArray<Content> doInBackground(String... arg0) {
            Log.i(LOG_TAG, "Requery content - " + slot.slot_code + " ...");
            Long start_date = System.currentTimeMillis();
            // Ten minutes ahead: 1000 * 60 * 10 = 600000 ms after start.
            Long end_date = start_date + (1000 * 60 * 10);
            Log.d(LOG_TAG, "Start: " + start_date + " End: " + end_date);
            Log.d(LOG_TAG, "Start: " + DateUtil.getIsoFormatted(start_date) + " End: " + DateUtil.getIsoFormatted(end_date));
            FMT fmt = FMT.getFMT(activity.getApplicationContext());
            DataSourceContent dsContent = new DataSourceContent(activity.getApplicationContext());

            // The query is already filtered to slot.id, so only that key is read from the per-slot
            // map.
            LongSparseArray<LongSparseArray<Content>> newContent = dsContent.getPageContentsIndexBySlot(page, fmt.id, start_date, end_date, slot.id);
            LongSparseArray<Content> _contents = newContent.get(slot.id);

            // Unchanged content is reported as null so nothing gets queued.
            if (EqualsUtil.areListEqual(_contents, contents)) {
                _contents = null;
            }
            return _contents;
        }

        @Override
        protected void onPostExecute(
                LongSparseArray<Content> result) {
            super.onPostExecute(result);
            // Changed content is only queued; the visible pages stay until
            // reloadContentIfRequired.
            if (result != null && result.size() > 0) {
                setNextContent(null);
                setNextContent(result);
                Log.i(LOG_TAG, "Requery content changed - " + slot.slot_code);
            } else if (result != null && result.size() == 0) {
                setNextContent(null);
                Log.i(LOG_TAG, "Requery content changed got zero - " + slot.slot_code);
                // No relevant content refresh
                Intent i = new Intent(activity, ScreenPage.class);
                // The new ScreenPage gets the current orientation and this slot's id as extras,
                // and finishing this one leaves a single screen.
                i.putExtra("orientation", activity.getOrientation());
                i.putExtra("prev_slot_id", slot.id);
                activity.startActivity(i);
                activity.finish();
            } else {
                // No difference
                Log.i("Reload", "Requery content no changes - " + slot.slot_code);
                setNextContent(null);
            }
        }

    }

    /**
     * Public so it can also be posted to the handler; each run cancels any running task and starts
     * a fresh one on the thread pool rather than the default serial executor, so it does not wait
     * behind other AsyncTasks.
     */
    public class RequeryRunnable implements Runnable {

        private Runnable onFinish;

        public void run() {
            if (requery != null) {
                requery.cancel(true);
                requery = null;
            }
            // Adds the finish callback after the base onPostExecute has sorted the result.
            requery = new RequeryContentTask() {
                protected void onPostExecute(
                        LongSparseArray<Content> result) {
                    super.onPostExecute(result);
                    onFinish.run();
                }
            };

            requery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public void setOnFinish(Runnable runnable) {
            this.onFinish = runnable;
        }
    }

    @Override
    public int getCount() {
        // Zero after destroy, when contents is null.
        return contents == null ? 0 : contents.size();
    }

    /**
     * Rebuilds every page, since getItemPosition returns POSITION_NONE.
     */
    public void setContent(LongSparseArray<Content> contents) {
        this.contents = contents;
        this.notifyDataSetChanged();
    }

    public Content getItem(int position) {
        // Position indexes the keys in ascending order, not insertion order.
        return contents.get(contents.keyAt(position));
    }


    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // JazzyViewPager may wrap a page in an OutlineContainer, so the page object is matched
        // against the wrapper's first child.
        if (view instanceof OutlineContainer) {
            return ((OutlineContainer) view).getChildAt(0) == obj;
        } else {
            return view == obj;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged destroy and re-create every page, which content swaps rely
        // on.
        return POSITION_NONE;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        // Duration tags: 1 for missing files and unsupported types, default 15 for web and 10 for
        // images; PDF, loaded GIF and video views get none here.
        View view = null;
        Content content = getItem(position);
        if (content != null) {
            if (content.content_type == Content.ContentType.IMAGE) {
                // Image
                SlotContentImage img = new SlotContentImage(activity.getApplicationContext(), slot);
                img.setContent(content, position);
                view = img;
            } else if (content.content_type == Content.ContentType.PDF) {
                // PDF
                File file = new File(Setting.SAVE_PATH, content.content_file);
                // A missing PDF gets a blank view with duration 1 instead, so the slot moves on.
                if (file.isFile()) {
                    PDFView pdfView = new PDFView(activity.getApplicationContext(), null);
                    Log.i("ScreenPage", "PDF FILE");
                    pdfView.fromFile(file)
                            .enableSwipe(true)
                            .swipeHorizontal(true)
                            .enableDoubletap(false)
                            .defaultPage(0)
                            .enableAnnotationRendering(false)
                            .password(null)
                            .scrollHandle(null)
                            .load();
                    view = pdfView;
                } else {
                    Log.e("ScreenPage", "pdf file not found " + content.content_file);
                    view = new View(activity.getApplicationContext());
                    view.setTag(R.string.tag_content_duration, 1);
                }
            } else if (content.content_type == Content.ContentType.GIF) {
                // GIF
                File file = new File(Setting.SAVE_PATH, content.content_file);
                GifImageView gifView = new GifImageView(activity.getApplicationContext(), null);
                if (file.isFile()) {
                    try {
                        GifDrawable gifFromFile = new GifDrawable(file);
                        gifView.setImageDrawable(gifFromFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An unreadable GIF moves on after one second, as a missing one does.
                        gifView.setTag(R.string.tag_content_duration, 1);
                    }

                    view = gifView;
                } else {
                    Log.e("ScreenPage", "gif file not found " + content.content_file);
                    view = new View(activity.getApplicationContext());
                    view.setTag(R.string.tag_content_duration, 1);
                }
            } else if (content.content_type == Content.ContentType.VIDEO && displayVideo) {
                Log.i("ScreenPage", "Displaying content (video): " + position + " " + content.content_file);
                File fileVideo = new File(Setting.SAVE_PATH, content.content_file == null ? "" : content.content_file);
                if (fileVideo.isFile()) {
                    RelativeLayout rl = new RelativeLayout(activity.getApplicationContext());
                    rl.setLayoutParams(new RelativeLayout.LayoutParams(slot.slot_width, slot.slot_height));
                    rl.setGravity(Gravity.CENTER);
                    rl.setTag(R.string.tag_content_slot, slot);

                    view = rl;
                    view.setTag(R.string.tag_content_data, content);
                } else {
                    Log.e("ScreenPage", "Video file not found " + content.content_file);
                    view = new View(activity.getApplicationContext());
                    view.setTag(R.string.tag_content_duration, 1);
                }
            } else if (content.content_type == Content.ContentType.WEB && content.content_text.length() > 3) {
                final SlotWebView web = new SlotWebView(content.content_text, activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                web.setLayoutParams(lp);
                // Registered with the activity so the web view pauses along with the screen.
                activity.addOnPauseCallback(new Runnable() {
                    @Override
                    public void run() {
                        web.onPause();
                    }
                });
                view = web;
                view.setTag(R.string.tag_content_data, content);
                // A duration below 1, such as 0, becomes 15.
                view.setTag(R.string.tag_content_duration, content.duration < 1 ? 15 : content.duration);
            } else {
                view = new View(activity.getApplicationContext());
                view.setTag(R.string.tag_content_duration, 1);
            }
            view.setTag(R.string.tag_content_type, content.content_type);
        }
        // Every page is added at the slot's fixed size.
        container.addView(view, slot.slot_width, slot.slot_height);
        // For plugin pages, the page layout is cast to PluginInterface and told about each added
        // view.
        if (content != null && content.getPage().plugin_id > 0) {
            ((PluginInterface) content.getPage().getPageInfo().getPageLayout()).onContentAdded(content, view);
        }

        // Records the view by position so destroyItem can find it again through
        // findViewFromObject.
        pager.setObjectForPosition(view, position);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        // Removal looks the view up by position rather than using obj, then drops the map entry.
        pager.removeView(pager.findViewFromObject(position));
        pager.delObjectForPosition(position);
    }

    public void stopVideo() {
        // The instanceof test also rules out a null video.
        if (video instanceof ResizeableVideoView && video.isPlaying()) {
            video.stopPlayback();
        }
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    /**
     * Empties the array in place; it is the same object the caller passed to the constructor or
     * setContent.
     */
    public void clear() {
        contents.clear();
        notifyDataSetChanged();
    }

    private void setNextContent(LongSparseArray<Content> result) {
        this.nextContents = result;
    }

    /**
     * Does nothing when no change is pending; otherwise applies the queued content and rebuilds
     * all pages.
     */
    public void reloadContentIfRequired() {
        if (nextContents != null) {
            setContent(nextContents);
            nextContents = null;
            this.notifyDataSetChanged();
            Log.i("Reload", "Reloading content  - " + slot.slot_code);
        }
    }

    /**
     * Cancels the requery task, clears every pending handler callback and drops contents;
     * afterwards getCount is 0 and reQuery can no longer run.
     */
    public void destroy() {
        contents.clear();
        notifyDataSetChanged();

        if (requery != null) {
            requery.cancel(true);
            requery = null;
        }

        handler.removeCallbacks(requeryRunnable);
        handler.removeCallbacksAndMessages(null);
        requeryRunnable = null;
        handler = null;
        contents.clear();
        contents = null;
    }

    /**
     * Slot-sized layout holding the image, with optional download and text overlays stacked above
     * it in the order they are added.
     */
    private class SlotContentImage extends RelativeLayout {

        private RelativeLayout rlDownload;
        private Context context;
        private Slot slot;
        private ImageView iv;
        private ImageView ivQrCode;

        public SlotContentImage(Context context, Slot slot) {
            super(context);
            this.context = context;
            this.slot = slot;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(slot.slot_width, slot.slot_height);
            this.setLayoutParams(lp);

            iv = new ImageView(context);
            RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(slot.slot_width, slot.slot_height
            );
            iv.setLayoutParams(ivlp);
            this.addView(iv);
        }

        public void setContent(final Content content, final int position) {
            Log.i("ScreenPage", "Displaying content: " + position + " " + content.content_file);
            // Six hex digits such as FF8800 become #FF8800; a value Color.parseColor rejects
            // leaves the background unchanged.
            if (content.background_color != null && content.background_color.length() == 6) {
                try {
                    this.setBackgroundColor(Color.parseColor("#" + content.background_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (content.content_file != null && content.content_file.length() > 0) {
                File file = new File(Setting.SAVE_PATH, content.content_file == null ? "" : content.content_file);
                if (file.isFile()) {

                    // The URL is built by plain concatenation, so SAVE_PATH must end with a
                    // separator to match the File checked above.
                    ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + content.content_file, iv, Setting.getDisplayImageOptions());
                } else {
                    Log.e("ScreenPage", "image file not found " + content.content_file);
                }
            }

            // Clickable content gets its own touch handling; otherwise, on interactive ad pages, a
            // click restarts ScreenPage at this slot and content.
            if (isInteractive && content.isClickAble()) {
                iv.setTag(R.string.tag_content_data, content);
                iv.setOnTouchListener(new ContentOnTouchListener(content, activity, "pager image " + position));
            } else if (isInteractive && page.ads_status) {
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restart the screen page starting from this slot and content
                        Intent i = new Intent(activity, ScreenPage.class);
                        i.putExtra("orientation", activity.getOrientation());
                        i.putExtra("prev_slot_id", slot.id);
                        i.putExtra("prev_content_id", content.id);
                        activity.startActivity(i);
                        activity.finish();
                    }
                });
            }
            // A duration below 1 falls back to 10.
            this.setTag(R.string.tag_content_duration, content.duration < 1 ? 10 : content.duration);
            this.setTag(R.string.tag_content_data, content);
            // The download overlay appears only when the page has exactly one slot and a download
            // URL longer than one character.
            if (content.getPage() != null && content.getPage().getPageInfo() != null && content.getPage().getPageInfo().getSlots() != null && content.getPage().getPageInfo().getSlots().size() == 1
                    && content.download_file_url != null && content.download_file_url.length() > 1) {
                rlDownload = new SlotDownloadableContent(context, content.download_file_url, slot);
                this.addView(rlDownload);
            }
            // Text is added last, so it sits above the image and any download overlay.
            if (content.content_text != null && content.content_text.length() > 0) {
                DynamicTextView tv = new DynamicTextView(activity, slot);
                tv.setContent(activity, content);
                this.addView(tv);
            }
        }


    }
}
