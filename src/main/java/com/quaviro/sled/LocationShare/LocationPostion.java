/*
 * Keeps one user's marker on a Baidu map and redraws it when their position or display mode
 * changes. updateLocation builds a marker view, either an avatar icon or a plain dot, and tints
 * the dot for users other than the logged-in one. A dot marker is added at once. An icon marker is
 * added only from two callbacks left as tags on the avatar image before setAvatar is called. Once
 * a marker exists, later calls just move it, and dispose frees the bitmap and removes the marker.
 */
package com.quaviro.sled.LocationShare;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

public class LocationPostion {

	private String userId;
	private String userName;
	private LatLng mLatLng;
	private View mView;
	private Marker mMarker;
	private Context mContext;
	private BaiduMap mBaiduMap;
	/**
	 * True from the start of an icon marker's avatar load until the end callback runs, so repeated
	 * calls don't start a second load meanwhile.
	 */
	private boolean mMarkerIniting = false;
	private boolean mShowIcon = true;
	private BitmapDescriptor mBitmapDescriptor;

	public LocationPostion(Context context, BaiduMap baiduMap, boolean showIcon) {
		mContext = context;
		mBaiduMap = baiduMap;
		mShowIcon = showIcon;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public LatLng getLatLng() {
		return mLatLng;
	}

	public void setLatLng(LatLng latLng) {
		mLatLng = latLng;
	}

	public View getView() {
		return mView;
	}

	public void setView(View view) {
		mView = view;
	}

	public Marker getMarker() {
		return mMarker;
	}

	public void setMarker(Marker marker) {
		mMarker = marker;
	}

	/**
	 * Redraws at the last stored position and does nothing until a position has been set.
	 */
	public void updateLocation(boolean showIcon) {
		if (mLatLng != null)
			updateLocation(showIcon, mLatLng.latitude, mLatLng.longitude);
	}

	public void updateLocation(boolean showIcon, double lat, double lng) {
		// Switching between icon and dot drops the current marker, so a new one of the other kind
		// is built below.
		if (showIcon != mShowIcon && mMarker != null) {
			mMarker.setVisible(false);
			mMarker.remove();
			mMarker = null;
		}

		mShowIcon = showIcon;
		View view;
		if (mShowIcon)
			view = LayoutInflater.from(mContext).inflate(R.layout.real_time_location_sharing_marker_item_view, null);
		else
			view = LayoutInflater.from(mContext).inflate(R.layout.real_time_location_sharing_marker_item_dot_view, null);

		View dotView = view.findViewById(R.id.iv_dot_location_share_marker_item);
		// Only other users' dots are tinted, and the logged-in user's own dot keeps the layout's
		// look; a failure while tinting is printed and ignored.
		if (userId != null && !userId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
			try {
				Drawable draw = mContext.getResources().getDrawable(R.drawable.circle_dot_shape);
				draw.setColorFilter(Color.parseColor("#E75140"), PorterDuff.Mode.SRC_IN);
				dotView.setBackgroundDrawable(draw);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Stored before branching because the callbacks below read mLatLng when they run, so they
		// place the marker at the latest position.
		mLatLng = new LatLng(lat, lng);
		// Dot mode with no marker: the dot view can be rendered into a bitmap right away, and the
		// old descriptor is recycled before it is replaced.
		if (mMarker == null && !showIcon) {
			if (mBitmapDescriptor != null)
				mBitmapDescriptor.recycle();
			mBitmapDescriptor = BitmapDescriptorFactory.fromView(view);
			MarkerOptions markerOptions = new MarkerOptions().position(mLatLng).icon(mBitmapDescriptor);
			mMarker = (Marker) mBaiduMap.addOverlay(markerOptions);
		} else if (mMarker == null && !mMarkerIniting) {
			mMarkerIniting = true;
			mView = ((ImageView) view.findViewById(R.id.iv_rtls_marker_item));
			final View markerView = view;
			// Start callback: if still in icon mode, it replaces any marker with one drawn from
			// the view as it stands and leaves mMarkerIniting set.
			mView.setTag(R.id.contact_avatar_load_pic_callback_id_start, new Method.Action() {
				@Override
				public void invoke() {
					if (!mShowIcon)
						return;
					if (mMarker != null) {
						mMarker.setVisible(false);
						mMarker.remove();
						mMarker = null;
					}
					if (mBitmapDescriptor != null)
						mBitmapDescriptor.recycle();
					mBitmapDescriptor = BitmapDescriptorFactory.fromView(markerView);
					MarkerOptions markerOptions = new MarkerOptions().position(mLatLng).icon(mBitmapDescriptor);
					mMarker = (Marker) mBaiduMap.addOverlay(markerOptions);
				}
			});
			// End callback: it does the same rebuild and then clears mMarkerIniting; in dot mode
			// it only clears the flag.
			mView.setTag(R.id.contact_avatar_load_pic_callback_id_end, new Method.Action() {
				@Override
				public void invoke() {
					if (!mShowIcon) {
						mMarkerIniting = false;
						return;
					}
					if (mMarker != null) {
						mMarker.setVisible(false);
						mMarker.remove();
						mMarker = null;
					}
					if (mBitmapDescriptor != null)
						mBitmapDescriptor.recycle();
					mBitmapDescriptor = BitmapDescriptorFactory.fromView(markerView);
					MarkerOptions markerOptions = new MarkerOptions().position(mLatLng).icon(mBitmapDescriptor);
					mMarker = (Marker) mBaiduMap.addOverlay(markerOptions);
					mMarkerIniting = false;
				}
			});
			ModuleApiManager.getContactApi().setAvatar((ImageView) mView, 1, userId, userName);
		} else {
			LogPrint.debug("updateLocation:" + userName);
			LogPrint.debug("update_Location", "userName:" + userName + "lat:" + lat + "\tlng:" + lng);
			// A marker already exists, or an icon load is under way, so the position is only
			// moved.
			if (mMarker != null)
				mMarker.setPosition(mLatLng);
		}
	}

	/**
	 * Frees the bitmap and removes the marker but doesn't clear either field.
	 */
	public void dispose() {
		if (mBitmapDescriptor != null)
			mBitmapDescriptor.recycle();
		if (mMarker != null)
			mMarker.remove();
	}

}
