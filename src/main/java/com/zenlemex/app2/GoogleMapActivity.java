/*
 * Shows, as text, the last position the tracking service cached. It reads the two coordinate
 * strings from SP_BIKE_SHIELD once, when the screen is created, so later fixes do not update a
 * screen that is already open.
 */
package com.zenlemex.app2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.zenlemex.app.R;

/**
 * Stand-in for the map screen: Google's maps library is not served here, so the last cached
 * position is shown as text on a plain placeholder.
 */
public class GoogleMapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map);

        SharedPreferences sp = getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
        String latitude = sp.getString("current_latitude", "");
        String longitude = sp.getString("current_longitude", "");
        TextView tvPosition = (TextView) findViewById(R.id.tvPosition);
        // Either key missing counts as no fix; otherwise the strings are shown as stored, so
        // "48.1" and "11.5" give Last position: 48.1, 11.5.
        if (latitude.equals("") || longitude.equals("")) {
            tvPosition.setText("No position cached yet");
        } else {
            tvPosition.setText("Last position: " + latitude + ", " + longitude);
        }
    }
}
