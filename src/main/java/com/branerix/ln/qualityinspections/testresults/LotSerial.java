/*
 * Lot and serial number pair captured for one sample part of an inspection order, with its sync
 * state and any error. It is Parcelable with the same field order in both directions, and toString
 * supplies the text shown in the lot and serial list rows.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.os.Parcel;
import android.os.Parcelable;

public class LotSerial implements Parcelable {

    public String inspectionOrderId;
    public String lot;
    public String serialNumber;
    public String sample;
    public String samplePart;
    /**
     * Defaults to true, so a new record counts as synced until it is set otherwise.
     */
    public boolean isSynced = true;
    public String errorMessage;

    public LotSerial(){
    }

    protected LotSerial(Parcel in) {
        inspectionOrderId = in.readString();
        lot = in.readString();
        serialNumber = in.readString();
        sample = in.readString();
        samplePart = in.readString();
        isSynced = in.readByte() != 0;
        errorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inspectionOrderId);
        dest.writeString(lot);
        dest.writeString(serialNumber);
        dest.writeString(sample);
        dest.writeString(samplePart);
        dest.writeByte((byte) (isSynced ? 1 : 0));
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LotSerial> CREATOR = new Creator<LotSerial>() {
        @Override
        public LotSerial createFromParcel(Parcel in) {
            return new LotSerial(in);
        }

        @Override
        public LotSerial[] newArray(int size) {
            return new LotSerial[size];
        }
    };

    @Override
    public String toString() {
        // Gives "S9[L1]" for serial "S9" and lot "L1", and "[L1]" when the serial is null; a null
        // lot prints as "[null]".
        return serialNumber == null ? "["+lot+"]" : serialNumber+"["+lot+"]";
    }
}
