/*
 * Persists and reads the quality-inspection app's offline data in SQLite through one shared
 * instance. Most methods build a TableQuery from a table name, a where clause with ? placeholders,
 * matching selection args and a list of ContentValues rows from QIDataHelper, then pass it to
 * QISqliteDatabase. The object passes itself as the callback, so read results come back through
 * onSelectSuccess. That method posts the row list to the Handler the caller put in the query's
 * optionalObject, tagged with a RESULT code chosen by table name; inserts, updates, deletes and
 * failures are only logged. Many where clauses use the logged-in user id from SharedPrefs, so that
 * id must be saved before those calls run.
 */
package com.branerix.ln.qualityinspections.offline;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.branerix.ln.qualityinspections.attachments.Attachment;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrderLine;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.settings.QOrigin;
import com.branerix.ln.qualityinspections.settings.Server;
import com.branerix.ln.qualityinspections.settings.Site;
import com.branerix.ln.qualityinspections.settings.Warehouse;
import com.branerix.ln.qualityinspections.settings.WorkCenter;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;
import com.branerix.ln.qualityinspections.testresults.Option;
import com.branerix.ln.qualityinspections.testresults.OptionSet;

import java.util.ArrayList;

/**
 * Each public write method catches and prints its own exceptions and returns nothing, so a caller
 * learns of a failed write only from the onFailure log line. The exceptions are
 * deleteServerDetails, getDataCount and hasAnyData, which let errors reach the caller.
 */
public class QIDBOperations implements QIDatabaseCallbacks {
    /**
     * These codes go into Message.what in onSelectSuccess, one per table, so a single Handler can
     * tell which table a result list came from.
     */
    public static final int RESULT_USER_DETAILS = 1;
    public static final int RESULTS_ORIGINS = 2;
    public static final int RESULTS_OPTION_SETS = 3;
    public static final int RESULTS_INSPECTION_ORDERS = 4;
    public static final int RESULTS_INSPECTION_ORDER_LINES = 5;
    public static final int RESULTS_INSPECTION_ORDER_TEST_DATA = 6;
    public static final int RESULTS_INSPECTION_ORDER_LOT_SERIALS = 7;
    public static final int RESULTS_SELECTED_WAREHOUSES = 8;
    public static final int RESULTS_SELECTED_WORK_CENTERS = 9;
    public static final int RESULTS_SELECTED_ORIGINS = 10;
    public static final int RESULTS_ATTACHMENTS = 11;
    public static final int RESULTS_SERVERS = 12;
    public static final int RESULT_ORDER_INSPECTIONS = 13;
    private static final String TAG = "QIDBOperations Class ";
    /**
     * Kept until close() runs, so every caller shares one open database connection.
     */
    private static QIDBOperations instance;
    /**
     * This is the context from the first getInstance call; methods without a context parameter use
     * it for QIDataHelper and SharedPrefs.
     */
    Context context;
    QISqliteDatabase qiSqliteDatabase;
    /**
     * Supplies the option sets and origins that saveOrderInspections stores, read from the
     * parser's current state at call time.
     */
    private final XMLParser mXmlParser;

    /**
     * Opens the database once, when the object is built; getInstance runs this only while no
     * instance exists.
     */
    private QIDBOperations(Context context) {
        this.context = context;
        qiSqliteDatabase = QISqliteDatabase.getInstance(context);
        qiSqliteDatabase.open();
        this.mXmlParser = XMLParser.getInstance(context);
    }

    /**
     * The instance is cleared only after closeDatabase returns without throwing, so the next
     * getInstance builds a new object and reopens the database.
     */
    public void close() {
        try {
            qiSqliteDatabase.closeDatabase();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads cannot both build an instance and open the database twice;
     * the context passed on later calls is ignored until close() clears the instance.
     */
    public synchronized static QIDBOperations getInstance(Context context) {
        if (QIDBOperations.instance == null) {
            QIDBOperations.instance = new QIDBOperations(context);
        }
        return QIDBOperations.instance;
    }

    /**
     * The caller must fill in tableName, the where clause, the args and a Handler in
     * optionalObject; rows arrive later in onSelectSuccess, not as a return value.
     */
    public void getResults(TableQuery tableQuery) {
        try {
            qiSqliteDatabase.getResults(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row by five keys, namely the logged-in user, the order id, the line number, the
     * sample and the sample part, and writes one ContentValues row built from the test data and
     * its order. The context parameter, not the field, supplies the user id.
     */
    public void updateTestData(Context context, InspectionOrderTestData inspectionOrderTestData, InspectionOrder inspectionOrder) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "InspectionOrderTestData";
            tableQuery.where = "userId=?" + " AND " + "inspectionOrderID=?"
                    + " AND " + "lineNumber=?"
                    + " AND " + "sample=?"
                    + " AND " + "samplePart=?";
            // The args must stay in the same order as the five placeholders above: user id, order
            // id, line number, sample, sample part.
            tableQuery.selectionArgs = new String[]{
                    SharedPrefs.getInstance(context).getCurrentLoggedInUserId(),
                    inspectionOrderTestData.inspectionOrderId, inspectionOrderTestData.lineNumber,
                    inspectionOrderTestData.sample, inspectionOrderTestData.samplePart};
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateTestDataValue(inspectionOrderTestData, inspectionOrder));
            tableQuery.bulkList = list;
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the row exactly as updateTestData does but hands the query to
     * updateSingleRecordAfterSyncing, so any post-sync handling comes from QISqliteDatabase.
     */
    public void updateTestDataAfterSyncing(Context context, InspectionOrderTestData inspectionOrderTestData, InspectionOrder inspectionOrder) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "InspectionOrderTestData";
            tableQuery.where = "userId=?" + " AND " + "inspectionOrderID=?"
                    + " AND " + "lineNumber=?"
                    + " AND " + "sample=?"
                    + " AND " + "samplePart=?";
            tableQuery.selectionArgs = new String[]{
                    SharedPrefs.getInstance(context).getCurrentLoggedInUserId(),
                    inspectionOrderTestData.inspectionOrderId, inspectionOrderTestData.lineNumber,
                    inspectionOrderTestData.sample, inspectionOrderTestData.samplePart};
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateTestDataValue(inspectionOrderTestData, inspectionOrder));
            tableQuery.bulkList = list;
            qiSqliteDatabase.updateSingleRecordAfterSyncing(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other Users updates below, this matches on the userId held in the given UserData
     * rather than on the logged-in id from SharedPrefs, and QIDataHelper picks which columns the
     * single row changes.
     */
    public void updateUserCameraQualityChoice(UserData userData) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateUserCameraQuality(userData));
            tableQuery.bulkList = list;
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{userData.userId};
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserDetails(UserData userData) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateUserSettings(userData));
            tableQuery.bulkList = list;
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{userData.userId};
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserPeriodValues(UserData userData) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateUserPeriodValues(userData));
            tableQuery.bulkList = list;
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{userData.userId};
            // Goes through a dedicated database method with no callback argument, so this update
            // is not passed to onUpdateSuccess or onFailure here.
            qiSqliteDatabase.updateUserPeriodValues(tableQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserOfflineStatus(UserData userData) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateUserOfflineOnlineStatus(userData));
            tableQuery.bulkList = list;
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{userData.userId};
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserCompany(UserData userData) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateUserCompany(userData));
            tableQuery.bulkList = list;
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{userData.userId};
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateUserPasscodeSettings(UserData userData) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.updateUserPasscodeSettings(userData));
            tableQuery.bulkList = list;
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{userData.userId};
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a single order-inspection row. The inspection rides along in optionalObject, though
     * onInsertSuccess reads that object only for the Users table.
     */
    public void saveOrderInspection(OrderInspection orderInspection) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "OrderInspections";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.getOrderInspectionContentValues(context, orderInspection));
            tableQuery.bulkList = list;
            tableQuery.optionalObject = orderInspection;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The five args must line up with the placeholders; the orderSequence column is matched
     * against the object's originOrderSequence value.
     */
    public void updateOrderInspection(OrderInspection orderInspection) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "OrderInspections";
            tableQuery.where = "orderNumber=?" + " AND " + "originOrderLine=?"
                    + " AND " + "orderSequence=?"
                    + " AND " + "warehouseInspection=?"
                    + " AND " + "warehouseInspectionLine=?";
            tableQuery.selectionArgs = new String[]{orderInspection.orderNumber, orderInspection.originOrderLine,
                    orderInspection.originOrderSequence, orderInspection.warehouseInspection,
                    orderInspection.warehouseInspectionLine};
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.getOrderInspectionContentValues(context, orderInspection));
            tableQuery.bulkList = list;
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveUserDetails(UserData userData) {
        try {
            // A returning user is the logged-in user too, though the insert then fails on userId.
            SharedPrefs.getInstance(context).saveCurrentLoggedInUserId(userData.userId);
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Users";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.saveUserContentValues(userData));
            tableQuery.bulkList = list;
            // onInsertSuccess casts optionalObject to UserData for the Users table, so it must
            // hold the UserData being saved.
            tableQuery.optionalObject = userData;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveServerDetails(Server server) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Servers";
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.getServerContentValues(server));
            tableQuery.bulkList = list;
            tableQuery.optionalObject = server;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try block, so a database error here reaches the caller.
     */
    public void deleteServerDetails(Server server) {
        TableQuery tableQuery = new TableQuery();
        tableQuery.tableName = "Servers";
        tableQuery.where = "serverId=?";
        tableQuery.selectionArgs = new String[]{server.serverId};
        qiSqliteDatabase.deleteFromTable(tableQuery);
    }

    /**
     * An MDM server is matched by its URL and mdm flag rather than by serverId. The flag goes in
     * as the string "1" when mdmServer is true and "0" otherwise.
     */
    public void updateServerDetails(Server server) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Servers";
            if (server.isMDMServer()) {
                tableQuery.where = "baseUrlAuthorization=?" + " AND " + "mdmServer=?";
                int mdmFlag = server.mdmServer ? 1 : 0;
                tableQuery.selectionArgs = new String[]{server.getServerURL(), String.valueOf(mdmFlag)};
            } else {
                tableQuery.where = "serverId=?";
                tableQuery.selectionArgs = new String[]{server.serverId};
            }
            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.getServerContentValues(server));
            tableQuery.bulkList = list;
            // Uses updateRow without a callback, so onUpdateSuccess does not log this update.
            qiSqliteDatabase.updateRow(tableQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same matching rules as updateServerDetails, so a true result means that an update
     * with the same server would match a row. It also returns false when the query throws, so an
     * error looks the same as a missing server.
     */
    public boolean isServerPresent(Server server) {
        boolean isPresent = false;
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Servers";
            if (server.isMDMServer()) {
                tableQuery.where = "baseUrlAuthorization=?" + " AND " + "mdmServer=?";
                int mdmFlag = server.mdmServer ? 1 : 0;
                tableQuery.selectionArgs = new String[]{server.getServerURL(), String.valueOf(mdmFlag)};
            } else {
                tableQuery.where = "serverId=?";
                tableQuery.selectionArgs = new String[]{server.serverId};
            }
            isPresent = qiSqliteDatabase.isServerPresent(tableQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPresent;
    }

    /**
     * For each order, its test data, lines and lot serials are each sent as a separate batch
     * insertion before the order rows themselves go in as one batch at the end. Each child save
     * catches its own errors, so one failing child batch does not stop the loop.
     */
    public void saveInspectionOrdersDetails(ArrayList<InspectionOrder> inspectionOrderList) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (InspectionOrder inspectionOrder : inspectionOrderList) {
                list.add(QIDataHelper.getInspOrderContentValues(context, inspectionOrder));
                saveTestData(inspectionOrder);
                saveLines(inspectionOrder);
                saveLotSerials(inspectionOrder);
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "InspectionOrders";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each order inspection's orders are saved through saveInspectionOrdersDetails. Option sets
     * and origins come from the shared XMLParser's current state, not from the orders passed in;
     * they are saved once per call, even for an empty list. The order inspection rows go in last,
     * as one batch.
     */
    public void saveOrderInspections(ArrayList<OrderInspection> orderInspections) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (OrderInspection orderInspection : orderInspections) {
                list.add(QIDataHelper.getOrderInspectionContentValues(context, orderInspection));
                saveInspectionOrdersDetails(orderInspection.inspectionOrders);
            }
            saveOptionSets(this.mXmlParser.getOptionSets());
            saveOrigins(this.mXmlParser.getOrigins());
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "OrderInspections";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveInspectionOrders(OrderInspection orderInspection) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (InspectionOrder inspectionOrder : orderInspection.inspectionOrders) {
                list.add(QIDataHelper.getInspOrderContentValues(context, inspectionOrder));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "InspectionOrders";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three-argument QIDataHelper call gives each lot-serial row its parent order, so every
     * row is tied to the order it came with.
     */
    private void saveLotSerials(InspectionOrder inspectionOrder) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (LotSerial lotSerial : inspectionOrder.lotSerials) {
                list.add(QIDataHelper.getLotSerialContentValues(context, lotSerial, inspectionOrder));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "LotSerials";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the caller's Attachment objects in place: each is linked to insOrderId and marked
     * unsynced before its row is built, so the passed objects show these values afterwards.
     */
    public void saveAttachments(ArrayList<Attachment> attachments, String insOrderId) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (Attachment attachment : attachments) {
                attachment.inspectionOrderId = insOrderId;
                attachment.isSynced = false;
                list.add(QIDataHelper.getAttachmentsContentValues(context, attachment));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "Attachments";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one row per option, not per set. The options come from Utils by optionSetId, so a set
     * with 3 options gives 3 rows and a set with none gives no row.
     */
    private void saveOptionSets(ArrayList<OptionSet> optionSets) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (OptionSet optionSet : optionSets) {
                ArrayList<Option> options = Utils.getOptionsListForOptionSetId(context, optionSet.optionSetId);
                for (Option option : options) {
                    list.add(QIDataHelper.getOptionSetContentValues(context, optionSet, option));
                }
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "OptionsSet";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One OrderOrigins row per origin, all inserted as a single batch.
     */
    private void saveOrigins(ArrayList<QOrigin> origins) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (QOrigin qOrigin : origins) {
                list.add(QIDataHelper.getOrderOriginsContentValues(context, qOrigin));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "OrderOrigins";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One InspectionOrderLines row per line of the given order, sent as one batch.
     */
    private void saveLines(InspectionOrder inspectionOrder) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (InspectionOrderLine line : inspectionOrder.inspectionOrderLineArrayList) {
                list.add(QIDataHelper.getInspLineContentValues(context, line));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "InspectionOrderLines";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ContentValues inline with only siteID, so the update changes just that column of
     * the logged-in user's row.
     */
    public void saveSelectedSite(Site serverSite) {
        try {
            TableQuery tableQuery = new TableQuery();
            ArrayList<ContentValues> list = new ArrayList<>();
            ContentValues contentValues = new ContentValues();
            contentValues.put("siteID", serverSite.siteId);
            list.add(contentValues);
            tableQuery.tableName = "Users";
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{SharedPrefs.getInstance(context).getCurrentLoggedInUserId()};
            tableQuery.bulkList = list;
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the logged-in user's saved origins before inserting the new list, so the list
     * replaces the earlier selection instead of adding to it. An empty list leaves the user with
     * no selected origins.
     */
    public void saveSelectedOrigins(ArrayList<QOrigin> selOrigins) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (QOrigin qOrigin : selOrigins) {
                list.add(QIDataHelper.getSelectedOriginContentValues(context, qOrigin));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "SelectedOrigins";
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{SharedPrefs.getInstance(context).getCurrentLoggedInUserId()};
            // The delete runs before the insert; reversing the order would let the old rows
            // survive alongside the new batch.
            qiSqliteDatabase.deleteFromTable(tableQuery);
            TableQuery insertQuery = new TableQuery();
            insertQuery.tableName = "SelectedOrigins";
            insertQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(insertQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace pattern as saveSelectedOrigins: the user's old warehouse rows are deleted
     * first, then the new list is inserted.
     */
    public void saveSelectedWarehouses(ArrayList<Warehouse> selWarehouses) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (Warehouse warehouse : selWarehouses) {
                list.add(QIDataHelper.getSelectedWarehouseContentValues(context, warehouse));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "SelectedWareHouses";
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{SharedPrefs.getInstance(context).getCurrentLoggedInUserId()};
            qiSqliteDatabase.deleteFromTable(tableQuery);
            TableQuery insertQuery = new TableQuery();
            insertQuery.tableName = "SelectedWareHouses";
            insertQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(insertQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace pattern for work centers: delete the logged-in user's rows, then insert the
     * given list.
     */
    public void saveSelectedWorkCenters(ArrayList<WorkCenter> selWorkCenters) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (WorkCenter workCenter : selWorkCenters) {
                list.add(QIDataHelper.getSelectedWorkcenterContentValues(context, workCenter));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "SelectedWorkCenters";
            tableQuery.where = "userId=?";
            tableQuery.selectionArgs = new String[]{SharedPrefs.getInstance(context).getCurrentLoggedInUserId()};
            qiSqliteDatabase.deleteFromTable(tableQuery);
            TableQuery insertQuery = new TableQuery();
            insertQuery.tableName = "SelectedWorkCenters";
            insertQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(insertQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One InspectionOrderTestData row per test-data entry of the given order, inserted as one
     * batch.
     */
    private void saveTestData(InspectionOrder inspectionOrder) {
        try {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (InspectionOrderTestData inspectionOrderTestData : inspectionOrder.inspectionOrderTestDataArrayList) {
                list.add(QIDataHelper.getTestDataContentValues(context, inspectionOrderTestData));
            }
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "InspectionOrderTestData";
            tableQuery.bulkList = list;
            qiSqliteDatabase.saveBulkInsertion(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to deleteAllTablesData for the user; which tables it clears is decided in
     * QISqliteDatabase.
     */
    public void deletePreviousRecords(String userId) {
        try {
            qiSqliteDatabase.deleteAllTablesData(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to eraseAllData for the user; any error is printed and not reported to the caller.
     */
    public void deleteAllRecords(String userId) {
        try {
            qiSqliteDatabase.eraseAllData(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a finished select to the caller's Handler: the table name chooses the RESULT code,
     * and the row list goes in Message.obj. A table name not listed sends no message, so that
     * caller never hears back.
     */
    @Override
    public void onSelectSuccess(TableQuery tableQuery, QIDBResult qIDBResult) {
        try {
            // Message.obtain takes a message from Android's shared pool; once sent, the Handler's
            // looper owns it, so it must not be reused after sendMessage.
            Message message = Message.obtain();
            switch (tableQuery.tableName) {
                case "Users":
                    message.what = RESULT_USER_DETAILS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "OrderOrigins":
                    message.what = RESULTS_ORIGINS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);

                    break;
                case "OptionsSet":
                    message.what = RESULTS_OPTION_SETS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "OrderInspections":
                    message.what = RESULT_ORDER_INSPECTIONS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "InspectionOrders":
                    message.what = RESULTS_INSPECTION_ORDERS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "InspectionOrderLines":
                    message.what = RESULTS_INSPECTION_ORDER_LINES;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "InspectionOrderTestData":
                    message.what = RESULTS_INSPECTION_ORDER_TEST_DATA;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "LotSerials":
                    message.what = RESULTS_INSPECTION_ORDER_LOT_SERIALS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "SelectedOrigins":

                    message.what = RESULTS_SELECTED_ORIGINS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "SelectedWareHouses":
                    message.what = RESULTS_SELECTED_WAREHOUSES;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "SelectedWorkCenters":
                    message.what = RESULTS_SELECTED_WORK_CENTERS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "Attachments":
                    message.what = RESULTS_ATTACHMENTS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
                case "Servers":
                    message.what = RESULTS_SERVERS;
                    message.obj = qIDBResult.list;
                    ((Handler) tableQuery.optionalObject).sendMessage(message);
                    break;
            }
            // Logs the table name with the number of rows returned, for example "Servers -  2" for
            // two server rows.
            if (qIDBResult != null && qIDBResult.list != null)
                Utils.trackLogThread(tableQuery.tableName + " -  " + qIDBResult.list.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For the Users table, this saves the inserted user's id as the logged-in user a second time,
     * after the insert has succeeded. Other tables are only logged.
     */
    @Override
    public void onInsertSuccess(TableQuery tableQuery) {
        try {

            Utils.trackLogThread("InsertSuccess: " + tableQuery.tableName);
            switch (tableQuery.tableName) {
                case "Users":
                    SharedPrefs.getInstance(context).saveCurrentLoggedInUserId(((UserData) tableQuery.optionalObject).userId);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the query, so the callers of delete methods get no result back.
     */
    @Override
    public void onDeleteSuccess(TableQuery tableQuery) {
        try {
            Utils.trackLogThread("onDeleteSuccess :" + tableQuery.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; an update that matches no rows is still passed here if QISqliteDatabase reports
     * it as a success.
     */
    @Override
    public void onUpdateSuccess(TableQuery tableQuery) {
        try {
            Utils.trackLogThread("onUpdateSuccess :" + tableQuery.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The failure reason is only logged; callers of the write methods receive nothing.
     */
    @Override
    public void onFailure(TableQuery tableQuery, String reason) {
        try {
            Utils.trackLogThread("onFailure :" + tableQuery.tableName + " " + reason);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Not wrapped in try, so a database error reaches the caller instead of returning a count.
     */
    public long getDataCount(TableQuery tableQuery) {
        return qiSqliteDatabase.getDataCount(tableQuery);
    }

    /**
     * Returns what unSyncDataExistsForUser reports for the query; errors are not caught here.
     */
    public boolean hasAnyData(TableQuery tableQuery) {
        return qiSqliteDatabase.unSyncDataExistsForUser(tableQuery);
    }

    /**
     * A general delete for any prepared query, used when the caller builds its own where clause.
     */
    public void deleteFromTable(TableQuery tableQuery) {
        try {
            qiSqliteDatabase.deleteFromTable(tableQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one update per lot serial through updateLotSerialAfterSync. Each call catches its own
     * errors, so one failing entry does not stop the others; a null list is caught by the outer
     * try.
     */
    public void updateLotSerials(Context context, String inspectionorderId, ArrayList<LotSerial> lotSerials) {
        try {
            for (LotSerial lotSerial : lotSerials) {
                updateLotSerialAfterSync(context, inspectionorderId, lotSerial);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the row by order id, logged-in user, lot and serial number, in that placeholder order,
     * and writes values from the two-argument QIDataHelper call, which is not given the parent
     * order.
     */
    public void updateLotSerialAfterSync(Context context, String inspectionOrderId, LotSerial lotSerial) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "LotSerials";
            tableQuery.where = "inspectionOrderID=?" + " AND " + "userId=?" + " AND " + "lot=?"
                    + " AND " + "serialNumber=?";

            tableQuery.selectionArgs = new String[]{inspectionOrderId, SharedPrefs.getInstance(context).getCurrentLoggedInUserId(),
                    lotSerial.lot, lotSerial.serialNumber};

            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.getLotSerialContentValues(context, lotSerial));
            tableQuery.bulkList = list;
            qiSqliteDatabase.updateRows(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same match and values as updateLotSerialAfterSync, but sent through
     * updateSingleRecordAfterSyncing, so any post-sync handling comes from QISqliteDatabase.
     */
    public void updateLotSerialAfterSyncing(Context context, String inspectionorderId, LotSerial lotSerial) {
        try {
            TableQuery tableQuery = new TableQuery();
            tableQuery.tableName = "LotSerials";
            tableQuery.where = "inspectionOrderID=?" + " AND " + "userId=?" + " AND " + "lot=?"
                    + " AND " + "serialNumber=?";

            tableQuery.selectionArgs = new String[]{inspectionorderId, SharedPrefs.getInstance(context).getCurrentLoggedInUserId(),
                    lotSerial.lot, lotSerial.serialNumber};

            ArrayList<ContentValues> list = new ArrayList<>();
            list.add(QIDataHelper.getLotSerialContentValues(context, lotSerial));
            tableQuery.bulkList = list;
            qiSqliteDatabase.updateSingleRecordAfterSyncing(tableQuery, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
