/*
 * Even spacing around the cells of a RecyclerView. space is in dp. A single-column list only gets
 * a gap below each row; grid cells get the gap on every side.
 */
package de.torteria.adfree;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean singleColumn;

    public SpacesItemDecoration(int space, boolean singleColumn) {
        this.space = space;
        this.singleColumn = singleColumn;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int px = Math.round(space * view.getResources().getDisplayMetrics().density);
        if (singleColumn) {
            outRect.set(0, 0, 0, px);
        } else {
            outRect.set(px, px, px, px);
        }
    }
}
