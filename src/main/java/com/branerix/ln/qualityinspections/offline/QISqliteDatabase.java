/*
 * Keeps inspection data, lot serials, attachments, user records and server settings in a local
 * SQLite file. Callers get the one helper from getInstance and call open(), which caches the read
 * and write handles that the data methods below rely on; closeDatabase closes them and drops the
 * helper. onCreate builds every table from the SQL strings below, and onUpgrade walks an older
 * file forward step by step. Bulk inserts, multi-row updates and getResults selects run as
 * AsyncTasks on the serial executor and answer through QIDatabaseCallbacks, with selected rows
 * turned into lists by QIDataHelper per table. Counts, deletes, isServerPresent and single-row
 * updates run on the caller's thread.
 */
package com.branerix.ln.qualityinspections.offline;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.branerix.ln.qualityinspections.helper.Utils;

/**
 * Because this subclasses SQLiteOpenHelper, the constructor does not open the file. The first
 * getReadableDatabase or getWritableDatabase call in open() opens it and runs onCreate or
 * onUpgrade, depending on the stored version, before returning. The private constructor and
 * getInstance keep one helper per process until closeDatabase clears it.
 */
public class QISqliteDatabase extends SQLiteOpenHelper {

    /**
     * The shared helper instance. getInstance sets it lazily and closeDatabase sets it back to
     * null, so the next getInstance after a close builds a fresh helper that needs open() again.
     */
    private static QISqliteDatabase qiSqliteDatabase;
    /**
     * Handle used by getDataCount, isServerPresent and GetResultsTask. It stays null until open()
     * runs. Before that, getDataCount catches the resulting error and reports 0, while
     * isServerPresent lets the error reach the caller.
     */
    private SQLiteDatabase readableDatabase;
    /**
     * Handle used by every delete and update method and by the insert and update tasks. It is null
     * until open(). The delete and update methods catch the resulting NullPointerException and
     * print it, and the tasks catch it and report onFailure.
     */
    private SQLiteDatabase writableDatabase;
    /**
     * Schema version stored in the file. When the stored value is lower, SQLiteOpenHelper calls
     * onUpgrade with that value as oldVersion; a new file gets only onCreate. upgradeTables has
     * cases 1 to 5 and no default, so raising this to 7 needs a case 6 step, or a version 6 file
     * is marked 7 with no schema change.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * File name the helper opens in the app's database directory. A different name means a
     * different file, so rows in the existing file would not be seen.
     */
    private static final String DATABASE_NAME = "com.branerix.LN.QualityInspections.db";
    /*********************  COLUMN TYPES *************************/
    private static final String DATA_TYPE_NORMAL_INTEGER = " INTEGER ";
    /**
     * Primary key type for the id column of InspectionOrders, its lines and test data, OptionsSet,
     * LotSerials, Attachments and OrderInspections. With AUTOINCREMENT, SQLite hands out ids
     * larger than any used before in that table, so ids of deleted rows are not reused.
     */
    private static final String DATA_TYPE_INTEGER_PRIMARY = " INTEGER PRIMARY KEY AUTOINCREMENT ";
    /**
     * SQLite has no boolean type, so flag columns are plain INTEGER, and their defaults here are 0
     * or 1. The string equals DATA_TYPE_NORMAL_INTEGER, and the separate name only marks the flag
     * columns.
     */
    private static final String DATA_TYPE_BOOLEAN_INTEGER = " INTEGER ";
    /**
     * Every type string has a space on each side, so a column name, the type and a following
     * clause join with no extra spacing. "userId" + " TEXT " + "PRIMARY KEY," yields "userId TEXT
     * PRIMARY KEY,", and "isOnlyAssignedToMe" + " INTEGER " + "DEFAULT 1" yields
     * "isOnlyAssignedToMe INTEGER DEFAULT 1".
     */
    private static final String DATA_TYPE_TEXT = " TEXT ";
    /**
     * IF NOT EXISTS turns a CREATE into a no-op when the table is already there. This lets
     * upgradeTables issue CREATE_TABLE_SERVERS and CREATE_TABLE_ORDER_INSPECTIONS without checking
     * first. It never adds columns to a table that already exists.
     */
    private static final String CREATE_TABLE_COMMAND = "CREATE TABLE IF NOT EXISTS ";
    /**
     * Kept so the insert and update tasks can reach QIDBOperations.getInstance for their row-count
     * log.
     */
    private Context context;
    public boolean isSynced = false;
    /**********************  END COLUMN TYPES *************************/

    /************************* DATABASE TABLE NAMES ************************/

    public static final String TABLE_NAME_ORDER_INSPECTIONS = "OrderInspections";
    /**
     * Table names serve three purposes: they appear in the CREATE strings, callers put them in
     * TableQuery.tableName, and they are the case labels in GetResultsTask. A select whose
     * tableName differs from these strings, even only in letter case, gets no row mapping there.
     */
    public static final String TABLE_NAME_INSPECTION_ORDERS = "InspectionOrders";
    public static final String TABLE_NAME_INSPECTION_ORDER_LINES = "InspectionOrderLines";
    public static final String TABLE_NAME_INSPECTION_ORDER_TEST_DATA = "InspectionOrderTestData";
    public static final String TABLE_NAME_LOT_SERIALS = "LotSerials";
    public static final String TABLE_NAME_ATTACHMENTS = "Attachments";
    public static final String TABLE_NAME_USERS = "Users";
    public static final String TABLE_NAME_OPTIONS_SET = "OptionsSet";
    public static final String TABLE_NAME_SELECTED_ORIGINS = "SelectedOrigins";
    public static final String TABLE_NAME_ORIGINS = "OrderOrigins";
    public static final String TABLE_NAME_SELECTED_WAREHOUSES = "SelectedWareHouses";
    public static final String TABLE_NAME_SELECTED_WORK_CENTERS = "SelectedWorkCenters";
    /**
     * Servers is the only table whose CREATE string has no userId column, so the per-user delete
     * methods leave it untouched.
     */
    public static final String TABLE_NAME_SERVERS = "Servers";
    /************************* END DATABASE TABLE NAMES *************************/

    /************************* DATABASE TABLE COLUMN NAMES ************************/

    public static final String COLUMN_ID = "id";
    /**
     * Several constants share one string: COLUMN_IS_SYNCED, COLUMN_LS_IS_SYNCED,
     * COLUMN_TEST_DATA_IS_SYNCED and COLUMN_ORDER_INSPECTIONS_IS_SYNCED are all isSynced. Each
     * table that declares it has its own column of that name, and any of these constants addresses
     * it. Changing one value alters only the statements built from that constant.
     */
    public static final String COLUMN_IS_SYNCED = "isSynced";
    /**
     * userId is declared in every table except Servers and is the filter used by
     * deleteAllTablesData and eraseAllData. In Users it is the primary key, so there is one Users
     * row per userId.
     */
    public static final String COLUMN_LOGGED_IN_USER_ID = "userId";
    public static final String COLUMN_INSPECTION_ORDER_ID = "inspectionOrderID";
    public static final String COLUMN_ORDER_ORIGIN = "orderOrigin";
    public static final String COLUMN_ORDER_NUMBER = "orderNumber";
    public static final String COLUMN_LINE_NUMBER = "lineNumber";
    public static final String COLUMN_SEQUENCE_NUMBER = "sequenceNumber";
    public static final String COLUMN_OPERATION = "operation";
    public static final String COLUMN_INSPECTION_ID = "inspectionID";
    public static final String COLUMN_INSPECTION_LINE = "inspectionLine";
    public static final String COLUMN_WAREHOUSE = "wareHouse";
    public static final String COLUMN_WORK_CENTER = "workCenter";
    public static final String COLUMN_ITEM = "item";
    /**
     * Same string as COLUMN_ITEM, so both name the one item column.
     */
    public static final String COLUMN_ITEM_ID = "item";
    public static final String COLUMN_ITEM_DESC = "itemDescription";
    public static final String COLUMN_RESULT = "result";
    /**
     * Same string as COLUMN_LINE_NUMBER; either one addresses lineNumber.
     */
    public static final String COLUMN_INSP_ORDER_LINES_LINE_NUM = "lineNumber";
    public static final String COLUMN_ASPECT_ID = "aspect";
    public static final String COLUMN_ASPECT_DESC = "aspectDescription";
    public static final String COLUMN_CHARAC_ID = "characteristic";
    public static final String COLUMN_CHARAC_DESC = "characteristicDescription";
    public static final String COLUMN_CHARAC_TYPE = "characteristicType";
    public static final String COLUMN_CHARAC_UNIT = "characteristicUnit";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_VALUE_TYPE = "valueType";
    public static final String COLUMN_NOMINAL_VALUE = "nominalValue";
    public static final String COLUMN_NORM = "norm";
    public static final String COLUMN_RESULT_TYPE = "resultType";
    public static final String COLUMN_SAMPLE = "sample";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_ENTER_TEST_DATA_BY = "enterTestDataBy";
    public static final String COLUMN_WORK_CENTER_ID = "workCenterId";
    public static final String COLUMN_WORK_CENTER_DESC = "workCenterDesc";
    public static final String COLUMN_WAREHOUSE_ID = "wareHouseId";
    public static final String COLUMN_WAREHOUSE_DESC = "wareHouseDesc";
    public static final String COLUMN_ORIGIN_ID = "originID";
    /**
     * description is the description column of both OrderOrigins and SelectedOrigins.
     */
    public static final String COLUMN_ORIGIN_DESC = "description";
    private static final String COLUMN_ORIGIN_ERROR_MESSAGE = "errorMessage";
    public static final String COLUMN_AUTHORIZATION_PATH = "authorizationPath";
    public static final String COLUMN_TOKEN_PATH = "tokenPath";
    public static final String COLUMN_REVOKE_PATH = "revokePath";
    public static final String COLUMN_BASE_URL_ION_GATEWAY = "baseUrlIONGateway";
    public static final String COLUMN_BASE_URL_AUTHORIZATION = "baseUrlAuthorization";
    public static final String COLUMN_IMAGE_PATH = "imagePath";
    public static final String COLUMN_ATTACHMENTS_IS_SYNCED = "isSyncAttachments";
    public static final String COLUMN_ISLOCAL = "isLocal";
    public static final String COLUMN_IMAGE_URL = "imageUrl";
    public static final String COLUMN_VIDEO_THUMBNAIL = "videoThumbnail";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_FILE_TYPE = "fileType";
    public static final String COLUMN_FILE_SIZE = "fileSize";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_IMAGE_PREVIEW = "imagePreview";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_LS_IS_SYNCED = "isSynced";
    public static final String COLUMN_LS_SAMPLE = "sample";
    public static final String COLUMN_LOT_NUMBER = "lot";
    public static final String COLUMN_LS_IS_SELECTED = "isSelected";
    public static final String COLUMN_SERIAL_NUMBER = "serialNumber";
    public static final String COLUMN_LS_SAMPLE_PART = "samplePart";
    /**
     * errorMessage is declared in InspectionOrderTestData and LotSerials, and in OrderInspections
     * through COLUMN_ORDER_INSPECTIONS_ERROR_MESSAGE.
     */
    public static final String COLUMN_ERROR_MESSAGE = "errorMessage";
    public static final String COLUMN_IS_COMPLETE = "isComplete";
    public static final String COLUMN_IS_PROCESS = "isProcess";
    public static final String COLUMN_IS_REINSPECT = "isReinspect";
    public static final String COLUMN_ORIGIN_ORDER_LINE = "originOrderLine";
    public static final String COLUMN_ORIGIN_ORDER_SEQUENCE = "orderSequence";
    public static final String COLUMN_ATTACHMENT_TYPE = "attachmentType";
    /**
     * Same string as COLUMN_LS_IS_SELECTED. OrderOrigins and LotSerials each declare an isSelected
     * INTEGER column with no default.
     */
    public static final String COLUMN_IS_ORIGIN_SELECTED = "isSelected";
    /**
     * Column of InspectionOrderTestData. The OptionsSet table names its set column optionSetID
     * instead, through COLUMN_OPTIONS_SET_OPTION_SET_ID.
     */
    public static final String COLUMN_OPTION_SET_ID = "optionset";
    public static final String COLUMN_OPTION = "option";
    public static final String COLUMN_WAREHOUSE_INSPECTION = "warehouseInspection";
    public static final String COLUMN_REINSPECTION_ORDER = "reInspectionOrder";
    public static final String COLUMN_WAREHOUSE_INSPECTION_LINE = "warehouseInspectionLine";
    public static final String COLUMN_IS_CONFORMANCE_REPORTING_CHECKED = "isConformanceReportingChecked";
    public static final String COLUMN_SAMPLE_PART = "samplePart";
    public static final String COLUMN_TEST_SEQUENCE = "testSequence";
    public static final String COLUMN_VALUE_DISPLAY_FORMAT = "displayFormat";
    public static final String COLUMN_UOM = "UOM";
    public static final String COLUMN_TEST_DATA_IS_SYNCED = "isSynced";
    public static final String COLUMN_TEST_DATA_RESULT = "result";
    public static final String COLUMN_OPTIONS_SET_OPTION_SET_ID = "optionSetID";
    public static final String COLUMN_OPTIONS_SET_OPTION_ID = "optionID";
    public static final String COLUMN_OPTIONS_SET_OPTION_DESC = "optionDescription";
    public static final String COLUMN_TEST_DATA_IS_RESET = "isReset";
    public static final String COLUMN_DOCUMENT_NUMBER = "documentNumber";

    //Order Inspections Table
    public static final String COLUMN_INSPECTION_STATUS = "inspectionStatus";
    /**
     * Columns of OrderInspections. The quantity values and their units are all TEXT, so SQL
     * comparisons on them compare text, not numbers.
     */
    public static final String COLUMN_INSPECTION_STATUS_DESCRIPTION = "inspectionDescription";
    public static final String COLUMN_ORDER_QUANTITY_VALUE = "orderQuantity";
    public static final String COLUMN_ORDER_QUANTITY_UOM = "orderQuantityUom";
    public static final String COLUMN_ACCEPTED_RECOMMENDED_VALUE = "acceptedRecommendedValue";
    public static final String COLUMN_ACCEPTED_UOM = "acceptedUom";
    public static final String COLUMN_ACCEPTED_ACTUAL_VALUE = "acceptedActualValue";
    public static final String COLUMN_REJECTED_RECOMMENDED_VALUE = "rejectedRecommendedValue";
    public static final String COLUMN_REJECTED_UOM = "rejectedUom";
    public static final String COLUMN_REJECTED_ACTUAL_VALUE = "rejectedActualValue";
    public static final String COLUMN_DESTROYED_RECOMMENDED_VALUE = "destroyedRecommendedValue";
    public static final String COLUMN_DESTROYED_UOM = "destroyedUom";
    public static final String COLUMN_REJECT_REASON = "rejectedReason";
    public static final String COLUMN_REJECT_REASON_DESCRIPTION = "rejectReasonDescription";
    public static final String COLUMN_BUSINESS_PARTNER = "businessPartner";
    /**
     * The three Enabled columns are declared TEXT. By contrast, isComplete, isProcess and
     * isReinspect below are INTEGER flags defaulting to 0, and isSynced defaults to 1.
     */
    public static final String COLUMN_IS_COMPLETE_ENABLED = "isCompleteEnabled";
    public static final String COLUMN_IS_PROCESS_ENABLED = "isProcessEnabled";
    public static final String COLUMN_IS_REINSPECT_ENABLED = "isReinspectEnabled";
    public static final String COLUMN_ORDER_INSPECTIONS_ERROR_MESSAGE = "errorMessage";
    public static final String COLUMN_ORDER_INSPECTIONS_IS_SYNCED = "isSynced";
    public static final String COLUMN_ORDER_INSPECTIONS_IS_COMPLETE = "isComplete";
    public static final String COLUMN_ORDER_INSPECTIONS_IS_PROCESS = "isProcess";
    public static final String COLUMN_ORDER_INSPECTIONS_IS_REINSPECT = "isReinspect";

    //Servers Table
    public static final String COLUMN_SERVER_ID = "serverId";
    public static final String COLUMN_SERVER_NAME = "serverName";
    public static final String COLUMN_CLIENT_ID = "clientID";
    public static final String COLUMN_CLIENT_SECRET = "clientSecret";
    public static final String COLUMN_CALLBACK_URL = "callbackUrl";
    public static final String COLUMN_TENANT_ID = "tenantID";
    public static final String COLUMN_SERVER_URL = "serverUrl";
    /**
     * CREATE_TABLE_SERVERS gives mdmServer and selectedServer DEFAULT 0, but the version 3 ALTER
     * strings add them with no default.
     */
    public static final String COLUMN_MDM_SERVER = "mdmServer";
    public static final String COLUMN_SELECTED_SERVER = "selectedServer";
    public static final String COLUMN_SCOPES = "scopes";
    public static final String COLUMN_ENV_VAR = "environmentVariable";
    public static final String COLUMN_CLIENT_NAME = "serverClientName";
    public static final String COLUMN_QR_CODE = "serverQrCode";
    public static final String COLUMN_QR_APP_AUTH_VERSION = "QRAppAuthVersion";


    //Users Table
    public static final String COLUMN_USER_GUID = "userGUID";
    public static final String COLUMN_USER_FIRST_NAME = "userFirstName";
    public static final String COLUMN_USER_LAST_NAME = "userLastName";
    public static final String COLUMN_USER_TITLE = "title";
    public static final String COLUMN_USER_PERSON_ID = "userPersonId";
    public static final String COLUMN_USER_EMAIL = "userEmail";
    public static final String COLUMN_USER_NAME = "userName";
    public static final String COLUMN_USER_PIN = "userPin";
    public static final String COLUMN_USER_COMPANY_ID = "companyID";
    public static final String COLUMN_USER_COMPANY_DESC = "companyDesc";
    public static final String COLUMN_USER_SITE_ID = "siteID";
    public static final String COLUMN_USER_PERIOD_NUMBER = "currentPeriodNumber";
    public static final String COLUMN_USER_PERIOD_YEAR = "currentPeriodYear";
    public static final String COLUMN_USER_DISPLAY_PERIOD_CHOICE = "displayPeriod";
    public static final String COLUMN_USER_PERIOD_START_DATE = "currentPeriodStartDate";
    public static final String COLUMN_USER_PERIOD_END_DATE = "currentPeriodEndDate";
    public static final String COLUMN_USER_CAMERA_QUALITY_CHOICE = "cameraImageQuality";
    public static final String COLUMN_USER_EDIT_MEAS_NEXT = "setEditMeasurement";
    public static final String COLUMN_USER_IS_INSERT_DEFAULT = "isInsertDefaults";
    public static final String COLUMN_USER_IS_DEBUG_LOG_ENABLED = "isLoggingEnabled";
    public static final String COLUMN_USER_IS_SITE_IMPL = "isSiteImplemented";
    public static final String COLUMN_USER_IS_ONLY_ASSI_TO_ME = "isOnlyAssignedToMe";
    public static final String COLUMN_USER_IS_ERASE_DATA_ENABLED = "isEarseDataEnable";
    public static final String COLUMN_USER_IS_FINGER_PRINT_ENABLED = "isBioMetricEnabled";
    public static final String COLUMN_USER_IS_TAP_NEXT_ENABLED = "isTaponNextEnabled";
    public static final String COLUMN_USER_LOGGED_IN_FIRST_TIME = "isLoggedInForFirstTime";
    public static final String COLUMN_USER_IS_PASSCODE_ENABLED = "isPasscodeEnabled";
    public static final String COLUMN_USER_IS_OFFLINE_ENABLED = "isOfflineEnabled";
    /**
     * Both are TEXT in Users: failedAttemptsCounter has no default, and passcodeLockTime defaults
     * to 0.
     */
    public static final String COLUMN_USER_PASSCODE_FAILED_ATTEMPT_COUNT = "failedAttemptsCounter";
    public static final String COLUMN_USER_PASSCODE_LOCK_TIME = "passcodeLockTime";


    /************************* END DATABASE TABLE COLUMN NAMES *************************/

    //upgrade from version 1 to version 2
    private static final String ALTER_TABLE_USERS_FROM_VERSION_2_ADD_COLUMN_START_DATE = "ALTER TABLE " + TABLE_NAME_USERS + " ADD COLUMN " + COLUMN_USER_PERIOD_START_DATE + DATA_TYPE_TEXT;
    /**
     * Each ALTER string is named after the version it leads to, and only upgradeTables runs them.
     * SQLite rejects ADD COLUMN for a name the table already has, so each must run against a table
     * created without that column.
     */
    private static final String ALTER_TABLE_USERS_FROM_VERSION_2_ADD_COLUMN_END_DATE = "ALTER TABLE " + TABLE_NAME_USERS + " ADD COLUMN " + COLUMN_USER_PERIOD_END_DATE + DATA_TYPE_TEXT;

    //upgrade from version 2 to version 3
    private static final String ALTER_TABLE_SERVERS_FROM_VERSION_3_ADD_COLUMN_MDM_SERVER = "ALTER TABLE " + TABLE_NAME_SERVERS + " ADD COLUMN " + COLUMN_MDM_SERVER + DATA_TYPE_BOOLEAN_INTEGER;
    /**
     * Added with no DEFAULT, so rows existing at that point, and later inserts that omit the
     * column, hold NULL rather than the 0 that CREATE_TABLE_SERVERS sets.
     */
    private static final String ALTER_TABLE_SERVERS_FROM_VERSION_3_ADD_COLUMN_SELECTED_SERVER = "ALTER TABLE " + TABLE_NAME_SERVERS + " ADD COLUMN " + COLUMN_SELECTED_SERVER + DATA_TYPE_BOOLEAN_INTEGER;
    private static final String ALTER_TABLE_SERVERS_FROM_VERSION_3_ADD_COLUMN_SERVER_URL = "ALTER TABLE " + TABLE_NAME_SERVERS + " ADD COLUMN " + COLUMN_SERVER_URL + DATA_TYPE_TEXT;

    //upgrade from version 3 to version 4
    //ADD NEW COLUMNS TO SERVER TABLE AND USER TABLE
    private static final String ALTER_TABLE_SERVERS_FROM_VERSION_4_ADD_COLUMN_QR_CODE = "ALTER TABLE " + TABLE_NAME_SERVERS + " ADD COLUMN " + COLUMN_QR_CODE + DATA_TYPE_TEXT;
    private static final String ALTER_TABLE_SERVERS_FROM_VERSION_4_ADD_COLUMN_CLIENT_NAME = "ALTER TABLE " + TABLE_NAME_SERVERS + " ADD COLUMN " + COLUMN_CLIENT_NAME + DATA_TYPE_TEXT;
    /**
     * Alters Users, not Servers. upgradeTables runs it with no guard for every starting version
     * from 1 to 4.
     */
    private static final String ALTER_TABLE_USERS_FROM_VERSION_4_ADD_COLUMN_COMPANY_DESC = "ALTER TABLE " + TABLE_NAME_USERS + " ADD COLUMN " + COLUMN_USER_COMPANY_DESC + DATA_TYPE_TEXT;

    //upgrade from version 5 to version 6
    private static final String ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_WAREHOUSE_INSPECTION =
            "ALTER TABLE " + TABLE_NAME_INSPECTION_ORDERS + " ADD COLUMN " + COLUMN_WAREHOUSE_INSPECTION + DATA_TYPE_TEXT;

    private static final String ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_REINSPECTION_ORDER =
            "ALTER TABLE " + TABLE_NAME_INSPECTION_ORDERS + " ADD COLUMN " + COLUMN_REINSPECTION_ORDER + DATA_TYPE_TEXT;

    private static final String ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_WAREHOUSE_INSPECTION_LINE =
            "ALTER TABLE " + TABLE_NAME_INSPECTION_ORDERS + " ADD COLUMN " + COLUMN_WAREHOUSE_INSPECTION_LINE + DATA_TYPE_TEXT;

    /**
     * INTEGER with no default here, whereas CREATE_TABLE_INSPECTION_ORDERS declares DEFAULT 0.
     * After this ALTER, rows that do not set the column hold NULL instead of 0.
     */
    private static final String ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_IS_CONFORMANCE_REPORTING_CHECKED =
            "ALTER TABLE " + TABLE_NAME_INSPECTION_ORDERS + " ADD COLUMN " + COLUMN_IS_CONFORMANCE_REPORTING_CHECKED + DATA_TYPE_NORMAL_INTEGER;

    /**
     * Adds documentNumber to InspectionOrderTestData; the other version 5 strings all alter
     * InspectionOrders.
     */
    private static final String ALTER_TABLE_INSPECTION_ORDER_TEST_DATA_FROM_VERSION_5_ADD_COLUMN_DOCUMENT_NUMBER =
            "ALTER TABLE " + TABLE_NAME_INSPECTION_ORDER_TEST_DATA + " ADD COLUMN " + COLUMN_DOCUMENT_NUMBER + DATA_TYPE_TEXT;

    /************************* DATABASE TABLE INFORMATION ************************/

    //USERS TABLE
    private static final String CREATE_TABLE_USERS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_USERS + "(" + COLUMN_ID  + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT  + "PRIMARY KEY,"
            + COLUMN_USER_GUID + DATA_TYPE_TEXT + "," + COLUMN_USER_COMPANY_ID + DATA_TYPE_TEXT+ "," + COLUMN_USER_COMPANY_DESC + DATA_TYPE_TEXT + "," + COLUMN_USER_IS_SITE_IMPL + DATA_TYPE_BOOLEAN_INTEGER + "," + COLUMN_USER_IS_ONLY_ASSI_TO_ME + DATA_TYPE_BOOLEAN_INTEGER +"DEFAULT 1" +

            "," + COLUMN_USER_IS_TAP_NEXT_ENABLED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 1" + "," + COLUMN_USER_CAMERA_QUALITY_CHOICE + DATA_TYPE_TEXT +"," + COLUMN_USER_DISPLAY_PERIOD_CHOICE + DATA_TYPE_TEXT + "," + COLUMN_USER_PERIOD_NUMBER + DATA_TYPE_TEXT + "," + COLUMN_USER_PERIOD_YEAR + DATA_TYPE_TEXT


            + "," + COLUMN_USER_EDIT_MEAS_NEXT + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 1" + "," + COLUMN_USER_IS_DEBUG_LOG_ENABLED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0" + "," + COLUMN_USER_IS_INSERT_DEFAULT + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 1" + "," + COLUMN_USER_SITE_ID + DATA_TYPE_TEXT + "," + COLUMN_USER_PIN + DATA_TYPE_TEXT + "," + COLUMN_USER_NAME + DATA_TYPE_TEXT

            + "," + COLUMN_USER_LAST_NAME + DATA_TYPE_TEXT + "," + COLUMN_USER_FIRST_NAME + DATA_TYPE_TEXT + "," + COLUMN_USER_TITLE + DATA_TYPE_TEXT + "," + COLUMN_USER_PERSON_ID + DATA_TYPE_TEXT + "," + COLUMN_USER_EMAIL + DATA_TYPE_TEXT + "," + COLUMN_USER_IS_ERASE_DATA_ENABLED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0" + "," + COLUMN_USER_IS_FINGER_PRINT_ENABLED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0" + "," + COLUMN_USER_PASSCODE_FAILED_ATTEMPT_COUNT + DATA_TYPE_TEXT
            + "," + COLUMN_USER_IS_OFFLINE_ENABLED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0" + "," + COLUMN_USER_PASSCODE_LOCK_TIME + DATA_TYPE_TEXT + "DEFAULT 0"
            + "," + COLUMN_USER_PERIOD_START_DATE + DATA_TYPE_TEXT + "," + COLUMN_USER_PERIOD_END_DATE + DATA_TYPE_TEXT + ")";
    //ORDER INSPECTIONS TABLE
    private static final String CREATE_TABLE_ORDER_INSPECTIONS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_ORDER_INSPECTIONS + "(" + COLUMN_ID + DATA_TYPE_INTEGER_PRIMARY +  "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + "," + COLUMN_ORDER_ORIGIN + DATA_TYPE_TEXT + "," +
            COLUMN_ORDER_NUMBER + DATA_TYPE_TEXT + "," + COLUMN_INSPECTION_STATUS + DATA_TYPE_TEXT + "," + COLUMN_INSPECTION_STATUS_DESCRIPTION + DATA_TYPE_TEXT + ","
            + COLUMN_ORDER_QUANTITY_VALUE + DATA_TYPE_TEXT + ","+ COLUMN_ORDER_QUANTITY_UOM + DATA_TYPE_TEXT + "," + COLUMN_ACCEPTED_RECOMMENDED_VALUE + DATA_TYPE_TEXT + ","
            + COLUMN_ACCEPTED_UOM + DATA_TYPE_TEXT + "," + COLUMN_ACCEPTED_ACTUAL_VALUE + DATA_TYPE_TEXT + "," + COLUMN_REJECTED_RECOMMENDED_VALUE + DATA_TYPE_TEXT + ","
            + COLUMN_REJECTED_UOM + DATA_TYPE_TEXT + "," + COLUMN_REJECTED_ACTUAL_VALUE + DATA_TYPE_TEXT + "," + COLUMN_DESTROYED_RECOMMENDED_VALUE + DATA_TYPE_TEXT + ","
            + COLUMN_DESTROYED_UOM + DATA_TYPE_TEXT + "," + COLUMN_REJECT_REASON + DATA_TYPE_TEXT + "," + COLUMN_REJECT_REASON_DESCRIPTION + DATA_TYPE_TEXT + ","
            + COLUMN_OPERATION + DATA_TYPE_TEXT + "," + COLUMN_WAREHOUSE_INSPECTION + DATA_TYPE_TEXT + "," + COLUMN_WAREHOUSE_INSPECTION_LINE + DATA_TYPE_TEXT + ","
            + COLUMN_WAREHOUSE + DATA_TYPE_TEXT + "," + COLUMN_WORK_CENTER + DATA_TYPE_TEXT + "," +
            COLUMN_ITEM + DATA_TYPE_TEXT + "," + COLUMN_ITEM_DESC + DATA_TYPE_TEXT + "," + COLUMN_BUSINESS_PARTNER + DATA_TYPE_TEXT + "," + COLUMN_IS_COMPLETE_ENABLED + DATA_TYPE_TEXT + ","
            + COLUMN_IS_PROCESS_ENABLED +  DATA_TYPE_TEXT + ","  + COLUMN_IS_REINSPECT_ENABLED +  DATA_TYPE_TEXT +  ","
            + COLUMN_ORIGIN_ORDER_LINE + DATA_TYPE_TEXT +  "," + COLUMN_ORDER_INSPECTIONS_ERROR_MESSAGE + DATA_TYPE_TEXT + ","
            + COLUMN_ORDER_INSPECTIONS_IS_SYNCED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 1 ," + COLUMN_ORDER_INSPECTIONS_IS_COMPLETE + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0 ,"
            + COLUMN_ORDER_INSPECTIONS_IS_PROCESS + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0 ," + COLUMN_ORDER_INSPECTIONS_IS_REINSPECT + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0 ,"
            + COLUMN_ORIGIN_ORDER_SEQUENCE + DATA_TYPE_TEXT +  ")";
    // INSPECTION ORDERS TABLE
    private static final String CREATE_TABLE_INSPECTION_ORDERS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_INSPECTION_ORDERS + "(" + COLUMN_ID + DATA_TYPE_INTEGER_PRIMARY +  "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + "," + COLUMN_INSPECTION_ORDER_ID
            + DATA_TYPE_TEXT + ","  + COLUMN_ORDER_ORIGIN + DATA_TYPE_TEXT + "," + COLUMN_ORDER_NUMBER + DATA_TYPE_TEXT + ","
            + COLUMN_LINE_NUMBER + DATA_TYPE_TEXT + "," + COLUMN_SEQUENCE_NUMBER + DATA_TYPE_TEXT + "," + COLUMN_OPERATION + DATA_TYPE_TEXT
            + "," + COLUMN_INSPECTION_ID + DATA_TYPE_TEXT + "," + COLUMN_INSPECTION_LINE + DATA_TYPE_TEXT + ","
            + COLUMN_WAREHOUSE + DATA_TYPE_TEXT + "," + COLUMN_WORK_CENTER + DATA_TYPE_TEXT
            + "," + COLUMN_ITEM + DATA_TYPE_TEXT + "," + COLUMN_ITEM_DESC + DATA_TYPE_TEXT + "," + COLUMN_RESULT + DATA_TYPE_TEXT
            + "," + COLUMN_WAREHOUSE_INSPECTION + DATA_TYPE_TEXT + "," + COLUMN_REINSPECTION_ORDER + DATA_TYPE_TEXT
            + "," + COLUMN_WAREHOUSE_INSPECTION_LINE + DATA_TYPE_TEXT + "," + COLUMN_IS_CONFORMANCE_REPORTING_CHECKED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0 "
            + "," + COLUMN_ENTER_TEST_DATA_BY + DATA_TYPE_TEXT  + ")";
    //INSPECTION ORDER LINES TABLE
    private static final String CREATE_TABLE_INSPECTION_ORDER_LINES = CREATE_TABLE_COMMAND + " " + TABLE_NAME_INSPECTION_ORDER_LINES + "(" + COLUMN_ID + DATA_TYPE_INTEGER_PRIMARY + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + "," +
            COLUMN_INSPECTION_ORDER_ID + DATA_TYPE_TEXT + "," + COLUMN_LINE_NUMBER + DATA_TYPE_TEXT + "," + COLUMN_ASPECT_ID + DATA_TYPE_TEXT + ","
            + COLUMN_ASPECT_DESC + DATA_TYPE_TEXT + "," + COLUMN_CHARAC_ID + DATA_TYPE_TEXT + "," +  COLUMN_CHARAC_DESC + DATA_TYPE_TEXT +
            "," + COLUMN_CHARAC_TYPE + DATA_TYPE_TEXT + "," + COLUMN_CHARAC_UNIT + DATA_TYPE_TEXT + "," + COLUMN_STATUS + DATA_TYPE_TEXT + ","
            + COLUMN_VALUE_TYPE + DATA_TYPE_TEXT + "," + COLUMN_NOMINAL_VALUE + DATA_TYPE_TEXT + "," + COLUMN_NORM + DATA_TYPE_TEXT + "," + COLUMN_RESULT_TYPE + DATA_TYPE_TEXT +  ")";
    //INSPECTION ORDER TEST DATA TABLE
    private static final String CREATE_TABLE_INSPECTION_ORDER_TEST_DATA = CREATE_TABLE_COMMAND + " " + TABLE_NAME_INSPECTION_ORDER_TEST_DATA + "(" + COLUMN_ID + DATA_TYPE_INTEGER_PRIMARY + "," + COLUMN_LOGGED_IN_USER_ID
            + DATA_TYPE_TEXT + "," + COLUMN_INSPECTION_ORDER_ID + DATA_TYPE_TEXT + "," + COLUMN_LINE_NUMBER + DATA_TYPE_TEXT + ","
            + COLUMN_SAMPLE + DATA_TYPE_TEXT + "," + COLUMN_SAMPLE_PART + DATA_TYPE_TEXT + "," + COLUMN_TEST_SEQUENCE + DATA_TYPE_TEXT + ","
            + COLUMN_TEST_DATA_RESULT + DATA_TYPE_TEXT + "," + COLUMN_VALUE + DATA_TYPE_TEXT +  "," + COLUMN_UOM + DATA_TYPE_TEXT
            + "," + COLUMN_VALUE_DISPLAY_FORMAT + DATA_TYPE_TEXT + "," + COLUMN_OPTION_SET_ID + DATA_TYPE_TEXT + "," + COLUMN_OPTION + DATA_TYPE_TEXT +
            "," + COLUMN_TEST_DATA_IS_RESET + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0 ," + COLUMN_TEST_DATA_IS_SYNCED + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 1 "
            + "," + COLUMN_DOCUMENT_NUMBER + DATA_TYPE_TEXT + "," +  COLUMN_ERROR_MESSAGE + DATA_TYPE_TEXT +")";
    //OPTIONS SET TABLE
    private static final String CREATE_TABLE_OPTIONS_SET = CREATE_TABLE_COMMAND + " " + TABLE_NAME_OPTIONS_SET + "(" + COLUMN_ID + DATA_TYPE_INTEGER_PRIMARY + "," +  COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + ","
            + COLUMN_OPTIONS_SET_OPTION_SET_ID + DATA_TYPE_TEXT  + "," + COLUMN_OPTIONS_SET_OPTION_ID + DATA_TYPE_TEXT + "," + COLUMN_OPTIONS_SET_OPTION_DESC + DATA_TYPE_TEXT + ")";
    //SELECTED ORIGINS TABLE
    private static final String CREATE_TABLE_SELECTED_ORIGINS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_SELECTED_ORIGINS + "(" + COLUMN_ID + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT
            + ","+ COLUMN_ORIGIN_DESC + DATA_TYPE_TEXT + "," + COLUMN_ORIGIN_ID + DATA_TYPE_TEXT + "PRIMARY KEY" + ")";
    //SELECTED WAREHOUSES TABLE
    private static final String CREATE_TABLE_SELECTED_WAREHOUSES = CREATE_TABLE_COMMAND + " " + TABLE_NAME_SELECTED_WAREHOUSES + "(" + COLUMN_ID + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT
            + ","+ COLUMN_WAREHOUSE_DESC + DATA_TYPE_TEXT + "," + COLUMN_WAREHOUSE_ID + DATA_TYPE_TEXT + "PRIMARY KEY" + ")";
    //SELECTED WORK CENTERS TABLE
    private static final String CREATE_TABLE_SELECTED_WORK_CENTERS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_SELECTED_WORK_CENTERS + "(" + COLUMN_ID + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT
            + ","+ COLUMN_WORK_CENTER_DESC + DATA_TYPE_TEXT + "," + COLUMN_WORK_CENTER_ID + DATA_TYPE_TEXT + "PRIMARY KEY" + ")";
    //ORDER ORIGINS TABLE
    private static final String CREATE_TABLE_ORIGINS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_ORIGINS + "(" + COLUMN_ID + DATA_TYPE_NORMAL_INTEGER
            + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + "," + COLUMN_ORIGIN_ID + DATA_TYPE_TEXT + "PRIMARY KEY," + COLUMN_ORIGIN_DESC +
            DATA_TYPE_TEXT  + "," + COLUMN_IS_ORIGIN_SELECTED + DATA_TYPE_NORMAL_INTEGER  + ")";
    //LOT SERIAL TABLE
    private static final String CREATE_TABLE_LOT_SERIALS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_LOT_SERIALS + "(" + COLUMN_ID  + DATA_TYPE_INTEGER_PRIMARY + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + "," +  COLUMN_INSPECTION_ORDER_ID + DATA_TYPE_TEXT +
            "," + COLUMN_LS_IS_SELECTED + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_LS_IS_SYNCED + DATA_TYPE_NORMAL_INTEGER + " DEFAULT 1" + "," + COLUMN_LOT_NUMBER + DATA_TYPE_TEXT  + ","
            + COLUMN_SERIAL_NUMBER + DATA_TYPE_TEXT + "," + COLUMN_LS_SAMPLE +  DATA_TYPE_TEXT + "," + COLUMN_LS_SAMPLE_PART +
            DATA_TYPE_TEXT + "," + COLUMN_ERROR_MESSAGE + DATA_TYPE_TEXT + ")";
    //ATTACHMENT TABLE
    private static final String CREATE_TABLE_ATTACHMENTS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_ATTACHMENTS + "(" + COLUMN_ID + DATA_TYPE_INTEGER_PRIMARY + "," + COLUMN_LOGGED_IN_USER_ID + DATA_TYPE_TEXT + ","
            + COLUMN_INSPECTION_ORDER_ID + DATA_TYPE_TEXT + "," + COLUMN_ATTACHMENTS_IS_SYNCED + DATA_TYPE_NORMAL_INTEGER + " DEFAULT 1" + "," + COLUMN_ISLOCAL +
            DATA_TYPE_NORMAL_INTEGER +  "DEFAULT 1"  + "," +  COLUMN_FILE_NAME + DATA_TYPE_TEXT + "," + COLUMN_IMAGE_URL + DATA_TYPE_TEXT
            + "," + COLUMN_IMAGE_PREVIEW + DATA_TYPE_TEXT + "," +  COLUMN_FILE_TYPE + DATA_TYPE_TEXT + "," + COLUMN_URI + DATA_TYPE_TEXT
            + "," + COLUMN_ATTACHMENT_TYPE + DATA_TYPE_TEXT + "," + COLUMN_VIDEO_THUMBNAIL + DATA_TYPE_TEXT + "," +
            COLUMN_URL + DATA_TYPE_TEXT + "," + COLUMN_FILE_SIZE + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_IMAGE_PATH + DATA_TYPE_TEXT+ ")";
    //SERVERS TABLE
    private static final String CREATE_TABLE_SERVERS = CREATE_TABLE_COMMAND + " " + TABLE_NAME_SERVERS + "(" + COLUMN_ID + DATA_TYPE_NORMAL_INTEGER + "," + COLUMN_ENV_VAR + DATA_TYPE_TEXT +
            "," + COLUMN_SCOPES + DATA_TYPE_TEXT + "," + COLUMN_CLIENT_ID + DATA_TYPE_TEXT + ","
            + COLUMN_SERVER_ID + DATA_TYPE_TEXT + "," + COLUMN_SERVER_NAME + DATA_TYPE_TEXT + "," + COLUMN_CLIENT_SECRET + DATA_TYPE_TEXT + "," + COLUMN_BASE_URL_ION_GATEWAY + DATA_TYPE_TEXT + ","
            + COLUMN_BASE_URL_AUTHORIZATION + DATA_TYPE_TEXT + "," + COLUMN_AUTHORIZATION_PATH + DATA_TYPE_TEXT + "," + COLUMN_TOKEN_PATH + DATA_TYPE_TEXT + ","
            +  COLUMN_REVOKE_PATH + DATA_TYPE_TEXT + "," + COLUMN_CALLBACK_URL + DATA_TYPE_TEXT + "," + COLUMN_TENANT_ID + DATA_TYPE_TEXT + "," +
            COLUMN_SERVER_URL + DATA_TYPE_TEXT + "," + COLUMN_MDM_SERVER + DATA_TYPE_NORMAL_INTEGER + "DEFAULT 0 " + "," + COLUMN_SELECTED_SERVER + DATA_TYPE_BOOLEAN_INTEGER + "DEFAULT 0 "
            + "," + COLUMN_QR_CODE + DATA_TYPE_TEXT + "," +
            COLUMN_CLIENT_NAME + DATA_TYPE_TEXT + "," + COLUMN_QR_APP_AUTH_VERSION + DATA_TYPE_TEXT + ")";

    /************************* END DATABASE TABLE INFORMATION *************************/

    private QISqliteDatabase(Context mContext) {

        // Passes a null cursor factory, so queries use the default cursor. Nothing is opened yet;
        // open() does that.
        super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        context = mContext;
    }

    /**
     * Synchronized so two threads asking for the first instance get the same one. After creation
     * the argument is ignored, and the helper keeps the Context it was first built with until
     * closeDatabase clears the instance.
     */
    static synchronized QISqliteDatabase getInstance(Context mContext) {
        if (qiSqliteDatabase == null) {
            qiSqliteDatabase = new QISqliteDatabase(mContext);
        }
        return qiSqliteDatabase;
    }

    // Open database for reading and writing
    public void open() {

        // The first of these calls opens the file and runs onCreate or onUpgrade as needed, so
        // schema work happens here, on the caller's thread. Both handles are cached because the
        // methods below read the fields rather than calling the getters.
        readableDatabase = getReadableDatabase();
        writableDatabase = getWritableDatabase();
    }

    // Close database
    public void closeDatabase() {

        // The null checks let closeDatabase run before open() without error.
        if(readableDatabase != null) {

            readableDatabase.close();
        }

        if (writableDatabase != null) {

            writableDatabase.close();
        }

        // Dropping the instance makes the next getInstance build a new helper, which needs open()
        // before use.
        qiSqliteDatabase = null;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this inside its own transaction, and only when the file has no
        // schema version yet. A new install therefore gets the version 6 layout directly, and
        // upgradeTables does not run.
        Utils.trackLogThread("On Create Called");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Utils.trackLogThread("On Upgrade Called");
        // Called when the stored version is below DATABASE_VERSION. For example, a version 4 file
        // passes oldVersion 4 and newVersion 6, and upgradeTables enters its switch at case 4.
        upgradeTables(db,oldVersion,newVersion);
    }

    //deletes row based on query
    void deleteFromTable(TableQuery tableQuery) {
        // The where string and selectionArgs go straight to SQLiteDatabase.delete, and a null
        // where removes every row of the table. The row count is only logged. A failure is printed
        // and not passed on, so callers get no result back.
        try {
            Utils.trackLogThread("Delete Check " + writableDatabase.delete(tableQuery.tableName, tableQuery.where, tableQuery.selectionArgs) + " " + tableQuery.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //deletes all data from tables without deleting tables
    void deleteAllTablesData(String userId) {

        // userId is bound through each ? placeholder. A null userId makes the first bind throw,
        // the catch prints it, and nothing is deleted.
        try {
            // Clears the inspection work tables for one user: inspection orders, lines, test data,
            // option sets, lot serials, attachments, order inspections and order origins. Users,
            // Servers and the selected filter tables keep their rows. The deletes run left to
            // right with no transaction, so if one throws, the earlier ones stay done and the
            // later ones are skipped.
            Utils.trackLogThread("Delete Check " + writableDatabase.delete(TABLE_NAME_INSPECTION_ORDERS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + " " + writableDatabase.delete(TABLE_NAME_INSPECTION_ORDER_LINES, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId})
            + " " + writableDatabase.delete(TABLE_NAME_INSPECTION_ORDER_TEST_DATA, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) +
                    " " + writableDatabase.delete(TABLE_NAME_OPTIONS_SET, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + " " + writableDatabase.delete(TABLE_NAME_LOT_SERIALS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + " " + writableDatabase.delete(TABLE_NAME_ATTACHMENTS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId})
                    +  " " + writableDatabase.delete(TABLE_NAME_ORDER_INSPECTIONS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId})
                    + " " + writableDatabase.delete(TABLE_NAME_ORIGINS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}));
        }
        catch (Exception e) {
            // A failure is printed and the method returns normally, so the caller cannot tell a
            // full clear from a partial one.
            e.printStackTrace();
        }
    }


    //delete all the data stored in db of QI
    void eraseAllData(String userId) {
        // Wider than deleteAllTablesData: for the given userId it also clears SelectedWorkCenters,
        // SelectedWareHouses, SelectedOrigins and the user's own Users row. Servers is left alone
        // because it has no userId column. As in deleteAllTablesData, the deletes run in sequence
        // with no transaction around them.
        try {
            // Each delete returns an int, and after the leading string every + is string
            // concatenation, so the counts run together with no separator. For example, 3, 12 and
            // 0 deleted rows log as "3120".
            Utils.trackLogThread("Erase all data " + writableDatabase.delete(TABLE_NAME_INSPECTION_ORDERS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId})

            + writableDatabase.delete(TABLE_NAME_INSPECTION_ORDER_LINES, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) +
                    writableDatabase.delete(TABLE_NAME_INSPECTION_ORDER_TEST_DATA, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) +
                    writableDatabase.delete(TABLE_NAME_OPTIONS_SET, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + writableDatabase.delete(TABLE_NAME_LOT_SERIALS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) +
                    writableDatabase.delete(TABLE_NAME_SELECTED_WORK_CENTERS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + writableDatabase.delete(TABLE_NAME_SELECTED_WAREHOUSES, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + writableDatabase.delete(TABLE_NAME_SELECTED_ORIGINS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId})
                    + writableDatabase.delete(TABLE_NAME_ORIGINS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + writableDatabase.delete(TABLE_NAME_ATTACHMENTS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}) + writableDatabase.delete(TABLE_NAME_USERS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId})
                    + writableDatabase.delete(TABLE_NAME_ORDER_INSPECTIONS, COLUMN_LOGGED_IN_USER_ID + "=?", new String[]{userId}));
        }
        catch (Exception e) {
            // Errors are printed and not passed on, and deletes before the failing one stay
            // applied.
            e.printStackTrace();
        }
    }

    //each step falls through to the next; a failing step ends the upgrade with its error
    private void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The stored version picks the entry case, and every later case runs after it. A version 4
        // file runs cases 4 and 5, and a version 1 file runs all five. A stored value outside 1 to
        // 5 matches no case, so nothing changes.
        switch (oldVersion) {
            //for upgrade from version 1 to version 2
            case 1:
                try {
                    // ADD COLUMN gives existing Users rows NULL for both period dates.
                    db.execSQL(ALTER_TABLE_USERS_FROM_VERSION_2_ADD_COLUMN_START_DATE);
                    db.execSQL(ALTER_TABLE_USERS_FROM_VERSION_2_ADD_COLUMN_END_DATE);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error leaves onUpgrade, so SQLiteOpenHelper rolls the upgrade back and
                    // records no new version; the steps run again on the next open.
                    throw e;
                }
            //for upgrade from version 2 to version 3
            case 2:
                // Reached for a stored version of 1 or 2.
                try {
                    //create servers table, with every column the steps below add to an older one
                    db.execSQL(CREATE_TABLE_SERVERS);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            case 3:
                // The oldVersion > 2 guards skip these three ALTERs for stored versions 1 and 2,
                // because case 2 has just built Servers with these columns. SQLite refuses ADD
                // COLUMN for an existing name, and that error would be rethrown and abort the
                // whole upgrade.
                try {
                    //MDM server related columns
                    if (oldVersion > 2) db.execSQL(ALTER_TABLE_SERVERS_FROM_VERSION_3_ADD_COLUMN_MDM_SERVER);
                    if (oldVersion > 2) db.execSQL(ALTER_TABLE_SERVERS_FROM_VERSION_3_ADD_COLUMN_SELECTED_SERVER);
                    if (oldVersion > 2) db.execSQL(ALTER_TABLE_SERVERS_FROM_VERSION_3_ADD_COLUMN_SERVER_URL);

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            case 4:
                // The two Servers ALTERs use the same guard as case 3, but the Users ALTER has
                // none and runs for stored versions 1 to 4. For example, a version 2 file creates
                // Servers in case 2, skips all five guarded Servers ALTERs, adds companyDesc here
                // and goes on to case 5.
                try {
                    //new columns to server table
                    if (oldVersion > 2) db.execSQL(ALTER_TABLE_SERVERS_FROM_VERSION_4_ADD_COLUMN_QR_CODE);
                    if (oldVersion > 2) db.execSQL(ALTER_TABLE_SERVERS_FROM_VERSION_4_ADD_COLUMN_CLIENT_NAME);
                    //new column for client company description
                    db.execSQL(ALTER_TABLE_USERS_FROM_VERSION_4_ADD_COLUMN_COMPANY_DESC);

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

            case 5:
                // Runs for every stored version from 1 to 5. The CREATE is a no-op if
                // OrderInspections already exists, but each ALTER fails if its column is already
                // present, and the rethrow then leaves the file at its old version.
                try {
                    //order inspections table and new inspection columns
                    db.execSQL(CREATE_TABLE_ORDER_INSPECTIONS);
                    db.execSQL(ALTER_TABLE_INSPECTION_ORDER_TEST_DATA_FROM_VERSION_5_ADD_COLUMN_DOCUMENT_NUMBER);
                    db.execSQL(ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_WAREHOUSE_INSPECTION);
                    db.execSQL(ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_REINSPECTION_ORDER);
                    db.execSQL(ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_WAREHOUSE_INSPECTION_LINE);
                    db.execSQL(ALTER_TABLE_INSPECTION_ORDERS_FROM_VERSION_5_ADD_COLUMN_IS_CONFORMANCE_REPORTING_CHECKED);

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
        }
    }


    //CREATES ALL THE REQUIRED TABLES FOR THE APPLICATION
    private void createTables(SQLiteDatabase db) {

        // Called only from onCreate. The order of the CREATEs does not matter to SQLite, because
        // none of them declares a foreign key.
        try {
            // InspectionOrders has an autoincrement id and text columns;
            // isConformanceReportingChecked is its only flag, defaulting to 0.
            db.execSQL(CREATE_TABLE_INSPECTION_ORDERS);
            db.execSQL(CREATE_TABLE_INSPECTION_ORDER_LINES);
            // When an insert leaves out isReset and isSynced, new InspectionOrderTestData rows get
            // 0 and 1 for them.
            db.execSQL(CREATE_TABLE_INSPECTION_ORDER_TEST_DATA);
            db.execSQL(CREATE_TABLE_OPTIONS_SET);
            // SelectedOrigins, SelectedWareHouses and SelectedWorkCenters each key on their text
            // id alone, not on userId, so a given id appears once per table across all users. A
            // second insert of the same id through BulkInsertTask throws and rolls back that
            // batch.
            db.execSQL(CREATE_TABLE_SELECTED_ORIGINS);
            db.execSQL(CREATE_TABLE_SELECTED_WAREHOUSES);
            db.execSQL(CREATE_TABLE_SELECTED_WORK_CENTERS);
            // Users is keyed on userId. Its id is a plain INTEGER that SQLite leaves NULL unless
            // the insert supplies it.
            db.execSQL(CREATE_TABLE_USERS);
            // OrderOrigins is keyed on originID, the same way as the selected tables.
            db.execSQL(CREATE_TABLE_ORIGINS);
            // LotSerials and Attachments both default their sync flags to 1, and Attachments also
            // defaults isLocal to 1.
            db.execSQL(CREATE_TABLE_LOT_SERIALS);
            db.execSQL(CREATE_TABLE_ATTACHMENTS);
            // Servers is created with every column that the version 3 and 4 ALTERs add.
            db.execSQL(CREATE_TABLE_SERVERS);
            // OrderInspections defaults isSynced to 1 and isComplete, isProcess and isReinspect to
            // 0.
            db.execSQL(CREATE_TABLE_ORDER_INSPECTIONS);
        } catch (Exception e) {
            // Errors are printed and not rethrown, so the CREATEs after a failing one are skipped
            // and onCreate still returns normally.
            e.printStackTrace();
        }
    }
    //bulk insertion of rows into a table
    void saveBulkInsertion(TableQuery tableQuery,QIDatabaseCallbacks qiDatabaseCallbacks) {
        // Returns at once, and the task runs later on AsyncTask's serial executor. That executor
        // runs queued tasks one at a time in the order submitted, so an insert queued before a
        // getResults call finishes before that select starts. The outcome reaches
        // qiDatabaseCallbacks on the main thread.
        BulkInsertTask bulkInsertTask = new BulkInsertTask(tableQuery, qiDatabaseCallbacks);
        bulkInsertTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    //bulk update of rows from the database
    void updateRows(TableQuery tableQuery,QIDatabaseCallbacks qiDatabaseCallbacks) {


        // Queued on the same serial executor as inserts and selects, so it runs after any task
        // submitted before it.
        UpdateTask updateTask = new UpdateTask(tableQuery, qiDatabaseCallbacks);
        updateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    //get a count of records for a particular table and based on query
    long getDataCount(TableQuery tableQuery) {

        // Counts rows with DatabaseUtils.queryNumEntries, a SELECT COUNT(*) over tableName using
        // the where and args; a null where counts the whole table.
        long count = 0;
        try {
            count = DatabaseUtils.queryNumEntries(readableDatabase,tableQuery.tableName,tableQuery.where,tableQuery.selectionArgs);
            // A failure and an empty result both give 0, so a 0 does not tell the caller whether
            // the count ran.
            if(count > 0)
                return count;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //return true or false if count is more than 0 in the above method
    boolean unSyncDataExistsForUser(TableQuery tableQuery) {

        try {

            // True only when getDataCount sees at least one matching row. getDataCount already
            // catches its own errors, so a failure reads as false.
            if(getDataCount(tableQuery) > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //synchronous update at once
    void updateSingleRecordAfterSyncing(TableQuery tableQuery,QIDBOperations qidbOperations) {
        try {
            // Runs at once on the caller's thread, not on the serial executor, so it does not wait
            // for queued tasks. Only the first entry of bulkList is applied, and an empty list
            // throws IndexOutOfBoundsException, which is printed. The logged number is the count
            // of rows changed.
            Utils.trackLogThread("updateSingleRecordAfterSyncing: " + writableDatabase.update(tableQuery.tableName, tableQuery.bulkList.get(0), tableQuery.where, tableQuery.selectionArgs));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateUserPeriodValues(TableQuery tableQuery) {

        try {
            // Works like updateSingleRecordAfterSyncing. It applies the first ContentValues of
            // bulkList to the rows matching where, prints any failure and returns no result.
            Utils.trackLogThread("updateUserPeriodValues: " + writableDatabase.update(tableQuery.tableName, tableQuery.bulkList.get(0), tableQuery.where, tableQuery.selectionArgs));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateRow(TableQuery tableQuery) {
        try {
            // Same single-entry update with a different log prefix.
            Utils.trackLogThread("updateRow: " + writableDatabase.update(tableQuery.tableName, tableQuery.bulkList.get(0), tableQuery.where, tableQuery.selectionArgs));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Is Server present with identifier
    public boolean isServerPresent(TableQuery tableQuery) {


        // Only the ? placeholders in where are bound from selectionArgs; the rest of where and the
        // table name are pasted into the SQL. For example, where "serverId=?" with args {"A"} runs
        // "Select * from Servers where serverId=?" with A bound. Nothing is caught, so a SQL or
        // null-handle error reaches the caller.
        String query= "Select * from " + tableQuery.tableName +" where "+ tableQuery.where;
        Cursor cursor= readableDatabase.rawQuery(query, tableQuery.selectionArgs);
        // Any matching row makes the result true, and the cursor is closed on both paths.
        if(cursor.getCount() <= 0){
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }

    //get the results of a query
    void getResults(TableQuery tableQuery,QIDatabaseCallbacks qiDatabaseCallbacks) {

        // Queued on the serial executor. The rows come back as idbResult.list in onSelectSuccess,
        // built by the QIDataHelper method chosen by table name.
        GetResultsTask getResultsTask = new GetResultsTask(tableQuery,qiDatabaseCallbacks);
        getResultsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    //Async task for update task
    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Void,Void,Void> {

        private TableQuery tableQuery;
        private QIDatabaseCallbacks qiDatabaseCallbacks;
        /**
         * Carries the outcome from doInBackground, which runs off the main thread, to
         * onPostExecute. isSuccess is set only after the transaction is marked successful.
         */
        private QIDBResult idbResult;

        private UpdateTask(TableQuery tableQuery,QIDatabaseCallbacks qiDatabaseCallbacks) {

            this.tableQuery = tableQuery;
            this.qiDatabaseCallbacks = qiDatabaseCallbacks;
            this.idbResult = new QIDBResult();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            try {
                // All updates in bulkList share one transaction, so either all of them commit or,
                // on any exception, none do.
                writableDatabase.beginTransaction();

                for(ContentValues value: tableQuery.bulkList) {
                    // Every entry uses the same where and selectionArgs, so later entries
                    // overwrite earlier ones on the same rows. With values {status=A} then
                    // {status=B}, the matching rows end with B.
                    writableDatabase.update(tableQuery.tableName,value, tableQuery.where, tableQuery.selectionArgs);
                }
                // The logged figure comes from QIDBOperations for this same query and is requested
                // while the transaction is still open, before the commit.
                Utils.trackLogThread("Updated Rows Count: " + QIDBOperations.getInstance(context).getDataCount(tableQuery));
                // Without this mark, endTransaction in the finally block rolls everything back.
                writableDatabase.setTransactionSuccessful();
                idbResult.isSuccess = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                idbResult.errorMessage = e.getMessage();
            }
            finally {
                try {
                    // Commits if setTransactionSuccessful ran and rolls back otherwise. An error
                    // here is only printed, so the task still reaches onPostExecute.
                    writableDatabase.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {

            // Runs on the main thread. With no callbacks object the outcome is dropped. Otherwise,
            // success goes to onUpdateSuccess and anything else goes to onFailure, even when the
            // error message is null.
            if(qiDatabaseCallbacks != null) {

                if(idbResult.isSuccess) {
                    qiDatabaseCallbacks.onUpdateSuccess(tableQuery);
                }
                else {
                    qiDatabaseCallbacks.onFailure(tableQuery, idbResult.errorMessage);
                }
            }
        }
    }

    //Async task for getting results
    @SuppressLint("StaticFieldLeak")
    private class GetResultsTask extends AsyncTask<Void,Void,Void> {

        private TableQuery tableQuery;
        private QIDatabaseCallbacks qiDatabaseCallbacks;
        private QIDBResult idbResult;

        private GetResultsTask(TableQuery tableQuery,QIDatabaseCallbacks qiDatabaseCallbacks) {

            this.tableQuery = tableQuery;
            this.qiDatabaseCallbacks = qiDatabaseCallbacks;
            this.idbResult = new QIDBResult();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            try {

                // A null column array selects every column, and groupBy, having and orderBy pass
                // straight through to SQLite.
                Cursor cursor = readableDatabase.query(tableQuery.tableName,tableQuery.column,tableQuery.where,tableQuery.selectionArgs,tableQuery.groupBy,tableQuery.having,tableQuery.orderBy);
                // With zero rows, no mapper runs and this task does not assign list. isSuccess
                // still becomes true, so an empty select is reported through onSelectSuccess.
                if(cursor.getCount() > 0) {

                    // A String switch compares with equals, so tableName must match a constant
                    // exactly. Any other name also leaves list unassigned while still reporting
                    // success.
                    switch (tableQuery.tableName) {

                        case TABLE_NAME_INSPECTION_ORDERS:
                            idbResult.list = QIDataHelper.getInspOrderCursorValues(cursor);
                            break;

                        case TABLE_NAME_INSPECTION_ORDER_LINES:
                            idbResult.list = QIDataHelper.getInspOrderLinesCursorValues(cursor);
                            break;

                        case TABLE_NAME_INSPECTION_ORDER_TEST_DATA:
                            idbResult.list = QIDataHelper.getInspTestDataCursorValues(cursor);
                            break;

                        case TABLE_NAME_OPTIONS_SET:
                            idbResult.list = QIDataHelper.getOptionSetCursorValues(cursor);
                            break;

                        case TABLE_NAME_ORIGINS:
                            idbResult.list = QIDataHelper.getOrderOriginCursorValues(cursor);
                            break;

                        case TABLE_NAME_SELECTED_ORIGINS:
                            idbResult.list = QIDataHelper.getSelectedOriginsCursorValues(cursor);
                            break;

                        case TABLE_NAME_SELECTED_WAREHOUSES:
                            idbResult.list = QIDataHelper.getSelectedWarehousesCursorValues(cursor);
                            break;

                        case TABLE_NAME_SELECTED_WORK_CENTERS:
                            idbResult.list = QIDataHelper.getSelectedWorkCentersCursorValues(cursor);
                            break;

                        case TABLE_NAME_LOT_SERIALS:
                            idbResult.list = QIDataHelper.getLotSerialCursorValues(cursor);
                            break;

                        case TABLE_NAME_USERS:
                            idbResult.list = QIDataHelper.getUserCursorValues(cursor);
                            break;

                        case TABLE_NAME_ATTACHMENTS:
                            idbResult.list = QIDataHelper.getAttachmentsCursorValues(cursor);
                            break;

                        case TABLE_NAME_SERVERS:
                            idbResult.list = QIDataHelper.getServersCursorValues(cursor);
                            break;

                        case TABLE_NAME_ORDER_INSPECTIONS:
                            idbResult.list = QIDataHelper.getOrderInspCursorValues(cursor);
                            break;
                    }
                }

                idbResult.isSuccess = true;
                cursor.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                // A select opens no transaction, so there is nothing to undo; the message is
                // passed to onFailure in onPostExecute.
                idbResult.errorMessage = e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {

            if(qiDatabaseCallbacks != null) {

                if(idbResult.isSuccess) {
                    qiDatabaseCallbacks.onSelectSuccess(tableQuery,idbResult);
                }
                else {
                    qiDatabaseCallbacks.onFailure(tableQuery, idbResult.errorMessage);
                }
            }
        }
    }

    //Async task for BULK INSERT
    @SuppressLint("StaticFieldLeak")
    private class BulkInsertTask extends AsyncTask<Void,Void,Void> {

        private TableQuery tableQuery;
        private QIDatabaseCallbacks qiDatabaseCallbacks;
        private QIDBResult idbResult;

        private BulkInsertTask(TableQuery tableQuery,QIDatabaseCallbacks qiDatabaseCallbacks) {

            this.tableQuery = tableQuery;
            this.qiDatabaseCallbacks = qiDatabaseCallbacks;
            this.idbResult = new QIDBResult();
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            try {
                // All inserts share one transaction, so a batch either commits whole or not at
                // all.
                writableDatabase.beginTransaction();

                for(ContentValues value: tableQuery.bulkList) {
                    // insertOrThrow raises an exception on any failed row, such as a constraint
                    // violation. For example, a second Users row with an existing userId throws,
                    // setTransactionSuccessful is skipped, and no row of the batch is kept. An
                    // empty bulkList inserts nothing and still counts as success.
                    writableDatabase.insertOrThrow(tableQuery.tableName,null,value);
                }
                Utils.trackLogThread("Insert Rows Count: " + QIDBOperations.getInstance(context).getDataCount(tableQuery));
                writableDatabase.setTransactionSuccessful();
                idbResult.isSuccess = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                idbResult.errorMessage = e.getMessage();
            }
            finally {
                try {
                    // Commits or rolls back the same way as in UpdateTask.
                    writableDatabase.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {

            if(qiDatabaseCallbacks != null) {

                if(idbResult.isSuccess) {
                    // onInsertSuccess receives the TableQuery that was passed in, not the ids of
                    // the new rows.
                    qiDatabaseCallbacks.onInsertSuccess(tableQuery);
                }
                else {
                    qiDatabaseCallbacks.onFailure(tableQuery, idbResult.errorMessage);
                }
            }
        }
    }
}
