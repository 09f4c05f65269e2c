package com.alnetra.visionplus2.manager;

import com.alnetra.visionplus2.VisionPlusActivity;

import dji.sdk.api.DJIAircraft;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The flight log: with the flight-logs switch on at take-off, the flight is written until landing
 * as one CSV file, <date-time>_v2.csv, in the folder HdTokenManager uploads from, one row a
 * telemetry reading.
 */
public class FlightLogWriter {
    private PrintWriter out;
    private String name;

    /** A take-off: opens the flight's log if the switch is on. */
    public void start() {
        if (!VisionPlusActivity.settings.flightLogs) return;
        File folder = HdTokenManager.getLogFolder();
        folder.mkdirs();
        String logName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "_v2";
        try {
            out = new PrintWriter(new File(folder, logName + ".csv"));
            out.println("time,latitude,longitude,altitude,heading,speed,battery,satellites");
            name = logName;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** One telemetry reading, a row while a log is open. */
    public void write(DJIAircraft state) {
        if (out == null) return;
        out.println(System.currentTimeMillis() + "," + state.latitude + "," + state.longitude + "," + state.altitude + ","
                + state.heading + "," + state.speed + "," + state.battery + "," + state.satelliteCount);
    }

    /** A landing: closes the log, so that the upload reads it whole. */
    public void stop() {
        if (out != null) out.close();
        out = null;
        name = null;
    }

    /** The open log's name without .csv, or null when none is being written. */
    public String getName() {
        return name;
    }
}
