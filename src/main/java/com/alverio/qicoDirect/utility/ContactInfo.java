/*
 * An immutable value describing a contact entry by its MD5 string, whether that MD5 is valid, a
 * length, a date and a content Uri. equals and hashCode use all five fields. EMPTY uses "", false,
 * zeros and Uri.EMPTY, so none of its fields is null.
 */
package com.alverio.qicoDirect.utility;

import android.net.Uri;

import java.util.Objects;

public class ContactInfo {
    public static final ContactInfo EMPTY=new ContactInfo();

    private final String mMd5;
    private final boolean mValidMd5;
    private final long mLength;
    private final long mDate;
    private final Uri mContactUri;

    /**
     * Private, so EMPTY is the only instance built with these defaults.
     */
    private ContactInfo() {
        mMd5="";
        mValidMd5=false;
        mLength=0;
        mDate=0;
        mContactUri=Uri.EMPTY;
    }

    /**
     * md5 and contactUri must not be null. equals calls mMd5.equals and mContactUri.equals
     * directly, so a null in either field throws NullPointerException when this object is
     * compared.
     */
    public ContactInfo(String md5, boolean vaildMd5, long length, Uri contactUri, long date) {
        mMd5 = md5;
        mValidMd5=vaildMd5;
        mLength=length;
        mDate = date;
        mContactUri=contactUri;
    }

    public String getMd5() {
        return mMd5;
    }

    public boolean isValidMd5() {
        return mValidMd5;
    }

    public long getLength() {
        return mLength;
    }

    public long getDate() {
        return mDate;
    }

    public Uri getContactUri() {
        return mContactUri;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ContactInfo that = (ContactInfo) obj;
        return mValidMd5==that.mValidMd5 &&
            mLength==that.mLength &&
            mDate == that.mDate &&
            mMd5.equals(that.mMd5) &&
            mContactUri.equals(that.mContactUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMd5, mValidMd5,mLength, mDate,mContactUri);
    }
}
