/*
 * Holds the header settings for a page: title text and action, drop-down items, left and right
 * button arrays, a background colour and three visibility switches. Each is exposed through a
 * plain getter and setter with no validation.
 */
package bingo.touch.newcore;

import com.quaviro.sled.atcompile.ATCompileUtil;

import org.json.JSONArray;

public class BTHeaderConfig {
	
	protected String title;
	protected String titleAction;
	protected JSONArray titleDropItem; 
	protected JSONArray leftButton;
	protected JSONArray rightButton;
	/**
	 * The default background is "#" plus Integer.toHexString of the shared colour constant.
	 * toHexString adds no leading zeros, and a negative int such as an opaque ARGB colour gives
	 * eight digits.
	 */
	protected String background = "#"+Integer.toHexString(ATCompileUtil.ATColor.COMMON_BG);
	/**
	 * By default the action bar is hidden while the close and back controls are shown.
	 */
	protected boolean showActionBar = false;
	protected boolean showClose = true;
	protected boolean showBack = true;
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitleAction() {
		return titleAction;
	}
	public void setTitleAction(String titleAction) {
		this.titleAction = titleAction;
	}
	public JSONArray getTitleDropItem() {
		return titleDropItem;
	}
	public void setTitleDropItem(JSONArray titleDropItem) {
		this.titleDropItem = titleDropItem;
	}
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	public boolean isShowActionBar() {
		return showActionBar;
	}
	public void setShowActionBar(boolean showActionBar) {
		this.showActionBar = showActionBar;
	}
	public boolean isShowClose() {
		return showClose;
	}
	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}
	public boolean isShowBack() {
		return showBack;
	}
	public void setShowBack(boolean showBack) {
		this.showBack = showBack;
	}
	public JSONArray getLeftButton() {
		return leftButton;
	}
	public void setLeftButton(JSONArray leftButton) {
		this.leftButton = leftButton;
	}
	public JSONArray getRightButton() {
		return rightButton;
	}
	public void setRightButton(JSONArray rightButton) {
		this.rightButton = rightButton;
	}
}
