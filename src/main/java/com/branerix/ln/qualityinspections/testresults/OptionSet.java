/*
 * Holds an option set id and its list of Option entries, and carries them between Android
 * components as a Parcelable through CREATOR and writeToParcel.
 */
package com.branerix.ln.qualityinspections.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OptionSet implements Parcelable {
    public String optionSetId;
    public ArrayList<Option> optionsArrayList;

    public OptionSet() {

    }

    /**
     * Reads in the order writeToParcel writes: the id first, then the typed Option list. A change
     * to one side needs the same change on the other.
     */
    public OptionSet(Parcel in) {
        optionSetId = in.readString();
        optionsArrayList = in.createTypedArrayList(Option.CREATOR);
    }

    public static final Creator<OptionSet> CREATOR = new Creator<OptionSet>() {
        @Override
        public OptionSet createFromParcel(Parcel in) {
            return new OptionSet(in);
        }

        @Override
        public OptionSet[] newArray(int size) {
            return new OptionSet[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(optionSetId);
        dest.writeTypedList(optionsArrayList);
    }

    @Override
    public String toString() {
        // Returns the id alone, so the set prints as its id.
        return optionSetId;
    }
}
