/*
 * Checks the Nearest Stops tab. For each route, the tab lists the stop nearest the device if that
 * stop has on-route estimates. A pull-down refresh with no arrivals shows the "No buses running"
 * row. A reload that begins while the routes callback is still running leaves the list showing
 * that reload's times. Without a location grant, the activity asks once with request code 1, lists
 * stops from a default location and shows a toast for each refusal; a grant rebuilds the tabs.
 */
package com.fenmerix.usubus;

import static com.fenmerix.usubus.BusService.rows;
import static com.fenmerix.usubus.BusService.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyStopsFragmentTest {
    /**
     * Only coarse location is requested or granted.
     */
    private static final String[] COARSE = {Manifest.permission.ACCESS_COARSE_LOCATION};

    @Rule
    public final BusService service = new BusService();

    /**
     * Index 1 of the fragment manager's list is taken to be the Nearest Stops tab.
     */
    private static RecyclerView list(TabLayoutActivity activity) {
        Fragment tab = activity.getSupportFragmentManager().getFragments().get(1);
        return tab.getView().findViewById(R.id.fragment_my_recycler_view);
    }

    @Test
    public void listsEachRoutesNearestStopThatHasEstimatesLastRouteFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(BusService.NEAR_STADIUM[0]);
        here.setLongitude(BusService.NEAR_STADIUM[1]);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Set as the last known network location before the activity is built, so the first load
        // starts from near the stadium.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        RecyclerView list = list(activity);

        // Red Express is left out: its nearest stop, Park and Ride, has no estimate.
        List<String> expected = Arrays.asList("#2E8B57 | Hospital | Green Line | 4 min", "#0033A0 | Stadium | Blue Loop | 1 min");
        // From NEAR_STADIUM, Blue Loop's nearest stop is Stadium (61 s, 1 min), Green Line's is
        // Hospital (240 s, 4 min) and Red Express's is Park and Ride, which has no estimate.
        waitFor(() -> rows(list).equals(expected));

        // Pulled down with no buses running
        service.serve(Config.Companion.getARRIVALS_PATH(), "[]");
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().getFragments().get(1)).onRefresh();
        // An empty arrivals list gives the placeholder row rather than an empty list.
        waitFor(() -> rows(list).equals(Arrays.asList("#FFFFFF | No buses running |  | ")));
    }

    @Test
    public void aReloadWhileACallbackBuildsTheListLeavesItTheTimesItBeganWith() throws Exception {
        // No grant and no known location, so the default location is used.
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();
        RecyclerView list = list(activity);
        // Waits for the first load's two rows, so the later steps start from a settled tab.
        waitFor(() -> list.getChildCount() == 2);
        NearbyStopsFragment tab = (NearbyStopsFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // Parsed with the app's own parser, so the callback gets the same routes the server sends.
        List<Route> routes = RouteParser.instance.parseRoutes(BusService.ROUTES);
        // Arrivals are emptied first, so the reload started inside the callback sees no buses and
        // the expected end state is the placeholder row.
        service.serve(Config.Companion.getARRIVALS_PATH(), "[]");

        // The routes arrive, and while the callback goes through them a swipe reloads (once).
        tab.onRoutesLoaded(new AbstractList<Route>() {
            // Only the first call to iterator() triggers onRefresh, so exactly one reload begins
            // while the callback walks the routes.
            private boolean swiped;

            @Override
            public Iterator<Route> iterator() {
                if (!swiped) {
                    swiped = true;
                    tab.onRefresh();
                }
                // The reload has already begun before the callback receives this iterator.
                return routes.iterator();
            }

            @Override
            public Route get(int index) {
                // get and size read the parsed list directly and never trigger a reload.
                return routes.get(index);
            }

            @Override
            public int size() {
                return routes.size();
            }
        });
        // If the callback's rows were shown last, the list would keep the stops with times instead
        // of the placeholder.
        waitFor(() -> rows(list).equals(Arrays.asList("#FFFFFF | No buses running |  | ")));
    }

    @Test
    public void withoutPermissionItAsksAndListsFromTheDefaultLocation() throws Exception {
        TabLayoutActivity activity = Robolectric.buildActivity(TabLayoutActivity.class).setup().get();

        // The request is recorded when the activity is set up.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(COARSE, request.requestedPermissions);
        RecyclerView list = list(activity);
        // From the default location, Old Main has 37 s (0 min). Library's 551 s and 125 s come out
        // as "2 min, 9 min": the off-route 300 s is dropped and the rest are sorted soonest first.
        // Park and Ride has no estimate, so Red Express is left out.
        List<String> expected = Arrays.asList("#2E8B57 | Old Main | Green Line | 0 min", "#0033A0 | Library | Blue Loop | 2 min, 9 min");
        waitFor(() -> rows(list).equals(expected));
        // The check runs inside the map callback: without a grant, my-location is off.
        Fragment mapTab = activity.getSupportFragmentManager().getFragments().get(0);
        ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.fragment_map))
                .getMapAsync(map -> assertFalse(map.isMyLocationEnabled()));

        // Denied, or an empty answer: a toast; granted: the tabs are built again.
        activity.onRequestPermissionsResult(1, COARSE, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result, with no permissions and no grants, is also treated as a refusal.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Two toasts, one for each refusal.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Need location permissions!", ShadowToast.getTextOfLatestToast());
        ViewPager pager = activity.findViewById(R.id.pager);
        // Kept so the adapter after the grant can be compared by identity.
        PagerAdapter before = pager.getAdapter();
        // Granted in the shadow first, so the rebuilt tabs see the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(COARSE);
        activity.onRequestPermissionsResult(1, COARSE, new int[] {PackageManager.PERMISSION_GRANTED});
        // A new pager adapter shows that the tabs were rebuilt.
        assertNotSame(before, pager.getAdapter());
        // The count is unchanged, so a grant shows no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
