/*
 * Callbacks through which TransitApi delivers parsed routes, arrival times as a map of integer
 * keys to integer lists, and vehicle positions.
 */
package com.fenmerix.usubus;

import java.util.List;
import java.util.Map;

public interface RouteListener {

    void onRoutesLoaded(List<Route> routes);

    void onArrivalTimesLoaded(Map<Integer, ? extends List<Integer>> arrivalTimes);

    void onBusLocationsLoaded(List<BusLocation> busLocations);
}
