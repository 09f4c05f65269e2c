/*
 * Robolectric tests of the Phantom range extender's connect, bind, rename, password and disconnect
 * calls. Each call reports to results::add, and await() advances the main looper by three
 * simulated seconds and takes the newest result from that shared list. The current SSID that the
 * shadow WifiManager reports decides whether connect succeeds. Several tests also check that a
 * later command keeps an earlier change, either by reading requestedBridge or by reading it again
 * on a fresh connection after a disconnect. The link-drop tests send the extender's disconnect
 * broadcast, then expect a reconnect, or expect a disconnect made while the reconnect is due to
 * stay final.
 */
package dji.sdk.api.RangeExtender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import dji.sdk.api.RangeExtender.DJIRangeExtenderMsgTypeDef.RangeExtenderActionResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.b.b.n;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DJIPhantomRangeExtenderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DJIPhantomRangeExtender extender = new DJIPhantomRangeExtender();
    /**
     * Every callback in a test appends here; await() pops only the newest, so older entries stay
     * in the list until the test ends.
     */
    private final List<RangeExtenderActionResult> results = new ArrayList<>();

    @Before
    public void bindTerminalService() {
        // Registers the IBinder from the service's onBind for this ComponentName, so the app's
        // bindService calls in the test get that binder without a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, n.class),
                Robolectric.setupService(n.class).onBind(null));
    }

    private RangeExtenderActionResult await() {
        // idleFor runs every task posted to the main looper within three seconds of simulated
        // time, delayed ones included; if no callback arrived, remove(-1) throws
        // IndexOutOfBoundsException and the test fails there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return results.remove(results.size() - 1);
    }

    private RangeExtenderActionResult connect(String ssid) {
        // Each connect starts from a fresh WifiInfo whose SSID is set through its shadow and then
        // installed as the WifiManager's current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        extender.connectRangeExtender(app, results::add);
        return await();
    }

    @Test
    public void connectsOnlyOnPhantomWifi() {
        // HomeNet fails while phantom_4a2b succeeds; the other tests connect with Phantom_4a2b, so
        // both letter cases of that prefix are accepted.
        assertEquals(RangeExtenderActionResult.Connect_Result_Failed, connect("HomeNet"));
        // After a failed connect the password getter gives an empty string, not null.
        assertEquals("", extender.getRangeExtenderWifiPassword());
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, connect("phantom_4a2b"));
    }

    @Test
    public void bindsToCameraAndReadsBindingAndPower() {
        connect("Phantom_4a2b");
        extender.bindRangeExtenderWithCameraMAC("60:60:1F:00:00:01", "Phantom_Cam", results::add);
        assertEquals(RangeExtenderActionResult.Bind_Result_Successed, await());
        assertEquals("60:60:1F:00:00:01", extender.getCurrentBindingMAC());
        assertEquals("Phantom_Cam", extender.getCurrentBindingSSID());
        assertEquals(18, extender.getRangeExtenderPowerLevel());

        // a rename afterwards keeps the binding on the extender
        extender.renameSsidOfRangeExtender("Phantom_Rep_1", results::add);
        assertEquals(RangeExtenderActionResult.Rename_Result_Successed, await());
        assertEquals("60:60:1F:00:00:01", extender.requestedBridge.h.d());

        // a new session reads the binding from the extender
        extender.disconnectRangeExtender(app, results::add);
        connect("Phantom_4a2b");
        assertEquals("60:60:1F:00:00:01", extender.getCurrentBindingMAC());
    }

    @Test
    public void renamesSsidAndRefusesBadNames() {
        connect("Phantom_4a2b");
        // The refused name has a hyphen where the accepted names use underscores.
        extender.renameSsidOfRangeExtender("Phantom-1", results::add);
        assertEquals(RangeExtenderActionResult.Rename_Result_Failed, await());
        extender.renameSsidOfRangeExtender("Phantom_Rep_2", results::add);
        assertEquals(RangeExtenderActionResult.Rename_Result_Successed, await());

        // a password set afterwards keeps the new name on the extender
        extender.setRangeExtenderWifiPassword("abcd1234", results::add);
        assertEquals(RangeExtenderActionResult.SetPassword_Result_Successed, await());
        assertEquals("Phantom_Rep_2", extender.requestedBridge.h.f());
    }

    @Test
    public void setsPasswordAndReadsItBack() {
        connect("Phantom_4a2b");
        extender.setRangeExtenderWifiPassword("abc123", results::add);
        // A six-character password is refused and an eight-character one accepted, so the shortest
        // accepted length is seven or eight.
        assertEquals(RangeExtenderActionResult.SetPassword_Result_Failed, await());
        extender.setRangeExtenderWifiPassword("abcd1234", results::add);
        assertEquals(RangeExtenderActionResult.SetPassword_Result_Successed, await());
        assertEquals("abcd1234", extender.getRangeExtenderWifiPassword());

        // a rename afterwards keeps the new password on the extender
        extender.renameSsidOfRangeExtender("Phantom_Rep_3", results::add);
        assertEquals(RangeExtenderActionResult.Rename_Result_Successed, await());
        extender.disconnectRangeExtender(app, results::add);
        connect("Phantom_4a2b");
        assertEquals("abcd1234", extender.getRangeExtenderWifiPassword());
    }

    @Test
    public void aDroppedLinkConnectsAgain() {
        connect("Phantom_4a2b");
        app.sendBroadcast(new Intent(DJIPhantomRangeExtender.SSHDisconnectReceiver)); // the link drops
        // The drop is expected to start a fresh connect that reports to the same results list, and
        // the following await takes its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(RangeExtenderActionResult.Connect_Result_Successed, await());
    }

    @Test
    public void disconnectStaysDisconnectedAndMayComeTwice() {
        connect("Phantom_4a2b");
        app.sendBroadcast(new Intent(DJIPhantomRangeExtender.SSHDisconnectReceiver));
        // Both disconnects come just as the reconnect falls due; the newest result has to be a
        // disconnect and not a late connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200)); // the reconnect is due
        extender.disconnectRangeExtender(app, results::add);
        extender.disconnectRangeExtender(app, results::add);
        assertEquals(RangeExtenderActionResult.DisConnect_Result_Successed, await());
        // No service connection is left bound, so the pending reconnect did not bind again after
        // the disconnect.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        connect("Phantom_4a2b");
        extender.disconnectRangeExtender(app, results::add);
        extender.bindRangeExtenderWithCameraMAC("60:60:1F:00:00:02", "Phantom_Cam", results::add);
        // The bind result is read without idling the looper, so the failure has to be reported
        // during the bindRangeExtenderWithCameraMAC call itself.
        assertEquals(RangeExtenderActionResult.Bind_Result_Failed, results.get(results.size() - 1));
    }
}
