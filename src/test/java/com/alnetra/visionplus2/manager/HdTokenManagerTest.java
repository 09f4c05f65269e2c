/*
 * Runs the token manager against a local flight-log server under Robolectric and checks the token
 * test, log upload and screenshot upload. Before each test, a server is started on a free port
 * with token-1 as its token, and its address goes into the visionplus.hd.url system property.
 * Fresh settings and a new manager are then built. After each test, the manager and server are
 * stopped and shared static state is reset. Requests are posted as events on the default EventBus.
 * Their callbacks fill blocking queues that the tests poll with a timeout, so a missing reply
 * fails the test instead of hanging it.
 */
package com.alnetra.visionplus2.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.alnetra.visionplus2.SettingsStore;
import com.alnetra.visionplus2.VisionPlusActivity;
import com.flightlog.server.FlightLogServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HdTokenManagerTest {

    /**
     * Serves as the server's upload folder: the tests read sent files back from it, and JUnit
     * deletes it after each test.
     */
    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    private FlightLogServer server;
    private HdTokenManager manager;

    @Before
    public void startService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server is given token-1, which the sync tests use for accepted uploads and which
        // token-2 does not match.
        server = new FlightLogServer(received.getRoot(), "token-1");
        // start(0) asks for any free port and returns the one it bound, which becomes part of the
        // URL in the property.
        System.setProperty("visionplus.hd.url", "http://127.0.0.1:" + server.start(0));
        // The app's code reads its settings from this static field, so it is replaced with a store
        // on the test application before the manager is built.
        VisionPlusActivity.settings = new SettingsStore(context);
        manager = new HdTokenManager(context);
    }

    @After
    public void stopService() {
        manager.stop();
        server.stop();
        HdTokenManager.tokenTestRunning = false; // the settings dialog's callback clears it; this test's doesn't
        // Clears the logging switch that the screenshot test turns on, so it does not carry over
        // into later tests in the same JVM.
        System.clearProperty("visionplus.log");
    }

    /**
     * Stores the token, posts a token-test event and waits up to 10 s for the code its callback
     * adds. If nothing arrives, poll returns null, and unboxing that to int throws, which fails
     * the test.
     */
    private int testToken(String token) throws InterruptedException {
        VisionPlusActivity.settings.setHealthyDronesHash(token);
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        EventBus.getDefault().post(new VisionPlusActivity.TokenTestEvent(results::add));
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** The sync's messages, one a request. */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    /**
     * Posts a manual sync and waits up to 10 s for its first message, formatted as code:detail.
     * Because the queue is a field, a test can poll again for later messages, as the refused-batch
     * test does.
     */
    private String sync() throws InterruptedException {
        EventBus.getDefault().post(new VisionPlusActivity.ManualSyncEvent(false, (code, detail) -> results.add(code + ":" + detail)));
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** The settings dialog's test shows the valid token and a first upload; these are the refusals. */
    @Test
    public void invalidTokenIsRefusedAndASentLogIsNotSentAgain() throws Exception {
        // A token the server does not hold is answered with result code 1.
        assertEquals(1, testToken("token-2"));

        VisionPlusActivity.droneModel = VisionPlusActivity.DroneModel.INSPIRE;
        VisionPlusActivity.settings.setHealthyDronesHash("token-1");
        assertEquals("4:", sync()); // no logs yet; the sync makes the log folder under the app's folder
        // Finds the app's folder as the one child of external storage that holds a flightlogs
        // directory, since the test is not given its name.
        File[] folders = Environment.getExternalStorageDirectory().listFiles((dir, name) -> new File(dir, name + "/flightlogs").isDirectory());
        assertEquals(1, folders.length);
        File logs = new File(folders[0], "flightlogs");
        write(new File(logs, "flight_v2_1.csv"), "time,lat,lng\n0,47.3977,8.5456\n");

        // One new log gives code 0 with detail 1_0, and the server then holds the file with the
        // same bytes.
        assertEquals("0:1_0", sync());
        assertEquals("time,lat,lng\n0,47.3977,8.5456\n",
                new String(Files.readAllBytes(new File(received.getRoot(), "flight_v2_1.csv").toPath()), StandardCharsets.UTF_8));
        assertEquals("4:", sync()); // already sent: nothing left to upload
    }

    /**
     * Creates missing parent folders first, since the log and screenshot folders may not exist yet
     * when a test writes into them.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aRefusedBatchEndsTheSync() throws Exception {
        VisionPlusActivity.droneModel = VisionPlusActivity.DroneModel.INSPIRE;
        VisionPlusActivity.settings.setHealthyDronesHash("token-2");
        // Writes 21 small logs, so the sync has logs left over after the refused batch that would
        // go out if the sync kept running.
        for (int n = 0; n < 21; n++)
            write(new File(HdTokenManager.getLogFolder(), "flight" + n + "_v2.csv"), "time\n" + n + "\n");
        assertEquals("5:invalid token", sync());
        assertNull(results.poll(2, TimeUnit.SECONDS)); // a next batch would follow in 250 ms
    }

    @Test
    public void screenshotsGoWithTheirLogsOnlyWithPhotoSyncOn() throws Exception {
        VisionPlusActivity.droneModel = VisionPlusActivity.DroneModel.INSPIRE;
        VisionPlusActivity.settings.setHealthyDronesHash("token-1");
        // With photo sync off, only the log is sent. Its screenshot, whose name begins with the
        // log's name, stays behind.
        VisionPlusActivity.settings.setHdPhotoSync(0);
        write(new File(HdTokenManager.getLogFolder(), "a_v2.csv"), "a");
        // Screenshots live in a screenshots folder beside the log folder, under the same parent.
        write(new File(HdTokenManager.getLogFolder().getParentFile(), "screenshots/a_v2_photo_1.jpg"), "");
        assertEquals("0:1_0", sync());
        assertTrue(new File(received.getRoot(), "a_v2.csv").exists());
        assertFalse(new File(received.getRoot(), "a_v2_photo_1.jpg").exists());

        System.setProperty("visionplus.log", "true"); // also with logging on
        // The second round uses new b files, so the already-sent a files play no part in its 1_0
        // result.
        VisionPlusActivity.settings.setHdPhotoSync(1);
        write(new File(HdTokenManager.getLogFolder(), "b_v2.csv"), "b");
        write(new File(HdTokenManager.getLogFolder().getParentFile(), "screenshots/b_v2_photo_1.jpg"), "");
        assertEquals("0:1_0", sync());
        // With photo sync on, the screenshot goes up together with its log.
        assertTrue(new File(received.getRoot(), "b_v2_photo_1.jpg").exists());
    }
}
