package com.quaviro.message.view.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DReadReceiptMessage;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.IndicatorView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.RecReceiptMessageViewHolder;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RecReceiptMessageFragment extends CMBaseFragment{
    protected View backView;
    protected IndicatorView tabsView;
    protected String msgId;
    protected Where<DReadReceiptMessage> readQuery;
    protected Where<DReadReceiptMessage> unreadQuery;
    protected List<TextView> tabTextViews = new ArrayList<TextView>();
    protected ViewPager listViewPager;
    protected RecyclerView unreadRecyclerView;
    protected RecyclerView readRecyclerView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rec_receipt_message_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        tabsView = (IndicatorView) findViewById(R.id.tabs_view);
        listViewPager = (ViewPager) findViewById(R.id.list_viewpager);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        msgId = getIntent().getStringExtra("msgId");

        readQuery = DReadReceiptMessage.getReadQuery(msgId);
        unreadQuery = DReadReceiptMessage.getUnreadQuery(msgId);

        tabTextViews.clear();
        tabsView.setAdapter(new IndicatorView.Adapter() {
            int tabsHeight = (int)UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 44);
            int lineWidth = (int)UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 240);
            int lineHeight = (int)UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 3);

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(Color.WHITE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabsHeight);
                llp.weight = 1;
                linearLayout.setLayoutParams(llp);

                TextView tv = new TextView(getActivity());
                tv.setLayoutParams(llp);
                tv.setGravity(Gravity.CENTER);
                Resources resource = getActivity().getResources();
                tv.setTextColor(resource.getColor(R.color.li_name_color));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resource.getDimensionPixelSize(R.dimen.li_name_size));
                switch (position){
                    case 0:
                        tv.setText(UITools.getLocaleTextResource(R.string.unreaded) + "(" + DModelPager.queryCount(unreadQuery) + ")");
                        break;
                    case 1:
                        tv.setText(UITools.getLocaleTextResource(R.string.readed) + "(" + DModelPager.queryCount(readQuery) + ")");
                        break;
                }
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tabsView.setIndex(position);
                        listViewPager.setCurrentItem(position, true);
                    }
                });
                linearLayout.addView(tv, llp);

                View view = new View(getActivity());
                linearLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
                tabTextViews.add(tv);
                return linearLayout;
            }

            @Override
            public View getIndicatorView() {
                RelativeLayout indicatorView = new RelativeLayout(getActivity());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabsHeight);
                View view = new View(getActivity());
                view.setBackgroundColor(0xff4ca4fe);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(lineWidth, lineHeight);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                indicatorView.addView(view, rlp);
                indicatorView.setLayoutParams(lp);
                return indicatorView;
            }
        });
        tabTextViews.get(0).setTextColor(0xff4ca4fe);

        listViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabsView.setIndex(position);
                for(TextView tab : tabTextViews) {
                    tab.setTextColor(0xff333333);
                }
                tabTextViews.get(position).setTextColor(0xff4ca4fe);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        listViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                switch (position){
                    case 0:
                        view = getUnreadRecyclerView();
                        break;
                    case 1:
                        view = getReadRecyclerView();
                        break;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    protected RecyclerView getReadRecyclerView(){
        if(readRecyclerView == null){
            final List<Object> dataList = new ArrayList<>();
            final LoaderView loaderView = new LoaderView(getContext());
            dataList.add(loaderView);
            readRecyclerView = new RecyclerView(getContext());
            readRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            readRecyclerView.setAdapter(new RecyclerView.Adapter() {
                protected DModelPager<DReadReceiptMessage> modelPager = new DModelPager<>(readQuery);
                protected Disposable subscription;

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    RecyclerView.ViewHolder viewHolder = null;
                    if(viewType == 0){
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                    }
                    else if(viewType == 1){
                        viewHolder = new RecReceiptMessageViewHolder(getBaseActivity());
                    }
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    if(holder.getItemViewType() == 0){
                        if(loaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                    }
                    else if(holder.getItemViewType() == 1){
                        DReadReceiptMessage model = (DReadReceiptMessage) dataList.get(position);
                        RecReceiptMessageViewHolder recReceiptMessageViewHolder  = (RecReceiptMessageViewHolder)holder;
                        recReceiptMessageViewHolder.setModel(model);
                    }
                }

                @Override
                public int getItemCount() {
                    return dataList.size();
                }

                @Override
                public int getItemViewType(int position) {
                    Object obj = dataList.get(position);
                    if(loaderView.equals(obj)){
                        return 0;
                    }
                    else{
                        return 1;
                    }
                }

                public void loadMore(){
                    loaderView.setStatus(LoaderView.Status.LOADING);
                    if(subscription != null && !subscription.isDisposed())
                        subscription.dispose();

                    Observable.defer(new Callable<ObservableSource<List<DReadReceiptMessage>>>() {
                        @Override
                        public Observable<List<DReadReceiptMessage>> call() {
                            List<DReadReceiptMessage> data = modelPager.load();
                            return Observable.fromArray(data);
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<List<DReadReceiptMessage>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    subscription = d;
                                }

                                @Override
                                public void onNext(List<DReadReceiptMessage> accountList) {
                                    dataList.remove(loaderView);
                                    dataList.addAll(accountList);
                                    if(modelPager.isCompleted()) {
                                        loaderView.setStatus(LoaderView.Status.COMPLETE);
                                    }
                                    else {
                                        loaderView.setStatus(LoaderView.Status.NORMAL);
                                        dataList.add(loaderView);
                                    }
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ThrowableExtension.printStackTrace(e);
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            });
            readRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(readRecyclerView.getAdapter(), 13));
            readRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return readRecyclerView;
    }

    protected RecyclerView getUnreadRecyclerView(){
        if(unreadRecyclerView == null){
            final List<Object> dataList = new ArrayList<>();
            final LoaderView loaderView = new LoaderView(getContext());
            dataList.add(loaderView);
            unreadRecyclerView = new RecyclerView(getContext());
            unreadRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            unreadRecyclerView.setAdapter(new RecyclerView.Adapter() {
                protected DModelPager<DReadReceiptMessage> modelPager = new DModelPager<>(unreadQuery);
                protected Disposable subscription;

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    RecyclerView.ViewHolder viewHolder = null;
                    if(viewType == 0){
                        viewHolder = new RecyclerView.ViewHolder(loaderView) {
                        };
                    }
                    else if(viewType == 1){
                        viewHolder = new RecReceiptMessageViewHolder(getBaseActivity());
                    }
                    viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    if(holder.getItemViewType() == 0){
                        if(loaderView.getStatus() == LoaderView.Status.NORMAL) {
                            loadMore();
                        }
                    }
                    else if(holder.getItemViewType() == 1){
                        DReadReceiptMessage model = (DReadReceiptMessage) dataList.get(position);
                        RecReceiptMessageViewHolder recReceiptMessageViewHolder  = (RecReceiptMessageViewHolder)holder;
                        recReceiptMessageViewHolder.setModel(model);
                    }
                }

                @Override
                public int getItemCount() {
                    return dataList.size();
                }

                @Override
                public int getItemViewType(int position) {
                    Object obj = dataList.get(position);
                    if(loaderView.equals(obj)){
                        return 0;
                    }
                    else{
                        return 1;
                    }
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
                    super.onBindViewHolder(holder, position, payloads);
                }

                public void loadMore(){
                    loaderView.setStatus(LoaderView.Status.LOADING);
                    if(subscription != null && !subscription.isDisposed())
                        subscription.dispose();

                    Observable.defer(new Callable<ObservableSource<List<DReadReceiptMessage>>>() {
                        @Override
                        public Observable<List<DReadReceiptMessage>> call() {
                            List<DReadReceiptMessage> data = modelPager.load();
                            return Observable.fromArray(data);
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<List<DReadReceiptMessage>>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    subscription = d;
                                }

                                @Override
                                public void onNext(List<DReadReceiptMessage> accountList) {
                                    dataList.remove(loaderView);
                                    dataList.addAll(accountList);
                                    if(modelPager.isCompleted()) {
                                        loaderView.setStatus(LoaderView.Status.COMPLETE);
                                    }
                                    else {
                                        loaderView.setStatus(LoaderView.Status.NORMAL);
                                        dataList.add(loaderView);
                                    }
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    ThrowableExtension.printStackTrace(e);
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            });
            unreadRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(unreadRecyclerView.getAdapter(), 13));
            unreadRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return unreadRecyclerView;
    }
}
