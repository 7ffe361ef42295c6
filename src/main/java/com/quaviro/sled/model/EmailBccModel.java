package com.quaviro.sled.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.io.Serializable;

/**
 * A blind copy (Bcc) recipient of a stored mail, tied to it by emailId.
 */
@Table(name = "EmailBcc")
public class EmailBccModel extends EMailAddressModel implements Serializable {
    @Column(name = "emailId")
    protected String emailId;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

}
