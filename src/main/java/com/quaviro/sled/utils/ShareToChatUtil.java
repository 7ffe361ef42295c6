/*
 * Each share*ToChat method puts its content's fields into a MessageFiller and calls share. share
 * opens the contact single-selector, checks the picked target with isCanChat and asks for
 * confirmation in a CommonDialog2. After that it creates a DMessageModel of the given type for
 * that target, fills it, saves it, broadcasts it locally and sends it under a ProgressDialog. The
 * filler runs only after confirmation. Only the text and link shares take a callback; the others
 * use the three-argument share.
 */
package com.quaviro.sled.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import bingo.lightapp.ICallback;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.R;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.model.message.NewDiskShareMessageContent;
import com.quaviro.sled.model.message.ShareMessageContent;
import com.quaviro.sled.model.message.TextMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.ProgressDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Sharing content from other modules to a chat: the user picks one chat target (recent chats,
 * users, groups, organizations), confirms, and the message is saved and sent; the picker closes.
 */
public class ShareToChatUtil {

    /** Builds the message of one message type for the picked target. */
    public interface MessageFiller {
        /**
         * Implementations cast getMessageContent() to the content class of their message type. A
         * filler must therefore be paired with the msgType it was written for. Otherwise the cast
         * throws in the confirm handler, and the user sees only a send_fail toast.
         */
        void fill(DMessageModel msg);
    }

    /**
     * The callback is passed on, so when it is not null the context must be a BaseActivity.
     */
    public static void shareTextToChat(Context context, final String text, ICallback callback) {
        share(context, BaseMessageModel.MSG_TYPE_TEXT, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                ((TextMessageContent) msg.getMessageContent()).setText(text);
            }
        }, callback);
    }

    /**
     * brief, content and url all go into one ShareMessageContent.
     */
    public static void shareLinkToChat(Context context, final String brief, final String content, final String url, ICallback callback) {
        share(context, BaseMessageModel.MSG_TYPE_SHARED, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                ShareMessageContent messageContent = (ShareMessageContent) msg.getMessageContent();
                messageContent.setBrief(brief);
                messageContent.setMsgContent(content);
                messageContent.setUrl(url);
            }
        }, callback);
    }

    /**
     * Without a callback, any Context works; a non-Activity one gets FLAG_ACTIVITY_NEW_TASK in
     * share.
     */
    public static void shareFileToChat(Context context, final String downloadUrl, final String fileName, final long size, final String extension) {
        share(context, BaseMessageModel.MSG_TYPE_FILE, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                fillFile(msg, downloadUrl, fileName, size, extension);
            }
        });
    }

    public static void shareImageToChat(Context context, final String downloadUrl, final String fileName, final long size, final String extension) {
        share(context, BaseMessageModel.MSG_TYPE_IMAGE, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                fillFile(msg, downloadUrl, fileName, size, extension);
            }
        });
    }

    public static void shareVoiceToChat(Context context, final String downloadUrl, final String fileName, final long size, final String extension, final int timeLong) {
        share(context, BaseMessageModel.MSG_TYPE_VOICE, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                // The common file fields are set first, then the voice-only duration.
                fillFile(msg, downloadUrl, fileName, size, extension);
                ((VoiceMessageContent) msg.getMessageContent()).setTimeLong(timeLong);
            }
        });
    }

    public static void shareVideoToChat(Context context, final String thumbnail, final String downloadUrl, final String fileName, final long size, final String extension) {
        share(context, BaseMessageModel.MSG_TYPE_VIDEO, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                // Same as voice, with the thumbnail as the video-only field.
                fillFile(msg, downloadUrl, fileName, size, extension);
                ((VideoMessageContent) msg.getMessageContent()).setThumbnail(thumbnail);
            }
        });
    }

    /** The fields that every file-stored content (file, image, voice, video) has. */
    static void fillFile(DMessageModel msg, String downloadUrl, String fileName, long size, String extension) {
        // The content of every message type that calls this must be a FileStorageMessageContent,
        // or the cast throws.
        FileStorageMessageContent messageContent = (FileStorageMessageContent) msg.getMessageContent();
        messageContent.setDownloadUrl(downloadUrl);
        messageContent.setFileName(fileName);
        messageContent.setSize(size);
        messageContent.setExtension(extension);
    }

    public static void shareDiskToChat(Context context, final String shareId, final String shareName, final String shareHref, final String baseUrl, final String password, final Long size) {
        share(context, BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE, new MessageFiller() {
            @Override
            public void fill(DMessageModel msg) {
                NewDiskShareMessageContent messageContent = (NewDiskShareMessageContent) msg.getMessageContent();
                messageContent.setShareId(shareId);
                messageContent.setShareName(shareName);
                messageContent.setShareHref(shareHref);
                messageContent.setBaseUrl(baseUrl);
                messageContent.setPassword(password);
                // A null size becomes 0 instead of failing when the Long is unboxed.
                messageContent.setSize(size == null ? 0 : size);
            }
        });
    }

    public static void share(Context context, final int msgType, final MessageFiller filler) {
        // A null callback makes share start the picker with plain startActivity, so no result is
        // awaited.
        share(context, msgType, filler, null);
    }

    /**
     * The message is sent under a progress dialog; the callback, when given, hears success(true) once it is sent, or
     * error(share_fail) when the send fails or the picker is left without one.
     */
    public static void share(final Context context, final int msgType, final MessageFiller filler, final ICallback callback) {
        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        paramContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
        // The flags are OR-ed so users, groups and organizations all appear in one picker,
        // together with recent conversations.
        paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP | IContactApi.DATATYPE_ORGANIZATION);
        paramContext.setHasLatelyChatConversation(true);
        paramContext.setOnlyChatEnable(true);
        Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(context, paramContext, new IContactApi.OnSingleSelectedListener() {
            @Override
            public boolean onSelected(final Activity selectorActivity, final SelectorModel selectorModel) {
                setSelectorModel(selectorModel);
                OObject<String> errorMsg = new OObject<>();
                // isCanChat reports its reason through the OObject out-parameter. On refusal the
                // toast shows that reason, and the picker stays open for another choice.
                if (!ModuleApiManager.getMsgCenterApi().isCanChat(selectorModel, errorMsg)) {
                    BaseApplication.Instance.postToast(errorMsg.get(), Toast.LENGTH_LONG);
                    return true;
                }
                CommonDialog2.Builder builder = new CommonDialog2.Builder(selectorActivity);
                builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
                builder.setMessage(StringUtil.format(UITools.getLocaleTextResource(R.string.sure_send_to), selectorModel.getName()));
                builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, View view, int which) {
                        // The dialog is dismissed for every button. Anything but the positive one
                        // leaves the picker open and sends nothing.
                        dialog.dismiss();
                        if (which != DialogInterface.BUTTON_POSITIVE)
                            return;
                        try {
                            // The message is addressed from the picked model's code, id, name and
                            // chat type, and gets the shared msgType.
                            DMessageModel msg = LinkMessageClient.createMsgModelStatic(selectorModel.getECode(), selectorModel.getId(),
                                    selectorModel.getName(), selectorModel.getTalkWithType(), msgType).toDModel();
                            filler.fill(msg);
                            // This runs after fill so it works on the content the filler just set.
                            msg.refreshByMessageContent();
                            // The message is saved and broadcast before it is sent. The failure
                            // path below only reports the error, so the message stays stored
                            // either way.
                            ModuleApiManager.getMsgCenterApi().saveMessage(msg);
                            BaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_SEND_MSG).putExtra("msg", msg));
                            // The dialog is made on the caller's context, not the picker. It
                            // therefore stays up after the picker finishes a few steps later.
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage(UITools.getLocaleTextResource(R.string.being_send_message));
                            progressDialog.show();
                            MessageService.getClient().sendDMessage(msg, new Method.Action() {
                                @Override
                                public void invoke() {
                                    // callback.success(true) runs from the dialog's success
                                    // action, after the success message, not at the moment the
                                    // send completes.
                                    progressDialog.success(UITools.getLocaleTextResource(R.string.send_success), new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            if (callback != null)
                                                callback.success(true);
                                        }
                                    });
                                }
                            }, new Method.Action() {
                                @Override
                                public void invoke() {
                                    // A send failure reaches the callback as the share_fail text,
                                    // after the dialog shows send_fail.
                                    progressDialog.error(UITools.getLocaleTextResource(R.string.send_fail), new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            if (callback != null)
                                                callback.error(UITools.getLocaleTextResource(R.string.share_fail));
                                        }
                                    });
                                }
                            });
                            // The picker closes with RESULT_OK at once, without waiting for the
                            // send. The result handler below therefore raises no error, and the
                            // callback's outcome comes only from the send actions.
                            selectorActivity.setResult(Activity.RESULT_OK);
                            selectorActivity.finish();
                        } catch (Exception e) {
                            // If creating, filling or saving fails, only a toast appears. The
                            // picker stays open and the callback is not called.
                            ThrowableExtension.printStackTrace(e);
                            BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.send_fail), Toast.LENGTH_SHORT);
                        }
                    }
                });
                builder.setPositiveButton(R.string.ok);
                builder.setNegativeButton(R.string.cancel);
                builder.create().show();
                return true;
            }
        });
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a callback, the context is cast to BaseActivity. The result handler reports only
        // failures, such as leaving the picker with back, because success is reported by the send
        // actions.
        if (callback == null)
            context.startActivity(intent);
        else
            ((BaseActivity) context).startActivityForResult(intent, new BaseActivity.ActivityResultActionStatic((BaseActivity) context) {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (resultCode != Activity.RESULT_OK)
                        callback.error(UITools.getLocaleTextResource(R.string.share_fail));
                }
            });
    }
}
