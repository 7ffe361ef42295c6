/*
 * Shows a group's bulletins in a pull-to-refresh list. initData reads the group id, and the inner
 * BulletinListView fetches the bulletins on an io thread, then rebuilds its backing list on the
 * main thread. Pinned bulletins are moved ahead of the others as they arrive, and server order is
 * kept within each part. The adapter draws each row with BulletinItemView; a tap opens the detail
 * by bulletin id, and the send button opens the writing screen for a new bulletin in this group.
 */
package com.quaviro.sled.bulletin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.BulletinService;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The bulletins of a group ("groupId" extra) from the bulletin service, pinned ones first; a tap
 * opens the detail, the send button the writing screen. The list reloads when a bulletin changes.
 */
public class BulletinListFragment extends BulletinListFragmentAbstract {
    /**
     * Null when the intent has no "groupId"; it is used both for the fetch and for the send
     * screen.
     */
    protected String groupId;

    @Override
    protected void initData() {
        groupId = getIntent().getStringExtra("groupId");
    }

    @Override
    protected BulletinListViewAbstract createBulletinListView() {
        return new BulletinListView(getActivity());
    }

    @Override
    protected boolean isShowSendView() {
        return true;
    }

    @Override
    protected void onSendClick() {
        // A null model makes the writing screen create a new bulletin rather than change one.
        ModuleApiManager.getContactApi().startBulletinSendActivity(getActivity(), groupId, null);
    }

    class BulletinListView extends BulletinListViewAbstract {
        /**
         * Backing list of the adapter, touched only on the main thread because loadData observes
         * on AndroidSchedulers.mainThread().
         */
        final List<BulletinModel> bulletins = new ArrayList<BulletinModel>();

        BulletinListView(Context context) {
            super(context);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes bulletins directly, since that list is what the adapter
                    // shows.
                    Intent intent = ModuleApiManager.getContactApi().makeBulletinDetailActivityIntent(getContext(), bulletins.get(position).getBulletinId());
                    getContext().startActivity(intent);
                }
            });
        }

        @Override
        protected BaseAdapter createAdapter() {
            return new BaseAdapter() {
                @Override
                public int getCount() {
                    return bulletins.size();
                }

                @Override
                public Object getItem(int position) {
                    return bulletins.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // Row ids are just positions, so they change whenever the list reloads.
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A recycled row is reused only when it is a BulletinItemView; any other view
                    // is replaced by a new row.
                    BulletinItemView row = convertView instanceof BulletinItemView ? (BulletinItemView) convertView : new BulletinItemView(getContext());
                    row.setModel(bulletins.get(position));
                    return row;
                }
            };
        }

        @Override
        public void loadData() {
            // Both the success and the error callbacks turn the spinner off again.
            setRefreshing(true);
            BulletinService.api().getBulletins(groupId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<com.quaviro.sled.httpclient.DataResult2<List<BulletinModel>>>() {
                        @Override
                        public void accept(com.quaviro.sled.httpclient.DataResult2<List<BulletinModel>> result) {
                            setRefreshing(false);
                            // On a failed response the previously shown bulletins stay untouched.
                            if (!result.isSuccess()) {
                                BaseApplication.Instance.postToast(result.getMessage(), Toast.LENGTH_SHORT);
                                return;
                            }
                            // The list is rebuilt from scratch on each load, so a reload never
                            // duplicates entries.
                            bulletins.clear();
                            if (result.getData() != null) {
                                // Pinned bulletins are inserted at countImportant(), right after
                                // the pinned ones already added, and others are appended. For
                                // server order A, B(pinned), C, D(pinned) the list grows [A],
                                // [B,A], [B,A,C], then [B,D,A,C].
                                for (BulletinModel model : result.getData())
                                    bulletins.add(model.isImportance() ? countImportant() : bulletins.size(), model);
                            }
                            // The adapter is told only after the whole list is rebuilt.
                            getAdapter().notifyDataSetChanged();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            setRefreshing(false);
                            // formatMessage gets the exception and a localized "load failed"
                            // fallback text.
                            BaseApplication.Instance.postToast(CustomException.formatMessage(e, UITools.getLocaleTextResource(com.quaviro.sled.contact.R.string.load_failed_please_click_retry)), Toast.LENGTH_SHORT);
                        }
                    });
        }

        /**
         * Because pinned bulletins are always kept at the front, this count is also the index of
         * the first unpinned one. It rescans the list on each call.
         */
        int countImportant() {
            int n = 0;
            for (BulletinModel model : bulletins)
                if (model.isImportance())
                    n++;
            return n;
        }
    }

    /** A row: the title (pinned ones marked), who wrote it and when. */
    static class BulletinItemView extends BulletinListItemViewAbstract {
        final TextView titleView;
        final TextView infoView;

        BulletinItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            // 12dp, converted to pixels for this screen's density, on all four sides.
            int padding = UnitConverter.dip2px(12);
            setPadding(padding, padding, padding, padding);
            titleView = new TextView(context);
            titleView.setTextColor(0xFF222222);
            titleView.setTextSize(16);
            infoView = new TextView(context);
            infoView.setTextColor(0xFF999999);
            addView(titleView);
            addView(infoView);
        }

        void setModel(BulletinModel model) {
            // Pinned bulletins get a marker prefix before the title.
            titleView.setText(model.isImportance() ? "\u2191 " + model.getTitle() : model.getTitle());
            // The author's name is followed by two spaces and is left out entirely when empty.
            String name = TextUtils.isEmpty(model.getCreatedName()) ? "" : model.getCreatedName() + "  ";
            // A null creation date leaves only the name, or an empty line.
            infoView.setText(name + (model.getCreatedDate() == null ? "" : DateUtil.displayTimeNew(model.getCreatedDate())));
        }
    }
}
