/*
 * A ScrollView that reports to its hosting BaseActivity whether its single child fits. After each
 * layout or scroll it compares the visible bottom edge with the child's bottom. onRequiresScroll
 * is called only after a layout that does not reach the end. onScrolledToBottom fires once, after
 * which no more checks are made.
 */
package com.google.android.gsf.login;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Tells its activity when its content doesn't fit (onRequiresScroll), and once it has been
 * scrolled to the end or fits (onScrolledToBottom).
 */
public class BottomScrollView extends ScrollView {
    /**
     * Latches true once the end is seen, so onScrolledToBottom is never sent twice.
     */
    private boolean mScrolledToBottom;

    public BottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        check(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        check(false);
    }

    private void check(boolean layout) {
        // With no child there is nothing to measure, and after the latch nothing more is reported.
        if (mScrolledToBottom || getChildCount() == 0) {
            return;
        }
        // The view must be inflated in a BaseActivity, or this cast throws.
        BaseActivity activity = (BaseActivity) getContext();
        // For example, scrollY 300 plus height 800 minus bottom padding 20 gives 1080, which
        // reaches a child bottom of 1080 and so counts as bottom. Content that fits at scrollY 0
        // counts as bottom on the first layout.
        if (getScrollY() + getHeight() - getPaddingBottom() >= getChildAt(0).getBottom()) {
            mScrolledToBottom = true;
            activity.onScrolledToBottom();
        } else if (layout) {
            // Scroll events never report this; only layouts do, and this may repeat on each layout
            // until the bottom is reached.
            activity.onRequiresScroll();
        }
    }
}
