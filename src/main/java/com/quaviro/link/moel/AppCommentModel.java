/*
 * Serializable holder for one user comment on an app (who wrote it, when, the text and a float
 * rating), read and written through plain getters and setters with no checks.
 */
package com.quaviro.link.moel;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's comment on a market app, with its star level.
 */
public class AppCommentModel implements Serializable {
    /**
     * Fixed so stored or sent instances still deserialize as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    protected String commentUser;
    protected Date commentTime;
    protected String commentContent;
    /**
     * A float, so fractional ratings fit; no range is enforced here.
     */
    protected float commentLevel;

    public String getCommentUser() {
        return commentUser;
    }

    public void setCommentUser(String commentUser) {
        this.commentUser = commentUser;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(Date commentTime) {
        this.commentTime = commentTime;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public float getCommentLevel() {
        return commentLevel;
    }

    public void setCommentLevel(float commentLevel) {
        this.commentLevel = commentLevel;
    }
}
