// Stand-in for a line drawn on the stand-in map: its points, colour and width.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final c map;
    private List<LatLng> points;
    public final int color;
    public final float width;

    public Polyline(c map, List<LatLng> points, int color, float width) {
        this.map = map;
        this.points = new ArrayList<>(points);
        this.color = color;
        this.width = width;
    }

    public List<LatLng> getPoints() {
        // Returns its own list, where the SDK returns a copy.
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.refresh();
    }

    public void remove() {
        map.remove(this);
    }
}
