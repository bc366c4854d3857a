package com.zalrafen.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ISO 7816 command APDU, sent to the service under the "APDU" key by cardCommand and
 * ePassportCommand.
 */
public class ApduCommand implements Parcelable {

    /**
     * Class byte.
     */
    public byte CLA;

    /**
     * Instruction byte.
     */
    public byte INS;

    /**
     * First parameter byte.
     */
    public byte P1;

    /**
     * Second parameter byte.
     */
    public byte P2;

    /**
     * Command data, or null when the command carries none.
     */
    public byte[] data;

    /**
     * Number of response bytes expected.
     */
    public int Le;

    public ApduCommand(byte CLA, byte INS, byte P1, byte P2, byte[] data, int Le) {
        this.CLA = CLA;
        this.INS = INS;
        this.P1 = P1;
        this.P2 = P2;
        this.data = data;
        this.Le = Le;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeByte(CLA);
        out.writeByte(INS);
        out.writeByte(P1);
        out.writeByte(P2);
        out.writeByteArray(data);
        out.writeInt(Le);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<ApduCommand> CREATOR = new Parcelable.Creator<ApduCommand>() {
        @Override
        public ApduCommand createFromParcel(Parcel in) {
            return new ApduCommand(in.readByte(), in.readByte(), in.readByte(), in.readByte(),
                    in.createByteArray(), in.readInt());
        }

        @Override
        public ApduCommand[] newArray(int size) {
            return new ApduCommand[size];
        }
    };
}
