/*
 * Shows one shared-disk entry from a collection list as a RecyclerView row and wires up its taps.
 * The constructor inflates the row and calls initialize, which finds the views, builds the shared
 * header and installs two listeners. A click opens the shared file list, and a long press pops up
 * a share-to-chat/delete menu. setModel must bind a model whose content is a DiskCollectionContent
 * before any tap, since both listeners read the cached collectionContent when they fire.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.DiskCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

public class UnityCollectionDiskViewHolder extends RecyclerView.ViewHolder implements 
		UnityCollectionFragment.IUnityCollectionViewHolder{

	protected Context context;
	protected UnityCollectionModel model;
	/**
	 * Cast from the model's content in setModel and read later by the click and menu handlers;
	 * null until setModel runs.
	 */
	protected DiskCollectionContent collectionContent;
	protected ImageView fileIconView;
	protected TextView fileNameView;
	protected UnityCollectionViewHolderHeader header;
	/**
	 * Action supplied by the owner; it may stay null, in which case choosing delete does nothing.
	 */
	protected Method.Action onDeleteMenuClickListener;
	
	public UnityCollectionDiskViewHolder(Context context){
		// Inflates the row layout without a parent view and hands it to the View constructor, so
		// both constructors end in initialize.
		this(LayoutInflater.from(context).inflate(R.layout.unity_collection_disk_view_holder, null));
	}
	
	public UnityCollectionDiskViewHolder(View itemView) {
		super(itemView);
		this.context = itemView.getContext();
		initialize();
	}
	
	protected void initialize(){
		fileNameView = (TextView) itemView.findViewById(R.id.file_name_view);
		fileIconView = (ImageView) itemView.findViewById(R.id.content_photo_view);
		header = new UnityCollectionViewHolderHeader(itemView);
		
		// Goes through this class's setOnClickListener override, which puts the listener on
		// itemView; a later call from the owner replaces this default.
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Copies the share fields of the current content into a DiskShareModel; the share
				// id fills link, id and shareId alike.
				DiskShareModel diskShareModel = new DiskShareModel();
				diskShareModel.setLink(collectionContent.getShareId());
				diskShareModel.setBaseUrl(collectionContent.getBaseUrl());
				diskShareModel.setPassword(collectionContent.getPassword());
				diskShareModel.setShareHref(collectionContent.getShareHref());
				diskShareModel.setId(collectionContent.getShareId());
				diskShareModel.setShareId(collectionContent.getShareId());
				Intent intent = ModuleApiManager.getDisk2Api().makeSharedFileListIntent(context, diskShareModel, true);
				context.startActivity(intent);
				
			}
		});
		
		setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				final String items[] = {
						UITools.getLocaleTextResource(R.string.share_to_chat),
						UITools.getLocaleTextResource(R.string.delete)
						};
				
				CommonPopupWindow menu = new CommonPopupWindow(CMBaseApplication.Instance);
				menu.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
					
					@Override
					public void itemClick(int whichItem) {
						String item = items[whichItem];
						// Identifies the chosen entry by its localized text rather than its
						// position, comparing it against the same resource strings used to build
						// items.
						if(item.equals(UITools.getLocaleTextResource(R.string.share_to_chat))){
                            
                            ModuleApiManager.getMsgCenterApi().shareDiskToChat(context, collectionContent.getShareId(), collectionContent.getShareName()
                            		, collectionContent.getShareHref(), collectionContent.getBaseUrl(), collectionContent.getPassword(), collectionContent.getSize());
                        }
                        else if (item.equals(UITools.getLocaleTextResource(R.string.share_to_blog))){

                        }else if (item.equals(UITools.getLocaleTextResource(R.string.delete))) {
                            if (onDeleteMenuClickListener != null)
                                onDeleteMenuClickListener.invoke();
                        }
						
					}
				});
				// Returning true consumes the long press, so the row's plain click does not also
				// fire.
				return true;
			}
		});
	}

	@Override
	public void setModel(UnityCollectionModel model) {
		this.model = model;
		// Throws ClassCastException if the model carries another content type, so this holder can
		// only be bound to disk entries.
		collectionContent = (DiskCollectionContent) this.model.getCollectionContent();
		header.setModel(model);
		fileNameView.setText(collectionContent.getShareName());
		String type = collectionContent.getType();
		// An empty or null type gets the generic shared-disk icon. Type "F" gets an icon FileUtil
		// picks from the share name, and any other value gets the icon FileUtil returns for the
		// name ".dir".
		if(TextUtils.isEmpty(collectionContent.getType())){
			fileIconView.setImageResource(R.drawable.ic_disk_shared);
		}else{
			if("F".equals(type)){
				fileIconView.setImageResource(FileUtil.getFileIconByName(collectionContent.getShareName()));
			}else{
				fileIconView.setImageResource(FileUtil.getFileIconByName(".dir"));
			}
		}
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
