/*
 * Lists the followed public accounts in a single page read from the local database. The adapter
 * serves two kinds of row, account rows and the total line, and binds each on a reused view of its
 * own class. Tapping an account row opens a chat through the message centre module with
 * TALK_WITH_TYPE_ACCOUNT.
 */
package com.quaviro.sled.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.AccountSelectorListItemView;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.TotalCountView;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * The public accounts the user follows, in one page; a tap opens the account's chat. The total
 * line ({@link TotalCountView.Count} items) shows the number of accounts.
 */
public class AccountAttentListView extends PageRefreshListView {

    /** talkWithType of a public account chat. */
    public static final int TALK_WITH_TYPE_ACCOUNT = 5;

    public AccountAttentListView(Context context) {
        super(context);
    }

    public AccountAttentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // A page size of Integer.MAX_VALUE makes one load bring every row, so there is no further
        // page to fetch.
        setPageSize(Integer.MAX_VALUE);
        setAdapter(new BaseAdapter() {
            @Override
            public int getItemViewType(int position) {
                // The total line gets its own view type so it is never handed a recycled account
                // row, and positions past dataList are left to the base adapter.
                if(position < dataList.size() && dataList.get(position) instanceof TotalCountView.Count)
                    return 2;
                return super.getItemViewType(position);
            }

            @Override
            public View getView2(int position, View convertView, ViewGroup parent) {
                // A non-null view from the base adapter is used as it is, and only otherwise are
                // this list's own rows bound.
                View view = super.getView2(position, convertView, parent);
                if(view != null)
                    return view;
                Object item = dataList.get(position);
                if(item instanceof TotalCountView.Count) {
                    TotalCountView countView = convertView instanceof TotalCountView ? (TotalCountView) convertView : new TotalCountView(getContext());
                    countView.setCount(((TotalCountView.Count) item).count);
                    return countView;
                }
                // Every row that is not a total line must be a DAccountModel, or this cast throws.
                final DAccountModel model = (DAccountModel) item;
                AccountSelectorListItemView itemView = convertView instanceof AccountSelectorListItemView
                        ? (AccountSelectorListItemView) convertView : new AccountSelectorListItemView(getContext());
                itemView.setModel(model);
                // The listener is set again on each bind so a recycled view opens the chat of the
                // account it now shows, not the one it showed before.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ModuleApiManager.getMsgCenterApi().goToActivityChat(getContext(), model.getECode(), model.getAccountId(),
                                model.getName(), TALK_WITH_TYPE_ACCOUNT);
                    }
                });
                return itemView;
            }
        });
    }

    /** All followed accounts from the local store, then their total line. */
    @Override
    protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
        List<Object> result = new ArrayList<Object>();
        // Reads every stored account and keeps only those marked as followed; with five stored and
        // three followed, three account rows go to handleAccountCount.
        List<DAccountModel> all = new Select().from(DAccountModel.class).queryList();
        if(all != null) {
            for(DAccountModel m : all)
                if(m.isFollow())
                    result.add(m);
        }
        TotalCountView.handleAccountCount(result, null);
        return result;
    }
}
