/*
 * Shows one saved-link entry from a collection list as a RecyclerView row showing the link's brief
 * text, and wires up its taps. initialize, called from the constructor, finds the brief view and
 * builds the header. It installs a click that opens the URL in LinkWebviewActivity, and a long
 * press offering share to chat, share to blog and delete. setModel must bind a
 * HrefCollectionContent model before any tap, because the handlers read the cached
 * collectionContent.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.LinkWebviewActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.UnityCollectionFragment;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.UnityCollectionModel;
import com.quaviro.sled.model.collection.HrefCollectionContent;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UITools;

public class UnityCollectionHrefViewHolder extends RecyclerView.ViewHolder implements 
		UnityCollectionFragment.IUnityCollectionViewHolder{

	protected Context context;
	protected UnityCollectionModel model;
	/**
	 * Assigned in setModel and read by both handlers; null until then.
	 */
	protected HrefCollectionContent collectionContent;
	protected TextView briefView;
	protected UnityCollectionViewHolderHeader header;
	/**
	 * Supplied by the owner; while it is null, the delete entry has no effect.
	 */
	protected Method.Action onDeleteMenuClickListener;
	
	public UnityCollectionHrefViewHolder(Context context){
		this(LayoutInflater.from(context).inflate(R.layout.unity_collection_href_view_holder, null));
	}
	
	public UnityCollectionHrefViewHolder(View itemView) {
		super(itemView);
		this.context = itemView.getContext();
		initialize();
	}
	
	protected void initialize(){
		
		briefView = (TextView) itemView.findViewById(R.id.brief_view);
		header = new UnityCollectionViewHolderHeader(itemView);
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the brief and URL of the currently bound content, then adds the
				// isCollectEnable extra set to false before starting the activity.
				Intent intent = LinkWebviewActivity.createIntent(context, collectionContent.getBrief(), collectionContent.getUrl(), true);
				intent.putExtra("isCollectEnable",false);
				context.startActivity(intent);
			}
		});
		
		setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A fixed three-entry menu; a press is mapped back to its action by comparing the
				// chosen text with the same localized strings, not by index.
				final String items[] = {
						UITools.getLocaleTextResource(R.string.share_to_chat),
						UITools.getLocaleTextResource(R.string.share_to_blog),
						UITools.getLocaleTextResource(R.string.delete)
						};
				CommonPopupWindow menu = new CommonPopupWindow(CMBaseApplication.Instance);
				menu.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
					
					@Override
					public void itemClick(int whichItem) {
						String item = items[whichItem];
						if(item.equals(UITools.getLocaleTextResource(R.string.share_to_chat))){
                            // The brief is passed for both of the first two text arguments,
                            // alongside the URL.
                            ModuleApiManager.getMsgCenterApi().shareLinkToChat(context, collectionContent.getBrief(), collectionContent.getBrief(), collectionContent.getUrl());
                        }else if (item.equals(UITools.getLocaleTextResource(R.string.share_to_blog))){
                            BlogResourceModel blogResourceModel = new BlogResourceModel();
                            blogResourceModel.setResourceUrl(collectionContent.getUrl());
                            // Tagged as a URL resource with the brief as its description and no
                            // size set, then handed to the microblog compose screen in the
                            // blogResourceModel extra.
                            blogResourceModel.setResourceType(BlogResourceModel.MICROBLOG_RESOURCE_TYPE_URL);
                            blogResourceModel.setResourceDescription(collectionContent.getBrief());
                            Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
                            intent.putExtra("blogResourceModel", blogResourceModel);
                            context.startActivity(intent);
						}else if (item.equals(UITools.getLocaleTextResource(R.string.delete))) {
                            if (onDeleteMenuClickListener != null)
                                onDeleteMenuClickListener.invoke();
                        }
						
					}
				});
				// Consumes the long press so the plain click does not follow.
				return true;
			}
		});
	}

	@Override
	public void setModel(UnityCollectionModel model) {
		this.model = model;
		// Throws ClassCastException if the model holds another content type.
		collectionContent = (HrefCollectionContent) this.model.getCollectionContent();
		header.setModel(model);
		briefView.setText(collectionContent.getBrief());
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
		// These interface overrides forward to itemView, and initialize relies on them to install
		// its default listeners.
		itemView.setOnClickListener(listener);
	}

	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		itemView.setOnLongClickListener(listener);
	}
	
}
