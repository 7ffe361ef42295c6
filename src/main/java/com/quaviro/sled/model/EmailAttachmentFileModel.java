/*
 * Records files saved from stored mails in an ActiveAndroid table. Each row points to its mail by
 * emailUID and emailAccount and notes the sender. deleteByUid drops every attachment row of a uid
 * at once. The four-column lookup matches one saved file of one sender in one mail.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An attachment (or inline picture) of a stored mail, saved at saveFileName.
 */
@Table(name = "EmailAttachmentFile")
public class EmailAttachmentFileModel extends Model implements Serializable {
    @Column(name = "emailUID")
    protected long emailUID;

    /**
     * The account address that, together with emailUID, names the mail in the lookup below.
     */
    @Column(name = "emailAccount")
    protected String emailAccount;

    @Column(name = "fromWhoAccount")
    protected String fromWhoAccount;

    /**
     * The name the file is stored under on the device; showFileName is the separate name shown to
     * the user.
     */
    @Column(name = "saveFileName")
    protected String saveFileName;

    @Column(name = "showFileName")
    protected String showFileName;

    @Column(name = "fileSize")
    protected int fileSize;


    /**
     * Matches on the uid alone, so rows with that uid are deleted whatever their emailAccount.
     */
    public static void deleteByUid(long uid) {
        new Delete().from(EmailAttachmentFileModel.class).where("emailUID=?", uid).execute();
    }

    /**
     * All four columns must be equal for a row to be returned; a row that differs in any one of
     * them is left out. The result is an empty list when nothing matches.
     */
    public static List<EmailAttachmentFileModel> getEmailAttachmentFileModel(long uid, String emailAccount,
                                                                             String saveFileName, String fromWhoAccount) {
        return new Select().from(EmailAttachmentFileModel.class)
                .where("emailUID=? and emailAccount=? and saveFileName=? and fromWhoAccount=?", uid, emailAccount,
                        saveFileName, fromWhoAccount)
                .execute();
    }

    public long getEmailUID() {
        return emailUID;
    }

    public void setEmailUID(long emailUID) {
        this.emailUID = emailUID;
    }

    public String getEmailAccount() {
        return emailAccount;
    }

    public void setEmailAccount(String emailAccount) {
        this.emailAccount = emailAccount;
    }

    public String getFromWhoAccount() {
        return fromWhoAccount;
    }

    public void setFromWhoAccount(String fromWhoAccount) {
        this.fromWhoAccount = fromWhoAccount;
    }

    public String getSaveFileName() {
        return saveFileName;
    }

    public void setSaveFileName(String saveFileName) {
        this.saveFileName = saveFileName;
    }

    public String getShowFileName() {
        return showFileName;
    }

    public void setShowFileName(String showFileName) {
        this.showFileName = showFileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

}
