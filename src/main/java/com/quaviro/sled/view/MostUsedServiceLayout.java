/*
 * Shows the user's favourite services as a tile grid above the home message list.
 * getMostUsedService reads up to 11 favourites from the database and appends a blank ServiceModel
 * whose name is a sentinel: a trailing "more" tile, or a lone "add" tile when there are no
 * favourites. It caches non-empty lists per user in shared preferences and hands the list to
 * ServiceViewAdapter, which switches between the grid and a centred single tile. A content
 * observer on the ServiceModel URI and the main-looper mHandler defer reloads and retries by one
 * second, and loads are postponed while ServiceModel.isWriteDB is set. Hosts drive it through
 * onResume and dispose.
 */
package com.quaviro.sled.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.pull.MessageCenterExtendListHeader;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 首页消息列表上列的最常用应用
 */
public class MostUsedServiceLayout extends FrameLayout{

    /**
     * TAG also prefixes the per-user cache key in saveCache and loadCache, so renaming it leaves
     * earlier cached lists unread.
     */
    private static final String TAG = "MostUsedServiceLayout";
    /**
     * Message codes for mHandler: 1 applies the list carried in msg.obj, 2 retries a failed load,
     * 3 retries a failed observer registration.
     */
    private static final int UPDATE_MOST_USED_SERVICE_LIST = 1;
    private static final int CHECK_MOST_USED_SERVICE = 2;
    private static final int REGISTER_CONTENT_OBSERVER = 3;
    /**
     * The name given to a blank ServiceModel to mark the add tile; getView, setData and onClick
     * compare names against it, so any real service with this exact name would act as the add
     * tile.
     */
    private static String SHOW_ADD_STR = "_add_add_add_add_add_add_add";
    /**
     * Marks the trailing more tile; it is static and reassigned from a localized resource in init,
     * so it is null until the first instance is created.
     */
    private static String SHOW_MORE_STR;

    /**
     * Both constructors run init, which starts loading and observing at once.
     */
    public MostUsedServiceLayout(Context context) {
        super(context);
        init(context);
    }

    public MostUsedServiceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Context mContext;
    private ContentObserver mDataChangedObserver;
    private ContentObserver mServiceDataChangedObserver;
    private NoScrollGridView mServiceView;
    private ServiceViewAdapter mAdapter;
    /**
     * Called after the adapter's own handling for every grid tile, but not for the centred single
     * tile.
     */
    protected View.OnClickListener onItemClickListener;
    /**
     * When true, the delayed sync runnable only removes itself and never starts a remote sync.
     */
    private boolean mAlwaysHide = false;

    public void setAlwaysHide(boolean mAlwaysHide) {
        this.mAlwaysHide = mAlwaysHide;
    }

    /**
     * Reloads from the database, or defers and shows the cache if a write is in progress.
     */
    public void onResume() {
        updateView();
    }

    /**
     * Should be called when the host goes away, since the registered observer is an inner class
     * that holds a reference to this view.
     */
    public void dispose(){
        unregisterContentObserver();
    }


    /**
     * Order matters: rootView and singleMoreView must exist before the first load, because setData
     * toggles the visibility of both.
     */
    @SuppressLint({ "DrawAllocation", "NewApi" })
    private void init(Context context) {
        // Assigned before tryGetMostUsedService so the appended more tile carries the localized
        // text that getView and onClick compare against.
        SHOW_MORE_STR = UITools.getLocaleTextResource(R.string.more_more_more);
        mContext = context;
        // Inflated without a parent, so the layout XML supplies no layout params; that is why they
        // are set explicitly below.
        rootView = LayoutInflater.from(context).inflate(R.layout.grid_view_for_most_used_service_layout, null);
        mTvTopTitle = (TextView) rootView.findViewById(R.id.tv_top_title_most_used_service);
        mBottomLineView = rootView.findViewById(R.id.line_bottom_most_used_service);
        rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(rootView);

        LayoutParams flp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        // Added after rootView, so the centred tile draws above the grid; it starts INVISIBLE and
        // setData decides which of the two shows.
        addView(getSingleMoreView(), flp);

        mServiceView = (NoScrollGridView) rootView.findViewById(R.id.gv_most_used_service);
        mAdapter = new ServiceViewAdapter();
        mServiceView.setAdapter(mAdapter);
        rootView.setVisibility(View.VISIBLE);
        // Both calls retry themselves every second until they succeed, through mHandler messages 2
        // and 3.
        tryGetMostUsedService();
        tryRegisterContentObserver();
        // After one second the sync runnable checks whether the grid is empty or hidden and, if
        // so, starts a remote sync.
        postDelayed(syncFavoritedServiceRunnable, 1000);
    }

    /**
     * Only when the build's show mode is neither of the two hide modes, calls
     * ServiceModel.resetFavoriteOn433 for the logged-in user with two callbacks. The first marks a
     * model favourite on the server, the second removes the mark; each prints its own exception
     * instead of throwing.
     */
    public static void initDBData(Context context) {
        if(ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE &&
                ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE_BUT_EDIT_PAGE_SHOW_HOME) {
            LogPrint.debug(TAG, "initDBData");
            ServiceModel.resetFavoriteOn433(context, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), new Method.Action1<ServiceModel>() {
                @Override
                public void invoke(ServiceModel model) {
                    try {
                        ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(model.getId(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Method.Action1<ServiceModel>() {
                @Override
                public void invoke(ServiceModel model) {
                    try {
                        ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(model.getId(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same gating and callbacks as initDBData, but calls ServiceModel.syncesetFavoriteOn433 and
     * logs each model's name and id before the remote call.
     */
    public static void initDBSync(Context context) {
        if(ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE &&
                ATCompileUtil.ATMessageCenter.QUICK_SERVICE_GRID_SHOW_MODE != ATCompileUtil.QuickServiceGridShowMode.HIDE_BUT_EDIT_PAGE_SHOW_HOME) {
            LogPrint.debug(TAG, "initDBData");
            ServiceModel.syncesetFavoriteOn433(context, ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), new Method.Action1<ServiceModel>() {
                @Override
                public void invoke(ServiceModel model) {
                    try {
                        LogPrint.debug(TAG, "toFavoriteAction:" + model.getName() + "\t" + model.getId());
                        ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(model.getId(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Method.Action1<ServiceModel>() {
                @Override
                public void invoke(ServiceModel model) {
                    try {
                        LogPrint.debug(TAG, "toUnFavoriteAction:" + model.getName() + "\t" + model.getId());
                        ModuleApiManager.getDiscoveryApi().favoriteServiceRemote(model.getId(), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    
    /**
     * removeMessages before sending keeps at most one pending retry, so repeated failures poll
     * once a second rather than piling up messages.
     */
    private void tryGetMostUsedService() {
        try {
            getMostUsedService();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.removeMessages(CHECK_MOST_USED_SERVICE);
            mHandler.sendEmptyMessageDelayed(CHECK_MOST_USED_SERVICE, 1000);
        }
    }
    
    /**
     * Unregistering first means a retry or a second call never registers the same observer twice.
     */
    private void tryRegisterContentObserver() {
        try {
            unregisterContentObserver();
            registerContentObserver();
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.removeMessages(REGISTER_CONTENT_OBSERVER);
            mHandler.sendEmptyMessageDelayed(REGISTER_CONTENT_OBSERVER, 1000);
        }
    }

    public void setTopTitle(String title) {
        if (mTvTopTitle != null) {
            mTvTopTitle.setText(title);
        }
    }

    public TextView getTopTitleView(){
        return mTvTopTitle;
    }

    /**
     * Sorts by used count descending, with ties broken by last-used time descending. For example,
     * counts 5 and 3 give 3 - 5 = -2, so the model with 5 comes first.
     */
    Comparator mComparator = new Comparator<ServiceModel>(){
        @Override
        public int compare(ServiceModel lhs, ServiceModel rhs) {
            int des = rhs.getUsedCount() - lhs.getUsedCount();
            if (des == 0)
                des = (int) (rhs.getLastUsedTime() - lhs.getLastUsedTime());
            return des;
        }
    };

    /**
     * Any exception is ignored; if the first unregister throws, the second is skipped.
     */
    private void unregisterContentObserver() {
        try{
            mContext.getContentResolver().unregisterContentObserver(mDataChangedObserver);
            mContext.getContentResolver().unregisterContentObserver(mServiceDataChangedObserver);
        } catch (Exception e) {}
    }

    /**
     * The observer is created once and reused across re-registrations.
     */
    private void registerContentObserver() {
        Uri uri = ContentProvider.createUri(ServiceModel.class, null);
        if(mDataChangedObserver == null) {
            // A Handler built with no arguments binds to the looper of the thread running init, so
            // onChange is delivered there.
            mDataChangedObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    LogPrint.debug(TAG, "onChange");
                    removeCallbacks(updateListRunnable);
                    // Removing and re-posting debounces bursts of writes: only one reload runs,
                    // one second after the last change.
                    postDelayed(updateListRunnable, 1000);
                }
            };
        }

        // notifyForDescendants is true, so changes to any URI under the ServiceModel table trigger
        // the observer.
        mContext.getContentResolver().registerContentObserver(uri, true, mDataChangedObserver);
    }

    /**
     * Runs only when the layout is not always-hidden and is either GONE or holds at most one tile,
     * meaning just the add tile. It then calls DiscoveryApi.syncService on a background thread so
     * the network work stays off the UI thread.
     */
    Runnable syncFavoritedServiceRunnable = new Runnable() {
        @Override
        public void run() {
            if(!mAlwaysHide && (getVisibility() == View.GONE || (mAdapter != null && mAdapter.getCount() <= 1))) {
                removeCallbacks(syncFavoritedServiceRunnable);
                // A new thread is built only if none exists or the previous one is not in the
                // RUNNABLE state.
                if(syncFavoritedServiceThread == null || syncFavoritedServiceThread.getState() != Thread.State.RUNNABLE) {
                    syncFavoritedServiceThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ModuleApiManager.getDiscoveryApi().syncService();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                }
                syncFavoritedServiceThread.start();
                
            } else {
                removeCallbacks(syncFavoritedServiceRunnable);
            }
        }
    };

    /**
     * Target of the debounced reloads posted by the observer and by getMostUsedService while a
     * write is in progress.
     */
    Runnable updateListRunnable = new Runnable() {
        @Override
        public void run() {
            getMostUsedService();
        }
    };
    Thread syncFavoritedServiceThread;

    public void updateView() {
        getMostUsedService();
    }
    
    /**
     * The count includes the sentinel tile, so it is 0 only before the first load; one favourite
     * gives 2.
     */
    public int getMostUsedServiceCount() {
        if (mAdapter == null) {
            return 0;
        }
        return mAdapter.getCount();
    }

    /**
     * Every path ends with a sentinel tile appended. Example: 3 favourites give 4 tiles with more
     * last, and no favourites give a single add tile.
     */
    private void getMostUsedService() {
        // While another writer holds the table, the method re-posts itself for one second later
        // and returns without querying. Only an empty adapter is filled in the meantime, from the
        // cache or with a lone add tile.
        if(ServiceModel.isWriteDB) {
            removeCallbacks(updateListRunnable);
            postDelayed(updateListRunnable, 1000);
            if (mAdapter != null && mAdapter.getCount() <= 0) {
                List<ServiceModel> serviceModels = loadCache();
                if (serviceModels != null && serviceModels.size() > 0) {
                    mAdapter.setData(serviceModels);
                } else {
                    serviceModels = new ArrayList<ServiceModel>();
                    ServiceModel mostUsedServiceModel = new ServiceModel();
                    mostUsedServiceModel.setName(SHOW_ADD_STR);
                    serviceModels.add(mostUsedServiceModel);
                    mAdapter.setData(serviceModels);
                }
            }
            return;
        }
        LogPrint.debug(TAG, "------------------getMostUsedService------------------");
        LogPrint.debug(TAG, "ServiceModel.isWriteDB:"+ServiceModel.isWriteDB);
        List<ServiceModel> mostUsedServices = ServiceModel.getFavoriteQuery().
                limit(11).
                execute();
        if (mostUsedServices.isEmpty()) {
            ServiceModel mostUsedServiceModel = new ServiceModel();
            mostUsedServiceModel.setName(SHOW_ADD_STR);
            mostUsedServices.add(mostUsedServiceModel);
        } else {
            ServiceModel mostUsedServiceModel = new ServiceModel();
            mostUsedServiceModel.setName(SHOW_MORE_STR);
            mostUsedServices.add(mostUsedServiceModel);
            saveCache(mostUsedServices);
        }
        if (mAdapter != null) {
            // The first data is applied at once so the grid fills immediately. Later lists go
            // through mHandler one second later, and any pending update is dropped so only the
            // newest list lands.
            if(mAdapter.getCount() <= 0) {
                mAdapter.setData(mostUsedServices);
            } else {
                mHandler.removeMessages(UPDATE_MOST_USED_SERVICE_LIST);
                Message message = new Message();
                message.what = UPDATE_MOST_USED_SERVICE_LIST;
                message.obj = mostUsedServices;
                mHandler.sendMessageDelayed(message, 1000);
            }
        }
    }

    /**
     * Bound to the main looper, so setData and the retries touch views on the UI thread whichever
     * thread sent the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch(msg.what) {
                case UPDATE_MOST_USED_SERVICE_LIST: {
                    // msg.obj is set only by getMostUsedService, which always stores a
                    // ServiceModel list there.
                    List<ServiceModel> list = (List<ServiceModel>)msg.obj;
                    mAdapter.setData(list);
                    break;
                }
                case CHECK_MOST_USED_SERVICE: {
                    tryGetMostUsedService();
                    break;
                }
                case REGISTER_CONTENT_OBSERVER: {
                    tryRegisterContentObserver();
                    break;
                }
            }
        }
    };

    private class ServiceViewAdapter extends BaseAdapter implements OnClickListener{

        private List<ServiceModel> mMostUsedServices;

        public void setData(List<ServiceModel> serviceModels) {
            // INVISIBLE keeps the grid's space while the single tile shows. Any other list, even
            // one holding only the more tile, shows the grid.
            if(serviceModels.size() == 1 && SHOW_ADD_STR.equals(serviceModels.get(0).getName())) { //只有添加按钮显示居中显示
                rootView.setVisibility(View.INVISIBLE);
                singleMoreView.setVisibility(View.VISIBLE);
            } else {
                rootView.setVisibility(View.VISIBLE);
                singleMoreView.setVisibility(View.GONE);
            }
            mMostUsedServices = serviceModels;
            // Invalidated rather than changed, so the grid rebuilds all its tiles from the new
            // list.
            notifyDataSetInvalidated();
            // After 100 ms, compares the new height with the last recorded one and walks up the
            // parents to the nearest MessageCenterExtendListHeader. If the height grew the header
            // refreshes to the top; if it shrank the header invalidates and refreshes. While
            // oldHeight is 0 the height is only recorded.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int height = getHeight();
                    if(oldHeight != 0) {
                        if(oldHeight != height) {
                            ViewParent viewParent = getParent();
                            while (viewParent != null && !(viewParent instanceof MessageCenterExtendListHeader)) {
                                viewParent = viewParent.getParent();
                            }
                            if(viewParent instanceof MessageCenterExtendListHeader){
                                MessageCenterExtendListHeader listHeader = (MessageCenterExtendListHeader) viewParent;
                                if(height > oldHeight) {
                                    listHeader.refreshToTop();
                                } else {
                                    listHeader.invalidate();
                                    listHeader.refresh();
                                }
                            }
                        }
                    }
                    oldHeight = height;
                }
            }, 100);
        }

        @Override
        public int getCount() {
            return mMostUsedServices == null ? 0 : mMostUsedServices.size();
        }

        @Override
        public Object getItem(int position) {
            return mMostUsedServices == null ? null : mMostUsedServices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder stored in the tag. A second tag, keyed by the name view's id,
         * stores the sentinel name or the service id for onClick.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.most_used_service_view_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name_most_used_service_item);
                viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon_most_used_service_item);
                viewHolder.superScriptTextView = (TextView) convertView.findViewById(R.id.super_script_text_view);
                viewHolder.superScriptRootView = convertView.findViewById(R.id.super_script_view_root_view);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ServiceModel model = (ServiceModel) getItem(position);
            String name = model.getName();
            // Reset on every bind because a recycled view may still show the previous tile's
            // superscript.
            viewHolder.superScriptRootView.setVisibility(View.INVISIBLE);
            if (SHOW_MORE_STR.equals(name)) {
                viewHolder.tvName.setText(UITools.getLocaleTextResource(R.string.more));
                viewHolder.ivIcon.setImageResource(R.drawable.more_most_used_service);
                convertView.setTag(R.id.tv_name_most_used_service_item, name);
            } else if(SHOW_ADD_STR.equals(name)) {
                viewHolder.tvName.setText(UITools.getLocaleTextResource(R.string.add_app));
                viewHolder.ivIcon.setImageResource(R.drawable.add_app);
                convertView.setTag(R.id.tv_name_most_used_service_item, name);
            } else {
                // The label is limited with StringUtil.getMaxLength at 6.
                name = StringUtil.getMaxLength(name, 6);
                viewHolder.tvName.setText(name);
                // The default icon is set first so a recycled view never keeps an old icon while
                // the remote image loads or when the model has no icon.
                viewHolder.ivIcon.setImageResource(R.drawable.ic_service_default);
                if (model != null && !TextUtils.isEmpty(model.getIcon())) {
                    // securityType 1 or lower hides the superscript, and 3 shows it with a red
                    // background. Other values keep it hidden, as set before the tile type checks.
                    if (model.getSecurityType() <= 1) {
                        viewHolder.superScriptRootView.setVisibility(View.INVISIBLE);
                    } else if (model.getSecurityType() == 3) {
                        viewHolder.superScriptRootView.setVisibility(View.VISIBLE);
                        viewHolder.superScriptTextView.setBackgroundColor(Color.parseColor("#FF2D55"));
                    }

                    // The icon path is resolved to a full address through
                    // HttpRequestClient.getFileUrl before ImageLoader fetches it.
                    ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getIcon()), viewHolder.ivIcon);
                }
                convertView.setTag(R.id.tv_name_most_used_service_item, model.getId());
            }
            convertView.setOnClickListener(this);
            return convertView;
        }

        /**
         * Both sentinel tiles open the app category page; any other tag is looked up as a service
         * id and started if found. The external listener is notified in every case afterwards.
         */
        @Override
        public void onClick(View v) {
            String nameOrId = (String)v.getTag(R.id.tv_name_most_used_service_item);
            LogPrint.debug(TAG, "onClick:"+nameOrId);
            if (SHOW_MORE_STR.equals(nameOrId)) {
                tryAddMore();
            } else if(SHOW_ADD_STR.equals(nameOrId)) {
                tryAddMore();
            } else if(nameOrId != null){
                ServiceModel serviceModel = ServiceModel.getById(nameOrId);
                LogPrint.debug(TAG, "serviceModel:"+serviceModel);
                if(serviceModel != null) {
                    ModuleApiManager.getDiscoveryApi().startService(mContext, serviceModel);
                }
            }
            if(onItemClickListener != null) {
                onItemClickListener.onClick(v);
            }
        }

        /**
         * Caches the four child views looked up once per inflated tile.
         */
        private class ViewHolder{
            private TextView tvName;
            private ImageView ivIcon;
            TextView superScriptTextView;
            View superScriptRootView;
        }
    }

    private TextView mTvTopTitle;
    private View mBottomLineView;
    private View rootView;
    protected View singleMoreView;
    /**
     * The height recorded by the last post-setData check; 0 means nothing has been measured yet.
     */
    int oldHeight = 0;

    /**
     * Loads the category fragment class by name. If a tab keyed by that class name exists it
     * switches to it; otherwise it opens the fragment in NormalFragmentActivity. Any exception,
     * such as the class not being found, is printed and the click does nothing.
     */
    private void tryAddMore() {
        try {
            Class<? extends Fragment> clazz = (Class<? extends Fragment>) Class.forName("com.quaviro.sled.fragment.DcAppCategoryMainFragment");
            String tabKey = clazz.getName();
            if(TabActivity.isExistsTabStatic(tabKey)) {
                TabActivity.setCurrentTabByKeyStatic(tabKey);
            } else {
                Intent intent = NormalFragmentActivity.makeIntent(mContext, clazz);
                mContext.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflated once and reused. It always shows the add label and icon, and its click goes
     * straight to tryAddMore without notifying onItemClickListener.
     */
    protected View getSingleMoreView() {
        if(singleMoreView == null) {
            singleMoreView = LayoutInflater.from(mContext).inflate(R.layout.most_used_service_view_item_layout, null);
            singleMoreView.setVisibility(INVISIBLE);
            TextView nameView = (TextView) singleMoreView.findViewById(R.id.tv_name_most_used_service_item);
            ImageView iconView = (ImageView) singleMoreView.findViewById(R.id.iv_icon_most_used_service_item);
            nameView.setText(UITools.getLocaleTextResource(R.string.add_app));
            iconView.setImageResource(R.drawable.add_app);
            singleMoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryAddMore();
                }
            });
        }
        return singleMoreView;
    }

    public void setOnItemClickListener(OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Keyed per user, so switching accounts reads a different cached list.
     */
    protected void saveCache(List<ServiceModel> data) {
        String key = TAG + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        SharedPreferencesManager.writeCompositeObject(BaseApplication.Instance, key, ServiceModel.class.getSimpleName(), data);
    }

    /**
     * Returns null when the read fails, which getMostUsedService treats like an empty cache.
     */
    protected List<ServiceModel> loadCache() {
        try {
            String key = TAG + ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
            return (List<ServiceModel>) SharedPreferencesManager.readCompositeObject(BaseApplication.Instance, key, ServiceModel.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
