/*
 * Holds one inspection record, its status, quantities, reject reason, location, item and action
 * flags, together with the inspection orders that belong to it, so it can travel between Android
 * components as a Parcelable. writeToParcel writes every field in a fixed order and the Parcel
 * constructor reads them back in the same order. CREATOR is the entry point Android uses to
 * rebuild instances and arrays from a parcel.
 */
package com.branerix.ln.qualityinspections.orderinspectionslist;

import android.os.Parcel;
import android.os.Parcelable;

import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;

import java.util.ArrayList;

public class OrderInspection implements Parcelable {

    public String id;
    public String orderOrigin;
    public String orderNumber;
    public String inspStatus;
    public String inspStatusDesc;

    //region Order Quantity
    public String orderQuantityValue;
    public String orderQuantityUom;
    //endregion

    //region Accepted
    public String acceptedRecommValue;
    public String acceptedUom;
    public String acceptedActualValue;
    //endregion

    //region Rejected
    public String rejectedRecommValue;
    public String rejectedUom;
    public String rejectedActualValue;
    //endregion

    //region Destroyed
    public String destroyedRecommValue;
    public String destroyedUom;
    //endregion

    public String rejectReason;
    public String rejectReasonDesc;

    public String operation;

    public String warehouseInspection;
    public String warehouseInspectionLine;

    public String warehouse;
    public String workcenter;

    public String item;
    public String itemDesc;

    public String businessPartner;

    public boolean isCompleteEnabled;
    public boolean isProcessEnabled;
    public boolean isReInspectEnabled;

    public String originOrderLine;
    public String originOrderSequence;

    /**
     * Defaults used when the no-argument constructor builds a record: no action chosen, marked
     * synced, no nested orders and an empty error message.
     */
    public boolean isComplete = false;
    public boolean isProcess = false;
    public boolean isReInspect = false;
    public boolean isSynced = true;

    public ArrayList<InspectionOrder> inspectionOrders = new ArrayList<>();
    public String errorMessage = "";

    /**
     * An int stored with the record and carried through the parcel like the other fields.
     */
    public int position;

    /**
     * Leaves every field without an initializer null and keeps the defaults above; callers fill
     * the public fields directly.
     */
    public OrderInspection() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on only one side shifts every later read onto the wrong value.
     */
    public OrderInspection(Parcel in) {
        id = in.readString();
        orderOrigin = in.readString();
        orderNumber = in.readString();
        inspStatus = in.readString();
        inspStatusDesc = in.readString();
        orderQuantityValue = in.readString();
        orderQuantityUom = in.readString();
        acceptedRecommValue = in.readString();
        acceptedUom = in.readString();
        acceptedActualValue = in.readString();
        rejectedRecommValue = in.readString();
        rejectedUom = in.readString();
        rejectedActualValue = in.readString();
        destroyedRecommValue = in.readString();
        destroyedUom = in.readString();
        rejectReason = in.readString();
        rejectReasonDesc = in.readString();
        operation = in.readString();
        warehouseInspection = in.readString();
        warehouseInspectionLine = in.readString();
        warehouse = in.readString();
        workcenter = in.readString();
        item = in.readString();
        itemDesc = in.readString();
        businessPartner = in.readString();
        // Booleans travel as single bytes, and any non-zero byte reads back as true.
        isCompleteEnabled = in.readByte() != 0;
        isProcessEnabled = in.readByte() != 0;
        isReInspectEnabled = in.readByte() != 0;
        originOrderLine = in.readString();
        originOrderSequence = in.readString();
        isComplete = in.readByte() != 0;
        isProcess = in.readByte() != 0;
        isReInspect = in.readByte() != 0;
        isSynced = in.readByte() != 0;
        // Appends the nested orders to the list already created by the field initializer, using
        // InspectionOrder's own creator.
        in.readTypedList(inspectionOrders, InspectionOrder.CREATOR);
        errorMessage = in.readString();
        position = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild a record and newArray to size arrays of records.
     */
    public static final Creator<OrderInspection> CREATOR = new Creator<OrderInspection>() {
        @Override
        public OrderInspection createFromParcel(Parcel in) {
            return new OrderInspection(in);
        }

        @Override
        public OrderInspection[] newArray(int size) {
            return new OrderInspection[size];
        }
    };

    /**
     * Must stay in step with the Parcel constructor: each string, byte flag, the nested order list
     * and finally the position int in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(orderOrigin);
        dest.writeString(orderNumber);
        dest.writeString(inspStatus);
        dest.writeString(inspStatusDesc);
        dest.writeString(orderQuantityValue);
        dest.writeString(orderQuantityUom);
        dest.writeString(acceptedRecommValue);
        dest.writeString(acceptedUom);
        dest.writeString(acceptedActualValue);
        dest.writeString(rejectedRecommValue);
        dest.writeString(rejectedUom);
        dest.writeString(rejectedActualValue);
        dest.writeString(destroyedRecommValue);
        dest.writeString(destroyedUom);
        dest.writeString(rejectReason);
        dest.writeString(rejectReasonDesc);
        dest.writeString(operation);
        dest.writeString(warehouseInspection);
        dest.writeString(warehouseInspectionLine);
        dest.writeString(warehouse);
        dest.writeString(workcenter);
        dest.writeString(item);
        dest.writeString(itemDesc);
        dest.writeString(businessPartner);
        dest.writeByte((byte) (isCompleteEnabled ? 1 : 0));
        dest.writeByte((byte) (isProcessEnabled ? 1 : 0));
        dest.writeByte((byte) (isReInspectEnabled ? 1 : 0));
        dest.writeString(originOrderLine);
        dest.writeString(originOrderSequence);
        dest.writeByte((byte) (isComplete ? 1 : 0));
        dest.writeByte((byte) (isProcess ? 1 : 0));
        dest.writeByte((byte) (isReInspect ? 1 : 0));
        dest.writeByte((byte) (isSynced ? 1 : 0));
        // Each nested order is written through its own Parcelable logic, so InspectionOrder must
        // read back what it writes for this record to rebuild correctly.
        dest.writeTypedList(inspectionOrders);
        dest.writeString(errorMessage);
        dest.writeInt(position);
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
