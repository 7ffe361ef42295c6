/*
 * Stores one To recipient row tied to its mail through emailId, the id that EmailInboxModel.getTos
 * looks rows up by.
 */
package com.quaviro.sled.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "EmailTo")
public class EmailToModel extends EMailAddressModel implements Serializable {

	private static final long serialVersionUID = -3011491428228397348L;

	@Column(name = "emailId")
	protected String emailId;

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
}
