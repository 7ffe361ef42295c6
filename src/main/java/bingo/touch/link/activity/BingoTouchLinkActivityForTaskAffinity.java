/*
 * An Activity that tags its task with an affinity id, may give that task a title and icon in the
 * recent-apps list, and registers itself with BingoTouchLinkActivityManager when created. A normal
 * finish removes it from the manager and brings the application to the front; a finish started by
 * forceRelease skips both steps.
 */
package bingo.touch.link.activity;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import bingo.touch.link.BingoTouchLinkActivity;

import com.quaviro.sled.CMBaseApplication;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import java.io.File;
import java.util.UUID;

/**
 * 按taskAffinityId区分的BingoTouchLinkActivity，具体使用哪个Activity类由BingoTouchLinkActivityManager分配
 */
public class BingoTouchLinkActivityForTaskAffinity extends BingoTouchLinkActivity {
	
	protected String taskAffinityId;
	protected boolean isForceRelease = false;
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		taskAffinityId = intent.getStringExtra("taskAffinityId");
		// With a random UUID, a launch without an id never matches another activity's id.
		if(TextUtils.isEmpty(taskAffinityId)) {
			taskAffinityId = UUID.randomUUID().toString();
		}
		
		String appTitle = intent.getStringExtra("appTitle");
		String appIconUri = intent.getStringExtra("appIconUri");
		Bitmap bitmap = null;
		if(!TextUtils.isEmpty(appIconUri)) {
			// The icon is used only when its file already exists; otherwise the task gets the
			// title alone.
			File iconFile = BGImageLoader.getInstance().getFile(appIconUri);
			if(iconFile.exists())
				bitmap = BGImageLoader.getInstance().loadImageSync(appIconUri);
		}
		//只对安卓5.0及以上有效
		if(!TextUtils.isEmpty(appTitle)) {
			ActivityManager.TaskDescription taskDescription;
			if(bitmap == null) {
				taskDescription = new ActivityManager.TaskDescription(appTitle);
			}else {
				taskDescription = new ActivityManager.TaskDescription(appTitle, bitmap);
			}
			setTaskDescription(taskDescription);
		}
		
		BingoTouchLinkActivityManager.getInstance().onActivityCreate(this);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Guards against re-entry: releaseActivity calls forceRelease while iterating its list,
		// and without this check finish would call releaseActivity again and change that list
		// mid-iteration.
		if(!isForceRelease) {
			BingoTouchLinkActivityManager.getInstance().releaseActivity(this);
			CMBaseApplication.Instance.broughtToFront();
		}
	}
	
	public void forceRelease() {
		isForceRelease = true;
		finish();
	}
	
	public String getTaskAffinityId() {
		return taskAffinityId;
	}
}
