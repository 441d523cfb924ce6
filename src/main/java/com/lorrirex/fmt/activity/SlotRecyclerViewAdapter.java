/*
 * Binds one slot's content list to RecyclerView rows. Each row is a slot-sized RelativeLayout
 * holding an image, a DynamicTextView and a highlight overlay, and rows follow the ascending key
 * order of the LongSparseArray. Touches go through ContentOnTouchListener, which receives this
 * adapter and the row position, and notifyItemClicked moves the highlight by rebinding the
 * previous and new positions. Because holders are reused, onBindViewHolder resets the background,
 * visibility and touch listener on every bind.
 */
package com.lorrirex.fmt.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrirex.fmt.data.ContentOnTouchListener;
import com.lorrirex.fmt.data.orm.Content;
import com.lorrirex.fmt.data.orm.Slot;
import com.lorrirex.fmt.util.Setting;
import com.lorrirex.fmt.view.DynamicTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * {@link RecyclerView.Adapter} that displays the contents of a slot.
 */
public class SlotRecyclerViewAdapter extends RecyclerView.Adapter<SlotRecyclerViewAdapter.ViewHolder> {

    private final LongSparseArray<Content> contents;
    private final ScreenPage screenPage;
    private final Slot slot;
    private final Context context;
    /**
     * Both start at 0, so no row is highlighted before the first click: onBindViewHolder shows row
     * 0's highlight, then hides it again.
     */
    private int lastClickedPosition = 0;
    private int currentClickedPosition = 0;

    public SlotRecyclerViewAdapter(ScreenPage screenPage, LongSparseArray<Content> slotContents, Slot slot) {
        this.screenPage = screenPage;
        // The caller's array is kept, not copied by this code, so clear empties it for the caller
        // too.
        contents = slotContents;
        this.slot = slot;
        context = screenPage.getApplicationContext();
    }

    public void clear() {
        contents.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Clicking 2 then 5 leaves last at 2 and current at 5 and rebinds both rows; clicking the same
     * row twice makes them equal, so that row's highlight is hidden.
     */
    public void notifyItemClicked(int listPosition) {
        lastClickedPosition = currentClickedPosition;
        currentClickedPosition = listPosition;
        notifyItemChanged(lastClickedPosition);
        notifyItemChanged(currentClickedPosition);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Content content = getItem(position);
        // Clears any colour left from a previous binding before applying this content's.
        holder.rl.setBackground(null);
        if (content.background_color != null && content.background_color.length() == 6) {
            try {
                holder.rl.setBackgroundColor(Color.parseColor("#" + content.background_color));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The literal text null also counts as no file.
        if (content.content_file != null && content.content_file.length() > 0 && !content.content_file.equals("null")) {
            // Views are recycled, so an image or text hidden for earlier content is shown again.
            holder.iv.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + Setting.SAVE_PATH + content.content_file, holder.iv, Setting.getDisplayImageOptions());
        } else {
            holder.iv.setVisibility(View.GONE);
        }
        if (content.content_text != null && content.content_text.length() > 0) {
            holder.tv.setVisibility(View.VISIBLE);
            holder.tv.setContent(screenPage, content);
        } else {
            holder.tv.setVisibility(View.GONE);
        }

        // The highlight shows only on the clicked position, so a recycled holder loses its own.
        holder.highlight.setVisibility(View.INVISIBLE);
        if (currentClickedPosition == position) {
            holder.highlight.setVisibility(View.VISIBLE);
        }

        if (lastClickedPosition == position) {
            holder.highlight.setVisibility(View.INVISIBLE);
        }

        // A non-clickable item bound to a recycled holder drops the previous item's touch
        // listener.
        if (content.isClickAble()) {
            holder.rl.setOnTouchListener(new ContentOnTouchListener(
                    content, screenPage ,this, position, "list image " + position));
        } else {
            holder.rl.setOnTouchListener(null);
        }
    }

    /**
     * Position indexes the keys in ascending order.
     */
    public Content getItem(int position) {
        return contents.get(contents.keyAt(position));
    }


    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        ViewHolder vh = new ViewHolder(new RelativeLayout(screenPage));

        return vh;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rl;
        public ImageView iv;
        public DynamicTextView tv;
        public View highlight;

        /**
         * The row uses AbsListView.LayoutParams at the slot size; image and highlight share one
         * slot-sized RelativeLayout.LayoutParams, and the highlight is added last so it covers the
         * others.
         */
        ViewHolder(RelativeLayout rl) {
            super(rl);
            this.rl = rl;
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    slot.slot_width, slot.slot_height);
            rl.setLayoutParams(lp);

            iv = new ImageView(context);
            RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(slot.slot_width, slot.slot_height);

            iv.setLayoutParams(ivLp);
            tv = new DynamicTextView(context, slot);

            highlight = new View(context);
            highlight.setLayoutParams(ivLp);
            highlight.setVisibility(View.INVISIBLE);
            highlight.setBackgroundColor(Color.parseColor("#50FFFFFF"));
            rl.addView(iv);
            rl.addView(tv);
            rl.addView(highlight);
        }
    }
}
