/*
 * Shows a collected video in a RecyclerView row as a thumbnail with the shared header. setModel
 * casts the content to VideoCollectionContent, fills the header and builds a FileModel describing
 * the remote video for later taps. It also shows a placeholder and loads the thumbnail only if one
 * exists. A tap opens the disk module's picture browser on that FileModel and is ignored until the
 * first setModel. A long press offers four fixed actions: share to chat, share to blog, save to
 * cloud storage and delete. The last of these only calls the callback set through
 * setOnDeleteMenuClickListener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.VideoCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.util.ArrayList;

public class UnityCollectionVideoViewHolder extends RecyclerView.ViewHolder implements UnityCollectionFragment.IUnityCollectionViewHolder {

    protected Context context;
    protected ImageView thumbView;
    protected UnityCollectionViewHolderHeader header;
    protected UnityCollectionModel model;
    protected VideoCollectionContent collectionContent;
    /**
     * Null until the first setModel, then rebuilt on every bind.
     */
    protected FileModel fileModel;
    protected Method.Action onDeleteMenuClickListener;

    public UnityCollectionVideoViewHolder(Context context) {
        this(LayoutInflater.from(context).inflate(R.layout.unity_collection_video_view_holder, null));
    }

    public UnityCollectionVideoViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        initialize();
    }

    protected void initialize() {
        thumbView = (ImageView) itemView.findViewById(R.id.thumb_view);
        header = new UnityCollectionViewHolderHeader(itemView);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a tap before any model has been bound.
                if (fileModel == null) return;
                ArrayList<FileModel> fileData = new ArrayList<>();
                fileData.add(fileModel);
                // The browser gets a single video-typed FileModel and is opened in view mode with
                // collecting turned off.
                Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(context, fileData);
                intent.putExtra("isView", true);
                intent.putExtra("isCollectEnable", false);
                context.startActivity(intent);
            }
        });

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The menu always has all four entries, with no compile-flag checks.
                final String[] items = new String[] {
                        UITools.getLocaleTextResource(R.string.share_to_chat),
                        UITools.getLocaleTextResource(R.string.share_to_blog),
                        UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage),
                        UITools.getLocaleTextResource(R.string.delete)
                };
                new CommonPopupWindow(CMBaseApplication.Instance)
                        .showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
                            @Override
                            public void itemClick(int position) {
                                try {
                                    String text = items[position];
                                    if (text.equals(UITools.getLocaleTextResource(R.string.share_to_chat))) {
                                        // The chat share passes the thumbnail together with the
                                        // raw download url, name, size and extension.
                                        ModuleApiManager.getMsgCenterApi().shareVideoToChat(context, collectionContent.getThumbnail(), collectionContent
                                                .getDownloadUrl(), collectionContent.getFileName(), collectionContent.getSize(), collectionContent.getExtension());
                                    } else if (text.equals(UITools.getLocaleTextResource(R.string.share_to_blog))) {
                                        BlogResourceModel resourceModel = new BlogResourceModel();
                                        resourceModel.setIsUploaded(true);
                                        // The blog resource uses the raw download url plus the
                                        // thumbnail and is marked as already uploaded.
                                        resourceModel.setResourceUrl(collectionContent.getDownloadUrl());
                                        resourceModel.setResourceThumb(collectionContent.getThumbnail());
                                        resourceModel.setResourceType(BlogResourceModel.MICROBLOG_RESOURCE_TYPE_VIDEO);
                                        resourceModel.setResourceDescription(collectionContent.getFileName());
                                        resourceModel.setResourceSize(FileUtil.getFileSize(collectionContent.getSize()));
                                        resourceModel.setExtraInfo("{\"source\": \"storage\"}");
                                        Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
                                        intent.putExtra("blogResourceModel", resourceModel);
                                        context.startActivity(intent);
                                    } else if (text.equals(UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage))) {
                                        // Saves the download url under the original file name
                                        // directly, with no cache check. The context must be a
                                        // BaseActivity.
                                        FileStorageClient.getInstance().shareToNewDiskWithUI((BaseActivity) context, collectionContent.getDownloadUrl(), collectionContent.getFileName());
                                    } else if (text.equals(UITools.getLocaleTextResource(R.string.delete))) {
                                        if (onDeleteMenuClickListener != null)
                                            onDeleteMenuClickListener.invoke();
                                    }
                                } catch (Throwable e) {
                                    // Catches Throwable, so errors as well as exceptions from any
                                    // action are printed and swallowed.
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });

                return true;
            }
        });
    }

    public void setModel(UnityCollectionModel model) {
        this.model = model;
        collectionContent = (VideoCollectionContent) model.getCollectionContent();
        header.setModel(model);

        // A fresh object per bind, so a recycled row never carries the previous item's data. The
        // extension is always "mp4" whatever the real file is, and no name or path is set.
        fileModel = new FileModel();
        fileModel.setDiskId(collectionContent.getDownloadUrl());
        fileModel.setExtension("mp4");
        fileModel.setFileType(FileModel.FILE_TYPE_VIDEO);
        fileModel.setLocatedType(FileModel.LOCATED_TYPE_REMOTE);
        fileModel.setThumbPath(collectionContent.getThumbnail());

        // Placeholder first. If the thumbnail is empty it stays, because no load is started.
        thumbView.setImageResource(R.drawable.empty_video_bg);
        if (!TextUtils.isEmpty(collectionContent.getThumbnail())) {
            BGImageLoader.getInstance().displayImage(collectionContent.getThumbnail(), thumbView);
        }
    }

    public UnityCollectionModel getModel() {
        return model;
    }

    public void setOnDeleteMenuClickListener(Method.Action onDeleteMenuClickListener) {
        this.onDeleteMenuClickListener = onDeleteMenuClickListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }
    public void setOnLongClickListener(View.OnLongClickListener  listener) {
        this.itemView.setOnLongClickListener(listener);
    }
}
