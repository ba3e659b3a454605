package com.zalrara.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which, on large screens, picks the column count whose
 * item width comes closest to the screen width divided by the requested column count.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps this manager from holding the RecyclerView in memory once the view is
     * gone; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The most recent count passed to setSpanCount, which is also the starting point for
     * computeSpanCount. The computed counts go to GridLayoutManager directly, so they never
     * replace it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {

                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {

            // Recycler hasn't been attached to window
            return spanCount;
        }

        // A width of 0 means layout has not happened yet; a new listener is added each time this
        // path is taken.
        if (recyclerView.getWidth() == 0) {
            // Layout was not yet performed, register OnGlobalLayoutListener which will update span count when needed
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {

            int recyclerWidthPx = recyclerView.getWidth();
            // The target column width comes from the screen width, not the RecyclerView width, so
            // a narrower RecyclerView gets more columns.
            int requiredColumnWidthPx = DisplayUtils.getScreenWidth(context) / spanCount;

            int bestSpanCount = spanCount;

            int bestWidthDiffPx = Integer.MAX_VALUE;
            int previousWidthDiffPx = Integer.MAX_VALUE;

            final int spanRange = 9;
            // The search tries from spanCount up to spanCount + 8 columns and stops once the
            // difference starts to grow. For example, with a 1000 px RecyclerView and a 250 px
            // target starting at 3 columns: 3 gives a difference of 83, 4 gives 0, and 5 gives 50,
            // so the result is 4.
            for (int offset = 0; offset < spanRange; offset++) {
                final int spanCountTemp = spanCount + offset;
                final int itemWidthTemp = recyclerWidthPx / spanCountTemp;
                final int widthDiffTemp = Math.abs(itemWidthTemp - requiredColumnWidthPx);

                if (widthDiffTemp < bestWidthDiffPx) {

                    bestSpanCount = spanCountTemp;
                    bestWidthDiffPx = widthDiffTemp;

                } else if (widthDiffTemp > previousWidthDiffPx) {

                    return bestSpanCount;
                }
                previousWidthDiffPx = widthDiffTemp;
            }

            return bestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // spanCount still holds the requested count, so each attach searches from it again.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
