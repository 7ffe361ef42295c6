/*
 * Builds the TweetInfo that a compose screen starts from, and checks it before it is sent.
 * getInfoFromIntent picks one source in a fixed priority order: a draft, a ready TweetInfo, a
 * single resource, a map of string parameters, or else a repost/picture fallback. It then applies
 * the shared intent extras on top, fills in an account, and attaches labels and resources.
 * invalidateContent runs checkWbVailed and turns each failure code into a localized toast and a
 * false result. checkBlogForwardVailed applies the separate comment length limits to forward text.
 */
package com.quaviro.sled.blog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.link.business.MicroblogTweetManager;
import com.quaviro.link.model.TweetInfo;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModelV1;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogResourceModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DraftModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TweetBlogHelper {
    /**
     * <p>从意图中获取微博信息</p>
     * @param activity
     * @param intent
     * @param out_hasResultInfo 未传入草稿、信息、资源或参数时置为true
     * @return 微博信息
     */
    public static TweetInfo getInfoFromIntent(Context activity, Intent intent, OObject<Boolean> out_hasResultInfo){
    	// The source branches below are exclusive and are tested in this order, so the hasDrafts
    	// flag wins even when info or blogParams extras are also present.
    	boolean hasDraft = intent.getBooleanExtra("hasDrafts", false);
    	BlogAccountModel accountModel = (BlogAccountModel) intent.getSerializableExtra("account");
    	TweetInfo tweetInfo = null;
    	if (hasDraft) {
    		DraftModel draftModel = intent.getParcelableExtra("draft");
    		// The draft's stored type overrides editType, and the account saved in the draft
    		// replaces any account extra read above.
    		tweetInfo = DraftsUtil.StringTotweet(draftModel.getDraftData());
    		tweetInfo.editType = draftModel.getDraftType();
    		accountModel = tweetInfo.getAccountModel();
		}else if(intent.hasExtra("info")) {
			tweetInfo = (TweetInfo) intent.getSerializableExtra("info");
		}else if(intent.hasExtra("blogResourceModel")){
			// Starts an empty tweet whose only content is this one attached resource.
			BlogResourceModel resourceModel = (BlogResourceModel) intent.getSerializableExtra("blogResourceModel");
			tweetInfo = new TweetInfo();
			tweetInfo.getResource().add(resourceModel);
		}else if(intent.hasExtra("blogParams")){
			tweetInfo = new TweetInfo();
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("blogParams");
			// editType falls back to 2 when the caller sends no type extra.
			tweetInfo.editType = intent.getIntExtra("type", 2);
			// authorID is first tried as a microblog account id and, if nothing matches, looked up
			// again as a group id.
			if (map.containsKey("authorID") && !StringUtil.isNullOrWhiteSpace(map.get("authorID"))) {
				accountModel = MicroblogOperateApi.getBlogAccountModel(map.get("authorID"));
				if(accountModel == null) {
					accountModel = MicroblogOperateApi.getBlogAccountModelByGroupId(map.get("authorID"));
				}
			}
			
			if(map.containsKey("privateType")){
				// privateType arrives as text in the map; Integer.parseInt throws
				// NumberFormatException for non-numeric text, and nothing here catches it.
				int privateType = Integer.parseInt(map.get("privateType"));
				tweetInfo.setPrivateType(privateType);
				switch (privateType) {
				case 0://组
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateGroup(map.get("privateInstanceID"));
					tweetInfo.setPrivateGroupName(map.get("privateName"));
					if (map.containsKey("privateName")) {
						tweetInfo.setPrivateGroupName(map.get("privateName"));
					}else {
						// Without a privateName the group is looked up locally by id; if it is
						// unknown, the user gets a toast and the group name is left unset.
						DGroupModel groupModel = DGroupModel.getById(map.get("privateInstanceID"));
						if (groupModel != null) {
							tweetInfo.setPrivateGroupName(groupModel.getName());
						}else {
							BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.group_not_exist), Toast.LENGTH_SHORT);
						}
					}
					break;
				case 1://部门
					tweetInfo.setPrivate(1);
					tweetInfo.setPrivateDepartment(map.get("privateInstanceID"));
					if (map.containsKey("privateName")) {
						tweetInfo.setPrivateDepartmentName(map.get("privateName"));
					}else {
						// Same fallback as the group case: look up the department name by id, or
						// toast when the department is not found.
						DOrganizationModel orgModel = DOrganizationModel.getById(map.get("privateInstanceID"));
						if (orgModel !=null) {
							tweetInfo.setPrivateDepartmentName(orgModel.getName());
						}else {
							BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.department_not_exist), Toast.LENGTH_SHORT);
						}
					}
					break;
				case 2://开放
					// Open scope only sets the private flag; checkWbVailed needs no target id for
					// type 2.
					tweetInfo.setPrivate(1);
					break;
				case 3://专项
					tweetInfo.setPrivate(1);
					//项目
					BlogProjectTopicModel proj= new BlogProjectTopicModel();
					proj.setTopicId(map.get("privateInstanceID"));
					if (map.containsKey("privateName")) {
						proj.setTitle(map.get("privateName"));
					}
					if (intent.hasExtra("accountId")) {
						tweetInfo.setAccountInstanceId(intent.getStringExtra("accountId"));
					}
					if (intent.hasExtra("accountType")) {
						tweetInfo.setAccountType(intent.getIntExtra("accountType", 0));
					}
					if (map.containsKey("blogScopeType")) {
						int blogScopeType = Integer.parseInt(map.get("blogScopeType"));
						tweetInfo.setBlogScopeType(blogScopeType);
					}

					if (map.containsKey("scopes")) {
						String scopeStr = map.get("scopes");
						// scopes must be a JSON array string; Gson throws on malformed text, and
						// nothing here catches it.
						JsonArray jsonArray = new Gson().fromJson(scopeStr, JsonArray.class);
						tweetInfo.setScopes(jsonArray);
					}

					if (map.containsKey("enableAtProjectMembers")) {
						boolean enableAtProjectMembers = Boolean.parseBoolean(map.get("enableAtProjectMembers"));
						tweetInfo.setEnableAtProjectMembers(enableAtProjectMembers);
					}
					tweetInfo.setProjectModel(proj);
					break;
				case 7://微服务
					// This case stores the accountId extra as the private service and does not
					// call setPrivate.
					if (intent.hasExtra("accountId")) {
						tweetInfo.setPrivateService(intent.getStringExtra("accountId"));
					}
						
					break;
				default:
					break;
				}
			
			}
			if (map.containsKey("content") ) {
				tweetInfo.setContent(map.get("content"));
			}
			if (map.containsKey("images")) {
				String imagesValue = map.get("images");
				try {
					// images must be a JSON array of path strings. A parse error is printed and
					// stops adding; any paths added before the failing entry stay.
					JSONArray array = new JSONArray(imagesValue);
					for (int i = 0; i < array.length(); i++) {
						String imgPath =  array.getString(i);
						tweetInfo.addTweetPic(imgPath);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		//内部其它模块
        }else {
			// Only this fallback branch reports through out_hasResultInfo, which may be null.
			if(out_hasResultInfo != null) {
				out_hasResultInfo.set(true);
			}
			tweetInfo = new TweetInfo();
			tweetInfo.editType = intent.getIntExtra("type", 2);
			BlogModelV1 blogModel = (BlogModelV1) intent.getSerializableExtra("blogModel");
			tweetInfo.setSrcBlog(blogModel);
			// The picture is added only if the file exists, and it is stored by its absolute path.
			if (intent.hasExtra("picPath")) {
				File picFile = new File(intent.getStringExtra("picPath"));
				if (picFile.exists()) {
					tweetInfo.getTweetPics().add(picFile.getAbsolutePath());
				}
			}
		}
    	// From here on, the extras apply to whichever source branch ran above.
    	if (intent.hasExtra("sourceName")) {
    		tweetInfo.setSourceName(intent.getStringExtra("sourceName"));
		}
    	if (intent.hasExtra("sourceId")) {
    		tweetInfo.setSourceId(intent.getStringExtra("sourceId"));
		}
    	if (intent.hasExtra("sourceLink")) {
    		tweetInfo.setSourceLink(new Gson().fromJson(intent.getStringExtra("sourceLink"), JsonObject.class));
		}
    	if (intent.hasExtra("sourceModule")) {
    		tweetInfo.setSourceModule(intent.getStringExtra("sourceModule"));
		}
    	// An intent-level privateType of 7 makes the accountId extra the private service; any
    	// other value is ignored at this point.
    	if (intent.hasExtra("privateType")) {
    		int privateType = intent.getIntExtra("privateType", 2);
    		if(7 == privateType){
    			tweetInfo.setPrivateService(intent.getStringExtra("accountId"));
    			tweetInfo.setPrivateType(7);
			}
		}
    	
        // The source blog's id is copied into its own field, so a repost carries the id as well as
        // the model.
        BlogModelV1 srcBlog = tweetInfo.getSrcBlog();
        if (srcBlog != null) {
        	tweetInfo.setSrcBlogId(srcBlog.getBlogId());
		}
        // A topic becomes hash-wrapped content; for example, "news" gives "#news#".
        String topic = intent.getStringExtra("topic");
        if (topic != null) {
        	topic = "#" + topic +"#";
        	tweetInfo.setContent(topic);
		}
        
        // A mention becomes "@name " with a trailing space, and it is applied after the topic.
        String at = intent.getStringExtra("at");
        if (at != null) {
        	at = "@" + at + " ";
        	tweetInfo.setContent(at);
		}
        // The proj, groupId and dprtId extras are applied in that order. Each one sets the private
        // flag and its own scope type (3, 0, 1), so the last one present decides privateType.
        BlogProjectTopicModel proj = (BlogProjectTopicModel) intent.getSerializableExtra("proj");
        if (proj != null) {
        	tweetInfo.setProjectModel(proj);
        	tweetInfo.setPrivate(1);
        	tweetInfo.setPrivateType(3);
		}
        
        String groupId = intent.getStringExtra("groupId");
        if (groupId != null) {
        	tweetInfo.setPrivate(1);
        	tweetInfo.setPrivateType(0);
        	tweetInfo.setPrivateGroup(groupId);
        	tweetInfo.setPrivateGroupName(intent.getStringExtra("groupName"));
		}
        	
        String dprtId = intent.getStringExtra("dprtId");
        if (dprtId != null) {
        	tweetInfo.setPrivate(1);
        	tweetInfo.setPrivateType(1);
        	tweetInfo.setPrivateDepartment(dprtId);
        	tweetInfo.setPrivateDepartmentName(intent.getStringExtra("dprtName"));
		}
        
        // With no account yet, the login's blog account is the default. It is then replaced by the
        // user's own microblog account whose id equals the login user id, if such an account is
        // found.
        if (accountModel == null) {
        	 // 默认填充为登陆用户的账号
			accountModel = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
	        List<BlogAccountModel> accounts = MicroblogOperateApi.getSelfMicroblogAccount();
	        if(accounts != null && accounts.size() > 0) {
	        	String accountId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
	        	for (int i = 0; i < accounts.size(); i++) {
	        		if(accounts.get(i).getAccountId().equals(accountId)) {
	        			accountModel = accounts.get(i);
	        			break;
	        		}
				}
	        }
        }
        
    	
    	// Last resort: a minimal type-0 account built from the login user's id and name, so
    	// setAccountModel is always given a non-null account.
    	if (accountModel == null) {
    		//到这里时无帐号
    		accountModel = new BlogAccountModel();
    		accountModel.setAccountId(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    		accountModel.setAccountName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
    		accountModel.setAccountType(0);
		} 
    	tweetInfo.setAccountModel(accountModel);
    	
    	if (intent.hasExtra("labelIds")) {
    		try {
    			// labelIds is a JSON array string. Labels are set only after the whole array is
    			// read, so any parse error is printed and leaves the labels untouched.
    			JSONArray filterViewByIdsJSONArray = new JSONArray(intent.getStringExtra("labelIds"));
        		List<String> labelIds = new ArrayList<>();
        		if(filterViewByIdsJSONArray != null && filterViewByIdsJSONArray.length() > 0) {
        			for (int i = 0; i < filterViewByIdsJSONArray.length(); i++) {
	        			labelIds.add(filterViewByIdsJSONArray.getString(i));
	        		}
        		}
        		tweetInfo.setLabelIds(labelIds);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	if(intent.hasExtra("resources")) {
    		// The resource list is set last, after any single resource added in the
    		// blogResourceModel branch.
    		ArrayList<BlogResourceModel> blogResourceModels = (ArrayList<BlogResourceModel>) intent.getSerializableExtra("resources");
    		tweetInfo.setResource(blogResourceModels);
		}
		return tweetInfo;
    }
    
    /**
     * 验证内容 true成功 false 失败
     * @param tweetInfo 
     * @return
     */
    public static boolean invalidateContent(TweetInfo tweetInfo){
    	String content = tweetInfo.getContent();
    	// Empty content fails early only when a minimum length is configured; otherwise it falls
    	// through to checkWbVailed.
    	if(MicroblogTweetManager.MIN_CONTENT_LENGTH > 0 && TextUtils.isEmpty(content)) {
			String toast = StringUtil.format(UITools.getLocaleTextResource(R.string.no_less_than_n_character), MicroblogTweetManager.MIN_CONTENT_LENGTH + "");
			BaseApplication.Instance.postToast(toast, Toast.LENGTH_LONG);
    		return false;
    	}else {
    		// Each known failure code gets its own localized toast and returns false; a code of
    		// NO_ERROR is the only path to true.
    		int checkResult = checkWbVailed(tweetInfo);
        	if(checkResult == MicroblogTweetManager.MAX_CONTENT_LENGTH_ERROR) {
        		String toast = StringUtil.format(UITools.getLocaleTextResource(R.string.no_more_than_n_character), MicroblogTweetManager.MAX_CONTENT_LENGTH + "");
    			LogPrint.debug(toast);
    			BaseApplication.Instance.postToast(toast, Toast.LENGTH_LONG);
    	    	return false;
        	}
        	// 22 is the too-short code that checkWbVailed returns when the measured length is
        	// below MIN_CONTENT_LENGTH.
        	if(checkResult == 22) {
        		String toast = StringUtil.format(UITools.getLocaleTextResource(R.string.no_less_than_n_character), MicroblogTweetManager.MIN_CONTENT_LENGTH + "");
    			BaseApplication.Instance.postToast(toast, Toast.LENGTH_LONG);
    			return false;
        	}
    		
        	if(checkResult == MicroblogTweetManager.PARAM_PRIVATE_DEPARTMENT_NULL_ERROR) {
        		LogPrint.debug(UITools.getLocaleTextResource(R.string.please_select_a_department));
    			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.please_select_a_department), Toast.LENGTH_LONG);
    			return false;
        	}
    		
    		if(checkResult == MicroblogTweetManager.PARAM_PRIVATE_GROUP_NULL_ERROR){
    			LogPrint.debug(UITools.getLocaleTextResource(R.string.please_select_a_group));
    			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.please_select_a_group), Toast.LENGTH_LONG);
    			return false;
    		}
    		
    		if(checkResult == MicroblogTweetManager.PARAM_PRIVATE_PROJECT_NULL_ERROR){
    			LogPrint.debug(UITools.getLocaleTextResource(R.string.please_select_a_project));
    			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.please_select_a_project), Toast.LENGTH_LONG);
    			return false;
    		}
    		
    		if(checkResult == MicroblogTweetManager.PARAM_ERROR) {
    			LogPrint.debug(UITools.getLocaleTextResource(R.string.parameter_error));
    			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.parameter_error), Toast.LENGTH_LONG);
    			return false;
    		}
    		
    		// Any code not matched above also returns false, with the please-input-content toast.
    		if(checkResult == MicroblogTweetManager.NO_ERROR) {
    			return true;
    		}else {
    			BaseApplication.Instance.postToast(UITools.getLocaleTextResource(R.string.please_input_content), Toast.LENGTH_LONG);
    			return false;
    		}
    	}
		
    }
    
    public static boolean checkBlogForwardVailed(String content){
		// Trimming first makes whitespace-only text count as empty for the checks below.
		if (content != null) {
			content = content.trim();
		}
		// Empty text is accepted outright only when no minimum comment length is set.
		if((TextUtils.isEmpty(content) && MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH == 0)) {			
			return true;
		}
		
		// Only null content is rejected here, with no toast; empty text that is not null goes on
		// to the length check.
		if((content == null && MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH > 0)) {			
			return false;
		}
		
		
		// Length comes from BlogHelper.getBlogTextLength rather than String.length, and each limit
		// is enforced only when it is positive.
		int length = BlogHelper.getBlogTextLength(content, true);
		if(MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH > 0 && length < MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH) {
			String toast = String.format(UITools.getLocaleTextResource(R.string.no_less_than_n_character), MicroblogTweetManager.MIN_COMMENT_CONTENT_LENGTH + "");
			BaseApplication.Instance.postToast(toast, Toast.LENGTH_SHORT);
			return false;
		}
		
		if(MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH > 0 && length > MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH){
			String toast = String.format(UITools.getLocaleTextResource(R.string.no_more_than_n_character), MicroblogTweetManager.MAX_COMMENT_CONTENT_LENGTH + "");
			BaseApplication.Instance.postToast(toast, Toast.LENGTH_SHORT);
			return false;
		}
		return true;
		
    }
    
    /**
     * 验证微博是否可以提交
     * @param info
     * @return 验证通过:0, 参数错误:1, 内容超长:2, 内容过短:22, 所在部门为空:3, 所在群组为空:4, 所在项目为空:5
     */
    public static int checkWbVailed(TweetInfo info){
		// The checks run in this order and the first failure wins: missing info or account, too
		// long, too short, then the scope target.
		if(info == null){
			return MicroblogTweetManager.PARAM_ERROR;
		}
		
		BlogAccountModel accountModel = info.getAccountModel();
		if(accountModel == null) {
			return MicroblogTweetManager.PARAM_ERROR;
		}
		int length = BlogHelper.getBlogTextLength(info.getContent(), true);
		if(length > MicroblogTweetManager.MAX_CONTENT_LENGTH){
			return MicroblogTweetManager.MAX_CONTENT_LENGTH_ERROR;
		}
		// For example, if MIN_CONTENT_LENGTH were 1, content measuring 0 returns 22 before any
		// scope check runs.
		if(length < MicroblogTweetManager.MIN_CONTENT_LENGTH) {
			return 22;
		}
		// Scope targets are checked only for private-flagged tweets. Group and department need a
		// non-blank id, a project needs a non-blank title, and open or any other type passes.
		if(info.isPrivate() == 1){
			switch(info.getPrivateType()){
				case 0://组
					String privateGroup = info.getPrivateGroup();
					if (privateGroup== null || privateGroup.trim().equals("")) {
						return MicroblogTweetManager.PARAM_PRIVATE_GROUP_NULL_ERROR;
					}
					break;
				case 1://部门
					String privateDepartment = info.getPrivateDepartment();
					if (privateDepartment== null || privateDepartment.trim().equals("")) {
						return MicroblogTweetManager.PARAM_PRIVATE_DEPARTMENT_NULL_ERROR;
					}
					break;
				case 2://开放
					break;
				case 3://专项
					BlogProjectTopicModel projectModel = info.getProjectModel();
					if (projectModel == null || projectModel.getTitle() == null || projectModel.getTitle().trim().equals("")) {
						return MicroblogTweetManager.PARAM_PRIVATE_PROJECT_NULL_ERROR;
					}
					break;
				default:
					break;
			}
		}
		
		return MicroblogTweetManager.NO_ERROR;
	}
}
