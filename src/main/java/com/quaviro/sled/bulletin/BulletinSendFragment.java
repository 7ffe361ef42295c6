/*
 * Builds its form in code, reads the intent extras in initViews, wires the controls in
 * initListeners, and posts in send. Without accountId, send creates or updates a group bulletin
 * with just title, content and groupId. With accountId, it merges the chosen range's parameters
 * into the body, uploads any recorded voice and picked picture to file storage, and lists them as
 * resources. The recorder callback, the pickers and send share the voice path, picture path and
 * range fields. Network and upload work runs on an io thread; the result returns on the main
 * thread.
 */
package com.quaviro.sled.bulletin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.quaviro.message.view.ChatVoiceRecorderView;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.R;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.AnnouncementSelectVisibleRangeFragment;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.BulletinService;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.util.UnitConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Writes a bulletin (the screen of IContactApi.startBulletinSendActivity and the bulletin intents): a group's
 * bulletin ("groupId"; a "model" extra fills it in, and with its bulletinId the bulletin is changed), or a service
 * account's bulletin ("accountId") to the audience chosen on AnnouncementSelectVisibleRangeFragment (starting from
 * "defaultReceiveScope"), with a recorded voice clip when "voice" is set, or a picture from the album when "pic" is set. Sending tells the bulletin lists and closes.
 */
public class BulletinSendFragment extends CMBaseFragment {
    /**
     * Required by send; its text is trimmed.
     */
    protected EditText titleView;
    /**
     * Optional in send; an empty content is still posted.
     */
    protected EditText contentView;
    /**
     * Visible only for account bulletins; a tap opens the range picker.
     */
    protected TextView audienceView;
    /**
     * Hidden until a recording finishes; its text is then sent as the voice resource's
     * description.
     */
    protected TextView voiceView;
    /**
     * Its visibility also marks a picture as required in send; after picking, it shows the file
     * name.
     */
    protected TextView picView;
    /**
     * Its visibility also marks a recording as required in send.
     */
    protected ChatVoiceRecorderView recorderView;
    /**
     * Disabled while a send is in flight.
     */
    protected Button sendView;

    /**
     * Sent as the group of a group bulletin and ignored for account bulletins.
     */
    protected String groupId;
    /**
     * Non-null switches the whole screen to account-bulletin mode.
     */
    protected String accountId;
    /**
     * Filled from the "model" extra; with a non-empty bulletinId, a group send becomes an update.
     */
    protected BulletinModel model;
    /**
     * Created only when accountId is set, and read only on the account path of send.
     */
    protected AnnouncementSelectVisibleRangeFragment.SelectVisibleRangeManagers range;
    /**
     * Null until the recorder reports a path; a newer recording replaces it.
     */
    protected String voicePath;
    /**
     * Null until a picture is picked; only the first picked file is kept.
     */
    protected String picPath;

    /**
     * All views are made in code, and the array below fixes their top-to-bottom order.
     */
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        int padding = UnitConverter.dip2px(12);
        layout.setPadding(padding, padding, padding, padding);
        titleView = new EditText(context);
        titleView.setHint(R.string.bulletin_title_hint);
        contentView = new EditText(context);
        contentView.setHint(R.string.bulletin_content_hint);
        contentView.setMinLines(4);
        audienceView = new TextView(context);
        audienceView.setPadding(0, padding, 0, padding);
        audienceView.setTextColor(0xFF3A7BD5);
        voiceView = new TextView(context);
        voiceView.setTextColor(0xFF222222);
        recorderView = new ChatVoiceRecorderView(context);
        picView = new TextView(context);
        picView.setPadding(0, padding, 0, padding);
        picView.setTextColor(0xFF3A7BD5);
        picView.setText(R.string.bulletin_pic);
        sendView = new Button(context);
        sendView.setText(R.string.bulletin_send);
        // Every child takes the full width and wraps its height.
        for (View view : new View[]{titleView, contentView, audienceView, voiceView, recorderView, picView, sendView})
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void initViews() {
        super.initViews();
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        accountId = intent.getStringExtra("accountId");
        model = (BulletinModel) intent.getSerializableExtra("model");
        if (model != null) {
            titleView.setText(model.getTitle());
            contentView.setText(model.getContent());
        }
        // The recorder shows only when "voice" is true; the duration label stays hidden until a
        // recording finishes.
        recorderView.setVisibility(intent.getBooleanExtra("voice", false) ? View.VISIBLE : View.GONE);
        voiceView.setVisibility(View.GONE);
        picView.setVisibility(intent.getBooleanExtra("pic", false) ? View.VISIBLE : View.GONE);
        // The audience row appears only for account bulletins.
        audienceView.setVisibility(accountId == null ? View.GONE : View.VISIBLE);
        if (accountId != null) {
            range = new AnnouncementSelectVisibleRangeFragment.SelectVisibleRangeManagers();
            int scope = intent.getIntExtra("defaultReceiveScope", -1);
            // A missing or negative "defaultReceiveScope" falls back to FANS_TYPE: no extra reads
            // -1 and gives FANS_TYPE, while 0 stays 0.
            range.setType(scope >= 0 ? scope : AnnouncementSelectVisibleRangeFragment.FANS_TYPE);
            // The label combines the audience text with the range's display name.
            audienceView.setText(getString3(R.string.bulletin_audience, range.getDisplayName()));
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        audienceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAudience();
            }
        });
        recorderView.setOnRecordListener(new ChatVoiceRecorderView.RecordListener() {
            @Override
            public void recordeFinish(boolean isSuccess, String path, int duration) {
                // Only a non-null path is kept; the isSuccess flag is not consulted.
                if (path == null)
                    return;
                voicePath = path;
                // The duration is formatted into the label that later becomes the voice resource's
                // description.
                voiceView.setText(getString3(R.string.bulletin_voice, duration));
                voiceView.setVisibility(View.VISIBLE);
            }

            @Override
            public void recordeError(String error) {
                BaseApplication.Instance.postToast(error, Toast.LENGTH_SHORT);
            }

            @Override
            public void recordeCancel() {
            }

            @Override
            public void recordeBegin() {
            }

            @Override
            public void recording() {
            }

            @Override
            public boolean isAllowRecord() {
                // Recording is always allowed.
                return true;
            }
        });
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePicture();
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /** The audience screen, holding the current choice; its answer replaces it. */
    protected void chooseAudience() {
        // The picker receives the current range as a one-element list together with the account
        // id.
        Intent intent = NormalFragmentActivity.makeIntent(getActivity2(), AnnouncementSelectVisibleRangeFragment.class);
        ArrayList<AnnouncementSelectVisibleRangeFragment.SelectVisibleRangeManagers> list = new ArrayList<AnnouncementSelectVisibleRangeFragment.SelectVisibleRangeManagers>();
        list.add(range);
        intent.putParcelableArrayListExtra(AnnouncementSelectVisibleRangeFragment.SELECT_PARAM_FLAG, list);
        intent.putExtra("account_id_flag", accountId);
        startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // Cancelling, or a result without data, keeps the current range.
                if (resultCode != Activity.RESULT_OK || data == null)
                    return;
                ArrayList<AnnouncementSelectVisibleRangeFragment.SelectVisibleRangeManagers> chosen =
                        data.getParcelableArrayListExtra(AnnouncementSelectVisibleRangeFragment.SELECT_PARAM_FLAG);
                if (chosen != null && !chosen.isEmpty()) {
                    // Only the first returned range is used, and the label is refreshed to match.
                    range = chosen.get(0);
                    audienceView.setText(getString3(R.string.bulletin_audience, range.getDisplayName()));
                }
            }
        });
    }

    /** A picture of the album for the bulletin. */
    protected void choosePicture() {
        startActivityForResult(ModuleApiManager.getDiskApi().getPicSelectorIntent(getActivity2()), getBaseActivity().new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // A cancelled pick or missing data gives null; otherwise the "fileData" extra is
                // read as a list of FileModel.
                ArrayList<FileModel> files = resultCode != Activity.RESULT_OK || data == null ? null : (ArrayList<FileModel>) data.getSerializableExtra("fileData");
                if (files == null || files.isEmpty())
                    return;
                // Only the first file is taken, and its name replaces the prompt text on picView.
                picPath = files.get(0).getFilePath();
                picView.setText(new File(picPath).getName());
            }
        });
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and stops: the title, then
     * a recording if the recorder is shown, then a picture if the picker is shown.
     */
    protected void send() {
        final String title = titleView.getText().toString().trim();
        final String content = contentView.getText().toString().trim();
        // An empty title is refused after trimming; content may be empty.
        if (TextUtils.isEmpty(title)) {
            BaseApplication.Instance.postToast(getString2(R.string.bulletin_title_empty), Toast.LENGTH_SHORT);
            return;
        }
        if (recorderView.getVisibility() == View.VISIBLE && voicePath == null) {
            BaseApplication.Instance.postToast(getString2(R.string.bulletin_voice_empty), Toast.LENGTH_SHORT);
            return;
        }
        // The toast reuses the picture prompt text.
        if (picView.getVisibility() == View.VISIBLE && picPath == null) {
            BaseApplication.Instance.postToast(getString2(R.string.bulletin_pic), Toast.LENGTH_SHORT);
            return;
        }
        // Guards against a second tap; only the failure paths enable it again, because success
        // closes the screen.
        sendView.setEnabled(false);
        // Any exception in the callable, whether from an upload or a request, reaches the error
        // consumer.
        Observable.fromCallable(new Callable<DataResult2<BulletinModel>>() {
            @Override
            public DataResult2<BulletinModel> call() throws Exception {
                JsonObject body = new JsonObject();
                body.addProperty("title", title);
                body.addProperty("content", content);
                // Group bulletins send only title, content and groupId; any voice, picture or
                // range is not sent.
                if (accountId == null) {
                    body.addProperty("groupId", groupId);
                    // An existing bulletinId turns the send into an update of that bulletin.
                    if (model != null && !TextUtils.isEmpty(model.getBulletinId()))
                        return BulletinService.api().updateBulletin(model.getBulletinId(), body).blockingFirst();
                    return BulletinService.api().sendBulletin(body).blockingFirst();
                }
                // The range's select parameter is stringified and parsed as a JSON object, and its
                // keys are copied to the top level of the body. A key named title or content would
                // replace the form's value.
                JsonObject scope = new JsonParser().parse(String.valueOf(range.getSelectParam())).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : scope.entrySet())
                    body.add(entry.getKey(), entry.getValue());
                JsonArray resources = new JsonArray();
                if (voicePath != null) {
                    File file = new File(voicePath);
                    // The file is uploaded synchronously on the io thread, and only its file id is
                    // kept.
                    String fileId = FileStorageClient.getInstance().putFile(file.getName(), file, null, null, null).getFileId();
                    JsonObject voice = new JsonObject();
                    voice.addProperty("resourceType", BlogResourceModel.MICROBLOG_RESOURCE_TYPE_AUDIO);
                    // The resource address is the file id wrapped in the image loader's STORE
                    // scheme.
                    voice.addProperty("resourceUrl", Scheme.STORE.wrap(fileId));
                    voice.addProperty("resourceName", file.getName());
                    // The description is the duration label shown on screen.
                    voice.addProperty("resourceDescription", voiceView.getText().toString());
                    resources.add(voice);
                }
                if (picPath != null) {
                    File file = new File(picPath);
                    String fileId = FileStorageClient.getInstance().putFile(file.getName(), file, null, null, null).getFileId();
                    JsonObject pic = new JsonObject();
                    pic.addProperty("resourceType", BlogResourceModel.MICROBLOG_RESOURCE_TYPE_IMG);
                    pic.addProperty("resourceUrl", Scheme.STORE.wrap(fileId));
                    pic.addProperty("resourceName", file.getName());
                    resources.add(pic);
                }
                // The resources array is always sent, even when it is empty.
                body.add("resources", resources);
                return BulletinService.api().sendAccountBulletin(accountId, body).blockingFirst();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DataResult2<BulletinModel>>() {
                    @Override
                    public void accept(DataResult2<BulletinModel> result) {
                        if (!result.isSuccess()) {
                            sendView.setEnabled(true);
                            BaseApplication.Instance.postToast(result.getMessage(), Toast.LENGTH_SHORT);
                            return;
                        }
                        // Announces the change before closing, so bulletin lists can reload.
                        BulletinModel.notifyChange();
                        // RESULT_OK lets the screen that opened this one know a bulletin was sent.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        sendView.setEnabled(true);
                        // The fallback text is the localized "send failed" message.
                        BaseApplication.Instance.postToast(CustomException.formatMessage(e, getString2(R.string.bulletin_send_failed)), Toast.LENGTH_SHORT);
                    }
                });
    }
}
