// Stand-in for a circle drawn on the stand-in map: its centre, radius in metres and colour.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c;

public class Circle {
    private final c map;
    private LatLng center;
    private double radius;
    public final int color;

    public Circle(c map, LatLng center, double radius, int color) {
        this.map = map;
        this.center = center;
        this.radius = radius;
        this.color = color;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        map.refresh();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        map.refresh();
    }

    public void remove() {
        map.remove(this);
    }
}
