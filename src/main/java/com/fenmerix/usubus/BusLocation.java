package com.fenmerix.usubus;

import android.location.Location;

/**
 * Mutable holder for one vehicle position. Fields stay 0 or null until set, and groundSpeed is
 * stored as given, not computed here.
 */
public final class BusLocation {

    private int routeId;
    private Location location;
    private int heading;
    private int speed;
    private double groundSpeed;

    public final int getRouteId() {
        return this.routeId;
    }

    public final void setGroundSpeed(double value) {
        this.groundSpeed = value;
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

    public final double getGroundSpeed() {
        return this.groundSpeed;
    }


}
