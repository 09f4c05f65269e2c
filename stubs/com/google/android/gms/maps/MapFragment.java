// Stand-in for the map fragment: its view is a plain solid map face that draws the shapes and turns taps into positions.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.i;

import java.util.List;

public class MapFragment extends Fragment {
    private final c map = new c();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view here is a flat colour with the shapes and markers drawn on it and no tiles,
        // panning or zooming, unlike the library's fragment, which shows a MapView of map tiles
        // the user can pan and zoom.
        return new MapFace(getActivity(), map);
    }

    public c c() {
        return map;
    }

    private static class MapFace extends View {
        private final c map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestures;
        private final float reach;
        private i dragged;

        MapFace(Context context, final c map) {
            super(context);
            this.map = map;
            map.view = this;
            reach = 24 * context.getResources().getDisplayMetrics().density;
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    i marker = map.markerAt(e.getX(), e.getY(), getWidth(), getHeight(), reach);
                    if (marker != null) {
                        if (map.markerClickListener != null)
                            map.markerClickListener.onMarkerClick(marker);
                    } else if (map.clickListener != null) {
                        map.clickListener.onMapClick(position(e));
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    i marker = map.markerAt(e.getX(), e.getY(), getWidth(), getHeight(), reach);
                    if (marker != null && marker.isDraggable()) {
                        dragged = marker;
                        if (map.markerDragListener != null)
                            map.markerDragListener.onMarkerDragStart(marker);
                    } else if (marker == null && map.longClickListener != null) {
                        map.longClickListener.onMapLongClick(position(e));
                    }
                }
            });
        }

        private LatLng position(MotionEvent e) {
            return map.toLatLng(e.getX(), e.getY(), getWidth(), getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            if (dragged != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
                i marker = dragged;
                marker.setPosition(position(e));
                if (action == MotionEvent.ACTION_UP)
                    dragged = null;
                if (map.markerDragListener != null) {
                    if (action == MotionEvent.ACTION_UP)
                        map.markerDragListener.onMarkerDragEnd(marker);
                    else
                        map.markerDragListener.onMarkerDrag(marker);
                }
                return true;
            }
            return gestures.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // One solid face per map type: 1 normal, 2 satellite, 4 hybrid, other types grey.
            int type = map.d();
            canvas.drawColor(type == 1 ? Color.rgb(232, 226, 208) : type == 2 ? Color.rgb(40, 70, 45)
                    : type == 4 ? Color.rgb(70, 90, 60) : Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            for (Circle circle : map.circles) {
                PointF p = map.toPoint(circle.getCenter(), w, h);
                paint.setColor(circle.color);
                paint.setStrokeWidth(3);
                canvas.drawCircle(p.x, p.y, map.metersToPixels(circle.getRadius()), paint);
            }
            for (Polyline line : map.polylines) {
                List<LatLng> points = line.getPoints();
                paint.setColor(line.color);
                paint.setStrokeWidth(line.width);
                for (int n = 1; n < points.size(); n++) {
                    PointF a = map.toPoint(points.get(n - 1), w, h), b = map.toPoint(points.get(n), w, h);
                    canvas.drawLine(a.x, a.y, b.x, b.y, paint);
                }
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            for (i marker : map.markers) {
                PointF p = map.toPoint(marker.getPosition(), w, h);
                // A marker without an icon is drawn as a red dot whose radius is a third of the
                // touch reach, where the library draws its default red pin.
                if (marker.getIcon() == null) {
                    canvas.drawCircle(p.x, p.y, reach / 3, paint);
                    continue;
                }
                canvas.save();
                canvas.rotate(marker.getRotation(), p.x, p.y);
                // The bitmap is centred on the position and rotated about that centre, while the
                // library's default anchor puts the bottom middle of a marker's icon on the
                // position and rotates about that anchor.
                canvas.drawBitmap(marker.getIcon(), p.x - marker.getIcon().getWidth() / 2f, p.y - marker.getIcon().getHeight() / 2f, null);
                canvas.restore();
            }
        }
    }
}
