package com.branerix.ln.qualityinspections.testresults;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of an option set. Parcelable, so it travels inside OptionSet; the constructor must
 * read fields in the same order writeToParcel writes them: id, then description.
 */
public class Option implements Parcelable {
    public String optionID;
    public String optionDesc;

    public Option() {

    }

    protected Option(Parcel in) {
        optionID = in.readString();
        optionDesc = in.readString();
    }

    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(optionID);
        dest.writeString(optionDesc);
    }

    /**
     * This is the text an ArrayAdapter shows for the option, so it returns the description only.
     */
    @Override
    public String toString() {
        return optionDesc;
    }
}
