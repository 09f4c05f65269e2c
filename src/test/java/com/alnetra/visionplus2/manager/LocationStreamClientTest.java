package com.alnetra.visionplus2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.alnetra.visionplus2.SettingsStore;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.locationstream.protocol.message.LscMessage.MessageType;
import com.locationstream.relay.RelayServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationStreamClientTest {

    private final RelayServer relay = new RelayServer();
    private final BlockingQueue<Location> fixes = new LinkedBlockingQueue<>();
    private int port;
    private LocationService service;
    private LocationStreamClient client;

    public void onEvent(Location location) {
        fixes.add(location);
    }

    @Before
    public void startRelay() throws Exception {
        port = relay.start(0);
        System.setProperty("visionplus.relay.host", "127.0.0.1");
        System.setProperty("visionplus.relay.port", String.valueOf(port));
    }

    @After
    public void stopAll() throws Exception {
        EventBus.getDefault().unregister(this);
        if (client != null)
            client.shutdown();
        if (service != null)
            service.unregister();
        relay.stop();
    }

    @Test
    public void pairedTrackerGpsReachesLocationService() throws Exception {
        VisionPlusActivity.settings = new SettingsStore(RuntimeEnvironment.getApplication());
        VisionPlusActivity.settings.gpsProvider = 3; // locations come from the bus
        service = new LocationService(RuntimeEnvironment.getApplication());
        assertTrue(service.start(VisionPlusActivity.FlightMode.FOLLOW_ME));
        EventBus.getDefault().register(this);

        Location start = new Location(LocationManager.NETWORK_PROVIDER);
        start.setLatitude(47.3977);
        start.setLongitude(8.5456);
        client = new LocationStreamClient(start);
        client.start();

        // welcome, init, then the relay hands out the PIN the user types on the tracker
        for (int n = 0; n < 250 && client.getPin() == 0; n++)
            Thread.sleep(20);
        assertTrue(client.getPin() >= 1000);

        try (Socket tracker = new Socket("127.0.0.1", port)) {
            DataInputStream in = new DataInputStream(tracker.getInputStream());
            DataOutputStream out = new DataOutputStream(tracker.getOutputStream());
            assertEquals(MessageType.WELCOME.getCode(), in.readInt());
            in.readFully(new byte[8]);
            out.writeInt(MessageType.PIN.getCode());
            out.writeInt(4);
            out.writeInt(client.getPin());
            assertEquals(MessageType.PAIRED.getCode(), in.readInt());

            out.writeInt(MessageType.GPS_PASSTHROUGH.getCode());
            out.writeInt(48);
            out.write(ByteBuffer.allocate(48).putDouble(47.4).putDouble(8.55).putDouble(90).putDouble(3.5)
                    .putLong(5000).putDouble(4).array());
            out.flush();

            Location fix = fixes.poll(10, TimeUnit.SECONDS);
            assertNotNull(fix);
            assertEquals(47.4, fix.getLatitude(), 1e-9);
            assertEquals(8.55, fix.getLongitude(), 1e-9);
            assertEquals(3.5f, fix.getSpeed(), 1e-6f);
            assertEquals(5000, fix.getTime());
            assertEquals(LocationManager.GPS_PROVIDER, fix.getProvider());
        }
    }
}
