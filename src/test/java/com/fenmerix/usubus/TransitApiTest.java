/*
 * Checks TransitApi against the local HTTP service run by the BusService rule. Each test starts
 * fetches, waits with waitFor until the Listener holds results or the server has counted the
 * requests, then asserts on what reached the listener. The Listener's fields are thread-safe
 * because they are written from whatever thread TransitApi calls back on while the test thread
 * polls them. Two tests also read the SharedPreferences file where route data is kept between
 * TransitApi instances.
 */
package com.fenmerix.usubus;

import static com.fenmerix.usubus.BusService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitApiTest {
    private static final Config.Companion CONFIG = Config.Companion;
    private final Listener listener = new Listener();
    @Rule
    public final BusService service = new BusService();
    private TransitApi api;
    private SharedPreferences prefs;

    /** Keeps what TransitApi hands on, as a fragment receives it. */
    private static final class Listener implements RouteListener {
        /**
         * A list of deliveries rather than the last one, so a test can count how often routes
         * arrived, e.g. once from the network and once from the preferences.
         */
        final List<List<Route>> routes = new CopyOnWriteArrayList<>();
        /**
         * Volatile so the polling thread sees the write; null means nothing was delivered.
         */
        volatile Map<Integer, ? extends List<Integer>> arrivals;
        volatile List<BusLocation> buses;

        @Override
        public void onRoutesLoaded(List<Route> routes) {
            this.routes.add(routes);
        }

        @Override
        public void onArrivalTimesLoaded(Map<Integer, ? extends List<Integer>> arrivalTimes) {
            arrivals = arrivalTimes;
        }

        @Override
        public void onBusLocationsLoaded(List<BusLocation> busLocations) {
            buses = busLocations;
        }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // JUnit builds a new test instance per test, so each test starts with an empty listener
        // and a fresh api.
        api = new TransitApi(listener, context);
        prefs = context.getSharedPreferences(CONFIG.getPREFS_NAME(), Context.MODE_PRIVATE);
    }

    @Test
    public void routesArrivalsAndVehiclesReachTheListenerParsed() throws Exception {
        api.fetchRoutes();
        api.fetchStopArrivals();
        api.fetchBusLocations();
        // The three fetches run together; the wait ends only when all three results have arrived.
        waitFor(() -> !listener.routes.isEmpty() && listener.arrivals != null && listener.buses != null);

        List<Route> routes = listener.routes.get(0);
        assertEquals("[Blue Loop(1), Green Line(2), Red Express(3)]", routes.toString());
        assertEquals("#0033A0", routes.get(0).getCode());
        assertEquals("[1:Library, 2:Stadium]", routes.get(0).getStops().toString());
        assertEquals(41.76, routes.get(0).getStops().get(1).getLocation().getLatitude(), 1e-9);
        // On-route estimates only, soonest first
        assertEquals(Arrays.asList(125, 551), listener.arrivals.get(1));
        assertEquals(5, listener.arrivals.size());
        BusLocation bus = listener.buses.get(0);
        assertEquals(1, bus.getRouteId());
        assertEquals(90, bus.getHeading());
        assertEquals(21.5, bus.getGroundSpeed(), 1e-9);
        assertEquals(-111.811, bus.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void routesAreAnsweredFromThePreferencesForTheRestOfTheDay() throws Exception {
        api.fetchRoutes();
        waitFor(() -> listener.routes.size() == 1);

        // Same day: answered at once, without a request
        new TransitApi(listener, RuntimeEnvironment.getApplication()).fetchRoutes();
        // No wait comes before this check, so the second instance must deliver the stored routes
        // before fetchRoutes returns.
        assertEquals(2, listener.routes.size());
        assertEquals(listener.routes.get(0).toString(), listener.routes.get(1).toString());
        // Still one request for the routes path, which shows the second answer came from the
        // preferences.
        assertEquals(1, service.requests(CONFIG.getROUTES_PATH()));

        // A stored day that is not today goes to the network
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // This gives a day that is never today and stays in 1..366: day 10 gives 11, day 365 gives
        // 366, and day 366 gives 0 + 1 = 1.
        prefs.edit().putInt(CONFIG.getPREFS_ROUTES_DAY(), today % 366 + 1).apply();
        api.fetchRoutes();
        waitFor(() -> listener.routes.size() == 3);
        assertEquals(2, service.requests(CONFIG.getROUTES_PATH()));
    }

    @Test
    public void badJsonAndFailedRequestsHandNothingOn() throws Exception {
        // Unparsable text, an empty object and a vehicle with only a route id; none of these may
        // reach the listener.
        service.serve(CONFIG.getROUTES_PATH(), "not json").serve(CONFIG.getARRIVALS_PATH(), "{}")
                .serve(CONFIG.getVEHICLES_PATH(), "[{\"RouteID\": 1}]");
        api.fetchRoutes();
        api.fetchStopArrivals();
        api.fetchBusLocations();
        // This waits on the server's count because the listener is expected to stay empty.
        waitFor(() -> service.server.getRequestCount() == 3);

        // url starts this server, and shutdown then closes it, so its address refuses connections;
        // the api was built earlier, so the property only counts if it is read when a request is
        // made.
        MockWebServer closed = new MockWebServer();
        System.setProperty("usubus.base_url", closed.url("/").toString());
        closed.shutdown();
        api.fetchRoutes();
        api.fetchStopArrivals();
        api.fetchBusLocations();
        // The sleep gives the failing calls time to end, and idle runs any task they posted to the
        // main looper before the asserts look.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.routes.isEmpty());
        assertNull(listener.arrivals);
        assertNull(listener.buses);
        // The failed routes fetch must not have stored any routes JSON.
        assertEquals("", prefs.getString(CONFIG.getPREFS_ROUTES_JSON(), ""));
    }
}
