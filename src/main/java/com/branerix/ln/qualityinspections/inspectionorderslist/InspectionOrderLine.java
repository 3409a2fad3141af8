/*
 * Holds one line of an inspection order in thirteen string fields, among them aspect,
 * characteristic, unit, status, nominal value and norm, and carries it between Android components
 * as a Parcelable. Only CREATOR can call the private Parcel constructor. That constructor reads
 * the strings in the same order writeToParcel writes them, which is also the declaration order, so
 * the two methods must change together. The public constructor leaves every field null.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

import android.os.Parcel;
import android.os.Parcelable;

public class InspectionOrderLine implements Parcelable {

    public String inspectionOrderId;
    public String lineNumber;
    public String aspect;
    public String aspectDescription;
    public String characteristic;
    public String characteristicDescription;
    public String characteristicType;
    public String characteristicUnit;
    public String status;
    public String valueType;
    public String nominalValue;
    public String norm;
    public String resultType;

    private InspectionOrderLine(Parcel in) {
        inspectionOrderId = in.readString();
        lineNumber = in.readString();
        aspect = in.readString();
        aspectDescription = in.readString();
        characteristic = in.readString();
        characteristicDescription = in.readString();
        characteristicType = in.readString();
        characteristicUnit = in.readString();
        status = in.readString();
        valueType = in.readString();
        nominalValue = in.readString();
        norm = in.readString();
        resultType = in.readString();
    }

    public InspectionOrderLine() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inspectionOrderId);
        dest.writeString(lineNumber);
        dest.writeString(aspect);
        dest.writeString(aspectDescription);
        dest.writeString(characteristic);
        dest.writeString(characteristicDescription);
        dest.writeString(characteristicType);
        dest.writeString(characteristicUnit);
        dest.writeString(status);
        dest.writeString(valueType);
        dest.writeString(nominalValue);
        dest.writeString(norm);
        dest.writeString(resultType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this name and shape; typed-list reads such as
     * createTypedArrayList in the order class use it to rebuild each line.
     */
    public static final Creator<InspectionOrderLine> CREATOR = new Creator<InspectionOrderLine>() {
        @Override
        public InspectionOrderLine createFromParcel(Parcel in) {
            return new InspectionOrderLine(in);
        }

        @Override
        public InspectionOrderLine[] newArray(int size) {
            return new InspectionOrderLine[size];
        }
    };
}
