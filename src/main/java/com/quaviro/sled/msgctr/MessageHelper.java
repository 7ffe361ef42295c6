/*
 * Static helpers that build, store, send, revoke, forward, copy and delete chat messages, and that
 * collect a conversation's images and videos for a picture browser. The user-facing paths
 * (forwarding, merged forwarding, business cards) open a contact selector and then a confirmation
 * dialog. They build DMessageModel objects through generateMsg, generateForwardMessage or
 * LinkMessageClient.createMsgModelStatic, and each ends in saveAndSendMessage, which saves the
 * message, broadcasts it locally and hands it to the MessageService client. The local message
 * database, the ChatConversationManager singleton and local broadcasts keyed by CommonStatic
 * actions are the state these methods share. Several steps run on worker threads or RxJava
 * schedulers rather than on the caller's thread.
 */
package com.quaviro.sled.msgctr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.apns.processor.ProcessorBase;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.TransactionTask;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.DMessageModel_Table;
import com.quaviro.sled.model.DReadReceiptMessage;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.MessageReadedInstructModel;
import com.quaviro.sled.model.MessageResourceModel;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.model.message.CamofMessageContent;
import com.quaviro.sled.model.message.CardMessageContent;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.model.message.FileStorageMessageContent;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.model.message.RemoteVideoMessageContent;
import com.quaviro.sled.model.message.VideoMessageContent;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.plugin.ChatRtcPlugin;
import com.quaviro.sled.rx.EmptyNextAction;
import com.quaviro.sled.rx.EmptyThrowableAction;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.view.CommonDialog2;
import com.quaviro.sled.view.ProgressDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields of its own, so every method works through the database,
 * the singletons and the broadcasts it calls.
 */
public class MessageHelper {

	/**
	 * Revokes a sent message while a modal progress dialog is shown, but only within a time limit.
	 * The limit is in minutes and comes from the CANCEL_MESSAGE_TIME_OUT system config value, with
	 * 2 as the default. Over the limit, it shows a toast and makes no revoke request.
	 */
	public static void cancelMessageWithProgress(Context context, final DMessageModel msgEntity) {
		long timeout = 2; 	//单位：分钟
		// A null, blank or non-numeric config value throws here, the empty catch swallows it, and
		// timeout keeps its default of 2.
		try{
			String configTimeout = SystemConfigModel.getValue("CANCEL_MESSAGE_TIME_OUT");
			timeout = Long.parseLong(configTimeout.trim());
		}catch (Throwable e) {}
		long timeoutMillis = timeout * (60 * 1000);	//转成毫秒
		// Example with the default of 2 minutes: timeoutMillis is 120000, so a message created at
		// 1,000,000 ms can still be revoked at 1,119,999 ms but is refused at 1,120,001 ms. The
		// toast text formats timeout, the value in minutes.
		if(msgEntity.getCreatedTime() + timeoutMillis < System.currentTimeMillis()){
			CMBaseApplication.Instance.postToast(StringUtil.format(
					UITools.getLocaleTextResource(R.string.message_send_more_than_minute_not_withdrawn), timeout), Toast.LENGTH_SHORT);
			return;
		}

		// The dialog cannot be cancelled, so it stays up until cancelMessage calls exactly one of
		// the two callbacks below.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(UITools.getLocaleTextResource(R.string.being_withdrawn));
		progressDialog.setCancelable(false);
		progressDialog.show();
		cancelMessage(msgEntity, new Method.Action() {
			
			@Override
			public void invoke() {
				// The cancel state is applied before save() so that the stored row holds it. The
				// conversation is then reloaded and a one-message refresh is broadcast, so open
				// chat views pick up the change.
				ProcessorBase.changeMessageToCancelState(msgEntity);
				msgEntity.save();
				ChatConversationManager.getInstance().reloadMsg(msgEntity.getTalkWithType(), msgEntity.getTalkWithId());

				Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
				intent.putExtra("msgId", msgEntity.getMsgId());
				CMBaseApplication.Instance.sendLocalBroadcast(intent);

				//修改消息状态 撤回成功
				progressDialog.success(UITools.getLocaleTextResource(R.string.withdrawn_success), null);
			}
		}, new Method.Action1<String>() {
			
			@Override
			public void invoke(String errorMessage) {
				progressDialog.error(errorMessage, null);
			}
		});
	}

	/**
	 * Asks the MessageService client to revoke msg on a new thread, and reports back through
	 * exactly one of cbSuccess or cbFail. Either callback may be null. Callbacks run on whatever
	 * thread the client reports on, or on this worker thread for the timeout and exception paths.
	 */
	public static void cancelMessage(final DMessageModel msg, final Method.Action cbSuccess, final Method.Action1<String> cbFail) {
		new Thread(){
			// Tri-state guard: null means not decided yet, true means success was reported and
			// false means failure was reported. Only the first call of success() or fail() counts.
			Boolean result = null;
			@Override
			public void run() {
				try{
					MessageService.getClient().revokeMessage(msg.toAAModel(), new Method.Action() {
						@Override
						public void invoke() {
							success();
						}
					}, new Method.Action1<String>() {
						@Override
						public void invoke(String errorMessage) {
							fail(errorMessage);
						}
					});
					// The thread always waits the full 10 seconds and then throws a timeout
					// exception. If a result has already been delivered, the fail() call in the
					// catch block finds result set and does nothing.
					Thread.sleep(10000);
					throw new CustomException(UITools.getLocaleTextResource(R.string.operate_time_out_retry));
				}catch (Exception e){
					ThrowableExtension.printStackTrace(e);
					// This handles both the timeout and any exception thrown by revokeMessage
					// itself, and it uses the exception's message or, failing that, the generic
					// withdraw-failed text.
					fail(CustomException.formatMessage(e, UITools.getLocaleTextResource(R.string.withdrawn_fail)));
				}
			}

			// synchronized together with the null check means that a late client callback racing
			// against the timeout cannot fire both callbacks, or either one twice.
			protected synchronized void success(){
				if(result == null) {
					result = true;
					if (cbSuccess != null) {
						cbSuccess.invoke();
					}
				}
			}

			protected synchronized void fail(String errorMsg){
				if(result == null) {
					result = false;
					if (cbFail != null) {
						cbFail.invoke(errorMsg);
					}
				}
			}
		}.start();
	}

	/**
	 * Only text messages copy their full content. Every other type copies its keyword instead,
	 * which is the text summary kept on the model.
	 */
	public static void copyMessage(Context context, DMessageModel msg) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if(msg.getMsgType() != BaseMessageModel.MSG_TYPE_TEXT) {
			cm.setText(msg.getKeyword());
		}else{
			cm.setText(msg.getContent());
		}
		Toast.makeText(context, R.string.copied_to_the_clipboard, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Forwards a single message with no sender-name prefix, by wrapping it in a one-element list.
	 */
	public static void forwardMessage(final Context context, DMessageModel msg){
		List<DMessageModel> msgList = new ArrayList<>();
		msgList.add(msg);
		forwardMessage(context, msgList, false);
	}

	/**
	 * Lets the user choose users, groups and organizations, asks for confirmation with an optional
	 * leave message, and then sends a copy of every message in msgList to every target. When
	 * hasSenderPrefix is true, forwarded text messages start with the original sender's name and a
	 * colon.
	 */
	public static void forwardMessage(final Context context, final List<DMessageModel> msgList, final boolean hasSenderPrefix) {
		IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
		paramContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
		paramContext.setDataType(7);
		paramContext.setHasLatelyChatConversation(true);
		paramContext.setOnlyChatEnable(true);
		Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context, paramContext, new IContactApi.OnMulitSelectedListener() {
			// Assigned once the confirmation dialog is built in onSelected, and read in its click
			// handler to get the leave message.
			protected EditText editText;

			@Override
			public boolean onSelected(final Activity selectorActivity, final IContactApi.MulitSelectedResultContext resultContext) {
				ArrayList<SelectorModel> selectorModelList = resultContext.getAllList();

				OObject<String> errorMsg = new OObject<>();
				// isCanChat fills errorMsg when any chosen target cannot be chatted with. In that
				// case only a toast is shown, and the selector stays open with no dialog.
				if (!ModuleApiManager.getMsgCenterApi().isCanChat(selectorModelList, errorMsg)) {
					BaseApplication.Instance.postToast(errorMsg.get(), Toast.LENGTH_LONG);
					return true;
				}

				ArrayList<String> names = new ArrayList<>();
				for (SelectorModel selectorModel : selectorModelList) {
					names.add(selectorModel.getName());
				}

				CommonDialog2.Builder builder = new CommonDialog2.Builder(selectorActivity);
				builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
				// The target names are joined with "、" into the confirmation text, for example
				// "Ann、Dev Team".
				builder.setMessage(StringUtil.format(
						UITools.getLocaleTextResource(R.string.whether_forward_to), ArrayUtil.join(names, "、")));
				builder.isEdit(true);
				builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {

					@Override
					public void onClick(DialogInterface dialog, View view, int which) {
						dialog.dismiss();
						// Buttons other than the positive one only close the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {

							// These three lists run in parallel and share each index j: target id,
							// display name and type tag. The tag is 1 for users, 2 for groups and
							// 4 for organizations, and these are the values later passed as
							// talkWithType.
							List<String> list = new ArrayList<>();
							List<String> toNameList = new ArrayList<>();
							List<Integer> toTypeList = new ArrayList<>();
							for (SelectorModel selectorModel : resultContext.getUserList()) {
								list.add(selectorModel.getId());
								toNameList.add(selectorModel.getName());
								toTypeList.add(1);
							}
							for (SelectorModel selectorModel : resultContext.getGroupList()) {
								list.add(selectorModel.getId());
								toNameList.add(selectorModel.getName());
								toTypeList.add(2);
							}
							for (SelectorModel selectorModel : resultContext.getOrganizationList()) {
								list.add(selectorModel.getId());
								toNameList.add(selectorModel.getName());
								toTypeList.add(4);
							}
							// This check runs before anything is sent. If one pure-expression text
							// message would go to a group that has expression messages disabled,
							// the return aborts the whole batch: no message goes to any target and
							// the selector stays open. A group that is missing from the local
							// database counts as allowed.
							int len = msgList.size();
							for(int i = 0; i < len; i ++) {
								DMessageModel msg = msgList.get(i);
								int len2 = list.size();
								for (int j = 0; j < len2; j++) {
									String id = list.get(j);
									String name = toNameList.get(j);
									int type = toTypeList.get(j);
									if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_TEXT
											&& type == 2) {
										boolean isEnablePureExpression = true;
										DGroupModel groupModel = DGroupModel.getById(id);
										if (groupModel != null) {
											isEnablePureExpression = groupModel.isEnableFaceMsg();
										}
										if (!isEnablePureExpression && ExpressionsFactory.isPureExpression(msg.getContent())) {
											BaseApplication.Instance.postToast(R.string.select_groups_that_cannot_send_expressions_please_choose_again, Toast.LENGTH_SHORT);
											return;
										}
									}
								}
							}

							// Each new message gets a distinct send time after every stored
							// message. Example: now is 1000 and the last stored message was sent
							// at 1005, so lastTime starts at 1006. Two messages sent to three
							// targets then get 1006 through 1011.
							long lastTime = System.currentTimeMillis();
							DMessageModel lastMsg = DMessageModel.getLastMsg();
							if(lastMsg != null){
								lastTime = Math.max(lastMsg.getSendTime().getTime() + 1, lastTime);
							}

							int len1 = msgList.size();
							for(int i = 0; i < len1; i ++) {
								DMessageModel msg = msgList.get(i);
								int len2 = list.size();
								for (int j = 0; j < len2; j++) {
									String id = list.get(j);
									String name = toNameList.get(j);
									int type = toTypeList.get(j);
									// generateForwardMessage stamps the current time. That stamp
									// is replaced here with lastTime so the batch keeps its order.
									DMessageModel newMsg = generateForwardMessage(msg, null, id, name, type);
									newMsg.setCreatedTime(lastTime);
									newMsg.setSendTime(new Date(lastTime));
									if(hasSenderPrefix && newMsg.getMsgType() == BaseMessageModel.MSG_TYPE_TEXT) {
										newMsg.setContent(msg.getFromName() + ":" + newMsg.getContent());
										// Called again because the content was changed after
										// generateForwardMessage had already refreshed the model.
										newMsg.refreshByMessageContent(newMsg.getMessageContent());
									}
									MessageHelper.saveAndSendMessage(newMsg);
									lastTime ++;
									// The leave message goes to each target right after the last
									// forwarded message for that target. createMsgModelStatic sets
									// its own time, so the lastTime++ below only keeps the gap for
									// the next forwarded message.
									if (i == len1 - 1) {
										String leaveMessage = editText.getText().toString();
										if (!TextUtils.isEmpty(leaveMessage)) {
											DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(null, id, name, type, BaseMessageModel.MSG_TYPE_TEXT, leaveMessage).toDModel();
											MessageHelper.saveAndSendMessage(msgEntity);
											lastTime ++;
										}
									}
								}
							}

							// The selector closes only when sending succeeds. The abort path above
							// returns before this line.
							selectorActivity.finish();
							BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.send_success), Toast.LENGTH_SHORT);
						}
					}
				});
				builder.setPositiveButton(R.string.ok);
				builder.setNegativeButton(R.string.cancel);
				final CommonDialog2 dialog = builder.create();
				// The edit field belongs to the layout that CommonDialog2 builds when isEdit(true)
				// is set. It is read here after create() and before show().
				editText = (EditText) dialog.findViewById(R.id.edit_text);
				editText.setHint(R.string.leaving_message);
				dialog.show();
				return true;
			}
		});
		context.startActivity(intent);
	}

	/**
	 * Forwards msgList as a merged transcript. Runs of text messages become a single text message
	 * per target, made of one line per source message. Every other message is forwarded as a copy
	 * right after the text block that precedes it. Sending takes place on a new thread once the
	 * user confirms.
	 */
	public static void forwardMergeMessage(final Context context, final List<DMessageModel> msgList){
		IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
		paramContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
		paramContext.setDataType(7);
		paramContext.setHasLatelyChatConversation(true);
		paramContext.setOnlyChatEnable(true);
		Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context, paramContext, new IContactApi.OnMulitSelectedListener() {

			protected EditText editText;

			@Override
			public boolean onSelected(final Activity selectorActivity, final IContactApi.MulitSelectedResultContext resultContext) {
				OObject<String> errorMsg = new OObject<>();
				if (!ModuleApiManager.getMsgCenterApi().isCanChat(resultContext.getAllList(), errorMsg)) {
					BaseApplication.Instance.postToast(errorMsg.get(), Toast.LENGTH_LONG);
					return true;
				}

				ArrayList<String> names = new ArrayList<>();
				// The confirmation text is built only from user and group names, while the send
				// loop below also addresses the chosen organizations.
				for (SelectorModel selectorModel : resultContext.getUserList()) {
					names.add(selectorModel.getName());
				}
				for (SelectorModel selectorModel : resultContext.getGroupList()) {
					names.add(selectorModel.getName());
				}

				CommonDialog2.Builder builder = new CommonDialog2.Builder(selectorActivity);
				builder.setTitle(UITools.getLocaleTextResource(R.string.reminder));
				builder.setMessage(StringUtil.format(
						UITools.getLocaleTextResource(R.string.whether_forward_to), ArrayUtil.join(names, "、")));
				builder.isEdit(true);
				builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {

					@Override
					public void onClick(DialogInterface dialog, View view, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							new Thread() {
								@Override
								public void run() {
									super.run();
									List<String> toIdList = new ArrayList<>();
									List<String> toNameList = new ArrayList<>();
									List<Integer> toTypeList = new ArrayList<>();
									for (SelectorModel selectorModel : resultContext.getUserList()) {
										toIdList.add(selectorModel.getId());
										toNameList.add(selectorModel.getName());
										toTypeList.add(1);
									}
									for (SelectorModel selectorModel : resultContext.getGroupList()) {
										toIdList.add(selectorModel.getId());
										toNameList.add(selectorModel.getName());
										toTypeList.add(2);
									}
									for (SelectorModel selectorModel : resultContext.getOrganizationList()) {
										toIdList.add(selectorModel.getId());
										toNameList.add(selectorModel.getName());
										toTypeList.add(4);
									}

									// The same timestamp rule as in forwardMessage: start at the
									// later of now or the last stored send time plus 1, and add
									// one for each generated text block.
									long lastTime = System.currentTimeMillis();
									DMessageModel lastMsg = DMessageModel.getLastMsg();
									if (lastMsg != null) {
										lastTime = Math.max(lastMsg.getSendTime().getTime() + 1, lastTime);
									}

									List<DMessageModel> newMsgList = new ArrayList<DMessageModel>();
									int len = msgList.size();
									// A null builder means no text is waiting to be sent. Any
									// other state means at least one line has been gathered since
									// the last flush.
									StringBuilder msgContentBuilder = null;
									for(int i = 0; i < len; i ++) {
										DMessageModel msg = msgList.get(i);
										if(msgContentBuilder == null)
											msgContentBuilder = new StringBuilder();
										else
											msgContentBuilder.append("\n");
										// Lines from group or organization conversations use the
										// keyword alone. Lines from private chats are prefixed
										// with "senderName:".
										if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP || msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
											msgContentBuilder.append(msg.getKeyword());
										} else {
											msgContentBuilder.append(msg.getFromName() + ":");
											msgContentBuilder.append(msg.getKeyword());
										}
										// A plain text message, or a complex message whose inner
										// type is app text, only adds its line and keeps the run
										// going. Any other type flushes the run and includes its
										// own keyword line. Example: the messages [text A, image
										// B, text C] give, for each target, the text "A" plus a
										// newline plus B's keyword, then a forwarded copy of B,
										// and later the text "C".
										if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_TEXT
												|| (msg.getMsgType() == BaseMessageModel.MSG_TYPE_COMPLEX
												&& ((ComplexMessageContent)msg.getMessageContent()).getType() == BaseMessageModel.MSG_TYPE_APP_TXT)) {
											continue;
										} else {
											int len2 = toIdList.size();
											for(int j = 0; j < len2; j ++) {
												String id = toIdList.get(j);
												String name = toNameList.get(j);
												int type = toTypeList.get(j);
												// The model is first built on the source
												// conversation, and then its to and talk-with fields
												// are overwritten with the target. Only the content
												// and type carry over, and the company stays null.
												DMessageModel newMsg = generateMsg(null,
														msg.getTalkWithId(), msg.getTalkWithName(), msg.getTalkWithType(),
														msgContentBuilder.toString(),
														BaseMessageModel.MSG_TYPE_TEXT);
												newMsg.setToId(id);
												newMsg.setToName(name);
												newMsg.setToType(type);
												newMsg.setTalkWithId(id);
												newMsg.setTalkWithName(name);
												newMsg.setTalkWithType(type);
												newMsg.setCreatedTime(lastTime);
												newMsg.setSendTime(new Date(lastTime));
												lastTime ++;
												newMsgList.add(newMsg);
												// The forwarded copy keeps the current-time stamps
												// from generateForwardMessage and does not take a
												// lastTime value.
												DMessageModel newMsg1 = generateForwardMessage(msg, null, id, name, type);
												newMsgList.add(newMsg1);
											}
											msgContentBuilder = null;
										}
									}
									// Sends any text run that is left after the last non-text
									// message, or the whole transcript when every message was
									// text-like.
									if (msgContentBuilder != null) {
										int len2 = toIdList.size();
										for(int j = 0; j < len2; j ++) {
											String id = toIdList.get(j);
											String name = toNameList.get(j);
											int type = toTypeList.get(j);
											DMessageModel newMsg = generateMsg(null, id, name, type, msgContentBuilder.toString(), BaseMessageModel.MSG_TYPE_TEXT);
											newMsg.setToId(id);
											newMsg.setToName(name);
											newMsg.setToType(type);
											newMsg.setTalkWithId(id);
											newMsg.setTalkWithName(name);
											newMsg.setTalkWithType(type);
											newMsg.setCreatedTime(lastTime);
											newMsg.setSendTime(new Date(lastTime));
											lastTime ++;
											newMsgList.add(newMsg);
										}
									}

									// The list is in build order: for each flush, the text and the
									// copy for target 1, then for target 2, and so on, with the
									// tail texts last.
									for(DMessageModel newMsg : newMsgList) {
										MessageHelper.saveAndSendMessage(newMsg);
									}

									// The leave message is sent to each target once, after all
									// merged content.
									String leaveMessage = editText.getText().toString();
									if (!TextUtils.isEmpty(leaveMessage)) {
										int len2 = toIdList.size();
										for(int j = 0; j < len2; j ++) {
											String id = toIdList.get(j);
											String name = toNameList.get(j);
											int type = toTypeList.get(j);
											DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(null, id,
													name, type, BaseMessageModel.MSG_TYPE_TEXT, leaveMessage).toDModel();
											MessageHelper.saveAndSendMessage(msgEntity);
											lastTime++;
										}
									}

									selectorActivity.finish();
									BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.send_success), Toast.LENGTH_SHORT);
								}
							}.start();
						}
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(UITools.getLocaleTextResource(R.string.ok));
				builder.setNegativeButton(R.string.cancel);
				CommonDialog2 dialog = builder.create();
				editText = (EditText) dialog.findViewById(R.id.edit_text);
				editText.setHint(R.string.leaving_message);
				dialog.show();
				return true;
			}
		});
		context.startActivity(intent);
	}

	/**
	 * Builds an outgoing message from the logged-in user to the given conversation, with a random
	 * UUID id. It is marked read and in sending status, and both its timestamps come from the
	 * current clock. The to and talk-with fields get the same id, name, type and company.
	 */
	public static DMessageModel generateMsg(String toCompany, String id, String name, int talkWithType, String content, int msgType){
		DMessageModel msg = new DMessageModel();
		msg.setMsgId(UUID.randomUUID().toString());
		msg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		msg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
		msg.setFromType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		msg.setToCompany(toCompany);
		msg.setToId(id);
		msg.setToName(name);
		msg.setToType(talkWithType);
		msg.setReceived(false);

		msg.setTalkWithCompany(toCompany);
		msg.setTalkWithId(id);
		msg.setTalkWithName(name);
		msg.setTalkWithType(talkWithType);

		msg.setContent(content);
		msg.setMsgType(msgType);
		msg.setSendTime(new Date(System.currentTimeMillis()));
		msg.setCreatedTime(System.currentTimeMillis());
		msg.setRead(true);
		msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
		// Called after content and msgType are set, so that the state it refreshes from is
		// complete.
		msg.refreshByMessageContent();
		return msg;
	}

	/**
	 * Copies the content, type, local file path and reply id of origMsg into a new outgoing
	 * message from the logged-in user to the given target. The sender, the times and the status
	 * are new, and the id comes from RandomGUID's MD5 value rather than a UUID.
	 */
	public static DMessageModel generateForwardMessage(DMessageModel origMsg, String toCompany, final String id, final String name, int talkWithType){
		RandomGUID randomGUID = new RandomGUID();
		DMessageModel newMsg = new DMessageModel();
		newMsg.setMsgId(randomGUID.valueAfterMD5);
		newMsg.setFromId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		newMsg.setFromName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
		newMsg.setFromType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		newMsg.setReceived(false);
		newMsg.setToCompany(toCompany);
		newMsg.setToId(id);
		newMsg.setToName(name);
		newMsg.setToType(talkWithType);
		newMsg.setTalkWithCompany(toCompany);
		newMsg.setTalkWithId(id);
		newMsg.setTalkWithName(name);
		newMsg.setTalkWithType(talkWithType);
		newMsg.setContent(origMsg.getContent());
		newMsg.setMsgType(origMsg.getMsgType());
		newMsg.setSendTime(new Date(System.currentTimeMillis()));
		newMsg.setCreatedTime(System.currentTimeMillis());
		newMsg.setRead(true);
		newMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SENDING);
		// Copying the file path lets the forwarded message point at the same local file as the
		// original.
		newMsg.setFilePath(origMsg.getFilePath());
		newMsg.setToCompany(toCompany);
		newMsg.refreshByMessageContent();
		// The reply id is set after refreshByMessageContent, so the refresh cannot reset it.
		newMsg.setReplyMsgId(origMsg.getReplyMsgId());
		return newMsg;
	}


	/**
	 * Inserts msg if no row has its msg_id yet and returns true. Otherwise it only moves the
	 * stored send_time earlier when msg's time is earlier, and returns false. Example: stored 1500
	 * and new 1400 updates the row to 1400, while a new time of 1600 leaves it unchanged.
	 */
	public static boolean saveMessage(DMessageModel msg){

		// Only the send_time column is selected, because it is the only field the duplicate branch
		// compares.
		DMessageModel dbModel = new Select(DMessageModel_Table.send_time)
				.from(DMessageModel.class)
				.where(DMessageModel_Table.msg_id.eq(msg.getMsgId()))
				.querySingle();

		if (dbModel == null) {
			msg.save();
			ChatConversationManager.getInstance().receiveMessage(msg);
			// Receipt rows are created only for visible group messages, and only when this message
			// needs a read receipt or the build-wide flag asks for receipts on every message.
			if(msg.isVisible()) {
				if ((msg.isNeedReadReceipt()
						|| (ATCompileUtil.ATMessageCenter.IS_NEED_RECEIPT_FOR_ALL_MSG))
						&& (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP)) {
					// Runs the receipt-row transaction on the computation scheduler, so
					// saveMessage returns without waiting for it.
					Observable.just(true).observeOn(Schedulers.computation())
							.subscribe(new Consumer<Boolean>() {
								@Override
								public void accept(Boolean aBoolean) throws Exception {
									createRecReceiptMessageModel(msg);
								}
							});
				}
			}
			return true;
		} else {
			if (msg.getSendTime().before(dbModel.getSendTime())) {
				new Update<DMessageModel>(DMessageModel.class)
						.set(DMessageModel_Table.send_time.eq(msg.getSendTime()))
						.where(DMessageModel_Table.msg_id.eq(msg.getMsgId())).execute();
			}
			return false;
		}
	}

	public static void sendMessage(DMessageModel msg){
		MessageService.getClient().sendDMessage(msg, null, null);
	}

	/**
	 * The order is save, then the ACTION_SEND_MSG broadcast carrying the model, then the network
	 * send. saveMessage's result is ignored, so a message whose id is already stored is still
	 * broadcast and sent again.
	 */
	public static void saveAndSendMessage(DMessageModel msg){
		saveMessage(msg);
		Intent intent = new Intent(CommonStatic.ACTION_SEND_MSG);
		intent.putExtra("msg", msg);
		BaseApplication.Instance.sendLocalBroadcast(intent);
		sendMessage(msg);
	}

	/**
	 * Builds a read instruction addressed to the original sender of msg, with a fresh UUID id and
	 * msg's id and type. It is handed to the registered listener, and when no listener is set the
	 * instruction is dropped.
	 */
	public static void sendRecReceiptReadedInstruct(DMessageModel msg){
		MessageReadedInstructModel messageReadedInstructModel = new MessageReadedInstructModel();
		messageReadedInstructModel.setMsgId(UUID.randomUUID().toString());
		messageReadedInstructModel.setReadMsgIds(msg.getMsgId());
		messageReadedInstructModel.setReadMsgTypes("" + msg.getMsgType());
		// cmd is set to 2 only when the message needs a read receipt. Otherwise it keeps the
		// model's default.
		if(msg.isNeedReadReceipt())
			messageReadedInstructModel.setCmd(2);
		messageReadedInstructModel.setMsgSendToId(msg.getFromId());
		messageReadedInstructModel.setMsgSendToName(msg.getFromName());
		messageReadedInstructModel.setMsgSendToType(msg.getFromType());
		messageReadedInstructModel.setMsgSendToCompany(msg.getFromCompany());
		if(MessageOperateApi.messageReadedInstructAddedListener != null)
			MessageOperateApi.messageReadedInstructAddedListener.invoke(messageReadedInstructModel);
	}

	/**
	 * Creates per-reader receipt rows for msgModel inside one transaction, and then broadcasts a
	 * one-message refresh.
	 */
	public static void createRecReceiptMessageModel(DMessageModel msgModel){
		// Old receipt data is cleared before the transaction begins, so this step is not rolled
		// back together with the inserts.
		DReadReceiptMessage.cleanOldData();
		SQLiteDatabaseCompat databaseCompat = ActiveAndroid.getDatabase();
		final TransactionTask transactionTask = databaseCompat.createTransactionTask();
		try {
			transactionTask.beginTransaction();
			String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
			Date createDate = new Date();
			if(msgModel.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP){
				List<DGroupUserRelationModel> groupUsers =
						DGroupUserRelationModel.getDefaultQuery(msgModel.getTalkWithId(), null).queryList();
				// One row per group member, skipping the logged-in user and a member whose row a
				// read notice that came first already made (it stays read). talkWithType 4 gets no
				// rows, and any other type gets one row for the recipient.
				for(DGroupUserRelationModel groupUser : groupUsers){
					if(loginUserId.equals(groupUser.getUserId())
							|| DReadReceiptMessage.getSingle(msgModel.getMsgId(), groupUser.getUserId()) != null){
						continue;
					}
					DReadReceiptMessage recReceiptMessageModel = new DReadReceiptMessage();
					recReceiptMessageModel.setMsgId(msgModel.getMsgId());
					recReceiptMessageModel.setUserId(groupUser.getUserId());
					recReceiptMessageModel.setUserName(groupUser.getName());
					recReceiptMessageModel.setCreateTime(createDate);
					recReceiptMessageModel.save();
				}
			}else if(msgModel.getTalkWithType() != BaseMessageModel.TALK_WITH_TYPE_ORG){
				DReadReceiptMessage recReceiptMessageModel = new DReadReceiptMessage();
				recReceiptMessageModel.setMsgId(msgModel.getMsgId());
				recReceiptMessageModel.setUserId(msgModel.getToId());
				recReceiptMessageModel.setUserName(msgModel.getToName());
				recReceiptMessageModel.setCreateTime(createDate);
				recReceiptMessageModel.save();
			}
			// Reached only when every insert succeeded. After an exception the catch logs it and
			// endTransaction runs without the success mark.
			transactionTask.setTransactionSuccessful();
		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
		}finally {
			transactionTask.endTransaction();
		}

		// The refresh is broadcast whether or not the transaction succeeded.
		Intent intent = new Intent(CommonStatic.ACTION_REFRESH_ONE_MSG);
		intent.putExtra("msgId", msgModel.getMsgId());
		BaseApplication.Instance.sendLocalBroadcast(intent);
	}

	/**
	 * Same shape as sendRecReceiptReadedInstruct, but with cmd always 1. It is used to report that
	 * a delete-after-read message has been read.
	 */
	public static void sendDeleteAfterReadMessageReadedInstruct(DMessageModel msg){
		MessageReadedInstructModel messageReadedInstructModel = new MessageReadedInstructModel();
		messageReadedInstructModel.setMsgId(UUID.randomUUID().toString());
		messageReadedInstructModel.setReadMsgIds(msg.getMsgId());
		messageReadedInstructModel.setReadMsgTypes("" + msg.getMsgType());
		messageReadedInstructModel.setCmd(1);
		messageReadedInstructModel.setMsgSendToId(msg.getFromId());
		messageReadedInstructModel.setMsgSendToName(msg.getFromName());
		messageReadedInstructModel.setMsgSendToType(msg.getFromType());
		messageReadedInstructModel.setMsgSendToCompany(msg.getFromCompany());
		if(MessageOperateApi.messageReadedInstructAddedListener != null)
			MessageOperateApi.messageReadedInstructAddedListener.invoke(messageReadedInstructModel);
	}

	/**
	 * A missing id gives null, and the overload below returns on null.
	 */
	public static void deleteMsg(final String msgId) {
		DMessageModel msgEntity = DMessageModel.getById(msgId);
		deleteMsg(msgEntity);
	}

	/**
	 * Deletes the stored row and reloads its conversation. When the message was still sending, it
	 * also cancels the content's pending work and the client's send. The fields are read from the
	 * in-memory object after delete(), so they remain available.
	 */
	public static void deleteMsg(final DMessageModel msgEntity) {
		if(msgEntity == null)
			return;
		msgEntity.delete();
		ChatConversationManager.getInstance().reloadMsg(msgEntity.getTalkWithType(), msgEntity.getTalkWithId());

		if (msgEntity.getSendStatus() == BaseMessageModel.MSG_SEND_STATUS_SENDING) {
			MessageContent messageContent = msgEntity.getMessageContent();
			messageContent.onCancel();
			MessageService.getClient().cancelMessage(msgEntity.getMsgId());
		}
	}

	/**
	 * Builds a picture-browser intent over every image, video, mixed and remote-video resource in
	 * msgModel's conversation, with the page set to msgModel. A camouflaged message uses only its
	 * inner message. When nothing is found, only msgModel itself is used.
	 */
	public static Intent createMediaActivityIntent(final Activity activity, final DMessageModel msgModel, final String specifyDiskId) {
		int index = -1;
		List<MessageResourceModel> resList;

		if(msgModel.getMsgType() == BaseMessageModel.MSG_TYPE_CAMOF) {
			List<DMessageModel> msgList = new ArrayList<>();
			msgList.add(getRealMsg(msgModel));
			resList = getImageMessageResoueces(msgList);
		}else{
			resList = getImageMessageResoueces(msgModel.getTalkWithId());
		}
		// Falls back to msgModel alone, for example when its conversation has no media rows.
		if(resList.isEmpty()) {
			List<DMessageModel> msgList = new ArrayList<>();
			msgList.add(msgModel);
			resList = getImageMessageResoueces(msgList);
		}

		//注意ArrayList类型,不能用List,否则intent转换序列化会报错
		ArrayList<FileModel> fileData = new ArrayList<>();
		for (MessageResourceModel resModel : resList) {
			fileData.add(resModel.getFileModel());
			// The first resource whose message id matches, and whose disk id matches specifyDiskId
			// when one is given, sets the start page. A mixed message gives several resources, and
			// specifyDiskId picks which one.
			if (index == -1) {
				if (resModel.getMessageModel().getMsgId().equals(msgModel.getMsgId())) {
					if (TextUtils.isEmpty(specifyDiskId)
							|| specifyDiskId.equals(resModel.getDiskId())) {
						// fileData and resList grow one-to-one in this loop, so the index in
						// resList is also the page in fileData.
						index = resList.indexOf(resModel);
					}
				}
			}
		}
		// When nothing matched, the browser opens on the last item. With an empty list the index
		// becomes -1.
		if(index == -1){
			index = fileData.size() - 1;
		}
		Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(activity, fileData);
		intent.putExtra("isView", true);
		intent.putExtra("currIndex", index);

		return intent;
	}

	/**
	 * Builds the intent on a new thread because building it queries the database. Any failure,
	 * including a failed startActivity, is logged and shown as an open-failed toast.
	 */
	public static void openMedia(final Activity activity, final DMessageModel msgModel, final String specifyDiskId) {
		new Thread(){
			@Override
			public void run() {
				try {
					Intent intent = createMediaActivityIntent(activity, msgModel, specifyDiskId);
					activity.startActivity(intent);
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
					CMBaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.open_image_fail), Toast.LENGTH_LONG);
				}
			}
		}.start();
	}

	/**
	 * Builds a FileModel for a remote or stored resource of msg. diskId becomes the loadable URL,
	 * and the thumbnail, the origin flag and the source fields come from msg.
	 */
	protected static FileModel createFileModel(String diskId, String fileName, DMessageModel msg, long size){
		FileModel fileModel = new FileModel();

		String thumbpath = null;
		String url;
		// HTTP URLs are used unchanged. A value with no scheme known to Universal Image Loader is
		// wrapped with the STORE scheme, and any other scheme is kept as it is.
		if(HttpRequest.isStartWithHTTP(diskId))
			url = diskId;
		else if(ImageDownloader.Scheme.ofUri(diskId) == ImageDownloader.Scheme.UNKNOWN)
			url = ImageDownloader.Scheme.STORE.wrap(diskId);
		else
			url = diskId;
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE) {
			ImageMessageContent imageMessageContent = (ImageMessageContent) msg.getMessageContent();
			fileModel.setOrigin(imageMessageContent.isOrigin());
		}
		else if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO) {
			VideoMessageContent videoMessageContent = (VideoMessageContent) msg.getMessageContent();
			if (!TextUtils.isEmpty(videoMessageContent.getThumbnail()))
				thumbpath = videoMessageContent.getThumbnail();
		}else if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_REMOTE_VIDEO) {
			RemoteVideoMessageContent remoteVideoMessageContent = (RemoteVideoMessageContent) msg.getMessageContent();
			if (!TextUtils.isEmpty(remoteVideoMessageContent.getThumbnail()))
				thumbpath = remoteVideoMessageContent.getThumbnail();
		}

		// With no file name given, the name is taken from the URL.
		if(TextUtils.isEmpty(fileName))
			fileName = FileUtil.getFileName(url);

		fileModel.setFileSize(size);
		fileModel.setLocatedType(4);
		fileModel.setDiskId(diskId);
		fileModel.setFilename(fileName);
		fileModel.setFilePath(url);
		fileModel.setThumbPath(thumbpath);
		fileModel.setSourceType(msg.getFromType());
		fileModel.setSourceId(msg.getFromId());
		fileModel.setSourceName(msg.getFromName());
		fileModel.setSourceDisplayName(msg.getSourceDisplayName());
		fileModel.setInlineMsgId(msg.getMsgId());
		// Image and mixed messages get file type 1, and every other message gets type 2.
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE || msg.getMsgType() == BaseMessageModel.MSG_TYPE_MIX)
			fileModel.setFileType(1);
		else
			fileModel.setFileType(2);
		return fileModel;
	}

	/**
	 * Loads every image, video, mixed and remote-video message of the conversation, oldest first,
	 * and converts them into resources.
	 */
	public static ArrayList<MessageResourceModel> getImageMessageResoueces(String talkWithId) {
		ConditionGroup typeConditionGroup = ConditionGroup.clause();
		typeConditionGroup.or(DMessageModel_Table.msg_type.eq(BaseMessageModel.MSG_TYPE_IMAGE))
				.or(DMessageModel_Table.msg_type.eq(BaseMessageModel.MSG_TYPE_VIDEO))
				.or(DMessageModel_Table.msg_type.eq(BaseMessageModel.MSG_TYPE_MIX))
				.or(DMessageModel_Table.msg_type.eq(BaseMessageModel.MSG_TYPE_REMOTE_VIDEO));

		List<DMessageModel> list = new Select()
				.from(DMessageModel.class)
				.where(DMessageModel_Table.talk_with_id.eq(talkWithId))
				.and(typeConditionGroup)
				.orderBy(DMessageModel_Table.send_time, true)
				.queryList();
		return getImageMessageResoueces(list);
	}

	/**
	 * Converts messages into browser resources. For each image, video or remote video, a local
	 * file that exists wins, otherwise the download URL is used, and a message that has neither is
	 * skipped. Mixed messages give one resource for each image part.
	 */
	public static ArrayList<MessageResourceModel> getImageMessageResoueces(List<DMessageModel> msgList) {
		ArrayList<MessageResourceModel> result = new ArrayList<>();

		int len = msgList.size();

		// Each message has its own try/catch. A malformed message is logged and skipped while the
		// rest are still processed, and the parts of a mixed message added before the error are
		// kept.
		for (int i = 0; i < len; i++) {
			try {
				DMessageModel tmpMsg = msgList.get(i);
				if (tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE
						|| tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO
						|| tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_REMOTE_VIDEO) {
					FileStorageMessageContent messageContent = (FileStorageMessageContent)tmpMsg.getMessageContent();
					String filePath = tmpMsg.getFilePath();
					String fileName = messageContent.getFileName();
					String diskId = messageContent.getDownloadUrl();

					// A local file needs a non-empty path that exists on disk. When the message
					// has no file name, the file's own name is used.
					if(!TextUtils.isEmpty(filePath)) {
						File file = new File(filePath);
						if (file.exists()) {
							if(TextUtils.isEmpty(fileName))
								fileName = file.getName();
							FileModel fileModel = FileModel.loadFile(file);
							fileModel.setDiskId(diskId);
							fileModel.setFilename(fileName);
							fileModel.setSourceType(tmpMsg.getFromType());
							fileModel.setSourceId(tmpMsg.getFromId());
							fileModel.setSourceName(tmpMsg.getFromName());
							fileModel.setSourceDisplayName(tmpMsg.getSourceDisplayName());
							fileModel.setInlineMsgId(tmpMsg.getMsgId());
							if(tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO) {
								VideoMessageContent videoMessageContent = (VideoMessageContent)messageContent;
								fileModel.setThumbPath(videoMessageContent.getThumbnail());
							}else if(tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_REMOTE_VIDEO) {
								RemoteVideoMessageContent remoteVideoMessageContent = (RemoteVideoMessageContent)messageContent;
								fileModel.setThumbPath(remoteVideoMessageContent.getThumbnail());
							}
							result.add(new MessageResourceModel(tmpMsg, fileModel, diskId));
							continue;
						}
					}

					// The remote fallback, taken when the local file is missing or absent. The
					// size comes from the storage content and defaults to 0.
					if(!TextUtils.isEmpty(diskId)){
						long size = 0;
						if(tmpMsg.getMessageContent() instanceof FileStorageMessageContent) {
							FileStorageMessageContent fileStorageMessageContent = (FileStorageMessageContent)tmpMsg.getMessageContent();
							size = fileStorageMessageContent.getSize();
						}
						FileModel fileModel = createFileModel(diskId, fileName, tmpMsg, size);
						result.add(new MessageResourceModel(tmpMsg, fileModel, diskId));
					}

				} else if (tmpMsg.getMsgType() == BaseMessageModel.MSG_TYPE_MIX) {
					// The content of a mixed message is a JSON array. Each element has msg_type
					// and a content string that is itself JSON, and for images that inner JSON
					// holds download_url and an optional size. Example: [{"msg_type":<image
					// type>,"content":"{\"download_url\":\"...\",\"size\":2048}"}]. An element
					// without download_url throws and ends this message's parts.
					JSONArray jsonArray = new JSONArray(tmpMsg.getContent());
					int len2 = jsonArray.length();
					for(int k = 0; k < len2; k++) {
						JSONObject jsonObject = jsonArray.getJSONObject(k);
						int msgType = jsonObject.getInt("msg_type");
						if(msgType == BaseMessageModel.MSG_TYPE_IMAGE) {
							String content = jsonObject.getString("content");
							JSONObject imageObject = new JSONObject(content);
							String diskId = imageObject.getString("download_url");
							long size = JsonUtil.getLong(imageObject, "size", 0L);
							FileModel fileModel = createFileModel(diskId, null, tmpMsg, size);
							result.add(new MessageResourceModel(tmpMsg, fileModel, diskId));
						}
					}
				}
			} catch (Throwable e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return result;
	}

	/**
	 * Lets the user pick one contact, group, department or account, and sends it as a card message
	 * to the given conversation. An optional leave message from the dialog follows it.
	 */
	public static void sendCardMessage(final Context context, final String talkWithCompany, final int talkWithType, final String talkWithId, final String talkWithName) {
		IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
		paramContext.setTitle(UITools.getLocaleTextResource(R.string.select_contact));
		paramContext.setDataType(1);
		paramContext.setHasLatelyChatConversation(false);
		paramContext.setOnlyChatEnable(true);
		Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(context, paramContext, new IContactApi.OnSingleSelectedListener() {
			protected EditText editText;
			@Override
			public boolean onSelected(final Activity selectorActivity, final SelectorModel selectorModel) {
				View view = View.inflate(selectorActivity, R.layout.send_card_msg_dialog_content_layout, null);
				TextView titleView = (TextView) view.findViewById(R.id.title_view);
				TextView content1View = (TextView) view.findViewById(R.id.content1_view);
				TextView content2View = (TextView) view.findViewById(R.id.content2_view);
				final EditText leavingMessageView = (EditText) view.findViewById(R.id.leaving_message_view);
				titleView.setText(R.string.send_to);
				content1View.setText(talkWithName);
				String content2;
				int cardType = selectorModel.getTalkWithType();
				if (cardType == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
					content2 = UITools.getLocaleTextResource(R.string.group_card);
				} else if (cardType == BaseMessageModel.TALK_WITH_TYPE_ORG) {
					content2 = UITools.getLocaleTextResource(R.string.department_card);
				} else if (cardType == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
					content2 = UITools.getLocaleTextResource(R.string.account_card);
				} else {
					content2 = UITools.getLocaleTextResource(R.string.personal_card);
				}
				// The second line reads like "[label] name", where the label depends on the chosen
				// item's talk-with type. Any type other than group, organization or account is
				// labelled as a personal card.
				content2 = "[" + content2 + "] " + selectorModel.getName();
				content2View.setText(content2);
				CommonDialog2.Builder builder = new CommonDialog2.Builder(selectorActivity);
				builder.setTitle(null);
				builder.setView(view);
				builder.setOnClickListener(new CommonDialog2.OnButtonItemClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final View view, final int which) {
						dialog.dismiss();
						// Hiding the soft keyboard and sending run 50 ms after the dismissal, on
						// the UI handler. Both buttons hide the keyboard, and only the positive
						// one sends.
						BaseApplication.uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager.hideSoftInputFromWindow();
								if (which == DialogInterface.BUTTON_POSITIVE) {
									DMessageModel msgEntity = LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_CARD).toDModel();
									// The new card content is filled in, and
									// refreshByMessageContent is then called so the model reflects
									// the card fields before it is saved.
									CardMessageContent messageContent = (CardMessageContent) msgEntity.getMessageContent();
									messageContent.setCardType(selectorModel.getTalkWithType());
									messageContent.setCardId(selectorModel.getId());
									messageContent.setCardName(selectorModel.getName());
									msgEntity.refreshByMessageContent();
									MessageHelper.saveAndSendMessage(msgEntity);
									// A leave message that is blank or only whitespace is not
									// sent.
									if (!StringUtil.isNullOrWhiteSpace(leavingMessageView.getText().toString())) {
										MessageHelper.saveAndSendMessage(LinkMessageClient.createMsgModelStatic(talkWithCompany, talkWithId, talkWithName, talkWithType, BaseMessageModel.MSG_TYPE_TEXT, leavingMessageView.getText().toString()).toDModel());
									}
									selectorActivity.finish();
									BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.send_success), Toast.LENGTH_SHORT);
								}
							}
						}, 50L);
					}
				});
				builder.setPositiveButton(UITools.getLocaleTextResource(R.string.ok));
				builder.setNegativeButton(R.string.cancel);
				CommonDialog2 dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		context.startActivity(intent);
	}

	/**
	 * Unwraps one level of a camouflaged message and returns its inner message's type. Every other
	 * message returns its own type.
	 */
	public static int getRealMsgType(DMessageModel msgEntity) {
		if(msgEntity.getMsgType() == BaseMessageModel.MSG_TYPE_CAMOF) {
			CamofMessageContent camofMessageContent = (CamofMessageContent) msgEntity.getMessageContent();
			return camofMessageContent.getInnerMsg().getMsgType();
		}else{
			return msgEntity.getMsgType();
		}
	}
	/**
	 * Returns the inner message for a camouflaged message, and msgEntity itself for any other
	 * message.
	 */
	public static DMessageModel getRealMsg(DMessageModel msgEntity) {
		if(msgEntity.getMsgType() == BaseMessageModel.MSG_TYPE_CAMOF) {
			CamofMessageContent camofMessageContent = (CamofMessageContent) msgEntity.getMessageContent();
			return camofMessageContent.getInnerMsg();
		}else{
			return msgEntity;
		}
	}

	/**
	 * 处理客户端不支持类型的消息内容：
	 * 1、判断对方是否扩展了需要老版本客户端做提示的功能，如果需要，则转换为特殊的文本消息，正常显示
	 * 2、如果对方无需老版本提示，则不在聊天窗口上显示消息
	 */
	public static boolean processUnkonwMsg(MessageModel msgEntity) {
		if(msgEntity.isHint4OldClient()) {
			msgEntity.setMsgType(BaseMessageModel.MSG_TYPE_UNKONW);
			msgEntity.setIsVisible(true);
			msgEntity.setKeyword(UITools.getString(R.string.no_implement_msg_content));
			}
		else{
			msgEntity.setIsVisible(false);
		}
		// The return value is the flag set by one of the two branches: true exactly when the
		// sender asked older clients to show a hint.
		return msgEntity.getIsVisible();
	}

	/**
	 * Runs the two startup resets in order on the computation scheduler. EmptyNextAction and
	 * EmptyThrowableAction ignore the results and swallow any error.
	 */
	public static void initAllMsgWhenStart() {

		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
				MessageOperateApi.setInitDataStatusSendFailed();
				MessageHelper.resetAllCallMsgStateWhenStart();
			}

		}).subscribeOn(Schedulers.computation())
				.subscribe(new EmptyNextAction(),
						new EmptyThrowableAction());

	}

	/**
	 * Marks every unplayed voice or video call message as played, and writes a local description
	 * of the call. It is skipped entirely while a call is in progress, so that the live call's
	 * message is not changed.
	 */
	public static void resetAllCallMsgStateWhenStart() {
		if(ChatRtcPlugin.isTalking()){
			return;
		}

		Where<DMessageModel> query = new Select().from(DMessageModel.class)
				.where(DMessageModel_Table.is_voice_played.eq(false));
		ConditionGroup msgTypeCondition = ConditionGroup.clause();
		msgTypeCondition.or(DMessageModel_Table.msg_type.eq(BaseMessageModel.MSG_TYPE_VIDEO_CALL));
		msgTypeCondition.or(DMessageModel_Table.msg_type.eq(BaseMessageModel.MSG_TYPE_VOICE_CALL));
		query.and(msgTypeCondition);
		query.and(DMessageModel_Table.is_voice_played.eq(false));
		List<DMessageModel> data = query.queryList();
		for(DMessageModel msg : data){
			try {
				msg.setPlayed(true);
				JSONObject extraInfo = msg.getLocalExtraInfo();
				// Messages without local extra info start from an empty JSON object.
				if(extraInfo == null)
					extraInfo = new JSONObject();
				String desc;
				// With no playDurationString, the description reads as a video or voice meeting
				// that was not connected. Otherwise it reads as the meeting duration followed by
				// that string.
				if(!extraInfo.has("playDurationString")) {
					if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO_CALL)
						desc = "视频会议未接通";
					else
						desc = "语音会议未接通";
				} else{
					String playDurationString = JsonUtil.getString(extraInfo, "playDurationString");
					if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_VIDEO_CALL)
						desc = "视频会议时长 " + playDurationString;
					else
						desc = "语音会议时长 " + playDurationString;
				}
				// The description is written under desc, and save() stores it together with the
				// played flag. A failure on one message is logged and the loop moves on to the
				// next.
				extraInfo.put("desc", desc);
				msg.setLocalExtraInfo(extraInfo);
				msg.save();
			}catch (Throwable e){
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
}
