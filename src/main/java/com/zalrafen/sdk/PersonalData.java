/*
 * Parcels a name, an address and a phone number as three strings. The Creator reads them in
 * exactly the order writeToParcel writes them, because a Parcel keeps no field names; a mismatch
 * shifts each value into the wrong field. DocumentTest expects the same instance placed on the
 * reader to reach the ICAO listener as data group 11.
 */
package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ancillary personal data of an ICAO document (data group 11).
 */
public class PersonalData implements Parcelable {

    public String name;
    public String address;
    public String phone;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(address);
        out.writeString(phone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PersonalData> CREATOR = new Parcelable.Creator<PersonalData>() {
        @Override
        public PersonalData createFromParcel(Parcel in) {
            PersonalData data = new PersonalData();
            data.name = in.readString();
            data.address = in.readString();
            data.phone = in.readString();
            return data;
        }

        @Override
        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
        }
    };
}
