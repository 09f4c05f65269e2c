/*
 * Shows waypoints in a RecyclerView, each row with its altitude and a marker. The marker is a
 * numbered badge, or a home icon on the last row in the case chosen in bindItemViewHolder.
 * onCreateViewHolder and onBindViewHolder only delegate to the public create and bind methods.
 */
package com.alnetra.visionplus2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.util.ArrayList;

public class WaypointAdapter extends RecyclerView.Adapter<WaypointAdapter.WaypointViewHolder> {

    /**
     * Kept as passed in, not copied. The row count and row contents are read from it at each bind.
     */
    private ArrayList<DJIGroundStationWaypoint> waypoints;
    private Context context;
    private boolean showHomeMarker;

    @Override
    public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(WaypointViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    public WaypointAdapter(ArrayList<DJIGroundStationWaypoint> waypoints, Context context, boolean showHomeMarker) {
        super();
        this.waypoints= waypoints;
        this.context = context;
        this.showHomeMarker = showHomeMarker;
    }

    /**
     * viewType is ignored, so every row uses the same layout. Its two child views are looked up
     * once here and kept in the holder.
     */
    public WaypointViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gsreport_previewwp, parent, false);
        TextView altitudeText = (TextView) view.findViewById(R.id.gsreport_previewwp_tv);
        ImageView markerImage = (ImageView) view.findViewById(R.id.gsreport_previewwp_img);
        return new WaypointViewHolder(view, altitudeText, markerImage);
    }

    public void bindItemViewHolder(WaypointViewHolder holder, int position) {
        holder.altitudeText.setText(Tools.formatDistanceMetersWhole(
                waypoints.get(position).altitude));

        // The last row shows the home marker only when showHomeMarker is set and either the
        // aircraft is not INSPIRE or gsFinishAction is 1. Every other row gets a new bitmap
        // labelled with its one-based position, so position 0 shows 1.
        if ((VisionPlusActivity.aircraftType != VisionPlusActivity.DroneModel.INSPIRE
                || VisionPlusActivity.settings.gsFinishAction == 1)
                && position == waypoints.size() - 1 && showHomeMarker) {
            holder.markerImage.setImageResource(R.drawable.map_home_marker);
        } else {
            holder.markerImage.setImageDrawable(new BitmapDrawable(context.getResources(),
                    Tools.drawLabelOnBitmap(R.drawable.waypoint_marker,
                            String.valueOf(position + 1), context)));
        }
    }

    @Override
    public int getItemCount() {
        return waypoints.size();
    }

    /**
     * Holds the row's views so binding does not search the layout again.
     */
    public static class WaypointViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView altitudeText;
        public ImageView markerImage;

        public WaypointViewHolder(View view, TextView altitude, ImageView thumbImage) {
            super(view);
            rootView = view;
            altitudeText = altitude;
            markerImage = thumbImage;
        }
    }
}
