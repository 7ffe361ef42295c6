/*
 * Finds the device's last known place and lets the user return it to the caller. onCreate builds
 * the screen with the use button disabled, then locate works on a background thread: first
 * lastKnownLocation, then a one-result reverse geocode. The result is posted back to the UI
 * thread, which stores it in location and addr and enables the button. returnLocation reads those
 * two fields. Leaving with Back sets no result here, so the caller gets the default cancelled
 * result.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Picks the device's current place for a microblog post. It returns RESULT_OK with the "location"
 * extra, JSON {latitude, longitude, addr}; with "is_edit" the current place can also be removed
 * (RESULT_OK without the extra).
 */
public class LocationActivity extends Activity {
    /**
     * These are written only inside the UI-thread runnable in locate. They stay null until a fix
     * arrives, or forever if there is none.
     */
    protected Location location;
    protected String addr;
    protected TextView placeView;
    protected Button useBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);
        placeView = new TextView(this);
        placeView.setText("Locating...");
        layout.addView(placeView);
        useBtn = new Button(this);
        useBtn.setText("Use this place");
        useBtn.setEnabled(false);
        useBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnLocation();
            }
        });
        layout.addView(useBtn);
        // The remove button exists only when editing. Its empty result intent is how the caller
        // learns to drop the place.
        if (getIntent().getBooleanExtra("is_edit", false)) {
            Button removeBtn = new Button(this);
            removeBtn.setText("Remove the place");
            removeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            });
            layout.addView(removeBtn);
        }
        setContentView(layout);
        locate();
    }

    /**
     * Geocoder lookups block, so the work runs on its own thread. Geocoder.isPresent guards
     * devices without a geocoding service; there, only coordinates are shown.
     */
    protected void locate() {
        new Thread("LocationActivity") {
            @Override
            public void run() {
                Location found = lastKnownLocation(LocationActivity.this);
                String foundAddr = null;
                if (found != null && Geocoder.isPresent()) {
                    try {
                        List<Address> list = new Geocoder(LocationActivity.this, Locale.getDefault())
                                .getFromLocation(found.getLatitude(), found.getLongitude(), 1);
                        if (list != null && !list.isEmpty()) {
                            Address address = list.get(0);
                            StringBuilder sb = new StringBuilder();
                            // Address lines are joined with spaces. An address with no lines (max
                            // index -1) gives "", and the screen then falls back to coordinates.
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                                if (i > 0) sb.append(' ');
                                sb.append(address.getAddressLine(i));
                            }
                            foundAddr = sb.toString();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                final Location finalLocation = found;
                final String finalAddr = foundAddr;
                // Views and fields are touched only on the UI thread, so the button is enabled
                // only after the fields hold a fix.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        location = finalLocation;
                        addr = finalAddr;
                        if (location == null) {
                            placeView.setText("The current place is not known (location off or not allowed).");
                        } else {
                            // Locale.US keeps a dot as the decimal mark. For example, 31.2304,
                            // 121.4737 shows as "31.23040, 121.47370".
                            placeView.setText(TextUtils.isEmpty(addr)
                                    ? String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude())
                                    : addr);
                            useBtn.setEnabled(true);
                        }
                    }
                });
            }
        }.start();
    }

    /** The freshest last-known fix of any provider, or null (also without permission). */
    protected static Location lastKnownLocation(Context context) {
        // Only enabled providers are asked, and the fix with the latest time wins. A missing
        // permission raises SecurityException, which returns null, so it looks the same as an
        // unknown place.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    protected void returnLocation() {
        // Guards against a tap before a fix exists; the button stays disabled until then anyway.
        if (location == null) return;
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            // A missing address is sent as "" so the key is always present. If building the JSON
            // fails, the activity still finishes, without the result set here.
            json.put("addr", addr == null ? "" : addr);
            Intent data = new Intent();
            data.putExtra("location", json.toString());
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
