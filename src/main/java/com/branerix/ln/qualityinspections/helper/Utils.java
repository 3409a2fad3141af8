/*
 * Static helpers for an Android quality-inspection app, with no instance state. They filter, look
 * up and count inspection orders, order lines, test data and lot/serial records that callers
 * already hold in memory. They read saved site, warehouse, work-centre and origin selections back
 * out of SharedPrefs JSON. They also handle attachment names, sizes, Base64 and thumbnails, show
 * alert dialogs, and reset the stored session in clearPreferences. Most scans wrap their whole
 * loop in one try block, so an exception ends the scan and returns whatever was collected so far,
 * or a default. Several public static fields, plus totalFileSize and isDialogShown, carry state
 * between calls for the whole process.
 */
package com.branerix.ln.qualityinspections.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.branerix.authentication.AuthenticationManager;
import com.branerix.ln.qualityinspections.R;
import com.branerix.ln.qualityinspections.attachments.Attachment;
import com.branerix.ln.qualityinspections.inspectionorderslist.BaseActivity;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrder;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionOrderLine;
import com.branerix.ln.qualityinspections.inspectionorderslist.InspectionsRequest;
import com.branerix.ln.qualityinspections.inspectionorderslist.UserData;
import com.branerix.ln.qualityinspections.mdm.MDMUtils;
import com.branerix.ln.qualityinspections.network.XMLParser;
import com.branerix.ln.qualityinspections.offline.QIDBOperations;
import com.branerix.ln.qualityinspections.orderinspectionslist.OrderInspection;
import com.branerix.ln.qualityinspections.settings.Company;
import com.branerix.ln.qualityinspections.settings.QOrigin;
import com.branerix.ln.qualityinspections.settings.Site;
import com.branerix.ln.qualityinspections.settings.Warehouse;
import com.branerix.ln.qualityinspections.settings.WorkCenter;
import com.branerix.ln.qualityinspections.settings.passcode.TimerService;
import com.branerix.ln.qualityinspections.sharedpreferences.LoginSession;
import com.branerix.ln.qualityinspections.sharedpreferences.SharedPrefs;
import com.branerix.ln.qualityinspections.testresults.InspectionOrderTestData;
import com.branerix.ln.qualityinspections.testresults.LotSerial;
import com.branerix.ln.qualityinspections.testresults.Option;
import com.branerix.ln.qualityinspections.testresults.OptionSet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the fields below act as process-wide globals seen by every caller.
 * Implementing QIConstants makes that interface's constants usable here without qualification.
 */
public class Utils implements QIConstants {
    private static final String TAG = Utils.class.getName();

    //Storage limit for internal files, in MB
    private static final int INTERNAL_LIMIT = 100;


    //Status based on Open orders
    public static final String STATUS_FREE = "free";
    /**
     * Free and active together form the open set that getOpenOrders keeps; getActiveOrders keeps
     * only active.
     */
    public static final String STATUS_ACTIVE = "active";
    //Status based on Completed orders
    public static final String STATUS_COMPLETED = "completed";
    /**
     * The counting and filtering methods compare these values with equalsIgnoreCase, but
     * getColorForStatus switches on them, so there they must match exactly.
     */
    public static final String STATUS_PROCESSED = "processed";
    public static final String STATUS_CLOSED = "closed";
    public static final String STATUS_CANCELLED = "in.progress";

    //static array list for holding all inspection orders
    public static  ArrayList<InspectionOrder> inspectionOrders = new ArrayList<>();

    /**
     * Static, so the list outlives any single screen and is shared by all code in the process.
     */
    public static ArrayList<OrderInspection> orderInspectionArrayList = new ArrayList<>();

    public static int  currentNightMode;

    public static  boolean isAutoRefreshed = false;

    /**
     * Replaces reserved markup characters with entity references, one character kind per pass.
     * Text with none of them comes back unchanged, and a null argument throws NullPointerException
     * from contains. The result is not idempotent: escaping "&amp;" again gives "&amp;amp;", so
     * each piece of text must pass through here once only.
     */
    public static String ignoreSpecialCharacters(String filterText)
    {
        String[] charList = new String[]{"&","<",">"};
        String tempTxt= "";
        for(String temp: charList)
        {
            if (filterText.contains(temp))
            {
                // The ampersand is escaped first so that the "&lt;" and "&gt;" produced later are
                // not turned into "&amp;lt;" and "&amp;gt;". Example: "a<b&c" becomes
                // "a&lt;b&amp;c".
                if (temp.equals("&"))
                    filterText =  filterText.replace(temp, "&amp;");
                else if (temp.equals("<"))
                    filterText =  filterText.replace(temp, "&lt;");
                else if (temp.equals(">"))
                    filterText =  filterText.replace(temp, "&gt;");
                else if (temp.equals("'"))
                    filterText =  filterText.replace(temp, "&apos;");
                else if (temp.equals("\""))
                    filterText =  filterText.replace(temp, "&quot;");

            }
            // Assigned on every pass, not only when a replacement happens, so the return value
            // always carries all replacements made so far; an empty input returns "".
            tempTxt = filterText;
        }
        return tempTxt;
    }

    /**
     * Shallow copy of the eleven listed fields: object references are shared, not duplicated. Any
     * other field keeps the value a freshly constructed InspectionOrderTestData has. A null
     * argument throws on the first read, which is caught, so an empty object comes back.
     */
    public static InspectionOrderTestData mapToNewObject(InspectionOrderTestData data) {
        InspectionOrderTestData copy = new InspectionOrderTestData();
        try {
            copy.inspectionOrderId = data.inspectionOrderId;
            copy.option = data.option;
            copy.optionSet = data.optionSet;
            copy.measuredValue = data.measuredValue;
            copy.sample = data.sample;
            copy.samplePart = data.samplePart;
            copy.lineNumber = data.lineNumber;
            copy.uom = data.uom;
            copy.result = data.result;
            copy.isSynced = data.isSynced;
            copy.isReset = data.isReset;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Only the part between the first and second dot counts: "3.5.7" uses "5" and gives "0". A
     * null string is caught as well and yields "".
     */
    public static String getDecimalFormat(String str) {
        StringBuilder sb = new StringBuilder();
        try {
            // Builds one '0' per digit after the dot, so trailing zeros stay. For example,
            // "12.340" gives "000". Input without a dot makes strings[1] throw, and the result is
            // then "".
            String[] strings = str.split("\\.");
            for (int i = 0; i < strings[1].length(); i++) {
                sb.append("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * No try block here, so a null string throws NullPointerException to the caller. A lone "."
     * splits into an empty array and takes the early return of 1. A fraction of one digit gives
     * 0.1, the same as the default: "2.5" builds "0", then "1", then ".1".
     */
    public static double getValue(String str) {
        double value = 0.1;
        // Returns one unit of the last decimal place. For example, "1.25" gives "00", then "01",
        // then ".01", so the result is 0.01. Input without a dot yields 0.1, and input ending in
        // its dot, such as "12.", yields 1.
        if (str.contains(".")) {
            String decimals = "";
            StringBuilder sb = new StringBuilder();
            String[] strings = str.split("\\.");
            if (strings.length < 2) return 1;
            for (int i = 0; i < strings[1].length(); i++) {
                sb.append("0");
            }
            decimals = sb.toString();
            decimals = decimals.substring(0, decimals.length() - 1) + "1";
            decimals = "." + decimals;
            value = Double.parseDouble(decimals);
        }
        return value;
    }

    /**
     * Returns the index of the first option whose id equals lastSelectedOption, ignoring case. No
     * match, an empty list and a caught exception all return 0, the same as a match at the first
     * position, so callers cannot tell them apart.
     */
    public static int getOptionPosition(ArrayList<Option> optionArrayList, String lastSelectedOption) {
        int count = 0;
        try {
            for (int i = 0; i < optionArrayList.size(); i++) {
                if (optionArrayList.get(i).optionID.equalsIgnoreCase(lastSelectedOption)) {
                    count = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Picks the option set whose id matches the test data's optionSet, ignoring case. The list
     * returned is that option set's own field, not a copy, so changing it changes the set. A fresh
     * empty list comes back when nothing matches.
     */
    public static ArrayList<Option> getOptionsForOptionSet(Context context, InspectionOrderTestData inspData) {
        XMLParser parser = XMLParser.getInstance(context);
        ArrayList<OptionSet> optionSetsArrayList = parser.getOptionSets();
        try {
            for (OptionSet optionSet :
                    optionSetsArrayList) {
                // Sets with an empty or null id are skipped. An empty optionSet on the test data
                // therefore never matches one of them, and a null id cannot throw here.
                if (!TextUtils.isEmpty(optionSet.optionSetId)) {
                    if (optionSet.optionSetId.equalsIgnoreCase(inspData.optionSet)) {
                        return optionSet.optionsArrayList;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same search as getOptionsForOptionSet, but driven by a plain id, and without the empty-id
     * skip. A set with a null id throws when it is reached, and the catch then returns an empty
     * list.
     */
    public static ArrayList<Option> getOptionsListForOptionSetId(Context context, String optionSetId) {
        XMLParser parser = XMLParser.getInstance(context);
        ArrayList<OptionSet> optionSetsArrayList = parser.getOptionSets();
        try {
            for (OptionSet optionSet :
                    optionSetsArrayList) {
                if (optionSet.optionSetId.equalsIgnoreCase(optionSetId)) {
                    return optionSet.optionsArrayList;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Looks up the option set first, then the option inside it, both by case-insensitive id. "" is
     * returned when either is missing or anything throws.
     */
    public static String getOptionDesc(Context context, String optionSetId, String optionId) {
        try {
            String optionDesc = "";
            XMLParser parser = XMLParser.getInstance(context);
            ArrayList<OptionSet> optionSetsArrayList = parser.getOptionSets();
            for (OptionSet optionSet :
                    optionSetsArrayList) {
                if (optionSet.optionSetId.equalsIgnoreCase(optionSetId)) {
                    if (!optionSet.optionsArrayList.isEmpty()) {
                        for (Option opt : optionSet.optionsArrayList) {
                            if (opt.optionID.equalsIgnoreCase(optionId)) {
                                // The id is written into the option as its description. The option
                                // object itself is changed, so every later reader of that option
                                // sees the id as the description.
                                if (TextUtils.isEmpty(opt.optionDesc)) {
                                    opt.optionDesc = opt.optionID;
                                }
                                optionDesc = opt.optionDesc;
                                return optionDesc;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps the records whose sample and sample part both match, ignoring case, in list order. A
     * null sample or samplePart argument throws on the first record, so the result is then empty.
     */
    public static ArrayList<LotSerial> getLotSerialForGivenSampleAndSamplePart(String sample, String samplePart, InspectionOrder inspOrder) {
        ArrayList<LotSerial> lotSerialArrayListForGivenSamplePart = new ArrayList<>();
        try {
            for (LotSerial lotSerial :
                    inspOrder.lotSerials) {
                if (sample.equalsIgnoreCase(lotSerial.sample) && samplePart.equalsIgnoreCase(lotSerial.samplePart)) {
                    lotSerialArrayListForGivenSamplePart.add(lotSerial);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lotSerialArrayListForGivenSamplePart;
    }

    /**
     * Null and empty serial numbers are dropped. Order and duplicates are kept as in the input.
     */
    public static ArrayList<String> getSerialNumbers(ArrayList<LotSerial> lotSerialArrayList) {
        ArrayList<String> serialNumbersArrayList = new ArrayList<>();
        try {
            for (LotSerial lotSerial :
                    lotSerialArrayList) {
                if (!TextUtils.isEmpty(lotSerial.serialNumber))
                    serialNumbersArrayList.add(lotSerial.serialNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serialNumbersArrayList;
    }

    /**
     * Unlike getSerialNumbers, every lot is added, empty or null ones included, so the result has
     * one entry per input record.
     */
    public static ArrayList<String> getLots(ArrayList<LotSerial> lotSerialArrayList) {
        ArrayList<String> lots = new ArrayList<>();
        try {
            for (LotSerial lotSerial :
                    lotSerialArrayList) {
                lots.add(lotSerial.lot);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lots;
    }

    /**
     * A record counts as unallocated when both its sample and sample part are the literal "0". A
     * record with a null sample ends the scan through the catch.
     */
    public static ArrayList<LotSerial> getUnallocatedLotsOrSerials(InspectionOrder inspectionOrder) {
        ArrayList<LotSerial> lotSerialArrayList = new ArrayList<>();
        try {
            for (LotSerial lotSerial :
                    inspectionOrder.lotSerials) {
                if (lotSerial.sample.equalsIgnoreCase("0") && lotSerial.samplePart.equalsIgnoreCase("0")) {
                    lotSerialArrayList.add(lotSerial);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lotSerialArrayList;
    }

    /**
     * Matches on serialNumber only, never on lot. Not finding a match returns a new empty
     * LotSerial rather than null, so callers must inspect its fields to detect the miss.
     */
    public static LotSerial getLotSerialInfo(InspectionOrder inspectionOrder, String lotSerial) {
        try {
            for (int i = 0; i < inspectionOrder.lotSerials.size(); i++) {
                if (inspectionOrder.lotSerials.get(i).serialNumber.equalsIgnoreCase(lotSerial)) {
                    return inspectionOrder.lotSerials.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LotSerial();
    }

    /**
     * Keeps the lines that have at least one test data entry for selectedSample. Each line rescans
     * all of the order's test data, so the work grows with lines times test data entries.
     */
    public static ArrayList<InspectionOrderLine> getCharacteristics(String selectedSample, ArrayList<InspectionOrderLine> inspectionOrderLineArrayList, InspectionOrder inspectionOrder) {
        ArrayList<InspectionOrderLine> inspectionOrderLineArrayListFilter = new ArrayList<>();
        try {
            for (InspectionOrderLine inspectionOrderLine :
                    inspectionOrderLineArrayList) {
                if (!Utils.getTestDataForGivenCharacteristic(selectedSample, inspectionOrderLine.lineNumber, inspectionOrder).isEmpty()) {
                    inspectionOrderLineArrayListFilter.add(inspectionOrderLine);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inspectionOrderLineArrayListFilter;
    }

    /**
     * Matches on line number and sample only, so entries for every sample part of that sample are
     * returned.
     */
    public static ArrayList<InspectionOrderTestData> getTestDataForGivenCharacteristic(String sample, String lineNumber, InspectionOrder inspectionOrder) {
        ArrayList<InspectionOrderTestData> testDataForCharacteristicArrayList = new ArrayList<>();
        try {
            for (InspectionOrderTestData testData :
                    inspectionOrder.inspectionOrderTestDataArrayList) {
                if (testData.lineNumber.equalsIgnoreCase(lineNumber) && testData.sample.equalsIgnoreCase(sample)) {
                    testDataForCharacteristicArrayList.add(testData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testDataForCharacteristicArrayList;
    }

    /**
     * Narrows the three-argument overload by also requiring the sample part to match, ignoring
     * case.
     */
    public static ArrayList<InspectionOrderTestData> getTestDataForGivenCharacteristic(String sample, String samplePart, String lineNumber, InspectionOrder inspectionOrder) {
        ArrayList<InspectionOrderTestData> testDataForCharacteristicArrayList = new ArrayList<>();
        try {
            for (InspectionOrderTestData testData :
                    inspectionOrder.inspectionOrderTestDataArrayList) {
                if (testData.lineNumber.equalsIgnoreCase(lineNumber) && testData.sample.equalsIgnoreCase(sample) && testData.samplePart.equalsIgnoreCase(samplePart)) {
                    testDataForCharacteristicArrayList.add(testData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testDataForCharacteristicArrayList;
    }

    /**
     * Takes samplePart before sample, the reverse of the getTestDataForGivenCharacteristic
     * overloads; swapping the arguments silently returns the wrong entries or none.
     */
    public static ArrayList<InspectionOrderTestData> getTestDataForGivenSampleAndSamplePart(String samplePart, String sample, InspectionOrder inspectionOrder) {
        ArrayList<InspectionOrderTestData> testDataForCharacteristicArrayList = new ArrayList<>();
        try {
            for (InspectionOrderTestData testData : inspectionOrder.inspectionOrderTestDataArrayList) {
                if (testData.samplePart.equalsIgnoreCase(samplePart) && testData.sample.equalsIgnoreCase(sample)) {
                    testDataForCharacteristicArrayList.add(testData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testDataForCharacteristicArrayList;
    }

    /**
     * Same argument order as getTestDataForGivenSampleAndSamplePart, with the line number added as
     * a third case-insensitive filter.
     */
    public static ArrayList<InspectionOrderTestData> getTestDataForGivenSampleAndSamplePartAndLine(String samplePart, String sample, String lineNumber, InspectionOrder inspectionOrder) {
        ArrayList<InspectionOrderTestData> testDataForCharacteristicArrayList = new ArrayList<>();
        try {
            for (InspectionOrderTestData testData : inspectionOrder.inspectionOrderTestDataArrayList) {
                if (testData.samplePart.equalsIgnoreCase(samplePart) && testData.sample.equalsIgnoreCase(sample) && testData.lineNumber.equalsIgnoreCase(lineNumber)) {
                    testDataForCharacteristicArrayList.add(testData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return testDataForCharacteristicArrayList;

    }

    /**
     * Returns the first matching line's aspect description as stored, or "" when no line matches.
     * getCharDesc below does the same for the characteristic description.
     */
    public static String getAspectDesc(InspectionOrder inspectionOrder, String lineNumber) {
        try {
            for (InspectionOrderLine inspectionOrderLine :
                    inspectionOrder.inspectionOrderLineArrayList) {
                if (inspectionOrderLine.lineNumber.equalsIgnoreCase(lineNumber)) {
                    return inspectionOrderLine.aspectDescription;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCharDesc(InspectionOrder inspectionOrder, String lineNumber) {
        try {
            for (InspectionOrderLine inspectionOrderLine :
                    inspectionOrder.inspectionOrderLineArrayList) {
                if (inspectionOrderLine.lineNumber.equalsIgnoreCase(lineNumber))
                    return inspectionOrderLine.characteristicDescription;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the matching line object itself, not a copy, or a new empty line when none matches,
     * so the result is never null.
     */
    public static InspectionOrderLine getInspectionOrderLineInfo(String lineNumber, InspectionOrder inspectionOrder) {
        InspectionOrderLine inspectionOrderLine = new InspectionOrderLine();
        try {
            for (InspectionOrderLine inspectionOrderLineData :
                    inspectionOrder.inspectionOrderLineArrayList) {
                if (inspectionOrderLineData.lineNumber.equalsIgnoreCase(lineNumber)) {
                    return inspectionOrderLineData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inspectionOrderLine;
    }

    /**
     * The TreeSet keeps one entry per key as SamplePartComparator judges it. When two entries
     * compare equal, the one added first stays. The result follows the comparator's order, not the
     * input order.
     */
    public static ArrayList<InspectionOrderTestData> getSampleParts(String sample, ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayList) {
        SamplePartComparator samplePartComparator = new SamplePartComparator();
        Set<InspectionOrderTestData> inspectionOrderTestDataSet = new TreeSet<>(samplePartComparator);
        try {
            for (InspectionOrderTestData testData :
                    inspectionOrderTestDataArrayList) {
                if (testData.sample.equalsIgnoreCase(sample)) {
                    inspectionOrderTestDataSet.add(testData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayListTemp = new ArrayList<>();
        // Runs outside the try, so the entries gathered before a failure are still returned.
        for (InspectionOrderTestData testData : inspectionOrderTestDataSet) {
            inspectionOrderTestDataArrayListTemp.add(testData);
        }
        return inspectionOrderTestDataArrayListTemp;
    }

    /**
     * Like getSampleParts, but with no sample filter and SampleComparator deciding which entries
     * are duplicates and in what order.
     */
    public static ArrayList<InspectionOrderTestData> getSamples(ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayList) {
        SampleComparator sampleComparator = new SampleComparator();
        Set<InspectionOrderTestData> inspectionOrderTestDataSet = new TreeSet<>(sampleComparator);
        try {
            for (InspectionOrderTestData testData :
                    inspectionOrderTestDataArrayList) {
                inspectionOrderTestDataSet.add(testData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<InspectionOrderTestData> inspectionOrderTestDataArrayListTemp = new ArrayList<>();
        for (InspectionOrderTestData testData : inspectionOrderTestDataSet) {
            inspectionOrderTestDataArrayListTemp.add(testData);
        }
        return inspectionOrderTestDataArrayListTemp;
    }

    /**
     * None of the line counters has a try block: a null order, line list or status throws to the
     * caller. Status matching ignores case.
     */
    public static int getCompletedCount(InspectionOrder inspectionOrder) {
        int completedCount = 0;
        for (InspectionOrderLine inspectionOrderLine :
                inspectionOrder.inspectionOrderLineArrayList) {
            if (inspectionOrderLine.status.equalsIgnoreCase(STATUS_COMPLETED)) {
                completedCount++;
            }
        }
        return completedCount;
    }

    public static int getActiveCount(InspectionOrder inspectionOrder) {
        int activeCount = 0;
        for (InspectionOrderLine inspectionOrderLine :
                inspectionOrder.inspectionOrderLineArrayList) {
            if (inspectionOrderLine.status.equalsIgnoreCase(STATUS_ACTIVE)) {
                activeCount++;
            }
        }
        return activeCount;
    }

    public static int getFreeCount(InspectionOrder inspectionOrder) {
        int freeCount = 0;
        for (InspectionOrderLine inspectionOrderLine :
                inspectionOrder.inspectionOrderLineArrayList) {
            if (inspectionOrderLine.status.equalsIgnoreCase(STATUS_FREE)) {
                freeCount++;
            }
        }
        return freeCount;
    }

    /**
     * "printed" has no STATUS_ constant in this class, so it is matched as a literal.
     */
    public static int getPrintedCount(InspectionOrder inspectionOrder) {
        int printedCount = 0;
        for (InspectionOrderLine inspectionOrderLine :
                inspectionOrder.inspectionOrderLineArrayList) {
            if (inspectionOrderLine.status.equalsIgnoreCase("printed")) {
                printedCount++;
            }
        }
        return printedCount;
    }

    /**
     * These order-level counters read inspStatus with equalsIgnoreCase, so a null status throws to
     * the caller.
     */
    public static int getActiveCountOrders(ArrayList<OrderInspection> orderInspectionArrayList) {
        int activeCount = 0;
        for (int i = 0; i < orderInspectionArrayList.size(); i++) {
            if (orderInspectionArrayList.get(i).inspStatus.equalsIgnoreCase(STATUS_ACTIVE)) {
                activeCount++;
            }
        }
        return activeCount;
    }

    public static int getFreeCountOrders(ArrayList<OrderInspection> orderInspectionArrayList) {
        int freeCount = 0;
        for (int i = 0; i < orderInspectionArrayList.size(); i++) {
            if (orderInspectionArrayList.get(i).inspStatus.equalsIgnoreCase(STATUS_FREE)) {
                freeCount++;
            }
        }
        return freeCount;
    }

    /**
     * Keeps free and active orders, ignoring case, in their input order. The returned list holds
     * the same order objects, not copies.
     */
    public static ArrayList<OrderInspection> getOpenOrders(ArrayList<OrderInspection> orderInspectionArrayList) {
        ArrayList<OrderInspection> orderInspectionArrayListOpen = new ArrayList<>();
        for (int i = 0; i < orderInspectionArrayList.size(); i++) {
            if(orderInspectionArrayList.get(i).inspStatus.equalsIgnoreCase(STATUS_FREE)||
                    orderInspectionArrayList.get(i).inspStatus.equalsIgnoreCase(STATUS_ACTIVE)){
                orderInspectionArrayListOpen.add(orderInspectionArrayList.get(i));
            }
        }
        return orderInspectionArrayListOpen;
    }

    public static ArrayList<OrderInspection> getActiveOrders(ArrayList<OrderInspection> orderInspectionArrayList) {
        ArrayList<OrderInspection> orderInspectionArrayListOpen = new ArrayList<>();
        for (int i = 0; i < orderInspectionArrayList.size(); i++) {
            if(orderInspectionArrayList.get(i).inspStatus.equalsIgnoreCase(STATUS_ACTIVE)){
                orderInspectionArrayListOpen.add(orderInspectionArrayList.get(i));
            }
        }
        return orderInspectionArrayListOpen;
    }

    /**
     * Helper method to update checked site
     *
     * @param siteCheck
     * @param siteList
     */
    public static void updateCheckedSite(Site siteCheck, ArrayList<Site> siteList) {
        // Enforces a single selection. The site with siteCheck's id takes siteCheck's isSelected,
        // and every other site is cleared. Example: checking site "B" in [A selected, B] leaves
        // only B selected. Passing a siteCheck whose isSelected is false clears them all.
        for (Site site : siteList) {
            if (siteCheck.siteId.equalsIgnoreCase(site.siteId)) {
                site.isSelected = siteCheck.isSelected;
            } else {
                site.isSelected = false;
            }
        }
    }

    /**
     * True on the first case-insensitive id match. An empty list returns false. The warehouse and
     * work-centre checks below work the same way.
     */
    public static boolean isOriginAlreadySaved(QOrigin qOrigin, ArrayList<QOrigin> originArrayList) {
        boolean isAlreadySaved = false;
        for (QOrigin origin :
                originArrayList) {
            if (origin.orgId.equalsIgnoreCase(qOrigin.orgId)) {
                isAlreadySaved = true;
                break;
            }
        }
        return isAlreadySaved;
    }

    public static boolean isWarehouseAlreadySaved(Warehouse warehouse, ArrayList<Warehouse> warehouseArrayList) {
        boolean isAlreadySaved = false;
        for (Warehouse savedWarehouse :
                warehouseArrayList) {
            if (warehouse.whId.equalsIgnoreCase(savedWarehouse.whId)) {
                isAlreadySaved = true;
                break;
            }
        }
        return isAlreadySaved;
    }

    public static boolean isWorkcenterAlreadySaved(WorkCenter workCenter, ArrayList<WorkCenter> workCenterArrayList) {
        boolean isAlreadySaved = false;
        for (WorkCenter workcenter :
                workCenterArrayList) {
            if (workcenter.wcId.equalsIgnoreCase(workCenter.wcId)) {
                isAlreadySaved = true;
                break;
            }
        }
        return isAlreadySaved;
    }

    /**
     * Reads the stored site JSON, expecting keys site_id, site_desc and site_is_selected. After
     * clearPreferences the stored value is "{}", so getString throws and an empty Site comes back.
     */
    public static Site getSelectedSite(Context context) {
        Site site = new Site();
        try {
            String siteData = SharedPrefs.getInstance(context).getSite();
            JSONObject jsonObject = new JSONObject(siteData);
            // Fields are filled one by one, so a missing later key still leaves the earlier fields
            // set on the returned site.
            site.siteId = jsonObject.getString("site_id");
            site.siteDesc = jsonObject.getString("site_desc");
            site.isSelected = jsonObject.getBoolean("site_is_selected");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return site;
    }

    /**
     * Parses the stored warehouse JSON array, expecting keys wh_id and wh_desc. A malformed entry
     * stops parsing, and the warehouses read before it are kept.
     */
    public static ArrayList<Warehouse> getSelectedWarehouses(Context context) {
        ArrayList<Warehouse> warehouseArrayList = new ArrayList<>();
        try {
            String warehouseValues = SharedPrefs.getInstance(context).getWarehouses();
            JSONArray jsonArray = new JSONArray(warehouseValues);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Warehouse warehouse = new Warehouse();
                // Each warehouse read back is marked checked.
                warehouse.isChecked = true;
                warehouse.whId = jsonObject.getString("wh_id");
                warehouse.whDesc = jsonObject.getString("wh_desc");
                warehouseArrayList.add(warehouse);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return warehouseArrayList;
    }

    public static ArrayList<WorkCenter> getSelectedWorkCenters(Context context) {
        ArrayList<WorkCenter> workCenterArrayList = new ArrayList<>();
        try {
            String workCenters = SharedPrefs.getInstance(context).getWorkcenters();
            JSONArray jsonArray = new JSONArray(workCenters);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                WorkCenter workCenter = new WorkCenter();
                workCenter.isChecked = true;
                workCenter.wcId = jsonObject.getString("wc_id");
                workCenter.wcDesc = jsonObject.getString("wc_desc");
                workCenterArrayList.add(workCenter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return workCenterArrayList;
    }

    /**
     * Origin entries use the keys key_or_id and key_or_desc, unlike the other selections, which
     * are keyed by type.
     */
    public static ArrayList<QOrigin> getSelectedOrigins(Context context) {
        ArrayList<QOrigin> originArrayList = new ArrayList<>();
        try {
            String originValues = SharedPrefs.getInstance(context).getOrigins();
            JSONArray jsonArray = new JSONArray(originValues);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                QOrigin qOrigin = new QOrigin();
                qOrigin.isChecked = true;
                qOrigin.orgId = jsonObject.getString("key_or_id");
                qOrigin.orgDesc = jsonObject.getString("key_or_desc");
                originArrayList.add(qOrigin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originArrayList;
    }

    /**
     * Moves the current calendar to 1 January of the year and asks for that year's highest week
     * number. This is 52 or 53, depending on the year and the default locale's week rules.
     */
    public static int getWeekCount(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }

    /**
     * 365 for a normal year and 366 for a leap year; for example, 2024 gives 366.
     */
    public static int getDayCount(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, Calendar.JANUARY, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
    }

    /**
     * An unknown type leaves 0, and a null type throws NullPointerException from the String
     * switch.
     */
    public static int getPeriodNumber(String type) {
        int periodNumber = 0;
        switch (type) {
            case "week":
                periodNumber = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
                break;

            case "month":
                // Calendar.MONTH counts from 0, so the +1 makes March, which is 2, come out as 3.
                periodNumber = Calendar.getInstance().get(Calendar.MONTH) + 1;
                break;
        }
        return periodNumber;
    }

    /**
     * Reports whether the active network is connected, which does not prove that a particular
     * server can be reached.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        boolean isNetworkAvailable = false;
        try {
            // A null context is routed into the catch below, so it yields false rather than an
            // exception.
            if (mContext == null) {
                throw new NullPointerException();
            }
            ConnectivityManager connectionManager = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isNetworkAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNetworkAvailable;
    }

    /**
     * Reads the whole stream as text using the platform default charset, which is UTF-8 on
     * Android. The input stream is closed here in every case, so callers must not reuse it.
     */
    public static String getStringFromStream(InputStream inputStream) {
        StringBuilder builder = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while ((line = reader.readLine()) != null) {
                // A "\n" follows every line, the last one included, and "\r\n" endings become
                // "\n". An IOException partway returns the text read so far.
                builder.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }


    /**
     * With no comma, returns the text after the first "=" and before any second one: "CN=abc"
     * gives "abc". With commas, the first part beginning exactly with "CN" wins: "CN=x,O=y" gives
     * "x". Null, empty and unmatched input all return "".
     */
    private static String getCommonName(final String dn) {
        try {
            String CN_IDENTIFIER = "CN";
            String EQUAL = "=";
            String COMMA = ",";
            if (!TextUtils.isEmpty(dn)) {
                if (!dn.contains(COMMA)) {
                    return dn.split(EQUAL)[1];
                } else {
                    // Parts are not trimmed, so a part after ", " begins with a space and does not
                    // start with "CN".
                    for (String str : dn.split(COMMA)) {
                        if (str.startsWith(CN_IDENTIFIER)) {
                            return str.substring(str.indexOf(EQUAL) + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The positive button is always added, even with empty text, while the negative and neutral
     * buttons appear only when their text is non-empty. The listener may be null; otherwise it
     * receives "pos", "neg" or "neu". The context has to be able to host a dialog window.
     */
    public static void showAlert(final Context context, String title, String msg, String okText, String cancelText, String neuText, final BaseActivity.AlertDialogClickListener alertDialogListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            alertDialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            alertDialog.setMessage(msg);
        }
        // Back presses and taps outside the dialog do not close it, so it closes only through its
        // buttons.
        alertDialog.setCancelable(false);

        // The listener runs before the dialog is dismissed.
        alertDialog.setPositiveButton(okText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alertDialogListener != null) {
                    alertDialogListener.onDialogButtonClick("pos");
                }
                dialog.dismiss();
            }
        });

        if (!TextUtils.isEmpty(cancelText)) {
            alertDialog.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialogListener != null) {
                        alertDialogListener.onDialogButtonClick("neg");
                    }
                    dialog.dismiss();
                }
            });

        }
        if (!TextUtils.isEmpty(neuText)) {
            alertDialog.setNeutralButton(neuText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialogListener != null) {
                        alertDialogListener.onDialogButtonClick("neu");
                    }
                    dialog.dismiss();
                }
            });

        }

        alertDialog.show();
    }

    /**
     * Helper method to reset the app
     *
     * @param context
     */
    public static void clearPreferences(Context context) {
        // Resets the session to its first-run state: tokens, stored preferences, the parser's
        // cached lists, the lock timer, the user's offline flag and the request period.
        // Private-mode authentication data is cleared at the end.
        Utils.trackLogThread("Clearing SharedPreferences");
        /*************** reset tokens - start ***************/
        LoginSession session = LoginSession.getInstance();
        SharedPrefs sharedPrefs = SharedPrefs.getInstance(context);
        // Blanks all three session tokens before any stored setting is reset.
        session.setSessionTokens("", "", "");
        /*************** reset tokens - end ***************/
        /*************** reset sessions - start *************/
        sharedPrefs.setPin(null);
        sharedPrefs.setShowOnlyMe(true);
        sharedPrefs.setInsertDefault(true);
        sharedPrefs.setNextAcceptEnabled(true);
        sharedPrefs.setOfflineEnabled(false);
        sharedPrefs.setDisplayPeriodValue(0);
        sharedPrefs.setSettingsConfigured(false);
        sharedPrefs.setDebugEnabled(false);
        sharedPrefs.setCompanyCode("");
        // Stores an empty JSON object; getSelectedSite then throws on the missing keys and falls
        // back to an empty Site.
        sharedPrefs.saveSite(new JSONObject().toString());
        sharedPrefs.saveOrigins(new JSONArray());
        sharedPrefs.saveWorkcenters(new JSONArray());
        sharedPrefs.saveWarehouses(new JSONArray());
        sharedPrefs.setCompanyDesc("");
        sharedPrefs.setIsSiteImpl(false);
        // The parser's cached lists are cleared in place. getFilteredInspectionOrders reads the
        // origins list through getOrigins, so origin descriptions stop matching searches.
        XMLParser xmlParser = XMLParser.getInstance(context);
        xmlParser.getSites().clear();
        xmlParser.getOrigins().clear();
        xmlParser.getWarehouses().clear();
        xmlParser.getWorkCenters().clear();
        // The lock timer reads the user reset here, so it stops with the session.
        context.stopService(new Intent(context, TimerService.class));
        // The user id must be read here, before it is blanked three lines down. In the other
        // order, updateUserOfflineStatus would receive "".
        xmlParser.resetUserData();
        UserData userData = new UserData();
        userData.userId = sharedPrefs.getCurrentLoggedInUserId();
        userData.isOffline = false;
        QIDBOperations.getInstance(context).updateUserOfflineStatus(userData);
        sharedPrefs.saveCurrentLoggedInUserId("");
        sharedPrefs.setAnalyticsUser(null);
        sharedPrefs.setPasscodeAskedForUser(null);
        // Analytics is switched back on only when MDMUtils.isWorkProfileApp returns false;
        // otherwise the stored analytics setting is left as it was.
        if (!MDMUtils.isWorkProfileApp(context)) {
                sharedPrefs.setAnalytics(true);
        }
        /*************** reset sessions - end ***************/
        //setting default period type to 'week'
        Utils.setRequestPeriod(context);

        AuthenticationManager authenticationManager = AuthenticationManager.getInstance(context);
        // Authentication state is cleared only in private mode.
        boolean isPrivate = authenticationManager.isPrivateModeAuthentication(context);
        if(isPrivate)
        {
            authenticationManager.clearAll(context);
        }
    }

    /**
     * Stores an inspections request for the current year. The period type comes from the saved
     * display period value and the period number from getPeriodNumber. Because clearPreferences
     * resets the display value to 0 just before calling this, it stores a "week" request, for
     * example week 14 during the fourteenth week.
     */
    private static void setRequestPeriod(Context context) {
        InspectionsRequest inspectionsRequest = new InspectionsRequest();
        inspectionsRequest.requestYear = Calendar.getInstance().get(Calendar.YEAR);
        int periodValue = SharedPrefs.getInstance(context).getDisplayPeriodValue();
        // 1 means "month"; every other value means "week".
        inspectionsRequest.requestPeriodType = Utils.getPeriodType(periodValue);
        inspectionsRequest.requestPeriodNumber = Utils.getPeriodNumber(inspectionsRequest.requestPeriodType);
        SharedPrefs.getInstance(context).saveInspectionsRequestData(inspectionsRequest);
        Utils.trackLogThread("period request: period type " + inspectionsRequest.requestPeriodType + ", period number: " + inspectionsRequest.requestPeriodNumber);
    }

    /**
     * Each failure is rethrown as a plain Throwable whose message carries the cause's message, so
     * callers must catch Throwable.
     */
    public static Bitmap getFrameFromVideoUrl(String videoUrl) throws Throwable {

        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            // The empty map passes no extra request headers to the source.
            retriever.setDataSource(videoUrl, new HashMap());
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable(
                    "Exception in retriveVideoFrameFromVideo(String videoPath)"+e.getMessage());
        } finally {
            // Release runs after the frame has been taken, on success as well as on failure.
            if (retriever != null) {
                retriever.release();
            }
        }

    }

    /**
     * Builds a small thumbnail from a file path; createVideoThumbnail returns null when it cannot
     * decode a frame.
     */
    public static Bitmap getFrameFromVideoLocal(String videoPath) {

        return ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * Returns the path unchanged when any listed image or video token appears anywhere in it, and
     * "" otherwise. Because contains covers every endsWith test, a MIME type such as "image/png"
     * or "video/x-matroska" also passes. Matching is case-sensitive.
     */
    public static String getFileType(String filePath) {

        if(filePath.endsWith(".png") || filePath.contains("png") || filePath.endsWith(".jpg") || filePath.endsWith("jpeg")||filePath.contains("jpeg")||filePath.contains("jpg") || filePath.endsWith(".bmp") || filePath.endsWith("bmp")||filePath.contains("bmp")||filePath.contains("bmp")
                || filePath.endsWith(".gif") || filePath.endsWith("gif")||filePath.contains("gif")||filePath.contains("gif") || filePath.endsWith(".webp") || filePath.endsWith("webp")||filePath.contains("webp")||filePath.contains("webp")
                || filePath.endsWith(".heic") || filePath.endsWith("heic")||filePath.contains("heic")||filePath.contains("heic") || filePath.endsWith(".heif") || filePath.endsWith("heif")||filePath.contains("heif")||filePath.contains("heif")
                || filePath.endsWith("mp4") || filePath.contains("mp4")||filePath.endsWith("webm")||filePath.contains("webm")
                || filePath.endsWith("mkv") || filePath.contains("mkv") || filePath.contains("matroska") || filePath.endsWith("3gp") || filePath.contains("3gp")) {
            return filePath;

        }
        return "";
    }

    /**
     * Helper method to check local storage size
     * If it exceeds the limit, then oldest file
     * would be deleted
     *
     * @param context
     */
    public static void checkLimitAndDeleteOldest(Context context) {
        try {
            // Only entries directly inside the app's files directory are counted and deleted.
            File dir = context.getFilesDir(); //using internal storage
            int size = getAllFilesSize(dir);
            // The total of all files is taken in whole megabytes, rounded down. For example, 150
            // files of 900 KB give 131, and the oldest are deleted. Deletion starts only above 100
            // and stops once the total drops below 100.
            if (size > INTERNAL_LIMIT) {
                //delete the oldest
                for (File file :
                        getAllFilesOrderByDateOldest(dir)) {
                    // A failed delete, for example of a non-empty directory, is logged as false
                    // and the loop moves on to the next oldest file.
                    boolean isDeleted = file.delete();
                    Utils.trackLogThread("Oldest deleted " + isDeleted);
                    size = getAllFilesSize(dir);
                    if (size < INTERNAL_LIMIT) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper method to get all files as list
     * The oldest file is at index 0
     * The latest file is at last index
     *
     * @param dir Directory
     * @return Sorted list
     */
    private static ArrayList<File> getAllFilesOrderByDateOldest(File dir) {
        // A directory that cannot be listed makes listFiles return null; the loop then throws, and
        // the catch returns an empty list.
        ArrayList<File> sorted_files_list = new ArrayList<>();
        try {
            File[] file_list = dir.listFiles();
            for (File file :
                    file_list) {
                sorted_files_list.add(file);
            }
            // Orders by last-modified time, oldest first. Collections.sort is stable, so files
            // with equal times keep their listing order.
            Collections.sort(sorted_files_list, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return new Date(f1.lastModified()).compareTo(new Date(f2.lastModified()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sorted_files_list;
    }

    /**
     * Get all files size in MB
     *
     * @param directory
     * @return
     */
    private static int getAllFilesSize(File directory) {
        long fileSize = 0;
        try {
            // The bytes of all files are added, and only the sum is rounded down to whole
            // megabytes. For example, three files of 1.5 MB sum to 4.
            for (File f : directory.listFiles()) {
                fileSize += f.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A directory that cannot be listed leaves fileSize at 0, so this returns 0 and no
        // deletion starts.
        return (int) getFileSize(fileSize);
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering; a 90-degree turn swaps width
     * and height. If an Exception occurs, the untouched source is returned. OutOfMemoryError is
     * not an Exception, so it is not caught here.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Bitmap bitmap = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // The full source area is used, so the rotated result covers the whole image.
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        } catch (Exception e) {
            Utils.trackLogThread("rotateImage");
            e.printStackTrace();
            return source;
        }
        return bitmap;
    }

    /**
     * Returns size in MB
     *
     * @param size File size in bytes
     * @return
     */
    public static long getFileSize(long size) {
        //to KB
        size = size / 1024;

        //to MB
        size = size / 1024;

        // Both divisions truncate: 1,572,864 bytes give 1536 KB and then 1 MB, and anything under
        // 1,048,576 bytes gives 0.
        return size;
    }

    /**
     * Maps a video MIME type, case-sensitively, to an extension with its leading dot. An unknown
     * type gives "" and null throws NullPointerException from the switch.
     */
    private static String getVideoFileExtension(String string) {
        switch (string) {
            case "video/mp4":
                return ".mp4";
            case "video/webm":
                return ".webm";
            case "video/mkv":
            case "video/x-matroska":
                return ".mkv";
            case "video/3gp":
            case "video/3gpp":
                return ".3gp";
        }
        return "";
    }

    /**
     * "image/jpeg" maps to ".jpeg", not ".jpg". Unknown types give "".
     */
    private static String getImageFileExtension(String string) {
        switch (string) {
            case "image/jpeg":
                return ".jpeg";
            case "image/jpg":
                return ".jpg";
            case "image/png":
                return ".png";
            case "image/bmp":
                return ".bmp";
            case "image/gif":
                return ".gif";
            case "image/webp":
                return ".webp";
            case "image/heic":
                return ".heic";
            case "image/heif":
                return ".heif";

        }
        return "";
    }

    /**
     * Lower-cases first, so "CLIP.MP4" counts. No dot is needed: "clipmp4" also counts as having
     * an extension.
     */
    private static boolean videoEndsWithExtension(String string) {
        boolean justEndedWith = false;
        string = string.toLowerCase();
        if (string.endsWith("mp4")) {
            justEndedWith = true;
        } else if (string.endsWith("webm")) {
            justEndedWith = true;
        } else if (string.endsWith("mkv")) {
            justEndedWith = true;
        } else if (string.endsWith("3gp")) {
            justEndedWith = true;
        }
        return justEndedWith;
    }

    /**
     * Same check as videoEndsWithExtension, for the eight image tokens.
     */
    private static boolean imageEndsWithExtension(String string) {
        boolean justEndedWith = false;
        string = string.toLowerCase();
        if (string.endsWith("jpeg")) {
            justEndedWith = true;
        } else if (string.endsWith("jpg")) {
            justEndedWith = true;
        } else if (string.endsWith("png")) {
            justEndedWith = true;
        } else if (string.endsWith("webp")) {
            justEndedWith = true;
        } else if (string.endsWith("bmp")) {
            justEndedWith = true;
        } else if (string.endsWith("gif")) {
            justEndedWith = true;
        } else if (string.endsWith("heic")) {
            justEndedWith = true;
        } else if (string.endsWith("heif")) {
            justEndedWith = true;
        }
        return justEndedWith;
    }


    /**
     * To fix the file name with proper extension.
     *
     * @param fileName
     * @param mimeType
     * @return
     */
    public static String checkVideoFileName(String fileName, String mimeType) {
        // Keeps only the text after the first colon and drops any further colon parts, then keeps
        // the last path segment, then appends an extension from mimeType when none is present.
        // Example: "video:1234" with "video/mp4" gives "1234.mp4", and "/a/b/clip.MP4" stays
        // "clip.MP4". An unknown MIME type leaves the name without an extension.
        if (fileName.contains(":")) {
            // A name whose only colon is at its end splits into one element, so index 1 throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            fileName = fileName.split(":")[1];
            if (fileName.contains("/")) {
                String sliced = fileName.substring(fileName.lastIndexOf("/") + 1);
                if (!videoEndsWithExtension(sliced)) {
                    sliced = sliced + getVideoFileExtension(mimeType);
                }
                fileName = sliced;
            } else {
                if (!videoEndsWithExtension(fileName)) {
                    fileName = fileName + getVideoFileExtension(mimeType);
                }
            }
        } else if (fileName.contains("/")) {
            String sliced = fileName.substring(fileName.lastIndexOf("/") + 1);
            if (!videoEndsWithExtension(sliced)) {
                sliced = sliced + getVideoFileExtension(mimeType);
            }
            fileName = sliced;
        } else {
            if (!videoEndsWithExtension(fileName)) {
                fileName = fileName + getVideoFileExtension(mimeType);
            }
        }
        return fileName;
    }

    /**
     * To fix the file name with proper extension.
     *
     * @param fileName
     * @param mimeType
     * @return
     */
    public static String checkImageFileName(String fileName, String mimeType) {
        // Same steps as checkVideoFileName, using the image extension rules: "image:42" with
        // "image/jpeg" gives "42.jpeg".
        if (fileName.contains(":")) {
            fileName = fileName.split(":")[1];
            if (fileName.contains("/")) {
                String sliced = fileName.substring(fileName.lastIndexOf("/") + 1);
                if (!imageEndsWithExtension(sliced)) {
                    sliced = sliced + getImageFileExtension(mimeType);
                }
                fileName = sliced;
            } else {
                if (!imageEndsWithExtension(fileName)) {
                    fileName = fileName + getImageFileExtension(mimeType);
                }
            }
        } else if (fileName.contains("/")) {
            String sliced = fileName.substring(fileName.lastIndexOf("/") + 1);
            if (!imageEndsWithExtension(sliced)) {
                sliced = sliced + getImageFileExtension(mimeType);
            }
            fileName = sliced;
        } else {
            if (!imageEndsWithExtension(fileName)) {
                fileName = fileName + getImageFileExtension(mimeType);
            }
        }
        return fileName;
    }

    /**
     * gets actual name of the file from selected path of storage uri
     *
     * @param uri Selected image URI
     * @param cr  Content Provider
     * @return file name as string
     */
    public static String getFileNameFromURI(Uri uri, ContentResolver cr) {
        // No exception handling here: a provider that returns no cursor, no row or no display-name
        // column makes this throw to the caller.
        String imageName = "";
        Cursor returnCursor = cr.query(uri, null, null, null, null);
        // getColumnIndex gives -1 when the column is absent, and reading index -1 then fails.
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        imageName = returnCursor.getString(nameIndex);
        returnCursor.close();
        return imageName;
    }

    /**
     * gets the size of the file behind a storage uri, as its provider reports it
     *
     * @param uri Selected file URI
     * @param cr  Content Provider
     * @return file size in bytes
     */
    public static long getFileSizeFromURI(Uri uri, ContentResolver cr) {
        // Returns the size in bytes, as the provider reports it; getFileSize turns such a byte
        // count into whole megabytes.
        Cursor returnCursor = cr.query(uri, null, null, null, null);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        long size = returnCursor.getLong(sizeIndex);
        returnCursor.close();
        return size;
    }


    /**
     * The stream is not closed here, so closing it stays with the caller.
     */
    public static String getBase64String(InputStream inputStream) {
        String base64String = "";
        try {
            // The stream is read to its end, whatever available() says. Base64.DEFAULT wraps the
            // output with line breaks. An OutOfMemoryError on a large stream is caught, and "" is
            // returned.
            ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                byteArr.write(buffer, 0, read);
            }
            base64String = Base64.encodeToString(byteArr.toByteArray(), Base64.DEFAULT);
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64String;
    }

    /**
     * To generate unique ID based on URL.
     *
     * @param str
     * @return
     */
    public static String generateUUIDFromString(String str) {
        try {
            // Uses only the text before the first "?". Without one, indexOf gives -1, substring
            // throws, and "" is returned.
            String subStr = str.substring(0, str.indexOf("?"));
            // nameUUIDFromBytes always maps the same bytes to the same UUID, so "a/b.jpg?x=1" and
            // "a/b.jpg?x=2" share an id.
            return UUID.nameUUIDFromBytes(subStr.getBytes()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Get the description of the given origin
     * this will be shown in the app
     *
     * @param originValue
     * @param origins
     * @return
     */
    public static String getOriginValue(String originValue, ArrayList<QOrigin> origins) {
        // Returns the first origin's description whose id matches, ignoring case, or "" when none
        // does; a null list throws.
        String orgDesc = "";
        if (origins.size() > 0) {
            for (QOrigin origin : origins) {
                if (origin.orgId.equalsIgnoreCase(originValue)) {
                    orgDesc = origin.orgDesc;
                    break;
                }
            }
        }
        return orgDesc;
    }

    /**
     * Running total shared by every caller in the process; its unit is whatever callers pass in.
     */
    private static int totalFileSize = 0;

    /**
     * The size is added before the test and stays added even when the limit is exceeded. Example:
     * 30 then 25 gives 55, which returns true and leaves 55 until calculateSize subtracts it. The
     * long is cast to int before it is added.
     */
    public static boolean isLimitExceeded(long size) {
        totalFileSize += (int) size;
        return totalFileSize > 50;
    }

    /**
     * Never lets the total fall below 0: 10 minus 25 stores 0, not -15.
     */
    public static void calculateSize(int size) {
        totalFileSize -= size;
        if (totalFileSize < 0)
            totalFileSize = 0;
    }

    /**
     * Starts a new running total from 0.
     */
    public static void resetFileSize() {
        totalFileSize = 0;
    }

    /**
     * Counts only attachments flagged isLocal, not the whole list; a null list is caught and gives
     * 0.
     */
    public static int getTotalAttachmentsCount(ArrayList<Attachment> attachments) {
        int count = 0;
        try {
            for (Attachment attachment :
                    attachments) {
                if (attachment.isLocal) {
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * barcodeType must be exactly "lot" or "serial". Any other value, no match, or a null type all
     * give -1. Otherwise the index of the first case-insensitive match is returned.
     */
    public static int getLotSerialPositionofScanned(ArrayList<LotSerial> lotSerialArrayListForGivenSamplePart, String strValue, String barcodeType) {
        int pos = -1;
        try {
            // A null barcodeType throws NullPointerException in this switch, which the catch turns
            // into -1.
            switch (barcodeType) {
                case "lot": {
                    for (int i = 0; i < lotSerialArrayListForGivenSamplePart.size(); i++) {
                        if (lotSerialArrayListForGivenSamplePart.get(i).lot.equalsIgnoreCase(strValue)) {
                            pos = i;
                            break;
                        }
                    }
                }
                break;
                case "serial": {
                    for (int i = 0; i < lotSerialArrayListForGivenSamplePart.size(); i++) {
                        if (lotSerialArrayListForGivenSamplePart.get(i).serialNumber.equalsIgnoreCase(strValue)) {
                            pos = i;
                            break;
                        }
                    }
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pos;

    }

    /**
     * Unlike most lookups here, a miss returns null, so callers must check for it; a null id is
     * caught and also gives null.
     */
    public static InspectionOrder getInspectionOrder(String inspectionOrderId, ArrayList<InspectionOrder> inspectionOrderList) {
        InspectionOrder inspectionOrder = null;
        try {
            for (InspectionOrder order :
                    inspectionOrderList) {
                if (inspectionOrderId.equalsIgnoreCase(order.inspectionOrderId)) {
                    inspectionOrder = order;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inspectionOrder;
    }

    /**
     * Helper method to print log message with traces
     *
     * @param message
     */
    public static void trackLog(String message) {
        // Frame 1 of a fresh Throwable's trace is the direct caller, so the log tag names that
        // caller's file, method and line.
        StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
        Log.d(stackTraceElements[1].getFileName() + " - " + stackTraceElements[1].getMethodName() + " - " + stackTraceElements[1].getLineNumber(), message);
    }

    /**
     * Helper method to print log message with traces
     *
     * @param message
     */
    public static void trackLogThread(String message) {
        // Frame 3 is taken as the caller of this method. Calling it through another helper adds a
        // frame, so the tag then names that helper instead.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        Log.d(stackTraceElements[3].getClassName() + " - " + stackTraceElements[3].getMethodName() + " - " + stackTraceElements[3].getLineNumber(), message);
    }

    /**
     * Clears every company's check mark, then checks each one whose zero-padded id equals company
     * exactly, and returns the last match's index. Because company is not padded, it must already
     * be in padded form: "0100" matches id "100", but "100" does not.
     */
    public static int getSelectedCompany(ArrayList<Company> comp, String company) {
        if (comp == null || company == null) return -1;
        int position = -1;
        try {
            for (int i = 0; i < comp.size(); i++) {
                comp.get(i).isChecked = false;
                // getCompany pads the id only; comparison is exact and case-sensitive.
                if (getCompany(comp.get(i).companyID).equals(company)) {
                    comp.get(i).isChecked = true;
                    position = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }


    /**
     * Bad Base64 throws IllegalArgumentException, which is caught. Data that does not decode to an
     * image makes decodeByteArray return null, and the next line then throws. Both cases return
     * null.
     */
    public static Bitmap getBitMapImageFromString(String imageStr) {
        Bitmap bitmap = null;
        try {
            byte[] byteArray = Base64.decode(imageStr, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            // Scales to the same width and height without filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
        return bitmap;
    }

    /**
     * Left-pads short ids with zeros to four characters: "7" gives "0007", "12" gives "0012",
     * "123" gives "0123". Null and blank input come back as given, untrimmed; other input is
     * trimmed first.
     */
    public static String getCompany(String company) {
        if (company == null || TextUtils.isEmpty(company.trim())) return company;
        company = company.trim();
        if (company.length() < 4 && !company.startsWith("0")) // if already 0 appennded to string dont append then extra  "0"
        {
            // Case 1 and case 2 add three and two zeros; the default covers length 3, so it adds
            // one.
            switch (company.length()) {
                case 1: {
                    company = "000" + company;
                    break;
                }
                case 2: {
                    company = "00" + company;
                    break;
                }
                default: {
                    company = "0" + company;
                }
            }
        }
        return company;
    }



    /**
     * Prevents more than one invalid-QR alert at a time; it is set when an alert is posted and
     * cleared when its button is pressed.
     */
    private static boolean isDialogShown = false;

    /**
     * The context must be an Activity, since the cast throws otherwise. The alert gets only an OK
     * button, because empty cancel and neutral texts skip those buttons.
     */
    public static void showInvalidQRAlert(Context context) {
        if (!isDialogShown) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlert(context, "", context.getString(R.string.invalid_qr), context.getString(R.string.ok), "", "", new BaseActivity.AlertDialogClickListener() {
                        @Override
                        public void onDialogButtonClick(String button) {
                            isDialogShown = false;
                        }
                    });
                }
            });
            // Set as soon as the alert is posted, before the runnable runs on the UI thread, so a
            // burst of calls shows only one alert.
            isDialogShown = true;
        }
    }

    public static InspectionOrder filteredInspection = null;
    /**
     * Overwritten by getFilteredInspectionOrders with the lot or serial that matched, and left as
     * it was when a search matches none.
     */
    public static String filteredBarcode = "";

    /**
     * Returns orders in input order that match searchText. A lot or serial match adds the order at
     * once; otherwise order number, number combinations, id, item, description and origin
     * description are tried. searchText is not lower-cased here, so it must already be lower case
     * for the contains checks to work. No try block: a null serial, lot, order number or origin
     * throws to the caller.
     */
    public static ArrayList<InspectionOrder> getFilteredInspectionOrders(ArrayList<InspectionOrder> inspectionOrderArrayList, String searchText, Context context) {
        ArrayList<InspectionOrder> inspectionOrdersNewList = new ArrayList<>();
        for (int i = 0; i < inspectionOrderArrayList.size(); i++) {
            boolean isMatch = false;
            boolean isLot = false;
            boolean isSerial = false;
            for (LotSerial lotSerial : inspectionOrderArrayList.get(i).lotSerials) {
                // A record with a non-empty serial is tested on its serial only; its lot is tried
                // only when the serial is empty.
                if (!lotSerial.serialNumber.isEmpty()) {
                    // The first matching record stops the scan of this order's records.
                    if (lotSerial.serialNumber.equalsIgnoreCase(searchText) || lotSerial.serialNumber.toLowerCase().contains(searchText)) {
                        isSerial = true;
                        filteredBarcode = lotSerial.serialNumber;
                        break;
                    }
                } else if (!lotSerial.lot.isEmpty()) {
                    if (lotSerial.lot.equalsIgnoreCase(searchText) || lotSerial.lot.toLowerCase().contains(searchText)) {
                        isLot = true;
                        filteredBarcode = lotSerial.lot;
                        break;
                    }
                }
            }

            // Orders whose origin is "rou.ti" combine order number and operation; all others
            // combine order number, line and sequence. Example: "PO100", line "10", sequence "1"
            // give "PO100\10\1", and "po100\10" then matches.
            String orderNumberCombo = "";
            if (inspectionOrderArrayList.get(i).orderOrigin.equalsIgnoreCase("rou.ti"))
                orderNumberCombo = inspectionOrderArrayList.get(i).orderNumber + "\\" + inspectionOrderArrayList.get(i).operation;
            else
                orderNumberCombo = inspectionOrderArrayList.get(i).orderNumber + "\\" + inspectionOrderArrayList.get(i).lineNumber + "\\" + inspectionOrderArrayList.get(i).sequenceNumber;


            String orderNumberComboForwardSlash = "";
            if (inspectionOrderArrayList.get(i).orderOrigin.equalsIgnoreCase("rou.ti"))
                orderNumberComboForwardSlash = inspectionOrderArrayList.get(i).orderNumber + "/" + inspectionOrderArrayList.get(i).operation;
            else
                orderNumberComboForwardSlash = inspectionOrderArrayList.get(i).orderNumber + "/" + inspectionOrderArrayList.get(i).lineNumber + "/" + inspectionOrderArrayList.get(i).sequenceNumber;

            // filteredBarcode is shared across orders, so after the loop it holds the barcode from
            // the last order that matched on lot or serial.
            if (!isSerial && !isLot) {
                if (inspectionOrderArrayList.get(i).orderNumber.toLowerCase().contains(searchText) || orderNumberCombo.toLowerCase().contains(searchText) || orderNumberComboForwardSlash.toLowerCase().contains(searchText) || inspectionOrderArrayList.get(i).inspectionOrderId.toLowerCase().contains(searchText)) {
                    isMatch = true;
                } else if ((inspectionOrderArrayList.get(i).item != null && inspectionOrderArrayList.get(i).item.toLowerCase().contains(searchText)) || (inspectionOrderArrayList.get(i).itemDescription != null && inspectionOrderArrayList.get(i).itemDescription.toLowerCase().contains(searchText)) || Utils.getOriginValue(inspectionOrderArrayList.get(i).orderOrigin, XMLParser.getInstance(context).getOrigins()).toLowerCase().contains(searchText)) {
                    isMatch = true;
                }
                if (isMatch)
                    inspectionOrdersNewList.add(inspectionOrderArrayList.get(i));
            } else
                inspectionOrdersNewList.add(inspectionOrderArrayList.get(i));
        }
        return inspectionOrdersNewList;
    }

    public static void getColorForStatus(View v, String status, Context context) {
        // A String switch is case-sensitive, so a status in any other case, or an unknown status,
        // leaves the background unchanged. The view's background must be a GradientDrawable.
        // Views inflated from one drawable resource share its state: mutate gives this view its
        // own, so the colour is set for this view only.
        v.getBackground().mutate();
        switch (status) {
            case STATUS_FREE:
                ((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorStatusFree));
                break;
            case STATUS_ACTIVE:
                ((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorStatusActive));
                break;
            case STATUS_COMPLETED:
                ((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorStatusCompleted));
                break;
            case STATUS_CANCELLED:
                ((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorStatusCancelled));
                break;
            case STATUS_PROCESSED:
                ((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorStatusProcessed));
                break;
            case STATUS_CLOSED:
                ((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(context, R.color.colorStatusClosed));
                break;
        }
    }

    /**
     * Any value other than 1, including 0 and negatives, gives "week", which getPeriodNumber turns
     * into the current week number.
     */
    public static String getPeriodType(int value) {
        return value == 1 ? "month" : "week";
    }
}
