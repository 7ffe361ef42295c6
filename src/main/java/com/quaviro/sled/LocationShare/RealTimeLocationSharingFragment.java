/*
 * Runs a live location-sharing screen on a Baidu map for one conversation, with one marker per
 * member and a horizontal list of the same members. Members and their positions arrive as local
 * broadcasts: one start broadcast with the initial member list, then command messages for joins,
 * moves, exits and the end of the share. The device's own fixes come from the shared location
 * service through the inner listener, are drawn as the user's own marker, and are sent back
 * through the service as start or update messages. All markers live in one list of positions that
 * the adapter also reads, so each add or remove is followed by an adapter refresh and a header
 * update. The location permission is checked after each resume, and location requests start only
 * once it is granted.
 */
package com.quaviro.sled.LocationShare;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DLocationShareMemberModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionsDispatcherUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.CommonDialogSingle;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RealTimeLocationSharingFragment extends CMBaseFragment implements SensorEventListener {

    private static final String TAG = "RealTimeLocationSharingFragment";

    private SensorManager mSensorManager;

    // UI相关
    private MapView mMapView;
    private BaiduMap mBaiduMap;

    // 定位相关
    public MyLocationListenner myListener = new MyLocationListenner();
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * Latest coordinates from handleReceiveLocation; the refresh-location button redraws the own
     * marker here.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * Stays true until the first real fix from the listener, so the refresh-location button does
     * nothing before then.
     */
    boolean isFirstLoc = true;// 是否首次定位
    /**
     * Set only when the start broadcast carries at least one member; the own marker is drawn only
     * after that, and join detection depends on it.
     */
    boolean mHasInit = false;
    /**
     * Toggled by each tap on the map; passed to every position redraw to choose how its marker is
     * drawn.
     */
    boolean mShowIcon = true;
    private SingleLocationShareService mLocationShareService;
    // 开启实时位置共享的Id
    private String mLocationShareId;
    /**
     * Same list instance the member adapter reads, so every add or remove here must be followed by
     * notifyDataSetChanged.
     */
    private List<LocationPostion> locationPostions = new LinkedList<>();
    private boolean isExitShareLocation = false;
    /**
     * Dialog shown when the location permission is denied; while it shows, checkPermission does
     * not ask again.
     */
    private CommonDialog2 commonDialog2;
    private TextView mSharedPositionPeopleNumView;
    private RecyclerView mSharedPositionPeopleListView;
    private RxPermissions rxPermissions;
    /**
     * Accepts the three actions registered in onViewCreated. Start and delete broadcasts must
     * match this screen's conversation type and id. Command broadcasts are matched later by share
     * id.
     */
    BroadcastReceiver mLocationShareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BROADCAST_RECEIVER_INTENT_START_SHARE_FILTER_FLAG.equals(intent.getAction())
                    && !BROADCAST_RECEIVER_INTENT_FILTER_FLAG.equals(intent.getAction())
                    && !BROADCAST_RECEIVER_INTENT_DELETE_FROM_GROUP_FILTER_FLAG.equals(intent.getAction())) {
                LogPrint.debug("");
                return;
            }
            // Once the you-were-removed dialog exists, every later broadcast is ignored until the
            // screen closes.
            if (mCommonDialogSingle != null) return;

            if (BROADCAST_RECEIVER_INTENT_START_SHARE_FILTER_FLAG.equals(intent.getAction())) {

                int type = intent.getIntExtra("talkWithType", 0);
                String id = intent.getStringExtra("talkWithId");

                if (type == talkWithType && talkWithId.equals(id)) {

                    handleShareStart(intent);
                }
            } else if (BROADCAST_RECEIVER_INTENT_DELETE_FROM_GROUP_FILTER_FLAG.equals(intent.getAction())) {

                int type = intent.getIntExtra("talkWithType", 0);
                String id = intent.getStringExtra("talkWithId");

                if (type == talkWithType && talkWithId.equals(id)) {

                    handleDeleteFromGroup(intent);
                }
            } else {
                handleShareCmd(intent);
            }

        }
    };
    /**
     * Pending one-second reset of the header text; updateNum and onDestroy cancel it.
     */
    Disposable changeTextColorSubscription;

    /**
     * Stores the share id before the empty check, so later commands for this share are accepted
     * even when no members came with it. Each member gets a marker at its reported position, and
     * only a non-empty list sets mHasInit.
     */
    private void handleShareStart(Intent intent) {

        List<DLocationShareMemberModel> memberModels = (ArrayList<DLocationShareMemberModel>) intent.getSerializableExtra("MemberModel");

        String locationShareId = intent.getStringExtra("locationShareId");

        mLocationShareId = locationShareId;

        if (memberModels == null || memberModels.isEmpty()) return;

        for (int i = 0; i < memberModels.size(); i++) {

            DLocationShareMemberModel memberModel = memberModels.get(i);

            DUserModel userModel = new DUserModel();
            userModel.setName(memberModel.getName());
            userModel.setUserId(memberModel.getUserId());

            addMarkerView(null, new LatLng(memberModel.getLatitude(), memberModel.getLongitude()), userModel);

        }

        mHasInit = true;
    }

    public static final String BROADCAST_RECEIVER_INTENT_FILTER_FLAG = "broadcast_receiver_intent_filter_flag";

    public static final String BROADCAST_RECEIVER_INTENT_START_SHARE_FILTER_FLAG = "broadcast_receiver_intent_start_share_filter_flag";

    public static final String BROADCAST_RECEIVER_INTENT_DELETE_FROM_GROUP_FILTER_FLAG = "broadcast_receiver_intent_delete_from_group_filter_flag";

    private CommonDialogSingle mCommonDialogSingle;

    /**
     * Parses the JSON command in the "content" extra and ignores it unless its loc_share_id equals
     * the current share id. Any parse or lookup failure is caught and printed, so one bad message
     * cannot stop the receiver.
     */
    private void handleShareCmd(Intent intent) {
        try {
            String content = intent.getStringExtra("content");
            String userId = intent.getStringExtra("userId");
            String userName = intent.getStringExtra("userName");

            JSONObject jsonObject = new JSONObject(content);

            int cmd = JsonUtil.getInteger(jsonObject, "cmd");

            String locationShareId = JsonUtil.getString(jsonObject, "loc_share_id");

            if (mLocationShareId != null && mLocationShareId.equals(locationShareId)) {
                double latitude = 0;
                double longitude = 0;
                // Exit (4) and end (5) commands carry no usable position, so point stays at (0, 0)
                // for them. For other commands a missing coordinate also leaves 0.
                if (cmd == 4 || cmd == 5) {

                } else {
                    try {

                        latitude = JsonUtil.getDouble(jsonObject, "latitude");

                        longitude = JsonUtil.getDouble(jsonObject, "longitude");

                    } catch (Exception e) {
                    }
                }

                LatLng point = new LatLng(latitude, longitude);

                String info = null;

                DUserModel userModel = new DUserModel();

                userModel.setUserId(userId);

                userModel.setName(userName);

                switch (cmd) {
                    // Join or move. The user counts as new when mHasInit is false, or when no
                    // listed position has the same user id. Only a new user produces the join text
                    // in the header.
                    case 2: {

                        // 根据userId来判断是update还是join，是否已存在的用户更新与不存在的用户加入
                        boolean isExist = true;    // 是否为新加入的用户
                        if (mHasInit && !locationPostions.isEmpty()) {
                            for (int i = 0; i < locationPostions.size(); i++) {
                                LocationPostion locationPostion = locationPostions.get(i);
                                if (locationPostion == null) {
                                    continue;
                                }
                                if (locationPostion.getUserId() == null) {
                                    continue;
                                }
                                // The flag becomes false as soon as one entry matches userId, and
                                // the loop stops there. Entries with no user id are skipped and
                                // leave it unchanged.
                                isExist = !locationPostion.getUserId().equals(userId);

                                if (!isExist) {
                                    break;
                                }
                            }
                        }

                        if (isExist) {
                            info = String.format(UITools.getLocaleTextResource(R.string.who_join_location_sharin), userName);
                        }

                        addMarkerView(info, point, userModel);

                        break;
                    }
                    // Position update without a join message. Echoes of the local user's own id
                    // are dropped, because handleReceiveLocation already draws the own marker from
                    // local fixes.
                    case 3:

                        if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(userModel.getUserId())) {
                            return;
                        }
                        addMarkerView(null, point, userModel);

                        break;
                    // Exit of one member; if it is the local user, removeMarkerView also closes
                    // the screen.
                    case 4:
                        removeMarkerView(userModel);
                        break;
                    case 5:
                        finish();
                        break;
                    default:
                        break;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reacts only when the removed user id is the logged-in user. It shows a one-button dialog
     * that closes the screen and, through mCommonDialogSingle, blocks all further broadcasts.
     */
    private void handleDeleteFromGroup(Intent intent) {
        String userId = intent.getStringExtra("userId");
        if (!TextUtils.isEmpty(userId)) {
            if (userId.equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {
                mCommonDialogSingle = new CommonDialogSingle(getBaseActivity());
                String content = UITools.getLocaleTextResource(R.string.you_removed_sharing_has_stopped);
                mCommonDialogSingle.showCommonDialog(UITools.getLocaleTextResource(R.string.reminder), content, new Method.Action1<String>() {
                    @Override
                    public void invoke(String p1) {
                        finish();
                    }
                });
            }

        }

    }

    /**
     * Intent extras this screen reads in initIntentData to identify the conversation being shared.
     */
    public static final String TALK_WITH_ID_INTENT_FLAG      = "talk_with_id_intent_flag";
    public static final String TALK_WITH_TYPE_INTENT_FLAG    = "talk_with_type_intent_flag";
    public static final String TALK_WITH_COMPANY_INTENT_FLAG = "talk_with_company_intent_flag";
    public static final String TALK_WITH_NAME_INTENT_FLAG    = "talk_with_name_intent_flag";

    private int talkWithType;
    private String talkWithId;
    private String talkCompany;
    private String talkWithName;


    @Override
    protected void finish() {
        super.finish();
        getBaseActivity().overridePendingTransition(0, R.anim.push_up_out);
    }

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.real_time_location_sharing_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Map setup and intent data come before the receiver is registered, so broadcasts find the
        // map, the share service and the conversation id ready.
        initData();
        initIntentData();
        IntentFilter intentFilter = new IntentFilter();
        //跟组的删除成员
        intentFilter.addAction(BROADCAST_RECEIVER_INTENT_DELETE_FROM_GROUP_FILTER_FLAG);
        //开始分享启动通知
        intentFilter.addAction(BROADCAST_RECEIVER_INTENT_START_SHARE_FILTER_FLAG);
        intentFilter.addAction(BROADCAST_RECEIVER_INTENT_FILTER_FLAG);

        BaseApplication.Instance.registerLocalBroadcastReceiver(
                mLocationShareReceiver,
                intentFilter

        );
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mMapView = (MapView) findViewById(R.id.map_view_real_time_location_sharing);
        mSharedPositionPeopleNumView = (TextView) findViewById(R.id.tv_shared_location_people_num);

        mSharedPositionPeopleListView = (RecyclerView) findViewById(R.id.rv_real_time_location_sharing_fragment);
        mSharedPositionPeopleListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Tapping a member in the list raises its marker above all others, pans the map to it at
        // the current zoom, and scrolls the list to that item.
        mSharedPositionPeopleListView.setAdapter(new ShareLocationPeopleAdapter(getBaseActivity(), locationPostions, new Method.Action2<Integer, LocationPostion>() {
            @Override
            public void invoke(Integer position, LocationPostion locationPostion) {
                if (locationPostion.getMarker() != null) {
                    locationPostion.getMarker().setZIndex(getMaxMarkerIndex() + 1);
                }
                updateMapStatus(locationPostion.getLatLng());
                mSharedPositionPeopleListView.getLayoutManager().scrollToPosition(position);
            }
        }));

    }

    @Override
    protected void initListeners() {
        super.initListeners();
        // 定位到自己当前的位置
        findViewById(R.id.refresh_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centers on the local user's own marker at zoom 18 with no tilt. It does nothing
                // until that marker exists, which needs mHasInit and a fix.
                LocationPostion locationPostion = isExist(locationPostions, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
                if (locationPostion == null) {
                    return;
                }

                if (locationPostion.getLatLng() != null) {
                    if (locationPostion.getMarker() != null) {
                        locationPostion.getMarker().setZIndex(getMaxMarkerIndex() + 1);
                    }

                    MapStatus.Builder builder = new MapStatus.Builder();
                    builder.overlook(0);
                    builder.zoom(18.0f);
                    builder.target(locationPostion.getLatLng());
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
                }
            }
        });
        findViewById(R.id.close_real_time_location_sharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new CommonDialog2.Builder(getBaseActivity())
                        .setMessage(UITools.getLocaleTextResource(R.string.exit_location_sharing_now))
                        .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, View view, int position) {
                                // Only the confirm button sends the exit message and closes; any
                                // other button just dismisses the dialog.
                                if (position == DialogInterface.BUTTON_POSITIVE) {
                                    // 发送退出分享消息。
                                    if (mLocationShareService != null) {
                                        mLocationShareService.sendExitEmbMessage();
                                    }
                                    finish();
                                }
                            }
                        }).create().show();
            }
        });
        findViewById(R.id.back_real_time_location_sharing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                getBaseActivity().overridePendingTransition(0, R.anim.push_up_out);
            }
        });
        findViewById(R.id.refresh_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirstLoc) {
                    return;
                }

                LocationPostion locationPostion = isExist(locationPostions, ModuleApiManager.getAuthApi().getLoginInfo().getUserId());

                if (locationPostion == null) return;

                // Redraws the own position at the latest real fix and broadcasts it.
                LatLng latLng = new LatLng(mCurrentLat, mCurrentLon);
                locationPostion.setLatLng(latLng);
                locationPostion.updateLocation(mShowIcon);
                if (mLocationShareService != null) {
                    mLocationShareService.sendUpdateEmbMessage(latLng.latitude, latLng.longitude);
                }
            }
        });

        // Giving the top bar a click handler makes it consume taps, so taps there do not reach the
        // map and toggle the marker icons.
        findViewById(R.id.ll_top_location_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拦截事件
            }
        });
    }


    /**
     * 初始化地图监听事件
     */
    private void initMapListener() {
        mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
            }
        });
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            // Switches every marker between its two drawing modes. The map is cleared first, then
            // each position is drawn again with the new mShowIcon.
            @Override
            public void onMapClick(LatLng latLng) {
                LogPrint.debug("");
                if (locationPostions.isEmpty()) return;

                mShowIcon = !mShowIcon;

                mBaiduMap.clear();

                for (int i = 0; i < locationPostions.size(); i++) {
                    LocationPostion locationPostion = locationPostions.get(i);
                    locationPostion.updateLocation(mShowIcon);
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            // Raises the tapped marker and lists the members that sit close to it. The tapped user
            // goes first, then every other member within getZoomDistance of it for the current
            // zoom, cut to an int. For example, at zoom 16.7 the limit is the one for 16, so a
            // member 150 m away is added and one 250 m away is not. The member view opens only
            // when at least two users are gathered, and the tap is always consumed.
            @Override
            public boolean onMarkerClick(Marker marker) {

                marker.setToTop();
                marker.setZIndex(getMaxMarkerIndex() + 1);

                LocationPostion locationPostion = isExist(locationPostions, marker);

                if (locationPostion == null) return true;

                LatLng location = marker.getPosition();

                // With one position or none, no other member can overlap, so the tap is consumed
                // without a popup.
                if (locationPostions == null || locationPostions.isEmpty() || locationPostions.size() <= 1) {
                    return true;
                }


                List<DUserModel> userModels = new ArrayList<>();

                DUserModel clickModel = new DUserModel();

                clickModel.setName(locationPostion.getUserName());

                clickModel.setUserId(locationPostion.getUserId());

                userModels.add(clickModel);

                for (int i = 0; i < locationPostions.size(); i++) {

                    LocationPostion lp = locationPostions.get(i);

                    String id = lp.getUserId();

                    String name = lp.getUserName();

                    if (clickModel.getUserId() != null && clickModel.getUserId().equals(id)) continue;

                    double d = DistanceUtil.getDistance(locationPostion.getLatLng(), lp.getLatLng());

                    if (d <= getZoomDistance((int) mBaiduMap.getMapStatus().zoom)) {

                        DUserModel model = new DUserModel();
                        model.setUserId(id);
                        model.setName(name);

                        userModels.add(model);
                    }

                }

                if (userModels.size() >= 2) {

                    LocationShareMemberView shareMemberView = new LocationShareMemberView(getBaseActivity());

                    shareMemberView.show(rootView, userModels);
                }
                return true;
            }
        });

        //地图状态改变监听
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        finish();
        getBaseActivity().overridePendingTransition(0, R.anim.push_up_out);
        return true;
    }

    /**
     * Finds the member by user id, creating and listing a new position the first time that id
     * appears, then moves and redraws its marker. info is the header text to flash; null shows
     * only the count.
     */
    private synchronized void addMarkerView(String info, LatLng point, DUserModel userModel) {
        LocationPostion locationPostion = isExist(locationPostions, userModel.getUserId());
        if (locationPostion == null) {
            locationPostion = new LocationPostion(getBaseActivity(), mBaiduMap, mShowIcon);
            locationPostion.setUserId(userModel.getUserId());
            locationPostion.setUserName(userModel.getName());
            locationPostions.add(locationPostion);
            mSharedPositionPeopleListView.getAdapter().notifyDataSetChanged();
        }
        locationPostion.setLatLng(point);
        locationPostion.updateLocation(mShowIcon);
        updateNum(info);
    }

    /**
     * Does nothing for an unknown user. When the removed user is the local one, finish() is
     * called, but the marker and list entry are still removed and the exit text is still shown.
     */
    private void removeMarkerView(DUserModel userModel) {
        LocationPostion locationPostion = isExist(locationPostions, userModel.getUserId());

        if (locationPostion == null) return;

        if (ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(locationPostion.getUserId())) {
            finish();
        }
        // The marker is hidden and removed from the map, and the reference is cleared, so
        // getMaxMarkerIndex and isExist no longer see it.
        if (locationPostion.getMarker() != null) {
            locationPostion.getMarker().setVisible(false);
            locationPostion.getMarker().remove();
            locationPostion.setMarker(null);
        }

        locationPostions.remove(locationPostion);
        mSharedPositionPeopleListView.getAdapter().notifyDataSetChanged();
        String info = String.format(UITools.getLocaleTextResource(R.string.who_exit_location_sharing), userModel.getName());

        updateNum(info);

    }

    /**
     * Any pending reset is cancelled first, so quick events never leave an old timer overwriting
     * newer text. With info, the text shows in red for 1000 ms and then becomes the white member
     * count. Without info, the count shows right away. The count uses the list size at the moment
     * it is written.
     */
    private void updateNum(String info) {
        if (changeTextColorSubscription != null && !changeTextColorSubscription.isDisposed()) {
            changeTextColorSubscription.dispose();
        }
        mSharedPositionPeopleNumView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(info)) {
            mSharedPositionPeopleNumView.setTextColor(Color.parseColor("#DD2626"));
            mSharedPositionPeopleNumView.setText(info);
            mSharedPositionPeopleListView.getAdapter().notifyDataSetChanged();
            changeTextColorSubscription = Observable
                    .just(1).delay(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            mSharedPositionPeopleNumView.setTextColor(Color.WHITE);
                            mSharedPositionPeopleNumView.setText(String.format(UITools.getLocaleTextResource(R.string.real_time_location_num, locationPostions.size())));
                        }
                    });
        } else {
            mSharedPositionPeopleNumView.setTextColor(Color.WHITE);
            mSharedPositionPeopleNumView.setText(String.format(UITools.getLocaleTextResource(R.string.real_time_location_num, locationPostions.size())));
        }
    }




    /**
     * The conversation type defaults to 1 when the extra is missing. The shared service gets the
     * conversation details and this fragment's listener, so its fixes arrive in
     * handleReceiveLocation.
     */
    private void initIntentData() {
        talkWithId = getIntent().getStringExtra(TALK_WITH_ID_INTENT_FLAG);
        talkWithType = getIntent().getIntExtra(TALK_WITH_TYPE_INTENT_FLAG, 1);
        talkCompany = getIntent().getStringExtra(TALK_WITH_COMPANY_INTENT_FLAG);
        talkWithName = getIntent().getStringExtra(TALK_WITH_NAME_INTENT_FLAG);
        mLocationShareService = SingleLocationShareService.getInstance();
        mLocationShareService.initParams(talkWithType, talkWithId, talkWithName, talkCompany);
        mLocationShareService.setBDLocationListener(myListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // The 500 ms delay lets the screen settle before the permission request. Because this runs
        // on every resume, returning from the settings page checks the permission again.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermission();
            }
        }, 500);

    }

    /**
     * Uses RxPermissions, which reports each permission result as a Permission value. A denial
     * shows a dialog that cannot be cancelled: the positive button opens the app's permission
     * settings, and any other button returns RESULT_CANCELED and closes. A grant starts location
     * requests.
     */
    private void checkPermission() {
        if (commonDialog2 != null && commonDialog2.isShowing()) return;
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(getBaseActivity());
        }
        rxPermissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Consumer<Permission>() {
            @Override
            public void accept(Permission permission) throws Exception {
                if (commonDialog2 != null && commonDialog2.isShowing()) {
                    commonDialog2.dismiss();
                }
                if (!permission.granted) {
                    commonDialog2 = new CommonDialog2.Builder(getActivity2())
                            .setMessage(UITools.getLocaleTextResource(R.string.access_to_location_permissions_was_denied))
                            .setCancelable(false)
                            .setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, View view, int position) {
                                    if (position == DialogInterface.BUTTON_POSITIVE) {
                                        PermissionsDispatcherUtil.openPermissionSetting(getActivity());
                                    } else {
                                        setResult(Activity.RESULT_CANCELED);
                                        finish();
                                    }
                                }
                            })
                            .create();
                    commonDialog2.show();
                } else {
                    startRequestLocation();
                }
            }
        });
    }

    /**
     * A cached fix, if any, is shown at once. It goes through handleReceiveLocation with
     * handleFirstLoc false, so it can draw the own marker but sends no message and leaves
     * isFirstLoc set. The client then starts asking for fresh fixes.
     */
    private void startRequestLocation() {
        if (mLocationShareService == null) return;
        BDLocation bdLocation = mLocationShareService.getLastKnowLocation();
        if (bdLocation != null) {
            MyLocationData locData = new MyLocationData.Builder().accuracy(bdLocation.getRadius()).latitude(bdLocation.getLatitude()).longitude(bdLocation.getLongitude()).build();
            updateMapStatus(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
            handleReceiveLocation(bdLocation, false);
        }
        mLocationShareService.startRequestLocation();
    }

    /**
     * The built-in my-location layer and compass stay off, because members, including the local
     * user, are drawn as their own markers. The map starts at zoom 18 with no tilt, and all map
     * listeners are attached here.
     */
    private void initData() {
        // 初始化各种监听工具
        mSensorManager = (SensorManager) getBaseActivity().getSystemService(Context.SENSOR_SERVICE);

        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // 地图初始化
        mBaiduMap = mMapView.getMap();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mBaiduMap.getUiSettings().setCompassEnabled(false);//设置指南针不可见
        mMapView.showScaleControl(true);// 显示比例尺
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, null, 0x00ffffff, 0x00ffffff));
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.overlook(0);
        builder.zoom(18.0f);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        initMapListener();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            handleReceiveLocation(location, true);
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }

    }

    /**
     * Shared path for cached and live fixes. It ignores nulls and fixes that arrive after
     * onDestroy cleared mMapView. It stores the coordinates, cancels a pending retry, and draws
     * the own marker once the share is initialised. Only live fixes then send messages: the first
     * one sends a start message, and later ones send an update if the service holds a share id,
     * otherwise another start.
     */
    private void handleReceiveLocation(BDLocation location, boolean handleFirstLoc) {
        // map view 销毁后不在处理新接收的位置
        if (location == null || mMapView == null) {
            return;
        }
        if (isExitShareLocation) return;

        mCurrentLat = location.getLatitude();
        mCurrentLon = location.getLongitude();
        LogPrint.debug(TAG, "mCurrentLat:" + Double.toString(mCurrentLat));
        LogPrint.debug(TAG, "mCurrentLon:" + Double.toString(mCurrentLon));
        rootView.removeCallbacks(requestLocationRunnable);
        // 定位失败时经纬度为 Double.MIN_VALUE，稍后重新请求
        if ("4.9E-324".equals(Double.toString(mCurrentLat)) && Double.toString(mCurrentLon).equals("4.9E-324") ){
            // Retries through requestLocationRunnable, which calls startRequestLocation again. The
            // removeCallbacks above keeps only one retry pending.
            rootView.postDelayed(requestLocationRunnable, 500);
            return;
        }


        MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).latitude(location.getLatitude()).longitude(location.getLongitude()).build();

        String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

        if (mHasInit) {
            DUserModel userModel = new DUserModel();
            userModel.setUserId(userId);
            userModel.setName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
            addMarkerView(null, new LatLng(mCurrentLat, mCurrentLon), userModel);
        }

        if (!handleFirstLoc) return;

        if (isFirstLoc) { // 第一次定位
            mBaiduMap.setMyLocationData(locData);
            updateMapStatus(new LatLng(mCurrentLat, mCurrentLon));
            isFirstLoc = false;
            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
            updateMapStatus(ll);
            mLocationShareService.sendStartEmbMessage();
        } else {
            if (mLocationShareService != null && mLocationShareService.getLocationShareId() != null) {
                mLocationShareService.sendUpdateEmbMessage();
            } else {
                mLocationShareService.sendStartEmbMessage();
            }
        }
    }

    /**
     * Pans to the point and keeps the current zoom, unlike the refresh-map button, which forces
     * zoom 18.
     */
    private void updateMapStatus(LatLng ll) {
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(ll).zoom(mBaiduMap.getMapStatus().zoom);
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
        // The orientation sensor is registered here and released in onStop, so readings are taken
        // only between those two calls.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onStop() {
        //取消注册传感器监听
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The retry is cancelled first and mMapView is nulled, so any fix that still arrives stops
        // at the guard in handleReceiveLocation. The listener is detached, each position is
        // disposed, the location client is stopped and the receiver is unregistered.
        rootView.removeCallbacks(requestLocationRunnable);
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;

        if (mLocationShareService != null) {
            mLocationShareService.setBDLocationListener(null);
        }
        if (changeTextColorSubscription != null && !changeTextColorSubscription.isDisposed()) {
            changeTextColorSubscription.dispose();
        }
        dispose();
        SingleLocationShareService.getInstance().stopLocClient();

        BaseApplication.Instance.unregisterLocalBroadcastReceiver(mLocationShareReceiver);

        super.onDestroy();
    }

    /**
     * Returns the highest marker z-index, counting missing markers as 0, or 1 when there are no
     * positions. Callers add 1 to bring a marker to the front; with z-indices 3 and 5 the next one
     * raised gets 6.
     */
    public int getMaxMarkerIndex() {
        if (locationPostions == null || locationPostions.isEmpty()) return 1;
        int max = 0;
        for (LocationPostion locationPostion : locationPostions) {
            int index = locationPostion.getMarker() == null ? 0 : locationPostion.getMarker().getZIndex();
            max = index > max ? index : max;
        }
        return max;
    }

    /**
     * Finds the position whose marker equals the tapped one, skipping positions with no marker.
     * Returns null when none matches.
     */
    public synchronized LocationPostion isExist(List<LocationPostion> locationPostions, Marker marker) {
        if (locationPostions == null || locationPostions.isEmpty()) return null;
        for (LocationPostion lp : locationPostions) {
            if (lp.getMarker() == null) continue;
            if (lp.getMarker().equals(marker)) {
                return lp;
            }
        }
        return null;
    }

    public synchronized LocationPostion isExist(List<LocationPostion> locationPostions, LatLng latLng) {
        if (locationPostions == null || locationPostions.isEmpty()) return null;
        for (LocationPostion lp : locationPostions) {
            if (lp.getLatLng().equals(latLng)) {
                return lp;
            }
        }
        return null;
    }
    /**
     * Linear search returning the first position whose user id equals userId, or null.
     * addMarkerView relies on this to keep one entry per user.
     */
    public synchronized LocationPostion isExist(List<LocationPostion> locationPostions, String userId) {
        if (locationPostions == null || locationPostions.isEmpty()) return null;
        for (LocationPostion lp : locationPostions) {
            if (lp.getUserId().equals(userId)) {
                return lp;
            }
        }
        return null;
    }

    /**
     * Lets each position release its own resources, then empties the shared list.
     */
    private void dispose() {
        if (locationPostions == null || locationPostions.isEmpty()) return;
        for (LocationPostion locationPostion : locationPostions) {
            locationPostion.dispose();
        }
        locationPostions.clear();
    }

    /**
     * Maps an integer zoom level to the distance, in meters, within which members count as
     * overlapping for a marker tap. Zoom levels outside 3 to 21 fall back to 100; zoom 19 and zoom
     * 20 share 20.
     */
    public int getZoomDistance(int zoom) {
        int distance = 100;
        switch (zoom) {
            case 3:
                // 2000KM
                distance = 2000000;
                break;
            case 4:
                // 1000KM
                distance = 1000000;
                break;
            case 5:
                // 500KM
                distance = 500000;
                break;
            case 6:
                // 200KM
                distance = 200000;
                break;
            case 7:
                // 100KM
                distance = 100000;
                break;
            case 8:
                // 50KM
                distance = 50000;
                break;
            case 9:
                // 25KM
                distance = 25000;
                break;
            case 10:
                // 20KM
                distance = 20000;
                break;
            case 11:
                // 10KM
                distance = 10000;
                break;
            case 12:
                // 5KM
                distance = 5000;
                break;
            case 13:
                // 2KM
                distance = 2000;
                break;
            case 14:
                // 1KM
                distance = 1000;
                break;
            case 15:
                // 500M
                distance = 500;
                break;
            case 16:
                // 200M
                distance = 200;
                break;
            case 17:
                // 100M
                distance = 100;
                break;
            case 18:
                // 50M
                distance = 50;
                break;
            case 19:
                // 20M
                distance = 20;
                break;
            case 20:
                distance = 20;
                // 20M
                break;
            case 21:
                // 10M
                distance = 10;
                break;
        }
        return distance;
    }

    /**
     * Retry task posted by handleReceiveLocation after a failed fix; it simply restarts the
     * request.
     */
    Runnable requestLocationRunnable = new Runnable() {
        @Override
        public void run() {
            startRequestLocation();
        }
    };
}
