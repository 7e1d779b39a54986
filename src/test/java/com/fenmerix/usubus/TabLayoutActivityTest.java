package com.fenmerix.usubus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
