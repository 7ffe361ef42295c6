/*
 * Builds a place screen in code: a title bar, the address, the coordinates and an "Open in map"
 * button. The values come from intent extras read once in onCreateView2; openInMap later reuses
 * them to build a geo URI for an external map app.
 */
package com.quaviro.sled.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.CMBaseFragment;

import java.util.Locale;

/**
 * Shows a shared place ("longitude", "latitude" and optional "addr" extras) and opens it in a map
 * app of the device.
 */
public class BDLocationViewFragment extends CMBaseFragment {
    protected double longitude;
    protected double latitude;
    protected String addr;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Missing extras default to 0, so the screen then shows and opens the point 0, 0.
        longitude = getIntent().getDoubleExtra("longitude", 0);
        latitude = getIntent().getDoubleExtra("latitude", 0);
        addr = getIntent().getStringExtra("addr");
        // A 16 dp padding in pixels, shared by all the views below.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView titleView = new TextView(getActivity());
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setBackgroundColor(ATCompileUtil.ATColor.COMMON_BG);
        titleView.setText(TextUtils.isEmpty(getTitle()) ? "Location" : getTitle());
        // Tapping the title acts as the back button.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView addrView = new TextView(getActivity());
        addrView.setPadding(pad, pad, pad, 0);
        addrView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A placeholder replaces a null or empty address.
        addrView.setText(TextUtils.isEmpty(addr) ? "Unnamed place" : addr);
        layout.addView(addrView);

        TextView coordView = new TextView(getActivity());
        coordView.setPadding(pad, 0, pad, pad);
        coordView.setTextColor(0xff888888);
        // Locale.US keeps '.' as the decimal separator; latitude 39.9 with longitude 116.4 reads
        // "39.900000, 116.400000".
        coordView.setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
        layout.addView(coordView);

        Button openBtn = new Button(getActivity());
        openBtn.setText("Open in map");
        openBtn.setGravity(Gravity.CENTER);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInMap();
            }
        });
        layout.addView(openBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    protected void openInMap() {
        // Uses the geo URI form with a labelled point. String concatenation of a double does not
        // depend on the locale.
        String query = latitude + "," + longitude + (TextUtils.isEmpty(addr) ? "" : "(" + addr + ")");
        // Uri.encode escapes the comma and leaves the parentheses as they are. With address "Park"
        // this gives "geo:39.9,116.4?q=39.9%2C116.4(Park)".
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "No map app is installed", Toast.LENGTH_SHORT).show();
        }
    }
}
