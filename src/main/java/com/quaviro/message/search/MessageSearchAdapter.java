/*
 * Supplies the chat-history section of a search result list. getMessageSearchData scans a grouped
 * database query for the search text and stops after top + 1 usable rows, producing either the
 * single matching message or a per-conversation summary. handleData then cuts the list to top
 * items, puts the section title first and appends the moreData marker when rows were cut.
 * getObservable runs this on the io scheduler, and getItemViewType, onCreateViewHolder and
 * onBindViewHolder map the marker, the summaries and the messages to their rows.
 */
package com.quaviro.message.search;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.ISearchAdapter;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.util.UITools;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageSearchAdapter implements ISearchAdapter {
    protected String searchValue;
    /**
     * Number of results shown before the "more" row. It is static, so every instance shares it.
     */
    protected static int top = 3;
    /**
     * Marker for the "more" row, recognised by identity in getItemViewType and onBindViewHolder,
     * so each adapter instance matches only its own marker.
     */
    protected Object moreData = new Object();
    protected Disposable mSubscription;

    @Override
    public String getTitle() {
        return UITools.getLocaleTextResource(R.string.chat_history);
    }

    @Override
    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }

    @Override
    public List<Object> getData() {
        // Passes no activity, so the database scan cannot stop early when a screen finishes.
        return getData(null);
    }

    public List<Object> getData(Activity activity) {
        List<Object> dataList = getMessageSearchData(activity, searchValue);
        return handleData(dataList);
    }

    /**
     * With top 3, four results become [title, r1, r2, r3, moreData], two become [title, r1, r2],
     * and none stay an empty list without a title.
     */
    private List<Object> handleData(List<Object> dataList) {
        List<Object> resultData = new ArrayList<Object>();
        boolean hasMore = false;
        if (dataList.size() > top) {
            dataList = dataList.subList(0, top);
            hasMore = true;
        }

        if (dataList != null && !dataList.isEmpty()) {
            resultData.add(getTitle());
        }
        resultData.addAll(dataList);

        if (hasMore) {
            resultData.add(moreData);
        }

        return resultData;
    }

    @Override
    public Observable<Object> getObservable(final Activity activity, final Handler handler) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                List<Object> dataInDb = getData(activity);
                emitter.onNext(dataInDb);
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public List<Object> getDataAtLast() {
        return null;
    }

    @Override
    public int getItemViewType(Object obj) {
        // Type 0 is the "more" row, 1 a conversation summary and 2 anything else. These values
        // must match the branches in onCreateViewHolder.
        if (obj == moreData) {
            return 0;
        } else if (obj instanceof MessageSearchChatConversationModel) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            View moreLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.unity_search_category_more, null);
            TextView view = (TextView) moreLayout.findViewById(R.id.text_view);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated "more" layout.
            viewHolder = new RecyclerView.ViewHolder(moreLayout) {
            };
        } else if (viewType == 1) {
            MessageSearchChatConversationViewHolder messageSearchChatConversationViewHolder = new MessageSearchChatConversationViewHolder(
                    parent.getContext());
            viewHolder = messageSearchChatConversationViewHolder;
        } else {
            MessageUnitySearchViewHolder messageSearchViewHolder = new MessageUnitySearchViewHolder(parent.getContext());
            // The date is hidden for message rows in this section.
            messageSearchViewHolder.showDateView(false);
            viewHolder = messageSearchViewHolder;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, Object obj) {
        if (obj == moreData) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full conversation-level result list, carrying the current search
                    // text under "searchValue".
                    Intent intent = NormalFragmentActivity.makeIntent(
                            holder.itemView.getContext(), MessageSearchChatConversationFragment.class);
                    intent.putExtra("searchValue", searchValue);
                    holder.itemView.getContext().startActivity(intent);
                }
            });

        } else if (holder instanceof MessageSearchChatConversationViewHolder) {
            MessageSearchChatConversationViewHolder viewHolder = (MessageSearchChatConversationViewHolder) holder;
            MessageSearchChatConversationModel msgModel = (MessageSearchChatConversationModel) obj;
            viewHolder.setModel(searchValue, msgModel);
        } else if (holder instanceof MessageUnitySearchViewHolder) {
            MessageUnitySearchViewHolder viewHolder = (MessageUnitySearchViewHolder) holder;
            DMessageModel msgModel = (DMessageModel) obj;
            viewHolder.setModel(searchValue, msgModel);
        }
    }


    /**
     * Static, so it runs without an adapter instance. The activity may be null, and the cursor is
     * closed in the finally block whatever happens in the loop.
     */
    public static List<Object> getMessageSearchData(Activity activity, String searchValue) {
        List<Object> dataList = new ArrayList<Object>();
        Where<DMessageModel> query = DMessageModel.getSearchQuery(searchValue);
        Cursor cursor = query.query();
        try {

        // One more than top, so that handleData can tell that more results exist.
        int MAX_COUNT = top + 1;

        // Stops after top + 1 rows (the one past top makes handleData add the "more" row), or as
        // soon as the activity is finishing. Each cursor row is one conversation with its number
        // of matching messages.
        while (cursor.moveToNext() && dataList.size() < MAX_COUNT && (activity == null || !activity.isFinishing())) {
            String talkWithId = cursor.getString(cursor.getColumnIndex("talk_with_id"));
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            Date sendTime = new Date(cursor.getLong(cursor.getColumnIndex("send_time")));
            // Rows with no matching message are skipped and do not count toward MAX_COUNT. For
            // example, row counts 1, 0, 5, 2, 3 give a message, a skip, then summaries for 5, 2
            // and 3, which makes four entries, and the loop then stops.
            if (count == 0) {
                continue;
            } else if (count == 1) {
                // A single match is shown as the message itself, found by its conversation and the
                // send time read from the row. If no visible message matches, the row is dropped.
                DMessageModel msg = DMessageModel.getVisibleQueryOrderBy(talkWithId)
                        .and(DMessageModel_Table.send_time.eq(sendTime))
                        .limit(1)
                        .querySingle();
                if (msg != null) {
                    dataList.add(msg);
                }
            } else {
                // For several matches, only the first visible message under that query's ordering
                // is read, to get the conversation type and name. The summary carries the match
                // count from the row.
                DMessageModel msg = DMessageModel.getVisibleQueryOrderBy(talkWithId)
                        .limit(1).querySingle();
                if (msg == null) {
                    continue;
                }
                MessageSearchChatConversationModel groupbyModel = new MessageSearchChatConversationModel();
                groupbyModel.setTalkWithType(msg.getTalkWithType());
                groupbyModel.setTalkWithId(talkWithId);
                groupbyModel.setTalkWithName(msg.getTalkWithName());
                groupbyModel.setCount(count);
                dataList.add(groupbyModel);
            }
        }

        } finally {
            cursor.close();
        }
        return dataList;
    }
}
