/*
 * Robolectric tests of the Phantom camera. One test checks that after a refused app key and a
 * connection with the simulated aircraft type "0", camera commands and the media fetch produce no
 * callbacks, and the property queries give null or false. Another checks that loading a media
 * listing from a port with no listener reports failure. A third checks that destroying a camera
 * twice does not throw. After each test the drone is disconnected and the aircraft system property
 * is put back as it was.
 */
package dji.sdk.api.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dji.sdk.api.Camera.DJICameraSettingsTypeDef.CameraISOType;
import dji.sdk.api.DJIDrone;
import dji.sdk.api.DJIError;
import dji.sdk.interfaces.DJIExecuteResultCallback;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DJIPhantomCameraTest {

    private final String aircraftType = System.getProperty("visionplus.sim.aircraft");

    @After
    public void disconnect() {
        DJIDrone.disconnect();
        // System.setProperty throws on a null value, so a property that was absent has to be
        // cleared instead.
        if (aircraftType == null) {
            System.clearProperty("visionplus.sim.aircraft");
        } else {
            System.setProperty("visionplus.sim.aircraft", aircraftType);
        }
    }

    @Test
    public void refusedAppKeyLeavesEveryCameraCallUnanswered() {
        final List<DJIError> answers = new ArrayList<>();
        DJIExecuteResultCallback callback = answers::add;
        DJIDrone.checkAppKey(RuntimeEnvironment.getApplication(), callback);
        // checkAppKey answers exactly once, and that answer is the only entry the later count may
        // contain.
        assertEquals(1, answers.size());
        assertTrue(DJIDrone.getLevel() < 1);

        // The property is set before the disconnect and connect pair, so the new connection is
        // made with the simulated aircraft type in place.
        System.setProperty("visionplus.sim.aircraft", "0");
        DJIDrone.disconnect();
        DJIDrone.connect();
        DJICamera camera = DJIDrone.getDjiCamera();
        assertTrue(camera instanceof DJIPhantomCamera);
        camera.setCameraISO(CameraISOType.Camera_ISO_200, callback);
        camera.getCameraISO(callback);
        camera.startTakePhoto(callback);
        camera.formatSDCard(callback);
        camera.fetchMediaList((list, error) -> answers.add(error));
        // Still one entry: none of the five camera calls, fetchMediaList included, reached its
        // callback, so the list holds only the checkAppKey answer.
        assertEquals(1, answers.size());
        assertNull(camera.getDjiCameraProperty());
        assertNull(camera.getVisionType());
        assertFalse(camera.startUpdateTimer(100));
    }

    @Test
    public void anUnreachableListingFailsInsteadOfComingBackEmpty() throws Exception {
        int port;
        // Binding to port 0 takes a free local port, and closing the socket at once leaves nothing
        // listening there, so a request to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        DJIPhantomCamera camera = new DJIPhantomCamera();
        // With an empty list already in place, the only thing checked is that the unreachable
        // address gives false rather than success with the list left empty.
        camera.mMediaList = new ArrayList<>();
        assertFalse(camera.loadMediaList("http://127.0.0.1:" + port + "/DCIM/100MEDIA/"));
    }

    @Test
    public void aSecondDestroyDoesNotThrow() {
        DJIPhantomCamera camera = new DJIPhantomCamera();
        camera.destroy();
        // The second call finds the camera already destroyed; the test passes as long as it
        // returns normally.
        camera.destroy();
    }
}
