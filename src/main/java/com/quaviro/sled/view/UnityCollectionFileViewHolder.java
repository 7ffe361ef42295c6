/*
 * Shows one stored-file entry from a collection list as a RecyclerView row with icon, name and
 * size, and wires up its taps. initialize, run from the constructor, finds the views and builds
 * the header. It installs a click that opens the file's detail through FileUnityUtil, and a long
 * press that offers share, save and delete actions. The long-press menu is rebuilt on each press,
 * and its blog and cloud-storage entries appear only when the matching ATCompileUtil flags are
 * set. setModel must bind a FileCollectionContent model before any tap, since every handler reads
 * the cached collectionContent.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.file.FileUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.FileCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

import java.util.ArrayList;
import java.util.List;

public class UnityCollectionFileViewHolder extends RecyclerView.ViewHolder implements 
		UnityCollectionFragment.IUnityCollectionViewHolder{

	protected Context context;
	protected UnityCollectionModel model;
	/**
	 * Set by setModel from the model's content and read by every handler when it fires; null
	 * before the first bind.
	 */
	protected FileCollectionContent collectionContent;
	protected ImageView fileIconView;
	protected TextView fileNameView;
	protected TextView fileSizeView;
	protected UnityCollectionViewHolderHeader header;
	/**
	 * Delete action from the owner; while it is null, the delete entry does nothing.
	 */
	protected Method.Action onDeleteMenuClickListener;
	
	public UnityCollectionFileViewHolder(Context context){
		this(LayoutInflater.from(context).inflate(R.layout.unity_collection_file_view_holder, null));
	}
	
	public UnityCollectionFileViewHolder(View itemView) {
		super(itemView);
		this.context = itemView.getContext();
		initialize();
	}
	
	protected void initialize(){
		fileIconView = (ImageView) itemView.findViewById(R.id.file_icon_view);
		fileNameView = (TextView) itemView.findViewById(R.id.file_name_view);
		fileSizeView = (TextView) itemView.findViewById(R.id.file_size_view);
		header = new UnityCollectionViewHolderHeader(itemView);
		
		// Routed through the override below onto itemView, so the owner can replace this default
		// by calling setOnClickListener later.
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Built fresh from the current content on each tap, so it reflects the most recent
				// setModel.
				FileUnityUtil fileUnityUtil = FileUnityUtil.create(context, collectionContent.getDownloadUrl(), 
						collectionContent.getFileName(), collectionContent.getSize());
				fileUnityUtil.openDetail();
			}
		});
		
		setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The entries depend on build flags. With both flags off the menu has two entries,
				// share to chat and delete; with both on it has four, in the order added here.
				List<String> itemList = new ArrayList<String>();
				itemList.add(UITools.getLocaleTextResource(R.string.share_to_chat));
				if (ATCompileUtil.MICROBLOG_ENABLED)
                    itemList.add(UITools.getLocaleTextResource(R.string.share_to_blog));
				if(ATCompileUtil.DISK_ENABLED)
                    itemList.add(UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage));
                itemList.add(UITools.getLocaleTextResource(R.string.delete)); 
				final String items[] = itemList.toArray(new String[0]);
				CommonPopupWindow menu = new CommonPopupWindow(CMBaseApplication.Instance);
				menu.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
					
					@Override
					public void itemClick(int whichItem) {
						// Because entry positions shift with the flags, the chosen entry is
						// identified by its localized text. Any failure in the selected action,
						// including the cast of context to BaseActivity for cloud saving, is
						// printed and swallowed so the menu callback returns normally.
						try{
						String item = items[whichItem];
						if(item.equals(UITools.getLocaleTextResource(R.string.share_to_chat))){
                            ModuleApiManager.getMsgCenterApi().shareFileToChat(context, collectionContent.getDownloadUrl(), collectionContent.getFileName()
                            		, collectionContent.getSize(), collectionContent.getExtension());
                        }else if (item.equals(UITools.getLocaleTextResource(R.string.share_to_blog))){
							BlogResourceModel blogResourceModel = new BlogResourceModel();
							blogResourceModel.setResourceUrl(collectionContent.getDownloadUrl());
			                blogResourceModel.setResourceType(BlogResourceModel.MICROBLOG_RESOURCE_TYPE_FILE);
			                blogResourceModel.setResourceDescription(collectionContent.getFileName());
			                blogResourceModel.setResourceSize(FileUtil.getFileSize(collectionContent.getSize()));
			                // Marks the blog resource with a fixed JSON extra naming storage as
			                // its source; the size is passed as the text returned by
			                // FileUtil.getFileSize.
			                blogResourceModel.setExtraInfo("{\"source\": \"storage\"}");
			                Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
			                intent.putExtra("blogResourceModel", blogResourceModel);
			                context.startActivity(intent);
                            
                        }else if (item.equals(UITools.getLocaleTextResource(R.string.save_file_to_cloud_storage))) {
                            FileStorageClient.getInstance().shareToNewDiskWithUI((BaseActivity)context, collectionContent.getDownloadUrl(), collectionContent.getFileName());
                        } else if (item.equals(UITools.getLocaleTextResource(R.string.delete))){
                            if (onDeleteMenuClickListener != null)
                                onDeleteMenuClickListener.invoke();
                        }
						}catch (Throwable e) {
							e.printStackTrace();
						}
						
					}
				});
				// Consumes the long press so the row's click does not also run.
				return true;
			}
		});
	}

	@Override
	public void setModel(UnityCollectionModel model) {
		this.model = model;
		// Throws ClassCastException for any other content type.
		collectionContent = (FileCollectionContent) this.model.getCollectionContent();
		// Same construction as in the click handler, used here only to get the icon resource for
		// the file.
		FileUnityUtil fileUnityUtil = FileUnityUtil.create(context, collectionContent.getDownloadUrl(), 
				collectionContent.getFileName(), collectionContent.getSize());
		header.setModel(model);
		fileIconView.setImageResource(fileUnityUtil.getIconResId());
		fileNameView.setText(collectionContent.getFileName());
		fileSizeView.setText(FileUtil.getFileSize(collectionContent.getSize()));
	}
	
	@Override
	public UnityCollectionModel getModel(){
		return model;
	}

	@Override
	public void setOnDeleteMenuClickListener(Method.Action onDeleteMenuClickListener) {
		this.onDeleteMenuClickListener = onDeleteMenuClickListener;
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		itemView.setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		itemView.setOnLongClickListener(listener);
	}
	

}
