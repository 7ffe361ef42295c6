package com.quaviro.sled.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.io.Serializable;

/**
 * A copy (Cc) recipient of a stored mail, tied to it by emailId.
 */
@Table(name = "EmailCc")
public class EmailCcModel extends EMailAddressModel implements Serializable {
    @Column(name = "emailId")
    protected String emailId;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

}
