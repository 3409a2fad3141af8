/*
 * Describes one API call for NetworkAdapter: its URL, method, content types, body, a requestType
 * tag, and whether a failure may raise an alert.
 */
package com.branerix.ln.qualityinspections.network;

public class BDERequest {

    /**
     * Values for requestType. NetworkAdapter checks only REQUEST_ATTACHMENTS, which gives a 403
     * its own message.
     */
    public static final String REQUEST_TEST_CONNECTION = "test_connection_request";
    public static final String REQUEST_INITIAL = "initial_request";
    public static final String REQUEST_INSPECTION_ORDERS = "orders_request";
    public static final String REQUEST_PROCESS_ORDER_INSP = "process_request";
    public static final String REQUEST_COMPLETE_ORDER_INSP = "complete_request";
    public static final String REQUEST_LOT_SERIAL = "lot_serial_sync_request";
    public static final String REQUEST_GET_COMPANIES = "Company";
    public static final String REQUEST_ORIGINS = "origins_request";
    public static final String REQUEST_WORKCENTERS = "workcenter_request";
    public static final String REQUEST_RESET_REQUEST = "reset_request";
    public static final String REQUEST_ATTACHMENTS = "attachments";
    public static final String REQUEST_GET_USER_DETAILS = "get_user_details";
    public static final String REQUEST_CHANGE_REQUEST_TEST_DATA = "change_request";
    public static final String REQUEST_REINSPECT = "reinspect_request";
    public static final String REQUEST_WAREHOUSES = "warehouse_request";
    public static final String REQUEST_SITES = "sites_request";

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    public static final String TEXT_CONTENT = "text/plain";
    public static final String JSON_CONTENT = "application/json";
    public String requestURL;
    public String requestMethod;
    public String requestType;
    public String requestBody;
    public String requestContentType;
    public String acceptContentType;
    /**
     * When false, NetworkAdapter passes the error message to the callback without showing an
     * alert. The certificate alert appears either way.
     */
    public boolean showError;

    /**
     * Defaults to POST, with text/xml for both Content-Type and Accept, and alerts on. Callers
     * switch to JSON_CONTENT or TEXT_CONTENT by assigning the fields; requestURL, requestType and
     * requestBody start null.
     */
    public BDERequest() {
        this.requestMethod = METHOD_POST;
        this.requestContentType = "text/xml";
        this.acceptContentType = "text/xml";
        this.showError = true;
    }

}
