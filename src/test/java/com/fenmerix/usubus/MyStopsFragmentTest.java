/*
 * Checks the My Stops tab: the stop ids saved in preferences come back as rows with route colour,
 * stop name, route name and minutes, and with nothing saved the tab shows a single placeholder
 * row. The shared myStops helper selects the third tab and finds the list; StopPickerTest uses it
 * too.
 */
package com.fenmerix.usubus;

import static com.fenmerix.usubus.BusService.rows;
import static com.fenmerix.usubus.BusService.waitFor;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyStopsFragmentTest {
    @Rule
    public final BusService service = new BusService();

    /** The My Stops list, once its tab has been chosen. */
    static RecyclerView myStops(TabLayoutActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Found by type, not by position in the fragment manager's list.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyStopsFragment) {
                return fragment.getView().findViewById(R.id.fragment_my_recycler_view2);
            }
        }
        // Raised when no MyStopsFragment exists after the third tab is selected.
        throw new AssertionError("no My Stops tab");
    }

    @Test
    public void listsTheSavedStopsWithTheirRoutesAndTimes() throws Exception {
        // Saved before the activity is built, so the tab reads them on creation: 2 is Stadium, 11
        // is Old Main and 21 is Park and Ride.
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.Companion.getPREFS_NAME(), Context.MODE_PRIVATE)
                .edit().putString(Config.Companion.getSELECTED_STOPS(), "2,11,21").apply();
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        RecyclerView list = myStops(activity);

        // Park and Ride has no estimate: no times
        List<String> expected = Arrays.asList("#C8102E | Park and Ride | Red Express | ",
                "#2E8B57 | Old Main | Green Line | 0 min", "#0033A0 | Stadium | Blue Loop | 1 min");
        // Old Main's 37 s is 0 min and Stadium's 61 s is 1 min. The expected rows run from the
        // last route to the first.
        waitFor(() -> rows(list).equals(expected));
    }

    @Test
    public void withNothingSavedSaysNoStopsSelected() throws Exception {
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        RecyclerView list = myStops(activity);
        // The placeholder row has a white swatch and empty route and times fields.
        waitFor(() -> rows(list).equals(Arrays.asList("#FFFFFF | No stops selected |  | ")));
    }
}
