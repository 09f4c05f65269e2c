// Stand-in for the map (no tiles): keeps its type, camera, markers, lines and circles, and hands taps to the listeners.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.i;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c {
    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(i marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(i marker);

        void onMarkerDrag(i marker);

        void onMarkerDragEnd(i marker);
    }

    private static final double METERS_PER_DEGREE = 111320;

    final List<i> markers = new CopyOnWriteArrayList<>();
    final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final g uiSettings = new g();
    private int mapType = 1;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    OnMapClickListener clickListener;
    OnMapLongClickListener longClickListener;
    OnMarkerClickListener markerClickListener;
    OnMarkerDragListener markerDragListener;
    View view;

    // A switch MapViewFragment turns off; its callers do not tell which one it is, and the map face has nothing it could switch.
    public void a(boolean enabled) {
    }

    public int d() {
        return mapType;
    }

    public void a(int type) {
        mapType = type;
        refresh();
    }

    public g e() {
        return uiSettings;
    }

    public i addMarker(LatLng position) {
        i marker = new i(this, position);
        markers.add(marker);
        refresh();
        return marker;
    }

    public Polyline addPolyline(List<LatLng> points, int color, float width) {
        Polyline line = new Polyline(this, points, color, width);
        polylines.add(line);
        refresh();
        return line;
    }

    public Circle addCircle(LatLng center, double radiusMeters, int color) {
        Circle circle = new Circle(this, center, radiusMeters, color);
        circles.add(circle);
        refresh();
        return circle;
    }

    // Takes a marker, line or circle off the map.
    public void remove(Object shape) {
        markers.remove(shape);
        polylines.remove(shape);
        circles.remove(shape);
        refresh();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        refresh();
    }

    public void moveCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        refresh();
    }

    public LatLng getCameraTarget() {
        return target;
    }

    public float getCameraZoom() {
        return zoom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    // Redraws the map's view after a change.
    public void refresh() {
        if (view != null)
            view.postInvalidate();
    }

    // Linear projection around the camera target: 256 pixels span the world at zoom 0.
    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    private double latitudeScale() {
        return Math.max(0.01, Math.cos(Math.toRadians(target.latitude)));
    }

    LatLng toLatLng(float x, float y, int width, int height) {
        double dpp = degreesPerPixel();
        // Matches the SDK's Web Mercator latitude scale only at the target's latitude, so points
        // far north or south land away from where the SDK would draw them.
        return new LatLng(target.latitude - (y - height / 2f) * dpp * latitudeScale(),
                target.longitude + (x - width / 2f) * dpp);
    }

    PointF toPoint(LatLng position, int width, int height) {
        double dpp = degreesPerPixel();
        return new PointF((float) (width / 2f + (position.longitude - target.longitude) / dpp),
                (float) (height / 2f - (position.latitude - target.latitude) / (dpp * latitudeScale())));
    }

    float metersToPixels(double meters) {
        return (float) (meters / (degreesPerPixel() * latitudeScale() * METERS_PER_DEGREE));
    }

    i markerAt(float x, float y, int width, int height, float reach) {
        i[] all = markers.toArray(new i[0]);
        for (int n = all.length - 1; n >= 0; n--) {
            PointF p = toPoint(all[n].getPosition(), width, height);
            if (Math.hypot(p.x - x, p.y - y) <= reach)
                return all[n];
        }
        return null;
    }
}
