/*
 * Shows the shared address book held by LoginEnvironment as a filterable list, inside a
 * LinearLayout built in code. init() builds the bar, the filter field and the list, and loads from
 * the service when the shared list is empty. getDate() and addOrUpdateContact() change that shared
 * list under its lock and then call notifyDataSetChanged(), which rebuilds the shown list that the
 * adapter reads. With a selected-result listener set, taps tick rows into selected and the right
 * button returns a copy of them; otherwise a tap opens a mail app for the contact.
 */
package com.quaviro.sled.email.wedget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.utils.Utils;
import com.quaviro.sled.httpclient.CMOkHttpClientFactory;
import com.quaviro.sled.AppGlobal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The mail address book: a title bar (back, title, optional right button), a filter field and the
 * contacts. With a selected-result listener the rows can be ticked and the right button returns
 * the ticked contacts; otherwise a tap writes a mail to the contact. Contacts come from the
 * address-book service (Utils.baseUrl + "/mail/maillist").
 */
public class EmailContactCtrl extends LinearLayout {

    /**
     * Receives a copy of the ticked contacts when the right button is tapped.
     */
    public interface IGetSelectedResult {
        void getSelectedResult(ArrayList<Contact> contactList);
    }

    /**
     * This field also sets the mode: when it is non-null, rows show check boxes and taps tick
     * them. It is read on each tap and for each row drawn, so it may be set before or after
     * init().
     */
    protected IGetSelectedResult selectedResultListenner;
    /**
     * Kept so the text can be set before init() creates rightButton.
     */
    protected String rightButtonText;
    protected TextView rightButton;
    protected EditText filterView;
    protected ListView listView;
    protected ContactAdapter adapter;
    /**
     * Ticked contacts, matched through contains and remove, and so by Contact's equals; they stay
     * ticked while the filter hides them.
     */
    protected final List<Contact> selected = new ArrayList<Contact>();
    /**
     * The filtered contacts; list positions and adapter rows index this list directly.
     */
    protected final List<Contact> shown = new ArrayList<Contact>();

    public EmailContactCtrl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
    }

    public void setSelectedResultListenner(IGetSelectedResult listener) {
        this.selectedResultListenner = listener;
    }

    public void setRightButtonText(String text) {
        this.rightButtonText = text;
        // rightButton is null until init() runs, and init() then reads rightButtonText.
        if (rightButton != null) rightButton.setText(text);
    }

    protected int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Builds the views and shows the contacts known so far (loading them when there are none).
     */
    public void init() {
        // Clearing the views lets init() run again without duplicating the bar and the list.
        removeAllViews();
        Context context = getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF3A7BD5);
        TextView back = barText(context, "返回");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity can go back; in any other context the tap does nothing.
                if (getContext() instanceof Activity) ((Activity) getContext()).onBackPressed();
            }
        });
        bar.addView(back, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        TextView title = barText(context, "邮件通讯录");
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LayoutParams(0, dp(48), 1));
        rightButton = barText(context, rightButtonText == null ? "" : rightButtonText);
        // Without text, the button is invisible but still takes its place in the bar.
        rightButton.setVisibility(TextUtils.isEmpty(rightButtonText) ? INVISIBLE : VISIBLE);
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedResultListenner != null)
                    selectedResultListenner.getSelectedResult(new ArrayList<Contact>(selected));
            }
        });
        bar.addView(rightButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        filterView = new EditText(context);
        filterView.setHint("搜索");
        filterView.setSingleLine(true);
        filterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-filters on every edit of the field.
                notifyDataSetChanged();
            }
        });
        addView(filterView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so position indexes shown directly.
                Contact contact = shown.get(position);
                if (selectedResultListenner != null) {
                    // A second tap on the same contact unticks it.
                    if (selected.contains(contact)) selected.remove(contact);
                    else selected.add(contact);
                    adapter.notifyDataSetChanged();
                } else if (!TextUtils.isEmpty(contact.getEmail())) {
                    // ACTION_SENDTO with a mailto: address is answered only by mail apps.
                    // startActivity throws when none is installed, and that is caught and printed.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + contact.getEmail()));
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Height 0 with weight 1 lets the list fill the space under the bar and the filter.
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Shows the contacts already held in LoginEnvironment at once; the service is asked only
        // when that list is empty, so any later reload needs a direct getDate() call.
        notifyDataSetChanged();
        if (LoginEnvironment.getInstance().getContactList().isEmpty()) {
            getDate();
        }
    }

    protected TextView barText(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(dp(12), 0, dp(12), 0);
        return tv;
    }

    /**
     * Re-filters and redraws the contacts.
     */
    public void notifyDataSetChanged() {
        shown.clear();
        String filter = filterView == null ? "" : filterView.getText().toString().trim().toLowerCase();
        // Walks a copy of the shared list, which getDate and addOrUpdateContact change under its
        // lock.
        for (Contact c : new ArrayList<Contact>(LoginEnvironment.getInstance().getContactList())) {
            if (TextUtils.isEmpty(filter)
                    || (c.getName() != null && c.getName().toLowerCase().contains(filter))
                    || (c.getEmail() != null && c.getEmail().toLowerCase().contains(filter))) {
                shown.add(c);
            }
        }
        // adapter is null before init().
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    protected void runOnUi(Runnable runnable) {
        // View.post queues the runnable on the main thread; the OkHttp callbacks run on other
        // threads and so hand their view work to it.
        post(runnable);
    }

    /**
     * Loads the address book from the service and shows it; entries added here meanwhile (their
     * save may still be on its way) are kept.
     */
    public void getDate() {
        // An empty keyword asks for the full list, sent as a form-encoded body.
        RequestBody formBody = new FormBody.Builder().add("keyword", "").build();
        Request request = new Request.Builder().url(Utils.baseUrl + "/mail/maillist").post(formBody).build();
        CMOkHttpClientFactory.getGlobalOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only printed, and the list is not redrawn.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // The data field is read as a string and then parsed again as a JSON object.
                    JSONObject data = new JSONObject(object.getString("data"));
                    JSONArray jsonArray = data.getJSONArray("mailList");
                    List<Contact> contacts = LoginEnvironment.getInstance().getContactList();
                    // Adds under the shared list's lock, so addOrUpdateContact cannot change the
                    // list in the middle of this loop.
                    synchronized (contacts) {
                        for (int n = 0; n < jsonArray.length(); n++) {
                            JSONObject obj = jsonArray.getJSONObject(n);
                            Contact contact = new Contact();
                            contact.setContactId(obj.optString("mailId", ""));
                            contact.setName(obj.optString("mailName", ""));
                            contact.setEmail(obj.optString("emailAccount", ""));
                            String status = obj.optString("status", "0");
                            // A missing, empty or "null" status becomes 0. Any other value must be
                            // a number; otherwise parseInt throws, the loop stops, and the entries
                            // added before it stay.
                            contact.setStatus(TextUtils.isEmpty(status) || "null".equalsIgnoreCase(status) ? 0 : Integer.parseInt(status));
                            String updatetime = obj.optString("updateTime", "");
                            // An entry without updateTime is stamped with the current time in
                            // AppGlobal.sdf1's format.
                            contact.setUpdatetime(TextUtils.isEmpty(updatetime) ? AppGlobal.sdf1.format(new Date()) : updatetime);
                            // Only entries that isInContact does not report as present are added,
                            // so contacts added here in the meantime are kept rather than
                            // replaced.
                            if (!LoginEnvironment.getInstance().isInContact(contact, true))
                                contacts.add(contact);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Redraws even after a parse error, showing whatever was added before it.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Adds the contact to the address book, or updates the entry with the same address, and sends
     * it to the service. Returns false for a contact without an address.
     */
    public boolean addOrUpdateContact(Contact contact) {
        // A null contact, or one without an address, changes nothing and returns false.
        if (contact == null || TextUtils.isEmpty(contact.getEmail())) return false;
        List<Contact> contacts = LoginEnvironment.getInstance().getContactList();
        synchronized (contacts) {
            Contact existing = null;
            for (Contact c : contacts) {
                if (c.getEmail() != null && c.getEmail().equalsIgnoreCase(contact.getEmail())) {
                    existing = c;
                    break;
                }
            }
            // The time is stamped before the branch, so a new entry is stored with it and an
            // existing one copies it.
            contact.setUpdatetime(AppGlobal.sdf1.format(new Date()));
            if (existing == null) {
                contacts.add(contact);
            } else if (existing != contact) {
                existing.setName(contact.getName());
                existing.setUpdatetime(contact.getUpdatetime());
                contact = existing;
            }
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("mailName", contact.getName() == null ? "" : contact.getName())
                .add("emailAccount", contact.getEmail());
        // mailId is sent only for a contact that has an id, so a new contact is sent without one.
        if (!TextUtils.isEmpty(contact.getContactId())) {
            builder.add("mailId", contact.getContactId());
        }
        Request request = new Request.Builder().url(Utils.baseUrl + "/mail/savemail").post(builder.build()).build();
        CMOkHttpClientFactory.getGlobalOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is closed unread. The method has already returned true before the
                // service answers, and a failed save is only printed.
                response.close();
            }
        });
        // Redraws on the calling thread, so this method must be called on the UI thread.
        notifyDataSetChanged();
        return true;
    }

    protected class ContactAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions in shown serve as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // Every row is built below with the check box at child 0 and the texts at child 1, so
            // a reused row has the same layout and the casts further down rely on it.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(8), dp(12), dp(8));
                CheckBox checkBox = new CheckBox(parent.getContext());
                // The check box is neither clickable nor focusable, so the tap reaches the row and
                // the list's item click toggles the tick.
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                row.addView(checkBox);
                LinearLayout texts = new LinearLayout(parent.getContext());
                texts.setOrientation(VERTICAL);
                TextView name = new TextView(parent.getContext());
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                name.setTextColor(0xFF333333);
                TextView email = new TextView(parent.getContext());
                email.setTextColor(0xFF999999);
                texts.addView(name);
                texts.addView(email);
                row.addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            Contact contact = shown.get(position);
            CheckBox checkBox = (CheckBox) row.getChildAt(0);
            // Check boxes show only in selection mode.
            checkBox.setVisibility(selectedResultListenner != null ? VISIBLE : GONE);
            checkBox.setChecked(selected.contains(contact));
            // The first line falls back to the address when the name is empty; the second line
            // always shows the address.
            LinearLayout texts = (LinearLayout) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(TextUtils.isEmpty(contact.getName()) ? contact.getEmail() : contact.getName());
            ((TextView) texts.getChildAt(1)).setText(contact.getEmail());
            return row;
        }
    }
}
