/*
 * Drives the stop picker the way a user does. The main activity's Settings item yields an intent.
 * The picker is built from that intent, and the named rows are clicked once the list matches the
 * expected rows; then Save is pressed. The main activity is restarted and My Stops is checked.
 * Separately, an empty routes answer makes the picker show its no-stops row.
 */
package com.fenmerix.usubus;

import static com.fenmerix.usubus.BusService.rows;
import static com.fenmerix.usubus.BusService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StopPickerTest {
    @Rule
    public final BusService service = new BusService();

    /** Opens the picker from the Settings menu, ticks the box of each row named, and saves. */
    private static void pick(ActivityController<TabLayoutActivity> main, List<String> expected, int... rows) throws Exception {
        // The click only records the intent; the picker activity is built by hand from it below.
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Paused and stopped here, and later restarted and resumed as on a return from the picker,
        // so My Stops loads again on resume.
        main.pause().stop();
        StopPicker picker = Robolectric.buildActivity(StopPicker.class, intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.picker_recycler_view);
        // Waiting for the exact rows first makes the indexes point at the intended stops.
        waitFor(() -> rows(list).equals(expected));
        // A click toggles the box, so naming a row that is already ticked unticks it.
        for (int row : rows) {
            ((CheckBox) list.getChildAt(row).findViewById(R.id.stop_check)).performClick();
        }
        shadowOf(picker).clickMenuItem(R.id.action_save);
        // Saving finishes the picker.
        assertTrue(picker.isFinishing());
        main.restart().resume();
    }

    @Test
    public void ticksSavedInThePickerAreMyStops() throws Exception {
        ActivityController<TabLayoutActivity> main = Robolectric.buildActivity(TabLayoutActivity.class).setup();
        RecyclerView myStops = MyStopsFragmentTest.myStops(main.get());

        // Picker rows have no times, and they list the stops of ROUTES in reverse order: last
        // route first, and each route's stops last first.
        List<String> allStops = Arrays.asList("#C8102E | Downtown | Red Express", "#C8102E | Park and Ride | Red Express",
                "#2E8B57 | Hospital | Green Line", "#2E8B57 | Old Main | Green Line",
                "#0033A0 | Stadium | Blue Loop", "#0033A0 | Library | Blue Loop");
        // Rows 3 and 4 are Old Main (11) and Stadium (2).
        pick(main, allStops, 3, 4);
        List<String> twoStops = Arrays.asList("#2E8B57 | Old Main | Green Line | 0 min", "#0033A0 | Stadium | Blue Loop | 1 min");
        // Old Main's 37 s is 0 min and Stadium's 61 s is 1 min.
        waitFor(() -> rows(myStops).equals(twoStops));

        // Unticking Stadium drops it
        pick(main, allStops, 4);
        // Row 4, Stadium, was ticked and is now unticked; Old Main stays.
        waitFor(() -> rows(myStops).equals(twoStops.subList(0, 1)));
    }

    @Test
    public void withNoRoutesSaysNoStopsFound() throws Exception {
        // Served before the picker is built, so its only load sees no routes.
        service.serve(Config.Companion.getROUTES_PATH(), "[]");
        // Built without an intent, since only the empty list is checked.
        StopPicker picker = Robolectric.buildActivity(StopPicker.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.picker_recycler_view);
        waitFor(() -> rows(list).equals(Collections.singletonList("#FFFFFF | No stops found - check your connection | ")));
    }
}
