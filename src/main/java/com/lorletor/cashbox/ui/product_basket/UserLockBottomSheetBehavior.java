/*
 * A bottom sheet behaviour that can ignore user gestures. While locked, the touch and
 * nested-scroll overrides return false or skip the parent behaviour, so drags and flings do not
 * move the sheet. Only these gesture entry points are overridden; everything else behaves as in
 * BottomSheetBehavior. The lock flag is toggled from outside through setLocked.
 */
package com.lorletor.cashbox.ui.product_basket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Starts locked, so a sheet using this behaviour ignores gestures until setLocked(false) is
     * called.
     */
    private boolean mLocked = true;

    public UserLockBottomSheetBehavior() {
        super();
    }

    /**
     * This two-argument constructor is the form CoordinatorLayout uses when the behaviour is
     * declared in a layout.
     */
    public UserLockBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.mLocked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child,
                                         @NonNull MotionEvent event) {
        // The short-circuit keeps the parent from seeing the event at all while locked, so no drag
        // can begin.
        return !mLocked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return !mLocked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull V child, @NonNull View directTargetChild, @NonNull View target, int axes) {
        // Declining the start refuses nested scrolling. The later nested callbacks check mLocked
        // too, because the lock can be set mid-gesture, for example when the sheet reaches
        // expanded.
        return !mLocked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                  @NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        if (!mLocked) {
            // Skipping super leaves consumed untouched, so the scrolling child keeps all of dy and
            // the sheet does not move.
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                   @NonNull View target) {
        if (!mLocked) {
            super.onStopNestedScroll(coordinatorLayout, child, target);
        }
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                    @NonNull View target, float velocityX, float velocityY) {
        return !mLocked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
