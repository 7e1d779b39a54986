/*
 * Mutable holder for one stop: a numeric id, name, position, the ids of the routes it serves, and
 * a color and description. StopPicker.refreshStops overwrites the color and description with its
 * route's code and name. Fields stay 0 or null until set.
 */
package com.fenmerix.usubus;

import android.location.Location;

import java.util.List;

public final class Stop {

    private int stopId;
    /**
     * Holds a route code once StopPicker has filled it, or "#ffffff" on StopPicker's placeholder
     * stop.
     */
    private String color;
    private String name;
    private Location location;
    private List<Integer> routeIds;
    private String description;

    public final int getStopId() {
        return this.stopId;
    }

    public final void setRouteIds(List<Integer> value) {
        this.routeIds = value;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public final Location getLocation() {
        return this.location;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getName() {
        return this.name;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public final List<Integer> getRouteIds() {
        return this.routeIds;
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getColor() {
        return this.color;
    }

    @Override
    public String toString() {
        // Joins id and name with a colon, e.g. id 12 and name "Main St" give "12:Main St"; the
        // placeholder stop shows id 0.
        return String.valueOf(this.stopId) + ":" + this.name;
    }
}
