package com.quaviro.sled.email.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entry of the mail address book: name and address, with the server's id, status and update time.
 */
public class Contact implements Parcelable {
    private String contactId;
    private String name;
    private String email;
    private int status;
    private String updatetime;

    public Contact() {
    }

    protected Contact(Parcel in) {
        contactId = in.readString();
        name = in.readString();
        email = in.readString();
        status = in.readInt();
        updatetime = in.readString();
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contactId);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeInt(status);
        dest.writeString(updatetime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
