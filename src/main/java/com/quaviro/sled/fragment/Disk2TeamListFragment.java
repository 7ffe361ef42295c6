/*
 * Shows the disk teams the user belongs to as a list of names and opens a tapped team's files on
 * top of this page. reload fetches the teams on an io thread and replaces the list and the empty
 * text on the main thread; disposables drops pending loads when the view goes. openTeam hands this
 * page's listener, selection and binding callbacks, mode and read-only flag to a new team file
 * page, adds it to the same container on the back stack, then tells the listener.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskTeamModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.Disk2ItemView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The disk teams the user belongs to. Tapping a team opens its files (Disk2TeamFileListFragment)
 * on the host's back stack; the host is told through the listener.
 */
public class Disk2TeamListFragment extends CMBaseFragment {
    protected ListView listView;
    protected TextView emptyView;
    /**
     * The adapter's rows; changed only in reload's success consumer on the main thread.
     */
    protected final List<DiskTeamModel> teams = new ArrayList<DiskTeamModel>();
    protected BaseAdapter adapter;
    /**
     * Gets each opened team page and is passed on as that page's go-next listener, so deeper
     * folders are reported the same way.
     */
    protected Method.Action1<CMBaseFragment> listener;
    protected Method.Func2<DiskModel, Boolean, Boolean> onDiskModelSelectedListener;
    protected Method.Action1<Disk2ItemView> onBindingDiskItemViewListener;
    /**
     * Stored as given, null included; the team page's own setter turns null into NORMAL.
     */
    protected Disk2MainFragment.OperateMode operateMode = Disk2MainFragment.OperateMode.NORMAL;
    protected boolean readOnly;
    /**
     * Holds reload subscriptions; clearing disposes them so a late result never reaches the views
     * of a destroyed page.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void setListener(Method.Action1<CMBaseFragment> listener) {
        this.listener = listener;
    }

    public void setOnDiskModelSelectedListener(Method.Func2<DiskModel, Boolean, Boolean> onDiskModelSelectedListener) {
        this.onDiskModelSelectedListener = onDiskModelSelectedListener;
    }

    public void setOnBindingDiskItemViewListener(Method.Action1<Disk2ItemView> onBindingDiskItemViewListener) {
        this.onBindingDiskItemViewListener = onBindingDiskItemViewListener;
    }

    public void setOperateMode(Disk2MainFragment.OperateMode operateMode) {
        this.operateMode = operateMode;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Converts dp to pixels with the display density, truncating: 16 at density 1.5 gives 24.
     */
    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources2().getDisplayMetrics());
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(0xFFFFFFFF);
        listView = new ListView(inflater.getContext());
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return teams.size();
            }

            @Override
            public Object getItem(int position) {
                return teams.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a TextView row when offered one; every attribute is set again, so a
                // reused row keeps nothing from its last team.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                tv.setPadding(dp(16), dp(14), dp(16), dp(14));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setTextColor(0xFF333333);
                tv.setText(teams.get(position).getName());
                return tv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes teams directly because the list has no header rows.
                openTeam(teams.get(position));
            }
        });
        frame.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(inflater.getContext());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextColor(0xFF999999);
        // This text shows until the first reload ends; each result replaces it.
        emptyView.setText("正在加载...");
        // Added after the list so it draws on top and covers the list while visible.
        frame.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        // The first load starts only now, as its consumers need adapter and emptyView from
        // onCreateView2.
        reload();
    }

    /**
     * Loads the teams again from the disk service.
     */
    public void reload() {
        disposables.add(Observable.create(new ObservableOnSubscribe<List<DiskTeamModel>>() {
            @Override
            public void subscribe(ObservableEmitter<List<DiskTeamModel>> emitter) throws Exception {
                // A null answer becomes an empty list because RxJava 2 rejects null items in
                // onNext.
                List<DiskTeamModel> list = DiskSdkClient.getInstance().getTeamList();
                emitter.onNext(list == null ? new ArrayList<DiskTeamModel>() : list);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<DiskTeamModel>>() {
                    @Override
                    public void accept(List<DiskTeamModel> list) {
                        // Clearing and refilling keeps the list object the adapter reads;
                        // notifyDataSetChanged makes the ListView redraw.
                        teams.clear();
                        teams.addAll(list);
                        adapter.notifyDataSetChanged();
                        // The text switches to the no-teams message but is visible only when the
                        // list came back empty.
                        emptyView.setText("没有团队");
                        emptyView.setVisibility(teams.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        emptyView.setText("加载失败");
                        // On failure the teams already shown stay, and the failure text shows only
                        // when there are none.
                        emptyView.setVisibility(teams.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }));
    }

    @Override
    public void onDestroyView() {
        // Disposed before super so no pending consumer runs while the views are torn down.
        disposables.clear();
        super.onDestroyView();
    }

    protected void openTeam(DiskTeamModel team) {
        Disk2TeamFileListFragment child = new Disk2TeamFileListFragment();
        child.setTeamModel(team);
        child.title = team.getName();
        // Title and path become the team name, the team page's part of the full path shown by the
        // host.
        child.path = team.getName();
        child.setOnGoNextFragmentListener(listener);
        child.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
        child.setOnBindingDiskItemViewListener(onBindingDiskItemViewListener);
        child.setOperateMode(operateMode);
        child.setReadOnly(readOnly);
        View view = getView();
        FragmentManager fm = getFragmentManager();
        // The child goes into this page's parent container, which needs an id; otherwise nothing
        // is added and only the listener receives the child.
        if (fm != null && view != null && view.getParent() instanceof View && ((View) view.getParent()).getId() != View.NO_ID) {
            // nanoTime gives each open its own tag, so repeated opens become separate back stack
            // entries.
            String tag = "disk2_team_" + System.nanoTime();
            fm.beginTransaction()
                    .hide(this)
                    .add(((View) view.getParent()).getId(), child, tag)
                    .addToBackStack(tag)
                    .commitAllowingStateLoss();
        }
        // Runs whether or not the transaction was committed.
        if (listener != null) {
            listener.invoke(child);
        }
    }
}
