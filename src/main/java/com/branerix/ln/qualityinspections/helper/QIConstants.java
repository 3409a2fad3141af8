/*
 * Shared string keys and integer codes for the app: Intent and Bundle extra keys, settings flags,
 * broadcast actions, folder names, file extensions, result and type values, and activity or
 * permission request codes. Being an interface, every field is implicitly public static final.
 * These String and int constants are compile-time constants copied into the classes that use them,
 * so changing a value needs those classes rebuilt. VideoActivity reads IS_LOCAL and names cached
 * videos with EXTENSION_VIDEO_FILE.
 */
package com.branerix.ln.qualityinspections.helper;

/**
 * This interface is used to store relevant Constants used in the application
 */

public interface QIConstants {
    String ENTITY_TYPE = "InforERPEnterpriseQualityInspectionOrder";


    String SHOULD_DISCARD_AND_PROCEED = "discard_proceed";
    String SHOULD_SYNC_AND_PROCEED = "sync_proceed";

    String ORIGIN_ROUTING = "rou.ti";
    String KEY_EXTRA_LIB_LICENCSE_URL = "url";
    String KEY_EXTRA_IS_PRIVATE_LOGIN = "is_private";
    String KEY_EXTRA_DEFAULT_COMPANY = "default_company";
    String SETTINGS_FROM_SITE = "site";
    String SETTINGS_SITE_CHANGED = "settings_site_changed";
    String SETTINGS_COMP_CHANGED = "settings_company_changed";
    String SETTINGS_PERIOD_CHANGED = "settings_period_changed";
    String SETTINGS_WH_CHANGED = "settings_wh_changed";
    String SETTINGS_WC_CHANGED = "settings_wc_changed";
    String SETTINGS_ORIGINS_CHANGED = "settings_origins_changed";
    String SETTINGS_ASSIGN_TO_ME_CHANGED = "settings_only_me";
    String SETTINGS_OFFLINE_CHANGED = "settings_offline_changed";
    String SETTINGS_MODIFIED = "settings_action";
    String SETTINGS_FROM_WAREHOUSES = "warehouses";
    String SETTINGS_FROM_WORK_CENTERS = "workcenters";
    String SETTINGS_FROM_ORIGINS = "origins";
    String SETTINGS_COMING_FROM = "coming_from";
    String EXTRA_DOWNLOADED_ATTACHMENTS = "intent_downl_attach";
    String BUNDLE_SHOULD_ENABLE_DRILL_DOWN = "should_enable_drill_down";
    String EXTRA_SERIAL_NUMBER = "extra_serial_num";
    String EXTRA_COMPANY = "extraCompany";
    String EXTRA_COMPANY_ID = "compID";
    String SITE_ID = "site_id";
    String SITE_DESC = "site_desc";
    String WH_ID = "wh_id";
    String WH_DESC = "wh_desc";
    String WC_ID = "wc_id";
    String WC_DESC = "wc_desc";
    String SCAN_POSITION = "scan_position";
    String LIST_POSITION = "list_position";
    String BUNDLE_PARCELABLE_EXTRA_TEST_DATA = "bundle_order_test_data";
    String BUNDLE_PARCELABLE_EXTRA_TEST_DATA_LIST = "bundle_order_test_data_list";
    String BUNDLE_PARCELABLE_EXTRA_INSP_ORDER = "bundle_order_insp";
    String BUNDLE_PARCELABLE_EXTRA_INSP_LINE = "bundle_insp_line";
    String BUNDLE_PARCELABLE_EXTRA_ORDER_INSP = "bundle_insp_order";
    String BUNDLE_COMING_FROM = "coming_from_activity";
    String BUNDLE_COMING_FROM_CHAR = "characteristic_screen";
    String BUNDLE_COMING_FROM_SAMPLE = "sample_screen";
    String BUNDLE_CHANGE = "change_for";
    String BUNDLE_CHANGE_SERIAL = "serial";
    String BUNDLE_CHANGE_LOT = "lot";
    String BUNDLE_SAMPLE_NUMBER = "bundle_sample_number";
    String BUNDLE_SAMPLE_PART = "bundle_sample_part";
    String IS_UNSYNC = "isUnsync";


    /**
     * These three values differ from their constant names (SAMPLE_PART is "by.unit"), so
     * comparisons must go through the constants, not the names.
     */
    String SAMPLE_PART = "by.unit";
    String CHARACTERISTICS = "by.char";
    String TEST_SEQUENCE = "by.sequence";

    /**
     * Two separate folder names, one for images and one for videos.
     */
    String DIRECTORY_TEMP_PICS = "QualityInspections_Images";
    String DIRECTORY_TEMP_VIDEOS = "QualityInspections_Videos";

    /**
     * Includes the leading dot, so it is appended directly to a base name; EXTENSION_VIDEO_FILE
     * follows the same rule, as VideoActivity's uuid + ".mp4" shows.
     */
    String EXTENSION_IMAGE_FILE = ".jpeg";
    String INSPECTIONS_REQUEST = "INSPECTIONS_REQUEST";
    String EXTRA_INSPECTION_ORDER_ID = "intent_insp_order_id";
    String POSITION = "position";
    String IS_LONG_CLICK = "is_long_click";
    /**
     * Three result values; only "not.inspected" contains a dot.
     */
    String RESULT_NOT_INSPECTED = "not.inspected";
    String RESULT_GOOD = "good";
    String RESULT_BAD = "bad";


    String PERIOD_WEEK = "week";
    String PERIOD_MONTH = "month";

    String CHARACTERISTIC_TYPE_INTEGER = "integer";
    String CHARACTERISTIC_TYPE_FRACTION = "fraction";
    String RESULT_TYPE_QUAL = "qualitative";
    String RESULT_TYPE_QUAN = "quantitative";
    String VALUE_TYPE_NORM = "norm";

    /**
     * VideoActivity reads this with getBooleanExtra and a default of false, so an Intent without
     * it is treated as a remote video.
     */
    String IS_LOCAL = "is_local";
    /**
     * Every request code in this interface is distinct (101 to 114 and 125 to 128), so a result
     * can be matched to its request by code alone; a new code must avoid these values.
     */
    int REQUEST_CODE_ATTACHMENTS = 110;
    int REQUEST_CODE_SERIAL_SCAN = 111;
    int REQUEST_CODE_LOT_SCAN = 112;
    int REQUEST_CODE_BAR_CODE = 128;
    int REQUEST_CODE_PERMISSION_STORAGE_ON_LOAD = 113;
    String ORIGIN_ID = "key_or_id";
    String ORIGIN_DESC = "key_or_desc";
    String SETTINGS_SITE_SELECTED = "selected_site";
    String SETTINGS_OTHER_SELECTED = "other_selected";
    String SETTINGS_ROUTING_SELECTED = "routing_selected";
    String SETTINGS_INCLUDE_SITES = "include_sites";
    String SITE_IS_SELECTED = "site_is_selected";

    String EXTENSION_VIDEO_FILE = ".mp4";

    int REQUEST_CODE_SDK_CONFIGURATION = 102;
    int REQUEST_CODE_CAPTURE_IMAGE = 103;
    int REQUEST_CODE_RECORD_VIDEO = 104;
    int REQUEST_CODE_PICK_FILE = 105;
    int REQUEST_CODE_PERMISSION_CAMERA = 106;
    int REQUEST_CODE_PERMISSION_STORAGE = 107;
    int REQUEST_CODE_SETTINGS_SETUP = 108;
    int REQUEST_CODE_TEST_DATA_CHANGE = 109;
    int REQUEST_CODE_SETTINGS_SCREEN = 101;
    int REQUEST_CODE_CHANGE_COMPANY = 126;
    int REQUEST_CODE_SERVER_SETTINGS_SCREEN = 127;
    int REQUEST_CODE_STORAGE = 125;
    int REQUEST_CODE_ANALYTICS = 114;

    String IMAGE_URI = "image_uri";
    String IMAGE_URL = "image_url";

    /**
     * Broadcast action strings; receivers match on the exact text, so senders and receivers must
     * both use these constants.
     */
    String RECEIVER_ACTION_CHECK_ALL_ORIGINS = "check_all_origins";
    String RECEIVER_ACTION_CHECK_ALL_WAREHOUSES = "check_all_warehouses";
    String RECEIVER_ACTION_CHECK_ALL_WORK_CENTERS = "check_all_workcenters";
    String ENTER_TEST_DATA_BY = "test_data";
    String VALUE_TYPE_NOMINAL = "nominal";

}
