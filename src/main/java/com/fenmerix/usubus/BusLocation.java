package com.fenmerix.usubus;

import android.location.Location;

/**
 * Mutable holder for one vehicle position. Fields stay 0 or null until set, and distance is stored
 * as given, not computed here.
 */
public final class BusLocation {

    private int routeId;
    private Location location;
    private int heading;
    private int speed;
    private double distance;

    public final int getRouteId() {
        return this.routeId;
    }

    public final void setDistance(double value) {
        this.distance = value;
    }

    public final void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

    public final Location getLocation() {
        return this.location;
    }

    public final void setHeading(int heading) {
        this.heading = heading;
    }

    public final int getHeading() {
        return this.heading;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final double getDistance() {
        return this.distance;
    }


}
