/*
 * Turns server responses into the app's inspection, company, settings, attachment and user
 * objects, and keeps several parsed collections as shared state in one process-wide instance. Each
 * XML entry point turns the raw string into a DOM Document through parseDocument and treats the
 * presence of any DataArea element as success. It then reads values either with
 * getElementsByTagName(...).item(0).getTextContent(), which throws when a tag is missing, or with
 * getValue, which yields an empty string. Every public method catches its own exceptions, so
 * callers get empty, partly filled or null results instead of exceptions. The origin, warehouse,
 * work-center, site, option-set and attachment collections are overwritten by the parse methods
 * and handed out directly by the getters, so a getter reflects the most recent parse that reached
 * its list.
 */
package com.branerix.ln.qualityinspections.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.branerix.ln.qualityinspections.attachments.Attachment;
import com.branerix.ln.qualityinspections.helper.Utils;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrderLine;
import com.branerix.ln.qualityinspections.inspectionorderslist.RequestProperties;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.settings.Company;
import com.branerix.ln.qualityinspections.settings.QOrigin;
import com.branerix.ln.qualityinspections.settings.Site;
import com.branerix.ln.qualityinspections.settings.Warehouse;
import com.branerix.ln.qualityinspections.settings.WorkCenter;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;
import com.branerix.ln.qualityinspections.testresults.Option;
import com.branerix.ln.qualityinspections.testresults.OptionSet;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Singleton reached through getInstance. Its list fields outlive any one response, so parse calls
 * made from different screens read and write the same collections.
 */
public class XMLParser {

    /**
     * Kept from the first getInstance call and used later for the RequestProperties and
     * SharedPrefs lookups; contexts passed to later getInstance calls are not stored.
     */
    private Context context;
    /**
     * Null until getUserData or updateUserData stores a value, and null again after resetUserData.
     */
    private UserData userData;
    /**
     * Assigned only inside getInspectionOrders, from RequestProperties.getInstance, just before
     * the employee values are written into it.
     */
    private RequestProperties mRequestProperties;
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static XMLParser xmlParser;

    /**
     * Returns whatever object the field holds now. getInspectionOrders swaps in a new
     * PeriodResponseValues, so a reference obtained before that call keeps the old values.
     */
    public PeriodResponseValues getPeriodResponseValues() {
        return periodResponseValues;
    }

    /**
     * Replaced wholesale in getInspectionOrders once a DataArea response reaches the period
     * section, so a failed or DataArea-less parse leaves the previous values here.
     */
    private PeriodResponseValues periodResponseValues = new PeriodResponseValues();
    /**
     * Filled by parseOrigins, and by getInspectionOrders only while this list is still empty.
     */
    private ArrayList<QOrigin> origins = new ArrayList<>();
    /**
     * Filled by parseWarehouses; entries with an empty WarehouseID are never added.
     */
    private ArrayList<Warehouse> warehouses = new ArrayList<>();
    /**
     * Filled by parseWorkcenters; entries with an empty WorkcenterID are never added.
     */
    private ArrayList<WorkCenter> workCenters = new ArrayList<>();
    /**
     * Filled by parseSites; entries with an empty SiteID are never added.
     */
    private ArrayList<Site> sites = new ArrayList<>();
    /**
     * Filled by parseOptionSets, which getInspectionOrders calls with the same response it has
     * just parsed.
     */
    private ArrayList<OptionSet> optionSets = new ArrayList<>();
    /**
     * Keyed by the string passed to parseAttachments. That method clears the map before it stores
     * anything, so the map holds at most one key after any call.
     */
    private HashMap<String, ArrayList<Attachment>> attachmentsByOrder = new HashMap<>();

    /**
     * Private so that instances come only from getInstance.
     */
    private XMLParser(Context context) {
        this.context = context;
    }

    /**
     * The synchronized check keeps two threads from each creating an instance. Example: a first
     * call with context A and a later one with context B both return the instance built with A.
     */
    public static synchronized XMLParser getInstance(Context context) {

        if (xmlParser == null) {
            xmlParser = new XMLParser(context);
        }
        return xmlParser;
    }

    /**
     * Builds a new factory and builder on every call. Any failure, including runtime exceptions,
     * is logged and turned into null, which is why every caller tests the result for null before
     * using it.
     */
    private Document parseDocument(String response) {
        DocumentBuilder db;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are not replaced by their text while parsing; reference nodes stay
            // in the tree under their parent element.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The response is already a String, so it is fed as characters through a StringReader
            // and no byte decoding happens here.
            is.setCharacterStream(new StringReader(response));
            return db.parse(is);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.e("Error:", e.getMessage());
            return null;
        } catch (SAXException e) {
            e.printStackTrace();
            Log.e("Error:", e.getMessage());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Error:", e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error:", e.getMessage());
            return null;
        }
    }

    /**
     * Looks up the first descendant named nodeName at any depth below parent, in document order,
     * and returns its first direct text child untrimmed. It never returns null: a null parent, a
     * missing tag or an element without text all give "". Example: for <Site><SiteID> S1
     * </SiteID></Site>, asking for "SiteID" gives " S1 ".
     */
    private String getValue(Element parent, String nodeName) {

        if (parent != null) {
            try {
                return getElementValue(parent.getElementsByTagName(nodeName).item(0));
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    /**
     * Gives the trimmed text of the first faultstring element in the response. Empty input, an
     * unparsable response, no faultstring element or any exception all give "". Example:
     * <faultstring>  Bad order </faultstring> gives "Bad order".
     */
    public String getErrorMessage(String response) {
        try {
            String errorMessage = "";

            // Empty or null input returns before any parsing is tried.
            if (TextUtils.isEmpty(response)) return errorMessage;
            Document document = parseDocument(response);
            if (document != null) {
                NodeList nodeList = document.getElementsByTagName("faultstring");
                if (nodeList != null && nodeList.getLength() > 0) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        // getElementsByTagName yields only elements, so the first item passes this
                        // check and the loop ends after one iteration.
                        if (element.getNodeType() == Node.ELEMENT_NODE) {
                            errorMessage = element.getTextContent().trim();
                            break;
                        }
                    }
                }
            }

            return errorMessage;
        } catch (Exception e) {
            Utils.trackLogThread("GetErrorMessage " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gives the messageCode text found under the first Message element, or "" for empty input, an
     * unparsable response, no Message element or any exception. The value comes through getValue,
     * so it is not trimmed.
     */
    public String getSyncErrorMessage(String response) {
        try {
            String errorMessage = "";
            String messagecode = "";

            // Empty or null input returns before any parsing is tried.
            if (TextUtils.isEmpty(response)) return errorMessage;
            Document document = parseDocument(response);
            if (document != null) {
                if (TextUtils.isEmpty(messagecode)) {
                    NodeList nodeList = document.getElementsByTagName("Message");
                    if (nodeList != null && nodeList.getLength() > 0) {
                        // only the first message is used
                        Element element = (Element) nodeList.item(0);
                        // Only the first Message element is read. Example:
                        // <Message><messageCode>E42</messageCode></Message> gives "E42"; a Message
                        // without messageCode gives "".
                        messagecode = getValue(element, "messageCode");
                    }
                }
            }
            if (!TextUtils.isEmpty(messagecode)) {
                errorMessage = messagecode;
            }
            return errorMessage;
        } catch (Exception e) {
            Utils.trackLogThread("GetSyncErrorMessage " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads company values from the first matching tags anywhere in the response. If parsing
     * fails, the Company comes back with its default field values, and the exception is only
     * printed.
     */
    public Company getCompany(BDEResponse bdeResponse) {
        Company company = new Company();
        try {
            Document document = parseDocument(bdeResponse.response);
            if (document != null) {
                // A DOM NodeList from getElementsByTagName is never null, so the block runs. A
                // missing CompanyID makes item(0) null, and the resulting exception leaves the
                // company with default values.
                if (document.getElementsByTagName("CompanyID") != null) {
                    company.companyID = document.getElementsByTagName("CompanyID").item(0).getTextContent().trim();
                    // parseBoolean is true only for "true" in any letter case; "1" or "yes" gives
                    // false. A missing IsSitesImplemented throws after companyID is already set,
                    // so the returned company has an ID but no description.
                    company.isSiteImpl = Boolean.parseBoolean(document.getElementsByTagName("IsSitesImplemented").item(0).getTextContent().trim());

                    // The description is optional and, unlike the ID, is not trimmed.
                    if (document.getElementsByTagName("CompanyDesc") != null && document.getElementsByTagName("CompanyDesc").item(0) != null) {
                        company.companyDesc = document.getElementsByTagName("CompanyDesc").item(0).getTextContent();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logged through the Company's string form, whether or not parsing succeeded.
        Utils.trackLogThread("Company " + company);
        return company;
    }


    /**
     * Builds one Company per Company element once a DataArea element is present. If anything
     * throws, the list built so far is returned and the size log is skipped.
     */
    public ArrayList<Company> getCompaniesList(String response) {
        ArrayList<Company> companies = new ArrayList<>();
        try {

            Document document = parseDocument(response);
            if (document != null) {
                boolean open_inspections = false;
                // The presence of a DataArea element anywhere in the response is the only success
                // test.
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    open_inspections = true;
                }
                if (open_inspections) {
                    NodeList companyList = document.getElementsByTagName("Company");
                    for (int i = 0; i < companyList.getLength(); i++) {
                        Element companyElement = (Element) companyList.item(i);
                        Company company = new Company();
                        // getValue gives "" for a missing child and does not trim, so IDs keep
                        // surrounding whitespace.
                        company.companyID = getValue(companyElement, "CompanyNumber");
                        company.companyDesc = getValue(companyElement, "CompanyDescription");
                        company.companyType = getValue(companyElement, "CompanyType");
                        // isSiteImpl comes from the first IsSitesActive in the whole document, so
                        // every company gets the same flag. If that tag is missing, the exception
                        // is thrown before the first add and the method returns an empty list.
                        company.isSiteImpl = Boolean.parseBoolean(document.getElementsByTagName("IsSitesActive").item(0).getTextContent());
                        companies.add(company);
                    }
                }

            }
            Utils.trackLogThread("company list size  " + companies.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companies;
    }

    /**
     * Walks the direct children of elem and returns the value of the first plain text node. CDATA
     * sections have a different node type and are skipped. Example: <X>\n  <Y>v</Y></X> gives the
     * whitespace "\n  ", while <X><Y>v</Y></X> gives "".
     */
    private String getElementValue(Node elem) {
        Node kid;
        String value = "";
        try {
            if (elem != null && elem.hasChildNodes()) {
                for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                    if (kid.getNodeType() == Node.TEXT_NODE) {
                        return kid.getNodeValue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Rebuilds the global order-inspection list from one response in a fixed order: employee
     * values into RequestProperties, then company and period values, the document-number flag,
     * origins, OrderInspection entries filtered by status, and InspectionOrder entries attached to
     * the matching inspections. It ends by re-reading option sets from the same response. The
     * result is published to Utils.orderInspectionArrayList after the catch block, so a failure
     * partway through still publishes what was built until then.
     */
    public void getInspectionOrders(BDEResponse bdeResponse) {
        ArrayList<OrderInspection> orderInspectionsList = new ArrayList<>();
        // Clearing mutates the previously published list object, so anyone still holding that list
        // sees it empty from here on, even if the parse fails.
        Utils.orderInspectionArrayList.clear();
        try {
            Document document = parseDocument(bdeResponse.response);
            if (document != null) {
                boolean open_inspections = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    open_inspections = true;
                }

                if (open_inspections) {
                    Company company = new Company();
                    // Employee values are written into the shared RequestProperties instance, so
                    // the rest of the app sees them right away.
                    mRequestProperties = RequestProperties.getInstance(context);
                    //employee values
                    mRequestProperties.setEmpId(document.getElementsByTagName("EmployeeID").item(0) != null ? document.getElementsByTagName("EmployeeID").item(0).getTextContent().trim() : null);
                    mRequestProperties.setEmpName(document.getElementsByTagName("EmployeeName").item(0) != null ? document.getElementsByTagName("EmployeeName").item(0).getTextContent().trim() : null);
                    // The picture is optional; without the tag, any previous picture is
                    // overwritten with null.
                    if (document.getElementsByTagName("EmployeePicture") != null && document.getElementsByTagName("EmployeePicture").item(0) != null) {
                        mRequestProperties.setEmpPicture(document.getElementsByTagName("EmployeePicture").item(0).getTextContent().trim());
                    } else {
                        mRequestProperties.setEmpPicture(null);
                    }

                    //company values
                    if (document.getElementsByTagName("CompanyID") != null && document.getElementsByTagName("CompanyID").item(0) != null) {
                        company.companyID = document.getElementsByTagName("CompanyID").item(0).getTextContent().trim();
                    }
                    if (document.getElementsByTagName("IsSitesImplemented") != null && document.getElementsByTagName("IsSitesImplemented").item(0) != null) {
                        company.isSiteImpl = Boolean.parseBoolean(document.getElementsByTagName("IsSitesImplemented").item(0).getTextContent().trim());
                    }
                    //Period values
                    periodResponseValues = new PeriodResponseValues();
                    // The period tags are required: a missing one makes item(0) null, the
                    // NullPointerException jumps to the outer catch, and no inspections are
                    // collected.
                    final String year = document.getElementsByTagName("PeriodYear").item(0).getTextContent().trim();
                    // The value is not stored, but the call still requires a PeriodType element to
                    // exist, or the parse stops here.
                    document.getElementsByTagName("PeriodType").item(0).getTextContent().trim();
                    final String periodNumber = document.getElementsByTagName("PeriodNumber").item(0).getTextContent().trim();
                    final String startDate = document.getElementsByTagName("StartDate").item(0).getTextContent().trim();
                    final String endDate = document.getElementsByTagName("EndDate").item(0).getTextContent().trim();
                    periodResponseValues.startDate = startDate;
                    periodResponseValues.endDate = endDate;
                    // Long.parseLong needs plain digits: "07" gives 7, while "" or "7.0" throws
                    // NumberFormatException and ends the parse in the outer catch.
                    periodResponseValues.periodNumber = Long.parseLong(periodNumber);
                    periodResponseValues.year = Long.parseLong(year);

                    //Generate Document Number
                    SharedPrefs.getInstance(context).setIsGenerateDocumentNumberChecked(Boolean.parseBoolean(
                            document.getElementsByTagName("IsGenerateDocumentNumberChecked").item(0).getTextContent().trim()
                    ));
                    //Order Origin
                    if (origins.isEmpty()) {

                        // The tag search is document-wide, so it also hits the OrderOrigin text
                        // fields inside each OrderInspection and InspectionOrder. Those have no ID
                        // child, getValue gives "", and the empty-ID test below drops them.
                        NodeList originList = document.getElementsByTagName("OrderOrigin");
                        if (originList.getLength() > 0) {
                            origins.clear();
                            for (int i = 0; i < originList.getLength(); i++) {
                                Element originElement = (Element) originList.item(i);
                                QOrigin origin = new QOrigin();
                                origin.orgId = getValue(originElement, "ID");
                                origin.orgDesc = getValue(originElement, "Description");
                                if (!TextUtils.isEmpty(origin.orgId)) {
                                    origins.add(origin);
                                }
                            }
                        }
                    }

                    //OrderInspection Node
                    NodeList orderInspectionNodeList = document.getElementsByTagName("OrderInspection");
                    OrderInspection orderInspection;

                    if (orderInspectionNodeList != null && orderInspectionNodeList.getLength() > 0) {
                        for (int inspn = 0; inspn < orderInspectionNodeList.getLength(); inspn++) {
                            Element inspElem = (Element) orderInspectionNodeList.item(inspn);
                            orderInspection = new OrderInspection();

                            // Each of these tags is required. One missing tag throws, ends the
                            // whole parse and leaves only the inspections already added. Lookups
                            // search all descendants of inspElem and take the first match in
                            // document order.
                            orderInspection.orderOrigin = inspElem.getElementsByTagName("OrderOrigin").item(0).getTextContent().trim();
                            orderInspection.orderNumber = inspElem.getElementsByTagName("OrderNumber").item(0).getTextContent().trim();
                            orderInspection.inspStatus = inspElem.getElementsByTagName("InspectionStatus").item(0).getTextContent().trim();
                            orderInspection.inspStatusDesc = inspElem.getElementsByTagName("InspectionStatusDescription").item(0).getTextContent().trim();
                            orderInspection.rejectReason = inspElem.getElementsByTagName("ReasonForRejection").item(0).getTextContent().trim();
                            // The rejection description is read, and then required, only when a
                            // rejection reason is present.
                            if (!TextUtils.isEmpty(orderInspection.rejectReason)) {
                                orderInspection.rejectReasonDesc = inspElem.getElementsByTagName("ReasonForRejectionDescription").item(0).getTextContent().trim();
                            }
                            orderInspection.isCompleteEnabled = Boolean.parseBoolean(inspElem.getElementsByTagName("IsCompleteEnabled").item(0).getTextContent().trim());
                            orderInspection.isProcessEnabled = Boolean.parseBoolean(inspElem.getElementsByTagName("IsProcessEnabled").item(0).getTextContent().trim());
                            orderInspection.isReInspectEnabled = Boolean.parseBoolean(inspElem.getElementsByTagName("IsCreateReInspectionEnabled").item(0).getTextContent().trim());
                            // The quantity stays a string; it is never parsed to a number here.
                            orderInspection.orderQuantityValue = inspElem.getElementsByTagName("OrderQuantity").item(0).getTextContent().trim();

                            orderInspection.warehouseInspection = inspElem.getElementsByTagName("WarehouseInspection").item(0).getTextContent().trim();
                            orderInspection.warehouseInspectionLine = inspElem.getElementsByTagName("WarehouseInspectionLine").item(0).getTextContent().trim();

                            orderInspection.warehouse = inspElem.getElementsByTagName("Warehouse").item(0).getTextContent().trim();
                            orderInspection.operation = inspElem.getElementsByTagName("Operation").item(0).getTextContent().trim();
                            orderInspection.item = inspElem.getElementsByTagName("Item").item(0).getTextContent().trim();
                            orderInspection.itemDesc = inspElem.getElementsByTagName("ItemDescription").item(0).getTextContent().trim();
                            orderInspection.businessPartner = inspElem.getElementsByTagName("BusinessPartner").item(0).getTextContent().trim();

                            orderInspection.originOrderLine = inspElem.getElementsByTagName("OriginOrderLine").item(0).getTextContent().trim();
                            orderInspection.originOrderSequence = inspElem.getElementsByTagName("OriginOrderSequence").item(0).getTextContent().trim();
                            orderInspection.workcenter = inspElem.getElementsByTagName("Workcenter").item(0).getTextContent().trim();

                            // When several Recommended or Actual blocks exist, the last one read
                            // wins. Both kinds write acceptedUom, so Actual's unit overrides
                            // Recommended's: Recommended UOM "kg" and Actual UOM "g" leave
                            // acceptedUom "g".
                            NodeList acceptedNode = inspElem.getElementsByTagName("AcceptedQuantities");
                            for (int i = 0; i < acceptedNode.getLength(); i++) {
                                Element elem = (Element) acceptedNode.item(i);
                                NodeList recommendedList = elem.getElementsByTagName("Recommended");
                                for (int j = 0; j < recommendedList.getLength(); j++) {
                                    Element element = (Element) recommendedList.item(j);
                                    orderInspection.acceptedRecommValue = getValue(element, "Value");
                                    orderInspection.acceptedUom = getValue(element, "UOM");
                                }

                                NodeList actualList = elem.getElementsByTagName("Actual");
                                for (int j = 0; j < actualList.getLength(); j++) {
                                    Element element = (Element) actualList.item(j);
                                    orderInspection.acceptedActualValue = getValue(element, "Value");
                                    orderInspection.acceptedUom = getValue(element, "UOM");
                                }
                            }

                            // Same rules as the accepted block: the last value read wins, and
                            // Actual's UOM overrides Recommended's.
                            NodeList rejectedNode = inspElem.getElementsByTagName("RejectedQuantities");
                            for (int i = 0; i < rejectedNode.getLength(); i++) {
                                Element elem = (Element) rejectedNode.item(i);
                                NodeList recommendedList = elem.getElementsByTagName("Recommended");
                                for (int j = 0; j < recommendedList.getLength(); j++) {
                                    Element element = (Element) recommendedList.item(j);
                                    orderInspection.rejectedRecommValue = getValue(element, "Value");
                                    orderInspection.rejectedUom = getValue(element, "UOM");
                                }

                                NodeList actualList = elem.getElementsByTagName("Actual");
                                for (int j = 0; j < actualList.getLength(); j++) {
                                    Element element = (Element) actualList.item(j);
                                    orderInspection.rejectedActualValue = getValue(element, "Value");
                                    orderInspection.rejectedUom = getValue(element, "UOM");
                                }
                            }

                            // For destroyed quantities only the Recommended value and unit are
                            // read; Actual blocks are not looked at.
                            NodeList destroyedNode = inspElem.getElementsByTagName("DestroyedQuantities");
                            for (int i = 0; i < destroyedNode.getLength(); i++) {
                                Element elem = (Element) destroyedNode.item(i);
                                NodeList recommendedList = elem.getElementsByTagName("Recommended");
                                for (int j = 0; j < recommendedList.getLength(); j++) {
                                    Element element = (Element) recommendedList.item(j);
                                    orderInspection.destroyedRecommValue = getValue(element, "Value");
                                    orderInspection.destroyedUom = getValue(element, "UOM");
                                }
                            }

                            //adding only free, active, completed, processed
                            if (orderInspection.inspStatus.equalsIgnoreCase("free") || orderInspection.inspStatus.equalsIgnoreCase("active") || orderInspection.inspStatus.equalsIgnoreCase("completed") || orderInspection.inspStatus.equalsIgnoreCase("processed")) {
                                orderInspectionsList.add(orderInspection);
                            }

                        }
                    }

                    //InspectionOrder Node
                    NodeList inspectionOrdersListNode = document.getElementsByTagName("InspectionOrder");
                    InspectionOrder inspectionOrder;

                    if (inspectionOrdersListNode != null && inspectionOrdersListNode.getLength() > 0) {
                        for (int inspn = 0; inspn < inspectionOrdersListNode.getLength(); inspn++) {
                            Element inspElem = (Element) inspectionOrdersListNode.item(inspn);
                            inspectionOrder = new InspectionOrder();

                            // These tags are required in the same way as in the OrderInspection
                            // block: a missing one stops the whole parse.
                            inspectionOrder.inspectionOrderId = inspElem.getElementsByTagName("InspectionOrderID").item(0).getTextContent().trim();

                            inspectionOrder.orderOrigin = inspElem.getElementsByTagName("OrderOrigin").item(0).getTextContent().trim();
                            inspectionOrder.orderNumber = inspElem.getElementsByTagName("OrderNumber").item(0).getTextContent().trim();
                            inspectionOrder.lineNumber = inspElem.getElementsByTagName("LineNumber").item(0).getTextContent().trim();
                            inspectionOrder.sequenceNumber = inspElem.getElementsByTagName("SequenceNumber").item(0).getTextContent().trim();
                            inspectionOrder.operation = inspElem.getElementsByTagName("Operation").item(0).getTextContent().trim();
                            inspectionOrder.warehouse = inspElem.getElementsByTagName("Warehouse").item(0).getTextContent().trim();
                            inspectionOrder.workcenter = inspElem.getElementsByTagName("Workcenter").item(0).getTextContent().trim();
                            inspectionOrder.item = inspElem.getElementsByTagName("Item").item(0).getTextContent().trim();
                            inspectionOrder.result = inspElem.getElementsByTagName("Result").item(0).getTextContent().trim();
                            inspectionOrder.reInspectionOrder = inspElem.getElementsByTagName("ReInspectionOrder").item(0).getTextContent().trim();
                            // This flag is compared exactly and untrimmed, unlike the parseBoolean
                            // flags: "true" gives true, while "True" or " true" gives false.
                            String conformance = getValue(inspElem, "IsConformanceReportingChecked");
                            inspectionOrder.isConformanceReportingChecked = conformance.equals("true");
                            inspectionOrder.warehouseInspection = inspElem.getElementsByTagName("WarehouseInspection").item(0).getTextContent().trim();
                            inspectionOrder.warehouseInspectionLine = inspElem.getElementsByTagName("WarehouseInspectionLine").item(0).getTextContent().trim();
                            inspectionOrder.enterTestDataBy = inspElem.getElementsByTagName("EnterTestDataBy").item(0).getTextContent().trim();

                            // Reads elements named LotSerial; parseReInspectResponse reads
                            // LotandSerial instead. Each entry carries the order's ID so it can be
                            // linked back later.
                            ArrayList<LotSerial> lotSerials = new ArrayList<>();
                            NodeList lotSerialsList = inspElem.getElementsByTagName("LotSerial");
                            for (int i = 0; i < lotSerialsList.getLength(); i++) {
                                LotSerial lotSerial = new LotSerial();
                                Element elem = (Element) lotSerialsList.item(i);
                                lotSerial.inspectionOrderId = inspectionOrder.inspectionOrderId;
                                // Marked as synced because the values came from the server, not
                                // from local edits.
                                lotSerial.isSynced = true;
                                lotSerial.lot = getValue(elem, "Lot");
                                lotSerial.serialNumber = getValue(elem, "SerialNumber");
                                lotSerial.sample = getValue(elem, "Sample");
                                lotSerial.samplePart = getValue(elem, "SamplePart");
                                lotSerials.add(lotSerial);
                            }
                            inspectionOrder.lotSerials = lotSerials;


                            // Each line carries the parent order's ID. LineNumber,
                            // CharacteristicType, CharacteristicUnit, Status, ValueType,
                            // NominalValue, Norm and ResultType are required, while the aspect and
                            // characteristic names and descriptions are optional and keep their
                            // defaults when absent.
                            NodeList inspectionOrderLineNodeList = inspElem.getElementsByTagName("InspectionOrderLine");
                            InspectionOrderLine mInspectionOrderLine;
                            ArrayList<InspectionOrderLine> inspectionOrderLineArrayList = new ArrayList<>();

                            if (inspectionOrderLineNodeList != null && inspectionOrderLineNodeList.getLength() > 0) {
                                for (int j = 0; j < inspectionOrderLineNodeList.getLength(); j++) {
                                    Element mElement = (Element) inspectionOrderLineNodeList.item(j);
                                    mInspectionOrderLine = new InspectionOrderLine();
                                    mInspectionOrderLine.inspectionOrderId = inspectionOrder.inspectionOrderId;

                                    mInspectionOrderLine.lineNumber = mElement.getElementsByTagName("LineNumber").item(0).getTextContent().trim();
                                    // Only the item(0) test decides anything here, since a
                                    // NodeList from getElementsByTagName is never null.
                                    if (mElement.getElementsByTagName("Aspect") != null && mElement.getElementsByTagName("Aspect").item(0) != null) {
                                        mInspectionOrderLine.aspect = mElement.getElementsByTagName("Aspect").item(0).getTextContent().trim();
                                    }
                                    if (mElement.getElementsByTagName("AspectDescription") != null && mElement.getElementsByTagName("AspectDescription").item(0) != null) {
                                        mInspectionOrderLine.aspectDescription = mElement.getElementsByTagName("AspectDescription").item(0).getTextContent().trim();
                                    }

                                    if (mElement.getElementsByTagName("Characteristic") != null && mElement.getElementsByTagName("Characteristic").item(0) != null) {
                                        mInspectionOrderLine.characteristic = mElement.getElementsByTagName("Characteristic").item(0).getTextContent().trim();
                                    }
                                    if (mElement.getElementsByTagName("CharacteristicDescription") != null && mElement.getElementsByTagName("CharacteristicDescription").item(0) != null) {
                                        mInspectionOrderLine.characteristicDescription = mElement.getElementsByTagName("CharacteristicDescription").item(0).getTextContent().trim();
                                    }
                                    mInspectionOrderLine.characteristicType = mElement.getElementsByTagName("CharacteristicType").item(0).getTextContent().trim();
                                    mInspectionOrderLine.characteristicUnit = mElement.getElementsByTagName("CharacteristicUnit").item(0).getTextContent().trim();
                                    mInspectionOrderLine.status = mElement.getElementsByTagName("Status").item(0).getTextContent().trim();
                                    mInspectionOrderLine.valueType = mElement.getElementsByTagName("ValueType").item(0).getTextContent().trim();
                                    mInspectionOrderLine.nominalValue = mElement.getElementsByTagName("NominalValue").item(0).getTextContent().trim();
                                    mInspectionOrderLine.norm = mElement.getElementsByTagName("Norm").item(0).getTextContent().trim();
                                    mInspectionOrderLine.resultType = mElement.getElementsByTagName("ResultType").item(0).getTextContent().trim();

                                    inspectionOrderLineArrayList.add(mInspectionOrderLine);
                                }
                            }
                            inspectionOrder.inspectionOrderLineArrayList = inspectionOrderLineArrayList;

                            //InspectionOrderTestDataNodeList
                            NodeList inspectionOrdersTestDataListNode = inspElem.getElementsByTagName("InspectionOrderTestData");
                            InspectionOrderTestData inspectionOrderTestData;

                            if (inspectionOrdersTestDataListNode != null && inspectionOrdersTestDataListNode.getLength() > 0) {
                                for (int j = 0; j < inspectionOrdersTestDataListNode.getLength(); j++) {
                                    Element mElement = (Element) inspectionOrdersTestDataListNode.item(j);
                                    inspectionOrderTestData = new InspectionOrderTestData();
                                    inspectionOrderTestData.inspectionOrderId = inspectionOrder.inspectionOrderId;
                                    inspectionOrderTestData.isSynced = true;
                                    inspectionOrderTestData.isReset = false;

                                    inspectionOrderTestData.lineNumber = mElement.getElementsByTagName("LineNumber").item(0).getTextContent().trim();
                                    inspectionOrderTestData.sample = mElement.getElementsByTagName("Sample").item(0).getTextContent().trim();
                                    inspectionOrderTestData.samplePart = mElement.getElementsByTagName("SamplePart").item(0).getTextContent().trim();
                                    inspectionOrderTestData.testSequence = mElement.getElementsByTagName("TestSequence").item(0).getTextContent().trim();
                                    inspectionOrderTestData.result = mElement.getElementsByTagName("Result").item(0).getTextContent().trim();
                                    inspectionOrderTestData.optionSet = mElement.getElementsByTagName("OptionSet").item(0).getTextContent().trim();
                                    inspectionOrderTestData.option = mElement.getElementsByTagName("Option").item(0).getTextContent().trim();
                                    inspectionOrderTestData.documentNumber = mElement.getElementsByTagName("DocumentNumber").item(0).getTextContent().trim();
                                    inspectionOrderTestData.isMeasuredValueEnabled = Boolean.parseBoolean(mElement.getElementsByTagName("IsMeasurementValueEnabled").item(0).getTextContent().trim());
                                    inspectionOrderTestData.isOptionEnabled = Boolean.parseBoolean(mElement.getElementsByTagName("IsOptionEnabled").item(0).getTextContent().trim());

                                    // MeasurementValue must have the value element as its first
                                    // child and the unit element as its second, with no whitespace
                                    // text between them. Otherwise the cast to Element or the
                                    // missing second item throws, and the outer catch ends the
                                    // parse.
                                    NodeList measurementValueNodeList = mElement.getElementsByTagName("MeasurementValue");
                                    if (measurementValueNodeList != null && measurementValueNodeList.item(0) != null) {
                                        NodeList childNodes = measurementValueNodeList.item(0).getChildNodes();
                                        if (childNodes != null && childNodes.getLength() > 0) {
                                            String meaVal = ((Element) childNodes.item(0)).getTextContent().trim();
                                            String uom = ((Element) childNodes.item(1)).getTextContent().trim();

                                            // Empty values leave the row's measuredValue and uom
                                            // as they were, rather than overwriting them with "".
                                            if (!TextUtils.isEmpty(meaVal)) {
                                                inspectionOrderTestData.measuredValue = meaVal;
                                            }
                                            if (!TextUtils.isEmpty(uom)) {
                                                inspectionOrderTestData.uom = uom;
                                            }
                                        }
                                    }
                                    inspectionOrder.inspectionOrderTestDataArrayList.add(inspectionOrderTestData);
                                }
                            }

                            //Loop through inspection Orders List and set the objects
                            for (OrderInspection orderForInspOrder : orderInspectionsList) {
                                if (Objects.equals(orderForInspOrder.orderNumber, inspectionOrder.orderNumber) &&
                                        Objects.equals(orderForInspOrder.originOrderLine, inspectionOrder.lineNumber) &&
                                        Objects.equals(orderForInspOrder.originOrderSequence, inspectionOrder.sequenceNumber) &&
                                        Objects.equals(orderForInspOrder.warehouseInspection, inspectionOrder.warehouseInspection) &&
                                        Objects.equals(orderForInspOrder.warehouseInspectionLine, inspectionOrder.warehouseInspectionLine) &&
                                        Objects.equals(orderForInspOrder.operation, inspectionOrder.operation)
                                ) {
                                    orderForInspOrder.inspectionOrders.add(inspectionOrder);
                                }
                            }


                        }
                    }

                    // The same response string is parsed a second time to refresh the cached
                    // option sets, and this happens only on the DataArea path.
                    parseOptionSets(bdeResponse);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the catch, so a parse that fails partway still publishes the inspections
        // built so far.
        Utils.orderInspectionArrayList = orderInspectionsList;
    }

    /**
     * Replaces the cached origins from a DataArea response. The list is cleared only when at least
     * one OrderOrigin element exists, so a response without any keeps the old list.
     */
    public void parseOrigins(BDEResponse response) {
        try {
            Document document = parseDocument(response.response);
            if (document != null) {
                boolean isSucc = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    isSucc = true;
                }
                if (isSucc) {
                    NodeList originList = document.getElementsByTagName("OrderOrigin");
                    if (originList.getLength() > 0) {
                        origins.clear();
                    }
                    for (int i = 0; i < originList.getLength(); i++) {
                        Element originElement = (Element) originList.item(i);
                        QOrigin origin = new QOrigin();
                        origin.orgId = getValue(originElement, "ID");
                        origin.orgDesc = getValue(originElement, "Description");
                        // Elements whose ID is empty, including plain text OrderOrigin fields, are
                        // skipped.
                        if (!TextUtils.isEmpty(origin.orgId)) {
                            origins.add(origin);
                        }
                    }
                }
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list. The parse methods clear and refill this same object, so callers
     * holding it see later changes, and edits they make change the cache.
     */
    public ArrayList<WorkCenter> getWorkCenters() {
        return workCenters;
    }

    /**
     * Returns the live list, which parseWarehouses clears and refills in place.
     */
    public ArrayList<Warehouse> getWarehouses() {
        return warehouses;
    }

    /**
     * Returns the live list, which parseOrigins and getInspectionOrders clear and refill in place.
     */
    public ArrayList<QOrigin> getOrigins() {
        return origins;
    }

    /**
     * Returns the live list, which parseSites clears and refills in place.
     */
    public ArrayList<Site> getSites() {
        return sites;
    }

    /**
     * Returns the live list, which parseOptionSets clears and refills in place.
     */
    public ArrayList<OptionSet> getOptionSets() {
        return optionSets;
    }

    /**
     * Replaces the cached warehouses from a DataArea response. Any Warehouse element counts for
     * the clear, but only those with a non-empty WarehouseID descendant are added, so text-only
     * Warehouse fields elsewhere in the response are skipped.
     */
    public void parseWarehouses(BDEResponse response) {
        try {

            Document document = parseDocument(response.response);
            if (document != null) {
                boolean isSucc = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    isSucc = true;
                }
                if (isSucc) {
                    NodeList warehouseList = document.getElementsByTagName("Warehouse");
                    if (warehouseList.getLength() > 0) {
                        warehouses.clear();
                    }
                    for (int i = 0; i < warehouseList.getLength(); i++) {
                        Element warehouseElement = (Element) warehouseList.item(i);
                        Warehouse warehouse = new Warehouse();
                        warehouse.whId = getValue(warehouseElement, "WarehouseID");
                        warehouse.whDesc = getValue(warehouseElement, "WarehouseDescription");
                        if (!TextUtils.isEmpty(warehouse.whId)) {
                            warehouses.add(warehouse);
                        }
                    }
                }
            }
            Utils.trackLogThread("Warehouse List " + warehouses.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as parseWarehouses, for Workcenter elements keyed by WorkcenterID. A response
     * with no Workcenter element keeps the previous list.
     */
    public void parseWorkcenters(BDEResponse response) {
        try {
            Document document = parseDocument(response.response);
            if (document != null) {
                boolean isSucc = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    isSucc = true;
                }
                if (isSucc) {
                    NodeList workCenterList = document.getElementsByTagName("Workcenter");
                    if (workCenterList.getLength() > 0) {
                        workCenters.clear();
                    }
                    for (int i = 0; i < workCenterList.getLength(); i++) {
                        Element workCenterElement = (Element) workCenterList.item(i);
                        WorkCenter workCenter = new WorkCenter();
                        workCenter.wcId = getValue(workCenterElement, "WorkcenterID");
                        workCenter.wcDesc = getValue(workCenterElement, "WorkcenterDescription");
                        if (!TextUtils.isEmpty(workCenter.wcId)) {
                            workCenters.add(workCenter);
                        }
                    }
                }
            }
            Utils.trackLogThread("WorkCenters list " + workCenters.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for Site elements keyed by SiteID. A response with no Site element keeps the
     * previous list.
     */
    public void parseSites(BDEResponse response) {
        try {
            Document document = parseDocument(response.response);
            if (document != null) {
                boolean isSucc = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    isSucc = true;
                }
                if (isSucc) {
                    NodeList listNode = document.getElementsByTagName("Site");
                    if (listNode.getLength() > 0) {
                        sites.clear();
                    }
                    for (int i = 0; i < listNode.getLength(); i++) {
                        Element siteElement = (Element) listNode.item(i);
                        Site site = new Site();
                        site.siteId = getValue(siteElement, "SiteID");
                        site.siteDesc = getValue(siteElement, "SiteDescription");
                        if (!TextUtils.isEmpty(site.siteId)) {
                            sites.add(site);
                        }
                    }
                }
            }
            Utils.trackLogThread("Sites list " + sites.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds OptionSets from a DataArea response. Only sets with a non-empty OptionSetID are kept,
     * and each takes every Option descendant without filtering empty IDs. Text-only OptionSet
     * fields, such as those in test-data rows, have no OptionSetID and are skipped.
     */
    private void parseOptionSets(BDEResponse response) {
        try {
            Document document = parseDocument(response.response);
            if (document != null) {
                boolean isSucc = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    isSucc = true;
                }
                if (isSucc) {
                    NodeList listNode = document.getElementsByTagName("OptionSet");
                    if (listNode.getLength() > 0) {
                        optionSets.clear();
                    }
                    for (int i = 0; i < listNode.getLength(); i++) {
                        Element optionSetElement = (Element) listNode.item(i);
                        OptionSet optionSet = new OptionSet();
                        optionSet.optionSetId = getValue(optionSetElement, "OptionSetID");

                        if (!TextUtils.isEmpty(optionSet.optionSetId)) {

                            ArrayList<Option> optionsList = new ArrayList<>();
                            NodeList listNodeOpt = optionSetElement.getElementsByTagName("Option");
                            for (int j = 0; j < listNodeOpt.getLength(); j++) {
                                Option option = new Option();
                                Element optionElement = (Element) listNodeOpt.item(j);
                                option.optionID = getValue(optionElement, "OptionID");
                                option.optionDesc = getValue(optionElement, "OptionDescription");
                                optionsList.add(option);
                            }
                            optionSet.optionsArrayList = optionsList;
                            optionSets.add(optionSet);
                        }
                    }
                }
            }
            Utils.trackLogThread("OptionSets size " + optionSets.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the OrderInspection after a complete or process call. It never returns null: an
     * unparsable response or any exception gives a fresh empty OrderInspection, and a response
     * without DataArea gives the one made at the top. With several OrderInspection elements, the
     * last one's values remain.
     */
    public OrderInspection parseCompleteOrProcessResponse(BDEResponse response) {
        try {
            Document document = parseDocument(response.response);
            if (document != null) {
                boolean inspections = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    inspections = true;
                }
                OrderInspection orderInspection = new OrderInspection();
                if (inspections) {
                    NodeList orderInspectionNodeList = document.getElementsByTagName("OrderInspection");

                    if (orderInspectionNodeList != null && orderInspectionNodeList.getLength() > 0) {
                        for (int inspn = 0; inspn < orderInspectionNodeList.getLength(); inspn++) {
                            Element inspElem = (Element) orderInspectionNodeList.item(inspn);

                            orderInspection.orderOrigin = inspElem.getElementsByTagName("OrderOrigin").item(0).getTextContent().trim();
                            orderInspection.orderNumber = inspElem.getElementsByTagName("OrderNumber").item(0).getTextContent().trim();
                            orderInspection.inspStatus = inspElem.getElementsByTagName("InspectionStatus").item(0).getTextContent().trim();
                            orderInspection.inspStatusDesc = inspElem.getElementsByTagName("InspectionStatusDescription").item(0).getTextContent().trim();
                            // These tags are required; a missing one throws and the partly filled
                            // object is discarded in favour of a fresh one.
                            orderInspection.isCompleteEnabled = Boolean.parseBoolean(inspElem.getElementsByTagName("IsCompleteEnabled").item(0).getTextContent().trim());
                            orderInspection.isProcessEnabled = Boolean.parseBoolean(inspElem.getElementsByTagName("IsProcessEnabled").item(0).getTextContent().trim());
                            orderInspection.isReInspectEnabled = Boolean.parseBoolean(inspElem.getElementsByTagName("IsCreateReInspectionEnabled").item(0).getTextContent().trim());
                            // These fields go through getValue, so absent tags leave "" instead of
                            // throwing.
                            orderInspection.warehouseInspection = getValue(inspElem, "WarehouseInspection");
                            orderInspection.warehouseInspectionLine = getValue(inspElem, "WarehouseInspectionLine");
                            orderInspection.warehouse = getValue(inspElem, "Warehouse");
                            orderInspection.operation = getValue(inspElem, "Operation");
                            orderInspection.originOrderLine = getValue(inspElem, "OriginOrderLine");
                            orderInspection.originOrderSequence = getValue(inspElem, "OriginOrderSequence");
                        }
                    }
                }
                return orderInspection;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new OrderInspection();
    }

    /**
     * Reads an OrderInspection together with its InspectionOrders. Unlike
     * parseCompleteOrProcessResponse, an unparsable response or any exception gives null. With
     * several OrderInspection elements, scalar fields end up with the last one's values while
     * inspectionOrders collects the orders from all of them.
     */
    public OrderInspection parseReInspectResponse(BDEResponse response) {
        try {
            Document document = parseDocument(response.response);
            if (document != null) {
                boolean isSuccess = false;
                NodeList inspNodeList = document.getElementsByTagName("DataArea");
                if (inspNodeList != null && inspNodeList.getLength() > 0) {
                    isSuccess = true;
                }
                OrderInspection orderInspection = new OrderInspection();
                if (isSuccess) {
                    NodeList orderInspectionNodeList = document.getElementsByTagName("OrderInspection");
                    if (orderInspectionNodeList != null && orderInspectionNodeList.getLength() > 0) {
                        for (int inspn = 0; inspn < orderInspectionNodeList.getLength(); inspn++) {
                            Element inspElem = (Element) orderInspectionNodeList.item(inspn);

                            // All reads here use getValue, so missing tags give "" and values are
                            // untrimmed. Searches cover nested InspectionOrder children too, and
                            // the first match in document order wins.
                            orderInspection.orderOrigin = getValue(inspElem, "OrderOrigin");
                            orderInspection.orderNumber = getValue(inspElem, "OrderNumber");
                            orderInspection.inspStatus = getValue(inspElem, "InspectionStatus");
                            orderInspection.inspStatusDesc = getValue(inspElem, "InspectionStatusDescription");
                            orderInspection.isCompleteEnabled = Boolean.parseBoolean(getValue(inspElem, "IsCompleteEnabled"));
                            orderInspection.isProcessEnabled = Boolean.parseBoolean(getValue(inspElem, "IsProcessEnabled"));
                            orderInspection.isReInspectEnabled = Boolean.parseBoolean(getValue(inspElem, "IsCreateReInspectionEnabled"));
                            orderInspection.item = getValue(inspElem, "Item");
                            orderInspection.itemDesc = getValue(inspElem, "ItemDescription");
                            orderInspection.warehouse = getValue(inspElem, "Warehouse");
                            orderInspection.businessPartner = getValue(inspElem, "BusinessPartner");
                            orderInspection.warehouseInspection = getValue(inspElem, "WarehouseInspection");
                            orderInspection.warehouseInspectionLine = getValue(inspElem, "WarehouseInspectionLine");
                            orderInspection.operation = getValue(inspElem, "Operation");
                            orderInspection.originOrderLine = getValue(inspElem, "OriginOrderLine");
                            orderInspection.originOrderSequence = getValue(inspElem, "OriginOrderSequence");

                            ArrayList<InspectionOrder> inspections = new ArrayList<>();

                            // InspectionOrder elements at any depth under this OrderInspection
                            // each become an order with its lines, test data and lot/serial
                            // entries.
                            NodeList inspectionList = inspElem.getElementsByTagName("InspectionOrder");
                            for (int i = 0; i < inspectionList.getLength(); i++) {
                                Element element = (Element) inspectionList.item(i);
                                InspectionOrder inspectionOrder = new InspectionOrder();

                                inspectionOrder.inspectionOrderId = getValue(element, "InspectionOrderID");
                                inspectionOrder.parentId = getValue(element, "ParentOrderID") != null ? getValue(element, "ParentOrderID") : "";
                                inspectionOrder.orderOrigin = getValue(element, "OrderOrigin");
                                inspectionOrder.orderNumber = getValue(element, "OrderNumber");
                                inspectionOrder.lineNumber = getValue(element, "LineNumber");
                                inspectionOrder.sequenceNumber = getValue(element, "SequenceNumber");
                                inspectionOrder.operation = getValue(element, "Operation");
                                inspectionOrder.warehouse = getValue(element, "Warehouse");
                                inspectionOrder.workcenter = getValue(element, "Workcenter");
                                inspectionOrder.item = getValue(element, "Item") != null ? getValue(element, "Item") : "";
                                inspectionOrder.itemDescription = getValue(element, "Item") != null ? getValue(element, "ItemDescription") : "";
                                inspectionOrder.result = getValue(element, "Result") != null ? getValue(element, "Result") : "";
                                inspectionOrder.enterTestDataBy = getValue(element, "EnterTestDataBy") != null ? getValue(element, "EnterTestDataBy") : "";
                                String conformance = getValue(element, "IsConformanceReportingChecked");
                                // Exact, untrimmed comparison: only the text "true" sets the flag.
                                inspectionOrder.isConformanceReportingChecked = conformance.equals("true");

                                NodeList inspectionOrderLineNodeList = element.getElementsByTagName("InspectionOrderLine");
                                InspectionOrderLine mInspectionOrderLine;
                                ArrayList<InspectionOrderLine> inspectionOrderLineArrayList = new ArrayList<>();

                                if (inspectionOrderLineNodeList != null && inspectionOrderLineNodeList.getLength() > 0) {
                                    for (int j = 0; j < inspectionOrderLineNodeList.getLength(); j++) {
                                        Element mElement = (Element) inspectionOrderLineNodeList.item(j);
                                        mInspectionOrderLine = new InspectionOrderLine();
                                        mInspectionOrderLine.inspectionOrderId = inspectionOrder.inspectionOrderId;

                                        // Lines are tied to their order through inspectionOrderId;
                                        // every field comes from getValue, so a missing tag leaves
                                        // "".
                                        mInspectionOrderLine.lineNumber = getValue(mElement, "LineNumber");
                                        mInspectionOrderLine.aspect = getValue(mElement, "Aspect") != null ? getValue(mElement, "Aspect") : "";
                                        mInspectionOrderLine.aspectDescription = getValue(mElement, "AspectDescription") != null ? getValue(mElement, "AspectDescription") : "";
                                        mInspectionOrderLine.characteristic = getValue(mElement, "Characteristic") != null ? getValue(mElement, "Characteristic") : "";
                                        mInspectionOrderLine.characteristicDescription = getValue(mElement, "CharacteristicDescription") != null ? getValue(mElement, "CharacteristicDescription") : "";
                                        mInspectionOrderLine.characteristicType = getValue(mElement, "CharacteristicType");
                                        mInspectionOrderLine.characteristicUnit = getValue(mElement, "CharacteristicUnit");
                                        mInspectionOrderLine.status = getValue(mElement, "Status");
                                        mInspectionOrderLine.valueType = getValue(mElement, "ValueType");
                                        mInspectionOrderLine.nominalValue = getValue(mElement, "NominalValue");
                                        mInspectionOrderLine.norm = getValue(mElement, "Norm");
                                        mInspectionOrderLine.resultType = getValue(mElement, "ResultType");

                                        inspectionOrderLineArrayList.add(mInspectionOrderLine);
                                    }
                                }
                                inspectionOrder.inspectionOrderLineArrayList = inspectionOrderLineArrayList;

                                //InspectionOrderTestData
                                NodeList inspectionOrderTestDataNodeList = element.getElementsByTagName("InspectionOrderTestData");
                                if (inspectionOrderTestDataNodeList != null && inspectionOrderTestDataNodeList.getLength() > 0) {
                                    for (int j = 0; j < inspectionOrderTestDataNodeList.getLength(); j++) {
                                        Element mElement = (Element) inspectionOrderTestDataNodeList.item(j);
                                        InspectionOrderTestData inspectionOrderTestData = new InspectionOrderTestData();
                                        inspectionOrderTestData.inspectionOrderId = inspectionOrder.inspectionOrderId;
                                        inspectionOrderTestData.isSynced = true;
                                        inspectionOrderTestData.isReset = false;

                                        inspectionOrderTestData.lineNumber = getValue(mElement, "LineNumber");
                                        inspectionOrderTestData.sample = getValue(mElement, "Sample");
                                        inspectionOrderTestData.samplePart = getValue(mElement, "SamplePart");
                                        inspectionOrderTestData.testSequence = getValue(mElement, "TestSequence");
                                        inspectionOrderTestData.result = getValue(mElement, "Result");
                                        inspectionOrderTestData.optionSet = getValue(mElement, "OptionSet");
                                        inspectionOrderTestData.option = getValue(mElement, "Option");
                                        inspectionOrderTestData.documentNumber = getValue(mElement, "DocumentNumber");
                                        inspectionOrderTestData.isMeasuredValueEnabled = Boolean.parseBoolean(getValue(mElement, "IsMeasurementValueEnabled"));
                                        inspectionOrderTestData.isOptionEnabled = Boolean.parseBoolean(getValue(mElement, "IsOptionEnabled"));

                                        NodeList measurementValueNodeList = mElement.getElementsByTagName("MeasurementValue");
                                        if (measurementValueNodeList != null && measurementValueNodeList.item(0) != null) {
                                            NodeList childNodes = measurementValueNodeList.item(0).getChildNodes();
                                            if (childNodes != null && childNodes.getLength() > 0) {
                                                String meaVal = ((Element) childNodes.item(0)).getTextContent().trim();
                                                String uom = ((Element) childNodes.item(1)).getTextContent().trim();

                                                if (!TextUtils.isEmpty(meaVal)) {
                                                    inspectionOrderTestData.measuredValue = meaVal;
                                                }
                                                if (!TextUtils.isEmpty(uom)) {
                                                    inspectionOrderTestData.uom = uom;
                                                }
                                            }
                                        }

                                        inspectionOrder.inspectionOrderTestDataArrayList.add(inspectionOrderTestData);
                                    }
                                }

                                //LotandSerial
                                ArrayList<LotSerial> lotandSerial = new ArrayList<>();

                                // Reads elements named LotandSerial, not the LotSerial name used
                                // in getInspectionOrders.
                                NodeList lotlistNode = element.getElementsByTagName("LotandSerial");
                                LotSerial lotSerial;

                                for (int j = 0; j < lotlistNode.getLength(); j++) {
                                    lotSerial = new LotSerial();
                                    Element mElement = (Element) lotlistNode.item(j);
                                    lotSerial.inspectionOrderId = inspectionOrder.inspectionOrderId;

                                    lotSerial.isSynced = true;
                                    lotSerial.lot = getValue(mElement, "Lot");
                                    lotSerial.serialNumber = getValue(mElement, "SerialNumber");
                                    lotSerial.sample = getValue(mElement, "Sample");
                                    lotSerial.samplePart = getValue(mElement, "SamplePart");
                                    lotandSerial.add(lotSerial);
                                }
                                inspectionOrder.lotSerials = lotandSerial;

                                // Orders are collected per OrderInspection element and appended
                                // below, so earlier elements' orders are kept.
                                inspections.add(inspectionOrder);
                            }

                            orderInspection.inspectionOrders.addAll(inspections);
                        }
                    }
                }
                return orderInspection;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only on an unparsable response or an exception.
        return null;
    }

    /**
     * Updates inspectionOrderTestData in place and returns nothing. If the response does not
     * parse, document is null and the exception is swallowed, leaving the object unchanged. With
     * several InspectionOrderTestData elements, the last one's values remain.
     */
    public void parseTestDataResponse(BDEResponse response, InspectionOrderTestData inspectionOrderTestData, InspectionOrderLine line) {

        try {
            Document document = parseDocument(response.response);
            // A null document makes this call throw, which sends control to the catch.
            NodeList inspectionOrderTestDataListNode = document.getElementsByTagName("InspectionOrderTestData");

            // With a null target, nothing is updated, but the log line still runs.
            if (inspectionOrderTestData != null && inspectionOrderTestDataListNode.getLength() > 0) {
                for (int i = 0; i < inspectionOrderTestDataListNode.getLength(); i++) {
                    Element mElement = (Element) inspectionOrderTestDataListNode.item(i);
                    // These four fields are required on every path; a missing tag throws and
                    // leaves earlier assignments in place.
                    inspectionOrderTestData.lineNumber = mElement.getElementsByTagName("LineNumber").item(0).getTextContent().trim();
                    inspectionOrderTestData.sample = mElement.getElementsByTagName("Sample").item(0).getTextContent().trim();
                    inspectionOrderTestData.samplePart = mElement.getElementsByTagName("SamplePart").item(0).getTextContent().trim();
                    inspectionOrderTestData.result = mElement.getElementsByTagName("Result").item(0).getTextContent().trim();


                    // The switch matches only the exact lowercase "quantitative" and
                    // "qualitative". Other values update just the four common fields, and a null
                    // resultType or null line throws after those fields are set.
                    switch (line.resultType) {
                        case "quantitative": {
                            // As in the other parsers, the value element must be
                            // MeasurementValue's first child and the unit element its second.
                            NodeList measurementValueNodeList = mElement.getElementsByTagName("MeasurementValue");
                            if (measurementValueNodeList != null && measurementValueNodeList.item(0) != null) {
                                NodeList childNodes = measurementValueNodeList.item(0).getChildNodes();
                                if (childNodes != null && childNodes.getLength() > 0) {
                                    String meaVal = ((Element) childNodes.item(0)).getTextContent().trim();
                                    String uom = ((Element) childNodes.item(1)).getTextContent().trim();

                                    if (!TextUtils.isEmpty(meaVal)) {
                                        inspectionOrderTestData.measuredValue = meaVal;
                                    }
                                    if (!TextUtils.isEmpty(uom)) {
                                        inspectionOrderTestData.uom = uom;
                                    }
                                }
                            }
                            break;
                        }
                        case "qualitative": {
                            // OptionSet and Option are each optional here. getElementsByTagName
                            // matches whole names, so "Option" does not pick up OptionSet
                            // elements.
                            if (mElement.getElementsByTagName("OptionSet") != null && mElement.getElementsByTagName("OptionSet").item(0) != null) {
                                inspectionOrderTestData.optionSet = mElement.getElementsByTagName("OptionSet").item(0).getTextContent().trim();
                            }

                            if (mElement.getElementsByTagName("Option") != null && mElement.getElementsByTagName("Option").item(0) != null) {
                                inspectionOrderTestData.option = mElement.getElementsByTagName("Option").item(0).getTextContent().trim();
                            }
                            break;
                        }
                    }
                }
            }
            Utils.trackLogThread("Inspection Order Test Data " + inspectionOrderTestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map, which parseAttachments clears at the start of every call.
     */
    public HashMap<String, ArrayList<Attachment>> getAttachmentsByOrder() {
        return attachmentsByOrder;
    }

    /**
     * HashMap.get gives null for an unknown key, including any key cleared by a later
     * parseAttachments call.
     */
    public ArrayList<Attachment> getAttachmentsForOrder(String orderNumber) {
        try {
            return attachmentsByOrder.get(orderNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses a JSON body of the form items.item[]. It clears the map first and then stores the
     * attachment list under operationInspectionOrder. The put happens only after the loop, so any
     * JSON error leaves the map empty. Throwable is caught, which covers errors from the thumbnail
     * call as well.
     */
    public void parseAttachments(BDEResponse bdeResponse, String operationInspectionOrder) {
        ArrayList<Attachment> attachmentsList = new ArrayList<>();
        attachmentsByOrder.clear();
        try {
            JSONObject jsonObject = new JSONObject(bdeResponse.response);
            JSONArray item = jsonObject.getJSONObject("items").getJSONArray("item");

            //iterating over the items
            for (int i = 0; i < item.length(); i++) {
                JSONObject jsonArrayItem = item.getJSONObject(i);
                //to check if this JSONObject has key "resrs"
                if (jsonArrayItem.has("resrs")) {
                    JSONObject resrsObj = jsonArrayItem.getJSONObject("resrs");
                    JSONObject resObj = resrsObj.getJSONArray("res").getJSONObject(0);
                    //setting attachment properties
                    Attachment attachment = new Attachment();
                    attachment.isLocal = false;
                    attachment.pID = jsonArrayItem.getString("pid");
                    // Classified by substring: "image/png" gives image, "video/mp4" gives video,
                    // and anything else gives unknown.
                    if (resObj.getString("mimetype").contains("image")) {
                        attachment.attachmentType = "image";
                    } else if (resObj.getString("mimetype").contains("video")) {
                        attachment.attachmentType = "video";
                        // The thumbnail is produced during parsing, one Utils.getFrameFromVideoUrl
                        // call per video item on the calling thread.
                        attachment.videoThumbnail = Utils.getFrameFromVideoUrl(resObj.getString("url"));
                    } else {
                        attachment.attachmentType = "unknown";
                    }
                    attachment.fileName = resObj.getString("filename");
                    attachment.url = resObj.getString("url");
                    attachmentsList.add(attachment);
                }
            }
            //storing the attachment list information
            attachmentsByOrder.put(operationInspectionOrder, attachmentsList);
            Utils.trackLogThread("Attachments List: " + operationInspectionOrder + " size: " + attachmentsList.size());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Gives the value last stored by getUserData or updateUserData, or null after resetUserData.
     */
    public UserData getCurrentLoggedInUser() {
        return userData;
    }

    public void resetUserData() {
        userData = null;
    }

    /**
     * Reads the first user from a JSON response and stores it as the current user. Empty input, a
     * missing key, an empty array or any other exception gives null and leaves the stored user
     * unchanged.
     */
    public UserData getUserData(String response) {

        try {

            if (TextUtils.isEmpty(response)) {
                return null;
            }
            // RequestProperties.getInstance runs with the application context before the static
            // environment check below; its return value is not kept.
            RequestProperties.getInstance(context.getApplicationContext());
            JSONObject jsonObject = new JSONObject(response);
            UserData userdata = new UserData();
            // The layout depends on the environment: one reads UserDetailList[0] with UserName and
            // UserGUID, the other reads response.userlist[0] with id and ifsPersonId. In both
            // cases userId is a copy of id.
            if (!RequestProperties.isCloudSuiteMTEnv()) {
                JSONArray jsonArray = jsonObject.getJSONArray("UserDetailList");
                if (jsonArray != null) {
                    JSONObject userDetail = jsonArray.getJSONObject(0);
                    userdata.userName = userDetail.getString("UserName");
                    userdata.id = userDetail.getString("UserGUID");
                    userdata.userId = userdata.id;
                    Utils.trackLogThread("user call success - " + userdata);
                }
            } else {
                JSONObject responseObject = jsonObject.getJSONObject("response");
                JSONArray userList = responseObject.getJSONArray("userlist");
                if (userList != null) {
                    JSONObject userDetail = userList.getJSONObject(0);
                    userdata.id = userDetail.getString("id");
                    userdata.ifsPersonId = userDetail.getString("ifsPersonId");
                    userdata.userId = userdata.id;
                    Utils.trackLogThread("Userdata: " + userdata);
                }
            }

            // The new user is stored before it is returned, so getCurrentLoggedInUser reflects it
            // right away.
            updateUserData(userdata);

            return userdata;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the stored user reference; a null argument clears it the same way resetUserData
     * does.
     */
    public void updateUserData(UserData userData) {
        try {
            this.userData = userData;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
