/*
 * Stores mail server settings per provider name: a host and port for receiving and for sending,
 * plus an enabled flag marking the one in use. saveConfig empties the table before saving, so
 * afterwards only the given row remains.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

@Table(name = "EmailServerConfig")
public class EmailServerConfig extends Model {

	@Column(name = "emailName")
	public String emailName;

	@Column(name = "receiveHost")
	public String receiveHost;

	/**
	 * Ports are stored as text, not numbers.
	 */
	@Column(name = "receivePort")
	public String receivePort;

	@Column(name = "sendHost")
	public String sendHost;

	@Column(name = "sendPort")
	public String sendPort;
	
	@Column(name = "isEnabled")
	public boolean isEnabled;
	
	
	public static EmailServerConfig getByServerName(String serverName)
    {
		// Matches with SQL LIKE, so % and _ in serverName act as wildcards and SQLite ignores
		// ASCII case; when several rows fit, the first match is returned.
		return new Select().from(EmailServerConfig.class)
		.where("emailName like ?", serverName)
		.executeSingle();
    }
	
	public static EmailServerConfig getConfig(){
		// Returns null when no row is enabled, for example right after clean.
		return new Select().from(EmailServerConfig.class)
				.where("isEnabled =1")
				.executeSingle();
	}
	
	public static void clean()
    {
		// With no where clause, this disables every row without deleting any.
		new Update(EmailServerConfig.class)
		.set("isEnabled =0")
		.execute();
    }
	
	public static void saveConfig(EmailServerConfig config){
		// Deleting first leaves only the saved row; if save fails, the table is left empty.
		new Delete().from(EmailServerConfig.class).execute();
		config.save();
	}

	public String getEmailName() {
		return emailName;
	}

	public void setEmailName(String emailName) {
		this.emailName = emailName;
	}

	public String getReceiveHost() {
		return receiveHost;
	}

	public void setReceiveHost(String receiveHost) {
		this.receiveHost = receiveHost;
	}

	public String getReceivePort() {
		return receivePort;
	}

	public void setReceivePort(String receivePort) {
		this.receivePort = receivePort;
	}

	public String getSendHost() {
		return sendHost;
	}

	public void setSendHost(String sendHost) {
		this.sendHost = sendHost;
	}

	public String getSendPort() {
		return sendPort;
	}

	public void setSendPort(String sendPort) {
		this.sendPort = sendPort;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}
}
