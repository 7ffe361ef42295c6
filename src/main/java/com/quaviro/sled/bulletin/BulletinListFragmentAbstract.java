/*
 * Base fragment for a bulletin list. Subclasses prepare data, create the list view, and decide
 * whether the send button shows and what it does. initViews adds the subclass's list view to the
 * list layout at full size and starts its first load. A receiver registered once the view exists
 * reloads the list whenever the data-changed action arrives, and each resume only redraws the
 * adapter's current rows.
 */
package com.quaviro.sled.bulletin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.CMBaseFragment;

/**
 * 公告列表
 */
public abstract class BulletinListFragmentAbstract extends CMBaseFragment {
	protected View backView;
	protected View sendView;
	protected ViewGroup listLayout;
	
	protected BulletinListViewAbstract refreshListView;
	
	protected abstract void initData();
	protected abstract BulletinListViewAbstract createBulletinListView();
	protected abstract boolean isShowSendView();
	protected abstract void onSendClick();
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initData runs before inflation, so subclass state is ready before createBulletinListView
		// is called in initViews.
		initData();
		return inflater.inflate(R.layout.bulletin_list_activity, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		IntentFilter intentFilter = new IntentFilter("bingo.action.bullection.data_changed");
		registerReceiver(dataChangedReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		sendView = findViewById(R.id.send_view);
		listLayout = (ViewGroup) findViewById(R.id.list_layout);
		
		refreshListView = createBulletinListView();
		refreshListView.setBackgroundColor(getResources().getColor(R.color.background_two));
		listLayout.addView(refreshListView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshListView.loadData();
		if(isShowSendView()) {
			sendView.setVisibility(View.VISIBLE);
		}else {
			// INVISIBLE rather than GONE keeps the button's space in the header.
			sendView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		sendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendClick();
			}
		});
	}
	
	protected BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only while rootView is set, so a broadcast arriving without a view does
			// nothing.
			if(rootView != null) refreshListView.loadData();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume redraws existing rows without refetching; fresh data comes only from the
		// data-changed receiver.
		refreshListView.getAdapter().notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
