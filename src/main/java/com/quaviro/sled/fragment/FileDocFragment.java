/*
 * Lists the files in the user file directory in a vertical RecyclerView, lets the user tick
 * several, and returns their absolute paths to the caller as the activity result. loadData reads
 * the directory off the main thread and fills dataList, which the adapter reads for its item
 * count, view types and binding. selectedList is shared by the row click handlers, setMultiOkText,
 * clearSelected and the OK button, and keeps the ticked File objects in the order they were
 * tapped. loadData touches progressView and adapter, so the views and adapter built in initViews
 * must exist by the time onViewCreated runs.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.DocItemView;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class FileDocFragment extends CMBaseFragment {
    private LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter adapter;
    /**
     * Typed as Object so getItemViewType can branch on the element class; only File elements are
     * added here, each mapping to view type 0.
     */
    protected ArrayList<Object> dataList = new ArrayList<>();
    /**
     * Ticked files in tap order; contains and remove rely on File.equals, which compares paths, so
     * a row rebound to an equal File still finds its tick.
     */
    protected ArrayList<File> selectedList = new ArrayList<>();
    protected TextView multiOkView;
    protected View multiCancelView;
    private RecyclerView recyclerView;
    private ProgressBar progressView;
    private LinearLayout emptyView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_file_doc_layout, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the directory scan once per created view; loadData appends to dataList without
        // clearing it first.
        loadData();
    }

    private void loadData() {
        // The spinner stays visible until onNext or onError hides it.
        progressView.setVisibility(View.VISIBLE);
        // defer postpones the listing until subscription, so with subscribeOn(computation)
        // listFiles runs on a background thread, while observeOn delivers results on the main
        // thread where views may be touched. If listFiles returns null, for example when the
        // directory does not exist, Arrays.asList throws inside the callable and the chain ends in
        // onError.
        Observable
                .defer(new Callable<ObservableSource<List<File>>>() {
                    @Override
                    public ObservableSource<List<File>> call() throws Exception {
                        return Observable.just(Arrays.asList(getUserFiles()));
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<File>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<File> value) {
                        dataList.addAll(Arrays.asList(getUserFiles()));
                        progressView.setVisibility(View.GONE);
                        // The list goes from empty to full in one step, so every row is rebound at
                        // once.
                        adapter.notifyDataSetChanged();
                        // An empty directory leaves the empty placeholder showing in place of the
                        // spinner.
                        if (dataList.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, including a null listing, hides the spinner and shows the
                        // empty placeholder; no error message is shown.
                        progressView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void initViews() {
        super.initViews();
        // initListView at the end of this method needs recyclerView already assigned.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressView = (ProgressBar) findViewById(R.id.progress_view);
        emptyView = (LinearLayout) findViewById(R.id.empty_layout);
        multiOkView = (TextView) findViewById(R.id.multi_ok_view);
        multiCancelView = findViewById(R.id.multi_cancel_view);
        initListView();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        multiOkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pressing OK with nothing ticked only shows a toast and keeps the screen open.
                if (selectedList.isEmpty()) {
                    BaseApplication.Instance.postToast(R.string.please_select_file, Toast.LENGTH_SHORT);
                    return;
                }
                // Paths follow selectedList order, so the first tapped file comes first; tapping b
                // and then a gives paths = {b, a}.
                String[] paths = new String[selectedList.size()];
                for (int i = 0; i < paths.length; i++)
                    paths[i] = selectedList.get(i).getAbsolutePath();
                Intent intent = new Intent();
                intent.putExtra("paths", paths);
                // the single-file pickers (light-app and Weex chooseFile) read "path"
                intent.putExtra("path", paths[0]);
                // Because the empty case returned early, paths[0] above always exists when the
                // result is set and the screen closes.
                FileDocFragment.this.setResult(Activity.RESULT_OK, intent);
                FileDocFragment.this.finish();
            }
        });
    }

    /**
     * Shows the plain localized ok text when nothing is ticked, otherwise appends the count in
     * full-width parentheses, so three ticked files add （3）; the null check covers calls made
     * before initViews has found the view.
     */
    protected void setMultiOkText() {
        if (multiOkView == null)
            return;
        if (selectedList.isEmpty())
            multiOkView.setText(UITools.getLocaleTextResource(R.string.ok));
        else
            multiOkView.setText(UITools.getLocaleTextResource(R.string.ok) + "（" + selectedList.size() + "）");
    }

    /**
     * Unticks every file and rebinds the list so every row's check box is reset; the null checks
     * let it run before the list view or adapter exists.
     */
    public void clearSelected() {
        selectedList.clear();
        setMultiOkText();
        if(recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void initListView() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        setAdapter();
    }

    /**
     * Anonymous adapter over dataList and selectedList; view type 0 is the only type it creates
     * holders for.
     */
    private void setAdapter() {
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = null;
                if(viewType == 0) {
                    // The row view is built in code, so it starts without layout params, which the
                    // check below supplies.
                    final DocItemView itemView = new DocItemView(getActivity());
                    holder = new RecyclerView.ViewHolder(itemView){};
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("path", itemView.getFile().getAbsolutePath());
                            FileDocFragment.this.setResult(Activity.RESULT_OK, intent);
                            FileDocFragment.this.finish();
                        }
                    });
                }
                // Full width and content height make each row span the list.
                if (holder.itemView.getLayoutParams() == null)
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if(holder.getItemViewType() == 0) {
                    // The cast holds because getItemViewType returns 0 only for File elements.
                    final File file = (File) dataList.get(position);
                    final DocItemView docItemView = (DocItemView) holder.itemView;
                    docItemView.setModel(file);
                    // The tick is restored from selectedList on every bind, so a recycled row
                    // shows the state of the file it now holds.
                    boolean checked = selectedList.contains(file);
                    docItemView.checkedTextView.setChecked(checked);
                    // This replaces the listener set in onCreateViewHolder, so a tap toggles the
                    // file in selectedList instead of returning a single path.
                    docItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Membership is read again at click time, because the selection may
                            // have changed since this row was bound; only this row's check box
                            // changes, then the OK count updates.
                            boolean checked = selectedList.contains(file);
                            if(checked) {
                                selectedList.remove(file);
                                docItemView.checkedTextView.setChecked(false);
                            } else {
                                selectedList.add(file);
                                docItemView.checkedTextView.setChecked(true);
                            }
                            setMultiOkText();
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Files map to type 0 and anything else to -1.
                Object keyObj = dataList.get(position);
                if (keyObj instanceof File)
                    return 0;
                return -1;
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(adapter, 0));
    }



    /**
     * Lists the user file directory and hides names ending in .etag or .tmp. listFiles returns
     * null when the path is not a readable directory, and that null is passed straight back; the
     * order is whatever listFiles gives, since File does not sort it.
     */
    public static File[] getUserFiles() {
        final File rootDir = new File(DirectoryUtil.getUserFileDirectory());
        File[] fileArr = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.endsWith(".etag") && !filename.endsWith(".tmp");
            }
        });
        return fileArr;
    }
}
