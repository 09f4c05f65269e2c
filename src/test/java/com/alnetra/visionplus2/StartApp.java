package com.alnetra.visionplus2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.flightlog.server.FlightLogServer;
import com.locationstream.relay.RelayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start for runs: starts the location relay and flight-log service replacements on
 * 127.0.0.1, points the app at them, launches VisionPlusActivity, lets it run a few seconds and
 * writes a screenshot of its window. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {
    /**
     * A value given with -D on the command line wins, so the aircraft can be chosen per run, with
     * 0 as the fallback.
     */
    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }

    @Test
    public void run() throws Exception {
        RelayServer relay = new RelayServer();
        // Uploaded logs are written under target/flightlog-uploads.
        FlightLogServer flightLogs = new FlightLogServer(new File("target/flightlog-uploads"));
        System.setProperty("visionplus.relay.host", "127.0.0.1");
        // Port 0 lets start() pick a free port; the returned number is what the app is told.
        System.setProperty("visionplus.relay.port", String.valueOf(relay.start(0)));
        System.setProperty("visionplus.hd.url", "http://127.0.0.1:" + flightLogs.start(0));
        System.setProperty("visionplus.camera.host", "127.0.0.1");
        setDefault("visionplus.sim.aircraft", "0");
        ActivityController<VisionPlusActivity> controller = Robolectric.buildActivity(VisionPlusActivity.class).setup();
        // 50 steps of 100 ms on the looper give five simulated seconds, with 20 ms of real sleep
        // each so the aircraft's timer can move.
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View decor = controller.get().getWindow().getDecorView();
        // A window that was never laid out has width 0 and would make an empty bitmap, so it is
        // measured and laid out to the full display size, about 800 by 480 pixels at mdpi.
        if (decor.getWidth() == 0) {
            DisplayMetrics dm = controller.get().getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/visionplus-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        // The activity ends before the services stop, so it does not keep using them while they
        // shut down.
        controller.pause().stop().destroy();
        relay.stop();
        flightLogs.stop();
    }
}
