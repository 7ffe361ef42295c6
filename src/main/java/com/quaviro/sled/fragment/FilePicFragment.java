/*
 * Shows the images in the user image directory as a three-column grid of thumbnails, lets the user
 * pick several, and returns their absolute paths as a "paths" array in the activity result.
 * loadData lists the directory on a background thread and fills dataList on the main thread, and
 * GridViewAdapter binds each file, loading its thumbnail through the image loader. selectedList
 * keeps the picked files in tap order, and each thumbnail shows its position in that list, so
 * removing one renumbers every file picked after it. Every tap rebinds the whole grid to keep
 * those numbers current.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.UITools;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;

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

public class FilePicFragment extends CMBaseFragment {
    private GridLayoutManager layoutManager;
    private GridViewAdapter adapter;
    /**
     * Holds only File elements; the adapter casts each one without checking.
     */
    private ArrayList<Object> dataList = new ArrayList<>();
    /**
     * Picked files in tap order; the order drives both the numbers on the thumbnails and the order
     * of the returned paths.
     */
    private ArrayList<File> selectedList = new ArrayList<>();
    protected TextView multiOkView;
    protected View multiCancelView;
    private RecyclerView recyclerView;
    private ProgressBar progressView;
    private LinearLayout emptyView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_file_pic_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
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
                // With nothing picked, a toast is shown and the screen stays open.
                if (selectedList.isEmpty()) {
                    BaseApplication.Instance.postToast(R.string.please_select_file, Toast.LENGTH_SHORT);
                    return;
                }
                // Paths keep tap order, matching the numbers on the thumbnails; only the paths
                // array is returned, with no single path extra.
                String[] paths = new String[selectedList.size()];
                for (int i = 0; i < paths.length; i++)
                    paths[i] = selectedList.get(i).getAbsolutePath();
                Intent intent = new Intent();
                intent.putExtra("paths", paths);
                FilePicFragment.this.setResult(Activity.RESULT_OK, intent);
                FilePicFragment.this.finish();
            }
        });
    }

    /**
     * Plain localized ok text when nothing is picked, otherwise the count in full-width
     * parentheses is appended, so two picks add （2）; the null check covers calls made before
     * initViews.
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
     * Empties the selection and rebinds every cell, which clears the tints and numbers; the null
     * checks let it run before the grid exists.
     */
    public void clearSelected() {
        selectedList.clear();
        setMultiOkText();
        if(recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the scan once per created view; loadData appends to dataList without clearing it.
        loadData();
    }

    private void loadData() {
        progressView.setVisibility(View.VISIBLE);
        // defer keeps listFiles off the main thread under subscribeOn(computation); a null listing
        // makes Arrays.asList throw inside the callable, which routes to onError.
        Observable
                .defer(new Callable<ObservableSource<List<File>>>() {
                    @Override
                    public ObservableSource<List<File>> call() throws Exception {
                        return Observable.just(Arrays.asList(getUserImages()));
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
                        dataList.addAll(Arrays.asList(getUserImages()));
                        progressView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        // An empty directory leaves the empty placeholder showing.
                        if (dataList.size() == 0)
                            emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure hides the spinner and shows the empty placeholder.
                        progressView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void initListView() {
        // Three equal columns.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridViewAdapter();
        recyclerView.setAdapter(adapter);
    }

    class GridViewAdapter extends RecyclerView.Adapter<GridViewAdapter.ItemViewHolder> {
        /**
         * Tint laid over selected thumbnails; setSelected passes 0 to clear it.
         */
        int choosedColor = Color.parseColor("#cc0081e4");

        @Override
        public FilePicFragment.GridViewAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching lets the grid's layout params apply
            // while RecyclerView adds the view itself.
            return new ItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.pic_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final File file = (File) dataList.get(position);
            // indexOf gives the zero-based tap position, or -1 when the file is not picked; the
            // second file tapped gets 1 and shows 2.
            int selectedIndex = selectedList.indexOf(file);
            holder.setSelected(selectedIndex);
            // wrap turns the plain path into the file-scheme URI that the loader resolves from
            // disk.
            BGImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(file.getPath()), holder.imgView);

            // The listener is set again on every bind so it captures the file this recycled cell
            // now shows.
            holder.imgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean isSelected = selectedList.contains(file);
                    if (isSelected) {
                        selectedList.remove(file);
                    } else {
                        selectedList.add(file);
                    }
                    // Every cell is rebound, not just this one, because removing a file shifts the
                    // numbers of those picked after it: with a, b and c picked, removing a turns b
                    // from 2 into 1 and c from 3 into 2.
                    adapter.notifyDataSetChanged();
                    setMultiOkText();
                }

            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * 文件视图
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView imgView;
            View choosedView;
            TextView choosedIndexView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                imgView = (ImageView) itemView.findViewById(R.id.pic_img_view);
                choosedView = itemView.findViewById(R.id.choosed_view);
                choosedIndexView = (TextView) itemView.findViewById(R.id.choosed_index_view);
            }

            /**
             * Maps the tap position to the cell's look: -1 gives no tint, an empty label and the
             * unselected badge, and any other value gives the tint, the one-based number and the
             * selected badge.
             */
            protected void setSelected(int selectedIndex) {
                boolean isSelected = selectedIndex != -1 ? true : false;
                imgView.setColorFilter(isSelected ? choosedColor : 0);
                if (isSelected) {
                    // The addition happens before the string concatenation, so index 0 shows 1.
                    choosedIndexView.setText(selectedIndex + 1 + "");
                    choosedView.setBackgroundResource(R.drawable.ic_image_selected);
                } else {
                    choosedIndexView.setText("");
                    choosedView.setBackgroundResource(R.drawable.ic_image_unselected);
                }
            }
        }
    }


    /**
     * Lists the user image directory and hides only names ending in .etag; a null from listFiles,
     * such as for a missing directory, is returned as is.
     */
    public static File[] getUserImages() {
        final File rootDir = new File(DirectoryUtil.getUserImageDirectory());
        final File[] fileArr = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return !filename.endsWith(".etag");
            }
        });
        return fileArr;
    }
}
