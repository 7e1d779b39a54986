/*
 * Screen that lists the stops of every route in a RecyclerView. onCreate sets up the list and a
 * TransitApi with this activity as listener, then requests routes. onRoutesLoaded stores them, and
 * refreshStops flattens them into one stop list that is posted to the UI thread and wrapped in a
 * new StopAdapter. Arrival and vehicle callbacks do nothing here, and the save menu item only
 * closes the screen.
 */
package com.fenmerix.usubus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class StopPicker extends AppCompatActivity implements RouteListener {

    private static final String logTag = StopPicker.class.getName() + "_LOG";
    private TransitApi api;
    private List<Route> routes;
    private RecyclerView recyclerView;

    /**
     * Static entry point for the Runnable in refreshStops; it runs on the UI thread because it
     * replaces the RecyclerView's adapter.
     */
    public static final void deliverStops(StopPicker picker, List<Stop> stops) {
        picker.bindStopAdapter(stops);
    }

    private final void bindStopAdapter(final List<Stop> stops) {
        StopAdapter adapter = new StopAdapter(stops, this);
        // Tells RecyclerView that each item's id stays the same across updates.
        adapter.setHasStableIds(true);
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRoutesLoaded(List<Route> routes) {
        // This can run on an OkHttp background thread, so the list is only stored here and the
        // views are touched later, inside refreshStops' UI-thread Runnable.
        this.routes = routes;
        this.refreshStops();
    }

    @Override
    public void onArrivalTimesLoaded(Map<Integer, ? extends List<Integer>> arrivalTimes) {
    }

    @Override
    public void onBusLocationsLoaded(List<BusLocation> busLocations) {
    }

    // Flattens the stops of all routes; each stop takes its route's code as color and name as description.
    public final void refreshStops() {
        final ArrayList<Stop> stops = new ArrayList<>();
        // Precondition: onRoutesLoaded has stored a non-null list, and every route's stop list is
        // non-null.
        Iterator<Route> routeIterator = this.routes.iterator();

        while(routeIterator.hasNext()) {
            Route route = routeIterator.next();
            Iterator<Stop> stopIterator = route.getStops().iterator();

            while(stopIterator.hasNext()) {
                Stop s = stopIterator.next();
                // The route's own Stop objects are changed in place, not copied; if one instance
                // appeared under two routes, it would end up with the later route's values.
                s.setColor(route.getCode());
                s.setDescription(route.getName());
                stops.add(s);
            }
        }

        // With no routes, or only empty stop lists, a single placeholder carries a message so the
        // list is never empty; its id stays 0.
        if (stops.size() == 0) {
            Stop placeholder = new Stop();
            placeholder.setName("No stops found - check your connection");
            placeholder.setDescription("");
            placeholder.setColor("#ffffff");
            placeholder.setRouteIds(new ArrayList<>());
            stops.add(placeholder);
        }

        // Reversal puts the last route's last stop first; the lone placeholder is unaffected.
        Collections.reverse(stops);
        // stops is effectively final, so the Runnable can capture it; the adapter is built only
        // once this runs on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                StopPicker.deliverStops(StopPicker.this, stops);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_stop_picker);
        this.recyclerView = this.findViewById(R.id.picker_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // TransitApi takes the listener first and the context second.
        this.api = new TransitApi(this, this);
        // Routes may arrive synchronously from the cache before onCreate returns, or later from a
        // network callback.
        this.api.fetchRoutes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save only calls finish(); the event still goes on to the superclass.
        if (id == R.id.action_save) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
