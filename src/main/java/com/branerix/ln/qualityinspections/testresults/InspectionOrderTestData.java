/*
 * Data record for one test measurement of an inspection order line and sample part, holding the
 * measured value or chosen option, the result, the sync state and any sync error. It is Parcelable
 * so that instances can be written to a Parcel and rebuilt from one. The Parcel constructor must
 * read fields in exactly the order that writeToParcel writes them.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.os.Parcel;
import android.os.Parcelable;

public class InspectionOrderTestData implements Parcelable {


    public String inspectionOrderId;
    public String measuredValue;
    public String uom;
    public String displayFormat;
    public String lineNumber;
    public String sample;
    public String samplePart;
    public String testSequence;
    public String result;
    public String optionSet;
    public String option;
    /**
     * True once the value is synced; the measurement adapter then shows the result icon instead of
     * a sync icon.
     */
    public boolean isSynced;
    /**
     * When set on an unsynced row, the measurement list shows an empty value.
     */
    public boolean isReset;
    public String errorMessage;
    public String documentNumber;
    public boolean isMeasuredValueEnabled;
    public boolean isOptionEnabled;

    public InspectionOrderTestData(){
    }

    /**
     * The read order mirrors writeToParcel; reordering one side without the other shifts every
     * later field.
     */
    protected InspectionOrderTestData(Parcel in) {
        inspectionOrderId = in.readString();
        measuredValue = in.readString();
        uom = in.readString();
        displayFormat = in.readString();
        lineNumber = in.readString();
        sample = in.readString();
        samplePart = in.readString();
        testSequence = in.readString();
        result = in.readString();
        optionSet = in.readString();
        option = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        isSynced = in.readByte() != 0;
        isReset = in.readByte() != 0;
        errorMessage = in.readString();
        documentNumber = in.readString();
        isMeasuredValueEnabled = in.readByte() != 0;
        isOptionEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inspectionOrderId);
        dest.writeString(measuredValue);
        dest.writeString(uom);
        dest.writeString(displayFormat);
        dest.writeString(lineNumber);
        dest.writeString(sample);
        dest.writeString(samplePart);
        dest.writeString(testSequence);
        dest.writeString(result);
        dest.writeString(optionSet);
        dest.writeString(option);
        dest.writeByte((byte) (isSynced ? 1 : 0));
        dest.writeByte((byte) (isReset ? 1 : 0));
        dest.writeString(errorMessage);
        dest.writeString(documentNumber);
        dest.writeByte((byte) (isMeasuredValueEnabled ? 1 : 0));
        dest.writeByte((byte) (isOptionEnabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; Android uses it to rebuild single instances and typed arrays from a
     * Parcel.
     */
    public static final Creator<InspectionOrderTestData> CREATOR = new Creator<InspectionOrderTestData>() {
        @Override
        public InspectionOrderTestData createFromParcel(Parcel in) {
            return new InspectionOrderTestData(in);
        }

        @Override
        public InspectionOrderTestData[] newArray(int size) {
            return new InspectionOrderTestData[size];
        }
    };
}
