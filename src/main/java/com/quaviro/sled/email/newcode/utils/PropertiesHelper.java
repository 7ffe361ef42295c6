/*
 * Supplies the send and receive host and port strings used for mail connections. Each getter first
 * asks EmailServerConfig.getConfig() and returns that config's matching field when one exists, so
 * values stored through the setters are returned only while no config is available.
 */
package com.quaviro.sled.email.newcode.utils;

import android.text.TextUtils;

import com.quaviro.sled.model.EmailServerConfig;

/**
 * property属性值设定
 */


public class PropertiesHelper {

	/**
	 * Fallback values, read only when EmailServerConfig.getConfig() returns null.
	 */
	private String sendPort;
	private String sendHost;
	private String receivePort;
	private String receiveHost;

	public String getSendPort() {
		EmailServerConfig config = EmailServerConfig.getConfig();
		if (config != null) {
			return config.sendPort;
		}
		return sendPort;
	}

	/**
	 * Returns null for a null or empty address and for any address not matched below.
	 */
	public String getSentPort(String mailAddress) {
		if (TextUtils.isEmpty(mailAddress)) {
			return null;
		}
		if (mailAddress.contains("sina.com")) {
			return "993";
			
		} else if (mailAddress.contains("sina.com")) {
			return "143";
			
		}
		
		return null;
	}

	public void setSendPort(String sendPort) {
		this.sendPort = sendPort;
	}

	public String getSendHost() {
		EmailServerConfig config = EmailServerConfig.getConfig();
		if (config != null) {
			return config.sendHost;
		}
		return sendHost;
	}

	public void setSendHost(String sendHost) {
		this.sendHost = sendHost;
	}

	public String getReceivePort() {
		EmailServerConfig config = EmailServerConfig.getConfig();
		if (config != null) {
			return config.receivePort;
		}
		return receivePort;
	}

	public void setReceivePort(String receivePort) {
		this.receivePort = receivePort;
	}

	public String getReceiveHost() {
		EmailServerConfig config = EmailServerConfig.getConfig();
		if (config != null) {
			return config.receiveHost;
		}
		return receiveHost;
	}

	public void setReceiveHost(String receiveHost) {
		this.receiveHost = receiveHost;
	}
	
	

}
