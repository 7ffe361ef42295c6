/*
 * Runs an Android screen for writing a new microblog post, a forward or a comment, with every
 * input gathered into one TweetInfo object. initData fills that object from one of three sources:
 * a saved draft, plain intent extras, or a "blogParams" map. It then picks the posting accounts
 * and reshapes the toolbar for the edit type. Button clicks and the results of picker screens
 * (onActivityResult, keyed by request code) change tweetInfo and the labels that mirror it. The
 * tick button validates through checkWbVailed and sends the post through publishBlog, while both
 * back paths go through DraftBack, which may store a draft. initData reads the bound views, so
 * they must exist before it runs.
 */
package com.quaviro.tweet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.LocationActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.blog.DraftsUtil;
import com.quaviro.sled.blog.TweetBlogHelper;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.fragment.MicroblogProjectTopicListFragment;
import com.quaviro.sled.fragment.PhotographFragment;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ExpressionsLayout;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicroblogEditActivity extends CMBaseActivity implements View.OnClickListener {
	/**
	 * Toolbar and layout views bound in initViews; in forward and comment mode initData hides the
	 * picture, photo, disk and visibility controls.
	 */
	private View btnAt,  btnPic, btnDisk, btnTopic,
			  menuLayout, tagTriangle, btnTakePhoto, posSecretLayout;
	private ImageView btnMore,btnFace;
	/**
	 * blogLength shows the remaining character count, btnSecret the visibility choice, and
	 * btnLocCommFw either the location or the comment/forward toggle, depending on editType.
	 */
	private TextView btnTitle, blogLength, btnSecret, btnLocCommFw;
	/**
	 * One popup shared by the account list and the visibility list; its content view, size and
	 * dismiss listener are replaced before each show.
	 */
	private PopupWindow popupWindow;
	/**
	 * Both popup views are built lazily on their first click and reused after that.
	 */
	private MicroblogPopScrollView titlePopView;
	private MicroblogPopView secretPopView;
	private GridView gridView;
	private MicroblogEditText microblogEdittext;
	/**
	 * Measured in initData; used for the account popup width and, as a quarter, passed to the edit
	 * text in onResume.
	 */
	private int SCREEN_WIDTH;
	/**
	 * True when the content came from a draft or an "info" extra; it selects setView, keeps the
	 * draft's own account, and makes DraftBack save without asking.
	 */
	private boolean hasInfo = false;
	private static List<String> picPaths;
	/**
	 * Accounts that may post; initData moves the current user's account to index 0, so index 0 is
	 * the default.
	 */
	private List<BlogAccountModel> accountModels;
	private MicroblogMenuAdapter menuAdapter;
	
	//EditType 转发为0，评论为1，微博为2
	private int editType = 0,isForward = 0,asComment = 0;
	
	private int accountIndex = -1;//账号下标
	private boolean isSingleAccount;//只能使用单个账号时为true
	private boolean isReply;
	public String PATH_TAKE_PHOTO;// 拍照的路径
	/**
	 * Request code for the single department/group selector; it is distinct from the other codes
	 * used here (0, 1, 2, 3, 5, 7, 9, 10).
	 */
	private static final int REQUEST_CODE_GET_TARGET = 0x14;
	/**
	 * Visibility labels from resources; their positions match the ITEM_ constants below.
	 */
	private String[] ARR_SECRET_ITEMS;
	/**
	 * The post being edited; publishBlog, checkWbVailed and DraftBack all read from it.
	 */
	private TweetInfo tweetInfo;

	/**
	 * isTopicInput marks that the picker was opened by typing the topic trigger, so the topic
	 * result removes that typed character; onResume clears both flags.
	 */
	private boolean isTopicInput, isAtInput;
	private ExpressionsLayout uiExpressionsLayout;
	
	//选择可见范围项目
	private static final int ITEM_DEPARTMENT = 0;
	/**
	 * These are positions in the visibility popup, not the privateType stored in tweetInfo:
	 * department 0 stores type 1, group 1 stores 0, project 2 stores 3, private 3 stores 2, public
	 * 4 stores 4.
	 */
	private static final int ITEM_GROUP = 1;
	private static final int ITEM_PROJECT = 2;
	private static final int ITEM_PRIVATE = 3;
	private static final int ITEM_PUBLIC = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The blog configuration is reloaded before the layout is built and initData runs.
		MicroblogTweetManager.reloadBlogConfig();
		setContentView(R.layout.activity_microblog_edit);
		
		// Runs after setContentView because it reads and writes the bound views.
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen closes the bottom menu and brings the keyboard back.
		showSoftInput();
		// The size argument is a quarter of the screen width, e.g. 270 for a 1080 px screen.
		microblogEdittext.setData(tweetInfo, SCREEN_WIDTH/4);
		// onActivityResult runs before onResume, so a topic result has already used isTopicInput
		// by the time it is reset here.
		isTopicInput = false;
		isAtInput = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		btnAt = findViewById(R.id.microblog_btn_at);
		btnPic = findViewById(R.id.microblog_btn_pic);
		btnDisk = findViewById(R.id.microblog_btn_disk);
		btnTopic = findViewById(R.id.microblog_btn_topic);
		menuLayout = findViewById(R.id.microblog_menu_layout);
		tagTriangle = findViewById(R.id.microblog_tag_triangle);
		btnTakePhoto = findViewById(R.id.microblog_btn_take_photo);
		posSecretLayout = findViewById(R.id.microblog_pos_secret_layout);
		btnMore = (ImageView) findViewById(R.id.microblog_btn_more);
		btnFace = (ImageView) findViewById(R.id.microblog_btn_face);
		gridView = (GridView) findViewById(R.id.microblog_gridview);

		btnTitle = (TextView) findViewById(R.id.microblog_title);
		blogLength = (TextView) findViewById(R.id.microblog_info_length);
		btnSecret = (TextView) findViewById(R.id.microblog_btn_secret);
		btnLocCommFw = (TextView) findViewById(R.id.microblog_btn_loc_comm_fw);
		uiExpressionsLayout = (ExpressionsLayout) findViewById(R.id.wb_expressions_layout);
		microblogEdittext = (MicroblogEditText) findViewById(R.id.microblog_edittext);
		
		// The placeholder content view is replaced before every show.
		popupWindow = new PopupWindow(new View(getApplicationContext()), LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Focusable, outside-touchable and given a background drawable so that a tap outside the
		// popup dismisses it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.anim.msgctr_popup_window_animation);
		popupWindow.update();
		
		// The expressions panel takes the same height as the bottom menu, so switching between the
		// grid and the faces does not resize the area.
		int expHeight = (int)getResources().getDimension(R.dimen.wb_bottom_menu_height);
		uiExpressionsLayout.setExpressionHeight(expHeight);
	}
	@Override
	protected void initListeners() {
		super.initListeners();
		btnAt.setOnClickListener(this);
		btnPic.setOnClickListener(this);
		btnDisk.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnFace.setOnClickListener(this);
		btnTopic.setOnClickListener(this);
		
		// The account chooser is wired only when more than one account exists; setSingleAccount
		// and setMultiAccount change this binding later.
		if (!isSingleAccount) {
			btnTitle.setOnClickListener(this);
			tagTriangle.setOnClickListener(this);
		}
		
		btnSecret.setOnClickListener(this);
		btnLocCommFw.setOnClickListener(this);
		btnTakePhoto.setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_tick).setOnClickListener(this);
		
		microblogEdittext.setOnMicroblogEditCallback(new MicroblogEditText.MicroblogEditCallback() {
			
			// Typing the topic trigger opens the topic picker on request code 1 and sets the flag,
			// so the result deletes the trigger before inserting "#topic#".
			public void onTopicInput() {
				gotoTopicActivity();
				isTopicInput = true;
			}
			
			public void onLinkInput() {
				
			}
			
			public void onEditTextClick() {
				showSoftInput();
			}
			
			public void onAtInput() {
				isAtInput = true;
			}

			
			// The counter is hidden while 10 or more characters remain. For example, with a limit
			// of 140 and a BlogHelper length of 135, "5" shows in black; at 150 it shows "-10" in
			// red; at 100 it stays hidden.
			public void onEditInput(String text) {
				if (text != null) {
					// This trimmed-length text is overwritten in both visible branches and stays
					// hidden in the other one.
					blogLength.setText(String.valueOf(MicroblogTweetManager.MAX_CONTENT_LENGTH - text.trim().length()));
					int textLength = MicroblogTweetManager.MAX_CONTENT_LENGTH
							- BlogHelper.getBlogTextLength(text, true);
					if (textLength < 0) {
						blogLength.setVisibility(View.VISIBLE);
						blogLength.setText(String.valueOf(textLength));
						blogLength.setTextColor(getResources().getColor(R.color.red));
					} else if (textLength < 10) {
						blogLength.setVisibility(View.VISIBLE);
						blogLength.setText(String.valueOf(textLength));
						blogLength.setTextColor(getResources().getColor(R.color.black));
					} else {
						blogLength.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tag holds a drawable resource id, and the branches below choose the action
				// by that id.
				int img_res_id = (Integer) view.getTag();
				if (img_res_id == R.drawable.mb_item_disk_file_selector) {
				} else if (img_res_id == R.drawable.mb_item_local_file_selector) {
					ModuleApiManager.getDiskApi().goLocalSendMsg(MicroblogEditActivity.this,
									MicroblogEditActivity.this, 1, 
									ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
				} else if (img_res_id == R.drawable.mb_item_at_selector) {
					// With private visibility (type 2) the contact selector gets 1 as its last
					// argument instead of 9; both results come back on request code 7.
					if (tweetInfo.getPrivateType() == 2) {
						ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, 7,
								UITools.getLocaleTextResource(R.string.contact), 1, null);
					} else {
						ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, 7,
								UITools.getLocaleTextResource(R.string.contact), 9, null);
					}
				} else if (img_res_id == R.drawable.mb_item_topic_selector) {
					gotoTopicActivity();
				} else if (img_res_id == R.drawable.mb_item_long_wb_selector) {
				}
			}
		});
		uiExpressionsLayout.setOnFaceClickListener(new ExpressionsLayout.OnFaceClickListener() {
			
			
			// 单击表情
			public void faceClick(String faceName) {
				// Adds the chosen face to the text field.
				microblogEdittext.addFace(faceName);
			}
		});
	}
	
	private void initData() {
		// A draft extra takes priority; without it, the presence of "blogParams" decides between
		// the plain-intent branch and the parameter branch.
		hasInfo = getIntent().getBooleanExtra("hasDrafts", false);
		// publishBlog later reads this definition back and passes it to tweetMicroblog.
		microblogEdittext.getFieldView().setImageDefinition(1);
		// Stays null unless the intent or blogParams supplies an account; a null value falls back
		// to all of the user's own accounts below.
		BlogAccountModel accountModel = (BlogAccountModel) getIntent()
				.getSerializableExtra("account");
		if (hasInfo) {
			DraftModel draftModel = getIntent().getParcelableExtra("draft");
			// The draft's stored text is turned back into a TweetInfo, and its saved draft type
			// restores the edit mode.
			tweetInfo = DraftsUtil.StringTotweet(draftModel.getDraftData());
			editType = draftModel.getDraftType();
		} else if (!getIntent().hasExtra("blogParams")) {
			tweetInfo = TweetBlogHelper.getInfoFromIntent(this, getIntent(), null);
			// Without a "type" extra the screen edits a new post (2); a "picPath" image is
			// attached only if that file exists.
			editType = getIntent().getIntExtra("type", 2);
			if (getIntent().hasExtra("picPath")) {
				File f = new File(getIntent().getStringExtra("picPath"));
				if (f.exists()) {
					microblogEdittext.getFieldView().addImage(f);
				}
			}
		} else {// 通过参数传入的内容
			tweetInfo = TweetBlogHelper.getInfoFromIntent(this, getIntent(), null);
			// Values arrive as strings, so numeric fields are parsed below.
			HashMap<String, String> params = (HashMap<String, String>) getIntent()
					.getSerializableExtra("blogParams");
			editType = getIntent().getIntExtra("type", 2);
			
			// authorID is tried as a blog account id, then as a group id, then as an account id;
			// the first match found wins.
			if (params.containsKey("authorID") && !StringUtil.isNullOrWhiteSpace(params.get("authorID"))) {
				accountModel = MicroblogOperateApi.getBlogAccountModel(params
						.get("authorID"));
				if (accountModel == null) {
					accountModel = MicroblogOperateApi
							.getBlogAccountModelByGroupId(params
									.get("authorID"));
				}
				if (accountModel == null) {
					accountModel = MicroblogOperateApi
							.getBlogAccountModelByAccountId(params
									.get("authorID"));
				}
			}
			
			//设置可见范围
			if (params.containsKey("privateType")) {
				// A non-numeric value throws NumberFormatException out of initData.
				int privateType = Integer.parseInt(params.get("privateType"));
				tweetInfo.setPrivateType(privateType);
				// These param codes are 0 group, 1 department, 2 private and 3 project, each
				// marked private; any other value only sets privateType.
				switch (privateType) {
				case 0:// 小组
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateGroup(params.get("privateInstanceID"));
					tweetInfo.setPrivateGroupName(params.get("privateName"));
					
					// Without a passed name, the group is looked up by id; if it is missing, a
					// toast is shown and the name stays empty.
					if (params.containsKey("privateName")) {
						tweetInfo.setPrivateGroupName(params.get("privateName"));
					} else {
						DGroupModel groupmodel = DGroupModel.getById(params.get("privateInstanceID"));
						if(groupmodel != null)
						{
							tweetInfo.setPrivateGroupName(groupmodel.getName());
						}
						else
						{
							Toast.makeText(currentActivity, UITools.getLocaleTextResource(R.string.group_not_exist), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 1:// 部门
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateDepartment(params.get("privateInstanceID"));
					// Same fallback as for groups: a lookup by id, then a toast if the department
					// is unknown.
					if (params.containsKey("privateName")) {
						tweetInfo.setPrivateDepartmentName(params.get("privateName"));
					} else {
						DOrganizationModel mode = DOrganizationModel.getById(params.get("privateInstanceID"));
						if(mode != null)
						{
							tweetInfo.setPrivateDepartmentName(mode.getName());
						}
						else
						{
							Toast.makeText(currentActivity, UITools.getLocaleTextResource(R.string.department_not_exist), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case 2:// 私密可见
					tweetInfo.setPrivate(1);
					break;
				case 3:// 项目
					tweetInfo.setPrivate(1);
					// A project without "privateName" has no title, and checkWbVailed rejects that
					// at publish time with the project error.
					BlogProjectTopicModel projectModel = new BlogProjectTopicModel();
					projectModel.setTopicId(params.get("privateInstanceID"));
					if (params.containsKey("privateName")) {
						projectModel.setTitle(params.get("privateName"));
					}
					tweetInfo.setProjectModel(projectModel);
					break;
				default:
					break;
				}
			}
			

			if (params.containsKey("content")) {
				tweetInfo.setContent(params.get("content"));
			}

			if (params.containsKey("images")) {
				// Expects a JSON array of path strings, e.g. ["a.jpg","b.jpg"] adds two pictures;
				// malformed JSON prints a stack trace and keeps only the paths parsed before the
				// error.
				String images = params.get("images");
				JSONArray array = null;
				try {
					array = new JSONArray(images);
					for (int i = 0; i < array.length(); i++) {
						String imagePath = array.getString(i);
						tweetInfo.addTweetPic(imagePath);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Copies the parameter content, location and pictures into the edit field.
			setView();
		}

		if (accountModel != null) {
			accountModels = new ArrayList<BlogAccountModel>();
			accountModels.add(accountModel);
		} else {
			accountModels = MicroblogOperateApi.getSelfMicroblogAccount();
		}
		// Without any account the screen closes with a toast and the rest of setup is skipped.
		if (accountModels == null || accountModels.size() <= 0) {
			finish();
			Toast.makeText(getApplicationContext(),
					UITools.getLocaleTextResource(R.string.please_synchronous_dynamic_account), Toast.LENGTH_LONG).show();
			return;
		}

		//把当前用户的账号放最前面
		String self = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
		// For example, [A, B, self] becomes [self, A, B]; only the first match is moved.
		for (int i = 0; i < accountModels.size(); i++) {
			if (accountModels.get(i).getAccountId().equals(self)) {
				BlogAccountModel ba = accountModels.remove(i);
				accountModels.add(0, ba);
				break;
			}
		}
		
		// A full TweetInfo passed as "info" replaces the one built above and is treated like a
		// draft, using the first account.
		if (getIntent().hasExtra("info")) {
			tweetInfo = (TweetInfo) getIntent().getSerializableExtra("info");
			tweetInfo.setAccountModel(accountModels.get(0));
			hasInfo = true;
		}

		// A draft keeps the account it was saved with, while new content takes the first account.
		if (hasInfo) {
			btnTitle.setText(tweetInfo.getAccountModel().getAccountName());
		} else {
			btnTitle.setText(accountModels.get(0).getAccountName());
			tweetInfo.setAccountModel(accountModels.get(0));
		}
		if (accountModels.size() == 1) {
			isSingleAccount = true;
		}
		if (editType == 2) { // 微博
			picPaths = new ArrayList<String>();
			if (!hasInfo) {
				// #话题#
				String topic = getIntent().getStringExtra("topic");
				if (topic != null) {
					topic = "#" + topic + "#";
					tweetInfo.setContent(topic);
					microblogEdittext.insertContent(topic);
				}

				// @名字
				String at = getIntent().getStringExtra("at");
				if (at != null) {
					at = "@" + at + " ";
					tweetInfo.setContent(at);
					microblogEdittext.insertContent(at);
				}

				// 项目
				BlogProjectTopicModel projModel = (BlogProjectTopicModel) getIntent()
						.getSerializableExtra("proj");
				// Project, group and department extras each force single-account mode; when more
				// than one is given, the last applied (department) sets privateType.
				if (projModel != null) {
					setSingleAccount();
					tweetInfo.setProjectModel(projModel);
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateType(3);
				}

				// 小组
				String groupId = getIntent().getStringExtra("groupId");
				if (groupId != null) {
					setSingleAccount();
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateType(0);
					tweetInfo.setPrivateGroup(groupId);
					tweetInfo.setPrivateGroupName(getIntent().getStringExtra(
							"groupName"));
				}
				// 部门
				String dprtId = getIntent().getStringExtra("dprtId");
				if (dprtId != null) {
					setSingleAccount();
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateType(1);
					tweetInfo.setPrivateDepartment(dprtId);
					tweetInfo.setPrivateDepartmentName(getIntent()
							.getStringExtra("dprtName"));
				}
			} else {
				// A post restored from a draft reloads its text, location and pictures.
				setView();
			}
		} else if (editType == 0){ // 转发 
			// Forwarding allows text only, and btnLocCommFw becomes the "also comment" toggle.
			btnPic.setVisibility(View.GONE);
			btnTakePhoto.setVisibility(View.GONE);
			btnSecret.setVisibility(View.GONE);
			btnMore.setVisibility(View.INVISIBLE);
			btnDisk.setVisibility(View.GONE);
			btnLocCommFw.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
			btnLocCommFw.setMaxWidth((int) UnitConverter.applyDimension(currentActivity, 1, 240.0F));
			if (hasInfo) {
				microblogEdittext.insertContent(tweetInfo.getContent());
				// The saved comment flag is restored and shown by the retweet icon.
				asComment = tweetInfo.isComment();
				if (asComment == 0) {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
				microblogEdittext.setSelection(0);
			} else {
				microblogEdittext.getEditText().setHint(R.string.say_something_about_share);
			}
		} else if (editType == 1) {		// 评论
			// Comment mode always sets the comment flag, so the toggle drives isForward instead.
			asComment = 1;
			tweetInfo.setComment(asComment);
			btnPic.setVisibility(View.GONE);
			btnDisk.setVisibility(View.GONE);
			btnTakePhoto.setVisibility(View.GONE);
			btnSecret.setVisibility(View.GONE);
			btnMore.setVisibility(View.INVISIBLE);
			btnLocCommFw.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
			btnLocCommFw.setText(UITools.getLocaleTextResource(R.string.str_microblog_is_forward));
			btnLocCommFw.setMaxWidth((int) UnitConverter.applyDimension(currentActivity, 1, 240.0F));
			if (hasInfo) {
				microblogEdittext.insertContent(tweetInfo.getContent());
				// The saved forward flag is restored and shown by the icon.
				isForward = tweetInfo.isForward();
				if (isForward == 0) {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
			} else {
				microblogEdittext.getEditText().setHint(R.string.write_comments);
			}
		}

		// grid view
		menuAdapter = new MicroblogMenuAdapter();
		gridView.setAdapter(menuAdapter);

		// 可见范围
		ARR_SECRET_ITEMS = this.getResources().getStringArray(R.array.arr_mb_secret_items);

		// 计算屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		SCREEN_WIDTH = dm.widthPixels;
		
		// The checks run in order (private, project, group, department), so a later match
		// overwrites the label; a project, group or department also disables the button, fixing
		// the visibility.
		if (tweetInfo.getPrivateType() == 2) {
			btnSecret.setText(ARR_SECRET_ITEMS[3]);
		}
		if (tweetInfo.getProjectModel() != null) {
			btnSecret.setText(ARR_SECRET_ITEMS[2] + ":" + tweetInfo.getProjectModel().getTitle());
			btnSecret.setEnabled(false);
		}
		if (tweetInfo.getPrivateGroupName() != null && !tweetInfo.getPrivateGroupName().trim().equals("")) {
			btnSecret.setText(ARR_SECRET_ITEMS[1] + ":" + tweetInfo.getPrivateGroupName());
			btnSecret.setEnabled(false);
		}
		if (tweetInfo.getPrivateDepartmentName() != null && !tweetInfo.getPrivateDepartmentName().trim().equals("")) {
			btnSecret.setText(ARR_SECRET_ITEMS[0] + ":" + tweetInfo.getPrivateDepartmentName());
			btnSecret.setEnabled(false);
		}
		
		// 拍照路径
		PATH_TAKE_PHOTO = DirectoryUtil.getDCIMDirectory() + "/IMG_" + DateUtil.generateFileName() + ".jpg";
		// Run once the accounts and views are ready, so the current user's account is selected and
		// the triangle is hidden.
		if (isSingleAccount) {
			setSingleAccount();
		}
	}

	/*
	 * 设置微博附件信息
	 */
	protected void setView() {
		microblogEdittext.insertContent(tweetInfo.getContent());
		String location = null;
		if( tweetInfo.getLocation()!=null) {
			// The location is stored as a Gson JsonObject; its JSON text is parsed again with
			// org.json.
			location = tweetInfo.getLocation().toString();
		}
		if (location != null) {
			try {
				JSONObject localJson = new JSONObject(location);
				// getString throws if "addr" is absent, so the catch leaves the label unchanged in
				// that case.
				String addr = localJson.getString("addr"); // 地址名
				if (addr == null || addr.trim().equals("")) {
					double latitude = localJson.getDouble("latitude"); // 经纬度
					double longitude = localJson.getDouble("longitude"); // 经纬度
					// "#.00" keeps two decimals and may drop a leading zero, e.g. 116.4074 gives
					// "116.41" and 0.5 gives ".50".
					DecimalFormat df = new DecimalFormat("#.00");
					String longitude_str = df.format(longitude);
					String latitude_str = df.format(latitude);
					addr = StringUtil.format(UITools.getLocaleTextResource(R.string.not_get_place_names), longitude_str, latitude_str);
				}
				btnLocCommFw.setText(addr);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		// 图片
		if (tweetInfo.getTweetPics() != null) {
			List<Object> fileList = new ArrayList<Object>();
			for (String path : tweetInfo.getTweetPics()) {
				fileList.add(new File(path));
			}
			
			microblogEdittext.getFieldView().setValue(fileList);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, and each case expects a non-null data intent.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 5:		// 地理位置
				String sloc = data.getStringExtra("location");
				if (sloc != null) {
					try {
						JSONObject localJson = new JSONObject(sloc);

						String addr = null;
						if (localJson.has("addr")) {
							addr = localJson.getString("addr"); // 地址名
						}

						// Coordinates without a place name get a generated "not get place names"
						// label, which is also written back into the JSON so the stored location
						// always has "addr".
						if (addr == null || addr.trim().equals("")) { // 如果没有地址名，生成地址名
							double latitude = localJson.getDouble("latitude"); // 经纬度
							double longitude = localJson.getDouble("longitude"); // 经纬度

							DecimalFormat df = new DecimalFormat("#.00");
							String longitude_str = df.format(longitude);
							String latitude_str = df.format(latitude);
							addr = StringUtil.format(UITools.getLocaleTextResource(R.string.not_get_place_names),
									longitude_str, latitude_str);
							localJson.put("addr", addr);
							sloc = localJson.toString();
						}
						
						// Converted to a Gson JsonObject, the type that setView and DraftBack read
						// back.
						tweetInfo.setLocation(new Gson().fromJson(sloc, JsonObject.class));
						btnLocCommFw.setText(addr);
						btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.mb_btn_pos_p), null, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					// A result without a location clears it and resets the label to the
					// insert-location prompt.
					tweetInfo.setLocation(null);
					btnLocCommFw.setText(UITools.getLocaleTextResource(R.string.str_microblog_insert_location));
				}
				break;
			case REQUEST_CODE_GET_TARGET:
				SelectorModel m = (SelectorModel)data.getSerializableExtra("selectorData");
				// The type of the raw selection decides whether id and name fill the group fields
				// or the department fields; other types are ignored.
				Object raw = m.getRaw();
				
				String id = data.getStringExtra("id"); // 该id可能是账户id，也可能是组id
				String name = data.getStringExtra("name");
				if (raw instanceof DGroupModel) {
					tweetInfo.setPrivateGroupName(name);
					tweetInfo.setPrivateGroup(id);
					if (name != null) {
						btnSecret.setText(ARR_SECRET_ITEMS[1] + ":" + name);
					}
				} else if(raw instanceof DOrganizationModel) {
					tweetInfo.setPrivateDepartmentName(name);
					tweetInfo.setPrivateDepartment(id);
					if (name != null) {
						btnSecret.setText(ARR_SECRET_ITEMS[0] + ":" + name);
					}
				}
				break;
			case 0:		// 选择图片
				ArrayList<String> sels = data.getStringArrayListExtra("sel_pics");
				// The selection replaces the whole picture list; the edit field is not updated
				// here.
				tweetInfo.setTweetPics(sels);

				break;
			case 1:		// 话题
				String topic = data.getStringExtra("topic");
				if (null != topic) {
					// The typed trigger sits just before the cursor and is removed, e.g. text "hi
					// #" with the cursor at 4 becomes "hi " with the cursor at 3.
					if (isTopicInput) {
						String tempText = microblogEdittext.getText();
						int pos = microblogEdittext.getSelectionStart();
						tempText = tempText.substring(0, pos-1) + tempText.substring(pos);
						microblogEdittext.setText(tempText);
						microblogEdittext.setSelection(pos-1);
					}
					// The topic is wrapped in "#" on each side only where missing, e.g. "work" and
					// "#work" both become "#work#".
					if (!topic.startsWith("#")) {
						topic = "#" + topic;
					}
					if (!topic.endsWith("#")) {
						topic += "#";
					}
					microblogEdittext.insertContent(topic + " ");
				}
				break;
			case 2:		// 拍摄照片
				String path = data.getStringExtra("path");
				tweetInfo.addTweetPic(path);
				microblogEdittext.getFieldView().addImage(new File(path));
				break;
			case 7:		// @
				String at = "";

				if (data.hasExtra("user")) {
					ArrayList<SelectorModel> users = (ArrayList<SelectorModel>)data.getSerializableExtra("user");
					for (SelectorModel u : users) {
						at += ("@" + u.getName());
					}
				}
				if (data.hasExtra("account")) {
					ArrayList<SelectorModel> accounts = (ArrayList<SelectorModel>)data.getSerializableExtra("account");
					for (SelectorModel a : accounts) {
						at += ("@" + a.getName());
					}
				}
				
				if (at != null && !at.trim().equals("")) {
					microblogEdittext.insertContent(at + " ");
				}
				
				// A single selected name is inserted as its own "@name ".
				if (data.hasExtra("name")) {
					String accountName = data.getStringExtra("name");
					
					if (accountName != null) {
						microblogEdittext.insertContent("@" +  accountName.trim() + " ");
					}
				}
				
				break;
			case 9:		// 选择文件
				String sel = data.getStringExtra("path");
				if (sel != null) {
					// The chosen file is inserted as an inline " [file:name] " token, with the
					// name first passed through fileNameInvalidate.
					String link = " [file:" + MicroblogTweetManager.fileNameInvalidate(sel.trim()) + "] ";
					microblogEdittext.insertContent(link);
				}
				break;
			case 3:		// 项目
				boolean isNew = data.getBooleanExtra("is_new", false);
				LogPrint.debug("isNew: " + isNew);
				BlogProjectTopicModel projectModel = (BlogProjectTopicModel) data.getSerializableExtra("projectTopicModel");
				// The returned project replaces the current one, and the label becomes "<project
				// label>:<title>".
				tweetInfo.setProjectModel(projectModel);
				btnSecret.setText(ARR_SECRET_ITEMS[2] + ":" + projectModel.getTitle());
				break;
			case 10: 	// 图片路径
				String bitmap_path = data.getStringExtra("bitmap_path");
				LogPrint.debug("bitmap path: " + bitmap_path);
				break;
			default:
				break;
			}
		}
	}
	public void onClick(View view) {
		if (view.getId() == R.id.btn_back) {
			DraftBack();
		} else if (view.getId() == R.id.btn_tick) { // 发布
			// The check uses tweetInfo's content, which is empty or whitespace when nothing was
			// typed.
			String content = tweetInfo.getContent();
			if (content == null || content.trim().equals("")) {
				Toast.makeText(getApplicationContext(), R.string.you_have_not_input_content, Toast.LENGTH_LONG)
						.show();
				return;
			}
			
			// Each validation code shows its own toast; any result other than NO_ERROR stops
			// before publishing.
			int ret = checkWbVailed(tweetInfo);
			if (ret == MicroblogTweetManager.MAX_CONTENT_LENGTH_ERROR) {
				String title = StringUtil.format(UITools.getLocaleTextResource(R.string.no_more_than_n_character), "" + MicroblogTweetManager.MAX_CONTENT_LENGTH);
				Toast.makeText(getApplicationContext(), title , Toast.LENGTH_LONG)
						.show();
			} else if (ret == MicroblogTweetManager.PARAM_PRIVATE_DEPARTMENT_NULL_ERROR) {
				Toast.makeText(getApplicationContext(), UITools.getLocaleTextResource(R.string.please_select_a_department), Toast.LENGTH_LONG)
						.show();
			} else if (ret == MicroblogTweetManager.PARAM_PRIVATE_GROUP_NULL_ERROR) {
				Toast.makeText(getApplicationContext(), UITools.getLocaleTextResource(R.string.please_select_a_group), Toast.LENGTH_LONG).show();
			} else if (ret == MicroblogTweetManager.PARAM_PRIVATE_PROJECT_NULL_ERROR) {
				Toast.makeText(getApplicationContext(), UITools.getLocaleTextResource(R.string.please_select_a_project), Toast.LENGTH_LONG)
						.show();
			} else if (ret == MicroblogTweetManager.PARAM_ERROR) {
				Toast.makeText(getApplicationContext(),
						UITools.getLocaleTextResource(R.string.parameter_error), Toast.LENGTH_LONG).show();
			}
			if (ret != MicroblogTweetManager.NO_ERROR) {
				return;
			}

			publishBlog();
		} else if (view.getId() == btnAt.getId()) {
			if (tweetInfo.getPrivateType() == 2) {
				ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(this, 7,
						UITools.getLocaleTextResource(R.string.at_object), 1, null);
			} else {
				ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(this, 7,
						UITools.getLocaleTextResource(R.string.at_object), 9, null);
			}
		} else if (view.getId() == btnTopic.getId()) {
			gotoTopicActivity();
		} else if (view.getId() == btnTitle.getId() || view.getId() == tagTriangle.getId()) {
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			// The top of the visible frame gives the status bar height, which sets the popup's
			// vertical position.
			int STATUS_BAR_HEIGHT = frame.top;
			// The triangle turns 180 degrees in 200 ms and stays turned; the dismiss listener
			// below turns it back.
			final Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(200);
			animation.setFillAfter(true); // 图片保持动画结束后的状态
			tagTriangle.startAnimation(animation); // 开始动画
			
			if (accountModels == null || accountModels.size() <= 0) {
				return;
			}
			final String[] titles = new String[accountModels.size()];
			for (int i = 0; i < accountModels.size(); i++) {
				titles[i] = accountModels.get(i).getAccountName();
			}
			// Built once, so the titles captured on the first click are reused by later clicks.
			if (titlePopView == null) {
				titlePopView = new MicroblogPopScrollView(getApplicationContext(),
						1, titles, SCREEN_WIDTH / 3, 7, new MicroblogPopScrollView.ItemClickListener() {
							
							public void itemClick(int position) {
								// Picking an account sets it on tweetInfo and on the title, then
								// closes the popup.
								accountIndex = position;
								tweetInfo.setAccountModel(accountModels.get(accountIndex));
								btnTitle.setText(titles[accountIndex]);
								
								popupWindow.dismiss();
							}
						});
			}
			popupWindow.setContentView(titlePopView);
			popupWindow.setWidth(SCREEN_WIDTH / 3);
			popupWindow.setHeight(titlePopView.getViewHeight());
			// Placed just below the title bar: the parent's bottom plus the status bar height,
			// minus 15 px.
			popupWindow.showAtLocation(btnSecret, Gravity.TOP | Gravity.CENTER, 0, ((View)btnTitle.getParent()).getBottom() + STATUS_BAR_HEIGHT - 15);
			popupWindow.setAnimationStyle(R.style.PopDown_Center);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				public void onDismiss() {
					final Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true); // 图片保持动画结束后的状态
					tagTriangle.startAnimation(animation); // 开始动画
				}
			});
			LogPrint.debug("STATUS_BAR_HEIGHT: " + STATUS_BAR_HEIGHT);
		} else if (view.getId() == btnSecret.getId()) {
			if (secretPopView == null) {
				// The list width is three quarters of the visibility button's width.
				secretPopView = new MicroblogPopView(getApplicationContext(), 0,
						ARR_SECRET_ITEMS, btnSecret.getMeasuredWidth() * 3/4, new MicroblogPopView.ItemClickListener() {
							//不能改
					public void itemClick(int position) {
						String title = ARR_SECRET_ITEMS[position];
						// The shared popup may still hold the account list's dismiss listener;
						// clearing it stops a visibility choice from turning the triangle.
						popupWindow.setOnDismissListener(null);
						popupWindow.dismiss();

						switch (position) {
						case ITEM_DEPARTMENT://部门
							setSingleAccount();
							String department = tweetInfo.getPrivateDepartmentName();
							if (department != null && !department.equals("")) {
								title += ":" + department;
							}
							tweetInfo.setPrivate(1);
							tweetInfo.setPrivateType(1);
							// The label keeps the previously chosen department until the selector
							// result arrives on REQUEST_CODE_GET_TARGET.
							ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(MicroblogEditActivity.this, 
									REQUEST_CODE_GET_TARGET, UITools.getLocaleTextResource(R.string.my_department), 4, null);
							break;
						case ITEM_GROUP://分组
							setSingleAccount();
							String group = tweetInfo.getPrivateGroupName();
							if (group != null && !group.equals("")) {
								title += ":" + group;
							}
							tweetInfo.setPrivate(1);
							tweetInfo.setPrivateType(0);
							// Groups use the same request code; the type of the returned raw model
							// tells the two apart.
							ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(MicroblogEditActivity.this, 
									REQUEST_CODE_GET_TARGET, UITools.getLocaleTextResource(R.string.my_group), 2, null, null, null, null, null);
							break;
						case ITEM_PROJECT://项目
							setSingleAccount();
							BlogProjectTopicModel projModel = tweetInfo.getProjectModel();
							if (projModel != null) {
								String projectTitle = projModel.getTitle();
								if (projectTitle != null) {
									title += (":" + projectTitle);
								}
							}
							btnSecret.setText(title);
							tweetInfo.setPrivate(1);
							tweetInfo.setPrivateType(3);
							// The project picker returns on request code 3, which replaces the
							// project and its label.
							gotoProjectActivity();
							break;
						case ITEM_PRIVATE://私密可见
							setSingleAccount();
							tweetInfo.setPrivate(1);
							tweetInfo.setPrivateType(2);
							// Private visibility opens the contact selector on request code 7, so
							// the chosen people are inserted as @ mentions.
							ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(MicroblogEditActivity.this, 7,
									UITools.getLocaleTextResource(R.string.contact), 1, null);
							break;
						case ITEM_PUBLIC://公开可见
							// Public visibility restores the account chooser only when more than
							// one account exists.
							setMultiAccount();
							tweetInfo.setPrivate(0);
							tweetInfo.setPrivateType(4);
							break;
						default:
							break;
						}
						
						btnSecret.setText(title);
					}
				});
			}
			popupWindow.setContentView(secretPopView);
			popupWindow.setWidth(btnSecret.getMeasuredWidth() * 3 / 4);
			// For example, a 400 px button gives a 300 px list, placed 80 px in from the button's
			// left edge and above the bar by the list's height minus 30 px.
			popupWindow.showAtLocation(btnSecret, Gravity.TOP | Gravity.LEFT,
					btnSecret.getLeft() + btnSecret.getMeasuredWidth() * 1 / 5,
					((View) btnSecret.getParent()).getTop()
							- secretPopView.getViewHeight() + 30);
		} else if (view.getId() == btnLocCommFw.getId()) {
			// The same button means "also comment" when forwarding, "also forward" when
			// commenting, and location for a post.
			switch (editType) {
			case 0:
				if (asComment==1) {
					asComment=0;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					asComment=1;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
				tweetInfo.setComment(asComment);
				break;
			case 1:
				if (isForward==1) {
					isForward=0;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_uncomment), null, null, null);
				} else {
					isForward=1;
					btnLocCommFw.setCompoundDrawables(getDrawable2(R.drawable.icon_retweet_comment), null, null, null);
				}
				tweetInfo.setForward(isForward);
				break;
			case 2:
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LocationActivity.class);
				intent.putExtra("from", 1);
				// An existing location opens the location screen in view/edit mode; its result
				// returns on request code 5.
				if (tweetInfo.getLocation() != null) {
					intent.putExtra("is_view", true);
					intent.putExtra("is_edit", true);
				}
				startActivityForResult(intent, 5);
				break;
			default:
				break;
			}
		} else if (view.getId() == btnFace.getId()) { // 点击表情图标
			btnMore.setImageResource(R.drawable.mb_btn_more_selector);
			// The menu area holds either the face panel or the grid; pressing the button whose
			// panel is already showing returns to the keyboard.
			if (menuLayout.getVisibility() == View.GONE) {
				showMenuLayout();
				btnFace.setImageResource(R.drawable.mb_btn_keyboard_selector0);
				gridView.setVisibility(View.GONE);
				uiExpressionsLayout.setVisibility(View.VISIBLE);
			} else if (menuLayout.getVisibility() == View.VISIBLE) {
				if (gridView.getVisibility() == View.VISIBLE) {
					btnFace.setImageResource(R.drawable.mb_btn_keyboard_selector0);
					gridView.setVisibility(View.GONE);
					uiExpressionsLayout.setVisibility(View.VISIBLE);
				} else {
					showSoftInput();
				}
			}
		} else if (view.getId() == btnMore.getId()) { // 点击menu图标
			btnFace.setImageResource(R.drawable.tool_ic_face);
			if (menuLayout.getVisibility() == View.GONE) {
				showMenuLayout();
				btnMore.setImageResource(R.drawable.mb_btn_keyboard_selector0);
				uiExpressionsLayout.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			} else if (menuLayout.getVisibility() == View.VISIBLE) {
				if (uiExpressionsLayout.getVisibility() == View.VISIBLE) {
					btnMore.setImageResource(R.drawable.mb_btn_keyboard_selector0);
					uiExpressionsLayout.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					showSoftInput();
				}
			}
		} else if (view.getId() == btnTakePhoto.getId()) { //拍照
			// At most 9 pictures; the photo screen returns its file path on request code 2.
			if (tweetInfo.getTweetPics().size() < 9) {
				Intent intent = NormalFragmentActivity.makeIntent(this, PhotographFragment.class);
				startActivityForResult(intent, 2);
			}else {
				String warn = StringUtil.format(UITools.getLocaleTextResource(R.string.str_microblog_take_photo_warn), 9);
				Toast.makeText(getApplicationContext(), warn, Toast.LENGTH_SHORT).show();
				
			}
		} else if (view.getId() == btnPic.getId()) {
			microblogEdittext.getFieldView().tryAdd();
		} else if (view.getId() == btnDisk.getId()) {
			final ActionSheet actionSheet = new ActionSheet(this);
			// The second entry, disk files, is hidden when disk support is off; only the
			// local-file entry (index 0) does anything.
			boolean[] hides = {false, !ATCompileUtil.DISK_ENABLED};
			actionSheet.show(new String[]{UITools.getLocaleTextResource(R.string.local_file),
				UITools.getLocaleTextResource(R.string.disk_text) + UITools.getLocaleTextResource(R.string.file)}, 
					hides, new Method.Action1<Integer>() {
				public void invoke(Integer which) {
					if(which ==0) {
						ModuleApiManager.getDiskApi().goLocalSendMsg(MicroblogEditActivity.this,
								MicroblogEditActivity.this, 1,
								ModuleApiManager.getAuthApi().getLoginInfo().getUserId(), 1);
					}
					actionSheet.hide();
				}
			}, null, true);
		}
	}
	
	// 发布微博
	private void publishBlog() {
		
		// The picture list is rebuilt from what the field view currently holds: File items as
		// absolute paths first, then FileModel paths; clearing first keeps earlier entries from
		// repeating.
		tweetInfo.clearTweetPics();
		
		//换掉路径
		for (File image :microblogEdittext.getFieldView().getFiles(File.class)) {
			tweetInfo.addTweetPic(image.getAbsolutePath());
		}
		for (FileModel image : microblogEdittext.getFieldView().getFiles(FileModel.class)) {
			tweetInfo.addTweetPic(image.getFilePath());
		}
		
		final ProgressDialog dialog = new ProgressDialog(this);
		if (editType == 2 || editType == 0) {
			dialog.setMessage(UITools.getLocaleTextResource(R.string.dynamic_sending) + "...");
		} else if (editType == 1) {
			dialog.setMessage(UITools.getLocaleTextResource(R.string.dynamic_sending));
		}
		// The dialog cannot be cancelled, so it stays until the success or error callback.
		dialog.setCancelable(false);
		dialog.show();
		
		MicroblogTweetManager.getInstance(getApplicationContext()).tweetMicroblog(tweetInfo,
				microblogEdittext.getFieldView().getImageDefinition(),
				new MicroblogTweetManager.MicroblogTweetListener() {
					
					
					public void onTweetSuccess(String blogId, final String blogJson, List<BlogResourceModel> models) {
						//通知界面刷新当前已发送成功的微博
						if (editType == 2 || editType == 1) {
							
						} else if (editType == 0) {
							// Only a forward sends the forward-success notice.
							BlogHelper.sendForwardSuccess();
						}

						String title = null;
						if (editType == 2 || editType == 0) {
							title = UITools.getLocaleTextResource(R.string.send_success);
						} else if (editType == 1) {
							title = UITools.getLocaleTextResource(R.string.send_success);
						}
						// After the success message, the screen returns RESULT_OK with the
						// server's blog JSON and closes.
						dialog.success(title, new Method.Action() {
							
							public void invoke() {
								Intent data = new Intent();
								data.putExtra("blogJson", blogJson);
								setResult(Activity.RESULT_OK, data);
								finish();
							}
						});
						
					}
					
					public void onTweetFailed(int failCode, String errorMessage) {
						// A message from the server is preferred; otherwise the project-exists
						// code or a general failure text is shown.
						String title = errorMessage;
						if (TextUtils.isEmpty(title)) {
							if (failCode == MicroblogTweetManager.PROJECT_EXIST_ERROR) {
								title = UITools.getLocaleTextResource(R.string.send_failure_project_exists);
							} else {
								if (editType == 2 || editType == 0) {
									title = UITools.getLocaleTextResource(R.string.send_fail);
								} else if (editType == 1) {
									title = UITools.getLocaleTextResource(R.string.send_fail);
								}
							}
						}
						dialog.error(title, null);
					}
				});
	}
	/**
	 * Returns the first failing check in order: missing info or account, length over the limit,
	 * then the private target for department, group or project. Private types 2 and 4 and public
	 * posts need no target.
	 */
	private int checkWbVailed(TweetInfo info) {
		int res = MicroblogTweetManager.NO_ERROR;// 0表示无错误
		if (info == null) {
			return MicroblogTweetManager.PARAM_ERROR;
		}

		BlogAccountModel accesstoken = info.getAccountModel();
		if (accesstoken == null) {
			return MicroblogTweetManager.PARAM_ERROR;
		}
		// Counted with the same BlogHelper rule as the live counter, so the counter going negative
		// matches this error.
		int length = BlogHelper.getBlogTextLength(info.getContent(), true);
		if (length > MicroblogTweetManager.MAX_CONTENT_LENGTH) {
			return MicroblogTweetManager.MAX_CONTENT_LENGTH_ERROR;
		}

		if (info.isPrivate() == 1) { // 非公开
			int privateType = info.getPrivateType();
			switch (privateType) {
			case 1:// 我的部门
				String department = info.getPrivateDepartment();
				if (department == null || department.trim().equals("")) {
					return MicroblogTweetManager.PARAM_PRIVATE_DEPARTMENT_NULL_ERROR;
				}
				break;
			case 0:// 我的分组
				String group = info.getPrivateGroup();
				if (group == null || group.trim().equals("")) {
					return MicroblogTweetManager.PARAM_PRIVATE_GROUP_NULL_ERROR;
				}
				break;
			case 3:// 我的项目
				BlogProjectTopicModel projModel = info.getProjectModel();
				if (projModel == null || projModel.getTitle() == null
						|| projModel.getTitle().trim().equals("")) {
					return MicroblogTweetManager.PARAM_PRIVATE_PROJECT_NULL_ERROR;
				}
				break;
			default:
				break;
			}
		}
		return res;
	}

	private void gotoLongWbActivity() {
	}

	// 跳转到话题编辑
	private void gotoTopicActivity() {
		// Type 1 opens the topic list; the chosen topic comes back on request code 1.
		Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogProjectTopicListFragment.class);
		intent.putExtra("type", 1);
		intent.putExtra("from", 1);
		startActivityForResult(intent, 1);
	}

	private void gotoProjectActivity() {
		// Type 0 opens the project list with the current project passed in; the result comes back
		// on request code 3.
		Intent intent = NormalFragmentActivity.makeIntent(getActivity(), MicroblogProjectTopicListFragment.class);
		intent.putExtra("pname", UITools.getLocaleTextResource(R.string.my_project));
		intent.putExtra("type", 0);
		intent.putExtra("from", 1);
		intent.putExtra("projectTopicModel", tweetInfo.getProjectModel());
		startActivityForResult(intent, 3);
	}

	private void showMenuLayout() {
		// 隐藏输入法
		final InputMethodManager imm1 = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, and the menu appears 200 ms later so both do not show at
		// once.
		imm1.hideSoftInputFromWindow(microblogEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		menuLayout.postDelayed(new Runnable() {
			public void run() {
				menuLayout.setVisibility(View.VISIBLE);
			}
		}, 200);
	}
	private void showSoftInput() {
		// The menu is closed and both icons reset before the keyboard is requested 100 ms later.
		menuLayout.setVisibility(View.GONE);
		btnMore.setImageResource(R.drawable.mb_btn_more_selector);
		btnFace.setImageResource(R.drawable.tool_ic_face);
		microblogEdittext.postDelayed(new Runnable() {
			public void run() {
				final InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.showSoftInput(microblogEdittext.getEditText(), InputMethodManager.SHOW_IMPLICIT);
			}
		}, 100);
	}

	private Drawable getDrawable2(int res) {
		Drawable drawable = getResources().getDrawable(res);
		// The bitmap is decoded only to size the drawable; setCompoundDrawables draws with the
		// drawable's bounds.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return drawable;
	}
	
	//切换为单账号模式
	public void setSingleAccount() {
		// The account is matched by the current user's display name; if none matches, the title
		// and tweetInfo keep their account.
		String accountName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
		
		isSingleAccount = true;
		
		for (int i = 0; i < accountModels.size(); i++) {
			
			BlogAccountModel account = accountModels.get(i);
			if (account.getAccountName().equals(accountName)) {
				btnTitle.setText(account.getAccountName());
				tweetInfo.setAccountModel(account);
				break;
			}
		}
		// Hiding the triangle and removing the title listener stops any account switching.
		tagTriangle.setVisibility(View.GONE);
		btnTitle.setOnClickListener(null);
	}

	public void setMultiAccount() {
		//多于一个账号时才切换为多账号模式
		if (accountModels.size() > 1) {
			isSingleAccount = false;
			String accountName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName();
			
			for (int i = 0; i < accountModels.size(); i++) {
				BlogAccountModel account = accountModels.get(i);
				if (account.getAccountName().equals(accountName)) {
					btnTitle.setText(account.getAccountName());
					tweetInfo.setAccountModel(account);
					break;
				}
			}
			tagTriangle.setVisibility(View.VISIBLE);
			btnTitle.setOnClickListener(this);
		}
	}

	/**
	 * 返回时按需保存草稿
	 */
	public void DraftBack() {
		// The pictures are rebuilt from the field view in the same order as in publishBlog, so the
		// draft holds what is shown.
		tweetInfo.clearTweetPics();
		//保存
		for (File image :microblogEdittext.getFieldView().getFiles(File.class)) {
			tweetInfo.addTweetPic(image.getAbsolutePath());
		}
		for (FileModel image : microblogEdittext.getFieldView().getFiles(FileModel.class)) {
			tweetInfo.addTweetPic(image.getFilePath());
		}
		
		// With no text, no pictures and no location there is nothing to keep, so the screen just
		// closes.
		if (StringUtil.isNullOrWhiteSpace(tweetInfo.getContent())
				&& tweetInfo.getTweetPics().size() <= 0
				&& tweetInfo.getLocation() == null) {
			finish();
		} else {
			if (hasInfo) {// 以前来自草稿箱的保存就直接调用修改
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The draft id is the current time formatted as "yyyy-MM-dd HH:mm:ss", and the
				// same string is stored as the draft data.
				String draftId = format.format(Calendar.getInstance().getTime());
				String modelId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
				String draftData = draftId;// 用创建时间做为data;
				DraftsUtil.saveDraftInTweet(draftId, modelId, editType, tweetInfo, draftData);
				finish();
			} else {
				// Entry 0 saves a draft and any other entry discards; the screen closes either
				// way.
				final ActionSheet actionSheet = new ActionSheet(this);
				actionSheet.show(new String[]{UITools.getLocaleTextResource(R.string.save_draft),
						UITools.getLocaleTextResource(R.string.not_save)}, new Method.Action1<Integer>() {

					@Override
					public void invoke(Integer index) {
						if (index == 0) {
							//保存草稿
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							String draftId = format.format(Calendar.getInstance()
									.getTime());
							String modelId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
							String draftData = draftId;// 用创建时间做为data;
							DraftsUtil.saveDraftInTweet(draftId, modelId, editType,
									tweetInfo, draftData);
						}
						actionSheet.hide();
						finish();
					}});
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DraftBack();
		}
		// Returns true for every key without calling super, so no key gets default handling and
		// Back always goes through DraftBack.
		return true;
	}
}
