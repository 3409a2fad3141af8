/*
 * Parcelable value for one company, so a chosen company can travel in an Intent's extras back to
 * the caller. CompanyListAdapter displays it through toString.
 */
package com.branerix.ln.qualityinspections.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class Company implements Parcelable{
    public String companyID;
    public String companyDesc;
    public String companyType;
    public boolean isSiteImpl;
    public boolean isChecked;

    public Company(){

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other misreads every later field. Booleans travel as single bytes, and any nonzero byte
     * means true.
     */
    protected Company(Parcel in) {
        companyID = in.readString();
        companyDesc = in.readString();
        companyType = in.readString();
        isSiteImpl = in.readByte() != 0;
        isChecked = in.readByte() != 0;
    }

    public static final Creator<Company> CREATOR = new Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    @Override
    public String toString() {
        // A null description shows only the id, e.g. "C100"; otherwise "C100  -  Main", with two
        // spaces on each side of the dash.
        return  companyDesc != null ? companyID + "  -  " + companyDesc : companyID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companyID);
        dest.writeString(companyDesc);
        dest.writeString(companyType);
        dest.writeByte((byte) (isSiteImpl ? 1 : 0));
        dest.writeByte((byte) (isChecked ? 1 : 0));
    }
}
