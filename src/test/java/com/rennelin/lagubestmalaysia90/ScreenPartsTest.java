/*
 * Robolectric tests for two screen components. `ColumnGridLayoutManager` derives its span count
 * from the width of the `RecyclerView` it is attached to, and `CustomCheckboxPreference` lifts its
 * title's line limit when bound. Each test hosts its views in a plain, set-up `Activity`.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    @Test
    public void gridSpanCountFollowsTheRecyclerWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Given its layout manager before its first layout, at width 0: recounted once laid out.
        RecyclerView recycler = new RecyclerView(activity);
        // 2 is only the starting count; the counts asserted below come from the view's width.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        // Fixes the recycler at 1080 pixels wide.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1080, 600));
        // Idling runs the pending layout pass, which gives the recycler its width and triggers the
        // recount.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1080, recycler.getWidth());
        // At width 1080 the count is 3, not the 2 it was given.
        assertEquals(3, layoutManager.getSpanCount());

        // Given to a view laid out at width 1080: counted at once.
        ColumnGridLayoutManager second = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(second);
        // Attaching to a view that already has its width recounts at once, with no further idle.
        assertEquals(3, second.getSpanCount());
        // Given back to the same view: counted again from 2, not from the 3 it holds.
        recycler.setLayoutManager(layoutManager);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWrapsOverSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title too long for one line of the settings screen");
        // The preference's own layout, as the settings screen's adapter inflates it.
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), new FrameLayout(activity), false);
        TextView title = view.findViewById(android.R.id.title);
        // As inflated, the title still has a line limit.
        assertNotEquals(Integer.MAX_VALUE, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // Binding sets the maximum lines to `Integer.MAX_VALUE`, which removes the limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // A layout without a title view is left alone.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(activity)));
    }
}
