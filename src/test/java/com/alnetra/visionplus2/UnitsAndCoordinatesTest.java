package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitsAndCoordinatesTest {

    private String waypointCardAltitude(float meters, int unitSystem) {
        Context context = RuntimeEnvironment.getApplication();
        VisionPlusActivity.settings = new SettingsStore(context);
        VisionPlusActivity.settings.unit = unitSystem;
        ArrayList<DJIGroundStationWaypoint> waypoints = new ArrayList<>();
        waypoints.add(new DJIGroundStationWaypoint(47.3977, 8.5456));
        waypoints.get(0).altitude = meters;
        WaypointAdapter adapter = new WaypointAdapter(waypoints, context, false);
        WaypointAdapter.WaypointViewHolder holder = adapter.createItemViewHolder(new FrameLayout(context), 0);
        adapter.bindItemViewHolder(holder, 0);
        assertNotNull(holder.markerImage.getDrawable());
        return holder.altitudeText.getText().toString();
    }

    @Test
    public void distancesAndSpeedsFollowTheUnitSystem() {
        assertEquals("120 m", waypointCardAltitude(120, 1));
        assertEquals("394 ft", waypointCardAltitude(120, 2));
        assertEquals("16 mph", Tools.formatSpeedKmhWhole(7.0F));
        assertEquals("15.7 mph", Tools.formatSpeedKmh(7.0F));
        VisionPlusActivity.settings.unit = 1;
        assertEquals("25 km/h", Tools.formatSpeedKmhWhole(7.0F));
        assertEquals("25.2 km/h", Tools.formatSpeedKmh(7.0F));
    }

    @Test
    public void coordinatesOutOfRangeOrZeroAreInvalid() {
        assertTrue(Tools.isValidLatitude(-90) && Tools.isValidLatitude(47.3977));
        assertTrue(Tools.isValidLongitude(180) && Tools.isValidLongitude(-8.5));
        // 0 is what the aircraft reports without a fix and what unparsable input becomes
        assertFalse(Tools.isValidLatitude(0) || Tools.isValidLongitude(0));
        assertFalse(Tools.isValidLatitude(90.5) || Tools.isValidLongitude(-180.5) || Tools.isValidLatitude(Double.NaN));
    }
}
