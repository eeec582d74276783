/*
 * Adds horizontal space before the first item and after the last item of a RecyclerView, with none
 * between items.
 */
package com.lorletor.cashbox.ui.payment;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class StartAndEndSpaceDecorator extends RecyclerView.ItemDecoration {
    private int mLeft,
            mRight;

    public StartAndEndSpaceDecorator(int leftSpaceDp, int rightSpaceDp) {
        // Converts dp to px with the system density and truncates, so 16 dp at density 2.0 gives
        // 32 px.
        mLeft = (int) (leftSpaceDp * Resources.getSystem().getDisplayMetrics().density);
        mRight = (int) (rightSpaceDp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last position is checked first, so a single item gets only the right space.
        if (parent.getAdapter() != null && parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.left = 0;
            outRect.right = mRight;
        } else if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = mLeft;
            outRect.right = 0;
        } else {
            outRect.left = 0;
            outRect.right = 0;
        }
    }
}
