/*
 * Holds the nine text fields of a machine readable zone and moves them across a Parcel.
 * writeToParcel and createFromParcel handle the fields in one fixed order with no names attached.
 * Any field added, removed or reordered must change in both places, or every later field is read
 * into the wrong slot. DocumentTest reads surname from this object when the ICAO read reports data
 * group 1.
 */
package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Machine Readable Zone data of an ICAO document (data group 1).
 */
public class MRZData implements Parcelable {

    public String documentCode;
    public String issuingState;
    public String surname;
    public String givenNames;
    public String documentNumber;
    public String nationality;
    public String dateOfBirth;
    public String sex;
    public String expiration;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(documentCode);
        out.writeString(issuingState);
        out.writeString(surname);
        out.writeString(givenNames);
        out.writeString(documentNumber);
        out.writeString(nationality);
        out.writeString(dateOfBirth);
        out.writeString(sex);
        out.writeString(expiration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MRZData> CREATOR = new Parcelable.Creator<MRZData>() {
        @Override
        public MRZData createFromParcel(Parcel in) {
            // Starts from an empty object, so any field the sender wrote as null comes back null.
            MRZData data = new MRZData();
            data.documentCode = in.readString();
            data.issuingState = in.readString();
            data.surname = in.readString();
            data.givenNames = in.readString();
            data.documentNumber = in.readString();
            data.nationality = in.readString();
            data.dateOfBirth = in.readString();
            data.sex = in.readString();
            data.expiration = in.readString();
            return data;
        }

        @Override
        public MRZData[] newArray(int size) {
            return new MRZData[size];
        }
    };
}
