/*
 * Checks that SettingsStore keeps what the dialog's setters write across instances: one store
 * loads and changes values, a second store built on the same application loads them back, and a
 * third one loads after commitSettings. The helper store() registers empty listeners before any
 * setter runs. Each store must call loadSettings() before being read or written, as every step
 * here does.
 */
package com.alnetra.visionplus2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric because the store needs the application context that RuntimeEnvironment
 * provides.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    // The activity registers these; every setter below that notifies needs its listener.
    private static SettingsStore store() {
        SettingsStore s = new SettingsStore(RuntimeEnvironment.getApplication());
        s.setAircraftTypeListener(() -> { });
        s.setCamBrokenListener(() -> { });
        s.setCameraControlsListener(() -> { });
        s.setMapTypeListener(() -> { });
        s.setGridLineListener(() -> { });
        s.setMaxAltListener(() -> { });
        s.setMinAltListener(() -> { });
        s.setStreamTypeListener(() -> { });
        return s;
    }

    @Test
    public void dialogValuesReloadAndReachTheirReaders() {
        SettingsStore dialog = store();
        // Loads first so the setters below start from the stored or default values.
        dialog.loadSettings();
        dialog.setUnit(2);                   // imperial radio button
        dialog.setMapType(1);                // spinner entry 1
        dialog.setGridLine(2);
        dialog.setGsMaxAlt(800f);
        dialog.setGsMinAlt(-20f);
        dialog.setHealthyDronesHash("t0k");
        dialog.setHdAutoSync(true);
        dialog.setDecodingMode(0);
        dialog.setStreamTypeP3(0);
        dialog.setVrDepthOffset(0.021f);
        dialog.setVrHeadTracking(false);
        dialog.setFollowYawSpeedMultV3(12f);
        // The language and region are stored together, read back below as "pt_BR".
        dialog.setLocale("pt", "br");

        // A new store on the same application sees only what the first one persisted, as a later
        // start would.
        SettingsStore next = store();
        next.loadSettings();
        assertEquals(2, next.unit);
        // Map type entry 1 from the dialog is stored as 2.
        assertEquals(2, next.mapType);
        assertEquals(2, next.gridLine);
        assertEquals(800f, next.gsMaxAlt, 0f);
        assertEquals(-20f, next.gsMinAlt, 0f);
        assertEquals("t0k", next.healthyDronesHash);
        assertTrue(next.hdAutoSync);
        assertEquals(0, next.decodingMode);
        assertEquals(0, next.streamTypeP3);
        assertEquals(0.021f, next.vrDepthOffset, 0f);
        assertFalse(next.vrHeadTracking);
        assertEquals(12f, next.followYawSpeedMultV3, 0f);
        assertEquals("pt_BR", next.locale);

        // Reset all clears the stored values; the next start loads the defaults.
        next.commitSettings();
        SettingsStore fresh = store();
        fresh.loadSettings();
        // The defaults after clearing: unit 1, map type 4 and an empty hash.
        assertEquals(1, fresh.unit);
        assertEquals(4, fresh.mapType);
        assertEquals("", fresh.healthyDronesHash);
    }
}
