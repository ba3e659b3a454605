/*
 * Robolectric tests of the span count ColumnGridLayoutManager settles on, using a RecyclerView
 * laid out at twice the screen width. The Config qualifiers set the screen size class and width
 * per test. The same setup then yields a widened count on the xlarge screen and the requested
 * three on a normal one.
 */
package com.zalrara.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A RecyclerView twice as wide as the screen, shown in an activity, with three columns asked.
     */
    private static ColumnGridLayoutManager shown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // At mdpi one dp is one pixel, so w1000dp gives a 2000 px wide view.
        int width = 2 * activity.getResources().getDisplayMetrics().widthPixels;
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-xlarge-mdpi")
    public void onALargeScreenColumnsKeepTheRequestedWidth() {
        // 1000 px / 3 = 333 px columns: 2000 px holds 6 of them.
        assertEquals(6, shown().getSpanCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void elsewhereTheRequestedCountStays() {
        assertEquals(3, shown().getSpanCount());
    }
}
