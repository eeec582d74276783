/*
 * Adds vertical space only at the ends of a RecyclerView list: above the first item and below the
 * last, given in dp and converted to pixels with the system display density.
 */
package com.lorletor.cashbox.ui.product_basket;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TopAndBottomSpaceDecorator extends RecyclerView.ItemDecoration {
    private int mBottomSpace;
    private int mSpace;

    public TopAndBottomSpaceDecorator(int spaceHeight, int bottomSpaceHeight) {
        // Example: 16dp at density 2.0 gives 32px; the int cast drops any fraction.
        mSpace = (int) (spaceHeight * Resources.getSystem().getDisplayMetrics().density);
        mBottomSpace = (int) (bottomSpaceHeight * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last-item test runs first, so a single-item list gets bottom space only and no top
        // space.
        if (parent.getAdapter() != null && parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.top = 0;
            outRect.bottom = mBottomSpace;
        } else if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = mSpace;
            outRect.bottom = 0;
        }
    }
}
