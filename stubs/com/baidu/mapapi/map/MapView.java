/* Stand-in for the Baidu map SDK (not served): plain Java objects; the map view draws no tiles, searches use android.location.Geocoder where present and otherwise answer with no result. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The map view: no tiles, a plain background with the markers and the user's position placed around the centre. */
public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showScaleControl;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setBackgroundColor(0xFFF2EFE9);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showScaleControl(boolean show) {
        showScaleControl = show;
    }

    /**
     * This stub does nothing here. In the Baidu SDK it shows or hides the zoom buttons.
     */
    public void showZoomControls(boolean show) {
    }

    /**
     * This stub leaves onResume and onPause empty. In the Baidu SDK they resume and pause the
     * map's rendering, and they are called from the activity's matching callbacks.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    /** Metres per pixel at the map's zoom (Web Mercator at the equator). */
    private double metersPerPixel() {
        return 156543.03392 / Math.pow(2, map.getMapStatus().zoom);
    }

    private float[] toScreen(LatLng p, LatLng center) {
        double mpp = metersPerPixel();
        double dx = (p.longitude - center.longitude) * 111320 * Math.cos(Math.toRadians(center.latitude)) / mpp;
        double dy = (p.latitude - center.latitude) * 110540 / mpp;
        return new float[]{(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 - dy)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LatLng center = map.getMapStatus().target;
        if (center == null) {
            return;
        }
        List<Overlay> overlays = new ArrayList<Overlay>(map.getOverlays());
        Collections.sort(overlays, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return a.zIndex - b.zIndex;
            }
        });
        for (Overlay o : overlays) {
            if (!(o instanceof Marker) || !o.isVisible() || ((Marker) o).getPosition() == null) {
                continue;
            }
            Marker m = (Marker) o;
            float[] xy = toScreen(m.getPosition(), center);
            Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap();
            if (icon != null && !icon.isRecycled()) {
                canvas.drawBitmap(icon, xy[0] - icon.getWidth() / 2f, xy[1] - icon.getHeight(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(xy[0], xy[1], 12, paint);
            }
        }
        MyLocationData me = map.getLocationData();
        if (map.isMyLocationEnabled() && me != null) {
            float[] xy = toScreen(new LatLng(me.latitude, me.longitude), center);
            paint.setColor(0xFF1A91DA);
            canvas.drawCircle(xy[0], xy[1], 10, paint);
        }
        if (showScaleControl) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(24);
            canvas.drawText(Math.round(metersPerPixel() * 100) + " m", 16, getHeight() - 16, paint);
        }
    }
}
