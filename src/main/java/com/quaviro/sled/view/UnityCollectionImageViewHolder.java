/*
 * Shows one collected picture in a RecyclerView row and handles taps and long presses on it.
 * setModel casts the model's content to ImageCollectionContent, fills the shared header, shows a
 * placeholder and then loads the picture from pictureUrl(). The constructor sets two handlers. A
 * tap opens the disk module's picture browser on a single remote FileModel. A long press shows a
 * popup menu whose entries depend on compile flags. Both handlers read collectionContent, so
 * setModel must have run before the row is touched. The Delete entry only calls the callback set
 * through setOnDeleteMenuClickListener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.ImageCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UnityCollectionImageViewHolder extends RecyclerView.ViewHolder implements UnityCollectionFragment.IUnityCollectionViewHolder {

    protected Context context;
    protected ImageView imageView;
    protected UnityCollectionViewHolderHeader header;
    protected UnityCollectionModel model;
    protected ImageCollectionContent collectionContent;
    /**
     * Called when Delete is picked from the long-press menu. If it is null, Delete does nothing.
     */
    protected Method.Action onDeleteMenuClickListener;

    public UnityCollectionImageViewHolder(Context context) {
        // Inflates with a null parent, so the root's layout params from the XML are dropped until
        // the RecyclerView attaches the view.
        this(LayoutInflater.from(context).inflate(R.layout.unity_collection_image_view_holder, null));
    }

    public UnityCollectionImageViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();

        // Finds the image view and builds the header before any handler or model can use them.
        initialize();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileModel fileModel = new FileModel();

                String fileName = collectionContent.getFileName();

                String url;
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(collectionContent.getDownloadUrl());
                if (scheme != ImageDownloader.Scheme.UNKNOWN && scheme != ImageDownloader.Scheme.STORE) {
                    url = collectionContent.getDownloadUrl();
                } else {
                    if (scheme == ImageDownloader.Scheme.UNKNOWN)
                        url = ImageDownloader.Scheme.STORE.wrap(collectionContent.getDownloadUrl());
                    else
                        url = collectionContent.getDownloadUrl();
                }
                // When no file name is stored, the name is taken from the resolved url.
                if (TextUtils.isEmpty(fileName)) {
                    fileName = FileUtil.getFileName(url);
                }

                fileModel.setLocatedType(FileModel.LOCATED_TYPE_REMOTE);
                // The disk id keeps the raw download url, while the file path gets the resolved
                // url.
                fileModel.setDiskId(collectionContent.getDownloadUrl());
                fileModel.setFilename(fileName);
                fileModel.setFilePath(url);
                ArrayList<FileModel> fileData = new ArrayList<>();
                fileData.add(fileModel);
                Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(context, fileData);
                // Opens the browser in view mode with its collect action turned off.
                intent.putExtra("isView", true);
                intent.putExtra("isCollectEnable", false);
                context.startActivity(intent);
            }
        });

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Share to chat and Delete are always present. The blog and cloud entries are
                // added only when their compile flags are on, so the menu has two to four entries
                // and positions shift between builds.
                List<String> texts = new ArrayList<>();
                texts.add(UITools.getLocaleTextResource(R.string.share_to_chat));

                if (ATCompileUtil.MICROBLOG_ENABLED) {
                    texts.add(UITools.getLocaleTextResource(R.string.share_to_blog));
                }

                if (ATCompileUtil.DISK_ENABLED) {
                    texts.add(UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage));
                }

                texts.add(UITools.getLocaleTextResource(R.string.delete));

                final String[] items = texts.toArray(new String[0]);
                // The popup is built on the application context and anchored to the long-pressed
                // view.
                new CommonPopupWindow(CMBaseApplication.Instance)
                        .showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
                            @Override
                            public void itemClick(int position) {
                                try {
                                    // Matches the picked label against freshly looked-up strings
                                    // rather than by index, because the index of each action
                                    // depends on which optional entries were added.
                                    String text = items[position];
                                    if (text.equals(UITools.getLocaleTextResource(R.string.share_to_chat))) {
                                        // Chat sharing gets the raw download url, not the
                                        // store-wrapped one.
                                        ModuleApiManager.getMsgCenterApi().shareImageToChat(context, collectionContent
                                                .getDownloadUrl(), collectionContent.getFileName(), collectionContent.getSize(), collectionContent.getExtension());
                                    } else if (text.equals(UITools.getLocaleTextResource(R.string.share_to_blog))) {
                                        BlogResourceModel resourceModel = new BlogResourceModel();
                                        resourceModel.setIsUploaded(true);
                                        resourceModel.setResourceUrl(pictureUrl());
                                        resourceModel.setResourceType(BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG);
                                        resourceModel.setResourceDescription(collectionContent.getFileName());
                                        resourceModel.setResourceSize(FileUtil.getFileSize(collectionContent.getSize()));
                                        resourceModel.setExtraInfo("{\"source\": \"storage\"}");

                                        Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
                                        intent.putExtra("blogResourceModel", resourceModel);
                                        context.startActivity(intent);
                                    } else if (text.equals(UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage))) {
                                        // The saved name is a random UUID with ".jpg", whatever
                                        // the original name or extension.
                                        String saveName = UUID.randomUUID().toString() + ".jpg";
                                        ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(collectionContent.getDownloadUrl());
                                        // For a recognised remote scheme, the upload source is the
                                        // picture's file in the unlimited disc cache. If that file
                                        // is not there, a toast asks the user to download the
                                        // image and nothing is uploaded.
                                        if (scheme != ImageDownloader.Scheme.UNKNOWN && scheme != ImageDownloader.Scheme.STORE) {
                                            File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(collectionContent.getDownloadUrl());
                                            if (!file.exists()) {
                                                Toast.makeText(context, R.string.please_download_image_upload, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // The context must be a BaseActivity. Any other
                                            // context throws ClassCastException, which the catch
                                            // below prints.
                                            FileStorageClient.getInstance().shareToNewDiskWithUI((BaseActivity) context, file, saveName);
                                        } else {
                                            // Covers STORE and UNKNOWN urls. A STORE prefix, if any,
                                            // is cropped and the bare key is passed as the source.
                                            FileStorageClient.getInstance().shareToNewDiskWithUI((BaseActivity) context, ImageDownloader.Scheme.STORE.crop(pictureUrl()),
                                                    saveName);
                                        }
                                    } else if (text.equals(UITools.getLocaleTextResource(R.string.delete))) {
                                        if (onDeleteMenuClickListener != null)
                                            onDeleteMenuClickListener.invoke();
                                    }
                                } catch (Exception e) {
                                    // Any exception from a menu action is printed and swallowed,
                                    // so it does not leave the click handler.
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });

                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });
    }

    /**
     * Called from the constructor before the handlers are set. The header looks up its own views
     * in the same itemView.
     */
    protected void initialize() {
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        header = new UnityCollectionViewHolderHeader(itemView);
    }

    public void setModel(UnityCollectionModel model) {
        this.model = model;
        // Throws ClassCastException if the model's content is not an image.
        collectionContent = (ImageCollectionContent) model.getCollectionContent();
        header.setModel(model);

        // Resets to the placeholder first, so a recycled row does not keep showing the previous
        // picture while the new one loads.
        imageView.setImageResource(R.drawable.chat_msg_default_img_bg);
        BGImageLoader.getInstance().displayImage(pictureUrl(), imageView);
    }

    /** A kept picture's url; a bare file id is a stored file (store://id), as the row's tap opens it. */
    protected String pictureUrl() {
        String url = collectionContent.getDownloadUrl();
        return ImageDownloader.Scheme.ofUri(url) == ImageDownloader.Scheme.UNKNOWN ? ImageDownloader.Scheme.STORE.wrap(url) : url;
    }

    public UnityCollectionModel getModel() {
        return model;
    }

    public void setOnDeleteMenuClickListener(Method.Action onDeleteMenuClickListener) {
        this.onDeleteMenuClickListener = onDeleteMenuClickListener;
    }

    /**
     * Sets the handler on the whole row and replaces the one installed by the constructor.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.itemView.setOnClickListener(listener);
    }
    public void setOnLongClickListener(View.OnLongClickListener  listener) {
        this.itemView.setOnLongClickListener(listener);
    }
}
