/*
 * Converts the inspection app's model objects to and from rows of a local database. Builder
 * methods copy an object's fields into a ContentValues keyed by column name, and many of them tag
 * the row with the logged-in user's id from SharedPrefs. Reader methods walk a Cursor from its
 * first row to its last and return one new object per row. Builders and readers are paired only by
 * column name, so a column must be spelled identically on both sides. updateOrders then joins the
 * flat lists read back into a tree: order inspections, their inspection orders, and those orders'
 * lines, test data and lot/serials. Most methods catch any exception, print it and return whatever
 * they had built so far.
 */
package com.branerix.ln.qualityinspections.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.branerix.ln.qualityinspections.attachments.Attachment;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrderLine;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.settings.QOrigin;
import com.branerix.ln.qualityinspections.settings.Server;
import com.branerix.ln.qualityinspections.settings.Warehouse;
import com.branerix.ln.qualityinspections.settings.WorkCenter;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;
import com.branerix.ln.qualityinspections.testresults.Option;
import com.branerix.ln.qualityinspections.testresults.OptionSet;

import java.util.ArrayList;

/**
 * Holds no state. Every method is static, builds fresh objects on each call and reaches the
 * logged-in user only through SharedPrefs. Only updateOrders is public; the rest are
 * package-private, so their callers sit in this package. Column names are string literals repeated
 * in each writer and its reader, so renaming a column means editing both sides by hand.
 */
public class QIDataHelper {

    /**
     * Builds a partial update for one test-data row rather than a full row. The line is found from
     * the test data's lineNumber within the given order, and its resultType decides which
     * measurement column is sent: "qualitative" puts only option, "quantitative" puts only value,
     * and any other type sends neither. If the lookup or anything after it throws, the catch
     * returns whatever was put before the failure, which can be an empty set.
     */
    static ContentValues updateTestDataValue(InspectionOrderTestData inspectionOrderTestData, InspectionOrder inspectionOrder) {
        ContentValues values = new ContentValues();
        try {
            InspectionOrderLine inspectionOrderLine = Utils.getInspectionOrderLineInfo(inspectionOrderTestData.lineNumber, inspectionOrder);
            // A String switch compares with equals, so matching is case-sensitive and
            // "Qualitative" falls through both cases. A null resultType throws
            // NullPointerException here, which lands in the catch and leaves values empty.
            switch (inspectionOrderLine.resultType) {
                case "qualitative":
                    values.put("option", inspectionOrderTestData.option);
                    break;
                case "quantitative":
                    values.put("value", inspectionOrderTestData.measuredValue);
                    break;
            }

            // These four keys are written for every result type once the switch finishes. The
            // stored sync, reset and error state therefore follows the in-memory object, unlike
            // getTestDataContentValues, which forces isSynced true and isReset false.
            values.put("isSynced", inspectionOrderTestData.isSynced);
            values.put("isReset", inspectionOrderTestData.isReset);
            values.put("errorMessage", inspectionOrderTestData.errorMessage);
            values.put("result", inspectionOrderTestData.result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Covers identity columns only. Company, period, settings and passcode columns are left out
     * and come from the update builders below. UserData.id goes to the userGUID column, and
     * getUserCursorValues reads it back from there. Used for an update, these values leave the
     * stored settings columns untouched because they carry no keys for them.
     */
    static ContentValues saveUserContentValues(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", userData.userId);
            values.put("userGUID", userData.id);
            values.put("userName", userData.userName);
            values.put("userEmail", userData.userEmail);
            values.put("userFirstName", userData.firstName);
            values.put("userLastName", userData.lastName);
            values.put("userPersonId", userData.personId);
            values.put("title", userData.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Writes 19 columns, the same set getServersCursorValues reads. Several column names differ
     * from the field names: baseUrlIonGateway goes to baseUrlIONGateway, tenantId to tenantID,
     * selected to selectedServer, clientName to serverClientName and qrCodeString to serverQrCode.
     * When adding a field, keep both sides in step.
     */
    static ContentValues getServerContentValues(Server server) {
        ContentValues values = new ContentValues();
        try {
            values.put("scopes", server.scopes);
            values.put("environmentVariable", server.environmentVariable);
            values.put("clientID", server.clientID);
            values.put("clientSecret", server.clientSecret);
            values.put("baseUrlIONGateway", server.baseUrlIonGateway);
            values.put("baseUrlAuthorization", server.baseUrlAuthorization);
            values.put("authorizationPath", server.authorizationPath);
            values.put("tokenPath", server.tokenPath);
            values.put("revokePath", server.revokePath);
            values.put("callbackUrl", server.callbackUrl);
            values.put("tenantID", server.tenantId);
            values.put("QRAppAuthVersion", server.qrAppAuthVersion);
            values.put("serverId", server.serverId);
            values.put("serverName", server.serverName);
            values.put("serverUrl", server.serverURL);
            // mdmServer and selected are put as booleans. The reader turns any nonzero integer
            // back into true, so a stored 1 reads as true and 0 as false.
            values.put("mdmServer", server.mdmServer);
            values.put("selectedServer", server.selected);
            values.put("serverClientName", server.clientName);
            values.put("serverQrCode", server.qrCodeString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * A single-key set. Passed to an update, it changes only isOfflineEnabled and leaves the
     * user's other columns alone. updateUserSettings also writes this column, so either builder
     * can change the offline flag.
     */
    static ContentValues updateUserOfflineOnlineStatus(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("isOfflineEnabled", userData.isOffline);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Writes twelve settings columns in one set and overlaps the narrower builders. It shares the
     * company columns with updateUserCompany, isOfflineEnabled with updateUserOfflineOnlineStatus,
     * cameraImageQuality with updateUserCameraQuality and userPin with updateUserPasscodeSettings.
     * It leaves out the period start and end dates, the biometric flag, the lock time and the
     * erase flag, so an update with these values keeps their stored values.
     */
    static ContentValues updateUserSettings(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("isTaponNextEnabled", userData.isTapNext);
            values.put("currentPeriodNumber", userData.periodNumber);
            values.put("currentPeriodYear", userData.periodYear);
            values.put("companyID", userData.userCompId);
            values.put("companyDesc", userData.userCompDesc);
            values.put("isSiteImplemented", userData.isSiteImpl);
            values.put("isOfflineEnabled", userData.isOffline);
            values.put("isInsertDefaults", userData.isInsertDefault);
            values.put("isOnlyAssignedToMe", userData.isAssgToMe);
            values.put("displayPeriod", userData.displayPeriodChoice);
            values.put("cameraImageQuality", userData.cameraQualityChoice);
            values.put("userPin", userData.userPin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Puts only the period's start and end dates. The matching period number and year are written
     * separately, by updateUserSettings.
     */
    static ContentValues updateUserPeriodValues(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("currentPeriodStartDate", userData.periodStartDate);
            values.put("currentPeriodEndDate", userData.periodEndDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * A two-key set for changing the company; the same two columns are also part of
     * updateUserSettings.
     */
    static ContentValues updateUserCompany(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("companyID", userData.userCompId);
            values.put("companyDesc", userData.userCompDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Writes the four passcode-related columns. getUserCursorValues also reads a
     * failedAttemptsCounter column, which none of the builders in this class set.
     */
    static ContentValues updateUserPasscodeSettings(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("userPin", userData.userPin);
            values.put("isBioMetricEnabled", userData.hasFingerPrint);
            values.put("passcodeLockTime", userData.lockTime);
            // The column name isEarseDataEnable is spelled this way in both this builder and
            // getUserCursorValues; a change to one must be matched in the other.
            values.put("isEarseDataEnable", userData.shouldErase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * A single-key set for the camera quality choice, the same column that updateUserSettings
     * writes.
     */
    static ContentValues updateUserCameraQuality(UserData userData) {
        ContentValues values = new ContentValues();
        try {
            values.put("cameraImageQuality", userData.cameraQualityChoice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Flattens an InspectionOrder into one row tagged with the current user's id. The order's
     * child lists (lines, test data, lot/serials) are not stored here; they go to their own rows
     * through the other builders, and updateOrders re-attaches them. Fields renamed on the way to
     * columns: inspection becomes inspectionID, warehouse becomes wareHouse and workcenter becomes
     * workCenter. getInspOrderCursorValues maps the same names back.
     */
    static ContentValues getInspOrderContentValues(Context mContext, InspectionOrder inspectionOrder) {
        ContentValues values = new ContentValues();
        try {
            // The user id is read at the moment of building, so the row is tagged with whoever is
            // logged in then, not with any value held on the order.
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("inspectionOrderID", inspectionOrder.inspectionOrderId);
            values.put("orderOrigin", inspectionOrder.orderOrigin);
            values.put("orderNumber", inspectionOrder.orderNumber);
            values.put("lineNumber", inspectionOrder.lineNumber);
            values.put("sequenceNumber", inspectionOrder.sequenceNumber);
            values.put("operation", inspectionOrder.operation);
            values.put("inspectionID", inspectionOrder.inspection);
            values.put("inspectionLine", inspectionOrder.inspectionLine);
            values.put("wareHouse", inspectionOrder.warehouse);
            values.put("workCenter", inspectionOrder.workcenter);
            values.put("item", inspectionOrder.item);
            values.put("itemDescription", inspectionOrder.itemDescription);
            values.put("result", inspectionOrder.result);
            values.put("enterTestDataBy", inspectionOrder.enterTestDataBy);
            values.put("reInspectionOrder", inspectionOrder.reInspectionOrder);
            // Put as a boolean; the reader treats any nonzero integer as true.
            values.put("isConformanceReportingChecked", inspectionOrder.isConformanceReportingChecked);
            values.put("warehouseInspection", inspectionOrder.warehouseInspection);
            values.put("warehouseInspectionLine", inspectionOrder.warehouseInspectionLine);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Column names here differ from several field names: inspStatus becomes inspectionStatus,
     * and originOrderSequence becomes orderSequence.
     * getOrderInspCursorValues maps them back the same way.
     */
    static ContentValues getOrderInspectionContentValues(Context mContext, OrderInspection orderInspection) {
        // Further renames beyond those noted above: inspStatusDesc becomes inspectionDescription
        // and orderQuantityValue becomes orderQuantity. The three RecommValue fields go to
        // RecommendedValue columns, and rejectReason goes to rejectedReason. itemDesc becomes
        // itemDescription, and isReInspectEnabled and isReInspect become isReinspectEnabled and
        // isReinspect.
        ContentValues values = new ContentValues();
        try {
            // The reader also fills OrderInspection.id from an id column that this builder never
            // puts. The inspectionOrders list is not stored; updateOrders rebuilds it from the
            // separately stored InspectionOrder rows.
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("orderOrigin", orderInspection.orderOrigin);
            values.put("inspectionStatus", orderInspection.inspStatus);
            values.put("inspectionDescription", orderInspection.inspStatusDesc);
            values.put("orderQuantity", orderInspection.orderQuantityValue);
            values.put("orderQuantityUom", orderInspection.orderQuantityUom);
            values.put("orderNumber", orderInspection.orderNumber);
            values.put("acceptedRecommendedValue", orderInspection.acceptedRecommValue);
            values.put("acceptedUom", orderInspection.acceptedUom);
            values.put("acceptedActualValue", orderInspection.acceptedActualValue);
            values.put("rejectedRecommendedValue", orderInspection.rejectedRecommValue);
            values.put("rejectedUom", orderInspection.rejectedUom);
            values.put("rejectedActualValue", orderInspection.rejectedActualValue);
            values.put("destroyedRecommendedValue", orderInspection.destroyedRecommValue);
            values.put("destroyedUom", orderInspection.destroyedUom);
            values.put("rejectedReason", orderInspection.rejectReason);
            values.put("rejectReasonDescription", orderInspection.rejectReasonDesc);
            values.put("operation", orderInspection.operation);
            values.put("warehouseInspection", orderInspection.warehouseInspection);
            values.put("warehouseInspectionLine", orderInspection.warehouseInspectionLine);
            values.put("wareHouse", orderInspection.warehouse);
            values.put("workCenter", orderInspection.workcenter);
            values.put("item", orderInspection.item);
            values.put("itemDescription", orderInspection.itemDesc);
            values.put("businessPartner", orderInspection.businessPartner);
            values.put("isCompleteEnabled", orderInspection.isCompleteEnabled);
            values.put("isProcessEnabled", orderInspection.isProcessEnabled);
            values.put("isReinspectEnabled", orderInspection.isReInspectEnabled);
            values.put("originOrderLine", orderInspection.originOrderLine);
            values.put("orderSequence", orderInspection.originOrderSequence);
            // The four state flags and errorMessage are copied from the object as they are, so
            // whatever sync state and message it holds survive a write followed by a read through
            // getOrderInspCursorValues.
            values.put("isSynced", orderInspection.isSynced);
            values.put("isComplete", orderInspection.isComplete);
            values.put("isProcess", orderInspection.isProcess);
            values.put("isReinspect", orderInspection.isReInspect);
            values.put("errorMessage", orderInspection.errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }



    /**
     * Builds a full test-data row for insertion. Unlike updateTestDataValue, it writes both value
     * and option whatever the line's result type, and it puts no errorMessage key.
     */
    static ContentValues getTestDataContentValues(Context mContext, InspectionOrderTestData inspectionOrderTestData) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("inspectionOrderID",inspectionOrderTestData.inspectionOrderId);
            values.put("lineNumber",inspectionOrderTestData.lineNumber);
            values.put("sample",inspectionOrderTestData.sample);
            values.put("samplePart",inspectionOrderTestData.samplePart);
            values.put("testSequence",inspectionOrderTestData.testSequence);
            values.put("result",inspectionOrderTestData.result);
            values.put("value",inspectionOrderTestData.measuredValue);
            values.put("UOM",inspectionOrderTestData.uom);
            values.put("displayFormat",inspectionOrderTestData.displayFormat);
            values.put("optionset",inspectionOrderTestData.optionSet);
            values.put("option",inspectionOrderTestData.option);
            values.put("documentNumber",inspectionOrderTestData.documentNumber);
            // The sync and reset flags are fixed rather than copied. Every row built here is
            // stored as synced and not reset, whatever inspectionOrderTestData.isSynced or isReset
            // hold. updateTestDataValue is the builder that writes the object's own flags.
            values.put("isSynced",true);
            values.put("isReset",false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Writes fourteen keys: the current user's id plus thirteen line fields under matching names,
     * with inspectionOrderId going to inspectionOrderID. getInspOrderLinesCursorValues reads the
     * same thirteen back and ignores userId.
     */
    static ContentValues getInspLineContentValues(Context mContext, InspectionOrderLine inspectionOrderLine) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("inspectionOrderID",inspectionOrderLine.inspectionOrderId);
            values.put("lineNumber",inspectionOrderLine.lineNumber);
            values.put("aspect",inspectionOrderLine.aspect);
            values.put("aspectDescription",inspectionOrderLine.aspectDescription);
            values.put("characteristic",inspectionOrderLine.characteristic);
            values.put("characteristicDescription",inspectionOrderLine.characteristicDescription);
            values.put("characteristicType",inspectionOrderLine.characteristicType);
            values.put("characteristicUnit",inspectionOrderLine.characteristicUnit);
            values.put("status",inspectionOrderLine.status);
            values.put("valueType",inspectionOrderLine.valueType);
            values.put("norm",inspectionOrderLine.norm);
            values.put("nominalValue",inspectionOrderLine.nominalValue);
            values.put("resultType",inspectionOrderLine.resultType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * This overload takes the order id from the InspectionOrder argument and ignores the
     * LotSerial's own inspectionOrderId. It also puts no isSynced or errorMessage key. The
     * two-argument overload below reads the id from the LotSerial itself and includes both.
     */
    static ContentValues getLotSerialContentValues(Context mContext, LotSerial lotSerialsList, InspectionOrder inspectionOrder) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("inspectionOrderID", inspectionOrder.inspectionOrderId);
            values.put("sample", lotSerialsList.sample);
            values.put("samplePart", lotSerialsList.samplePart);
            values.put("serialNumber", lotSerialsList.serialNumber);
            values.put("lot", lotSerialsList.lot);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Suits a LotSerial that already carries its order id. It also stores the sync flag and error
     * message, which getLotSerialCursorValues reads back.
     */
    static ContentValues getLotSerialContentValues(Context mContext, LotSerial lotSerialsList) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("inspectionOrderID", lotSerialsList.inspectionOrderId);
            values.put("sample", lotSerialsList.sample);
            values.put("samplePart", lotSerialsList.samplePart);
            values.put("serialNumber", lotSerialsList.serialNumber);
            values.put("lot", lotSerialsList.lot);
            values.put("isSynced",lotSerialsList.isSynced);
            values.put("errorMessage",lotSerialsList.errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Produces one row per option. A set with three options takes three calls and yields three
     * rows that repeat the same optionSetID; getOptionSetCursorValues regroups those rows into
     * OptionSet objects.
     */
    static ContentValues getOptionSetContentValues(Context mContext, OptionSet optionSet, Option option) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("optionSetID",optionSet.optionSetId);
            values.put("optionID",option.optionID);
            values.put("optionDescription",option.optionDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Puts the same three keys as getOrderOriginsContentValues, so the two return equal values for
     * the same QOrigin. Which table the row goes into is decided by the caller.
     */
    static ContentValues getSelectedOriginContentValues(Context mContext, QOrigin qOrigin){
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("originID",qOrigin.orgId);
            values.put("description",qOrigin.orgDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Puts userId plus the warehouse id and description. getSelectedWarehousesCursorValues reads
     * only the two warehouse columns back.
     */
    static ContentValues getSelectedWarehouseContentValues(Context mContext, Warehouse warehouse){
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("wareHouseId",warehouse.whId);
            values.put("wareHouseDesc",warehouse.whDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Puts userId plus the work center id and description. getSelectedWorkCentersCursorValues
     * reads only the two work center columns back.
     */
    static ContentValues getSelectedWorkcenterContentValues(Context mContext, WorkCenter workCenter){
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("workCenterId",workCenter.wcId);
            values.put("workCenterDesc", workCenter.wcDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Same keys as getSelectedOriginContentValues; getOrderOriginCursorValues reads originID and
     * description back.
     */
    static ContentValues getOrderOriginsContentValues(Context mContext, QOrigin qOrigin) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("originID",qOrigin.orgId);
            values.put("description",qOrigin.orgDesc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Maps an Attachment to a row. isSynced is stored under the column isSyncAttachments, and the
     * Uri is stored in its string form.
     */
    static ContentValues getAttachmentsContentValues(Context mContext, Attachment attachment) {
        ContentValues values = new ContentValues();
        try {
            values.put("userId", SharedPrefs.getInstance(mContext).getCurrentLoggedInUserId());
            values.put("isSyncAttachments", attachment.isSynced);
            values.put("isLocal", attachment.isLocal);
            values.put("fileName", attachment.fileName);
            values.put("imageUrl", attachment.imageUrl);
            values.put("imagePreview", attachment.imagePreview);
            values.put("fileType", attachment.fileType);
            values.put("attachmentType", attachment.attachmentType);
            // If attachment.uri is null, calling toString throws. The catch then returns values
            // without this key or the four that follow it: inspectionOrderID, url, fileSize and
            // imagePath.
            values.put("uri", attachment.uri.toString());
            values.put("inspectionOrderID", attachment.inspectionOrderId);
            values.put("url", attachment.url);
            values.put("fileSize", attachment.fileSize);
            values.put("imagePath", attachment.imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Turns every row of the cursor into an Attachment, in cursor order. On an empty cursor
     * moveToFirst returns false and the list stays empty. There is no try/catch here, so any
     * exception from the cursor or from Uri.parse reaches the caller instead of being printed. The
     * cursor is left open and positioned past its last row; closing it is up to the caller.
     */
    static ArrayList<Attachment> getAttachmentsCursorValues(Cursor cursorImage) {
        ArrayList<Attachment> attachmentArrayList = new ArrayList<>();

        if (cursorImage.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                attachment.isLocal = cursorImage.getInt(cursorImage.getColumnIndex("isLocal")) != 0;
                attachment.isSynced = cursorImage.getInt(cursorImage.getColumnIndex("isSyncAttachments")) != 0;
                attachment.fileName = cursorImage.getString(cursorImage.getColumnIndex("fileName"));
                attachment.imageUrl = cursorImage.getString(cursorImage.getColumnIndex("imageUrl"));
                attachment.imagePreview = cursorImage.getString(cursorImage.getColumnIndex("imagePreview"));
                attachment.fileType = cursorImage.getString(cursorImage.getColumnIndex("fileType"));
                attachment.inspectionOrderId = cursorImage.getString(cursorImage.getColumnIndex("inspectionOrderID"));
                // Rebuilds the Uri from the string that getAttachmentsContentValues stored with
                // uri.toString().
                attachment.uri = Uri.parse(cursorImage.getString(cursorImage.getColumnIndex("uri")));
                attachment.attachmentType = cursorImage.getString(cursorImage.getColumnIndex("attachmentType"));
                attachment.url = cursorImage.getString(cursorImage.getColumnIndex("url"));
                attachment.fileSize = cursorImage.getInt(cursorImage.getColumnIndex("fileSize"));
                attachment.imagePath = cursorImage.getString(cursorImage.getColumnIndex("imagePath"));
                attachmentArrayList.add(attachment);
            } while (cursorImage.moveToNext());
        }
        return attachmentArrayList;
    }

    /**
     * Reads the columns written by getInspOrderContentValues, ignoring userId. This method fills
     * no child lists on the returned orders; updateOrders attaches the lines, test data and
     * lot/serials. Without a try/catch here, a cursor error goes to the caller.
     */
    static ArrayList<InspectionOrder> getInspOrderCursorValues(Cursor cursorInspectionOrder) {
        ArrayList<InspectionOrder> inspOrdersList = new ArrayList<>();

        if (cursorInspectionOrder.moveToFirst()) {
            do {
                InspectionOrder inspectionOrder = new InspectionOrder();
                inspectionOrder.inspectionOrderId = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("inspectionOrderID"));
                inspectionOrder.orderOrigin = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderOrigin"));
                inspectionOrder.orderNumber = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderNumber"));
                inspectionOrder.lineNumber = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("lineNumber"));
                inspectionOrder.sequenceNumber = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("sequenceNumber"));
                inspectionOrder.operation = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("operation"));
                inspectionOrder.inspection = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("inspectionID"));
                inspectionOrder.inspectionLine = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("inspectionLine"));
                inspectionOrder.warehouse = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("wareHouse"));
                inspectionOrder.workcenter = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("workCenter"));
                inspectionOrder.item = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("item"));
                inspectionOrder.itemDescription = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("itemDescription"));
                inspectionOrder.result = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("result"));
                inspectionOrder.enterTestDataBy = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("enterTestDataBy"));
                inspectionOrder.reInspectionOrder = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("reInspectionOrder"));
                // The stored boolean comes back as an integer, and anything nonzero is true.
                inspectionOrder.isConformanceReportingChecked = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isConformanceReportingChecked")) != 0;
                inspectionOrder.warehouseInspection = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("warehouseInspection"));
                inspectionOrder.warehouseInspectionLine = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("warehouseInspectionLine"));
                inspOrdersList.add(inspectionOrder);
            } while (cursorInspectionOrder.moveToNext());
        }
        return inspOrdersList;

    }

    /**
     * Reverses getOrderInspectionContentValues and also reads the id column that the builder does
     * not put. There is no try/catch, so cursor errors propagate. inspectionOrders is left for
     * updateOrders to fill.
     */
    static ArrayList<OrderInspection> getOrderInspCursorValues(Cursor cursorInspectionOrder) {
        ArrayList<OrderInspection> orderInspections = new ArrayList<>();

        if (cursorInspectionOrder.moveToFirst()) {
            do {
                OrderInspection orderInspection = new OrderInspection();
                orderInspection.id = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("id"));
                orderInspection.orderOrigin = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderOrigin"));
                orderInspection.orderNumber = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderNumber"));
                orderInspection.inspStatus = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("inspectionStatus"));
                orderInspection.inspStatusDesc = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("inspectionDescription"));
                orderInspection.orderQuantityValue = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderQuantity"));
                orderInspection.orderQuantityUom = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderQuantityUom"));
                orderInspection.acceptedRecommValue = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("acceptedRecommendedValue"));
                orderInspection.acceptedUom = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("acceptedUom"));
                orderInspection.acceptedActualValue = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("acceptedActualValue"));
                orderInspection.rejectedRecommValue = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("rejectedRecommendedValue"));
                orderInspection.rejectedUom = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("rejectedUom"));
                orderInspection.rejectedActualValue = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("rejectedActualValue"));
                orderInspection.destroyedRecommValue = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("destroyedRecommendedValue"));
                orderInspection.destroyedUom = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("destroyedUom"));
                orderInspection.rejectReason = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("rejectedReason"));
                orderInspection.rejectReasonDesc = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("rejectReasonDescription"));
                orderInspection.operation = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("operation"));
                orderInspection.warehouseInspection = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("warehouseInspection"));
                orderInspection.warehouseInspectionLine = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("warehouseInspectionLine"));
                orderInspection.warehouse = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("wareHouse"));
                orderInspection.workcenter = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("workCenter"));
                orderInspection.item = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("item"));
                orderInspection.itemDesc = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("itemDescription"));
                orderInspection.businessPartner = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("businessPartner"));
                // The seven flags read in this block are integers in the row; each nonzero value
                // becomes true.
                orderInspection.isCompleteEnabled = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isCompleteEnabled")) != 0;
                orderInspection.isProcessEnabled = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isProcessEnabled")) != 0;
                orderInspection.isReInspectEnabled = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isReinspectEnabled")) != 0;
                orderInspection.originOrderLine = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("originOrderLine"));
                orderInspection.originOrderSequence = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("orderSequence"));
                orderInspection.isSynced = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isSynced")) != 0;
                orderInspection.isComplete = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isComplete")) != 0;
                orderInspection.isProcess = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isProcess")) != 0;
                orderInspection.isReInspect = cursorInspectionOrder.getInt(cursorInspectionOrder.getColumnIndex("isReinspect")) != 0;
                orderInspection.errorMessage = cursorInspectionOrder.getString(cursorInspectionOrder.getColumnIndex("errorMessage"));
                orderInspections.add(orderInspection);
            } while (cursorInspectionOrder.moveToNext());
        }
        return orderInspections;
    }

    /**
     * Reads line rows in cursor order. If any row throws, the catch returns the lines read before
     * it, so a caller can get a shorter list with no error raised.
     */
    static ArrayList<InspectionOrderLine> getInspOrderLinesCursorValues(Cursor cursorInspectionOrderLines) {
        ArrayList<InspectionOrderLine> inspectionOrderLines = new ArrayList<>();
        try {
            if (cursorInspectionOrderLines.moveToFirst()) {
                do {
                    InspectionOrderLine inspectionOrderLine = new InspectionOrderLine();
                    inspectionOrderLine.inspectionOrderId = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("inspectionOrderID"));
                    inspectionOrderLine.lineNumber = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("lineNumber"));
                    inspectionOrderLine.aspect = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("aspect"));
                    inspectionOrderLine.aspectDescription = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("aspectDescription"));
                    inspectionOrderLine.characteristic = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("characteristic"));
                    inspectionOrderLine.characteristicDescription = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("characteristicDescription"));
                    inspectionOrderLine.characteristicType = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("characteristicType"));
                    inspectionOrderLine.characteristicUnit = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("characteristicUnit"));
                    inspectionOrderLine.status = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("status"));
                    inspectionOrderLine.valueType = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("valueType"));
                    inspectionOrderLine.nominalValue = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("nominalValue"));
                    inspectionOrderLine.norm = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("norm"));
                    inspectionOrderLine.resultType = cursorInspectionOrderLines.getString(cursorInspectionOrderLines.getColumnIndex("resultType"));
                    inspectionOrderLines.add(inspectionOrderLine);
                } while (cursorInspectionOrderLines.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inspectionOrderLines;
    }

    /**
     * Reverses getTestDataContentValues and also reads errorMessage, which that builder leaves out
     * and updateTestDataValue writes. isSynced and isReset come from the row, so they reflect the
     * last update rather than the fixed values set on insert. A failure partway through returns
     * the rows read so far.
     */
    static ArrayList<InspectionOrderTestData> getInspTestDataCursorValues(Cursor cursorInspectionTestData) {
        ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayList = new ArrayList<>();
        try {
            if (cursorInspectionTestData.moveToFirst()) {
                do {
                    InspectionOrderTestData inspectionOrderTestData = new InspectionOrderTestData();
                    inspectionOrderTestData.inspectionOrderId = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("inspectionOrderID"));
                    inspectionOrderTestData.lineNumber = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("lineNumber"));
                    inspectionOrderTestData.sample = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("sample"));
                    inspectionOrderTestData.samplePart = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("samplePart"));
                    inspectionOrderTestData.testSequence = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("testSequence"));
                    inspectionOrderTestData.result = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("result"));
                    inspectionOrderTestData.measuredValue = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("value"));
                    inspectionOrderTestData.uom = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("UOM"));
                    inspectionOrderTestData.displayFormat = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("displayFormat"));
                    inspectionOrderTestData.optionSet = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("optionset"));
                    inspectionOrderTestData.option = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("option"));
                    inspectionOrderTestData.isSynced = cursorInspectionTestData.getInt(cursorInspectionTestData.getColumnIndex("isSynced")) != 0;
                    inspectionOrderTestData.isReset = cursorInspectionTestData.getInt(cursorInspectionTestData.getColumnIndex("isReset")) != 0;
                    inspectionOrderTestData.errorMessage = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("errorMessage"));
                    inspectionOrderTestData.documentNumber = cursorInspectionTestData.getString(cursorInspectionTestData.getColumnIndex("documentNumber"));
                    inspectionOrderTestDataArrayList.add(inspectionOrderTestData);
                } while (cursorInspectionTestData.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inspectionOrderTestDataArrayList;
    }

    /**
     * The cursor holds one row per option. The first pass creates one OptionSet for each
     * optionSetID. The second pass rescans the whole cursor for every set and gathers the options
     * whose set id matches without regard to case. That costs sets × rows reads; 3 sets over 12
     * rows means 36 row visits.
     */
    static ArrayList<OptionSet> getOptionSetCursorValues(Cursor cursorOptionSet) {

        // Sets come out in the order their ids first appear in the cursor.
        ArrayList<OptionSet> optionSetArrayList = new ArrayList<>();
        try {
            if (cursorOptionSet.moveToFirst()) {
                do {
                    OptionSet tempOptionSet = new OptionSet();
                    tempOptionSet.optionSetId = cursorOptionSet.getString(cursorOptionSet.getColumnIndex("optionSetID"));
                    // The |= form checks every known set without breaking early, and a
                    // case-insensitive match with any of them marks the id as seen. For example,
                    // rows "A", "a", "B" give two sets, "A" and "B", and the first spelling seen
                    // is the one kept.
                    boolean listed = false;
                    for (OptionSet optionSet : optionSetArrayList) listed |= optionSet.optionSetId.equalsIgnoreCase(tempOptionSet.optionSetId);
                    if (!listed) optionSetArrayList.add(tempOptionSet);
                } while (cursorOptionSet.moveToNext());
            }

            // Each set rewinds the cursor with moveToFirst, so the cursor must be able to return
            // to its first row. It ends positioned past the last row.
            for (OptionSet optionSet : optionSetArrayList) {
                ArrayList<Option> optionArrayList = new ArrayList<>();
                if (cursorOptionSet.moveToFirst()) {
                    do {
                        // Uses the same case-insensitive test as the first pass, so the "a" row in
                        // the example above lands in set "A". Every set was created from some row,
                        // so each ends with at least one option, listed in cursor order.
                        if (optionSet.optionSetId.equalsIgnoreCase(cursorOptionSet.getString(cursorOptionSet.getColumnIndex("optionSetID")))) {
                            Option option = new Option();
                            option.optionID = cursorOptionSet.getString(cursorOptionSet.getColumnIndex("optionID"));
                            option.optionDesc = cursorOptionSet.getString(cursorOptionSet.getColumnIndex("optionDescription"));
                            optionArrayList.add(option);
                        }
                    } while (cursorOptionSet.moveToNext());
                }
                // A fresh list replaces whatever optionsArrayList the set held. If an exception
                // stops the method earlier, the catch returns the sets found so far, and sets not
                // yet reached here get no list from this method.
                optionSet.optionsArrayList = optionArrayList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return optionSetArrayList;
    }

    /**
     * The sync flag and the error message are read back as stored.
     */
    static ArrayList<LotSerial> getLotSerialCursorValues(Cursor cursorLotSerialData) {
        ArrayList<LotSerial> lotSerialArrayList = new ArrayList<>();
        try {
            if (cursorLotSerialData.moveToFirst()) {
                do {
                    LotSerial lotSerial = new LotSerial();
                    // inspectionOrderId is read from the row so that updateOrders can match
                    // lot/serial entries to their orders, ignoring case.
                    lotSerial.inspectionOrderId = cursorLotSerialData.getString(cursorLotSerialData.getColumnIndex("inspectionOrderID"));
                    lotSerial.lot = cursorLotSerialData.getString(cursorLotSerialData.getColumnIndex("lot"));
                    lotSerial.sample = cursorLotSerialData.getString(cursorLotSerialData.getColumnIndex("sample"));
                    lotSerial.samplePart = cursorLotSerialData.getString(cursorLotSerialData.getColumnIndex("samplePart"));
                    lotSerial.serialNumber = cursorLotSerialData.getString(cursorLotSerialData.getColumnIndex("serialNumber"));
                    lotSerial.errorMessage = cursorLotSerialData.getString(cursorLotSerialData.getColumnIndex("errorMessage"));
                    lotSerial.isSynced = cursorLotSerialData.getInt(cursorLotSerialData.getColumnIndex("isSynced")) != 0;
                    lotSerialArrayList.add(lotSerial);
                } while (cursorLotSerialData.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lotSerialArrayList;
    }

    /**
     * Reads originID and description into QOrigin objects in cursor order. A failure returns the
     * origins read so far.
     */
    static ArrayList<QOrigin> getOrderOriginCursorValues(Cursor cursor) {
        ArrayList<QOrigin> list = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    QOrigin qOrigin = new QOrigin();
                    qOrigin.orgId = cursor.getString(cursor.getColumnIndex("originID"));
                    qOrigin.orgDesc = cursor.getString(cursor.getColumnIndex("description"));
                    list.add(qOrigin);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the same two columns in the same way as getOrderOriginCursorValues; the two differ
     * only in which cursor the caller passes.
     */
    static ArrayList<QOrigin> getSelectedOriginsCursorValues(Cursor cursor) {
        ArrayList<QOrigin> list = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    QOrigin qOrigin = new QOrigin();
                    qOrigin.orgId = cursor.getString(cursor.getColumnIndex("originID"));
                    qOrigin.orgDesc = cursor.getString(cursor.getColumnIndex("description"));
                    list.add(qOrigin);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Unlike its neighbouring readers, this one has no try/catch, so a cursor error reaches the
     * caller.
     */
    static ArrayList<Warehouse> getSelectedWarehousesCursorValues(Cursor cursor) {
        ArrayList<Warehouse> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Warehouse warehouse = new Warehouse();
                warehouse.whId = cursor.getString(cursor.getColumnIndex("wareHouseId"));
                warehouse.whDesc = cursor.getString(cursor.getColumnIndex("wareHouseDesc"));
                list.add(warehouse);
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * Returns work centers in cursor order; a failure returns those read so far.
     */
    static ArrayList<WorkCenter> getSelectedWorkCentersCursorValues(Cursor cursor) {
        ArrayList<WorkCenter> list = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    WorkCenter workCenter = new WorkCenter();
                    workCenter.wcId = cursor.getString(cursor.getColumnIndex("workCenterId"));
                    workCenter.wcDesc = cursor.getString(cursor.getColumnIndex("workCenterDesc"));
                    list.add(workCenter);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Reads back the 19 columns written by getServerContentValues, keeping cursor order. selected
     * is whatever flag each row holds; this method does not check how many rows are marked
     * selected.
     */
    static ArrayList<Server> getServersCursorValues(Cursor cursor) {
        ArrayList<Server> serverList = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Server server = new Server();
                    server.environmentVariable = cursor.getString(cursor.getColumnIndex("environmentVariable"));
                    server.scopes = cursor.getString(cursor.getColumnIndex("scopes"));
                    server.clientID = cursor.getString(cursor.getColumnIndex("clientID"));
                    server.clientSecret = cursor.getString(cursor.getColumnIndex("clientSecret"));
                    server.baseUrlIonGateway = cursor.getString(cursor.getColumnIndex("baseUrlIONGateway"));
                    server.baseUrlAuthorization = cursor.getString(cursor.getColumnIndex("baseUrlAuthorization"));
                    server.authorizationPath = cursor.getString(cursor.getColumnIndex("authorizationPath"));
                    server.tokenPath = cursor.getString(cursor.getColumnIndex("tokenPath"));
                    server.revokePath = cursor.getString(cursor.getColumnIndex("revokePath"));
                    server.callbackUrl = cursor.getString(cursor.getColumnIndex("callbackUrl"));
                    server.tenantId = cursor.getString(cursor.getColumnIndex("tenantID"));
                    server.qrAppAuthVersion = cursor.getString(cursor.getColumnIndex("QRAppAuthVersion"));
                    server.serverId = cursor.getString(cursor.getColumnIndex("serverId"));
                    server.serverName = cursor.getString(cursor.getColumnIndex("serverName"));
                    server.mdmServer = cursor.getInt(cursor.getColumnIndex("mdmServer")) != 0;
                    server.selected = cursor.getInt(cursor.getColumnIndex("selectedServer")) != 0;
                    server.serverURL = cursor.getString(cursor.getColumnIndex("serverUrl"));
                    server.clientName = cursor.getString(cursor.getColumnIndex("serverClientName"));
                    server.qrCodeString = cursor.getString(cursor.getColumnIndex("serverQrCode"));
                    serverList.add(server);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverList;
    }

    //Store values to main arraylist
    public static void updateOrders(ArrayList<OrderInspection> orderInspections, ArrayList<InspectionOrder>
            inspectionOrderArrayList, ArrayList<InspectionOrderLine> inspectionOrderLinesArrayList,
                                    ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayList,
                                    ArrayList<LotSerial> lotSerialsList) {

        // Links the flat lists into a tree by mutating the objects passed in. Each OrderInspection
        // gets the InspectionOrders that match it, and each of those gets its lines, test data and
        // lot/serials. Objects are attached by reference, not copied, so an InspectionOrder
        // matching two OrderInspections appears under both. A single try covers the whole walk, so
        // the first exception, such as one from a null key field, stops linking for that
        // OrderInspection and every later one.
        try {
            //Store OrderInspection details to main array list
            for (OrderInspection tempOrderInspection : orderInspections) {

                ArrayList<InspectionOrder> tempInspectionOrderArrayList = new ArrayList<>();
                for (InspectionOrder tempInspectionOrder : inspectionOrderArrayList) {
                    // An order matches only if all five keys are equal under case-sensitive
                    // equals: orderNumber with orderNumber, originOrderLine with lineNumber,
                    // originOrderSequence with sequenceNumber, and the two warehouseInspection
                    // fields with each other. For example, an OrderInspection holding "P100",
                    // "10", "1" links an InspectionOrder with orderNumber "P100", lineNumber "10"
                    // and sequenceNumber "1" when the warehouse fields also agree, but not one
                    // whose lineNumber is "010".
                    if (tempOrderInspection.orderNumber.equals(tempInspectionOrder.orderNumber) &&
                            tempOrderInspection.originOrderLine.equals(tempInspectionOrder.lineNumber) &&
                            tempOrderInspection.originOrderSequence.equals(tempInspectionOrder.sequenceNumber) &&
                            tempOrderInspection.warehouseInspection.equals(tempInspectionOrder.warehouseInspection) &&
                            tempOrderInspection.warehouseInspectionLine.equals(tempInspectionOrder.warehouseInspectionLine)) {
                        tempInspectionOrderArrayList.add(tempInspectionOrder);
                    }
                    // This assignment and the child linking below sit inside the scan of
                    // inspectionOrderArrayList, so they run once per scanned order. Each time,
                    // every order matched so far is given fresh child lists; the final lists are
                    // the same as after a single pass. When inspectionOrderArrayList is empty they
                    // never run, and each OrderInspection keeps the inspectionOrders it already
                    // had.
                    tempOrderInspection.inspectionOrders = tempInspectionOrderArrayList;

                    //Store InspectionOrderLines details to main array list
                    for (InspectionOrder linkedInspectionOrder : tempOrderInspection.inspectionOrders) {

                        ArrayList<InspectionOrderLine> tempInspectionOrderLineArrayList = new ArrayList<>();
                        for (InspectionOrderLine tempInspectionOrderLine : inspectionOrderLinesArrayList) {
                            // Child rows join on inspectionOrderId with equalsIgnoreCase, so
                            // "io-7" matches "IO-7". A null id on a child simply fails to match,
                            // while a null id on the order throws and ends the whole walk.
                            if (linkedInspectionOrder.inspectionOrderId.equalsIgnoreCase(tempInspectionOrderLine.inspectionOrderId)) {
                                tempInspectionOrderLineArrayList.add(tempInspectionOrderLine);
                            }
                        }
                        // Replaces the order's line list with a new one; a line whose id matches
                        // no linked order stays unattached.
                        linkedInspectionOrder.inspectionOrderLineArrayList = tempInspectionOrderLineArrayList;

                        //Store InspectionOrderTestData details to main array list
                        ArrayList<InspectionOrderTestData> tempInspectionOrderTestDataArrayList = new ArrayList<>();
                        // Test data, and lot/serial entries below, are gathered the same way,
                        // keeping the order in which they appear in their input lists.
                        for (InspectionOrderTestData tempInspectionOrderTestData : inspectionOrderTestDataArrayList) {
                            if (linkedInspectionOrder.inspectionOrderId.equalsIgnoreCase(tempInspectionOrderTestData.inspectionOrderId)) {
                                tempInspectionOrderTestDataArrayList.add(tempInspectionOrderTestData);
                            }
                        }
                        linkedInspectionOrder.inspectionOrderTestDataArrayList = tempInspectionOrderTestDataArrayList;

                        //Store Lot, Serial #'s to main array list
                        ArrayList<LotSerial> tempLotSerialsList = new ArrayList<>();
                        for (LotSerial tempLotSerial : lotSerialsList) {
                            if (linkedInspectionOrder.inspectionOrderId.equalsIgnoreCase(tempLotSerial.inspectionOrderId)) {
                                tempLotSerialsList.add(tempLotSerial);
                            }
                        }
                        linkedInspectionOrder.lotSerials = tempLotSerialsList;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each user row into a UserData, in cursor order. Most columns map straight to fields;
     * siteID and failedAttemptsCounter are read here even though no builder in this class writes
     * them. A failure returns the users read before it.
     */
    static ArrayList<UserData> getUserCursorValues(Cursor cursorUser) {
        ArrayList<UserData> userDataList = new ArrayList<>();
        try {
            if (cursorUser.moveToFirst()) {
                do {
                    UserData userData = new UserData();
                    userData.userId = cursorUser.getString(cursorUser.getColumnIndex("userId"));
                    userData.id = cursorUser.getString(cursorUser.getColumnIndex("userGUID"));
                    userData.userEmail = cursorUser.getString(cursorUser.getColumnIndex("userEmail"));
                    userData.userName = cursorUser.getString(cursorUser.getColumnIndex("userName"));
                    userData.firstName = cursorUser.getString(cursorUser.getColumnIndex("userFirstName"));
                    userData.lastName = cursorUser.getString(cursorUser.getColumnIndex("userLastName"));
                    userData.personId = cursorUser.getString(cursorUser.getColumnIndex("userPersonId"));
                    userData.userCompId = cursorUser.getString(cursorUser.getColumnIndex("companyID"));
                    userData.userCompDesc = cursorUser.getString(cursorUser.getColumnIndex("companyDesc"));
                    // isSiteImplemented is an integer in the row; nonzero reads as true, as for
                    // the other flags below.
                    userData.isSiteImpl = cursorUser.getInt(cursorUser.getColumnIndex("isSiteImplemented")) != 0;
                    userData.userSiteId = cursorUser.getString(cursorUser.getColumnIndex("siteID"));
                    userData.userName = cursorUser.getString(cursorUser.getColumnIndex("userName"));
                    userData.title = cursorUser.getString(cursorUser.getColumnIndex("title"));
                    userData.userPin =cursorUser.getString(cursorUser.getColumnIndex("userPin"));
                    userData.isAssgToMe = cursorUser.getInt(cursorUser.getColumnIndex("isOnlyAssignedToMe")) != 0;
                    userData.isOffline = cursorUser.getInt(cursorUser.getColumnIndex("isOfflineEnabled")) != 0;
                    userData.isInsertDefault = cursorUser.getInt(cursorUser.getColumnIndex("isInsertDefaults")) != 0;
                    userData.periodYear = cursorUser.getString(cursorUser.getColumnIndex("currentPeriodYear"));
                    userData.periodNumber = cursorUser.getString(cursorUser.getColumnIndex("currentPeriodNumber"));
                    userData.periodStartDate = cursorUser.getString(cursorUser.getColumnIndex("currentPeriodStartDate"));
                    userData.periodEndDate = cursorUser.getString(cursorUser.getColumnIndex("currentPeriodEndDate"));
                    String displayChoice = cursorUser.getString(cursorUser.getColumnIndex("displayPeriod"));
                    // displayPeriod and cameraImageQuality replace the field only when the stored
                    // text is neither null nor empty; otherwise the UserData keeps the value it
                    // was constructed with.
                    if(!TextUtils.isEmpty(displayChoice))
                        userData.displayPeriodChoice = displayChoice;
                    String qualityChoice = cursorUser.getString(cursorUser.getColumnIndex("cameraImageQuality"));
                    if(!TextUtils.isEmpty(qualityChoice))
                        userData.cameraQualityChoice = qualityChoice;
                    userData.hasFingerPrint = cursorUser.getInt(cursorUser.getColumnIndex("isBioMetricEnabled")) != 0;
                    userData.shouldErase = cursorUser.getInt(cursorUser.getColumnIndex("isEarseDataEnable")) != 0;
                    // Concatenating with an empty string turns a NULL column into the
                    // four-character text "null" instead of a null field, and leaves any other
                    // text unchanged, so lockTime is never null after this line.
                    userData.lockTime = ""+cursorUser.getString(cursorUser.getColumnIndex("passcodeLockTime"));
                    // The same conversion applies here: a NULL counter reads as the text "null",
                    // so code that parses passcodeFailCount must expect that text.
                    userData.passcodeFailCount = ""+cursorUser.getString(cursorUser.getColumnIndex("failedAttemptsCounter"));
                    userDataList.add(userData);
                } while (cursorUser.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userDataList;

    }
}
