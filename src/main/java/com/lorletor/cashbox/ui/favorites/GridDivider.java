/*
 * Adds even spacing around the cells of a RecyclerView grid. The gap is converted from dp to
 * pixels once. Each item that does not span the full row gets left and right insets split by its
 * column, plus a bottom gap, so every gap between columns and at the outer edges is the same
 * width.
 */
package com.lorletor.cashbox.ui.favorites;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridDivider extends RecyclerView.ItemDecoration {

  private int mSpace;
  private int mColumnCount;

  public GridDivider(int space, int columnCount) {
    // space is given in dp and scaled by the system density, and the cast truncates: 8 dp at
    // density 2.0 gives 16 px.
    this.mSpace = (int) (Resources.getSystem().getDisplayMetrics().density * space);
    this.mColumnCount = columnCount;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    outRect.left = 0;
    outRect.right = 0;
    outRect.top = 0;
    outRect.bottom = 0;

    int position = parent.getChildAdapterPosition(view);
    int totalSpanCount = getTotalSpanCount(parent);
    int itemSpanSize = getItemSpanSize(parent, position);

    // If it's full span, there is no necessity for setting spaces.
    if (totalSpanCount == itemSpanSize) {
      return;
    }

    // Calculate current column.
    int currentColumn = position % mColumnCount;

    // Calculate left and right edge, and apply them.
    outRect.left = mSpace - (currentColumn * mSpace) / mColumnCount;
    outRect.right = ((currentColumn + 1) * mSpace) / mColumnCount;

    // Lastly, set top and bottom edge.
    outRect.top = 0;
    outRect.bottom = mSpace;
  }

  private int getTotalSpanCount(RecyclerView parent) {
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    return (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
  }

  private int getItemSpanSize(RecyclerView parent, int position) {
    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
    return (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) layoutManager).getSpanSizeLookup().getSpanSize(position) : 1;
  }
}
