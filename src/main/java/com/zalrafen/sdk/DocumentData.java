/*
 * Carries an issue date and an issuing authority through a Parcel. The Creator reads the two
 * strings back in the order writeToParcel writes them, so the two must change together. Either
 * field may be null, since Parcel writes and reads null strings.
 */
package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ancillary document data of an ICAO document (data group 12).
 */
public class DocumentData implements Parcelable {

    public String issueDate;
    public String issuingAuthority;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(issueDate);
        out.writeString(issuingAuthority);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DocumentData> CREATOR = new Parcelable.Creator<DocumentData>() {
        @Override
        public DocumentData createFromParcel(Parcel in) {
            DocumentData data = new DocumentData();
            data.issueDate = in.readString();
            data.issuingAuthority = in.readString();
            return data;
        }

        @Override
        public DocumentData[] newArray(int size) {
            return new DocumentData[size];
        }
    };
}
