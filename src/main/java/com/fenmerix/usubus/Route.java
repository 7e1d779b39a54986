/*
 * Mutable holder for one route: a numeric id, a display name, a code and its list of stops. Fields
 * stay 0 or null until set, and setStops keeps the very list reference it is given.
 */
package com.fenmerix.usubus;

import java.util.List;

public final class Route {

    private int routeId;
    private String name;
    private String code;
    private List<Stop> stops;

    public final int getRouteId() {
        return this.routeId;
    }

    public final void setStops(List<Stop> value) {
        this.stops = value;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public final String getName() {
        return this.name;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getCode() {
        return this.code;
    }

    public final List<Stop> getStops() {
        return this.stops;
    }

    @Override
    public String toString() {
        // Gives the name followed by the id in parentheses, e.g. name "Blue" with id 4 yields
        // "Blue(4)"; an unset name prints as "null".
        return this.name + "(" + this.routeId + ")";
    }
}
