/*
 * Adds horizontal gaps around RecyclerView items, converting the dp values it is given to pixels
 * with the system display density.
 */
package com.lorletor.cashbox.ui.product_basket;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpaceDecorator extends RecyclerView.ItemDecoration {

    private int mStartSpace;
    private int mMiddleSpace;
    private int mEndSpace;

    /**
     * Parameter order is start, end, middle. Example: 16 at density 2.0 gives 32 px; the int cast
     * drops any fraction.
     */
    public HorizontalSpaceDecorator(int start, int end, int middle) {
        mStartSpace = (int) (start * Resources.getSystem().getDisplayMetrics().density);
        mEndSpace = (int) (end * Resources.getSystem().getDisplayMetrics().density);
        mMiddleSpace = (int) (middle * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With more than one item, the last one gets the middle gap on its left and the end gap on
        // its right. A single item counts as the first and gets only the start gap.
        if (parent.getAdapter() != null && parent.getAdapter().getItemCount() > 1
                && parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.left = mMiddleSpace;
            outRect.right = mEndSpace;
        } else if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = mStartSpace;
            outRect.right = 0;
        } else {
            outRect.left = mMiddleSpace;
            outRect.right = 0;
        }
    }
}
