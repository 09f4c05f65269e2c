package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VisionPlusActivityTest {
    private ActivityController<VisionPlusActivity> controller;

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    private VisionPlusActivity start() {
        System.setProperty("visionplus.relay.host", "127.0.0.1");
        System.setProperty("visionplus.hd.url", "http://127.0.0.1:9");
        controller = Robolectric.buildActivity(VisionPlusActivity.class).setup();
        VisionPlusActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsConnectedAndFollowsTheStoredAircraftType() {
        VisionPlusActivity activity = start();
        assertEquals(VisionPlusActivity.ConnectionState.CONNECTED, VisionPlusActivity.connectionState);
        assertNotNull(VisionPlusActivity.settings);

        VisionPlusActivity.settings.setAircraftType(1);
        assertEquals(VisionPlusActivity.AircraftType.INSPIRE, VisionPlusActivity.aircraftType);
        assertEquals(VisionPlusActivity.DroneModel.INSPIRE, VisionPlusActivity.droneModel);
        VisionPlusActivity.settings.setAircraftType(0);
        assertEquals(VisionPlusActivity.AircraftType.VISION, VisionPlusActivity.aircraftType);
    }

    @Test
    public void choosingWaypointsInTheModePopupSwitchesToWaypointMode() {
        VisionPlusActivity activity = start();
        activity.findViewById(R.id.btn_mode).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.modeswitch_gs).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VisionPlusActivity.FlightMode.GS, VisionPlusActivity.missionType);
        assertTrue(VisionPlusActivity.autoTakeoffPending);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("GroundStationReportDialog"));
    }
}
