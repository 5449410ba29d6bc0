/*
 * Makes a vertical staggered grid report a height tall enough for all its items, for use inside a
 * scrolling parent. With auto-measure off, onMeasure measures each item at column width, stacks it
 * onto the currently shortest column and sets the height to the tallest column plus padding.
 * Horizontal grids and exact heights use the normal measurement.
 */
package com.welvorio.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * 放在ScrollView里的瀑布流：测量时把所有行都量进去，列表高度等于最高一列
 */
public class FullyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    private final Rect decor = new Rect();

    public FullyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Auto-measure must be off, or RecyclerView would not call the onMeasure override below.
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        if (getOrientation() != VERTICAL || heightMode == View.MeasureSpec.EXACTLY) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthSpec);
        int spans = getSpanCount();
        // Each column gets an equal share of the inner width: 1080 px with no padding and 2 spans
        // gives 540.
        int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / spans;
        int[] columns = new int[spans];
        for (int i = 0; i < state.getItemCount(); i++) {
            View view = recycler.getViewForPosition(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            calculateItemDecorationsForChild(view, decor);
            int horizontal = decor.left + decor.right + lp.leftMargin + lp.rightMargin;
            // Decoration and margins are subtracted so each item is measured at its laid-out
            // width; a height that is not a fixed size is measured unbounded to get the content
            // height.
            int childWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth - horizontal), View.MeasureSpec.EXACTLY);
            int childHeightSpec = lp.height >= 0
                    ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(childWidthSpec, childHeightSpec);
            int shortest = 0;
            // Ties go to the lowest index: heights 300, 200, 100 fill columns as [300, 0], [300,
            // 200], [300, 300], giving a height of 300.
            for (int c = 1; c < spans; c++) {
                if (columns[c] < columns[shortest]) {
                    shortest = c;
                }
            }
            columns[shortest] += view.getMeasuredHeight() + decor.top + decor.bottom + lp.topMargin + lp.bottomMargin;
            // Views taken for measuring go back to the recycler for the real layout.
            recycler.recycleView(view);
        }
        int height = 0;
        for (int column : columns) {
            height = Math.max(height, column);
        }
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }
}
