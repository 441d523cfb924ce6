package com.lorrirex.fmt.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid of spanCount columns: hSpacing between columns and
 * vSpacing between rows. With includeEdge the same gaps are also put around the outside.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int vSpacing;
    private int hSpacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int vSpacing, int hSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.vSpacing = vSpacing;
        this.hSpacing = hSpacing;
        this.includeEdge = includeEdge;
    }

    /**
     * Each column takes its share of the gaps so all cells keep the same width. For example 3
     * columns and hSpacing 30 without edges give (left, right) of (0, 20), (10, 10), (20, 0).
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Each item is taken to fill one span, so its column follows from the position alone.
        int column = position % spanCount;

        if (includeEdge) {
            // For example 3 columns and hSpacing 30 give (left, right) of (30, 10), (20, 20), (10,
            // 30): edges 30 and gaps 10 + 20 = 30.
            outRect.left = hSpacing - column * hSpacing / spanCount;
            outRect.right = (column + 1) * hSpacing / spanCount;

            // Only the first row gets a top edge; every row's bottom fills the gap below it, the
            // last row's making the bottom edge.
            if (position < spanCount) {
                outRect.top = vSpacing;
            }
            outRect.bottom = vSpacing;
        } else {
            outRect.left = column * hSpacing / spanCount;
            outRect.right = hSpacing - (column + 1) * hSpacing / spanCount;

            // Every row but the first gets the gap above it.
            if (position >= spanCount) {
                outRect.top = vSpacing;
            }
        }
    }
}
