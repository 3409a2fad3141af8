/*
 * Carries one inspection order between Android components as a Parcelable. It holds order and item
 * identifiers, warehouse and operation details, a re-inspection reference, a conformance flag, and
 * three child lists: lot/serial entries, order lines and test data. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and that order differs from the field
 * declaration order. Adding, removing or moving a field means changing both methods together;
 * otherwise every later value is read into the wrong field. The public no-argument constructor
 * keeps the defaults set at declaration.
 */
package com.branerix.ln.qualityinspections.inspectionorderslist;

import android.os.Parcel;
import android.os.Parcelable;

import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;

import java.util.ArrayList;

public class InspectionOrder implements Parcelable {

    public ArrayList<LotSerial> lotSerials = new ArrayList<>();

    public String inspectionOrderId;

    public String orderOrigin;

    public String orderNumber;
    public String lineNumber;
    public String sequenceNumber;
    public String item;
    public String itemDescription;
    public String warehouse;

    public String operation;
    public String workcenter;

    public String inspection;
    public String inspectionLine;

    public String result;
    public String enterTestDataBy;

    public String parentId = "";
    public String reInspectionOrder = "";

    /**
     * Boxed so it can hold null as well as true and false; the parcel keeps all three states.
     */
    public Boolean isConformanceReportingChecked = false;

    public String warehouseInspection = "";
    public String warehouseInspectionLine = "";

    public ArrayList<InspectionOrderLine> inspectionOrderLineArrayList = new ArrayList<>();

    public ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayList = new ArrayList<>();

    public InspectionOrder() {
    }

    protected InspectionOrder(Parcel in) {
        lotSerials = in.createTypedArrayList(LotSerial.CREATOR);
        inspectionOrderId = in.readString();
        orderOrigin = in.readString();
        orderNumber = in.readString();
        lineNumber = in.readString();
        sequenceNumber = in.readString();
        operation = in.readString();
        inspection = in.readString();
        inspectionLine = in.readString();
        warehouse = in.readString();
        workcenter = in.readString();
        item = in.readString();
        itemDescription = in.readString();
        result = in.readString();
        enterTestDataBy = in.readString();
        parentId = in.readString();
        reInspectionOrder = in.readString();
        // Decodes the byte written by writeToParcel: 0 gives null, 1 gives true, and any other
        // value gives false, so 2 gives false.
        byte tmpIsConformanceReportingChecked = in.readByte();
        isConformanceReportingChecked = tmpIsConformanceReportingChecked == 0 ? null : tmpIsConformanceReportingChecked == 1;
        warehouseInspection = in.readString();
        warehouseInspectionLine = in.readString();
        inspectionOrderLineArrayList = in.createTypedArrayList(InspectionOrderLine.CREATOR);
        inspectionOrderTestDataArrayList = in.createTypedArrayList(InspectionOrderTestData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(lotSerials);
        dest.writeString(inspectionOrderId);
        dest.writeString(orderOrigin);
        dest.writeString(orderNumber);
        dest.writeString(lineNumber);
        dest.writeString(sequenceNumber);
        dest.writeString(operation);
        dest.writeString(inspection);
        dest.writeString(inspectionLine);
        dest.writeString(warehouse);
        dest.writeString(workcenter);
        dest.writeString(item);
        dest.writeString(itemDescription);
        dest.writeString(result);
        dest.writeString(enterTestDataBy);
        dest.writeString(parentId);
        dest.writeString(reInspectionOrder);
        // Packs the three states into one byte (null as 0, true as 1, false as 2) so that null
        // survives the round trip.
        dest.writeByte((byte) (isConformanceReportingChecked == null ? 0 : isConformanceReportingChecked ? 1 : 2));
        dest.writeString(warehouseInspection);
        dest.writeString(warehouseInspectionLine);
        // Each list is written as its element count followed by each element's own writeToParcel
        // output, and is read back with that element type's CREATOR.
        dest.writeTypedList(inspectionOrderLineArrayList);
        dest.writeTypedList(inspectionOrderTestDataArrayList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild instances; the Parcelable contract requires the field to be
     * named CREATOR.
     */
    public static final Creator<InspectionOrder> CREATOR = new Creator<InspectionOrder>() {
        @Override
        public InspectionOrder createFromParcel(Parcel in) {
            return new InspectionOrder(in);
        }

        @Override
        public InspectionOrder[] newArray(int size) {
            return new InspectionOrder[size];
        }
    };
}
