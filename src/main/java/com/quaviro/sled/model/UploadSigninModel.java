package com.quaviro.sled.model;

import java.io.Serializable;

/**
 * The server's answer to an upload request of one block: the signature to use, or that it has the block already.
 */
public class UploadSigninModel implements Serializable {
    protected String date;

    protected String sign;

    protected boolean isExist;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean isExist) {
        this.isExist = isExist;
    }

}
