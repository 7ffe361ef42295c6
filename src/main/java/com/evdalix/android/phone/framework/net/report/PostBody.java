/*
 * Request envelope filled by ReportBodyUtil.getPostBody. It carries the session header, route
 * name, user account, package name, response type, and the encrypted app info and business
 * parameters. Every field starts as an empty string and changes only through its plain setter, so
 * any unset field reads as "".
 */
package com.evdalix.android.phone.framework.net.report;

/**
 * 封装上传参数内容
 */
public class PostBody {

	/**
	 * getPostBody stores the whole SessionID element here with the ID already encrypted, not the
	 * bare session ID.
	 */
	private String WSHeader = "";// 单点登录返回SessionID
	private String RouteName = "";// 接口后缀名称
	private String UserAccount = "";// 用户帐号
	private String appID = "";// 应用包名

	private String AppInfo = "";
	private String ResponseType = "";// 后台返回的数据是xml还是json
	/**
	 * Holds the encrypted parameter text, or "" when the caller passed none.
	 */
	private String Parameters = "";// 业务参数

	public String getWSHeader() {
		return WSHeader;
	}

	public void setWSHeader(String wSHeader) {
		WSHeader = wSHeader;
	}

	public String getRouteName() {
		return RouteName;
	}

	public void setRouteName(String routeName) {
		RouteName = routeName;
	}

	public String getUserAccount() {
		return UserAccount;
	}

	public void setUserAccount(String userAccount) {
		UserAccount = userAccount;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppInfo() {
		return AppInfo;
	}

	public void setAppInfo(String appInfo) {
		AppInfo = appInfo;
	}

	public String getResponseType() {
		return ResponseType;
	}

	public void setResponseType(String reponseType) {
		ResponseType = reponseType;
	}

	public String getParameters() {
		return Parameters;
	}

	public void setParameters(String parameters) {
		Parameters = parameters;
	}

}
