/*
 * Lets the user pick a place on a map and returns its longitude, latitude and name to the calling
 * activity through setResult. The first usable location fix builds the location list from two
 * asynchronous queries: nearby keyword searches for the fix's POIs, and a reverse geocode.
 * Dragging the map, or picking a search hit, rebuilds the list around the new point. Typing in the
 * search bar runs a paged city POI search that fills a second list. Shared fields mCurPoiInfo,
 * mLoadMoreKeyWord and the two page counters tie these paths together, and a pending 11-second
 * timeout cancels the screen unless location info arrives first.
 */
package com.quaviro.sled.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.Poi;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PermissionsDispatcherUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BDLocationView;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.SearchBarView;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BDLocationSelectorFragment extends CMBaseFragment {

	/**
	 * One adapter class serves both lists: loaderViewtype chooses which fragment footer view
	 * (mLoadViewForSearch or mLoadViewForLocation) and which layout manager it uses. Items mix
	 * PoiInfo rows with the LoaderViewTag string as a trailing footer row, and getItemViewType
	 * maps a String to TypeSearch and a PoiInfo to TypeLocation, so TypeSearch is also the
	 * footer's view type.
	 */
	private class BDLocationAdapter extends RecyclerView.Adapter {

		final static int TypeSearch = 0;
		final static int TypeLocation = 1;
		/**
		 * Kind of list this adapter serves; initViews sets it with setType right after
		 * construction.
		 */
		int loaderViewtype = TypeSearch;
		/**
		 * addData and setData keep the LoaderViewTag sentinel as the last entry, after all PoiInfo
		 * rows.
		 */
		List<Object> poiInfos = new LinkedList<Object>();
		boolean hasLoadMoreView = false;
		/**
		 * -1 means nothing has been tapped yet; onBindViewHolder then ticks row 0, where callers
		 * place the current-position entry.
		 */
		int selectPosition = -1;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder itemView = null;
			if(viewType == TypeSearch) {
				LoaderView loaderView;
				// The footer is created once and stored in the fragment field, so later setStatus
				// calls from the search listeners reach the view actually on screen.
				if(loaderViewtype == TypeSearch) {
					if(mLoadViewForSearch == null)
						mLoadViewForSearch = loaderView = new LoaderView(getBaseActivity());
					else
						loaderView = mLoadViewForSearch;
				} else {
					if(mLoadViewForLocation == null)
						mLoadViewForLocation = loaderView = new LoaderView(getBaseActivity());
					else
						loaderView = mLoadViewForLocation;
				}
				itemView = new RecyclerView.ViewHolder(loaderView) {
				};
			} else if (viewType == TypeLocation){
				// Inflating with a null parent drops the root layout params from XML, so the block
				// below gives the row match_parent width.
				itemView =  new RecyclerView.ViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.dblocation_selector_item, null)) {
				};
			}
			// Params are set only when missing, so a reused footer keeps the 113 px height that
			// onBindViewHolder gives it.
			if(itemView.itemView != null && itemView.itemView.getLayoutParams() == null) {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				itemView.itemView.setLayoutParams(lp);
			}
			return itemView;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// Binding the footer row is the load-more trigger: when the list is scrolled to its
			// end, the footer binds, and a NORMAL status starts the next page.
			int type = getItemViewType(position);
			if(type == TypeSearch) {
				// Nothing to do until the footer view for this adapter's kind has been created.
				if (mLoadViewForSearch == null && loaderViewtype == TypeSearch
						|| mLoadViewForLocation == null && loaderViewtype == TypeLocation) {
					return;
				}
				// A height of 0 means the footer has not been laid out, so it gets a fixed height
				// of 113 raw pixels.
				if(loaderViewtype == TypeSearch && mLoadViewForSearch.getHeight()== 0) {
					mLoadViewForSearch.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 113));
				}
				else if(loaderViewtype == TypeLocation && mLoadViewForLocation.getHeight()== 0) {
					mLoadViewForLocation.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 113));
				}
				// NORMAL means the last page arrived and paging may go on; startSearch sets
				// LOADING at once and reads mPoiSearchPageNum, which initSearchPoi's listener
				// advances after each non-empty page.
				if (loaderViewtype == TypeSearch && mLoadViewForSearch.getStatus() == LoaderView.Status.NORMAL) {
					startSearch(mSearchBarView.getText(), null);
					return;
				} else if(loaderViewtype == TypeLocation && mLoadViewForLocation.getStatus() == LoaderView.Status.NORMAL) {
					// Location paging needs both a centre point and a keyword; without them the
					// footer goes to END, and later binds no longer start requests.
					if (mCurPoiInfo == null || TextUtils.isEmpty(mLoadMoreKeyWord)) {
						mLoadViewForLocation.setStatus(LoaderView.Status.END);
						return;
					} else {
						// LOADING is set before the request, so a rebind while waiting falls to
						// the last branch instead of sending a duplicate search.
						mLoadViewForLocation.setStatus(LoaderView.Status.LOADING);
					}
					// Next page: 10 results within 300 m of mCurPoiInfo, nearest first, matching
					// mLoadMoreKeyWord, at page mPoiLocationPageNum.
					PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
					poiNearbySearchOption.pageCapacity(10);
					poiNearbySearchOption.sortType(PoiSortType.distance_from_near_to_far);
					poiNearbySearchOption.radius(300);
					if(!TextUtils.isEmpty(mLoadMoreKeyWord))
						poiNearbySearchOption.keyword(mLoadMoreKeyWord);
					poiNearbySearchOption.pageNum(mPoiLocationPageNum);
					poiNearbySearchOption.location(mCurPoiInfo.location);
					// Each page uses its own PoiSearch, destroyed in its own result callback.
					final PoiSearch poiSearch = PoiSearch.newInstance();
					poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
						@Override
						public void onGetPoiResult(PoiResult poiResult) {
							LogPrint.debug("");
							poiSearch.destroy();
							// A null or empty page ends paging for this list.
							if(poiResult.getAllPoi() == null || poiResult.getAllPoi().isEmpty()) {
								mLoadViewForLocation.setStatus(LoaderView.Status.END);
								return;
							}
							mLoadViewForLocation.setStatus(LoaderView.Status.NORMAL);
							// The counter advances only on a non-empty page; addData then drops
							// names already listed and moves the footer back to the end.
							mPoiLocationPageNum++;
							mLocationAdapter.addData(poiResult.getAllPoi());
						}

						@Override
						public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

						}
					});
					poiSearch.searchNearby(poiNearbySearchOption);
					return;
				} else {
					// For any other status, such as LOADING, END or EMPTY, only footer visibility
					// is rechecked.
					notifyDataSetChangedFirst();
					return;
				}

			} else if(type == TypeLocation) {
				final PoiInfo poiInfo = (PoiInfo) poiInfos.get(position);
				View rootView = holder.itemView;
				TextView poiName = (TextView) rootView.findViewById(R.id.tv_location_name);
				String name = poiInfo.name;
				poiName.setText(name);
				String address = poiInfo.address;
				TextView addressText = (TextView) rootView.findViewById(R.id.tv_location_addr);
				addressText.setText(address);
				// Example: after setData, selectPosition is -1, so row 0 shows the tick; after a
				// tap on row 3, only row 3 does.
				if((selectPosition == -1 && position == 0) || selectPosition == position) {
					rootView.findViewById(R.id.iv_select).setVisibility(View.VISIBLE);
				}
				else {
					rootView.findViewById(R.id.iv_select).setVisibility(View.INVISIBLE);
				}
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the search adapter, initViews sets a listener, and taps go only to
						// it. On the location adapter, a tap selects the row, pans the map when
						// dragging is allowed, and makes the row the value that the OK button
						// returns.
						if(onClickListener != null) {
							onClickListener.invoke(poiInfo);
						} else {
							// The position was captured at bind time; notifyDataSetChanged rebinds
							// every row, so the old tick clears and the new one appears.
							selectPosition = position;
							notifyDataSetChanged();
							if(canDrag) {
								mLocationView.moveToWithAnimate(poiInfo);
							}
							mCurPoiInfo = poiInfo;
						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return poiInfos == null ? 0 : poiInfos.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Returns 2 for anything else, though the shown code adds only String and PoiInfo
			// objects.
			Object object = poiInfos.get(position);
			if(object instanceof String) {
				return TypeSearch;
			} else if(object instanceof PoiInfo) {
				return TypeLocation;
			} else {
				return 2;
			}
		}

		public void setHasLoadMoreView(boolean hasLoadMoreView) {
			this.hasLoadMoreView = hasLoadMoreView;
		}

		/**
		 * Appends a page with two name-based filters: first within the page, keeping the first
		 * occurrence, then against PoiInfo rows already listed. Example: list [A, B, tag] with
		 * page [B, C, C] gives [B, C], then [C], so the list becomes [A, B, C, tag].
		 */
		public void addData(List<PoiInfo> datas) {
			if(datas == null || datas.isEmpty())
				return;
			List<PoiInfo> addList = new ArrayList<PoiInfo>();
			List<String> addeNameStr = new ArrayList<String>();
			for(int i = 0; i < datas.size(); i++) {
				PoiInfo poiInfo = datas.get(i);
				// ArrayList.contains also matches null, so only the first nameless POI in a page
				// is kept.
				if(!addeNameStr.contains(poiInfo.name)) {
					addList.add(poiInfo);
					addeNameStr.add(poiInfo.name);
				}
			}
			datas = addList;
			if (poiInfos != null && poiInfos.size() > 0) {
				List<PoiInfo> willRemoveList = new ArrayList<PoiInfo>();
				for (int i = 0; i < datas.size(); i++) {
					PoiInfo poiInfo = datas.get(i);
					if (poiInfo != null) {
						for (int j = 0; j < poiInfos.size(); j++) {
							Object object = poiInfos.get(j);
							if (object instanceof PoiInfo) {
								PoiInfo existingPoiInfo = (PoiInfo) object;
								// Existing rows with a null name never match, so incoming rows are
								// compared only with named ones.
								if (existingPoiInfo.name != null && (existingPoiInfo.name.equals(poiInfo.name))) {
									willRemoveList.add(poiInfo);
								}
							}
						}
					}
				}
				// willRemoveList holds the very instances taken from datas, so removeAll finds
				// each of them.
				datas.removeAll(willRemoveList);
			}
			// The sentinel is taken out and appended after the new rows, so the footer stays last.
			poiInfos.remove(LoaderViewTag);
			poiInfos.addAll(datas);
			poiInfos.add(LoaderViewTag);
			// Resetting the footer to NORMAL re-arms load-more for the next time it binds.
			if(loaderViewtype == TypeSearch && mLoadViewForSearch != null) {
				mLoadViewForSearch.setStatus(LoaderView.Status.NORMAL);
			}
			if(loaderViewtype == TypeLocation && mLoadViewForLocation != null) {
				mLoadViewForLocation.setStatus(LoaderView.Status.NORMAL);
			}
			notifyDataSetChanged();
		}

		public List<Object> getPoiInfos() {
			return poiInfos;
		}

		/**
		 * Replaces the whole list and clears the selection; a null list leaves no rows and no
		 * footer, so no paging can start.
		 */
		public void setData(List<PoiInfo> datas) {
			poiInfos.clear();
			selectPosition = -1;
			if(datas == null) {
				notifyDataSetChanged();
				return;
			}
			poiInfos.remove(LoaderViewTag);
			poiInfos.addAll(datas);
			poiInfos.add(LoaderViewTag);
			if(mLoadViewForSearch != null && loaderViewtype == TypeSearch) {
				mLoadViewForSearch.setStatus(LoaderView.Status.NORMAL);
			}
			if(mLoadViewForLocation != null && loaderViewtype == TypeLocation) {
				mLoadViewForLocation.setStatus(LoaderView.Status.NORMAL);
			}
			notifyDataSetChanged();
			// Scrolls back to the first row through the layout manager that belongs to this
			// adapter's kind.
			if(loaderViewtype == TypeSearch)
				mSearchLinearLayoutManager.scrollToPosition(0);
			else if(loaderViewtype == TypeLocation)
				mLocationLinearLayoutManager.scrollToPosition(0);
		}

		/**
		 * Set only on the search adapter in initViews; when present, row taps skip the selection
		 * handling.
		 */
		Method.Action1<PoiInfo> onClickListener;

		public void setOnClickListener(Method.Action1<PoiInfo> onClickListener) {
			this.onClickListener = onClickListener;
		}

		/**
		 * Hides the footer when the list sits at its very top (first visible position 0 with a
		 * child top of at least 0) and the last visible position is at most the item count;
		 * otherwise it makes sure the footer is visible.
		 */
		public void notifyDataSetChangedFirst() {
			if(poiInfos.size() < 1)
				return;
			if(loaderViewtype == TypeSearch && mLoadViewForSearch == null)
				return;
			if(loaderViewtype == TypeLocation && mLoadViewForLocation == null)
				return;
			LoaderView loaderView = loaderViewtype == TypeSearch ? mLoadViewForSearch : mLoadViewForLocation;
			LinearLayoutManager linearLayoutManager = loaderViewtype == TypeSearch ? mSearchLinearLayoutManager : mLocationLinearLayoutManager;
			int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
			int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
			// Setting EMPTY on the hidden footer keeps later binds out of the NORMAL branch, so no
			// load-more request fires while it is hidden.
			if(firstVisibleItemPosition == 0 && linearLayoutManager.getChildAt(0).getTop() >= 0 && lastVisibleItemPosition <= poiInfos.size()
					&& loaderView.getVisibility() != View.INVISIBLE) {
				loaderView.setVisibility(View.INVISIBLE);
				loaderView.setStatus(LoaderView.Status.EMPTY);
			} else if(loaderView.getVisibility() != View.VISIBLE) {
				loaderView.setVisibility(View.VISIBLE);
			}
		}

		public int getType() {
			return loaderViewtype;
		}

		public void setType(int type) {
			this.loaderViewtype = type;
		}
	}

	/**
	 * Child 0 shows the loader view (showLocationListLoading) and child 1 shows the location list
	 * (showLocationListLoaded).
	 */
	protected ViewAnimator mLocationListViewAnimator;
	/**
	 * Child 0 is the map panel and child 1 the search panel; non-empty search text switches to
	 * child 1, and empty text or Back switches to child 0.
	 */
	protected ViewAnimator mLocationMapViewAnimator;
	/**
	 * Child 0 is shown while the first search page is loading or found nothing; child 1 once
	 * results arrive, or when the text is cleared.
	 */
	protected ViewAnimator mLocationSearchViewAnimator;
	/**
	 * The current batch of nearby keyword searches; disposing it runs doOnDispose, which destroys
	 * that batch's PoiSearch instances.
	 */
	private Disposable searchNearbyPoiSubscription;

	protected BDLocationAdapter mLocationAdapter;

	protected SearchBarView mSearchBarView;
	protected BDLocationView mLocationView;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLocationLinearLayoutManager;
	protected BaiduMap mBaiduMap;
	/**
	 * Only the first usable fix builds the location list; after it, clearing the search text
	 * brings the OK button back.
	 */
	protected boolean isFirstLocation = true;

	protected BDLocationAdapter mSearchLocationAdapter;
	protected RecyclerView mSearchRecyclerView;
	protected LinearLayoutManager mSearchLinearLayoutManager;
	protected LoaderView mLoadViewForSearch;
	protected LoaderView mLoadViewForLocation;

	/**
	 * The place currently chosen, set by the first fix, a drag, a row tap or a search pick; OK
	 * returns it, and its location and city drive paging and city search.
	 */
	protected PoiInfo mCurPoiInfo;
	/**
	 * Keyword for location-list paging: city, district and street from a fix or drag, or the name
	 * of a picked POI.
	 */
	protected String mLoadMoreKeyWord;
	/**
	 * Reset to 0 on every search text change and advanced by initSearchPoi after each non-empty
	 * page.
	 */
	protected int mPoiSearchPageNum = 0;
	protected int mPoiLocationPageNum = 0;
	/**
	 * The latest city search; initSearchPoi's listener drops results from any other instance while
	 * this is non-null.
	 */
	protected PoiSearch mCurPoiSearch = null;
	/**
	 * Shared geocoder used by startReverseGeoCode, whose listener in initListeners replaces the
	 * location list; startReverseGeoCodeByPoi uses throwaway instances instead.
	 */
	protected GeoCoder mGeoCoder = GeoCoder.newInstance();
	/**
	 * Marks the footer row only by being a String; the adapter removes it by equals.
	 */
	protected String LoaderViewTag = "LoaderViewTag";

	protected View backView;
	protected View okView;
	/**
	 * Set when BDLocationView reports location info; the OK button cancels the screen while it is
	 * null.
	 */
	protected BDLocationView.LocationInfo curLocationInfo;

	/**
	 * Both flags come from intent extras and stay false when the extras are absent.
	 */
	protected boolean canSearch;
	protected boolean canDrag;

	protected View gpsNotEnableLayout;


	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		initData();
		return inflater.inflate(R.layout.location_selector_fragment, null);
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Every resume re-runs the permission check half a second later on rootView's queue, so
		// coming back from the settings screen checks again.
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkPermission();
			}
		}, 500);
	}

	private void checkPermission() {
		if (rxPermissions == null) {
			rxPermissions = new RxPermissions(getBaseActivity());
		}
		// While the denial dialog is still up, no new request is made, so dialogs do not stack.
		if (commonDialog2 != null && commonDialog2.isShowing()) {
			return;
		}
		// requestEach emits one Permission for the single permission asked; a grant adds the
		// current-location view, as onViewCreated also does.
		rxPermissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
				.subscribe(new Consumer<Permission>() {
					@Override
					public void accept(Permission permission) throws Exception {
						// Any earlier dialog is dismissed before a new one is shown or the grant
						// path runs.
						if (commonDialog2 != null && commonDialog2.isShowing()) {
							commonDialog2.dismiss();
						}
						if (!permission.granted) {
							commonDialog2 = new CommonDialog2.Builder(getActivity2())
									.setMessage(UITools.getLocaleTextResource(R.string.access_to_location_permissions_was_denied))
									.setCancelable(false)
									.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
										@Override
										public void onClick(DialogInterface dialog, View view, int which) {
											// Positive opens the permission settings and leaves
											// the screen open for the next resume check; any other
											// button cancels and closes.
											if (which == DialogInterface.BUTTON_POSITIVE) {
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
							mLocationView.addCurrentLocationView();
						}
					}
				});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLocationView.addCurrentLocationView();
	}

	private CommonDialog2 commonDialog2;
	private RxPermissions rxPermissions;

	/**
	 * Request code for the system location settings screen, matched in onActivityResult.
	 */
	private int GPS_REQUEST_CODE = 10;

	private void initData() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		if (intent.hasExtra("canDrag")) {
			canDrag = intent.getBooleanExtra("canDrag", false);
		}
		if (intent.hasExtra("canSearch")) {
			canSearch = intent.getBooleanExtra("canSearch", false);
		}
	}

	private void checkGpsEnable() {
		// GPS availability is currently not checked.
	}

	@Override
	protected void initViews() {
		super.initViews();
		// Tapping this layout opens the system location settings (see initListeners).
		gpsNotEnableLayout = findViewById(R.id.gps_not_enable_layout);
		checkGpsEnable();

		LogPrint.debug("");
		backView = findViewById(R.id.back_view);
		okView = findViewById(R.id.ok_view);
		mLocationView = (BDLocationView) findViewById(R.id.bd_location_view_select_fragment);
		mRecyclerView = (RecyclerView) findViewById(R.id.rv_location_select_fragment);
		mLocationLinearLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLocationLinearLayoutManager);
		// The location list uses TypeLocation and the search list TypeSearch, so each adapter
		// drives its own footer view and layout manager.
		mRecyclerView.setAdapter(mLocationAdapter = new BDLocationAdapter());
		mLocationAdapter.setType(BDLocationAdapter.TypeLocation);
		mSearchRecyclerView = (RecyclerView) findViewById(R.id.rv_search_list);
		mSearchRecyclerView.setLayoutManager(mSearchLinearLayoutManager = new LinearLayoutManager(getContext()));
		mSearchRecyclerView.setAdapter(mSearchLocationAdapter = new BDLocationAdapter());
		mSearchLocationAdapter.setType(BDLocationAdapter.TypeSearch);
		final Paint whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		mSearchRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(mLocationAdapter, UnitConverter.dip2px(getBaseActivity(), 5.5f)) {
			@Override
			protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
				// The white fill from x = 0 paints over the left inset before the divider line is
				// drawn.
				c.drawRect(0, top, right, bottom, whitePaint);
				if(position ==  mLocationAdapter.getItemCount() - 1) {
					super.drawLine(c, 0, top, right, bottom, paint, position);
				}
				else {
					super.drawLine(c, left, top, right, bottom, paint, position);
				}
			}
		});
		// Clearing the text fires afterTextChanged with empty text, which returns to the map and
		// empties the search list; then the map pans, and the shared geocoder rebuilds the
		// location list around the pick.
		mSearchLocationAdapter.setOnClickListener(new Method.Action1<PoiInfo>(){
			@Override
			public void invoke(final PoiInfo p) {
				mSearchBarView.setText("");
				mLocationView.moveToWithAnimate(p);
				startReverseGeoCode(p);
				InputMethodManager.hideSoftInputFromWindow();
			}
		});

		mLocationListViewAnimator = (ViewAnimator) findViewById(R.id.va_location_list);

		mLocationMapViewAnimator = (ViewAnimator) findViewById(R.id.va_location_map);
		mLocationSearchViewAnimator = (ViewAnimator) findViewById(R.id.va_location_search);

		mRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(mLocationAdapter, UnitConverter.dip2px(getBaseActivity(), 5)) {

			@Override
			protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
				c.drawRect(0, top, right, bottom, whitePaint);
				super.drawLine(c, left, top, right, bottom, paint, position);
			}
		});

		mSearchBarView = (SearchBarView) findViewById(R.id.search_bar_location_select_fragment);
		// OK stays hidden until onLocationInfoChanged reports location info.
		okView.setVisibility(View.INVISIBLE);
		if(!canSearch) {
			mSearchBarView.setVisibility(View.GONE);
		}
		// Timeout: after 11 s, checkLocation cancels the screen unless onLocationInfoChanged or
		// onFail removes it first.
		BaseApplication.uiHandler.postDelayed(checkLocation, 1000 * 11);
		mLocationView.setCanDrag(canDrag);
		mBaiduMap = mLocationView.getMapView().getMap();
		// The map's own location layer starts disabled; the configuration uses NORMAL mode with
		// direction shown and the default marker (null).
		mBaiduMap.setMyLocationEnabled(false);
		MyLocationConfiguration.LocationMode currentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(currentMode, true, null));
	}

	@Override
	public boolean onBackPressedIntercept() {
		// While search results are shown, Back returns to the map and clears the text, which also
		// resets the search state through afterTextChanged, and consumes the press.
		if(mLocationMapViewAnimator.getDisplayedChild() == 1) {
			mLocationMapViewAnimator.setDisplayedChild(0);
			mSearchBarView.setText("");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only while attached to an activity: shows the failure toast, sets RESULT_CANCELED and
	 * finishes.
	 */
	protected Runnable checkLocation = new Runnable() {
		@Override
		public void run() {
			if(getActivity() != null) {
				Toast.makeText(BaseApplication.Instance, UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.get_location_msg_fail),
						Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	};

	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gpsNotEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, GPS_REQUEST_CODE);
			}
		});
		mSearchBarView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change starts the city search again from page 0.
				mPoiSearchPageNum = 0;
				// Empty text: back to the map, search list emptied and mCurPoiSearch cleared; OK
				// returns only if a fix has already been handled.
				if(TextUtils.isEmpty(s)) {
					mLocationMapViewAnimator.setDisplayedChild(0);
					mLocationSearchViewAnimator.setDisplayedChild(1);
					mSearchLocationAdapter.setData(null);
					mCurPoiSearch = null;
					if(!isFirstLocation) {
						okView.setVisibility(View.VISIBLE);
					}
				} else {
					// OK stays hidden while a search is being typed.
					if(okView.getVisibility() != View.INVISIBLE) {
						okView.setVisibility(View.INVISIBLE);
					}
					// Old results are cleared and the loader shows LOADING before the search panel
					// is switched in and page 0 is requested.
					mSearchLocationAdapter.setData(null);
					LoaderView loaderView = (LoaderView) findViewById(R.id.search_loader_view);
					loaderView.setStatus(LoaderView.Status.LOADING);
					mLocationMapViewAnimator.setDisplayedChild(1);
					mLocationSearchViewAnimator.setDisplayedChild(0);
					startSearch(s, null);
				}
			}
		});


		mLocationView.setOnBDLocationViewListener(new BDLocationView.SimpleOnBDLocationViewListener(){

			// The first location info cancels the timeout, is kept for the OK fallback, and
			// reveals OK.
			@Override
			public void onLocationInfoChanged(BDLocationView.LocationInfo li) {
				BaseApplication.uiHandler.removeCallbacks(checkLocation);
				curLocationInfo = li;
				okView.setVisibility(View.VISIBLE);
			}

			// A failure runs the timeout action at once instead of waiting the 11 s.
			@Override
			public void onFail() {
				BaseApplication.uiHandler.removeCallbacks(checkLocation);
				checkLocation.run();
			}

			@Override
			public void onDragAfter(ReverseGeoCodeResult reverseGeoCodeResult) {
				// Ignores results with no location or address, and a drag that ends exactly on the
				// current selection's point, for example after a row tap has panned the map there.
				if(reverseGeoCodeResult == null || reverseGeoCodeResult.getLocation() == null
						|| TextUtils.isEmpty(reverseGeoCodeResult.getAddress())
						|| mCurPoiInfo != null && reverseGeoCodeResult.getLocation().equals(mCurPoiInfo.location))
					return;
				// The entry for the dragged centre uses the full address as both name and address,
				// and takes its city from the first POI of the result, if any.
				PoiInfo poiInfo = new PoiInfo();
				poiInfo.address = reverseGeoCodeResult.getAddress();
				ReverseGeoCodeResult.AddressComponent addressComponent = reverseGeoCodeResult.getAddressDetail();
				poiInfo.name = reverseGeoCodeResult.getAddress();
				if(addressComponent != null && !TextUtils.isEmpty(addressComponent.city)) {
					mLoadMoreKeyWord = new StringBuilder()
							.append(addressComponent.city)
							.append(addressComponent.district)
							.append(addressComponent.street)
							.toString();
				}
				poiInfo.location = reverseGeoCodeResult.getLocation();
				if(reverseGeoCodeResult.getPoiList() != null && !reverseGeoCodeResult.getPoiList().isEmpty())
					poiInfo.city = reverseGeoCodeResult.getPoiList().get(0).city;
				mCurPoiInfo = poiInfo;
				// The POIs that came with the drag result are kept, and a second reverse geocode
				// at the same point fetches another POI list to merge with them.
				final List<PoiInfo> poiInfos = reverseGeoCodeResult.getPoiList();
				showLocationListLoading();
				startReverseGeoCodeByPoi(poiInfo, new Method.Action1<List<PoiInfo>>() {
					@Override
					public void invoke(List<PoiInfo> p) {
						// The empty state is shown only when both lists are null or empty.
						// Otherwise the list is the centre entry first, then drag POIs, then
						// second-query POIs, skipping repeated names; for example, drag [A, B] and
						// second [B, C] give [centre, A, B, C].
						if(p == null || p.isEmpty()) {
							if(poiInfos == null || poiInfos.isEmpty()) {
								LoaderView loaderView  = (LoaderView) findViewById(R.id.loadview_location_select_fragment);
								loaderView.setStatus(LoaderView.Status.EMPTY);
								mLocationAdapter.setData(null);
								return;
							}
						}
						// The centre entry's name is not put into allPoiNames, so a POI with the
						// same name can still follow it.
						List<PoiInfo> allPois = new ArrayList<PoiInfo>();
						List<String> allPoiNames = new ArrayList<String>();
						allPois.add(poiInfo);
						if (poiInfos != null) {
							for (int i = 0; i < poiInfos.size(); i++) {
								if (!allPoiNames.contains(poiInfos.get(i).name)) {
									allPois.add(poiInfos.get(i));
									allPoiNames.add(poiInfos.get(i).name);
								}
							}
						}
						if (p != null) {
							for (int i = 0; i < p.size(); i++) {
								if (!allPoiNames.contains(p.get(i).name)) {
									allPois.add(p.get(i));
									allPoiNames.add(p.get(i).name);
								}
							}
						}
						if (allPois == null || allPois.isEmpty()) {
							LoaderView loaderView = (LoaderView) findViewById(R.id.loadview_location_select_fragment);
							loaderView.setStatus(LoaderView.Status.EMPTY);
							mLocationAdapter.setData(null);
						} else {
							// setData resets the selection, so the centre entry in row 0 shows as
							// ticked.
							mLocationAdapter.setData(allPois);
							showLocationListLoaded();
						}
					}
				});
			}

			@Override
			public void onDragBefore(LatLng latLng) {
				// Shows loading only when the drag starts away from the current selection's point.
				if(latLng != null && mCurPoiInfo != null && !latLng.equals(mCurPoiInfo.location)) {
					showLocationListLoading();
				}
			}
		});

		mLocationView.setBDLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(final BDLocation bdLocation) {
				// Fixes without a district are skipped and do not count as the first fix.
				if(bdLocation == null || TextUtils.isEmpty(bdLocation.getAddress().district))
					return;
				// Later fixes after the first usable one leave the list alone.
				if (isFirstLocation) {
					isFirstLocation = false;
					MyLocationData data = new MyLocationData.Builder().accuracy(bdLocation.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(bdLocation.getDirection()).latitude(bdLocation.getLatitude())
							.longitude(bdLocation.getLongitude()).build();
					mBaiduMap.setMyLocationData(data);
					final PoiInfo poiInfo = new PoiInfo();
					poiInfo.location = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
					// City, district and street joined with no separator also become the paging
					// keyword.
					poiInfo.name =  bdLocation.getAddress().city + bdLocation.getAddress().district + bdLocation.getStreet();
					mLoadMoreKeyWord = poiInfo.name;
					poiInfo.address = bdLocation.getAddress().address;
					poiInfo.city = bdLocation.getCity();
					mCurPoiInfo = poiInfo;
					List<Poi> pois = bdLocation.getPoiList();
					// Merges nearby keyword matches for the fix's own POIs with the
					// reverse-geocode POIs for the same point.
					searchOnLocationChange(poiInfo, pois, new Method.Action1<List<PoiInfo>>() {
						@Override
						public void invoke(List<PoiInfo> p) {
							LogPrint.debug("");
							if(p != null && !p.isEmpty()) {
								boolean isAddResult = true;
								for(int i = 0; i < p.size(); i++) {
									// The current-position entry is put first unless a result
									// already has the same name.
									if(poiInfo.name.equals(p.get(i).name)) {
										isAddResult = false;
										break;
									}
								}
								if(isAddResult)
									p.add(0, poiInfo);
								// The result is applied only if mCurPoiInfo still refers to this
								// entry; if a drag or a pick has replaced it meanwhile, the late
								// result is dropped.
								if(mCurPoiInfo != null && mCurPoiInfo.equals(poiInfo)) {
									mLocationAdapter.setData(p);
									showLocationListLoaded();
								}
								LogPrint.debug("");
								return;
							}
							// A null or empty merged list shows the empty state.
							LoaderView loaderView = (LoaderView) findViewById(R.id.loadview_location_select_fragment);
							loaderView.setStatus(LoaderView.Status.EMPTY);
							mLocationAdapter.setData(null);
						}
					});
					// Loading is shown after the queries start, since their results arrive later
					// on the main thread.
					showLocationListLoading();
				}
			}
		});

		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without location info, the result is RESULT_CANCELED.
				Intent intent = new Intent();
				if (curLocationInfo == null) {
					setResult(Activity.RESULT_CANCELED, intent);
					finish();
					return;
				}
				// Defaults come from curLocationInfo; a chosen mCurPoiInfo overrides them, and the
				// values are returned as extras "longitude", "latitude" and "addr".
				String name = curLocationInfo.getAddress();
				double longitude = curLocationInfo.getLongitude();
				double latitude = curLocationInfo.getLatitude();
				if (mCurPoiInfo != null) {
					name = mCurPoiInfo.name;
					longitude = mCurPoiInfo.location.longitude;
					latitude = mCurPoiInfo.location.latitude;
				}
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				intent.putExtra("addr", name);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		mGeoCoder.setOnGetGeoCodeResultListener((new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
				LogPrint.debug("");
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
				LogPrint.debug("");
				// Result of the shared geocoder after a search pick: the POIs at that point, with
				// mCurPoiInfo first unless some POI has the same address.
				List<PoiInfo> poiInfos = reverseGeoCodeResult.getPoiList();
				if(poiInfos == null) {
					poiInfos = new LinkedList<PoiInfo>();
				}
				boolean isAddCur = true;
				// With no POIs, the current entry is still added, so the list has at least that
				// row.
				if(poiInfos.isEmpty() && mCurPoiInfo != null) {
					isAddCur = true;
				} else if(mCurPoiInfo != null) {
					for(int i = 0; i < poiInfos.size(); i++) {
						if(poiInfos.get(i).address.equals(mCurPoiInfo.address)) {
							isAddCur = false;
							break;
						}
					}
				}
				if(isAddCur && mCurPoiInfo != null)
					poiInfos.add(0, mCurPoiInfo);

				// COMPLETE is set on the search footer only when the list is still empty, meaning
				// no POIs and no current entry.
				if(poiInfos.isEmpty() && mLoadViewForSearch != null) {
					mLoadViewForSearch.setStatus(LoaderView.Status.COMPLETE);
				}
				// setData resets the selection, so the picked entry in row 0 shows as ticked.
				mLocationAdapter.setData(poiInfos);
				showLocationListLoaded();
			}
		}));
	}

	/**
	 * zip waits for one list from each source: nearby keyword matches and reverse-geocode POIs. It
	 * merges them, nearby first and skipping repeated names, and delivers the result to callBack
	 * on the main thread.
	 */
	private void searchOnLocationChange(final PoiInfo poiInfo, final List<Poi> pois, final Method.Action1<List<PoiInfo>> callBack){
		Observable<List<PoiInfo>> searchNearbyPoiObservable = Observable.create(new ObservableOnSubscribe<List<PoiInfo>>() {
			@Override
			public void subscribe(final ObservableEmitter<List<PoiInfo>> emitter) throws Exception {
				searchNearbyPoi(poiInfo, pois, new Method.Action1<List<PoiInfo>>() {
					@Override
					public void invoke(List<PoiInfo> p) {
						emitter.onNext(p);
					}
				});
			}
		});
		Observable<List<PoiInfo>> startReverseGeoCodeObservable = Observable.create(new ObservableOnSubscribe<List<PoiInfo>>() {
			@Override
			public void subscribe(final ObservableEmitter<List<PoiInfo>> emitter) throws Exception {
				startReverseGeoCodeByPoi(poiInfo, new Method.Action1<List<PoiInfo>>() {
					@Override
					public void invoke(List<PoiInfo> p) {
						emitter.onNext(p);
					}
				});
			}
		});
		Observable.zip(searchNearbyPoiObservable, startReverseGeoCodeObservable, new BiFunction<List<PoiInfo>, List<PoiInfo>, List<PoiInfo>>() {
			@Override
			public List<PoiInfo> apply(List<PoiInfo> nearbyPoiInfos, List<PoiInfo> geocodedPoiInfos) throws Exception {
				List<PoiInfo> allPoiInfos = new ArrayList<PoiInfo>();
				List<String> allPoiInfoNames = new ArrayList<String>();
				// instanceof is false for null, so a null list from either source, such as the
				// reverse geocode's "no POIs" value, adds nothing.
				if(nearbyPoiInfos instanceof List) {
					for (int i = 0; i < nearbyPoiInfos.size(); i++) {
						if (!allPoiInfoNames.contains(nearbyPoiInfos.get(i).name)) {
							allPoiInfos.add(nearbyPoiInfos.get(i));
							allPoiInfoNames.add(nearbyPoiInfos.get(i).name);
						}
					}
				}
				if(geocodedPoiInfos instanceof List) {
					for (int i = 0; i < geocodedPoiInfos.size(); i++) {
						if (!allPoiInfoNames.contains(geocodedPoiInfos.get(i).name)) {
							allPoiInfos.add(geocodedPoiInfos.get(i));
							allPoiInfoNames.add(geocodedPoiInfos.get(i).name);
						}
					}
				}
				return allPoiInfos;
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(Object o) {
				// The raw Observer receives Object, so the list is checked and cast before it
				// reaches callBack.
				if(callBack == null)
					return;
				if(o instanceof List) {
					callBack.invoke((  List<PoiInfo>)o);
				} else {
					callBack.invoke(null);
				}
			}

			// An error delivers null, which callers treat as "no results".
			@Override
			public void onError(Throwable e) {
				LogPrint.debug("");
				if(callBack != null) {
					callBack.invoke(null);
				}
			}

			@Override
			public void onComplete() {
				LogPrint.debug("");
			}
		});
	}

	/**
	 * First suggested city from a search that found nothing locally; startSearch falls back to it
	 * when no other city is known.
	 */
	private String lastSearchCity;

	/**
	 * Builds a single-use PoiSearch whose listener handles one page of city search and destroys
	 * the instance as soon as a result arrives.
	 */
	private PoiSearch initSearchPoi() {
		final PoiSearch poi = PoiSearch.newInstance();
		poi.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener(){

			@Override
			public void onGetPoiResult(PoiResult poiResult) {
				poi.destroy();
				// Results from an older search are dropped once a newer instance has become
				// mCurPoiSearch.
				if(mCurPoiSearch != null && !mCurPoiSearch.equals(poi)) {
					return;
				}

				LogPrint.debug("");
				List<PoiInfo> poiInfos = poiResult.getAllPoi();
				List<CityInfo> cityInfos = poiResult.getSuggestCityList();
				// On page 0 with no POIs, while the loading child is still shown, the search is
				// retried once in the first suggested city, for example a keyword that only
				// matches elsewhere, and that city is remembered.
				if(mPoiSearchPageNum == 0 && poiInfos == null && mLocationSearchViewAnimator.getDisplayedChild() == 0 && cityInfos != null && !cityInfos.isEmpty()) {
					lastSearchCity = cityInfos.get(0).city;
					startSearch(mSearchBarView.getText(), cityInfos.get(0).city);
					return;
				}
				// No POIs: an empty list shows the search loader's EMPTY state; otherwise the
				// footer goes to END, which stops paging.
				if(poiInfos == null || poiInfos.isEmpty()) {
					if(mSearchLocationAdapter.getPoiInfos().isEmpty()) {
						LoaderView loaderView  = (LoaderView) findViewById(R.id.search_loader_view);
						loaderView.setStatus(LoaderView.Status.EMPTY);
						mSearchLocationAdapter.notifyDataSetChanged();
					} else {
						if(mLoadViewForSearch != null) {
							mLoadViewForSearch.setStatus(LoaderView.Status.END);
							mSearchLocationAdapter.notifyDataSetChanged();
						}
					}
				} else {
					// A non-empty page advances the counter, shows the result list and appends the
					// page.
					mPoiSearchPageNum++;
					mLocationSearchViewAnimator.setDisplayedChild(1);
					mSearchLocationAdapter.addData(poiInfos);
				}
			}

			@Override
			public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
				LogPrint.debug("");
				poi.destroy();
			}
		});
		return poi;
	}

	/**
	 * Runs one page of city search with 20 results per page; the new PoiSearch replaces
	 * mCurPoiSearch, so any earlier search still in flight is ignored.
	 */
	private void startSearch(final Editable s, String city) {
		if(mLoadViewForSearch != null) {
			mLoadViewForSearch.setStatus(LoaderView.Status.LOADING);
		}
		PoiCitySearchOption poiSearchOption = new PoiCitySearchOption();
		if (mCurPoiInfo != null) {
			poiSearchOption.city(mCurPoiInfo.city);
		}
		// City priority: the explicit argument, then mCurPoiInfo.city, then lastSearchCity, then
		// an empty string. For example, a suggested-city retry passes that city and overrides the
		// current one.
		if (!TextUtils.isEmpty(city)) {
			poiSearchOption.city(city);
		} else if(mCurPoiInfo != null && !TextUtils.isEmpty(mCurPoiInfo.city)) {
			poiSearchOption.city(mCurPoiInfo.city);
		} else {
			if(!TextUtils.isEmpty(lastSearchCity)) {
				poiSearchOption.city(lastSearchCity);
			} else {
				poiSearchOption.city("");
			}
		}
		poiSearchOption.pageNum(mPoiSearchPageNum);
		poiSearchOption.keyword(s.toString());
		poiSearchOption.pageCapacity(20);
		mCurPoiSearch = initSearchPoi();
		mCurPoiSearch.searchInCity(poiSearchOption);
	}

	/**
	 * Loading means the loader view shows LOADING and child 0 of the list animator is displayed.
	 */
	private void showLocationListLoading() {
		LoaderView loaderView  = (LoaderView) findViewById(R.id.loadview_location_select_fragment);
		loaderView.setStatus(LoaderView.Status.LOADING);
		int index = mLocationListViewAnimator.getDisplayedChild();
		if(index != 0) {
			mLocationListViewAnimator.setDisplayedChild(0);
		}
	}

	/**
	 * Loaded means child 1, the location list.
	 */
	private void showLocationListLoaded() {
		if(mLocationListViewAnimator.getDisplayedChild() != 1)
			mLocationListViewAnimator.setDisplayedChild(1);
	}

	/**
	 * Makes the pick the current selection and paging keyword, then asks the shared geocoder,
	 * whose listener rebuilds the location list; a null pick is ignored.
	 */
	private void startReverseGeoCode(PoiInfo poiInfo) {
		if(poiInfo == null)
			return;
		mCurPoiInfo = poiInfo;
		if(mCurPoiInfo != null && !TextUtils.isEmpty(mCurPoiInfo.name)) {
			mLoadMoreKeyWord = poiInfo.name;
		}
		ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
		reverseGeoCodeOption.location(new LatLng(poiInfo.location.latitude, poiInfo.location.longitude));
		mGeoCoder.reverseGeoCode(reverseGeoCodeOption);
	}

	/**
	 * Runs one nearby search per POI from the fix: its name as keyword, 1 result, 300 m, nearest
	 * first. zip waits for all of them and keeps each top hit only if its name equals one of the
	 * fix's POI names.
	 */
	private void searchNearbyPoi(final PoiInfo curPoiInfo, final List<Poi> pois, final Method.Action1<List<PoiInfo>> callBack) {
		// When there are no POIs or no centre, nothing is searched and callBack is not invoked.
		if(pois == null || pois.isEmpty() || curPoiInfo == null)
			return;
		List<Observable<List<PoiInfo>>> observables = new ArrayList<Observable<List<PoiInfo>>>();
		final List<PoiSearch> poiSearchs = new ArrayList<>();
		for(int i = 0; i < pois.size(); i++) {
			final Poi poi = pois.get(i);
			Observable<List<PoiInfo>> o = Observable.create(new ObservableOnSubscribe<List<PoiInfo>>() {
				@Override
				public void subscribe(final ObservableEmitter<List<PoiInfo>> emitter) throws Exception {
					// For example, with fix POIs [A, B], a top hit named A is kept, while a top
					// hit named "B Annex" is dropped.
					PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
					poiNearbySearchOption.keyword(poi.getName());
					poiNearbySearchOption.pageCapacity(1);
					poiNearbySearchOption.radius(300);
					poiNearbySearchOption.sortType(PoiSortType.distance_from_near_to_far);
					poiNearbySearchOption.location(curPoiInfo.location);
					PoiSearch poiSearch = PoiSearch.newInstance();
					poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
						@Override
						public void onGetPoiResult(PoiResult poiResult) {
							List<PoiInfo> allPoi = poiResult.getAllPoi();
							// A null result becomes an empty list, so this source still emits and
							// zip can combine all sources.
							emitter.onNext(allPoi != null ? allPoi : new ArrayList<PoiInfo>());
						}

						@Override
						public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
							// A detail result, which this code never requests, ends this source.
							emitter.onComplete();
						}
					});
					poiSearch.searchNearby(poiNearbySearchOption);
					// The instance is recorded so that emit, error, complete or dispose can
					// destroy it.
					poiSearchs.add(poiSearch);
				}
			});
			observables.add(o);
		}
		// The previous batch is disposed before a new one subscribes, and its searches are
		// destroyed through doOnDispose.
		if(searchNearbyPoiSubscription != null && !searchNearbyPoiSubscription.isDisposed()) {
			searchNearbyPoiSubscription.dispose();
		}
		Observable.zip(observables, new Function<Object[], List<PoiInfo> >() {
			@Override
			public List<PoiInfo> apply(Object[] objects) throws Exception {
				List<PoiInfo> poiInfos = new ArrayList<PoiInfo>();
				if(objects != null && objects.length > 0) {
					for(int i = 0; i < objects.length; i++) {
						Object object = objects[i];
						if (object instanceof List) {
							List objectList = (List) object;
							// Only the first element counts, matching the page capacity of 1.
							if(!objectList.isEmpty() && objectList.get(0) instanceof PoiInfo) {
								PoiInfo poiInfo = (PoiInfo) objectList.get(0);
								boolean inSearch = false;
								for(int k = 0; k < pois.size(); k++) {
									if(pois.get(k).getName() != null && pois.get(k).getName().equals(poiInfo.name)) {
										inSearch = true;
										break;
									}
								}
								if(inSearch)
									poiInfos.add(poiInfo);
							}
						}
					}
				} else {
					return null;
				}
				return poiInfos;
			}
		}).doOnDispose(new Action() {
			@Override
			public void run() throws Exception {
				for(int i = 0; i < poiSearchs.size(); i++) {
					poiSearchs.get(i).destroy();
				}
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
			@Override
			public void onSubscribe(Disposable d) {
				// The disposable is kept so the next call or onDestroy can cancel this batch.
				searchNearbyPoiSubscription = d;
			}

			@Override
			public void onNext(Object o) {
				// Once the merged list arrives, every search in the batch has answered, so all of
				// them are destroyed before callBack runs.
				for(int i = 0; i < poiSearchs.size(); i++) {
					poiSearchs.get(i).destroy();
				}
				if(callBack != null) {
					if(o instanceof List) {
						callBack.invoke((List<PoiInfo>)o);
					} else {
						callBack.invoke(null);
					}
				}
				LogPrint.debug("");
			}

			@Override
			public void onError(Throwable e) {
				LogPrint.debug("");
				for(int i = 0; i < poiSearchs.size(); i++) {
					poiSearchs.get(i).destroy();
				}
				if(callBack != null) {
					callBack.invoke(null);
				}
			}

			@Override
			public void onComplete() {
				LogPrint.debug("");
				for(int i = 0; i < poiSearchs.size(); i++) {
					poiSearchs.get(i).destroy();
				}
			}
		});
	}

	/**
	 * One-shot reverse geocode on a fresh GeoCoder. callBack gets the POI list at the point, or
	 * null when there is none, and the geocoder is destroyed after callBack runs; a null poiInfo
	 * is ignored.
	 */
	private void startReverseGeoCodeByPoi(PoiInfo poiInfo, final Method.Action1<List<PoiInfo>> callBack) {
		if(poiInfo == null)
			return;
		ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
		reverseGeoCodeOption.location(new LatLng(poiInfo.location.latitude, poiInfo.location.longitude));
		final GeoCoder geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener((new OnGetGeoCoderResultListener() {
			@Override
			public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
				if(callBack == null)
					return;
				// Null and empty both map to null, which callers treat as "no results".
				if(reverseGeoCodeResult == null || reverseGeoCodeResult.getPoiList() == null || reverseGeoCodeResult.getPoiList().isEmpty()) {
					callBack.invoke(null);
				} else {
					callBack.invoke(reverseGeoCodeResult.getPoiList());
				}
				geoCoder.destroy();
			}
		}));
		geoCoder.reverseGeoCode(reverseGeoCodeOption);
	}

	@Override
	public void onResume() {
		// Map view lifecycle calls are forwarded before the fragment's own handling.
		mLocationView.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		mLocationView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the map view and the shared geocoder, turns off the location layer, and cancels
		// any pending nearby-search batch.
		mLocationView.destory();
		mGeoCoder.destroy();
		if(mBaiduMap != null)
			mBaiduMap.setMyLocationEnabled(false);
		if(searchNearbyPoiSubscription != null && !searchNearbyPoiSubscription.isDisposed()) {
			searchNearbyPoiSubscription.dispose();
		}
		super.onDestroy();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Map view state is saved and restored only while isActive is set.
		if (isActive) {
			mLocationView.onSaveInstanceState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		if (isActive) {
			mLocationView.onRestoreInstanceState(savedInstanceState);
		}
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the location settings screen runs the GPS check again.
		if (requestCode == GPS_REQUEST_CODE) {
			checkGpsEnable();
		}
	}
}
