/*
 * Wraps the blog server's OData endpoints for the square, topic and project features. Each static
 * method builds a URL and, for POST calls, a JSONObject body, sends it through
 * HttpRequestClient.doRequest, and turns the JSON reply into model objects or a status code. Many
 * replies carry their payload as a JSON string under a key named after the operation, so that
 * string is parsed a second time into a JSONArray or JSONObject. Filter lists go out as a
 * stringified array of {type, top} objects. The methods share no state, and each one catches every
 * exception, prints it and returns a fixed fallback such as null, 0 or 7.
 */
package com.quaviro.link.business;

import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogSquareHomePageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.SquareSearchModel;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareData {
	
	/**
	 * Values for hotSearch's fromWhere argument. FROM_TWEET together with LIST_TYPE_TOPIC turns on
	 * the extra handling of the typed text in that method.
	 */
	public final static int FROM_SQUARE = 0;
	public final static int FROM_TWEET = 1;
	
	/**
	 * Values for hotSearch's type argument. hotSearch sends LIST_TYPE_PROJECT to the server as
	 * type "1" and LIST_TYPE_TOPIC as "2".
	 */
	public static final int LIST_TYPE_PROJECT = 0;
	public static final int LIST_TYPE_TOPIC = 1;
	
	/**
	 * 热门信息查询
	 * */
	public static List<BlogProjectTopicModel> hotTopic() {
		// A GET with no body. The reply's results array is mapped one-to-one into models, in
		// server order. A missing key makes getString throw, which ends the whole call with null
		// rather than a partial list.
		try {
			String url = "/odata/$query?q=blog.getHotTopic&$inlinecount=allpages&x$verbose=1";
			JSONObject d = HttpRequestClient.doRequest(url,
					HttpRequest.HttpType.GET, null, null);
			JSONArray results=d.getJSONArray("results");
			List<BlogProjectTopicModel> listTop=new ArrayList<BlogProjectTopicModel>();
			for ( int i=0 ;i < results.length(); i++){
				JSONObject jsonObject = results.getJSONObject(i);
				
				BlogProjectTopicModel blogProjectTopicModel=new BlogProjectTopicModel();
				blogProjectTopicModel.setTopicId(jsonObject.getString("topicId"));
				blogProjectTopicModel.setTitle(jsonObject.getString("title"));
				blogProjectTopicModel.setTopicStartTime(jsonObject.getString("topicStartTime"));
				blogProjectTopicModel.setTotalCount(jsonObject.getString("totalCount"));
				blogProjectTopicModel.setLastUpdateTime(jsonObject.getString("lastUpdateTime"));
				blogProjectTopicModel.setTopicType(jsonObject.getString("topicType"));
				blogProjectTopicModel.setTypeId(jsonObject.getString("typeId"));
				blogProjectTopicModel.setAuthorId(jsonObject.getString("authorId"));
				blogProjectTopicModel.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
				blogProjectTopicModel.setAccountType(jsonObject.getString("accountType"));
				blogProjectTopicModel.setTopicDescription(jsonObject.getString("topicDescription"));
				listTop.add(blogProjectTopicModel);
			}
			return listTop;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 热搜索查询
	 * */
	public static List<BlogProjectTopicModel> hotSearch(String content,int type,int fromWhere) {
		// Searches by title for one kind of entry, chosen by type, and returns the matches from
		// every group in the reply as one flat list.
		try {
			String url = "odata/searchBlogContext?$format=json";
			JSONObject param = new JSONObject();
			JSONArray typesArray = new JSONArray();
			JSONObject paramSon = new JSONObject();
			// Maps the caller's list type to the server's code: LIST_TYPE_TOPIC (1) becomes "2"
			// and LIST_TYPE_PROJECT (0) becomes "1". Any other value still adds an object, but it
			// has no type key.
			if(type == 1){
				paramSon.put("type", "2");
			}else if(type == 0){
				paramSon.put("type", "1");
			}
			typesArray.put(paramSon);
			param.put("title", content);
			// types is sent as a string that holds the JSON array, for example
			// "[{\"type\":\"2\"}]", not as a nested array.
			param.put("types", typesArray.toString());
			
			JSONObject d = HttpRequestClient.doRequest(url,
					HttpRequest.HttpType.POST, param, null);
			// searchBlogContext holds a JSON string. Once parsed, it is an array of groups, and
			// each group has its own result array.
			String resultJson=d.getString("searchBlogContext");

			JSONArray searchObject = new JSONArray(resultJson);
			List<BlogProjectTopicModel> listTop=new ArrayList<BlogProjectTopicModel>();
			
			// When a topic is picked from a tweet, the typed text is placed first as an entry with
			// only its title set. Its other fields stay unset.
			if(fromWhere==FROM_TWEET&&type==LIST_TYPE_TOPIC){
				BlogProjectTopicModel topicModeValue=new BlogProjectTopicModel();
				topicModeValue.setTitle(content);
				listTop.add(topicModeValue);
			}
			
			for(int i=0;i<searchObject.length();i++) {
				
				JSONArray jsonArray = searchObject.getJSONObject(i).getJSONArray("result");
				for(int j=0;j<jsonArray.length();j++) {
					
					JSONObject jsonObject = jsonArray.getJSONObject(j);
					// Skips a server hit whose title equals the typed text, so that text appears
					// once. For example, searching "abc" with hits "abc" and "abcd" gives [abc
					// (title only), abcd].
					if(fromWhere == FROM_TWEET&&type==LIST_TYPE_TOPIC&&content.equals(jsonObject.getString("title"))){
						continue;
					}
					
					BlogProjectTopicModel blogProjectTopicModel=new BlogProjectTopicModel();
					blogProjectTopicModel.setTopicId(jsonObject.getString("topicId"));
					blogProjectTopicModel.setTitle(jsonObject.getString("title"));
					blogProjectTopicModel.setTopicStartTime(jsonObject.getString("topicStartTime"));
					blogProjectTopicModel.setTotalCount(jsonObject.getString("totalCount"));
					blogProjectTopicModel.setLastUpdateTime(jsonObject.getString("lastUpdateTime"));
					blogProjectTopicModel.setTopicType(jsonObject.getString("topicType"));
					blogProjectTopicModel.setTypeId(jsonObject.getString("typeId"));
					blogProjectTopicModel.setAuthorId(jsonObject.getString("authorId"));
					blogProjectTopicModel.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
					blogProjectTopicModel.setAccountType(jsonObject.getString("accountType"));
					blogProjectTopicModel.setTopicDescription(jsonObject.getString("topicDescription"));
					listTop.add(blogProjectTopicModel);
				}
			}
			
			return listTop;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 我参加的项目查询
	 * */
	public static List<BlogProjectTopicModel> myProjectData() {
		// Lists the projects returned by blog.getAllowParticipantProject over GET. The mapping
		// matches hotTopic except for totalCount.
		try {
			String url = "/odata/$query?q=blog.getAllowParticipantProject&x$verbose=1";
			JSONObject d = HttpRequestClient.doRequest(url,
					HttpRequest.HttpType.GET, null, null);
			JSONArray results=d.getJSONArray("results");
			List<BlogProjectTopicModel> listTop=new ArrayList<BlogProjectTopicModel>();
			for ( int i=0 ;i < results.length(); i++){
				JSONObject jsonObject = results.getJSONObject(i);
				
				BlogProjectTopicModel blogProjectTopicModel=new BlogProjectTopicModel();
				blogProjectTopicModel.setTopicId(jsonObject.getString("topicId"));
				blogProjectTopicModel.setTitle(jsonObject.getString("title"));
				blogProjectTopicModel.setTopicStartTime(jsonObject.getString("topicStartTime"));
				// totalCount is read through JsonUtil.getInteger with 0 passed as the default and
				// is stored as a string. All the other fields still use getString, so any of them
				// missing ends the call with null.
				blogProjectTopicModel.setTotalCount(JsonUtil.getInteger(jsonObject, "totalCount", 0).toString());
				blogProjectTopicModel.setLastUpdateTime(jsonObject.getString("lastUpdateTime"));
				blogProjectTopicModel.setTopicType(jsonObject.getString("topicType"));
				blogProjectTopicModel.setTypeId(jsonObject.getString("typeId"));
				blogProjectTopicModel.setAuthorId(jsonObject.getString("authorId"));
				blogProjectTopicModel.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
				blogProjectTopicModel.setAccountType(jsonObject.getString("accountType"));
				blogProjectTopicModel.setTopicDescription(jsonObject.getString("topicDescription"));
				listTop.add(blogProjectTopicModel);
			}
			return listTop;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 广场首页查询
	 * */
	public static BlogSquareHomePageModel squareHomePage() {
		// Requests three groups from getSquareInfo in one POST: type "1" with top 4, type "2" with
		// top 4, and type "3" with top 1.
		try {
			String url = "/odata/getSquareInfo?$format=json";
			JSONObject param = new JSONObject();
			
			JSONArray typesArray = new JSONArray();
			JSONObject paramProject = new JSONObject();
			paramProject.put("type", "1");
			paramProject.put("top", "4");
			typesArray.put(paramProject);
			JSONObject paramHot = new JSONObject();
			paramHot.put("type", "2");
			paramHot.put("top", "4");
			typesArray.put(paramHot);
			JSONObject paramMicroblog = new JSONObject();
			paramMicroblog.put("type", "3");
			paramMicroblog.put("top", "1");
			typesArray.put(paramMicroblog);
			param.put("types", typesArray.toString());
			JSONObject d = HttpRequestClient.doRequest(url,
					HttpRequest.HttpType.POST, param, null);
			// Same double parse as in hotSearch: the value under getSquareInfo is a string, which
			// is turned into an array of {type, result} groups.
			String resultJson=d.getString("getSquareInfo");
			JSONArray searchObject = new JSONArray(resultJson);
			
			BlogSquareHomePageModel squareHomePageModel = new BlogSquareHomePageModel();
			List<BlogProjectTopicModel> projectModel = new ArrayList<BlogProjectTopicModel>();
			List<BlogProjectTopicModel> topicModel = new ArrayList<BlogProjectTopicModel>();
			for(int i=0;i<searchObject.length();i++) {
				
				JSONArray jsonArray = searchObject.getJSONObject(i).getJSONArray("result");
				// Only groups of type 1 or 2 are turned into models. Both groups feed the same two
				// lists, and each item's topicType decides its list, not its group: topicType "0"
				// goes to the topic list and any other value to the project list.
				if(searchObject.getJSONObject(i).getInt("type")==1||
						searchObject.getJSONObject(i).getInt("type")==2){

					for(int j=0;j<jsonArray.length();j++) {
					
						JSONObject jsonObject = jsonArray.getJSONObject(j);
						System.out.println("topicId==="+jsonObject.getString("topicId"));
						BlogProjectTopicModel blogProjectTopicModel=new BlogProjectTopicModel();
						blogProjectTopicModel.setTopicId(jsonObject.getString("topicId"));
						blogProjectTopicModel.setAccountType(jsonObject.getString("accountType"));
						blogProjectTopicModel.setTitle(jsonObject.getString("title"));
						blogProjectTopicModel.setTopicStartTime(jsonObject.getString("topicStartTime"));
						blogProjectTopicModel.setTotalCount(jsonObject.getString("totalCount"));
						blogProjectTopicModel.setLastUpdateTime(jsonObject.getString("lastUpdateTime"));
						blogProjectTopicModel.setTopicType(jsonObject.getString("topicType"));
						blogProjectTopicModel.setTypeId(jsonObject.getString("typeId"));
						blogProjectTopicModel.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
						blogProjectTopicModel.setAuthorId(jsonObject.getString("authorId"));
						blogProjectTopicModel.setTopicDescription(jsonObject.getString("topicDescription"));
						// topicType is compared as a string, so a numeric 0 in the reply is
						// checked in its string form after getString.
						if(jsonObject.getString("topicType").equals("0")){
							topicModel.add(blogProjectTopicModel);
						}else{
							projectModel.add(blogProjectTopicModel);
						}
					}
					System.out.println("projectModel=="+projectModel.size());
					// The lists are set on the model after each matching group. Because the same
					// list objects are reused, the model ends up holding the items of both groups.
					// If the reply has no group of type 1 or 2, these setters never run.
					squareHomePageModel.setTopicModel(topicModel);
					squareHomePageModel.setProjectModel(projectModel);
				}else{
					for(int j=0;j<jsonArray.length();j++) {
					
						JSONObject jsonObject = jsonArray.getJSONObject(j);
					}	
				}
			}
			return squareHomePageModel;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 项目详情查询
	 * */
	public static BlogProjectTopicModel detailsData(String id) {
		// Fetches one project by topicId with a POST. It returns null when the reply has no
		// getProjectDetail key, as well as on any error.
		try {
			String url = "/odata/getProjectDetail?$format=json";
			JSONObject param = new JSONObject();
			param.put("topicId",id);
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			System.out.println("d=="+d.toString());
			if(d.has("getProjectDetail")){
				String projectDetailObject=d.getString("getProjectDetail");
				BlogProjectTopicModel projectDet = new BlogProjectTopicModel();
				ArrayList<String> projectModel = new ArrayList<String>();
				// getProjectDetail holds a JSON string with a participants array and a
				// projectTopic object, and both must be present.
				JSONObject jObject = new JSONObject(projectDetailObject);
				JSONArray  participants= jObject.getJSONArray("participants");
				// Only each participant's accountInstanceId is kept, in server order. The list
				// becomes the model's blog account list.
				for(int i=0;i<participants.length();i++){
					JSONObject object=participants.getJSONObject(i);
					String accountInstanceId=object.getString("accountInstanceId"); 
					projectModel.add(accountInstanceId);
				}
				
				JSONObject projectTopic = jObject.getJSONObject("projectTopic");
				
				// topicId is read with getString and so is required. The other fields pass a
				// default to JsonUtil: the string "null" for text fields and 0 for the times,
				// count and type. Each value is then stored as a string.
				projectDet.setTopicId(projectTopic.getString("topicId"));
				projectDet.setTitle(JsonUtil.getString(projectTopic,"title","null"));
				projectDet.setTopicStartTime(JsonUtil.get(projectTopic, "topicStartTime", 0).toString());
				projectDet.setTotalCount(JsonUtil.getInteger(projectTopic, "totalCount", 0).toString());
				projectDet.setLastUpdateTime(JsonUtil.get(projectTopic, "lastUpdateTime", 0).toString());
				projectDet.setTopicType(JsonUtil.getInteger(projectTopic, "topicType", 0).toString());
				projectDet.setAuthorId(JsonUtil.getString(projectTopic, "authorId", "null"));
				projectDet.setAccountInstanceId(JsonUtil.getString(projectTopic, "accountInstanceId", "null"));
				projectDet.setAccountType(JsonUtil.getString(projectTopic, "accountType", "null"));
				projectDet.setTopicDescription(JsonUtil.getString(projectTopic, "topicDescription", "null"));
				projectDet.setBlogAccount(projectModel);
				return projectDet;
			}
		} catch (Exception e) { 
			
			e.printStackTrace();
		}
		return null;
	}
	
	/*
	 	通过项目名称查找项目详情
	 */
	public static BlogProjectTopicModel detailsDataByName(String name) {
		try {
			// The name is URL-encoded and appended to the URL. This is a two-step lookup: title to
			// topicId, then a second request through detailsData.
			String url = "/odata/getProjectDetailByTitle?$format=json&&title=" + URLEncoder.encode(name, "UTF-8");
			// Unlike detailsData, this is a GET, so the title travels only in the query string.
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
			System.out.println("d=="+d.toString());
			if(d.has("getProjectDetailByTitle")){
				
				// The reply string is wrapped in DataResult, and topicId is read from getR() only
				// when isS() is true. Otherwise, or when the key is absent, the method returns
				// null.
				DataResult<JSONObject> dataResult = new DataResult<JSONObject>(d.getString("getProjectDetailByTitle"));
				if(dataResult.isS()){
					String topicId = dataResult.getR().getString("topicId");
					// Costs a second round trip. Whatever detailsData returns, including null, is
					// passed back unchanged.
					return detailsData(topicId);
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 更新项目信息
	 * */
	public static int releaseServerData(String tipId,String topicDescription,String title) {
		// Posts topicId, topicDescription and title to updateProject and returns the server's s
		// field unchanged. 0 is also returned on any exception.
		try {
			String url = "/odata/updateProject?$format=json";
			JSONObject param = new JSONObject();
			param.put("topicId",tipId);
			param.put("topicDescription",topicDescription);
			param.put("title",title);
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			// updateProject holds a JSON string, so it is parsed again before s is read. A reply
			// without s throws and also gives 0.
			String updateProject=d.getString("updateProject");
			JSONObject result = new JSONObject(updateProject);
			return result.getInt("s");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 编辑项目参加人
	 * */
	public static int addProjectParticipant(String topicId,ArrayList<String> projectModel) {
		// Sends the given participant list to editProjectParticipant. Each id becomes an
		// {accountInstanceId} object, so ids a and b produce
		// [{"accountInstanceId":"a"},{"accountInstanceId":"b"}]. The method returns s, or 0 on any
		// exception, including a null list.
		try {
			String url = "/odata/editProjectParticipant?$format=json";
			JSONObject param = new JSONObject();
			param.put("topicId",topicId);
			JSONArray participantPar = new JSONArray();
			for (int i=0;i<projectModel.size();i++){
				JSONObject object = new JSONObject();
				object.put("accountInstanceId",projectModel.get(i));
				participantPar.put(object);
			}
			// participant is sent as a stringified array, like types in the search calls. An empty
			// list sends "[]".
			param.put("participant",participantPar.toString());
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			String resultJson=d.getString("editProjectParticipant");
			JSONObject result = new JSONObject(resultJson);
			return result.getInt("s");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 删除单个项目参加人
	 * */
	public static int delProjectParticipant(String topicId,DUserModel account) {
		// Single-account form of the overload below. It builds a one-element participant array
		// from account.getUserId() and posts it to the same DelProjectParticipant endpoint. A null
		// account throws inside the try and gives 0.
		try {
			String url = "/odata/DelProjectParticipant?$format=json";
			JSONObject param = new JSONObject();
			param.put("topicId",topicId);
			JSONArray participantPar = new JSONArray();
			JSONObject object = new JSONObject();
			object.put("accountInstanceId", account.getUserId());
			participantPar.put(object);
			param.put("participant",participantPar.toString());
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			// The reply key is spelled exactly as the endpoint, with a capital D, and holds a JSON
			// string whose s field is returned.
			String resultJson=d.getString("DelProjectParticipant");
			JSONObject result = new JSONObject(resultJson);
			return result.getInt("s");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 删除多个项目参加人
	 * */
	public static int delProjectParticipant(String topicId,ArrayList<String> projectModel) {
		// Same body as addProjectParticipant, but posted to DelProjectParticipant, so all listed
		// ids go in one request. It returns s, or 0 on any exception.
		try {
			String url = "/odata/DelProjectParticipant?$format=json";
			JSONObject param = new JSONObject();
			param.put("topicId",topicId);
			JSONArray participantPar = new JSONArray();
			for (int i=0;i<projectModel.size();i++){
				JSONObject object = new JSONObject();
				object.put("accountInstanceId", projectModel.get(i));
				participantPar.put(object);
			}
			param.put("participant",participantPar.toString());
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			String resultJson=d.getString("DelProjectParticipant");
			JSONObject result = new JSONObject(resultJson);
			return result.getInt("s");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * 添加项目
	 * */
	public static int addProject(String title,ArrayList<String> projectModel) {
		// Maps the server reply onto the caller's codes. It returns 0 when s is 1, 6 when the
		// message equals the localized project_name_cannot_be_repeated text, and 7 for every other
		// outcome, including exceptions.
		try {
			String url = "/odata/createProject?$format=json";
			JSONObject param = new JSONObject();
			param.put("title",title);
			JSONArray participantPar = new JSONArray();
			

			for (int i=0;i<projectModel.size();i++){
				JSONObject object = new JSONObject();
				object.put("accountInstanceId",projectModel.get(i));
				participantPar.put(object);
			}
			// The creator's title and the participant ids go in one request. An empty list still
			// sends participant as "[]".
			param.put("participant",participantPar.toString());
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
			LogPrint.debug(d.toString());
			String resultJson=d.getString("createProject");
			JSONObject result = new JSONObject(resultJson);
			LogPrint.debug(result.toString());
			// Only s == 1 counts as success. Any other s without an m field falls through to 7.
			if(result.getInt("s") == 1){
				return 0;//创建成功
			}else if(result.has("m")){
				String msg = result.getString("m");
				// The message is compared in full against the string resource for the current
				// locale, so it matches only when the server's text is exactly that localized
				// string.
				if(msg.equals(UITools.getLocaleTextResource(R.string.project_name_cannot_be_repeated))){
					return 6;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 7;//项目创建失败，请重新创建
	}
	
	/**
	 * 广场搜索
	 * */
	public static SquareSearchModel squareSearch(String title,int classType) {
		// classType picks which groups are requested, each with top 10. 0 asks for types 1, 2, 4
		// and 3 together, while 1 to 4 each ask for that single type. Any other classType leaves
		// types unset, so only the title is posted.
		try {
			String url = "/odata/searchBlogContext?$format=json";
			JSONObject param = new JSONObject();
			
			JSONArray typesArray = new JSONArray();
			switch(classType){
			case 0:
				JSONObject paramProject = new JSONObject();
				paramProject.put("type", "1");
				paramProject.put("top", "10");
				typesArray.put(paramProject);
				
				JSONObject paramHot = new JSONObject();
				paramHot.put("type", "2");
				paramHot.put("top", "10");
				typesArray.put(paramHot);
				
				JSONObject paramMicroblog = new JSONObject();
				paramMicroblog.put("type", "4");
				paramMicroblog.put("top", "10");
				typesArray.put(paramMicroblog);
				
				JSONObject paramPeople = new JSONObject();
				paramPeople.put("type", "3");
				paramPeople.put("top", "10");
				typesArray.put(paramPeople);
				
				param.put("types", typesArray.toString());
				break;
			case 1:
				JSONObject project = new JSONObject();
				project.put("type", "1");
				project.put("top", "10");
				typesArray.put(project);
				param.put("types", typesArray.toString());
				break;
			case 2:
				JSONObject hot = new JSONObject();
				hot.put("type", "2");
				hot.put("top", "10");
				typesArray.put(hot);
				param.put("types", typesArray.toString());
				break;
			case 3:
				JSONObject people = new JSONObject();
				people.put("type", "3");
				people.put("top", "10");
				typesArray.put(people);
				param.put("types", typesArray.toString());
				break;
			case 4:
				JSONObject microblog = new JSONObject();
				microblog.put("type", "4");
				microblog.put("top", "10");
				typesArray.put(microblog);
				param.put("types", typesArray.toString());
				break;
				
			}
			
			// title is added after the switch, so it is sent for every classType.
			param.put("title", title);
			
			JSONObject d = HttpRequestClient.doRequest(url,
					HttpRequest.HttpType.POST, param, null);
			// searchBlogContext is a JSON string that holds an array of {type, result} groups,
			// parsed the same way as in hotSearch.
			String searchBlogDetailObject=d.getString("searchBlogContext");
			JSONArray searchObject = new JSONArray(searchBlogDetailObject);
			
			SquareSearchModel searchModel = new SquareSearchModel();
			List<BlogProjectTopicModel> projectModel = new ArrayList<BlogProjectTopicModel>();
			List<BlogProjectTopicModel> topicModel = new ArrayList<BlogProjectTopicModel>();
			List<BlogAccountModel> accountModel = new ArrayList<BlogAccountModel>();
			for(int i=0;i<searchObject.length();i++) {
				
				JSONArray jsonArray = searchObject.getJSONObject(i).getJSONArray("result");
				int type=searchObject.getJSONObject(i).getInt("type");
				// Groups are routed by their type: 1 fills the project list, 2 fills the topic
				// list and 3 fills the account list. Any other type is not added to the returned
				// model.
				if(type<3){
					for(int j=0;j<jsonArray.length();j++) {
							
						JSONObject jsonObject = jsonArray.getJSONObject(j);
						BlogProjectTopicModel blogProjectTopicModel=new BlogProjectTopicModel();
						blogProjectTopicModel.setTopicId(jsonObject.getString("topicId"));
						blogProjectTopicModel.setTitle(jsonObject.getString("title"));
						blogProjectTopicModel.setTopicStartTime(jsonObject.getString("topicStartTime"));
						blogProjectTopicModel.setTotalCount(jsonObject.getString("totalCount"));
						blogProjectTopicModel.setLastUpdateTime(jsonObject.getString("lastUpdateTime"));
						blogProjectTopicModel.setTopicType(jsonObject.getString("topicType"));
						blogProjectTopicModel.setTypeId(jsonObject.getString("typeId"));
						blogProjectTopicModel.setAuthorId(jsonObject.getString("authorId"));
						blogProjectTopicModel.setAccountInstanceId(jsonObject.getString("accountInstanceId"));
						blogProjectTopicModel.setAccountType(jsonObject.getString("accountType"));
						blogProjectTopicModel.setTopicDescription(jsonObject.getString("topicDescription"));
						if(type==1){
							projectModel.add(blogProjectTopicModel);
						}else{
							topicModel.add(blogProjectTopicModel);
						}
					}
					// Set after each group of type 1 or 2. Both groups share these lists, so the
					// model ends with all their items. A list whose group is absent from the reply
					// is never set on the model.
					searchModel.setTopicModel(topicModel);
					searchModel.setProjectModel(projectModel);
				}else{
					switch(type){
					case 3:
						for(int f=0;f<jsonArray.length();f++) {
							JSONObject jsonObject = jsonArray.getJSONObject(f);
							BlogAccountModel blogAccountModel=new BlogAccountModel();
							blogAccountModel.setAccountName(jsonObject.getString("accountName"));
							blogAccountModel.setAccountImage(jsonObject.getString("accountImage"));
							// accountType arrives as a string and is parsed to int. A non-numeric
							// value throws NumberFormatException, which the generic handler
							// catches, and the whole search returns null.
							blogAccountModel.setAccountType(Integer.parseInt(jsonObject.getString("accountType")));
							blogAccountModel.setAccountId(jsonObject.getString("accountInstanceId"));
							accountModel.add(blogAccountModel);
						}
						// Set once after all accounts of the type 3 group are added. An empty
						// result sets an empty list.
						searchModel.setAccountModel(accountModel);
						break;
					case 4:
						for(int k=0;k<jsonArray.length();k++) {
							JSONObject jsonObject = jsonArray.getJSONObject(k);
						//TODO   本人微博还未解析！！
						}
						break;
					}
					
				}
			}
			return searchModel;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 删除项目
	 * */
	public static HashMap<String, String> deleteProject(String topicId) {
		// Posts topicId to delProject and returns the outcome as a map of strings. It returns null
		// on any exception.
		try {
			String url = "/odata/delProject?$format=json";
			JSONObject topicIdParam = new JSONObject();
			topicIdParam.put("topicId",topicId);
			JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, topicIdParam, null);
			LogPrint.debug(d.toString());
			String resultJson=d.getString("delProject");
			JSONObject result = new JSONObject(resultJson);
			LogPrint.debug(result.toString());
			HashMap<String, String> objectMap = new HashMap<>();
			// s is always copied into the map as a string. For example, the reply {"s":0,"m":"x"}
			// gives {s=0, m=x}, while {"s":1} gives {s=1}.
			objectMap.put("s", String.valueOf(result.getInt("s")));
			if(result.getInt("s") != 0){
			}else{
				// When s is 0, the message m must be present. Without it getString throws, and the
				// method returns null instead of the map.
				objectMap.put("m", result.getString("m"));
			}
			return objectMap;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
