/*
 * Checks the main activity's layout and the Refresh item. The tabs are Map, Nearest Stops and My
 * Stops, in that order. The activity has an AdView, and its menu has Settings and Refresh.
 * Selecting Refresh sends one more arrivals request from each stops tab, counted by BusService.
 */
package com.fenmerix.usubus;

import static com.fenmerix.usubus.BusService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.Menu;

import com.google.android.gms.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class TabLayoutActivityTest {
    @Rule
    public final BusService service = new BusService();

    @Test
    public void startShowsThreeTabsAnAdAndTheMenu() {
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Exactly three tabs, in this order.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Map", tabs.getTabAt(0).getText());
        assertEquals("Nearest Stops", tabs.getTabAt(1).getText());
        assertEquals("My Stops", tabs.getTabAt(2).getText());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("Refresh", menu.findItem(R.id.action_refresh).getTitle());
    }

    @Test
    public void refreshReloadsEveryTab() throws Exception {
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        // On the middle tab all three tabs are live; each stops tab has asked twice (view, resume).
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        String arrivals = Config.Companion.getARRIVALS_PATH();
        // Waiting for all four first requests keeps them from being mixed up with the requests
        // that Refresh sends.
        waitFor(() -> service.requests(arrivals) == 4);

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Two more requests, one from each stops tab: 4 + 2 = 6.
        waitFor(() -> service.requests(arrivals) == 6);
    }
}
