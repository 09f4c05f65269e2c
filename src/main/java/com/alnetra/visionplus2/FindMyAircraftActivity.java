package com.alnetra.visionplus2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the last aircraft position that the settings keep (lastLat, lastLong).
 */
public class FindMyAircraftActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        double lat = VisionPlusActivity.settings.lastLat;
        double lon = VisionPlusActivity.settings.lastLong;
        text.setText(Tools.isValidLatitude(lat) && Tools.isValidLongitude(lon)
                ? getString(R.string.find_aircraft_fmt, lat, lon) : getString(R.string.find_aircraft_none));
        setContentView(text);
    }
}
