/*
 * Checks two small widgets: a waypoint card's altitude text under each unit system, and how
 * SilentSwitch checks itself with and without telling its listener.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.alnetra.visionplus2.view.SilentSwitch;

import dji.sdk.api.GroundStation.DJIGroundStationWaypoint;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaypointCardTest {

    /**
     * Builds a fresh settings store and sets its unit field directly (1 metric, 2 imperial), binds
     * one waypoint at the given altitude and returns the card's altitude text; the marker image
     * must be set too. 120 m gives 120 × 3.28084 = 393.7, shown as 394 ft.
     */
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
    public void aSilentSwitchWithoutADelegateSetsItselfWithoutTellingItsListener() {
        SilentSwitch turnSwitch = new SilentSwitch(RuntimeEnvironment.getApplication());
        int[] told = {0};
        turnSwitch.setOnCheckedChangeListener((button, checked) -> told[0]++);
        // setCheckedSilently changes the state without calling the listener, while the later
        // setChecked does call it, so the count ends at 1.
        turnSwitch.setCheckedSilently(true);
        assertTrue(turnSwitch.isChecked());
        turnSwitch.setChecked(false);
        assertEquals(1, told[0]);
    }

    @Test
    public void cardAltitudeFollowsTheUnitSystem() {
        assertEquals("120 m", waypointCardAltitude(120, 1));
        assertEquals("394 ft", waypointCardAltitude(120, 2));
    }
}
