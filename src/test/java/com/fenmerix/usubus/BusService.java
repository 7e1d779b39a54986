/*
 * Holds the canned bus data and the shared helpers used by the UI tests. As a JUnit rule it starts
 * a MockWebServer for each test, with itself as dispatcher, and points usubus.base_url at the
 * server before the test body runs. dispatch looks up each request path in bodies and counts it in
 * counts. serve can replace a body at any time, including mid-test. waitFor pumps the main looper
 * until a condition holds, and rows and cells flatten each on-screen list row into one string that
 * tests compare.
 */
package com.fenmerix.usubus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The bus data service of the tests, a JUnit rule: a MockWebServer, with Config's setting pointed
 * at it, that answers each path with the body given for it (404 without one) and counts the requests.
 */
final class BusService extends Dispatcher implements TestRule {
    // From the default location the nearest stops are Library, Old Main and Park and Ride; from
    // NEAR_STADIUM they are Stadium, Hospital and Park and Ride. Park and Ride has no estimate.
    static final String ROUTES = """
            [{"RouteID": 1, "Description": "Blue Loop", "MapLineColor": "#0033A0", "Stops": [
               {"RouteStopID": 1, "Line1": "(1) Library", "Latitude": 41.7453, "Longitude": -111.8100},
               {"RouteStopID": 2, "Line1": "(2) Stadium", "Latitude": 41.7600, "Longitude": -111.8200}]},
             {"RouteID": 2, "Description": "Green Line", "MapLineColor": "#2E8B57", "Stops": [
               {"RouteStopID": 11, "Line1": "(1) Old Main", "Latitude": 41.7448, "Longitude": -111.8090},
               {"RouteStopID": 12, "Line1": "Hospital", "Latitude": 41.7605, "Longitude": -111.8205}]},
             {"RouteID": 3, "Description": "Red Express", "MapLineColor": "#C8102E", "Stops": [
               {"RouteStopID": 21, "Line1": "Park and Ride", "Latitude": 41.7601, "Longitude": -111.8199},
               {"RouteStopID": 22, "Line1": "Downtown", "Latitude": 41.7000, "Longitude": -111.8300}]}]""";
    /**
     * Times are seconds. Stop 1 has an off-route estimate (vehicle 13), and stop 21 has no entry
     * at all. Shown as whole minutes by integer division, 551 is 9 min, 125 is 2 min and 37 is 0
     * min.
     */
    static final String ARRIVALS = """
            [{"RouteStopID": 1, "VehicleEstimates": [{"OnRoute": true, "SecondsToStop": 551, "VehicleID": 6},
               {"OnRoute": false, "SecondsToStop": 300, "VehicleID": 13}, {"OnRoute": true, "SecondsToStop": 125, "VehicleID": 7}]},
             {"RouteStopID": 2, "VehicleEstimates": [{"OnRoute": true, "SecondsToStop": 61, "VehicleID": 7}]},
             {"RouteStopID": 11, "VehicleEstimates": [{"OnRoute": true, "SecondsToStop": 37, "VehicleID": 9}]},
             {"RouteStopID": 12, "VehicleEstimates": [{"OnRoute": true, "SecondsToStop": 240, "VehicleID": 9}]},
             {"RouteStopID": 22, "VehicleEstimates": [{"OnRoute": true, "SecondsToStop": 420, "VehicleID": 14}]}]""";
    /**
     * Vehicle 3's route 7 does not appear in ROUTES, and vehicle 9 moves at only 0.5.
     */
    static final String VEHICLES = """
            [{"VehicleID": 6, "RouteID": 1, "Heading": 90, "GroundSpeed": 21.5, "Latitude": 41.747, "Longitude": -111.811},
             {"VehicleID": 9, "RouteID": 2, "Heading": 180, "GroundSpeed": 0.5, "Latitude": 41.76, "Longitude": -111.82},
             {"VehicleID": 3, "RouteID": 7, "Heading": 30, "GroundSpeed": 5, "Latitude": 41.75, "Longitude": -111.81}]""";
    /**
     * Latitude first, then longitude.
     */
    static final double[] NEAR_STADIUM = {41.7602, -111.8202};

    final MockWebServer server = new MockWebServer();
    /**
     * Concurrent maps, because dispatch runs on the server's threads while the test thread calls
     * serve and requests.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Keyed by the full request path, which includes the leading slash.
     */
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    BusService() {
        // These are the default bodies. Because dispatch reads the map on every request, a later
        // serve call changes all answers from then on.
        serve(Config.Companion.getROUTES_PATH(), ROUTES).serve(Config.Companion.getARRIVALS_PATH(), ARRIVALS)
                .serve(Config.Companion.getVEHICLES_PATH(), VEHICLES);
    }

    /** Runs each test with the server started. */
    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Set before start, so no request can reach the default queue dispatcher.
                server.setDispatcher(BusService.this);
                server.start();
                // The port is known only after start. Because Config reads this property on every
                // request, the app follows the server from here on.
                System.setProperty("usubus.base_url", server.url("/").toString());
                try {
                    test.evaluate();
                } finally {
                    // In finally, so the server stops even when the test fails.
                    server.shutdown();
                }
            }
        };
    }

    BusService serve(String path, String body) {
        // Stored with a leading slash to match RecordedRequest.getPath. A request that carries a
        // query string would not match and would get a 404.
        bodies.put("/" + path, body);
        return this;
    }

    int requests(String path) {
        // Zero for a path that has never been requested.
        return counts.getOrDefault("/" + path, 0);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Counted before the lookup, so requests answered with 404 count too.
        counts.merge(request.getPath(), 1, Integer::sum);
        String body = bodies.get(request.getPath());
        return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
    }

    /** Runs the main looper, where the app shows what arrives on OkHttp's threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. The condition is checked first, so a
        // condition that already holds returns at once.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs the tasks posted to the main looper, which is where the app applies results.
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the time ran out before the condition held.
        assertTrue(condition.getAsBoolean());
    }

    /** What each row of a list shows: its colour and its texts, joined by " | ". */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> cells = new ArrayList<>();
            cells(list.getChildAt(i), cells);
            rows.add(String.join(" | ", cells));
        }
        return rows;
    }

    /**
     * Depth-first, each parent before its children, so a row reads as, for example, "#0033A0 |
     * Stadium | Blue Loop | 1 min".
     */
    private static void cells(View view, List<String> cells) {
        if (view instanceof TextView) {
            cells.add(((TextView) view).getText().toString());
        } else if (view.getBackground() instanceof ColorDrawable) {
            // The mask drops alpha, so opaque 0xFF0033A0 prints as "#0033A0". A TextView adds only
            // its text, whatever its background.
            cells.add(String.format("#%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }
}
