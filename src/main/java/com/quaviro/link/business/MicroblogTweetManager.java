/*
 * Publishes a microblog post and provides helpers for post content. tweetMicroblog runs an
 * AsyncTask whose background step pulls topics and mentions out of the text, uploads or shares any
 * pending resources through generateResource, builds the request body with generateTweetJsonV1,
 * sends it to the group, project, service or user endpoint chosen by the private type, and leaves
 * the outcome in the task's fields. onPostExecute then hands that outcome to the listener. The
 * instance is a lazily created singleton, while the length limits are static fields that hold zero
 * until reloadBlogConfig copies them in. Static helpers build an older string-nested JSON format,
 * measure content length with links at a flat rate, render a view to a bitmap, and swap square
 * brackets in file names.
 */
package com.quaviro.link.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.link.model.TweetInfo;
import com.quaviro.mynative.MediaJNI;
import com.quaviro.sled.activity.VideoPlayActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.file.NewDiskUnityUtil;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.PutFileResponseContext;
import com.quaviro.sled.http.BlogServiceV1;
import com.quaviro.sled.httpclient.DataResult2;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.BitmapUtils;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-post state of its own; each tweetMicroblog call builds a fresh AsyncTask, so
 * concurrent posts do not share fields.
 */
public class MicroblogTweetManager {
	
	/**
	 * onTweetSuccess receives the new blog id, the server's blog JSON and the resource list after
	 * upload; onTweetFailed receives an error code and a message that stays null unless the send
	 * failed with a CustomException.
	 */
	public interface MicroblogTweetListener {
		public void onTweetSuccess(String blogId, String blogJson, List<BlogResourceModel> resources);
		
		public void onTweetFailed(int failCode, String errorMessage);
	}
	
	/**
	 * Within this class, tweetMicroblog only ever reports NO_ERROR or TWEET_ERROR; the other codes
	 * are not produced by the code shown here.
	 */
	public static final int NO_ERROR = 0;
	
	public static final int PARAM_ERROR = 1;
	
	public static final int MAX_CONTENT_LENGTH_ERROR = 2;
	
	public static final int PARAM_PRIVATE_DEPARTMENT_NULL_ERROR = 3;
	
	public static final int PARAM_PRIVATE_GROUP_NULL_ERROR = 4;
	
	public static final int PARAM_PRIVATE_PROJECT_NULL_ERROR = 5;
	
	public static final int PROJECT_EXIST_ERROR = 6;
	
	public static final int TWEET_ERROR = 7;
	
	/**
	 * Public and non-final, so any code can change these page sizes at runtime.
	 */
	public static int BLOG_PRAISE_PAGING_SIZE = 10;
	public static int BLOG_FORWARD_PAGING_SIZE = 10;
	public static int BLOG_COMMENT_PAGING_SIZE = 3;
	
	/**
	 * Holds 0 until reloadBlogConfig has run, as do the other length limits below.
	 */
	public static int MAX_CONTENT_LENGTH;
	
	/**
	 * Kept apart from the 0–7 sequence of codes above, so it cannot collide with them.
	 */
	public static final int MIN_CONTENT_LENGTH_ERROR = 22;
	public static int MIN_CONTENT_LENGTH;
	public static int MAX_COMMENT_CONTENT_LENGTH;
	public static int MIN_COMMENT_CONTENT_LENGTH;

	/**
	 * The first caller's context is stored, and context arguments from later getInstance calls are
	 * ignored.
	 */
	private static MicroblogTweetManager mbMgr;
	
	private Context context;
	
	private MicroblogTweetManager(Context context) {
		this.context = context;
	}
	
	public static MicroblogTweetManager getInstance(Context context) {
		if (mbMgr == null) {
			mbMgr = new MicroblogTweetManager(context); 
		}
		return mbMgr;
	}


    /**
     * Must run before any code reads the four length limits; until then they are the default 0.
     */
    public static void reloadBlogConfig(){
        MAX_CONTENT_LENGTH = ATCompileUtil.ATMicroBlog.BLOG_TEXT_MAX_LENGTH;
        MIN_CONTENT_LENGTH = ATCompileUtil.ATMicroBlog.BLOG_TEXT_MIN_LENGTH;
        MAX_COMMENT_CONTENT_LENGTH = ATCompileUtil.ATMicroBlog.BLOG_TEXT_COMMENT_MAX_LENGTH;
        MIN_COMMENT_CONTENT_LENGTH = ATCompileUtil.ATMicroBlog.BLOG_TEXT_COMMENT_MIN_LENGTH;
    }

	/**
	 * imageDefinition selects compression of type-0 resources in generateResource: 2 uses standard
	 * definition, 1 uses high definition, and any other value uploads the file unchanged.
	 * tweetListener may be null, in which case the result is dropped.
	 */
	public void tweetMicroblog(final TweetInfo info, final int imageDefinition, final MicroblogTweetListener tweetListener)
	{
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			// Written in doInBackground and by the observer callbacks, then read in onPostExecute.
			String blogJson;
			String blogId;
            String errorMessage;
			List<BlogResourceModel> resList;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params)
			{
				// A mutable holder is needed because the anonymous Observer cannot assign a local
				// variable. It starts at TWEET_ERROR, so any path without a successful onNext,
				// including onError and caught exceptions, reports failure.
				final AtomicInteger result = new AtomicInteger(TWEET_ERROR);
				try
				{
                    // Order matters here: topics and mentions must be stored on info before
                    // generateTweetJsonV1 reads them. generateResource must also run first, so the
                    // body carries the uploaded or shared URLs rather than local paths.
                    List<String> topics = BlogHelper.getTopics(info.getContent());
                    info.setPublicTopic(topics);

					getAtInfo(info);
					resList = generateResource(info, imageDefinition);
					JsonObject paramJson = generateTweetJsonV1(info, imageDefinition);
					Observable<DataResult2<BlogModelV1>> observable;
					if (paramJson != null)
					{
						// Private type 0 posts to a group, 3 to a project, 7 to a service, and any
						// other value posts as a plain user blog.
						if (info.getPrivateType() == 0)
						{
							if (TextUtils.isEmpty(info.getPrivateGroup()))
							{
								//检查是否指定群组
								return TWEET_ERROR;
							}
						    paramJson.addProperty("groupId", info.getPrivateGroup());
							observable = BlogServiceV1.Instance.sendGroupBlog(paramJson);
						}
						else if (info.getPrivateType() == 3)
						{
							if (info.getAccountModel() == null)
							{
								return TWEET_ERROR;
							}
							// The account is sent only when it differs from the logged-in user.
							// For example, posting as the user's own id adds no accountId, while
							// posting as another account adds both accountId and accountType.
							if(!TextUtils.isEmpty(info.getAccountInstanceId()) && !info.getAccountInstanceId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
								paramJson.addProperty("accountId", info.getAccountInstanceId());
								paramJson.addProperty("accountType", info.getAccountType());
							}
							// Gson's add and addProperty replace existing members, so these values
							// override any blogScopeType and scopes already set from
							// getBlogSecurity in generateTweetJsonV1.
							paramJson.addProperty("blogScopeType", info.getBlogScopeType());
							paramJson.add("scopes", info.getScopes());
							BlogProjectTopicModel projectTopicModel = info.getProjectModel();
							// The project model is required only when the explicit source name, or
							// below the explicit source id, is empty; if both are given, a null
							// project model is allowed.
							if(!TextUtils.isEmpty(info.getSourceName()))
							{
								paramJson.addProperty("sourceName", info.getSourceName());
							}
							else
							{
								if(projectTopicModel == null)
								{
									return TWEET_ERROR;
								}
								paramJson.addProperty("sourceName", info.getProjectModel().getTitle());
							}

							if(!TextUtils.isEmpty(info.getSourceId()))
							{
								paramJson.addProperty("sourceId", info.getSourceId());
							}
							else {
								if(projectTopicModel == null)
								{
									return TWEET_ERROR;
								}
								paramJson.addProperty("sourceId", projectTopicModel.getTopicId());
							}

                            if(info.getSourceLink() != null)
                            {
                                paramJson.add("sourceLink", info.getSourceLink());
                            }
                            if(!TextUtils.isEmpty(info.getSourceModule()))
                            {
                                paramJson.addProperty("sourceModule", info.getSourceModule());
                            }
							observable = BlogServiceV1.Instance.sendProjectBlog(paramJson);
						}
						else if (info.getPrivateType() == 7)
						{
							if (TextUtils.isEmpty(info.getPrivateService()))
							{
								return TWEET_ERROR;
							}
							// For service posts the service id is sent in the accountId field.
							paramJson.addProperty("accountId", info.getPrivateService());
							observable = BlogServiceV1.Instance.sendServiceBlog(paramJson);
						}
						else
						{
							observable = BlogServiceV1.Instance.sendUserBlog(paramJson);
						}
						// The callbacks only record the outcome in the task's fields and the
						// result holder; the listener is not called from here.
						observable.subscribe(new Observer<DataResult2<BlogModelV1>>() {
							@Override
							public void onSubscribe(Disposable d) {

							}

							@Override
							public void onNext(DataResult2<BlogModelV1> o) {
								LogPrint.debug("");
								// Success needs a non-null result whose isSuccess is true. If the
								// payload data is null, the result still counts as success, but
								// blogId and blogJson stay null.
								if (o != null && o.isSuccess())
								{
									result.set(NO_ERROR);
									BlogModelV1 blogModelV1 = o.getData();
									if(o.getData() != null)
									{
										blogId = blogModelV1.getBlogId();
										blogJson = blogModelV1.getBlogInfo().toString();
									}
								}
								else
								{
									result.set(TWEET_ERROR);
								}
							}

							@Override
							public void onError(Throwable e) {
								LogPrint.debug("");
								// Only a CustomException produces a message; any other error
								// leaves errorMessage null while the result keeps its initial
								// TWEET_ERROR.
								if(e instanceof com.quaviro.sled.exception.CustomException)
								{
									errorMessage = CustomException.formatMessage(e, null);
								}
							}

							@Override
							public void onComplete() {
								LogPrint.debug("");
							}
						});
					}
				}
				catch (Exception e)
				{
					// Failures thrown while sharing or uploading resources in generateResource end
					// here, so the listener gets TWEET_ERROR with a null message.
					e.printStackTrace();
				}
				return result.get();
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// AsyncTask calls this on the main thread, so listener callbacks may touch UI
				// directly.
				if(result == NO_ERROR)
				{
					if(tweetListener != null)
					{
						tweetListener.onTweetSuccess(blogId, blogJson, resList);
					}
				}
				else
				{
					if(tweetListener != null)
					{
						tweetListener.onTweetFailed(result, errorMessage);
					}
				}
			}
		};
		// Each call starts a new task on AsyncTask's default executor; a task instance cannot be
		// executed twice.
		task.execute();
	}
	
	@SuppressWarnings("unused")
	private String calculateImgSize(String savePath){
		if (savePath == null){
    		return null;
    	}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled, and no pixel memory
		// is allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(savePath, opts);
		
		String imageSize;
		if (opts.outHeight < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT
				&& opts.outWidth < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH)
			imageSize = opts.outWidth + "x" + opts.outHeight;
		else if (opts.outWidth > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH
				&& opts.outHeight < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT)
			imageSize = MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH + "x" + 0;
		else if (opts.outWidth < MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH
				&& opts.outHeight > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT)
			imageSize =  0 + "x" + MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT;
		else if (opts.outWidth > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH
				&& opts.outHeight > MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT){
			float whScale = (float)opts.outWidth / MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH;
			float hhScale = (float)opts.outHeight / MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT;
			if (whScale >= hhScale)
				imageSize = MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_WIDTH + "x" + 0;
			else
				imageSize = 0 + "x" + MicroblogBusiness.BLOG_IMAGE_MAX_IMAGE_HEIGHT;
		}
		else
			imageSize = opts.outWidth + "x" + opts.outHeight;
		
		return imageSize;
	}
	
	/**
	 * Returns true only when the extra info is JSON whose "source" is "storage"; blank text or
	 * malformed JSON gives false.
	 */
	private boolean checkInStorage(String jsonStr)
	{
		if(StringUtil.isNullOrWhiteSpace(jsonStr))
			return false;

		try {
			JSONObject json = new JSONObject(jsonStr);
			return "storage".equals(JsonUtil.get(json, "source"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Walks the resources in order and changes the list in place. Entries already marked uploaded
	 * are skipped. New-disk items are turned into share links, http and https URLs are left as
	 * they are, and local storage files are uploaded and rewritten to store URLs. Any share or
	 * upload failure propagates as an exception, but items finished before it keep their uploaded
	 * flag, so a retry skips them.
	 */
	public List<BlogResourceModel> generateResource(TweetInfo info, int imageDefinition) throws Exception{

		final List<BlogResourceModel> removeList = new ArrayList<>();
		for (int i = 0; info.getResource() != null && i < info.getResource().size(); i++){
			BlogResourceModel resourceModel = info.getResource().get(i);
			// The order index is set before the uploaded check, so every entry records its current
			// position. Removing missing files afterwards can leave gaps: with three items and a
			// missing middle one, the orders that remain are 0 and 2.
			resourceModel.setResourceOrder(i);
			if(resourceModel.isUploaded())
				continue;
			Scheme scheme = Scheme.ofUri(resourceModel.getResourceUrl());
			if(scheme == Scheme.NEW_DISK){
				// crop strips the scheme prefix from the URL, leaving the disk item id.
				String itemId = scheme.crop(resourceModel.getResourceUrl());
				DiskModel diskModel = new DiskModel();
				diskModel.setId(itemId);
				diskModel.setType(resourceModel.getType());
				diskModel.setShareAble(resourceModel.isShareable());
				String shareLink = DiskSdkClient.getInstance().createShare(diskModel, null);
				resourceModel.setResourceUrl(NewDiskUnityUtil.wrap(diskModel.getId(), shareLink));
				resourceModel.setIsUploaded(true);

			}
			else if (scheme == Scheme.HTTP || scheme == Scheme.HTTPS) {
				// remote resources are left as they are
			}
			else {
				String path = resourceModel.getResourceLocal();
				// Resources not marked as coming from storage, or with no local path, are left
				// unchanged and not uploaded.
				if(!checkInStorage(resourceModel.getExtraInfo()) ||
						StringUtil.isNullOrWhiteSpace(path)
				){
					continue;
				}
				File saveFile = new File(path);
				if(!saveFile.exists()){
					// Missing files are collected and removed only after the loop, because
					// removing them inside it would shift the indices the loop depends on.
					removeList.add(resourceModel);
					continue;
				}

				String name =  saveFile.getName();
				// For type-1 resources a thumbnail is generated and uploaded first. Its store URL
				// uses the full file id, while the main file below uses the plain file id. Both
				// uploads keep the original file's name, even for the thumbnail or a compressed
				// copy.
				if(resourceModel.getResourceType() == 1) {
					//生成缩略图，并上传
					File thumbFile = VideoPlayActivity.getThumbFile2(saveFile.getAbsolutePath());
					MediaJNI.generateThumb2(saveFile.getAbsolutePath(), thumbFile.getAbsolutePath());
					PutFileResponseContext pfrcThumb = FileStorageClient.getInstance().putFile(name,thumbFile,null,null,null);
					String sthumb = Scheme.STORE.wrap(pfrcThumb.getFullFileId());
					resourceModel.setResourceThumb(sthumb);
				}

				if(resourceModel.getResourceType() == 0) {
					//压缩图片
					if (imageDefinition == 2) {
						saveFile = BitmapUtils.compressStandardDefinition(saveFile);
					}else if (imageDefinition == 1) {
						saveFile = BitmapUtils.compressHighDefinition(saveFile);
					}
				}

				PutFileResponseContext pfrc = FileStorageClient.getInstance().putFile(name,saveFile,null,null,null);
				String fileId = pfrc.getFileId();
				resourceModel.setResourceUrl(Scheme.STORE.wrap(fileId));
				resourceModel.setIsUploaded(true);
			}
		}
		for(BlogResourceModel resource : removeList)
			info.getResource().remove(resource);
		return info.getResource();
	}
	
	/**
	 * Each match of the mention pattern must carry a JSON object in group 1 with "id" and "name".
	 * A match that fails to parse is skipped. Both lists are appended only after both reads
	 * succeed, so they stay index-aligned. Both lists on the request are always replaced, and are
	 * empty when there are no mentions.
	 */
	public static void getAtInfo(TweetInfo bequest){
		List<String> atIds = new ArrayList<>();
		List<String> atNames = new ArrayList<>();
		Matcher matcher = PatternUtil.LINK_AT_PATTERN.matcher(bequest.getContent());
		while(matcher.find()){
			try {
				String jsonString = matcher.toMatchResult().group(1);
				JSONObject jsonObject = new JSONObject(jsonString);
				String id = jsonObject.getString("id");
				String name = jsonObject.getString("name");

				atIds.add(id);
				atNames.add(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bequest.setAtAccountIds(atIds);
		bequest.setAtAccountName(atNames);
	}
	
	/**
	 * Looks in the unlimited disc cache first, then at the path as given, and returns null if
	 * neither file exists.
	 */
	private static File tryGetFile(String path) {
		File localFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(path);
		if (localFile != null && localFile.exists()) {
			return localFile;
		}
		localFile = new File(path);
		if (localFile != null && localFile.exists()) {
			return localFile;
		}
		return null;
	}
	
	/**
	 * Builds the Gson body, adding only fields that carry values. Resources are serialized with
	 * asPostJsonObject, so this should run after generateResource has rewritten their URLs.
	 */
	public static JsonObject generateTweetJsonV1(TweetInfo bequest, int imageDefinition) throws Exception{
		if(bequest == null)
			return null;
		JsonObject jsonObject = new JsonObject();

		if(!TextUtils.isEmpty(bequest.getContent())) {
			String content = bequest.getContent();
			// For project posts, the at-all marker sets atAll and is replaced at every occurrence
			// with "@" plus the localized all-members text, so the server receives readable text.
			if(bequest.getPrivateType() == 3 && content.contains(BlogHelper.createAtAllString()))
			{//艾特全体成员
				jsonObject.addProperty("atAll", true);
				content = content.replace(BlogHelper.createAtAllString(), "@" + UITools.getLocaleTextResource(R.string.all_member));
			}
			jsonObject.addProperty("content", content);
		}
		if(bequest.isForward() == 1 && !TextUtils.isEmpty(bequest.getSrcBlogId()))
		{
			jsonObject.addProperty("forwardFrom", bequest.getSrcBlogId());
		}

		JsonObject location = bequest.getLocation();
		if(location != null)
		{
			jsonObject.add("location", location);
		}
		if(bequest.getBlogSecurity() != null)
		{
			if(bequest.getBlogSecurity().getParams() != null)
				jsonObject.add("scopes", bequest.getBlogSecurity().getParams());
			jsonObject.addProperty("blogScopeType", bequest.getBlogSecurity().getPrivateType());
		}
		else
		{
			// Without security settings the scope type defaults to 1 and no scopes are sent.
			jsonObject.addProperty("blogScopeType", 1);
		}
		List<BlogResourceModel> resources = bequest.getResource();
		if(resources != null && resources.size() > 0) {
			JsonArray jsonResourceArray = new JsonArray();
			for(BlogResourceModel resource: resources) {
				JsonObject jo = resource.asPostJsonObject();
				jsonResourceArray.add(jo);
			}
			jsonObject.add("resources", jsonResourceArray);
		}
		List<String> publicTopic = bequest.getPublicTopic();
		if(publicTopic != null && publicTopic.size() > 0) {
			JsonArray jsonPublicTopicArray = new JsonArray();
			for(int i = 0; i < publicTopic.size(); i ++)
				jsonPublicTopicArray.add(publicTopic.get(i));
			jsonObject.add("topics", jsonPublicTopicArray);
		}
		List<String> atAccountIds = bequest.getAtAccountIds();
		if(atAccountIds != null && atAccountIds.size() > 0) {
			JsonArray jsonAtAccountIdArray = new JsonArray();
			for(int i = 0; i < atAccountIds.size(); i ++)
				jsonAtAccountIdArray.add(atAccountIds.get(i));
			jsonObject.add("atAccountIds", jsonAtAccountIdArray);
		}
		List<String> labelIds = bequest.getLabelIds();
		if(labelIds != null && labelIds.size() > 0)
		{
			JsonArray jsonLabelArray = new JsonArray();
			for (int i = 0; i < labelIds.size(); i++)
				jsonLabelArray.add(labelIds.get(i));
			jsonObject.add("labels", jsonLabelArray);
		}
		return jsonObject;
	}
	
	/**
	 * Builds an older request format with org.json, in which info, projectTopic and each list are
	 * stored as JSON strings rather than nested objects. A JSONException is swallowed, and
	 * whatever was built up to that point is returned.
	 */
	public static String generateTweetJson(TweetInfo bequest) {
		JSONObject jsonTweet = new JSONObject();
		try {
			// info
			JSONObject jsonInfo = new JSONObject();
			jsonInfo.put("accountType", bequest.getAccountType());
			jsonInfo.put("accountInstanceId", bequest.getAccountInstanceId());
			jsonInfo.put("content", bequest.getContent());

			// isComment
			int isComment = bequest.isComment();
			jsonInfo.put("isComment", isComment);
			// isForward
			int isForward = bequest.isForward();
			jsonInfo.put("isForward", isForward);
			// 源微博ID
			if (isForward == 1
					|| isComment == 1) {
				jsonInfo.put("srcBlogId", bequest.getSrcBlogId());
				if (bequest.getBaseBlogId() != null) {
					jsonInfo.put("baseBlogId", bequest.getBaseBlogId());
				}
				else {
					jsonInfo.put("baseBlogId", bequest.getSrcBlogId());
				}
			}
			// blogFromType
			int blogFromType = bequest.getBlogFromType();
			jsonInfo.put("blogFromType", blogFromType);
			// A blogFromType of 0 omits the display text and origin fields.
			if (blogFromType != 0) {
				jsonInfo.put("blogFromDisplay", bequest.getBlogFromDisplay());
				jsonInfo.put("blogFrom", bequest.getBlogFrom());
			}
			int isPrivate = bequest.isPrivate();
			jsonInfo.put("isPrivate", isPrivate);
			if (!TextUtils.isEmpty(bequest.getSourceId())) {
				jsonInfo.put("sourceId", bequest.getSourceId());
			}
			if (!TextUtils.isEmpty(bequest.getSourceName())) {
				jsonInfo.put("sourceName", bequest.getSourceName());
			}
			if (!TextUtils.isEmpty(bequest.getActionParams())) {
				jsonInfo.put("actionParams", bequest.getActionParams());
			}
			String replyCommentBlogId = bequest.getReplyCommentBlogId();
			if(replyCommentBlogId != null) {
				jsonInfo.put("replyCommentBlogId", replyCommentBlogId);
				jsonInfo.put("content", bequest.getContent());
			}
			// Private fields are written only when isPrivate is 1: type 1 adds the department, 0
			// adds the group, and 3 adds a project topic.
			if (isPrivate == 1) {
				int privateType = bequest.getPrivateType();
				jsonInfo.put("privateType", privateType);
				if (privateType == 1) {
					String dprtId = bequest.getPrivateDepartment();
					jsonInfo.put("privateDepartment", dprtId);
				} else if (privateType == 0) {
					// 群
					String groupId = bequest.getPrivateGroup();
					jsonInfo.put("privateGroup", groupId);
				}
				else if (privateType == 3) {
					// 项目
					BlogProjectTopicModel projectModel = bequest.getProjectModel();
					if(projectModel != null)
					{
						String projectTitle = projectModel.getTitle();
						if(projectTitle != null)
						{
							JSONObject jsonProjectTopic = new JSONObject();
							String topicId = projectModel.getTopicId();
							// An existing topic is referenced by its id alone; otherwise a new
							// topic is described by its title and participants, each with
							// accountType 0.
							if(topicId != null)
							{
								jsonProjectTopic.put("topicId", topicId);
							}
							else
							{
								jsonProjectTopic.put("topicTitle", projectTitle);
								// 指定参与人
								List<String> accounts = projectModel.getBlogAccount();
								if (accounts != null) {
									JSONArray jsonParticipantsArray = new JSONArray();
									for (int i = 0; i < accounts.size(); i++) {
										JSONObject jsonParticipant = new JSONObject();
										jsonParticipant.put("accountInstanceId", accounts.get(i));
										jsonParticipant.put("accountType", 0);
										jsonParticipantsArray
												.put(jsonParticipant);
									}
									jsonProjectTopic.put("participants",
											jsonParticipantsArray);
								}
							}
							// projectTopic goes on the outer object, beside info rather than
							// inside it, and only when the project has a title.
							jsonTweet.put("projectTopic", jsonProjectTopic.toString());
						}
					}
				}
			}

			bequest.getBlogSecurity();

			jsonTweet.put("info", jsonInfo.toString());

			// resource
			List<BlogResourceModel> resources = bequest.getResource();
			if(resources != null && resources.size() > 0) {
				JSONArray jsonResourceArray = new JSONArray();
				for(BlogResourceModel resource: resources) {
					jsonResourceArray.put(resource.toJsonObject());
				}
				jsonTweet.put("resource", jsonResourceArray.toString());
			}

			// publicTopic
			List<String> publicTopic = bequest.getPublicTopic();
			if(publicTopic != null && publicTopic.size() > 0) {
				JSONArray jsonPublicTopicArray = new JSONArray();
				for(int i = 0; i < publicTopic.size(); i ++)
					jsonPublicTopicArray.put(publicTopic.get(i));
				jsonTweet.put("publicTopic", jsonPublicTopicArray.toString());
			}

			List<String> atAccountIds = bequest.getAtAccountIds();
			if(atAccountIds != null && atAccountIds.size() > 0) {
				JSONArray jsonAtAccountIdArray = new JSONArray();
				for(int i = 0; i < atAccountIds.size(); i ++)
					jsonAtAccountIdArray.put(atAccountIds.get(i));
				jsonTweet.put("atAccountIds", jsonAtAccountIdArray.toString());
			}

			List<String> labelIds = bequest.getLabelIds();
			if(labelIds != null && labelIds.size() > 0) {
				JSONArray jsonLabelArray = new JSONArray();
				for(int i = 0; i < labelIds.size(); i ++)
					jsonLabelArray.put(labelIds.get(i));
				jsonTweet.put("labelIds", jsonLabelArray.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonTweet.toString();
	}
	
	/**
	 * Trimmed text is measured in half-units: each file link and each other link counts a flat 10,
	 * and the remaining text goes through getLength and is halved with integer division. For
	 * example, two characters in the wide range, three ASCII letters and one link give (2*2+3)/2 +
	 * 10 = 3 + 10 = 13. Blank or null content returns 0.
	 */
	public static int calculateContentLength(String content) {
		if(content != null && !content.trim().equals("")){
			String retContent = content.trim();
			int length = retContent.length();
			LogPrint.debug("content length: " + length);
			Pattern pattern = PatternUtil.LINK_FILE_PATTERN;
			Matcher matcher = pattern.matcher(retContent);
			List<String> fileLinks = new ArrayList<String>();
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				fileLinks.add(retContent.substring(start, end));
				// Resetting the region restarts the search just after the current match.
				matcher.region(end, retContent.length());
			}

			List<String> links = new ArrayList<String>();
			matcher = PatternUtil.LINK_PATTERN.matcher(retContent);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				String link = retContent.substring(start, end);
				boolean hasCalculate = false;
				// A plain link found inside an already collected file link is not counted a second
				// time.
				for (int i = 0; i < fileLinks.size(); i++) {
					if (fileLinks.get(i).contains(link)) {
						hasCalculate = true;
						break;
					}
				}
				if(!hasCalculate) {// 文件链接已经计算过了
					links.add(link);
				}
				matcher.region(end, retContent.length());
			}

			int linkLength = 0;
			for (int i = 0; i < fileLinks.size(); i++) {
				linkLength += fileLinks.get(i).length();
				LogPrint.debug("file link: " + fileLinks.get(i));
				// replace removes every occurrence of the link. Spaces that were next to a removed
				// link are not trimmed again, so each still counts 1.
				retContent = retContent.replace(fileLinks.get(i), "");
			}

			for (int i = 0; i < links.size(); i++) {
				linkLength += links.get(i).length();
				LogPrint.debug("link: " + links.get(i));
				retContent = retContent.replace(links.get(i), "");
			}

			int retLength = getLength(retContent);
			LogPrint.debug(
					"retContent: " + retContent + "; length: " + retLength);

			return retLength / 2 + (fileLinks.size() + links.size()) * 10;
		}
		return 0;
	}
	
	/**
	 * Measuring with UNSPECIFIED lets the view take its preferred size, and it is laid out at the
	 * origin before the drawing cache is built. The returned bitmap is the view's own drawing
	 * cache.
	 */
	public static Bitmap convertViewToBitmap(View view){ 
        view.measure(View.MeasureSpec.makeMeasureSpec(0, 
                        View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec( 
                        0, View.MeasureSpec.UNSPECIFIED)); 
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight()); 

        view.buildDrawingCache(); 
        Bitmap bitmap = view.getDrawingCache(); 

        return bitmap; 
	} 
	
	public static int getLength(String s) {
		String code = "[\u0391-\uffe5]"; //中文
		int length = 0;
		for(int i = 0; i < s.length(); i++){
			String word = s.substring(i, i + 1);
			if(word.matches(code))
				length += 2;
			else
				length += 1;	
		}
		return length;
	}


	/**
	 * Maps each converted file name back to the name it came from.
	 */
	protected static Map<String, String> fileRealMap = new HashMap<String, String>();

	/**
	 * If the input is a name produced earlier, its original is returned. Otherwise, a name
	 * containing ']' has both ASCII brackets swapped for fullwidth ones and the pair is recorded.
	 * For example, "a[1].txt" becomes "a［1］.txt", and passing "a［1］.txt" later returns "a[1].txt".
	 * A name with only '[' is returned unchanged.
	 */
	public static String fileNameInvalidate(String fileName) {
		String validateNmame = fileName;
		if(fileRealMap.containsKey(fileName)){
			return fileRealMap.get(fileName);
		}
		if(fileName.contains("]")){
			validateNmame = validateNmame.replace('[', '［').replace(']', '］');
			fileRealMap.put(validateNmame, fileName);
		}
		return validateNmame;
	}
}
