/*
 * Lets a developer type or scan a web address, record it in the history table of bt_dev.db and
 * launch it as a debug task, with past addresses listed newest first. onCreate opens and holds the
 * database, and onDestroy releases it. initViews sets up the list adapter and loads the history,
 * and each later change to the history reloads it. The list is paged: a loader view sits as the
 * last item, and drawing it calls loadMore, which reads rows on a background thread and adds them
 * on the UI thread. mode records whether the address field is being edited, and only startEdit and
 * cancelEdit change it.
 */
package bingo.touch.link.dev;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bingo.touch.link.BTExecuteTask;
import bingo.touch.link.TaskObject;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.db.BaseSQLiteOpenHelper;
import com.quaviro.sled.db.SqlitePager;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.MaskView;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;
import com.google.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BTDevelopActivity extends CMBaseActivity {
    protected static final int NORMAL_MODE = 0;
    protected static final int EDIT_MODE = 1;
    protected View backView;
    protected EditText addressView;
    protected SlideView optionView;
    protected View scanView;
    protected View startView;
    protected ListView listView;
    protected View emptyView;

    protected RelativeLayout maskLayout;
    protected MaskView maskView;

    /**
     * NORMAL_MODE or EDIT_MODE; startEdit and cancelEdit check it first, so repeated or nested
     * calls to them do nothing.
     */
    protected int mode = NORMAL_MODE;
    protected LoaderView loaderView;
    /**
     * loadHistory replaces this with a new pager, and a pending loadMore compares against it so
     * that results from an older pager are dropped.
     */
    protected SqlitePager sqlitePager;
    /**
     * Holds address strings, followed by the shared loader view as the last element for as long as
     * more rows may follow.
     */
    protected List<Object> dataList;
    protected BaseAdapter adapter;

    protected SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = BTDevSQLiteOpenHelper.getInstance().getWritableDatabase();
        // Holds a reference of this screen's own, so close() in onDestroy only releases it.
        db.acquireReference();
        setContentView(R.layout.btdevelop_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(db != null) {
            db.close();
        }
    }

    @Override
    public void onBackPressed() {
        if (mode == EDIT_MODE) {
            cancelEdit();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = this.findViewById(R.id.back_view);
        addressView = this.findViewById(R.id.address_view);
        optionView = this.findViewById(R.id.option_view);
        scanView = this.findViewById(R.id.scan_view);
        startView = this.findViewById(R.id.start_view);
        listView = this.findViewById(R.id.list_view);
        emptyView = this.findViewById(R.id.empty_view);
        maskLayout = this.findViewById(R.id.mask_layout);
        maskView = new MaskView(BTDevelopActivity.this, maskLayout);

        optionView.setCanDrag(false);
        ViewUtil.initListViewStyle(listView);

        maskView.setCanCancel(true);

        // Uses two view types: type 0 is the single loader view, type 1 a recycled history row.
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                Object item = dataList.get(position);
                // Compares by identity, because the loader view is the only non-String element the
                // list can hold.
                if(item == getLoaderView()) {
                    return 0;
                }
                return 1;
            }

            @Override
            public int getCount() {
                // Guards against a call before loadHistory has created the list.
                if(dataList == null) return 0;
                return dataList.size();
            }

            @Override
            public Object getItem(int position) {
                return dataList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                case 0:
                    // Showing the footer asks for the next page; loadMore returns at once unless
                    // the loader status is NORMAL, so a redraw during loading or after the last
                    // page starts no new load.
                    loadMore();
                    return getLoaderView();
                case 1:{
                    final String address = (String) dataList.get(position);
                    if(convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.btdevelop_history_list_item, null);
                    }
                    TextView li_addressView = (TextView) convertView.findViewById(R.id.address_view);
                    View delView = convertView.findViewById(R.id.del_view);
                    li_addressView.setText(address);
                    // Both listeners are set again on each bind, so a recycled row acts on the
                    // address it now shows.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addressView.setText(address);
                            go();
                        }
                    });
                    delView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After the row is deleted, the history is read again from the first
                            // page rather than patched in place.
                            db.delete("history", "address=?", new String[]{address});
                            loadHistory();
                        }
                    });
                    return convertView;
                }
                default:
                    return null;
                }
            }
        });
        loadHistory();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEdit();
            }
        });
        // Gaining focus enters edit mode and losing it leaves edit mode, so tapping elsewhere also
        // ends editing.
        addressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    startEdit();
                } else {
                    cancelEdit();
                }
            }
        });
        maskView.setOnMaskListener(new MaskView.SimpleMaskListener(){
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
                // Hiding the mask by any route ends editing; when cancelEdit hid it, mode is
                // already NORMAL and this call returns.
                cancelEdit();
            }
        });
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go();
            }
        });
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                // The same pixel size is used for height and width, so the scan area is a 200dp
                // square.
                int size = UnitConverter.dip2px(getActivity(), 200);
    			intent.putExtra("SCAN_HEIGHT", size);
    			intent.putExtra("SCAN_WIDTH", size);
                startActivityForResult(intent, new BaseActivity.ActivityResultAction() {
                    @Override
    				public void run(Integer requestCode, Integer resultCode, Intent data) {
                        // -1 is Activity.RESULT_OK; a cancelled scan leaves the field unchanged.
                        if (resultCode == -1) {
                            Bundle bundle = data.getExtras();
                            String scanResult = bundle.getString("result");
                            if (TextUtils.isEmpty(scanResult)) {
                                Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.scan_nothing), Toast.LENGTH_LONG).show();
                            } else {
                                addressView.setText(scanResult);
                                // Enters edit mode rather than launching, so the scanned address
                                // can be checked before starting.
                                startEdit();
                            }
                        }
    				}
    			});
            }
        });
    }

    protected void go() {
        String address = addressView.getText().toString();
        if(!Patterns.WEB_URL.matcher(address).matches()) {
            Toast.makeText(getActivity(), UITools.getLocaleTextResource(R.string.invalid_url), Toast.LENGTH_LONG).show();
            return;
        }
        // address is the primary key, so a known address only gets its timestamp updated and a new
        // one is inserted with both columns.
        boolean isExists = BaseSQLiteOpenHelper.count(db, "history", "address=?", new String[]{address}) > 0;
        ContentValues cv = new ContentValues();
        cv.put("lastUsedDate", System.currentTimeMillis());
        if(isExists) {
            db.update("history", cv, "address=?", new String[]{address});
        } else {
            cv.put("address", address);
            db.insert("history", null, cv);
        }
        // The task always runs under the fixed app id in debug mode, with the address as its start
        // page and the cookies of the shared HTTP client.
        TaskObject taskObject = new TaskObject();
        taskObject.setAppId("bingotouch");
        taskObject.setStartPage(address);
        taskObject.setOauthCookieObject(HttpRequest.getCookieStore());
        taskObject.setDebug(true);
        new BTExecuteTask(getActivity(), taskObject, true).execute();
        // Reloading moves the address just used to the top, because the list is ordered by
        // lastUsedDate descending.
        loadHistory();
    }

    protected void startEdit() {
        if(mode == EDIT_MODE) return;
        // mode is set before focus is requested, so the focus listener that calls startEdit again
        // returns at once.
        mode = EDIT_MODE;
        optionView.setCurrentItem(1);
        maskView.show();
        addressView.requestFocus();
        InputMethodManager.showSoftInput(addressView);
        // Puts the cursor after the last character, so editing continues at the end of the
        // existing text.
        CharSequence text = addressView.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }
    }

    protected void cancelEdit() {
        if(mode != EDIT_MODE) return;
        // mode is reset first because maskView.hide and clearFocus both call cancelEdit again
        // through their listeners, and the early return stops that loop.
        mode = NORMAL_MODE;
        optionView.setCurrentItem(0);
        maskView.hide();
        addressView.clearFocus();
        InputMethodManager.hideSoftInputFromWindow();
    }

    /**
     * Creates the footer on first use; the adapter compares items by identity, so the same
     * instance must be returned each time.
     */
    protected LoaderView getLoaderView() {
        if(loaderView == null) {
            loaderView = new LoaderView(this);
        }
        return loaderView;
    }

    /**
     * Starts again from the first page: a new pager, and a list that holds only the loader in
     * NORMAL status, so drawing the list calls loadMore.
     */
    protected void loadHistory() {
        emptyView.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        getLoaderView().setStatus(LoaderView.Status.NORMAL);
        dataList = new ArrayList<Object>();
        sqlitePager = new SqlitePager(db, "select * from history order by lastUsedDate desc");
        dataList.add(getLoaderView());
        adapter.notifyDataSetChanged();
    }

    protected void loadMore() {
        // Reads the field directly; it is set by then, since only getView calls this, after
        // getLoaderView has created it.
        if(loaderView.getStatus() != LoaderView.Status.NORMAL) return;
        getLoaderView().setStatus(LoaderView.Status.LOADING);

        // Keeps the pager this load began with, so the result can be ignored if loadHistory
        // replaced it in the meantime.
        final SqlitePager originalPager = sqlitePager;
        new Thread() {
            public void run() {
                // The database read runs off the UI thread, and only the address column is kept
                // from each row.
                final List<HashMap<String, Object>> dbData = originalPager.load();

                final List<String> data = new ArrayList<String>();
                for (HashMap<String, Object> map: dbData) {
                    String address = (String) map.get("address");
                    data.add(address);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reload happened while this page was loading, so this page belongs to
                        // an old list and is discarded.
                        if(originalPager != sqlitePager) return;
                        LoaderView.Status newStatus = LoaderView.Status.NORMAL;
                        // Only the loader is present and the page is empty, so there is no history
                        // at all and the empty view replaces the list.
                        if(dataList.size() == 1 && data.size() == 0) {
                            newStatus = LoaderView.Status.EMPTY;
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                        } else if(data.size() < sqlitePager.getPageSize()) {
                            newStatus = LoaderView.Status.COMPLETE;
                        }
                        getLoaderView().setStatus(newStatus);
                        // A short first page leaves nothing more to load, so the footer is removed
                        // instead of being shown under the rows.
                        if(dataList.size() == 1 && getLoaderView().getStatus() == LoaderView.Status.COMPLETE) {
                            dataList.remove(getLoaderView());
                        }
                        // New rows go in just before the loader so that it stays the last item.
                        if(dataList.contains(getLoaderView())) {
                            dataList.addAll(dataList.size() - 1, data);
                        }else {
                            dataList.addAll(data);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            };
        }.start();
    }
}
